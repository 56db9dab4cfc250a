/*
 * Stand-in for the PLM kernel's matrix.util.ParamsBase: the settings common to creating an object or a
 * connection (ownership, ids, description, attributes, interfaces), set fluently (see README: stubs/).
 */
package matrix.util;

import matrix.db.AttributeList;
import matrix.db.BusinessInterfaceList;

@SuppressWarnings("unchecked")
public abstract class ParamsBase<T extends ParamsBase<T>> {

    private String owner, organization, project, updateStamp, contentURL, physicalId, logicalId, majorId, versionId,
            description;
    private AttributeList attributeList = new AttributeList();
    private BusinessInterfaceList interfaceList = new BusinessInterfaceList();

    public String getOwner() { return owner; }
    public T setOwner(String v) { owner = v; return (T) this; }
    public String getOrganization() { return organization; }
    public T setOrganization(String v) { organization = v; return (T) this; }
    public String getProject() { return project; }
    public T setProject(String v) { project = v; return (T) this; }
    public String getUpdateStamp() { return updateStamp; }
    public T setUpdateStamp(String v) { updateStamp = v; return (T) this; }
    public String getContentURL() { return contentURL; }
    public T setContentURL(String v) { contentURL = v; return (T) this; }
    public String getPhysicalId() { return physicalId; }
    public T setPhysicalId(String v) { physicalId = v; return (T) this; }
    public String getLogicalId() { return logicalId; }
    public T setLogicalId(String v) { logicalId = v; return (T) this; }
    public String getMajorId() { return majorId; }
    public T setMajorId(String v) { majorId = v; return (T) this; }
    public String getVersionId() { return versionId; }
    public T setVersionId(String v) { versionId = v; return (T) this; }
    public String getDescription() { return description; }
    public T setDescription(String v) { description = v; return (T) this; }
    public AttributeList getAttributeList() { return attributeList; }
    public T setAttributeList(AttributeList v) { attributeList = v; return (T) this; }
    public BusinessInterfaceList getInterfaceList() { return interfaceList; }
    public T setInterfaceList(BusinessInterfaceList v) { interfaceList = v; return (T) this; }

    /** The names of the interfaces. */
    public String[] getInterfaces() {
        return interfaceList.stream().map(i -> i.getName()).toArray(String[]::new);
    }
}
