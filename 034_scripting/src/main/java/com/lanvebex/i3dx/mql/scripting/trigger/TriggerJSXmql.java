package com.lanvebex.i3dx.mql.scripting.trigger;

import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.scripting.JSXmql;

import matrix.db.Context;

/**
 * Version of script helper for triggers
 */
public class TriggerJSXmql extends JSXmql {

  /**
   * Transaction calls are no-ops here, so a trigger cannot begin, commit or abort the surrounding
   * transaction.
   */
  public TriggerJSXmql(Context mqlCtx, ResponseWriter writer) {
    super(mqlCtx, writer);
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct startTransaction(Boolean writtable) throws Exception {
    // Reports success without doing anything, so scripts written for standalone use still run
    // unchanged inside a trigger.
    return getEmptySuccessResultStruct();
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct startTransaction(Boolean writtable, Number retry) throws Exception {
    return getEmptySuccessResultStruct();
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct commitTransaction() throws Exception {
    return getEmptySuccessResultStruct();
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct commitTransaction(Number retry) throws Exception {
    return getEmptySuccessResultStruct();
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct abortTransaction() throws Exception {
    return getEmptySuccessResultStruct();
  }


  /**
   * This method should not be used within a trigger
   */
  @Override
  public ResultStruct abortTransaction(Number retry) throws Exception {
    return getEmptySuccessResultStruct();
  }


  /*
   * Helper function to create an empty result structure
   */
  private ResultStruct getEmptySuccessResultStruct() {
    // Only success is set; all other fields keep their defaults.
    ResultStruct result = new ResultStruct();
    result.success = true;
    return result;
  }
}
