/*
 * Supplies parser input from a file path; each read() opens a new FileReader, which uses the
 * platform default charset.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class MassiveSynchroReaderFile implements MassiveSynchroReader {

	private String file;
	
	public MassiveSynchroReaderFile(String file) {
		this.file = file;
	}
	
	@Override
	public Reader read() throws IOException {
		return new FileReader(this.file);
	}
}
