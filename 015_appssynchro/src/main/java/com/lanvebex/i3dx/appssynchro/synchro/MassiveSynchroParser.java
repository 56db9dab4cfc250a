/*
 * Base for parsers that turn the text from a shared reader into a list of users; subclasses
 * implement parse.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import java.io.IOException;
import java.util.List;

public abstract class MassiveSynchroParser {

	protected MassiveSynchroReader reader;
	
	protected MassiveSynchroParser(MassiveSynchroReader reader) {
		this.reader = reader;
	}

	public abstract List<MassiveSynchroUser> parse() throws IOException;
}
