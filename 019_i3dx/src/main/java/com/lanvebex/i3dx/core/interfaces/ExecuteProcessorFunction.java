package com.lanvebex.i3dx.core.interfaces;

import java.util.List;

import matrix.db.Context;

/**
 * The function to call to invoke the processor.
 * 
 *
 */
public interface ExecuteProcessorFunction {

  /**
   * The function to call to invoke the processor.
   * 
   * @param context Matrix Context
   * @param inputObjects List of objects
   * @return the Result of the processor.
   * @throws Exception Any error.
   */
  List<?> doInvoke(Context context, List<?> inputObjects) throws Exception;
}
