/*
 * Opens the named file as a new FileReader on every read call, decoding it with the platform
 * default charset.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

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
		return new FileReader(file);
	}

}
