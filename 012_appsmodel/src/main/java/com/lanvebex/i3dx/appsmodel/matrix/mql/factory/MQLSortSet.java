/*
 * Builds a sort-set statement in the order sort set, optional into set, then select, with each
 * step adding keywords to the shared pattern and the matching values to the argument list in the
 * same order. After select only build remains.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLSortSet extends MQLStatementBuilder {

    public MQLSortSet(String name) {

        pattern().word("sort").word("set").field();

        arguments().add(name);
    }

    public MQLSortSetInto into(String name) {

        pattern().word("into").word("set").field();

        arguments().add(name);

        // The new builder shares this statement, so the select that follows appends to the same
        // pattern and arguments.
        return new MQLSortSetInto(statement);
    }

    public MQLStatementBuilder select(MQLSelect select) {

        pattern().word("select").fields(select.size());

        arguments().addAll(select.clause());

        return new MQLStatementBuilder(statement);
    }

    public class MQLSortSetInto extends MQLStatementBuilder {

        public MQLSortSetInto(MQLStatement statement) {
            super(statement);
        }

        public MQLStatementBuilder select(MQLSelect select) {

            pattern().word("select").fields(select.size());

            arguments().addAll(select.clause());

            return new MQLStatementBuilder(statement);
        }
    }

}
