/*
 * Carries one business object's clone input: the source object it was read from, its pid and type,
 * and the target name, revision, vault, version id, attributes and minor and major orders, each
 * returned unchanged by its getter. The duplication engine fills it with a generated name and
 * version id, the source's revision and vault, the source's orders and an empty attribute list.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;

/**
 * This class is an impl of I3DXCloneReviseBoInput.
 * It contains all Bo related source & target data and original source bo (and its selectables)
 *
 */
public class I3DXWorkspaceDuplicationBoInput implements I3DXCloneReviseBoInput {

    /**
     * The object read with its selects, returned by getObject as what the clone input refers to.
     */
    private BusinessObject sourceObject;

    private String pid;

    private String type;

    // Target element characteristics
    private String targetName;
    private String targetRevision;
    private String targetVault;
    private String targetVersionId;
    private AttributeList targetAttributes;

    // Order on source bo
    private int targetMinorOrder;
    /**
     * The engine parses both orders from the source object's selects, so the copy takes the
     * source's minor and major order.
     */
    private int targetMajorOrder;
    /**
     * The only constructor always overwrites this default with its argument, so a null passed in
     * stays null and getOptions returns it.
     */
    private I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

    public I3DXWorkspaceDuplicationBoInput(BusinessObject sourceObject, String pid, String type,
                                           String targetName, String targetRevision, String targetVault,
                                           String targetVersionId, AttributeList targetAttributes,
                                           int targetMinorOrder, int targetMajorOrder,
                                           I3DXCloneReviseInputOptions options) {
        this.sourceObject = sourceObject;
        this.pid = pid;
        this.type = type;
        this.targetName = targetName;
        this.targetRevision = targetRevision;
        this.targetVault = targetVault;
        this.targetVersionId = targetVersionId;
        this.targetAttributes = targetAttributes;
        this.targetMinorOrder = targetMinorOrder;
        this.targetMajorOrder = targetMajorOrder;
        this.options = options;
    }


    public String getPid() {
        return pid;
    }

    public String getType() {
        return type;
    }

    @Override
    public BusinessObject getObject() {
        return sourceObject;
    }

    public AttributeList getTargetAttributes() {
        return targetAttributes;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetRevision() {
        return targetRevision;
    }

    public String getTargetVault() {
        return targetVault;
    }

    public int getTargetMinorOrder() {
        return targetMinorOrder;
    }

    public int getTargetMajorOrder() {
        return targetMajorOrder;
    }

    public String getTargetVersionId() {
        return targetVersionId;
    }

    public I3DXCloneReviseInputOptions getOptions() {
        return options;
    }

    /** Ids the copy takes: null lets the kernel give them. */
    public String getTargetPhysicalId() { return null; }

    public String getTargetMajorId() { return null; }

    public String getTargetLogicalId() { return null; }
}
