/*
 * A ResponseWriter that discards everything. Its lifecycle methods do nothing, and every error or
 * output writer it hands out is one shared sub-writer backed by a NullWriter, so appended text is
 * dropped and end() is a no-op. NULL_RESPONSE_WRITER is the shared instance.
 */
package com.lanvebex.i3dx.xmql.depr.output;

import org.apache.commons.io.output.NullWriter;

public class NullResponseWriter implements ResponseWriter {
	private static class NullSubResponseWriter extends SubResponseWriter {
		static final NullSubResponseWriter NULL_SUBRESPONSE_WRITER = new NullSubResponseWriter();
		
		protected NullSubResponseWriter() {
			super(new NullWriter());
		}
		
		@Override
		public void end() {
		}
	}
	
	public static final NullResponseWriter NULL_RESPONSE_WRITER = new NullResponseWriter();
	
	@Override
	public void startReply() {
	}
	
	@Override
    public void startCmd(String label) {
    }
    @Override
    public void endCmd() {
    }
    @Override
    public void end() {
    }

	@Override
	public SubResponseWriter getCmdErrorWriter(Type type) {
		return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
	}

	@Override
	public SubResponseWriter getGlobalErrorWriter() {
		return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
	}

	@Override
	public SubResponseWriter getCmdOutputWriter(Type type) {
		return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
	}
}
