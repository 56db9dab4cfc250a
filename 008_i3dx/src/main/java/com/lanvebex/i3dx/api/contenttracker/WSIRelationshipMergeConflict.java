package com.lanvebex.i3dx.api.contenttracker;

import matrix.db.RelationshipWithSelect;

/**
 * Representation of a conflict between relationship iterations.<br>
 * This class is {@link WSIRelationship}'s holder. It contains common relationship conflict resolution options
 * but not serialisable relationship extension resolution options.
 *
 * @see WSIAbstractAtomMergeConflict
 */
public class WSIRelationshipMergeConflict extends WSIAbstractAtomMergeConflict<WSIRelationship, RelationshipWithSelect> {
    /**
     * Constructor of {@link WSIRelationshipMergeConflict}
     *
     * @param type           the type of conflict {@link WSIConflictType}
     * @param localAsIs      local version of the relationship impacted by the conflict
     * @param remoteAsIs     remote version of the relationship impacted by the conflict
     * @param moduleConflict {@link WSIModuleMergeConflict} containing this conflict
     */
    WSIRelationshipMergeConflict(WSIConflictType type, WSIRelationship localAsIs, WSIRelationship remoteAsIs, WSIModuleMergeConflict moduleConflict) {
        // The conflict keeps a reference to the module conflict that holds it. Either side may be
        // the side of the relationship affected by the conflict.
        super(type, localAsIs, remoteAsIs, moduleConflict);
    }

}
