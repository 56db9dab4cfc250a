/*
 * Appends the word file and one field holding the file type to the delete statement passed in.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDeleteBusFile extends MQLStatementBuilder {

	public MQLDeleteBusFile(final MQLStatement s, final String type) {
		super(s);
		pattern().word("file").field();
		arguments().add(type);
	}

}
