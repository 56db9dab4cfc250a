/*
 * Starts an evaluate statement and branches into an expression or a query evaluation, both writing
 * into the same statement.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLEvaluate extends MQLStatementHolder {

	public MQLEvaluate()  {
		pattern().word("evaluate");
	}
	
	public MQLEvaluateExpression expression(final String term) {
		// The term becomes one field after the word expression.
		return new MQLEvaluateExpression(statement, term);
	}
	
	/**
	 * Shortcut for expression("COUNT TRUE")
	 */
	public MQLEvaluateExpression count() {
		return new MQLEvaluateExpression(statement, "COUNT TRUE");
	}

	public MQLEvaluateQuery query(String queryName) {
		return new MQLEvaluateQuery(statement, queryName);
	}

}
