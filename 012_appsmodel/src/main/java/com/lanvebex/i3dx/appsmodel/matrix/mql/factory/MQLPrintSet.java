/*
 * Appends "set $n" to a print statement, followed by a select with one placeholder per expression
 * and then optional start and end indexes. No dump stage is offered here.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLPrintSet extends MQLStatementBuilder {

	public class MQLPrintSetSelect extends MQLStatementBuilder {

		public MQLPrintSetSelect(MQLStatement statement) {
			super(statement);
		}

		/**
		 * The index is passed as its decimal string, so start(0) adds the argument "0"; negative
		 * values are not rejected.
		 */
		public MQLPrintSetStart start(int startIndex) {
			pattern().word("start").field();
			arguments().add(Integer.toString(startIndex));
			return new MQLPrintSetStart(statement);
		}

	}

	public class MQLPrintSetStart extends MQLStatementBuilder {

		public MQLPrintSetStart(MQLStatement statement) {
			super(statement);
		}

		/**
		 * Returns a new start-stage wrapper, so end can be chained again, with each call adding
		 * another end clause.
		 */
		public MQLPrintSetStart end(int endIndex) {
			pattern().word("end").field();
			arguments().add(Integer.toString(endIndex));
			return new MQLPrintSetStart(statement);
		}

	}

	public MQLPrintSet(MQLStatement statement, String setName) {
		super(statement);
		pattern().word("set").field();
		arguments().add(setName);
	}

	public MQLPrintSetSelect select(MQLSelect mqlSelect) {
		pattern().word("select").fields(mqlSelect.size());
		arguments().addAll(mqlSelect.clause());
		return new MQLPrintSetSelect(statement);
	}

}
