package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.List;

/**
 * The MQL command to modify a business object: "modify businessobject T N R" then the changes.
 */
public class MQLModifyBus extends MQLStatementBuilder {

  public MQLModifyBus(final MQLStatement statement, final BusinessObjectName busName) {
    super(statement);
    // Each name field becomes a numbered placeholder and its value an argument in the same order,
    // so placeholder n binds argument n. Type, name and revision give $1 $2 $3.
    pattern().word("businessobject").fields(busName.fields());
    arguments().addAll(busName.arguments());
  }

  /**
   * Renames the business object; a null or empty name adds nothing.
   */
  public MQLModifyBus name(final String name) {
    if (name != null && !name.isEmpty()) {
      // The keyword is literal text; the new name goes in only as an argument.
      pattern().word("name").field();
      arguments().add(name);
    }
    return this;
  }

  /**
   * Writes the attributes changed on the object since it was read (name then value; a multivalue
   * attribute gives its name then its values as one comma-separated group).
   */
  public MQLModifyBus attributes(final IBusinessObject businessobject) {
    for (final Attribute attribute : businessobject.getAttributes().getAttributes().values()) {
      if (!attribute.isUpdated()) {
        continue;
      }
      if (attribute.isMultivalue()) {
        final List<String> values = attribute.getValues() == null ? List.of() : attribute.getValues();
        // This first placeholder binds the attribute name.
        pattern().field();
        if (values.isEmpty()) {
          // A null or empty value list is written as the name and one empty value.
          pattern().field();
          arguments().add(attribute.getName());
          arguments().add("");
        } else {
          // Example: three values give the name, then a comma-separated group of three
          // placeholders.
          pattern().addCSV(values.size());
          arguments().add(attribute.getName());
          arguments().addAll(values);
        }
      } else if (attribute.getValue() != null) {
        pattern().fields(2);
        arguments().add(attribute.getName());
        arguments().add(attribute.getValue());
      }
    }
    return this;
  }
}
