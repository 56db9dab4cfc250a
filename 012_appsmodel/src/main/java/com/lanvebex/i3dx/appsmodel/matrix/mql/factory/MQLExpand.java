package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * MQL statement holder to process "expand" commands
 *
 */
public class MQLExpand extends MQLStatementHolder {

	/**
	 * Create a new MQL holder for "expand" commands
	 */
	public MQLExpand() {
		// Later clauses are written in the order they are called, so the caller controls the order
		// of the clauses.
		pattern().word("expand");
	}
	
	/**
	 * Builds an expand command over a given MQLSet.
	 * 
	 * @param setName The MQLSet name to use.
	 * @return The builder to complete the expand statement
	 */
	public MQLExpandSet set(final String setName) {
		return new MQLExpandSet(statement, setName);
	}
	
	/**
	 * Builds an expand command over a given BusinessObject.
	 * 
	 * @param name The type / name / revision of the business object
	 * @return The builder to complete the expand statement
	 */
	public MQLExpandBus businessobject(final BusinessObjectName name) {
		// Name fields come straight after "businessobject", so directions and filters must be
		// added afterwards.
		return new MQLExpandBus(statement, name);
	}

}
