package com.lanvebex.i3dx.core.model;

import matrix.db.Relationship;

/**
 * Input of a clone or revise operation for one relationship: the source relationship, its ends and the
 * attributes and ids the copy takes.
 */
public interface I3DXCloneReviseRelInput extends I3DXCloneReviseInput {

    /**
     * Narrows the object to the relationship being cloned or revised.
     */
    @Override
    Relationship getObject();

    /**
     * Physical ids of the from and to ends of the source relationship.
     */
    String getFromPid();

    String getToPid();

    I3DXCloneReviseInputOptions getOptions();

    /** Physical id the copy takes; null lets the kernel give one. */
    default String getTargetPhysicalId() {
        return null;
    }

    /** Logical id the copy takes; null lets the kernel give one. */
    default String getTargetLogicalId() {
        return null;
    }
}
