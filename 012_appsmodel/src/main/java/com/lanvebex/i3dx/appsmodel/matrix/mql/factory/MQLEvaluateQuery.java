package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLEvaluateQuery extends MQLStatementBuilder {

	public MQLEvaluateQuery(final MQLStatement s, final String queryName) {
		super(s);
		pattern().word("query").field();
		arguments().add(queryName);
	}
	
	/**
	 * Over requires a set name, and its into and onto add the word "set" that the top-level ones
	 * leave out.
	 */
	public MQLEvaluateQueryOver over(final String set) {
		return new MQLEvaluateQueryOver(statement, set);
	}
	
	/**
	 * Writes "into" with no "set" word, unlike the over variant; the chain ends here.
	 */
	public MQLStatementBuilder into(String setName) {
		pattern().word("into").field();
		arguments().add(setName);
		return new MQLStatementBuilder(statement);
	}
	
	public MQLStatementBuilder onto(String setName) {
		pattern().word("onto").field();
		arguments().add(setName);
		return new MQLStatementBuilder(statement);
	}
	
	public class MQLEvaluateQueryOver extends MQLStatementBuilder {

		/**
		 * Writes "over set" followed by one field bound to the given set name.
		 */
		public MQLEvaluateQueryOver(final MQLStatement s, final String over) {
			super(s);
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
