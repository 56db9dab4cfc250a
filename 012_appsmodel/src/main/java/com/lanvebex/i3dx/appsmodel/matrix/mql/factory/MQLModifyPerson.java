/*
 * Appends a "person $n" target to a shared modify statement and chains optional type, property,
 * value and role clauses, plus bare assign and remove keywords, onto it. Each method returns this,
 * so clauses follow call order. Most setters silently skip null or empty input, adding neither a
 * keyword nor an argument.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import java.util.List;

/**
 * The MQL command to modify a person object.
 * 
 */
public class MQLModifyPerson extends MQLStatementBuilder {

  public MQLModifyPerson(MQLStatement statement, String person) {
    super(statement);
    pattern().word("person").field();
    arguments().add(person);
  }

  /**
   * Three types after the person name render as "type $2,$3,$4": one CSV entry expanding to three
   * placeholders, with three arguments.
   */
  public MQLModifyPerson type(List<String> types) {
    if (types != null && !types.isEmpty()) {
      pattern().word("type").addCSV(types.size());
      arguments().addAll(types);
    }
    return this;
  }

  public MQLModifyPerson property(String property, String value) {
    if (property != null && !property.isEmpty()) {
      pattern().word("property").field().word("value").field();
      arguments().add(property);
      arguments().add(value);
    }
    return this;
  }

  public MQLModifyPerson property(String property) {
    if (property != null && !property.isEmpty()) {
      pattern().word("property").field();
      arguments().add(property);
    }
    return this;
  }

  /**
   * Only null is skipped here; an empty string still adds a placeholder and an argument.
   */
  public MQLModifyPerson value(String value) {
    if (value != null) {
      pattern().word("value").field();
      arguments().add(value);
    }
    return this;
  }

  public MQLModifyPerson assign() {
    pattern().word("assign");
    return this;
  }

  public MQLModifyPerson remove() {
    pattern().word("remove");
    return this;
  }

  public MQLModifyPerson role(String role) {
    if (role != null && !role.isEmpty()) {
      pattern().word("role").field();
      arguments().add(role);
    }
    return this;
  }

}
