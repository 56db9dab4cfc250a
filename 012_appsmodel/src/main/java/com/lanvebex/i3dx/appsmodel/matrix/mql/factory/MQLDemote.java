/*
 * Starts a statement that demotes a business object: demote businessobject, then the name's
 * fields, with its arguments added in matching order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDemote extends MQLStatementBuilder {

	public MQLDemote(final BusinessObjectName name) {
		pattern()
			.word("demote")
			.word("businessobject").fields(name.fields());
		arguments().addAll(name.arguments());
	}

}
