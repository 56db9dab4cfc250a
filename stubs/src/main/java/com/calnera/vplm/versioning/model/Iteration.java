/*
 * Stand-in for the kernel's versioning Iteration: a commit or the staging area of a branch, with its content,
 * parent commit and change stamp (see README: stubs/).
 */
package com.calnera.vplm.versioning.model;

import java.util.ArrayList;
import java.util.List;

public class Iteration {

    protected String repoId, branchId, iterationId, parentCommitId, cestamp;
    protected List<IterationContent> content = new ArrayList<>();

    public Iteration(String repoId, String branchId, String iterationId) {
        this.repoId = repoId;
        this.branchId = branchId;
        this.iterationId = iterationId;
    }

    public String getRepoId() { return repoId; }
    public String getBranchId() { return branchId; }
    public String getIterationId() { return iterationId; }
    public String getParentCommitId() { return parentCommitId; }
    public String getCestamp() { return cestamp; }
    public List<IterationContent> getContent() { return content; }

    public void setIterationId(String id) { iterationId = id; }
    public void setParentCommitId(String id) { parentCommitId = id; }
    public void setCestamp(String stamp) { cestamp = stamp; }
    public void setContent(List<IterationContent> c) { content = new ArrayList<>(c); }

    public List<String> getContentAsPhysicalid() {
        return content.stream().map(IterationContent::getPhysicalId).toList();
    }

    public List<String> getContentAsContentid() {
        return content.stream().map(IterationContent::getContentId).toList();
    }
}
