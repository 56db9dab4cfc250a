/*
 * Appends the item kind as a literal word, then one field carrying the item's name, to the shared
 * statement.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDeleteItem extends MQLStatementBuilder {

	public MQLDeleteItem(final MQLStatement s, final String type, final String name) {
		super(s);
		pattern().word(type).field();
		arguments().add(name);
	}

}
