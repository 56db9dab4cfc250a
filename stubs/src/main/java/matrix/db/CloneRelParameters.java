/*
 * Stand-in for the PLM kernel's matrix.db.CloneRelParameters: what a clone of one connection sets on the new
 * connection (see README: stubs/).
 */
package matrix.db;

public class CloneRelParameters {

    String owner, organization, project;
    AttributeList attributes;

    public void setAttributeList(AttributeList v) { attributes = v; }
    public void setOwner(String v) { owner = v; }
    public void setOrganization(String v) { organization = v; }
    public void setProject(String v) { project = v; }
    /** Fixed ids and paths: the in-memory kernel gives new connections their own. */
    public void setKeepLogicalId(boolean v) { }
    public void setPhysicalId(String v) { }
    public void setLogicalId(String v) { }
    public void setCopyPaths(boolean v) { }
}
