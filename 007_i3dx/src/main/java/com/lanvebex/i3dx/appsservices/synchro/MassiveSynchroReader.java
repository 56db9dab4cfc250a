/*
 * Source of raw text that a parser reads through read().
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.io.IOException;
import java.io.Reader;

public interface MassiveSynchroReader {

	public Reader read() throws IOException;
}
