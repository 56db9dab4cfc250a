/*
 * Builds a connect statement in fixed stages. The constructor records the source object,
 * relationship() adds the relationship name, to() or from() adds the other object, and the final
 * builder adds attribute values. Each stage returns a new object over the same statement, so the
 * stage types decide which call may come next.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.Attributes;

import java.util.List;
import java.util.Map;

public class MQLConnect extends MQLStatementHolder {

    /**
     * The object's field count and arguments come from the same id test: for example, one field
     * and the id when the object has one.
     */
    public MQLConnect(final BusinessObjectName businessObjectName) {
        this.pattern().word("connect").word("businessobject").fields(businessObjectName.fields());
        this.arguments().addAll(businessObjectName.arguments());
    }

    public MQLConnectRelationship relationship(final String relationship) {
        this.pattern().word("relationship").field();
        this.arguments().add(relationship);
        return new MQLConnectRelationship(this.statement);
    }

    public class MQLConnectRelationship extends MQLStatementHolder {

        public MQLConnectRelationship(final MQLStatement statement) {
            super(statement);
        }

        /**
         * to() and from() differ only in their keyword; both lead to the attribute stage.
         */
        public MQLConnectAttributes to(final BusinessObjectName businessObjectName) {
            this.pattern().word("to").fields(businessObjectName.fields());
            this.arguments().addAll(businessObjectName.arguments());
            return new MQLConnectAttributes(this.statement);
        }

        public MQLConnectAttributes from(final BusinessObjectName businessObjectName) {
            this.pattern().word("from").fields(businessObjectName.fields());
            this.arguments().addAll(businessObjectName.arguments());
            return new MQLConnectAttributes(this.statement);
        }

    }

    public class MQLConnectAttributes extends MQLStatementBuilder {

        public MQLConnectAttributes(final MQLStatement statement) {
            super(statement);
        }

        /**
         * Adds two fields, one for the name and one for the value, without a null check.
         */
        public MQLConnectAttributes attribute(final String name, final String value) {
            this.pattern().fields(2);
            this.arguments().add(name);
            this.arguments().add(value);
            return this;
        }

        public MQLConnectAttributes attributes(final Attributes attributes) {
            for (final Map.Entry<String, Attribute> entry : attributes.getAttributes().entrySet()) {
                final String name = entry.getKey();
                final Attribute attribute = entry.getValue();
                // A multivalue attribute with values ["x","y"] adds one field and a CSV group of
                // two, with the name, "x" and "y" as arguments. Empty lists and null single values
                // add nothing.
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
