/*
 * Base for the builders in this package: keeps the one MQLStatement that all of their steps
 * change.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import java.util.List;

public class MQLStatementHolder {

    protected MQLStatement statement;

    public MQLStatementHolder() {

        this.statement = new MQLStatement();
    }

    /**
     * Passing an existing statement lets a follow-up builder continue the same pattern and
     * arguments instead of starting a fresh one.
     */
    public MQLStatementHolder(MQLStatement statement) {

        this.statement = statement;
    }

    protected MQLPattern pattern() {
        return this.statement.pattern;
    }

    protected List<String> arguments() {
        return this.statement.arguments;
    }
}
