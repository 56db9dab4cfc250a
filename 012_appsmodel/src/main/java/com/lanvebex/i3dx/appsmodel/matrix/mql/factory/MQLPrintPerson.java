/*
 * Appends "person $n" to a print statement, then a select with one placeholder per select
 * expression, then dump from the select stage. Two selects give "print person $1 select $2 $3
 * dump", with the arguments following in that order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLPrintPerson extends MQLStatementBuilder {

  public class MQLPrintProgSelect extends MQLStatementBuilder {

    public MQLPrintProgSelect(MQLStatement statement) {
      super(statement);
    }

    public MQLStatementBuilder dump() {
      pattern().word("dump");
      return new MQLStatementBuilder(statement);
    }

  }

  public MQLPrintPerson(MQLStatement statement, String personName) {
    super(statement);
    pattern().word("person").field();
    arguments().add(personName);
  }

  public MQLPrintProgSelect select(MQLSelect mqlSelect) {
    pattern().word("select").fields(mqlSelect.size());
    arguments().addAll(mqlSelect.clause());
    return new MQLPrintProgSelect(statement);
  }

}
