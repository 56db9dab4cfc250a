/*
 * Stand-in for the PLM file server client's source of files to upload (see README: stubs/).
 */
package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource_2 {
    boolean hasNext();

    void next();

    void reset();

    String getFileName();

    String getFormat();

    long getFileSize();

    InputStream getInputStream() throws IOException;
}
