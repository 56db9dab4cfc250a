/*
 * Builds a standalone "query connection type $1" statement for one type name, followed by optional
 * where and select clauses and a dump keyword. Every method returns this, so clauses follow call
 * order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLQueryConnection extends MQLStatementBuilder {

  public MQLQueryConnection(String connectionName) {
    super();
    pattern().word("query").word("connection").word("type").fields(1);
    arguments().add(connectionName);
  }

  public MQLQueryConnection where(MQLWhere whereSelect) {
    // A null or empty where adds nothing, so placeholders and arguments stay aligned.
    if (whereSelect != null && !whereSelect.isEmpty()) {
      pattern().word("where").field();
      arguments().add(whereSelect.clause());
    }
    return this;
  }

  public MQLQueryConnection select(MQLSelect select) {
    if (select != null && !select.isEmpty()) {
      pattern().word("select").fields(select.size());
      arguments().addAll(select.clause());
    }
    return this;
  }

  public MQLQueryConnection dump() {
    pattern().word("dump");
    return this;
  }

}
