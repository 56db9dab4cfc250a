package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * MQL statement Buider to complete an "expand bus" command
 *
 */
public class MQLExpandBus extends MQLStatementBuilder {

	public MQLExpandBus(final MQLStatement s, final BusinessObjectName name) {
		super(s);
		pattern().word("businessobject").fields(name.fields());
		arguments().addAll(name.arguments());
	}
	
	/**
	 * Set the direction of the expand command: from
	 * @return this builder
	 */
	public MQLExpandBus from() {
		// Adds only a keyword; calling both from and to writes both words.
		pattern().word("from");
		return (this);
	}
	
	/**
	 * Set the direction of the expand command: to
	 * @return this builder
	 */
	public MQLExpandBus to() {
		pattern().word("to");
		return (this);
	}
	
	
	/**
	 * Define the relationship of the expand command to a defined relationship type
	 * @param relationshipName The name of the relationship to be used
	 * @return this builder
	 */
	public MQLExpandBus relationship(final String relationshipName) {
		pattern().word("relationship").field();
		arguments().add(relationshipName);
		return (this);
	}

	/**
	 * Define the type of the expand command to a defined type type
	 * @param typeName The name of the type to be used
	 * @return this builder
	 */
	public MQLExpandBus type(final String typeName) {
		pattern().word("type").field();
		arguments().add(typeName);
		return (this);
	}

	/**
	 * Adds a filter
	 * @param filterName The name of the filter to be used
	 * @return this builder
	 */
	public MQLExpandBus filter(final String filterName) {
		pattern().word("filter").field();
		arguments().add(filterName);
		return (this);
	}

	public MQLExpandBus into(final String setName) {
		pattern().word("into").word("set").field();
		arguments().add(setName);
		return (this);
	}
	
	public MQLExpandBus onto(final String setName) {
		pattern().word("onto").word("set").field();
		arguments().add(setName);
		return (this);
	}
	

	/**
	 * Add field selection to the resulting {@link MQLSet}
	 * @param select A select builder
	 * @return this builder
	 */
	public MQLExpandBus selectBusinessobject(final MQLSelect select) {
		// One field is added for each selectable, using select.size() so the count matches
		// select.clause().
		pattern()
		.word("select").word("businessobject").fields(select.size());
		arguments().addAll(select.clause());
		return (this);
	}
	
	public MQLExpandBus selectRelationship(final MQLSelect select) {
		pattern()
		.word("select").word("relationship").fields(select.size());
		arguments().addAll(select.clause());
		return (this);
	}

	/**
	 * Add field filtering to the resulting {@link MQLSet}
	 * @param where A where builder
	 * @return this builder
	 */
	public MQLExpandBus whereBusinessobject(final MQLWhere where) {
		// Writes "select businessobject where" before the single clause argument.
		pattern()
		.word("select").word("businessobject").word("where").field();
		arguments().add(where.clause());
		return (this);
	}

	public MQLExpandBus whereRelationship(final MQLWhere where) {
		pattern().word("select").word("relationship").word("where").field();
		arguments().add(where.clause());
		return (this);
	}
	/**
	 * Add result set size limitation
	 * @param count The maximum number of rows to be returned
	 * @return this builder
	 */
	public MQLExpandBus limit(int count) {
		// The count is written in decimal; zero or negative values are passed on without checks.
		pattern()
		.word("limit").field();
		arguments().add(Integer.toString(count));
		return (this);
	}
}
