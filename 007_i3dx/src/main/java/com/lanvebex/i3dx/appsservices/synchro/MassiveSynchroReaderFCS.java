/*
 * Supplies parser input fetched by FCSFileReader from the given url and ticket; each read() builds
 * a new FCSFileReader and wraps the text it returns in a reader.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsservices.fcs.FCSFileReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class MassiveSynchroReaderFCS implements MassiveSynchroReader {

	private String url;
	private String ticket;

	public MassiveSynchroReaderFCS(String url, String ticket) {
		this.url = url;
		this.ticket = ticket;
	}

	@Override
	public Reader read() throws IOException {
	
		FCSFileReader reader = new FCSFileReader(this.url, this.ticket);
		return new StringReader(reader.read());
	}
}
