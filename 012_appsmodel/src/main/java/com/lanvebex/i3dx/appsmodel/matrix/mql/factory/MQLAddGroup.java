/*
 * Builds the rest of an add group statement. The constructor records the group name, and each
 * method adds one keyword with one value, returning this so that calls chain.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLAddGroup extends MQLStatementBuilder {

    public MQLAddGroup(final MQLStatement statement, final String name) {
        super(statement);
        pattern().word("group").field();
        arguments().add(name);
    }

    public MQLAddGroup description(final String description) {
        pattern().word("description").field();
        arguments().add(description);
        return this;
    }

    public MQLAddGroup parent(final String parent) {
        pattern().word("parent").field();
        arguments().add(parent);
        return this;
    }

    public MQLAddGroup child(final String child) {
        pattern().word("child").field();
        arguments().add(child);
        return this;
    }

    /**
     * Adds two keywords, assign and person, for a single person value.
     */
    public MQLAddGroup assignPerson(final String person) {
        pattern().word("assign").word("person").field();
        arguments().add(person);
        return this;
    }

    public MQLAddGroup site(final String site) {
        pattern().word("site").field();
        arguments().add(site);
        return this;
    }

}
