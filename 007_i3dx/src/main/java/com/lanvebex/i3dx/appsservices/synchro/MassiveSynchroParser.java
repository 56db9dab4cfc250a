/*
 * Base type for parsers that turn text from a held reader into a user list with an overall status.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.io.IOException;

public abstract class MassiveSynchroParser {

	protected MassiveSynchroReader reader;
	
	protected MassiveSynchroParser(MassiveSynchroReader reader) {
		this.reader = reader;
	}
	
	public abstract MassiveSynchroUserListWithStatus parse() throws IOException;
}
