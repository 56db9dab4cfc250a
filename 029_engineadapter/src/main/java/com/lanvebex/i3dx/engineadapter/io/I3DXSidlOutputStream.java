/*
 * Adapts a SidlChunkedOutputStream to the OutputStream and I3DXIOutputStream contracts. The
 * constructor keeps the shared data, open builds the chunked stream over the given stream, and
 * write, close and keepAlive then delegate to that chunked stream, so open must come first or they
 * fail on a null stream.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sidl chnukedoutputstream adaptor
 */
public class I3DXSidlOutputStream extends OutputStream implements I3DXIOutputStream
{
	private SidlChunkedOutputStream _os						= null;
	private SidlChunkedSharedData	_ShareData				= null;

	public I3DXSidlOutputStream(SidlChunkedSharedData sharedData) {
		_ShareData = sharedData;
	}

	public void open(OutputStream stream) throws IOException {
		open(stream, 0);
	}
	
	/** the mode is not used, the chunked stream is always opened the same way */
	public void open(OutputStream stream, int mode) throws IOException
	{
		_os = new SidlChunkedOutputStream(stream,
				_ShareData, 0, 0);
		// Stores the new chunked stream in the shared data, replacing any stream set by an earlier
		// open.
		_ShareData._os = _os;
	}

	public void flush() throws IOException {
	}

	public void close() throws IOException {
		_os.close();
	}

	public void write(InputStream is) throws IOException {
	}

	public void write(byte[] b, int offset, int len) throws IOException {
		_os.write(b, offset, len);
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);		
	}

	/**
	 * Delegates to writeInt on the chunked stream, not to a single-byte write.
	 */
	public void write(int i) throws IOException {
		_os.writeInt(i);
	}

	public void keepAlive() throws IOException
	{
		int offset=0;
		byte[] b=new byte[1];

		// Sends a fresh one-byte buffer, all zero, at offset 0 as internal data instead of through
		// write.
		_os.SendInternalData(b, offset);
		b = null;
	}

}
