/*
 * Builds the rest of an add product statement from the product name, an optional app keyword with
 * no argument, and an optional title.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLAddProduct extends MQLStatementBuilder {

    public MQLAddProduct(final MQLStatement statement, final String name) {
        super(statement);
        pattern().word("product").field();
        arguments().add(name);
    }

    public MQLAddProduct app() {
        pattern().word("app");
        return this;
    }

    public MQLAddProduct title(final String title) {
        pattern().word("title").field();
        arguments().add(title);
        return this;
    }

}
