package com.lanvebex.i3dx.core.model;

import matrix.db.ErrorObject;

/**
 * I3DXCloneReviseOutput is a objects to store output element for the clone and revise plugin
 *
 */
public interface I3DXCloneReviseOutput {


  enum Kind {
    /**
     * UNREGISTERED is the kind used by path outputs.
     */
    UNREGISTERED, BUSINESS_OBJECT, RELATIONSHIP, COMPOSITIONAL_RELATIONSHIP
  };

  /**
   * Source Physical Id
   * 
   * @return the PID as a string
   */
  String getSourcePid();

  /**
   * Target Physical Id
   * 
   * @return the PID as a string
   */
  String getTargetPid();

  /**
   * the error detail if any in case of exception
   * 
   * @return the Error object
   */
  ErrorObject getSourceObject();


  /**
   * the error detail if any in case of exception
   * 
   * @return the Error object
   */
  ErrorObject getTargetObject();


  /**
   * Identifies which concrete output kind this is.
   */
  Kind getKind();

}
