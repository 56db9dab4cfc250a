/*
 * Builds an add set statement from the set name and adds business objects as members through
 * chainable calls.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLAddSet extends MQLStatementBuilder {

    public MQLAddSet(final MQLStatement statement, final String name) {
        super(statement);
        pattern().word("set").field();
        arguments().add(name);
    }

    /**
     * Adds one field for an id or three for a triplet, matching the name's argument count.
     */
    public final MQLAddSet memberBusinessobject(final BusinessObjectName businessObjectName) {
        pattern().word("member").word("businessobject").fields(businessObjectName.fields());
        arguments().addAll(businessObjectName.arguments());
        return this;
    }

}
