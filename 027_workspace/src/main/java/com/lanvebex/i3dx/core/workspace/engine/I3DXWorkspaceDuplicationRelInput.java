/*
 * Carries one relationship's clone input: its pid, type, from and to pids, the source
 * relationship, target attributes and options, all set by the constructor and read back through
 * getters.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;

import matrix.db.AttributeList;
import matrix.db.Relationship;

/**
 * This class is an impl of I3DXCloneReviseRelInput.
 * It contains all relationship related source & target data and original source relationship
 *
 */
public class I3DXWorkspaceDuplicationRelInput implements I3DXCloneReviseRelInput {


    private String pid;

    private String type;

    /**
     * The pids at the source relationship's two ends, read from the from.physicalid and
     * to.physicalid selects by the engine.
     */
    private String fromPid;
    private String toPid;

    private Relationship relationship;

    // Target element characteristics
    private AttributeList targetAttributes = new AttributeList();

    /**
     * Both defaults are replaced in the only constructor, so whatever attributes and options the
     * caller passes, null included, are what the getters return.
     */
    private I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

    public I3DXWorkspaceDuplicationRelInput(String pid, String type, String fromPid,
                                            String toPid, Relationship relationship,
                                            AttributeList targetAttributes, I3DXCloneReviseInputOptions options) {
        this.pid = pid;
        this.type = type;
        this.fromPid = fromPid;
        this.toPid = toPid;
        this.relationship = relationship;
        this.targetAttributes = targetAttributes;
        this.options = options;
    }

    public String getPid() {
        return pid;
    }

    public String getType() {
        return type;
    }

    @Override
    public Relationship getObject() {
        return relationship;
    }

    public AttributeList getTargetAttributes() {
        return targetAttributes;
    }

    public String getFromPid() {
        return fromPid;
    }

    public String getToPid() {
        return toPid;
    }

    public I3DXCloneReviseInputOptions getOptions() {
        return options;
    }
}
