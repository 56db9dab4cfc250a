package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseCompInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;

/**
 * This class is an impl of I3DXCloneReviseCompInput.
 * It contains all Bo related source & target data and original source bo (and its selectables).
 * It extends I3DXWorkspaceDuplicationBoInput and adds some compositional information.
 *
 */
public class I3DXWorkspaceDuplicationCompInput extends I3DXWorkspaceDuplicationBoInput implements I3DXCloneReviseCompInput {
    // Composee Compositional link data
    private String ownerPid;
    /**
     * Physical id of the composee's owner and type of the compositional relationship that links
     * them, read from the source's relationship selectables.
     */
    private String compositionalRelType;


    /**
     * The owner pid and relationship type come from the composee's "relationship.from.physicalid"
     * and "relationship.type" selectables.
     */
    public I3DXWorkspaceDuplicationCompInput(BusinessObject sourceObject, String pid, String type,
                                             String ownerPid, String compositionalRelType,
                                             String targetName, String targetRevision, String targetVault,
                                             String targetVersionId, AttributeList targetAttributes,
                                             int targetMinorOrder, int targetMajorOrder, I3DXCloneReviseInputOptions options) {
        super(sourceObject, pid, type, targetName, targetRevision, targetVault,targetVersionId, targetAttributes, targetMinorOrder,
                targetMajorOrder, options);
        this.ownerPid = ownerPid;
        this.compositionalRelType = compositionalRelType;
    }

    public String getOwnerPid() {
        return ownerPid;
    }

    public String getCompositionalRelType() {
        return compositionalRelType;
    }


}
