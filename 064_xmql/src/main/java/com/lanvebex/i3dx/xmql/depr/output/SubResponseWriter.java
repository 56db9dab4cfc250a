/*
 * Base for sub-writers that forward characters to a wrapped writer and add an end() step; close()
 * only flushes, so the wrapped writer stays open for later sections.
 */
package com.lanvebex.i3dx.xmql.depr.output;

import java.io.IOException;
import java.io.Writer;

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
		flush();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		_writer.write(cbuf, off, len);
	}

}
