/*
 * Stand-in for the PLM file server's com.calnera.fcs.mcs.RefFileInfo: a file reference to check in
 * (see README: stubs/).
 */
package com.calnera.fcs.mcs;

public class RefFileInfo {

    final String path;
    final String format;
    final String filePath;
    final String type;

    public RefFileInfo(String path, String format, String filePath, String type) {
        this.path = path;
        this.format = format;
        this.filePath = filePath;
        this.type = type;
    }
}
