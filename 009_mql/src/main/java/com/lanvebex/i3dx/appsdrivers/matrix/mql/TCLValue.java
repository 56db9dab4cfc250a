/*
 * Common node type of the TCL tree; getValueAs casts and throws ClassCastException on the wrong
 * type, and size is 0 unless overridden.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public interface TCLValue
{
  public default <E> E getValueAs(Class<E> clazz) {
    return clazz.cast(this);
  }
  
  public default int size() {
    return 0;
  }
}
