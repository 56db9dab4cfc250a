package com.lanvebex.i3dx.api.contenttracker;

import java.util.Collection;
import java.util.List;

/**
 * This class represents the returned value of a Merge operation
 * 
 */
public class WSIWorkflowOperationResult {
    /**
     * No setter or constructor fills these lists in this class, so a default instance holds nulls
     * and the methods below would throw.
     */
    private List<WSIModuleMergeConflict> _moduleConflicts;
    private List<WSIBusinessObjectMergeConflict> _boConflicts;
    private List<WSIRelationshipMergeConflict> _relConflicts;
    private List<WSIAbstractObject> _modified;

    /**
     * all Content conflicts related to a Site module
     * 
     * @return
     */
    public Collection<WSIModuleMergeConflict> getModuleConflicts() {
        return _moduleConflicts;
    }

    /**
     * all BusinessObjectValues conflicts not related to a Module conflict
     * 
     * @return : Collection of atomic merge conflicts
     */
    public Collection<WSIBusinessObjectMergeConflict> getBusinessObjectConflicts() {
        return _boConflicts;
    }

    /**
     * all RelationshipValues conflicts not related to a Module conflict
     * 
     * @return : Collection of atomic merge conflicts
     */
    public Collection<WSIRelationshipMergeConflict> getRelationshipConflicts() {
        return _relConflicts;
    }

    public boolean hasConflicts() {
        // True when any of the three conflict lists is non-empty.
        return !_moduleConflicts.isEmpty() || !_boConflicts.isEmpty() || !_relConflicts.isEmpty();
    }

    /**
     * Returns : True if all conflicts are solved
     */
    public boolean areConflictsSolved() {
        // Empty lists count as solved, so a result with no conflicts reports true.
        return (_moduleConflicts.stream().allMatch(WSIModuleMergeConflict::isSolved) &&
                (_boConflicts.stream().allMatch(WSIAbstractAtomMergeConflict::isSolved) &&
                (_relConflicts.stream().allMatch(WSIAbstractAtomMergeConflict::isSolved))));
    }

    public Collection<WSIAbstractObject> getModifiedObjects() {
        return _modified;
    }

}
