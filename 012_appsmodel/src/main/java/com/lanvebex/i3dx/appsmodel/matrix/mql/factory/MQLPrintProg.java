/*
 * Appends "prog $n" to a print statement, then a select with one placeholder per expression. The
 * select stage ends the chain with dump, which can optionally be followed by a separator argument.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLPrintProg extends MQLStatementBuilder {

  public class MQLPrintProgSelect extends MQLStatementBuilder {

    public MQLPrintProgSelect(MQLStatement statement) {
      super(statement);
    }

    public MQLStatementBuilder dump() {
      pattern().word("dump");
      return new MQLStatementBuilder(statement);
    }

    /**
     * The separator takes the next placeholder; for example, one select gives "print prog $1
     * select $2 dump $3".
     */
    public MQLStatementBuilder dump(String separator) {
      pattern().word("dump").field();
      arguments().add(separator);
      return new MQLStatementBuilder(statement);
    }

  }

  public MQLPrintProg(MQLStatement statement, String progName) {
    super(statement);
    pattern().word("prog").field();
    arguments().add(progName);
  }

  public MQLPrintProgSelect select(MQLSelect mqlSelect) {
    pattern().word("select").fields(mqlSelect.size());
    arguments().addAll(mqlSelect.clause());
    return new MQLPrintProgSelect(statement);
  }

}
