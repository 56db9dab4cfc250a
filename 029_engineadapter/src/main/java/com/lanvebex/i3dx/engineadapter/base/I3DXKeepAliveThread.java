/*
 * Runnable that, until the shared response reports its write finished, sleeps for a set period
 * and, when writing has not yet begun, sends a keep-alive to the response and flushes it. The
 * constructor turns a period of -1 into the 1000 ms default. run raises any value under 1000 ms to
 * 1000 ms. An interrupt ends the loop, and the thread then returns.
 */
package com.lanvebex.i3dx.engineadapter.base;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXKeepAliveThread implements Runnable {

	long DEFAULT_TIMEOUT = 1000L;
	private long _timeout;
	private I3DXResponse _os;
	
	private final XLogger _log = XLoggerFactory.getXLogger( this.getClass().getName() );
	
	public I3DXKeepAliveThread(long laps, I3DXResponse os)
	{
		// Only -1 selects the default; a value such as 500 is stored as given here and raised to
		// 1000 when run starts.
		if (laps == -1) _timeout = DEFAULT_TIMEOUT; else _timeout = laps;
		_log.debug("Keep Alive Thread timer:{}", _timeout);
		_os = os;
	}


	@Override
	public void run() {
	long nbsend = 0L;
	long cur_time = 0L;
	long laps_send = 0L;
	byte[] xmlcar_tab = new String("<jpl>").getBytes();
	int nbcar = xmlcar_tab.length;

	/***
	 * Checking of the input parameter value and coherence
	 ***/
	if (_timeout < 1000L) _timeout = 1000L;

	try
	{
		/*** 
		 * run loop: until the write is finished or the thread is interrupted
		 ***/
		while(!_os.IsWriteFinished())
		{
			Thread.currentThread();
			Thread.sleep(_timeout);
			// Catches an interrupt that arrives after the sleep has returned; Thread.interrupted
			// also clears the flag.
			if (Thread.interrupted())
			{
				_log.debug("Keep Alive Thread interrupted");
				break;
			}
			if (!_os.IsWriteBeginning())
			{
				_log.debug("Keep Alive ping to client");
				_os.keepAlive();
				_os.flushBuffer();
			}
		}
	}
	catch (Exception e)
	{
		_log.debug("Keep Alive Exception detected:{}",e.getMessage());
		if ((e != null ) && (e.getMessage() != null))
		{
			// An interrupt during sleep is expected, so only exceptions with another message get a
			// full catching log.
			if (!(e.getMessage().equals("sleep interrupted"))) _log.catching(e);
		}
	}
	finally
	{
		_log.debug("Keep Alive thread terminated");
	}
	return;
	}
}
