package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * Chainable modifiers for "modify set"; each appends in call order.
 */
public class MQLModifySet extends MQLStatementBuilder {

  public MQLModifySet(MQLStatement statement, String set) {
    super(statement);
    pattern().word("set").field();
    arguments().add(set);
  }

  /**
   * Modify set to hide it.
   * 
   * 
   * @return this
   */
  public final MQLModifySet hidden() {
    pattern().word("hidden");
    return this;
  }

  /**
   * Modify set to add given businessObject
   * 
   * 
   * @param businessObject
   * @return this
   */
  public final MQLModifySet addBusinessobject(BusinessObjectName businessObject) {
    // One placeholder is added per field of the business object name.
    pattern().word("add").word("businessobject").fields(businessObject.fields());
    arguments().addAll(businessObject.arguments());
    return this;
  }

  /**
   * Modify set to remove given businessObject
   * 
   * @param businessObject
   * @return this
   */
  public final MQLModifySet removeBusinessobject(BusinessObjectName businessObject) {
    pattern().word("remove").word("businessobject").fields(businessObject.fields());
    arguments().addAll(businessObject.arguments());
    return this;
  }

  /**
   * Modify set to remove all businessObjects
   * 
   * @return this
   */
  public final MQLStatementBuilder removeAll() {
    // Returns the plain builder, so nothing more can follow remove all.
    pattern().word("remove").word("all");
    return new MQLStatementBuilder(statement);
  }
}
