/*
 * Writes a reply as plain UTF-8 text with no surrounding structure. Output, command errors and
 * global errors all go to one shared sub-writer. A result block only prints its optional label as
 * a prefix, and it must be closed before the next block can be requested.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class TextResponseWriter implements ResponseWriter
{

	/**
	 * Shared by every getter, so ending it from any role only flushes and never closes the stream.
	 */
	private final SubResponseWriter _subRespWriter;
	private final OutputStreamWriter _osWriter;
	private TextResultBlockWriter _rbWriter = null;

	private class TextResultBlockWriter implements ResultBlockWriter
	{
		@Override
        public void close()
		{
			// Clearing the field is what allows the next getResultBlockWriter call to succeed.
			_rbWriter = null;
		}

		@Override
		public SubResponseWriter getCmdErrorWriter(Type type)
		{
			return _subRespWriter;
		}

		@Override
		public SubResponseWriter getCmdOutputWriter(Type type)
		{
			return _subRespWriter;
		}
	}

	public TextResponseWriter(OutputStream ps)
	{
		_osWriter = new OutputStreamWriter(ps, Charset.forName("UTF-8"));
		_subRespWriter = new SubResponseWriter(_osWriter) {
			@Override
            public void end() throws IOException
			{
				flush();
			}
		};
	}

	@Override
    public void startReply() throws IOException
	{
		// N/A
	}

	@Override
    public SubResponseWriter getGlobalErrorWriter() throws IOException
	{
		return _subRespWriter;
	}

	@Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException
	{
		// For example, the label "q1" makes the block start with "q1: ".
		if (_rbWriter == null)
		{
			if (label != null)
			{
				_osWriter.write(label);
				_osWriter.write(": ");
			}
			_rbWriter = new TextResultBlockWriter();
			return _rbWriter;
		}

		throw new IOException(
		    "Received call to getResultBlockWriter while an other ResultBlockWriter is opened.");
	}

	@Override
    public void close() throws Exception
	{
		_subRespWriter.close();
		_osWriter.close();
	}

}
