/*
 * Builds a standalone promote businessobject statement with one placeholder per name field, taking
 * the name's arguments in the same order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * MQL command to promote businessobjects
 * 
 *
 */
public class MQLPromote extends MQLStatementBuilder {
  
  public MQLPromote(BusinessObjectName businessObjectName) {
    super();
    pattern().word("promote").word("businessobject").fields(businessObjectName.fields());
    arguments().addAll(businessObjectName.arguments());
  }
}
