/*
 * Holds the result of cloning or revising one relationship. It keeps the physical ids of the
 * source and target and of both of their ends, the source and target relationships, the input that
 * produced them, the options and the kind. Every field is set in the constructor, and only the
 * source relationship can be replaced later, through setSourceObject.
 */
package com.lanvebex.i3dx.core.model;

import matrix.db.Relationship;

/**
 * keep track of input and output of a relationship created from clone or revise operation, with the
 * source and target ids of both its ends
 */
public class I3DXCloneReviseRelOutput implements I3DXCloneReviseOutput {
    /**
     * Pids of the relationship itself; the From and To pairs below hold the source and target ids
     * of its two ends.
     */
    private final String sourcePid;
    private final String targetPid;
    private final String sourceFromPid;
    private final String targetFromPid;
    private final String sourceToPid;
    private final String targetToPid;
    /**
     * Not final: setSourceObject may replace it after construction, so getSourceObject returns the
     * latest value set.
     */
    private Relationship sourceObject;
    private final Relationship targetObject;
    private final I3DXCloneReviseRelInput inputObject;
    private final I3DXCloneReviseInputOptions options;
    private final Kind kind;

    /**
     * Arguments are stored as given, and none is checked for null.
     */
    public I3DXCloneReviseRelOutput(String sourcePid, String targetPid, String sourceFromPid, String targetFromPid,
            String sourceToPid, String targetToPid, Relationship sourceRel, Relationship targetRel,
            I3DXCloneReviseRelInput input, I3DXCloneReviseInputOptions options, Kind kind) {
        this.sourcePid = sourcePid;
        this.targetPid = targetPid;
        this.sourceFromPid = sourceFromPid;
        this.targetFromPid = targetFromPid;
        this.sourceToPid = sourceToPid;
        this.targetToPid = targetToPid;
        this.sourceObject = sourceRel;
        this.targetObject = targetRel;
        this.inputObject = input;
        this.options = options;
        this.kind = kind;
    }

    /**
     * The only mutator; targetObject and all the ids keep their constructor values.
     */
    public void setSourceObject(Relationship sourceRel) {
        sourceObject = sourceRel;
    }

    @Override
    public Relationship getSourceObject() {
        return sourceObject;
    }

    @Override
    public Relationship getTargetObject() {
        return targetObject;
    }

    @Override
    public String getSourcePid() {
        return sourcePid;
    }

    @Override
    public String getTargetPid() {
        return targetPid;
    }

    /**
     * Id of the source relationship's from end; getTargetFromPid gives the matching id on the
     * target side.
     */
    public String getSourceFromPid() {
        return sourceFromPid;
    }

    public String getTargetFromPid() {
        return targetFromPid;
    }

    /**
     * Id of the source relationship's to end; getTargetToPid gives the matching id on the target
     * side.
     */
    public String getSourceToPid() {
        return sourceToPid;
    }

    public String getTargetToPid() {
        return targetToPid;
    }

    /**
     * The input that produced this output, as passed to the constructor.
     */
    public I3DXCloneReviseRelInput getInputObject() {
        return inputObject;
    }

    public I3DXCloneReviseInputOptions getOptions() {
        return options;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
