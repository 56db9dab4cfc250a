package com.lanvebex.i3dx.core.model;

import matrix.db.BusinessObject;

/**
 * I3DXCloneReviseBoInput is an objects to store input from a BO for the clone and revise plugin
 *
 */
public interface I3DXCloneReviseBoInput extends I3DXCloneReviseInput {

    @Override
    BusinessObject getObject();

    /**
     * Target values that can be set ahead of the object the operation creates.
     */
    String getTargetName();

    String getTargetRevision();

    String getTargetVault();

    int getTargetMinorOrder();

    int getTargetMajorOrder();

    String getTargetPhysicalId();

    String getTargetMajorId();

    String getTargetLogicalId();

    String getTargetVersionId();

    I3DXCloneReviseInputOptions getOptions();
}
