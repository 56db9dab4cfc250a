/*
 * Stand-in for the kernel's versioning IterationContent: one physical id under its content id (see README: stubs/).
 */
package com.calnera.vplm.versioning.model;

public class IterationContent {

    private final String physicalId, contentId;

    public IterationContent(String physicalId, String contentId) {
        this.physicalId = physicalId;
        this.contentId = contentId;
    }

    public String getPhysicalId() { return physicalId; }
    public String getContentId() { return contentId; }
}
