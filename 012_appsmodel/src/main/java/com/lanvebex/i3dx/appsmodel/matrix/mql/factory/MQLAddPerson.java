/*
 * Builds the rest of an add person statement, recording the person name first and then optional
 * clauses. Most methods skip their clause when the input is null or empty, so callers may pass
 * unset values without producing an empty field.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import java.util.List;

public class MQLAddPerson extends MQLStatementBuilder {

    public MQLAddPerson(final MQLStatement statement, final String name) {
        super(statement);
        pattern().word("person").field();
        arguments().add(name);
    }

    public MQLAddPerson vault(final String vault) {
        if (vault != null && !vault.isEmpty()) {
            pattern().word("vault").field();
            arguments().add(vault);
        }
        return this;
    }

    /**
     * A list of n types adds the type keyword and a CSV group of n, with all n strings as
     * arguments.
     */
    public MQLAddPerson type(final List<String> type) {
        if (type != null && !type.isEmpty()) {
            pattern().word("type").addCSV(type.size());
            arguments().addAll(type);
        }
        return this;
    }

    /**
     * Only the name is checked; the value is added as given, even when it is null.
     */
    public MQLAddPerson property(final String name, final String value) {
        if (name != null && !name.isEmpty()) {
            pattern().word("property").field().word("value").field();
            arguments().add(name);
            arguments().add(value);
        }
        return this;
    }

    public MQLAddPerson property(final String name) {
        if (name != null && !name.isEmpty()) {
            pattern().word("property").field();
            arguments().add(name);
        }
        return this;
    }

    /**
     * Skips only null, so an empty string still adds a value field.
     */
    public MQLAddPerson value(final String value) {
        if (value != null) {
            pattern().word("value").field();
            arguments().add(value);
        }
        return this;
    }

    /**
     * Adds the assign keyword with no argument of its own.
     */
    public MQLAddPerson assign() {
        pattern().word("assign");
        return this;
    }

    public MQLAddPerson role(final String role) {
        if (role != null && !role.isEmpty()) {
            pattern().word("role").field();
            arguments().add(role);
        }
        return this;
    }

}
