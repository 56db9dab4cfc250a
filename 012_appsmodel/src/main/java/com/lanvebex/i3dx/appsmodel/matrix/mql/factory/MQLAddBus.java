/*
 * Continues an add statement for a business object. The constructor records the businessobject
 * keyword with the object's identity, policy() adds the policy and moves to an inner builder, and
 * that builder adds vault and attribute values. Each step adds as many fields to the pattern as
 * values to the arguments, which keeps the two in step.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.Attributes;

import java.util.List;
import java.util.Map;

public class MQLAddBus extends MQLStatementHolder {

    public MQLAddBus(final MQLStatement statement, final BusinessObjectName businessObjectName) {
        super(statement);
        // fields() and arguments() on the name agree: for example, three slots for type, name and
        // revision when there is no id.
        pattern().word("businessobject").fields(businessObjectName.fields());
        arguments().addAll(businessObjectName.arguments());
    }

    public MQLAddBusBuilder policy(final String policy) {
        this.pattern().word("policy").field();
        this.arguments().add(policy);
        return new MQLAddBusBuilder(this.statement);
    }

    public class MQLAddBusBuilder extends MQLStatementBuilder {

        public MQLAddBusBuilder(final MQLStatement statement) {
            super(statement);
        }

        public MQLAddBusBuilder vault(final String vault) {
            this.pattern().word("vault").field();
            this.arguments().add(vault);
            return this;
        }

        public MQLAddBusBuilder attribute(final String name, final String value) {
            this.pattern().fields(2);
            this.arguments().add(name);
            this.arguments().add(value);
            return this;
        }

        public MQLAddBusBuilder attributes(final Attributes attributes) {
            for (final Map.Entry<String, Attribute> entry : attributes.getAttributes().entrySet()) {
                final String name = entry.getKey();
                final Attribute attribute = entry.getValue();
                // A multivalue attribute takes one field for its name plus a CSV group sized to
                // its values, so ["a","b"] adds the name, "a" and "b". Null or empty lists and
                // null single values add nothing.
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
