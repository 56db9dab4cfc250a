/*
 * Holds the pattern and argument list that the builders in this package fill in step by step; the
 * getters return the live objects, not copies, and the two-argument constructor keeps the
 * references it is given.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import java.util.ArrayList;
import java.util.List;

public class MQLStatement {

    protected MQLPattern pattern;

    protected List<String> arguments;

    public MQLStatement() {

        this.pattern = new MQLPattern();

        this.arguments = new ArrayList<>();
    }

    public MQLStatement(MQLPattern pattern, List<String> arguments) {

        this.pattern = pattern;

        this.arguments = arguments;
    }

    public MQLPattern pattern() {
        return this.pattern;
    }

    public List<String> arguments() {
        return this.arguments;
    }


}
