/*
 * Builds a temporary query on business objects by adding keywords to the pattern and the matching
 * values to the arguments, one step per method. The constructor writes the type, name and revision
 * fields first. Every other method appends after whatever came before, so the clause order follows
 * the call order, and each method returns this for chaining.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLTempQuery extends MQLStatementBuilder {

    public MQLTempQuery(BusinessObjectName name) {

        pattern().word("temporary").word("query").word("businessobject").fields(3);

        arguments().add(name.getType());
        arguments().add(name.getName());
        arguments().add(name.getRevision());
    }

    public MQLTempQuery vault(String vault) {

        pattern().word("vault").field();

        arguments().add(vault);

        return this;
    }

    public MQLTempQuery owner(String owner) {

        pattern().word("owner").field();

        arguments().add(owner);

        return this;
    }

    /**
     * The int is stored as its decimal text, for example 100 becomes "100", because the argument
     * list holds only strings.
     */
    public MQLTempQuery limit(int limit) {

        pattern().word("limit").field();

        arguments().add(Integer.toString(limit));

        return this;
    }

    public MQLTempQuery where(MQLWhere where) {

        // A null or empty where adds nothing at all, neither keyword nor argument, so a where that
        // may end up empty can still be passed.
        if (where != null && !where.isEmpty()) {

            pattern().word("where").field();

            arguments().add(where.clause());
        }

        return this;
    }

    public MQLTempQuery select(MQLSelect select) {

        // Likewise skipped when null or empty; otherwise there is one field per select entry, and
        // the values come from select.clause(), so size and clause must agree to keep fields and
        // arguments aligned.
        if (select != null && !select.isEmpty()) {

            pattern().word("select").fields(select.size());

            arguments().addAll(select.clause());
        }

        return this;
    }

    public MQLTempQuery orderby(String orderby) {

        pattern().word("orderby").field();

        arguments().add(orderby);

        return this;
    }

    //-------------------------------------------------------------------------
    //
    // INTO
    //
    //-------------------------------------------------------------------------

    public MQLTempQuery into(String name) {

        pattern().word("into").word("set").field();

        arguments().add(name);

        return this;
    }

    //-------------------------------------------------------------------------
    //
    // ONTO
    //
    //-------------------------------------------------------------------------

    public MQLTempQuery onto(String name) {

        pattern().word("onto").word("set").field();

        arguments().add(name);

        return this;
    }

    //-------------------------------------------------------------------------
    //
    // DUMP
    //
    //-------------------------------------------------------------------------

    public MQLTempQuery dump() {

        // Adds a keyword with no field, so no argument goes with it.
        pattern().word("dump");

        return this;
    }
}
