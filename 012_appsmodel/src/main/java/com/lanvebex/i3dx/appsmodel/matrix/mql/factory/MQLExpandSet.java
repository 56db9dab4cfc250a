package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * MQL statement builder to process "expand set command"
 *
 */
public class MQLExpandSet extends MQLStatementBuilder {

	/** 
	 * Creates a new MQL statement builder
	 * @param s The parent {@link MQLStatement} holding this builder
	 * @param setName The original {@link MQLSet} name
	 */
	public MQLExpandSet(final MQLStatement s, final String setName) {
		super(s);
		// The set name is one field, added before any direction or filter.
		pattern().word("set").field();
		arguments().add(setName);
	}
	
	
	/**
	 * Add a "from" to the expand set statement
	 * @return This builder
	 */
	public MQLExpandSet from() {
		pattern().word("from");
		return (this);
	}
	
	/**
	 * Add a "to" to the expand set statement
	 * @return This builder
	 */
	public MQLExpandSet to() {
		pattern().word("to");
		return (this);
	}
	
	/**
	 * Add relationship constraint to the expand set statement
	 * @param relationshipName The name of the relationship to be used
	 * @return This builder
	 */
	public MQLExpandSet relationship(final String relationshipName) {
		pattern().word("relationship").field();
		arguments().add(relationshipName);
		return (this);
	}
	
	/**
	 * Add business objects filtering on the expand set statement
	 * @param filter The filter to be used
	 * @return This builder
	 */
	public MQLExpandSet filter(final String filter) {
		pattern().word("filter").field();
		arguments().add(filter);
		return (this);
	}
	
	/**
	 * Add field selection to the resulting {@link MQLSet}
	 * @param select A select builder
	 * @return this builder
	 */
	public MQLExpandSet selectBusinessobject(final MQLSelect select) {
		// Field count comes from select.size() and must equal the number of clause items, or later
		// arguments shift.
		pattern()
		.word("select").word("businessobject").fields(select.size());
		arguments().addAll(select.clause());
		return (this);
	}
	
	/**
	 * Add relationship field selection to the resulting {@link MQLSet}
	 * @param select A relationship select builder
	 * @return this builder
	 */
	public MQLExpandSet selectRelationship(final MQLSelect select) {
		pattern()
		.word("select").word("relationship").fields(select.size());
		arguments().addAll(select.clause());
		return (this);
	}

	/**
	 * Add field filtering to the resulting {@link MQLSet}
	 * @param where A builder with where filtering clauses 
	 * @return this builder
	 */
	public MQLExpandSet whereBusinessobject(final MQLWhere where) {
		// The whole where clause is passed as one argument, not as several fields.
		pattern()
		.word("select").word("businessobject").word("where").field();
		arguments().add(where.clause());
		return (this);
	}

	/**
	 * Add relationship field filtering to the resulting {@link MQLSet}
	 * @param where A builder with where filtering clauses 
	 * @return this builder
	 */
	public MQLExpandSet whereRelationship(final MQLWhere where) {
		pattern()
		.word("select").word("relationship").word("where").field();
		arguments().add(where.clause());
		return (this);
	}
	
	/**
	 * Specify the name of the resulting {@link MQLSet}
	 * @param setName The name to be used to refer to the resulting {@link MQLSet}
	 * @return This builder
	 */
	public MQLExpandSet into(final String setName) {
		pattern().word("into").word("set").field();
		arguments().add(setName);
		return (this);
	}
	
	/**
	 * Specifies the name of an existing {@link MQLSet} to receive the result of the current operation
	 * @param setName The name to be used to refer to the resulting {@link MQLSet}
	 * @return This builder
	 */
	public MQLExpandSet onto(final String setName) {
		pattern().word("onto").word("set").field();
		arguments().add(setName);
		return (this);
	}
	
	/**
	 * Add result set size limitation
	 * @param count The maximum number of rows to be returned
	 * @return this builder
	 */
	public MQLExpandSet limit(int count) {
		// The int is converted to text; it is not range checked.
		pattern().word("limit").field();
		arguments().add(Integer.toString(count));
		return (this);
	}
	
}
