package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.Writer;

/**
 * The base for writers of one part of a response. end finishes that part, and close calls end and
 * then flushes.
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
	// end comes first, so any closing markup it writes is flushed along with the content.
	end();
	flush();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
	_writer.write(cbuf, off, len);
    }

}
