/*
 * Writes replies as plain UTF-8 text with no framing, and every kind of output, command error and
 * global error goes through one shared sub-writer. Ending that sub-writer only flushes, so it can
 * be reused for each section, while end() flushes it and then closes the stream.
 */
package com.lanvebex.i3dx.xmql.depr.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class TextResponseWriter implements ResponseWriter {

	private final SubResponseWriter _subRespWriter;
	private final OutputStreamWriter _osWriter;

	public TextResponseWriter(OutputStream stream) {
		this._osWriter = new OutputStreamWriter(stream, Charset.forName("UTF-8"));
		this._subRespWriter = new SubResponseWriter(_osWriter) {
			@Override
			public void end() throws IOException {
				flush();
			}
		};
	}

	@Override
	public void startReply() throws IOException {
		// Nothing to write
	}

	/**
	 * With label q1, the text q1: comes directly before the command's first output, and no
	 * separator is added between commands.
	 */
	@Override
	public void startCmd(String label) throws IOException {
		// If there is a label, output "label: "
		if (label != null) {
			_osWriter.write(label);
			_osWriter.write(": ");
		}
	}

	@Override
	public void endCmd() throws IOException {
		// Nothing to write
	}

	@Override
	public void end() throws IOException {
		_subRespWriter.close();
		_osWriter.close();
	}

	@Override
	public SubResponseWriter getCmdErrorWriter(Type type) throws IOException {
		return _subRespWriter;
	}

	@Override
	public SubResponseWriter getGlobalErrorWriter() throws IOException {
		return _subRespWriter;
	}

	@Override
	public SubResponseWriter getCmdOutputWriter(Type type) throws IOException {
		return _subRespWriter;
	}

}
