/*
 * Supplies the character source that MassiveSynchroParserCSV.parse reads once per call.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import java.io.IOException;
import java.io.Reader;

public interface MassiveSynchroReader {

	Reader read() throws IOException;
}
