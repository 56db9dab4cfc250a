/*
 * Stand-in for the kernel's versioning IterationContentDiff: how one content id differs between two iterations
 * (operations "created", "updated" or "none") (see README: stubs/).
 */
package com.calnera.vplm.versioning.model;

public class IterationContentDiff {

    private final String contentId, sourcePid, targetPid;

    public IterationContentDiff(String contentId, String sourcePid, String targetPid) {
        this.contentId = contentId;
        this.sourcePid = sourcePid;
        this.targetPid = targetPid;
    }

    public String getContentId() { return contentId; }
    public String getSourcePhysicalIdNonNull() { return sourcePid == null ? "" : sourcePid; }
    public String getTargetPhysicalIdNonNull() { return targetPid == null ? "" : targetPid; }
    public String getSourceOperation() { return sourcePid == null ? "none" : targetPid == null ? "created" : "updated"; }
    public String getTargetOperation() { return targetPid == null ? "none" : sourcePid == null ? "created" : "updated"; }
}
