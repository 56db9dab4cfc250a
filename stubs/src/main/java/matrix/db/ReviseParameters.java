/*
 * Stand-in for the PLM kernel's matrix.db.ReviseParameters: what a revise of one business object sets on the
 * new revision (see README: stubs/).
 */
package matrix.db;

public class ReviseParameters {

    String newname, newrev, newvault, owner, organization, project;
    AttributeList attributes;

    public void setNewname(String v) { newname = v; }
    public void setNewrev(String v) { newrev = v; }
    public void setNewvault(String v) { newvault = v; }
    public void setOwner(String v) { owner = v; }
    public void setOrganization(String v) { organization = v; }
    public void setProject(String v) { project = v; }
    public void setAttributeList(AttributeList v) { attributes = v; }
    /** Minor/linear sequences, fixed ids, files and paths: the in-memory kernel keeps one revision sequence. */
    public void setMinorRevision(boolean v) { }
    public void setLinear(boolean v) { }
    public void setPhysicalId(String v) { }
    public void setMajorId(String v) { }
    public void setCopyPaths(boolean v) { }
    public void setInheritFiles(boolean v) { }
    public void setUseFixedPoint(boolean v) { }
}
