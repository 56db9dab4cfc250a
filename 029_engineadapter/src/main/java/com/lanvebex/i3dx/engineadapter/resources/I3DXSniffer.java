/*
 * OutputStream wrapper that forwards bytes to the stream given to open and, when activated, logs
 * each write length, flush and close at info level. The constructor takes the initial activation
 * for its name from the snooper manager, and activated and deactivated change it later; activation
 * never changes what is forwarded.
 */
package com.lanvebex.i3dx.engineadapter.resources;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Permet le dump de bloc binaire de donnees sur un outputstream selon un
 * filtre. Le filtre est fonde sur l'activation ou la desactivation dun dump.
 */
public final class I3DXSniffer extends OutputStream {
	private boolean isActivated = false;
	private OutputStream _os = null;
	private String _name = null;
	private OutputStream _osTrace = null;

	private final XLogger _log = XLoggerFactory.getXLogger(getClass().getName());

	/**
	 * Each call creates a new instance.
	 */
	public static I3DXSniffer getInstance(String name_) {
		return new I3DXSniffer(name_);
	}

	/**
	 * A null name falls back to 'I3DXSniffer', which is also the name checked against the manager.
	 */
	private I3DXSniffer(String name_) {
		if (name_ != null) {
			_name = name_;
		} else {
			_name = "I3DXSniffer";
		}

		I3DXSnooperManager fManager = I3DXSnooperManager.getFilterManager();

		if (fManager != null) {
			_osTrace = fManager.getOS();

			isActivated = fManager.isSnifferActivated(_name);
		}
	}

	public void open(OutputStream os_) {
		_os = os_;
	}

	public void activated() {
		isActivated = true;
	}

	public void deactivated() {
		isActivated = false;
	}

	public boolean isdActivated() {
		return isActivated;
	}

	public void write(byte[] b, int offSet, int len) throws IOException {
		// Before open, writes, flush and close all return without doing anything.
		if (_os == null)
			return;
		if (isActivated)
			_log.info("I3DXSniffer:{} write len={}", _name, len);

		_os.write(b, offSet, len);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	// for single byte
	public void write(int b) throws IOException {
		byte b_[] = new byte[1];
		// Only the low eight bits are kept, so 0x1FF is written as 0xFF.
		b_[0] = (byte) (b & 0xff);
		write(b_, 0, 1);
	}

	public void flush() throws IOException {
		if (_os == null)
			return;
		if (isActivated)
			_log.info("I3DXSniffer:{} flush", _name);

		_os.flush();

	}

	public void close() throws IOException {
		if (_os == null)
			return;
		if (isActivated)
			_log.info("I3DXSniffer:{} close", _name);

		_os.close();
	}

}
