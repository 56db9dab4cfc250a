/*
 * Stand-in for the kernel's versioning StagingEntry: the staging iteration of a branch and the changes checked
 * into it (see README: stubs/).
 */
package com.calnera.vplm.versioning.model;

import java.util.ArrayList;
import java.util.List;

public class StagingEntry extends Iteration {

    private List<IterationContent> added = new ArrayList<>(), deleted = new ArrayList<>(), updated = new ArrayList<>();

    public StagingEntry(String branchId, String repoId) {
        super(repoId, branchId, CommitReference.STAGING);
    }

    public void registerAddedContent(String physicalId, String contentId) { added.add(new IterationContent(physicalId, contentId)); }
    public void registerDeletedContent(String physicalId, String contentId) { deleted.add(new IterationContent(physicalId, contentId)); }
    public void registerUpdatedContent(String physicalId, String contentId) { updated.add(new IterationContent(physicalId, contentId)); }

    public void setAddedContent(List<IterationContent> c) { added = new ArrayList<>(c); }
    public void setDeletedContent(List<IterationContent> c) { deleted = new ArrayList<>(c); }
    public void setUpdatedContent(List<IterationContent> c) { updated = new ArrayList<>(c); }

    public List<IterationContent> getAddedContent() { return added; }
    public List<IterationContent> getDeletedContent() { return deleted; }
    public List<IterationContent> getUpdatedContent() { return updated; }

    public void setBranchId(String id) { branchId = id; }
}
