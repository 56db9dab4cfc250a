package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;

/**
 * Common interface for writing response from a BatchEngine
 */
public interface ResponseWriter extends AutoCloseable {

    /**
     * Format hint for the written data; the JSON writer escapes both types the same way.
     */
    public enum Type {
        PLAIN_TEXT,
        TCL
    }

    /**
     * Push a new writer to write the globalError
     *
     * @return the writer to write the errorMessage
     * @throws IOException
     */
    public abstract SubResponseWriter getGlobalErrorWriter() throws IOException;

    /**
     * Start a new response
     *
     * @throws IOException
     */
    public abstract void startReply() throws IOException;

    /**
     * Return a writer to write the response of a command
     *
     * @param label label of the command or null
     * @return a writer for the command
     * @throws IOException
     */
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException;

}
