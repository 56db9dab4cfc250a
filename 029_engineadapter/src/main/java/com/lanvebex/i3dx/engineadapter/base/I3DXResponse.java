/*
 * Exposes a servlet response as an OutputStream. Body bytes pass through a stream picked by the
 * factory from the compression type and chunked data, and that stream is wrapped in a multipart
 * stream when the content type is multipart. The first write, flush or keepAlive pushes the status
 * code and the collected headers to the servlet response exactly once. An optional snooper sees
 * the status, headers and body as they go out.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.io.I3DXFactoryOutputStream;
import com.lanvebex.i3dx.engineadapter.io.I3DXIOutputStream;
import com.lanvebex.i3dx.engineadapter.io.I3DXMultiPartOutputStream;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIResponse;
import com.lanvebex.i3dx.engineadapter.resources.I3DXResponseSnooper;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXResponse extends OutputStream implements I3DXIResponse {
	private I3DXIOutputStream _responseOutputStream;
	private I3DXResponseHeader _responseHeader;
	HttpServletResponse _httpResponse;
	private int _returnCode;
	private boolean _first;

	private I3DXResponseSnooper _responseSnooper = null;
	boolean  _isWriteFinished = false ;
	boolean _isWriteBeginning = false ;
	private final XLogger _log = XLoggerFactory.getXLogger(getClass().getName());


	public I3DXResponseHeader getHeader(){
		return _responseHeader;
	}

	public void setReturnCode(int returnCode){
		_returnCode=returnCode;
	}

	// Constructor
	public I3DXResponse(HttpServletResponse httpServletResponse,
			I3DXHttpHeadderContent.I3DXCompressionType type, I3DXHttpHeadderContent.I3DXResponseContentType contentType, I3DXResponseHeader header, SidlChunkedSharedData chunkedSharedData) {
		// Guard for setHeaderToResponse, which clears it after the headers are pushed.
		_first = true;
		_httpResponse = httpServletResponse;
		_responseHeader = header;
		_responseOutputStream = null;
		// Default status; setReturnCode only takes effect if it is called before the first write,
		// flush or keepAlive.
		_returnCode = 200;
		_responseSnooper = null;


		try {
			_log.debug("Instanciation");
			I3DXIOutputStream sourceStream = I3DXFactoryOutputStream
					.getInstance(type, chunkedSharedData);
			sourceStream.open(httpServletResponse.getOutputStream());


			// Adds the gzip Content-Encoding header only when there is no chunked shared data. It
			// is added before any write, so it goes out with the first header push.
			if (chunkedSharedData==null && type.equals(I3DXHttpHeadderContent.I3DXCompressionType.gzip))
				header.add(I3DXHttpHeadderContent.RES_HEADER_ContentEncoding,
						"gzip");

			// we check if the peyload has to be multipart according the current
			// accept of response content type
			if (contentType == I3DXHttpHeadderContent.I3DXResponseContentType.multipart) {
				// as the response content type is multipart we chance source stream
				// to a i3dx multi part stream
				_log.debug("Instanciation I3DXStreamMultiPart");
				// Writes go to the multipart stream first, which then writes into the source
				// stream.
				_responseOutputStream = new I3DXMultiPartOutputStream(header);
				_responseOutputStream.open((OutputStream) sourceStream);
			} else
				_responseOutputStream = sourceStream;

		} catch (Exception e) {
			// Failures are logged and not rethrown, so construction always completes.
			_log.info("Erreur detected:{}",e.getMessage());
			_log.catching(e);
		}
	}

	/**
	 * Writes the low eight bits of the int as one byte, as OutputStream.write(int) does; for
	 * example 0x01020304 yields 04.
	 */
	public void write(int v) throws IOException {
		byte outStream[] = new byte[1];

		outStream[0] = (byte) v;
		// Goes through the array write so that the header push and the snooper also apply to
		// single bytes.
		write(outStream, 0, outStream.length);

	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_isWriteBeginning = true ;
		// Status and headers must be set before body bytes reach the servlet stream, since a
		// committed servlet response ignores later setStatus and setHeader calls.
		setHeaderToResponse();
		_responseOutputStream.write(b, off, len);
		if (_responseSnooper != null) {
			// The snooper gets the caller's bytes as passed in, not what the wrapped stream writes
			// out.
			_responseSnooper.beginBody(b, off, len);
		}
	}
	public void flush() throws IOException {
		setHeaderToResponse();
		_responseOutputStream.flush();
		if (_responseSnooper != null) {
			// endBody runs on every flush, so a snooper may see it more than once.
			_responseSnooper.endBody();
		}

	}

	public void close() throws IOException {
		_responseOutputStream.close();
		// Set only if close returns normally; if close throws, IsWriteFinished stays false.
		_isWriteFinished=true;
	}

	public void setHeaderToResponse() {

		if (_first == true) {
			_httpResponse.setStatus(_returnCode);
			Set<Map.Entry<String, List<String>>> setEntry = _responseHeader
					.getList().entrySet();
			for (Iterator<Map.Entry<String, List<String>>> iterator = setEntry
					.iterator(); iterator.hasNext();) {
				String key = iterator.next().getKey();
				// Several values for one name are joined with commas, and setHeader replaces any
				// earlier value of that name.
				String res = _responseHeader.toString(key);
				_httpResponse.setHeader(key, res);
			}
			
			if(_responseSnooper !=null)
			{
				_responseSnooper.writeReturnCode(_returnCode);
				_responseSnooper.writeHeader(_responseHeader);
			}
			// Cleared last, so the status and headers reach both the servlet and the snooper once.
			_first = false;
		}
	}
	
	
	/**
	 * set filter
	 */
	public void setRequestFilter(I3DXResponseSnooper responseSnooper)
	{
		//regarder si l'on peut faire plusieur filtre
		_responseSnooper = responseSnooper;
	}
	
	public boolean IsWriteFinished(){
		return _isWriteFinished;
	}
	
	public boolean IsWriteBeginning(){
		return _isWriteBeginning ;
	}
	
	public void keepAlive() throws IOException{
		setHeaderToResponse();
		// A keep-alive also forces the header push before anything is sent.
		_responseOutputStream.keepAlive();}

	public int getReturnCode() {
		return _returnCode;
	}

    public void flushBuffer() throws IOException {
    }
	


}
