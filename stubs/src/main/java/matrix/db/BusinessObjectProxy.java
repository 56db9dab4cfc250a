/*
 * Stand-in for the PLM kernel's matrix.db.BusinessObjectProxy: names a business object and a file of it
 * for the file server (see README: stubs/).
 */
package matrix.db;

public class BusinessObjectProxy {

    private String type;
    private String name;
    private String revision;
    private String objectId;
    private String format = "generic";
    private String fileName;
    private String corelationId;
    private String path;

    public BusinessObjectProxy(String type, String name, String revision) {
        this.type = type;
        this.name = name;
        this.revision = revision;
    }

    public BusinessObjectProxy(String objectId, String format, String fileName, boolean lock, boolean append) {
        this.objectId = objectId;
        this.format = format;
        this.fileName = fileName;
    }

    public void setCorelationID(String id) {
        corelationId = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The object, found by id or by type, name and revision. */
    BusinessObject object() {
        return objectId != null ? new BusinessObject(objectId) : new BusinessObject(type, name, revision, null);
    }

    String describe() {
        return (objectId != null ? objectId : type + " " + name + " " + revision) + "|" + format + "|"
                + (fileName != null ? fileName : path != null ? path : "") + (corelationId != null ? "|" + corelationId : "");
    }

    public String getFormat() {
        return format;
    }

    public String getFileName() {
        return fileName;
    }
}
