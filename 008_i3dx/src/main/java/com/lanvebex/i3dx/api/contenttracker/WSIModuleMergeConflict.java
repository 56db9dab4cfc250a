package com.lanvebex.i3dx.api.contenttracker;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;

/**
 * Representation of a conflict between module iterations.
 * <br>
 * This class is {@link WSIModuleMergeConflict}'s holder. It contains all conflicts encountered when merging
 * its local and remote iterations.<br>
 * A {@link WSIModuleMergeConflict} resolution can be either:<br>
 * - Select one of the two iterations, Local or Remote, as the merge baseline.<br>
 * - Solve all encountered inner {@link WSIObjectMergeConflict} before calling {@link #registerMerge(Context)}
 *
 * @see WSIContentResolver
 * @see WSIObjectMergeConflict
 */
public class WSIModuleMergeConflict {

    private String _localModuleIterationId;
    private String _remoteModuleIterationId;
    private String _mergedModuleIterationId;

    private List<WSIBusinessObjectMergeConflict> _boConflicts;
    private List<WSIRelationshipMergeConflict> _relConflicts;
    
    
    /**
     * Mark the local iteration as the reference of the merge.
     */
    public void selectLocal() {
    	// Selecting local replaces any earlier selection, since the merged id holds only one
    	// value; the last of selectLocal or selectRemote called wins.
    	_mergedModuleIterationId = _localModuleIterationId;
    }


    /**
     * Mark the remote iteration as the reference of the merge.
     */
    public void selectRemote() {
    	// If the remote iteration id is null, this leaves the conflict unsolved, because isSolved
    	// only checks the merged id for null.
    	_mergedModuleIterationId = _remoteModuleIterationId;
    }


    /**
     * @return list of {@link WSIBusinessObjectMergeConflict} handled by this conflict. This list contains all business
     * object conflicts encountered when merging the module iterations.
     */
    public Collection<WSIBusinessObjectMergeConflict> getBusinessObjectConflicts() {
        // This returns the internal list itself, so callers see later changes to it and may change
        // it. It is null unless something fills the field.
        return _boConflicts;
    }


    /**
     * @return list of {@link WSIRelationshipMergeConflict} handled by this conflict. This list contains all relationship
     * conflicts encountered when merging the module iterations.
     */
    public Collection<WSIRelationshipMergeConflict> getRelationshipConflicts() {
        return _relConflicts;
    }


    /**
     * Register the conflict resolution. Currently performs no operation.
     * @param context matrix context use to do the service calls. 
     */
    public void registerMerge(Context context) {
    }

    /**
     * @return true if either the local or the remote iteration has been selected as the merge reference
     */
    public boolean isSolved() {
        // Solving every inner object conflict does not change this result. Only selectLocal or
        // selectRemote set the merged id.
        return _mergedModuleIterationId != null;
    }

}
