/*
 * Exposes an incoming request body as an InputStream and carries the request's header, parameters
 * and HTTP method alongside it. The bytes are read through a stream chosen by compression type and
 * shared chunk data. The constructor opens that stream at once and rethrows any failure as a plain
 * Exception carrying only the message. Reads through this class's single-byte and whole-array
 * methods go to the three-argument read, so an optional snooper set through setRequestFilter sees
 * each range of bytes as it is read.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.io.I3DXFactoryInputStream;
import com.lanvebex.i3dx.engineadapter.io.I3DXIInputStream;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequest;
import com.lanvebex.i3dx.engineadapter.resources.I3DXRequestSnooper;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXRequest extends InputStream implements I3DXIRequest {

	private I3DXRequestHeader _requestHeader;
	private I3DXRequestParam _requestParam;
	private I3DXIInputStream _requestInputStream;
	private String _method = "unknown";
	private I3DXRequestSnooper _requestSnooper = null;
	private final XLogger _log = XLoggerFactory.getXLogger( this.getClass().getName() );
	
	public I3DXRequest(InputStream inrequest, I3DXRequestHeader requestHeader, I3DXRequestParam requestParam, I3DXHttpHeadderContent.I3DXCompressionType compress, String method , SidlChunkedSharedData csd) throws Exception
	{
		_requestHeader = requestHeader;
		_requestParam = requestParam;
		_requestInputStream = null;
		_method = method;
		_requestSnooper = null;
		try
		{
			// The stream implementation is picked by compression type and opened on the raw body
			// before any read can happen.
			_requestInputStream = I3DXFactoryInputStream.getInstance(compress, csd);
			_requestInputStream.open(inrequest);
		}
		catch (Exception e)
		{
			_log.debug("I3DXRequest: Error in I3DXRequest consructor:{}",e.getMessage());
			_log.catching(e);
			throw new Exception(e.getMessage());
		}
	}
	@Override
	public I3DXRequestParam getArgs() { return _requestParam; }
	@Override
	public I3DXRequestHeader getHeader() { return _requestHeader; }

	@Override
	public int read() throws IOException  {
		byte[] b = new byte[1];
		int nb = read(b);
		// A negative count from the underlying stream marks end of stream and is passed through
		// unchanged.
		if (nb < 0 ) return nb;
		// Masks to 0..255 so a byte of 0xFF is returned as 255 rather than -1, which callers would
		// take as end of stream.
		return b[0] & 0xFF;
	}
	@Override
	public int read(byte[] b) throws IOException  {
		return read(b, 0, b.length);

	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int nb = _requestInputStream.read(b, off, len);
		// The snooper is handed the range just filled by this call, after the underlying read and
		// before returning to the caller.
		if (_requestSnooper != null) _requestSnooper.write(b, off, nb);
		return nb;
	}
	@Override
	public String getMethod() { return _method; }
	
	/**
	 * May be called at any time; a new or null snooper takes effect from the next read, and
	 * earlier bytes are not replayed.
	 */
	public void setRequestFilter(I3DXRequestSnooper rs) {
		_requestSnooper = rs;
		
	}
}
