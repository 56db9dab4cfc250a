package com.lanvebex.i3dx.command;

import com.lanvebex.i3dx.core.delete.I3DXDeleteInputInternal;
import com.lanvebex.i3dx.core.model.I3DXDeleteInput;

/**
 * Builder used to construct instance of type {@link I3DXDeleteInput}
 *
 */
public class I3DXDeleteInputBuilder {

  /**
   * stamp of the object/relationship to delete
   */
  private String ceStamp;

  /**
   * physical id of the object/relationship to delete
   */
  private String pid;

  /**
   * whether the element to delete is a relationship
   */
  private boolean isRel;

  /**
   * The element is identified by its physical id; the stamp is optional and set separately.
   */
  public I3DXDeleteInputBuilder(final String pid, final boolean isRel) {
    this.pid = pid;
    this.isRel = isRel;
  }

  public I3DXDeleteInputBuilder setCeStamp(final String ceStamp) {
    this.ceStamp = ceStamp;
    return this;
  }

  public I3DXDeleteInput build() {
    // The stamp may still be null if setCeStamp was never called; it is passed as is.
    I3DXDeleteInput input = new I3DXDeleteInputInternal(this.pid, this.ceStamp);
    // Only when the relationship flag is set is the built input marked as a relationship, after
    // construction.
    if (this.isRel) {
      ((I3DXDeleteInputInternal) input).setIsRel();
    }
    return input;
  }

}
