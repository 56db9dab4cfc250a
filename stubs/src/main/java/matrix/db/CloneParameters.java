/*
 * Stand-in for the PLM kernel's matrix.db.CloneParameters: what a clone of one business object sets on the
 * new object (see README: stubs/).
 */
package matrix.db;

public class CloneParameters {

    String newname, newrev, newvault, owner;
    AttributeList attributes;

    public void setNewname(String v) { newname = v; }
    public void setNewrev(String v) { newrev = v; }
    public void setNewvault(String v) { newvault = v; }
    public void setOwner(String v) { owner = v; }
    public void setAttributeList(AttributeList v) { attributes = v; }
    /** Fixed ids, orders, files, history and stamps: the in-memory kernel gives new objects their own. */
    public void setPhysicalId(String v) { }
    public void setMajorId(String v) { }
    public void setLogicalId(String v) { }
    public void setVersionId(String v) { }
    public void setMinorOrder(int v) { }
    public void setMajorOrder(int v) { }
    public void setCopyFiles(boolean v) { }
    public void setCopyHistory(boolean v) { }
    public void setCopyPaths(boolean v) { }
    public void setKeepLogicalId(boolean v) { }
    public void setKeepProject(boolean v) { }
    public void setKeepOrganization(boolean v) { }
    public void setKeepUpdatestamp(boolean v) { }
    public void setKeepCEStamp(boolean v) { }
    public void setUseFixedPoint(boolean v) { }
}
