/*
 * Appends a "group $n" target to a shared modify statement, then chains description, parent,
 * child, site and person changes. Each method adds keywords plus one placeholder and exactly one
 * argument, keeping the two aligned, and returns this, so clauses appear in call order and may
 * repeat.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLModifyGroup extends MQLStatementBuilder {

	public MQLModifyGroup(MQLStatement mqlStatement, String groupName) {
		super(mqlStatement);
		pattern().word("group").field();
		arguments().add(groupName);
	}

	public final MQLModifyGroup description(String description) {
		pattern().word("description").field();
		arguments().add(description);
		return this;
	}

	public final MQLModifyGroup parent(String parentName) {
		pattern().word("parent").field();
		arguments().add(parentName);
		return this;
	}

	public final MQLModifyGroup child(String childName) {
		pattern().word("child").field();
		arguments().add(childName);
		return this;
	}

	public final MQLModifyGroup assignPerson(String personName) {
		pattern().word("assign").word("person").field();
		arguments().add(personName);
		return this;
	}

	public final MQLModifyGroup removePerson(String personName) {
		// Emits the three keywords remove assign person before the name's placeholder.
		pattern().word("remove").word("assign").word("person").field();
		arguments().add(personName);
		return this;
	}

	public final MQLModifyGroup site(String siteName) {
		pattern().word("site").field();
		arguments().add(siteName);
		return this;
	}

}
