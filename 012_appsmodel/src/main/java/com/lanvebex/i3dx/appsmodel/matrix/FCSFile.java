/*
 * Holds the details of one checked-in file as plain strings, with no parsing or checks. A caller
 * fills each field from the kernel's printed output through the setters and reads it back through
 * the getters. Every field starts as null, and a null stays null until it is set.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

/**
 * A file checked in on a business object, as "print bus ... select format.file.*" gives it: each
 * field holds the text the kernel printed.
 */
public class FCSFile {

    private String host;
    private String path;
    private String name;
    /**
     * Size stays as printed text; convert it wherever a number is needed.
     */
    private String size;
    private String store;
    private String location;
    /**
     * Named synchronizedValue because synchronized is a Java keyword; the accessors still read
     * getSynchronized and setSynchronized.
     */
    private String synchronizedValue;
    private String format;
    private String capturedfile;
    /**
     * Modification date as printed, not parsed into a date.
     */
    private String modified;
    private String checksum;
    /**
     * Kept as printed text; no flag is derived from it.
     */
    private String unavailable;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getStore() { return store; }
    public void setStore(String store) { this.store = store; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getSynchronized() { return synchronizedValue; }
    public void setSynchronized(String value) { this.synchronizedValue = value; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getCapturedfile() { return capturedfile; }
    public void setCapturedfile(String capturedfile) { this.capturedfile = capturedfile; }
    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getUnavailable() { return unavailable; }
    public void setUnavailable(String unavailable) { this.unavailable = unavailable; }

    @Override
    public String toString() {
        // Shows only name, format, size and store. Host, path, location and the other fields are
        // left out, and unset fields print as null.
        return "FCSFile{name=" + name + ", format=" + format + ", size=" + size + ", store=" + store + "}";
    }
}
