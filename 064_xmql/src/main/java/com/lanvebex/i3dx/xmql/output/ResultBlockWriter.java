package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;

/**
 * Writer for a response result block
 */
public interface ResultBlockWriter extends AutoCloseable {

    /**
     * Return the writer for the ErrorMsg of a command
     *
     * @param type of the data that will be written
     * @return the wrapping writer for the errorMessage
     * @throws IOException
     */
    public SubResponseWriter getCmdErrorWriter(ResponseWriter.Type type) throws IOException;

    /**
     * Return the writer for the Result of a command
     *
     * @param type of the data that will be written
     * @return the wrapping writer for the result
     * @throws IOException
     */
    public SubResponseWriter getCmdOutputWriter(ResponseWriter.Type type) throws IOException;
}
