package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLModifyQuery extends MQLStatementBuilder {

	public MQLModifyQuery(MQLStatement statement, String queryName) {
		super(statement);
		pattern().word("query").field();
		arguments().add(queryName);
	}

	/**
	 * Modify query to add given businessObject
	 * 
	 * 
	 * @param businessObject
	 * @return this
	 */
	public final MQLModifyQuery businessobject(BusinessObjectName businessObject) {
		// The business object supplies both its placeholder count and its arguments, which must
		// match.
		pattern().word("businessobject").fields(businessObject.fields());
		arguments().addAll(businessObject.arguments());
		return this;
	}

	/**
	 * Modify query to add a filter (owner)
	 * 
	 * 
	 * @param ownerFilter
	 * 		Filter on owners
	 * @return this
	 */
	public final MQLModifyQuery owner(String ownerFilter) {
		pattern().word("owner").field();
		arguments().add(ownerFilter);
		return this;
	}
	
	/**
	 * Modify query to add a filter (vault)
	 * 
	 * 
	 * @param vaultFilter
	 * 		Filter on vaults
	 * @return this
	 */
	public final MQLModifyQuery vault(String vaultFilter) {
		pattern().word("vault").field();
		arguments().add(vaultFilter);
		return this;
	}

	/**
	 * The where clause
	 * 
	 * @param where
	 * 		Where clause
	 * @return this
	 */
	public final MQLModifyQuery where(MQLWhere where) {
		// The clause is bound as one argument to a single placeholder.
		pattern().word("where").field();
		arguments().add(where.clause());
		return this;
	}
}
