/*
 * Adds a businessobject clause to a shared delete statement, one field per name field, and can
 * continue the same statement with a file clause.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDeleteBus extends MQLStatementBuilder {

	public MQLDeleteBus(final MQLStatement s, final BusinessObjectName name) {
		super(s);
		pattern().word("businessobject").fields(name.fields());
		arguments().addAll(name.arguments());
	}
	
	public MQLDeleteBusFile file(final String type)  {
		return new MQLDeleteBusFile(statement, type);
	}

}
