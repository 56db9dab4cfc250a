package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXDeleteInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOptions;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.calnera.vplm.delete.VPLMDeleteEngine;

import java.util.Collection;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Entry point for modelers' delete command
 */
public class I3DXDeleteEngine {

  /**
   * Performs the deletion through the VPLMDeleteEngine with default options.
   * 
   * @param iContext
   * @param toDelete
   * @return {@code I3DXDeleteOutputs} output object.
   * @throws MatrixException
   */
  public static I3DXDeleteOutputs executeDelete(final Context iContext,
      final Collection<I3DXDeleteInput> toDelete) throws MatrixException {
    // A new engine is built on every call, so no state carries over between deletions; default
    // options are created fresh each time.
    VPLMDeleteEngine engine = new VPLMDeleteEngine("");
    return engine.executeDeleteOperations(iContext, toDelete, new I3DXDeleteOptions());
  }

  /**
   * Performs the deletion through the VPLMDeleteEngine with the given options.
   * 
   * @param iContext
   * @param iToDeletes
   * @param options deletion options
   * @return {@code I3DXDeleteOutputs} output object.
   * @throws MatrixException
   * @see I3DXDeleteOptions
   */
  public static I3DXDeleteOutputs executeDelete(final Context iContext,
      final Collection<I3DXDeleteInput> iToDeletes, final I3DXDeleteOptions options)
      throws MatrixException {
    // Same as the default overload, but the caller's options are passed through unchanged.
    VPLMDeleteEngine engine = new VPLMDeleteEngine("");
    return engine.executeDeleteOperations(iContext, iToDeletes, options);

  }


}
