package com.lanvebex.i3dx.engineadapter.itf;

import com.lanvebex.i3dx.engineadapter.base.I3DXResponseHeader;

import java.io.IOException;

/**
 * Interface Reponse, associe aux protocoles http, implementée par 
 * http servlet reponse
 */
public interface I3DXIResponse
{
	public I3DXResponseHeader getHeader();
	
	/**
	 * Lets a long request keep the connection open before the response is complete.
	 */
	void keepAlive() throws IOException;
	void flushBuffer() throws IOException;
	
	public void setReturnCode(int rc);
}
