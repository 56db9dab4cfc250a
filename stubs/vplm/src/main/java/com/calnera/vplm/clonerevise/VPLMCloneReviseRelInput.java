/*
 * Stand-in for the kernel's VPLM clone/revise connection input (com.calnera.vplm.clonerevise): one connection
 * to clone or revise (see README: stubs/).
 */
package com.calnera.vplm.clonerevise;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;

import matrix.db.AttributeList;
import matrix.db.Relationship;

public class VPLMCloneReviseRelInput implements I3DXCloneReviseRelInput {

    public enum RelationshipCategory { UNDEFINED, INSTANCE, CONNECTION, PORT }

    protected String id, sourcePid, sourceType, fromPid, toPid, targetPhysicalId, targetLogicalId;
    protected RelationshipCategory category;
    protected Relationship sourceRelationship;
    protected AttributeList targetAttributes = new AttributeList();
    protected I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

    public VPLMCloneReviseRelInput(String id, String sourcePid, String sourceType, String fromPid, String toPid, RelationshipCategory category) {
        this.id = id;
        this.sourcePid = sourcePid;
        this.sourceType = sourceType;
        this.fromPid = fromPid;
        this.toPid = toPid;
        this.category = category;
    }

    public static VPLMCloneReviseRelInput of(String pid, String type, Relationship relationship) {
        VPLMCloneReviseRelInput in = new VPLMCloneReviseRelInput(pid, pid, type, null, null, RelationshipCategory.UNDEFINED);
        in.sourceRelationship = relationship;
        return in;
    }

    public VPLMCloneReviseRelInput identifiers(String pid, String lid) {
        targetPhysicalId = pid;
        targetLogicalId = lid;
        return this;
    }
    public VPLMCloneReviseRelInput attributes(AttributeList attributes) { targetAttributes = attributes; return this; }
    public VPLMCloneReviseRelInput options(I3DXCloneReviseInputOptions o) { options = o; return this; }
    public void setTargetAttributes(AttributeList attributes) { targetAttributes = attributes; }
    public void setOptions(I3DXCloneReviseInputOptions o) { options = o; }

    @Override public String getPid() { return sourcePid; }
    @Override public String getType() { return sourceType; }
    @Override public Relationship getObject() { return sourceRelationship != null ? sourceRelationship : new Relationship(sourcePid); }
    @Override public AttributeList getTargetAttributes() { return targetAttributes; }
    @Override public String getFromPid() { return fromPid; }
    @Override public String getToPid() { return toPid; }
    @Override public I3DXCloneReviseInputOptions getOptions() { return options; }
    @Override public String getTargetPhysicalId() { return targetPhysicalId; }
    @Override public String getTargetLogicalId() { return targetLogicalId; }
}
