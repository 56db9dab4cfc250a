/*
 * Stand-in for the kernel's VPLM clone/revise object input (com.calnera.vplm.clonerevise): one business object
 * to clone or revise and what its target takes (see README: stubs/).
 */
package com.calnera.vplm.clonerevise;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;

public class VPLMCloneReviseBoInput implements I3DXCloneReviseBoInput {

    protected String sourcePid, sourceType, targetName, targetRevision, targetVault;
    protected BusinessObject sourceObject, objectToReviseInto;
    protected int targetMajorOrder, targetMinorOrder;
    protected String targetPhysicalId, targetMajorId, targetLogicalId, targetVersionId;
    protected AttributeList targetAttributes = new AttributeList();
    protected I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

    public static VPLMCloneReviseBoInput of(String pid, String type, BusinessObject object) {
        VPLMCloneReviseBoInput in = new VPLMCloneReviseBoInput();
        in.sourcePid = pid;
        in.sourceType = type;
        in.sourceObject = object;
        return in;
    }

    public VPLMCloneReviseBoInput name(String name) { targetName = name; return this; }
    public VPLMCloneReviseBoInput revision(String revision, int majorOrder, int minorOrder) {
        targetRevision = revision;
        targetMajorOrder = majorOrder;
        targetMinorOrder = minorOrder;
        return this;
    }
    public VPLMCloneReviseBoInput identifiers(String pid, String majorId, String lid, String vid) {
        targetPhysicalId = pid;
        targetMajorId = majorId;
        targetLogicalId = lid;
        targetVersionId = vid;
        return this;
    }
    public VPLMCloneReviseBoInput attributes(AttributeList attributes) { targetAttributes = attributes; return this; }
    public VPLMCloneReviseBoInput objectToReviseInto(BusinessObject into) { objectToReviseInto = into; return this; }
    public VPLMCloneReviseBoInput options(I3DXCloneReviseInputOptions o) { options = o; return this; }
    public VPLMCloneReviseBoInput vault(String vault) { targetVault = vault; return this; }

    public BusinessObject getObjectToReviseInto() { return objectToReviseInto; }

    @Override public String getPid() { return sourcePid; }
    @Override public String getType() { return sourceType; }
    @Override public BusinessObject getObject() { return sourceObject != null ? sourceObject : new BusinessObject(sourcePid); }
    @Override public AttributeList getTargetAttributes() { return targetAttributes; }
    @Override public String getTargetName() { return targetName; }
    @Override public String getTargetRevision() { return targetRevision; }
    @Override public String getTargetVault() { return targetVault; }
    @Override public int getTargetMinorOrder() { return targetMinorOrder; }
    @Override public int getTargetMajorOrder() { return targetMajorOrder; }
    @Override public String getTargetPhysicalId() { return targetPhysicalId; }
    @Override public String getTargetMajorId() { return targetMajorId; }
    @Override public String getTargetLogicalId() { return targetLogicalId; }
    @Override public String getTargetVersionId() { return targetVersionId; }
    @Override public I3DXCloneReviseInputOptions getOptions() { return options; }
}
