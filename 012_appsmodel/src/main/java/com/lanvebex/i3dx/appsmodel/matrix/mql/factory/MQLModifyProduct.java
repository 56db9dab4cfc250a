/*
 * Appends a "product $n" target to a shared modify statement and steers the rest of the chain
 * through inner stage classes, each of which offers only certain next steps. title ends the chain;
 * add() leads to person, onlineinstance or casualhour, and rem() leads to person, all persons or
 * onlineinstance. Each step writes onto the same statement and returns a new wrapper around it.
 * Terminal steps return a plain MQLStatementBuilder.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLModifyProduct extends MQLStatementHolder {

  /**
   * Stage after add. onlineinstance may be followed by casualhour or person; casualhour may be
   * followed only by person. For example, add().onlineinstance("a").casualhour("b").person("c")
   * yields "product $1 add onlineinstance $2 casualhour $3 person $4", with the arguments in that
   * order.
   */
  public class MQLModifyProductAdd extends MQLStatementHolder {

    public MQLModifyProductAdd(MQLStatement mqlStatement) {
      super(mqlStatement);
    }

    public MQLStatementBuilder person(String personName) {
      pattern().word("person").field();
      arguments().add(personName);
      return new MQLStatementBuilder(statement);
    }

    public MQLModifyProductAddOnlineinstance onlineinstance(String oiName) {
      pattern().word("onlineinstance").field();
      arguments().add(oiName);
      return new MQLModifyProductAddOnlineinstance(statement);
    }

    public MQLModifyProductCasualhour casualhour(String chName) {
      pattern().word("casualhour").field();
      arguments().add(chName);
      return new MQLModifyProductCasualhour(statement);
    }

  }

  public class MQLModifyProductAddOnlineinstance extends MQLStatementHolder {

    public MQLModifyProductAddOnlineinstance(MQLStatement mqlStatement) {
      super(mqlStatement);
    }

    public MQLModifyProductCasualhour casualhour(String chName) {
      pattern().word("casualhour").field();
      arguments().add(chName);
      return new MQLModifyProductCasualhour(statement);
    }

    public MQLStatementBuilder person(String personName) {
      pattern().word("person").field();
      arguments().add(personName);
      return new MQLStatementBuilder(statement);
    }

  }

  /**
   * Reached either from add() directly or after onlineinstance; only person can follow, and it
   * ends the chain.
   */
  public class MQLModifyProductCasualhour extends MQLStatementHolder {

    public MQLModifyProductCasualhour(MQLStatement mqlStatement) {
      super(mqlStatement);
    }

    public MQLStatementBuilder person(String personName) {
      pattern().word("person").field();
      arguments().add(personName);
      return new MQLStatementBuilder(statement);
    }

  }

  public class MQLModifyProductRemove extends MQLStatementHolder {

    public MQLModifyProductRemove(MQLStatement mqlStatement) {
      super(mqlStatement);
    }

    public MQLStatementBuilder person(String personName) {
      pattern().word("person").field();
      arguments().add(personName);
      return new MQLStatementBuilder(statement);
    }

    /**
     * Adds only the keywords person all, with no placeholder or argument.
     */
    public MQLStatementBuilder allperson() {
      pattern().word("person").word("all");
      return new MQLStatementBuilder(statement);
    }

    public MQLModifyProductRemoveOnlineinstance onlineinstance(String oiName) {
      pattern().word("onlineinstance").field();
      arguments().add(oiName);
      return new MQLModifyProductRemoveOnlineinstance(statement);
    }

  }

  /**
   * Stage after rem().onlineinstance(...); it ends with either one named person or person all.
   */
  public class MQLModifyProductRemoveOnlineinstance extends MQLStatementHolder {

    public MQLModifyProductRemoveOnlineinstance(MQLStatement mqlStatement) {
      super(mqlStatement);
    }

    public MQLStatementBuilder person(String personName) {
      pattern().word("person").field();
      arguments().add(personName);
      return new MQLStatementBuilder(statement);
    }

    public MQLStatementBuilder allperson() {
      pattern().word("person").word("all");
      return new MQLStatementBuilder(statement);
    }

  }

  public MQLModifyProduct(MQLStatement statement, String productName) {
    super(statement);
    pattern().word("product").field();
    arguments().add(productName);
  }

  /**
   * Title is a terminal step, so nothing product-specific can follow it.
   */
  public MQLStatementBuilder title(String title) {
    pattern().word("title").field();
    arguments().add(title);
    return new MQLStatementBuilder(statement);
  }

  public MQLModifyProductAdd add() {
    pattern().word("add");
    return new MQLModifyProductAdd(statement);
  }

  /**
   * Writes the keyword rem, not remove, before the removal stage.
   */
  public MQLModifyProductRemove rem() {
    pattern().word("rem");
    return new MQLModifyProductRemove(statement);
  }

}
