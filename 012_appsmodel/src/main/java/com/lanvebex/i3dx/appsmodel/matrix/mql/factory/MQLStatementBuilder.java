/*
 * Adds build to the holder; build returns the same statement the steps wrote into, so later calls
 * on the builder still change it.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLStatementBuilder extends MQLStatementHolder {

    public MQLStatementBuilder() {
    }

    public MQLStatementBuilder(MQLStatement statement) {

        super(statement);
    }

    public MQLStatement build() {

        return this.statement;
    }

}
