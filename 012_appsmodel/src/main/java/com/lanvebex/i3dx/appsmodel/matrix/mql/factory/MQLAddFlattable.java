/*
 * Continues an add statement for a flattable. master(), detail() or flattablerow(bo) add their
 * keyword and move to a builder that records column values, while flattablerow() with no argument
 * stays on this holder. Field slots and argument values are added in equal numbers, so the pattern
 * and the arguments stay in step.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.Attributes;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.List;
import java.util.Map;

public class MQLAddFlattable extends MQLStatementHolder {

    public MQLAddFlattable(final MQLStatement statement) {
        super(statement);
    }

    /**
     * Uses the fixed value "UserRole" as the row argument and returns this holder rather than a
     * builder.
     */
    public MQLAddFlattable flattablerow() {
        this.pattern().word("flattablerow").field();
        this.arguments().add("UserRole");
        return this;
    }

    /**
     * The row argument is the business object's type only; its id and name are not used.
     */
    public MQLAddFlattableBuilder flattablerow(final IBusinessObject bo) {
        this.pattern().word("flattablerow").field();
        this.arguments().add(bo.getType());
        return new MQLAddFlattableBuilder(this.statement);
    }

    /**
     * Adds a keyword with no argument; detail() does the same with its own keyword.
     */
    public MQLAddFlattableBuilder master() {
        this.pattern().word("master");
        return new MQLAddFlattableBuilder(this.statement);
    }

    public MQLAddFlattableBuilder detail() {
        this.pattern().word("detail");
        return new MQLAddFlattableBuilder(this.statement);
    }

    public class MQLAddFlattableBuilder extends MQLStatementBuilder {

        public MQLAddFlattableBuilder(final MQLStatement statement) {
            super(statement);
        }

        public MQLAddFlattableBuilder attribute(final String name, final String value) {
            this.pattern().fields(2);
            this.arguments().add(name);
            this.arguments().add(value);
            return this;
        }

        public MQLAddFlattableBuilder columns(final Attributes attributes) {
            for (final Map.Entry<String, Attribute> entry : attributes.getAttributes().entrySet()) {
                final String name = entry.getKey();
                final Attribute attribute = entry.getValue();
                // A multivalue attribute adds one name field and a CSV group of its value count,
                // so three values give 1 + 3 arguments. Empty lists and null values are left out.
                if (attribute.isMultivalue()) {
                    final List<String> values = attribute.getValues();
                    if (values != null && !values.isEmpty()) {
                        this.pattern().field();
                        this.pattern().addCSV(values.size());
                        this.arguments().add(name);
                        this.arguments().addAll(values);
                    }
                } else {
                    final String value = attribute.getValue();
                    if (value != null) {
                        this.pattern().fields(2);
                        this.arguments().add(name);
                        this.arguments().add(value);
                    }
                }
            }
            return this;
        }
    }

}
