/*
 * Starts an add statement and hands it to a builder chosen by the kind of item. Every method
 * passes this.statement on, so the returned builder keeps writing to the statement that already
 * holds the word add.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLAdd extends MQLStatementHolder {

    public MQLAdd() {
        pattern().word("add");
    }

    public MQLAddBus businessobject(final BusinessObjectName businessObjectName) {
        return new MQLAddBus(this.statement, businessObjectName);
    }

    public MQLAddGroup group(final String name) {
        return new MQLAddGroup(this.statement, name);
    }

    public MQLAddPerson person(final String name) {
        return new MQLAddPerson(this.statement, name);
    }

    public MQLAddProduct product(final String name) {
        return new MQLAddProduct(this.statement, name);
    }

    public MQLAddQuery query(final String name) {
        return new MQLAddQuery(this.statement, name);
    }

    public MQLAddSet set(final String name) {
        return new MQLAddSet(this.statement, name);
    }

    /**
     * Unlike the other methods it takes no name; the flattable holder adds its own keywords.
     */
    public MQLAddFlattable flattable() {
        return new MQLAddFlattable(this.statement);
    }

}
