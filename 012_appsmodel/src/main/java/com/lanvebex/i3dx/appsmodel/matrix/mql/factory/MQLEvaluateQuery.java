/*
 * Builds the query form of an evaluate statement: the query name, an optional over set, then an
 * optional into or onto set. into and onto each return a plain builder, so no query clause can
 * follow them. The over variant carries its own into and onto, so a target set can also come after
 * the over clause.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLEvaluateQuery extends MQLStatementBuilder {

	public MQLEvaluateQuery(final MQLStatement s, final String queryName) {
		super(s);
		pattern().word("query").field();
		arguments().add(queryName);
	}
	
	/**
	 * Over requires a set name.
	 */
	public MQLEvaluateQueryOver over(final String set) {
		return new MQLEvaluateQueryOver(statement, set);
	}
	
	/**
	 * Writes "into set", as the over variant does; the chain ends here.
	 */
	public MQLStatementBuilder into(String setName) {
		// Example: query("Q").into("S") appends query, field, into set, field with arguments Q
		// then S.
		pattern().word("into").word("set").field();
		arguments().add(setName);
		return new MQLStatementBuilder(statement);
	}
	
	public MQLStatementBuilder onto(String setName) {
		pattern().word("onto").word("set").field();
		arguments().add(setName);
		return new MQLStatementBuilder(statement);
	}
	
	public class MQLEvaluateQueryOver extends MQLStatementBuilder {

		public MQLEvaluateQueryOver(final MQLStatement s, final String over) {
			super(s);
			// The over set is written at construction, so it always precedes into or onto in the
			// pattern.
			pattern().word("over").word("set").field();
			arguments().add(over);
		}
		
		public MQLStatementBuilder into(String setName) {
			pattern().word("into").word("set").field();
			arguments().add(setName);
			return new MQLStatementBuilder(statement);
		}
		
		public MQLStatementBuilder onto(String setName) {
			pattern().word("onto").word("set").field();
			arguments().add(setName);
			return new MQLStatementBuilder(statement);
		}
		
	}
}
