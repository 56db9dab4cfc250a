package com.lanvebex.i3dx.core.model;

import matrix.db.AttributeList;
import matrix.db.ErrorObject;

/**
 * I3DXCloneReviseInput is a objects to store input element for the clone and revise plugin
 * 
 */
public interface I3DXCloneReviseInput {

  /**
   * Physical Id of the source object
   * 
   * @return the physical id as a string
   */
  String getPid();

  /**
   * Source type name
   * 
   * @return the source type name
   */
  String getType();

  /**
   * the ErrorObject in case of error for the the source object
   * 
   * @return an {@link ErrorObject}
   */
  ErrorObject getObject();

  /**
   * Precomputed target attribute list for the target object
   * 
   * @return an {@link AttributeList}
   */


  AttributeList getTargetAttributes();

}
