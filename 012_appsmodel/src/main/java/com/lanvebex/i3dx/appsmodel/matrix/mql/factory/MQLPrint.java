/*
 * Starts a statement with print and passes that statement to a set, prog or person builder, which
 * appends the object name.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLPrint extends MQLStatementHolder {

	public MQLPrint() {
		super();
		pattern().word("print");
	}
	public MQLPrintSet set(String setName) {
		return new MQLPrintSet(statement, setName);
	}
	public MQLPrintProg prog(String progName) {
		return new MQLPrintProg(statement, progName);
	}

	public MQLPrintPerson person(String personName) {
		return new MQLPrintPerson(statement, personName);
	}
}
