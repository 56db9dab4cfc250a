package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * Entry point for modify statements; each method hands the same statement to a type-specific
 * builder after "modify".
 */
public class MQLModify extends MQLStatementHolder {
  
  public MQLModify() {
    super();
    pattern().word("modify");
  }
  
  
  /**
   * The business object builder writes its own keywords and fields onto this statement.
   */
  public MQLModifyBus businessobject(BusinessObjectName busName) {
    return new MQLModifyBus(statement, busName);
  }
  
  /**
   * MQL command for modifying a given connection
   * 
   * @param connectionId
   *          the unique id of the connection to modify
   * @return a MQLModifyConnection that represent the modify connection statement
   */
  public MQLModifyConnection connection(String connectionId) {
    // The connection id is stored as an argument, not as pattern text.
    return new MQLModifyConnection(statement, connectionId);
  }
  
  public MQLModifyGroup group(String groupName) {
	  return new MQLModifyGroup(statement, groupName);
  }
  
  public MQLModifyPerson person(String person) {
	  return new MQLModifyPerson(statement, person);
  }
  
  public MQLModifyProduct product(String productName) {
	  return new MQLModifyProduct(statement, productName);
  }
  
  public MQLModifyQuery query(String queryName) {
	  return new MQLModifyQuery(statement, queryName);
  }

  public MQLModifySet set(String set) {
    return new MQLModifySet(statement, set);
  }

}
