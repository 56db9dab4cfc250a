/*
 * One command's result block, with separate typed writers for output and error; close ends the
 * block.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;

public interface ResultBlockWriter extends AutoCloseable {
    public SubResponseWriter getCmdOutputWriter(ResponseWriter.Type type) throws IOException;

    public SubResponseWriter getCmdErrorWriter(ResponseWriter.Type type) throws IOException;

    public void close() throws IOException;
}
