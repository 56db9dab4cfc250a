package com.lanvebex.i3dx.core.model;

/**
 * I3DXCloneReviseCompInput is a objects to store input from a Compositional
 * relationship and relationhsip for the clone and revise plugin
 * 
 */
public interface I3DXCloneReviseCompInput extends I3DXCloneReviseBoInput {

  /**
   * Pid of the owner of the compositional relationship.
   */
  String getOwnerPid();

  String getCompositionalRelType();

}
