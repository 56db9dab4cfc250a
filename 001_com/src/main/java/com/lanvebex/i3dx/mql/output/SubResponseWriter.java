package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.Writer;

/**
 * The base for writers of one part of a response. end finishes that part, and close flushes and
 * then calls end.
 */
public abstract class SubResponseWriter extends Writer {

    protected final Writer _writer;

    protected SubResponseWriter(Writer writer) {
        _writer = writer;
    }

    public abstract void end() throws IOException;

    @Override
    public void flush() throws IOException {
	_writer.flush();
    }

    @Override
    public void close() throws IOException {
	// The content is flushed before end, as end may close the underlying writer (a Tcl global error).
	flush();
	end();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
	_writer.write(cbuf, off, len);
    }

}
