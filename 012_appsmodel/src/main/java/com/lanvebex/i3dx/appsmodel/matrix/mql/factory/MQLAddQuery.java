/*
 * Builds the rest of an add query statement from the query name, with chainable clauses for a
 * business object, owner, vault and where condition.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLAddQuery extends MQLStatementBuilder {

    public MQLAddQuery(final MQLStatement statement, final String name) {
        super(statement);
        pattern().word("query").field();
        arguments().add(name);
    }

    /**
     * Adds one field or three, depending on whether the name carries an id.
     */
    public final MQLAddQuery businessobject(final BusinessObjectName businessObjectName) {
        pattern().word("businessobject").fields(businessObjectName.fields());
        arguments().addAll(businessObjectName.arguments());
        return this;
    }

    public final MQLAddQuery owner(final String owner) {
        pattern().word("owner").field();
        arguments().add(owner);
        return this;
    }

    public final MQLAddQuery vault(final String vault) {
        pattern().word("vault").field();
        arguments().add(vault);
        return this;
    }

    /**
     * The whole rendered clause becomes one argument for one field, not one argument per term.
     */
    public final MQLAddQuery where(final MQLWhere where) {
        pattern().word("where").field();
        arguments().add(where.clause());
        return this;
    }

}
