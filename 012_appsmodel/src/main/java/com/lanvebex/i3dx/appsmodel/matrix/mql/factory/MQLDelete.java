/*
 * Starts a delete statement and passes it to a builder for the chosen item. A business object goes
 * to MQLDeleteBus with its identity, while every named item shares MQLDeleteItem, which receives
 * the item keyword as a string alongside the name.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDelete extends MQLStatementHolder {

    public MQLDelete() {
        this.pattern().word("delete");
    }

    public MQLDeleteBus businessobject(final BusinessObjectName businessObjectName) {
        return new MQLDeleteBus(this.statement, businessObjectName);
    }

    public MQLDeleteItem group(final String name) {
        return new MQLDeleteItem(this.statement, "group", name);
    }

    public MQLDeleteItem person(final String name) {
        return new MQLDeleteItem(this.statement, "person", name);
    }

    public MQLDeleteItem product(final String name) {
        return new MQLDeleteItem(this.statement, "product", name);
    }

    public MQLDeleteItem query(final String name) {
        return new MQLDeleteItem(this.statement, "query", name);
    }

    public MQLDeleteItem set(final String name) {
        return new MQLDeleteItem(this.statement, "set", name);
    }

}
