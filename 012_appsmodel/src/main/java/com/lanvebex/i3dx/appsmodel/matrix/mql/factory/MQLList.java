/*
 * Starts a list statement and picks what to list; every choice except site writes its kind through
 * MQLListItem.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLList extends MQLStatementHolder {

	public MQLList()  {
		pattern().word("list");
	}
	
	public MQLListItem group() {
		return new MQLListItem(statement, "group");
	}

	public MQLListItem person() {
		return new MQLListItem(statement, "person");
	}

	public MQLListItem product() {
		return new MQLListItem(statement, "product");
	}
	
	public MQLListItem query() {
		return new MQLListItem(statement, "query");
	}

	public MQLListItem set() {
		return new MQLListItem(statement, "set");
	}

	public MQLStatementBuilder site() {
		// site writes its word straight onto the statement's pattern and returns a plain builder
		// rather than a list item.
		statement.pattern.word("site");
		return new MQLStatementBuilder(statement);
	}

	public MQLListItem tenant() {
		return new MQLListItem(statement, "tenant");
	}

}
