package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;
import java.io.Writer;

/**
 * A subclass of Writer adding the end() method allowing us to notify when a writer will not be
 * used anymore.
 */
public abstract class SubResponseWriter extends Writer {
    protected final Writer _writer;

    /**
     * Constructor from a writer.
     * @param writer The SubResponseWriter is a proxy of this writer.
     */
    protected SubResponseWriter(Writer writer) {
        // Copy the reference to be able to access it from subclass.
        _writer = writer;
    }

    /**
     * Notify the SubResponseWriter that we won't use this writer anymore.
     * @throws IOException
     */
    abstract public void end() throws IOException;

    @Override
    public void flush() throws IOException {
        _writer.flush();
    }

    /**
     * Closing only flushes and leaves the wrapped writer open, so the owner of that writer decides
     * when the underlying stream ends.
     */
    @Override
    public void close() throws IOException {
        flush();
    }

    /**
     * Every write goes straight to the wrapped writer; subclasses override this to check state or
     * emit framing bytes before delegating.
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        _writer.write(cbuf, off, len);
    }

}
