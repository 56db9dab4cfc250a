package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.model.I3DXDuplicationOptionsInput;
import com.calnera.vplm.clonerevise.VPLMCloneReviseOptionsInput;

/**
 * Builder used to construct instances of type {@link I3DXDuplicationOptionsInput}.
 * It builds options to be used with {@code executeClone(Context, Collection, I3DXDuplicationOptionsInput)} method.
 * @see I3DXDuplicationEngine#executeClone(Context, Collection, I3DXDuplicationOptionsInput) 
 */
public final class I3DXExecuteCloneOptionsBuilder {

  /**
   * Whether the duplication behaves as a revision
   */
  private boolean behaveAsRevision = false;

  /**
   * Without a call to behaveAsRevision, the built options describe a plain clone.
   */
  public I3DXExecuteCloneOptionsBuilder() {
  }

  /**
   * Makes the duplication behave as a revision
   * @return this builder
   */
  public I3DXExecuteCloneOptionsBuilder behaveAsRevision() {
    this.behaveAsRevision = true;
    return this;
  }

  /**
   * build a I3DXDuplicationOptionsInput instance with parameters from the builder
   * @return new I3DXDuplicationOptionsInput instance
   */
  public I3DXDuplicationOptionsInput build() {
    // The options are built from the revision flag alone, and they are not marked as copy options,
    // so executeCopy rejects them.
    return VPLMCloneReviseOptionsInput.of(this.behaveAsRevision);
  }
}
