/*
 * Leaf node of the TCL value tree holding one piece of text, which toString returns unchanged.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public final class TCLString implements TCLValue
{
  public TCLString(String value)
  {
    this.tclString = value;
  }
  
  public String getString()
  {
    return this.tclString;
  }

  @Override
  public String toString()
  {
    return tclString;
  }

  private final String tclString;
}
