package com.lanvebex.i3dx.xmql.depr.output;

import java.io.IOException;

public interface ResponseWriter {

	/**
	 * TCL output is written without escaping; PLAIN_TEXT output has braces and backslashes
	 * escaped.
	 */
	public static enum Type {
		PLAIN_TEXT, TCL
	};

	/**
	 * Starts the reply
	 * 
	 * @throws IOException
	 */
	public void startReply() throws IOException;

	/**
	 * 
	 * @param label
	 *            optional named_command label (or null)
	 * @throws IOException
	 */
	public void startCmd(String label) throws IOException;

	public void endCmd() throws IOException;
	
	/**
	 * Ends the response
	 * 
	 * @throws IOException
	 */
	public void end() throws IOException;

	/**
	 * Getting a writer ends whichever sub-writer was active before it.
	 */
	public SubResponseWriter getCmdErrorWriter(Type type) throws IOException;

	public SubResponseWriter getGlobalErrorWriter() throws IOException;

	public SubResponseWriter getCmdOutputWriter(Type type) throws IOException;

}
