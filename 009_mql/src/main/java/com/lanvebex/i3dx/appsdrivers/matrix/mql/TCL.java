/*
 * Wraps a parsed TCL value tree and reads nested entries by a path of list indexes, returning leaf
 * text as a String.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public final class TCL
{
  public TCL(TCLValue tcl)
  {
    this.tcl = tcl;
  }
  
  public TCLValue getValue(int... selector)
  {
    TCLValue item = this.tcl;
    // Each index steps one list level deeper; if a non-list is reached early, the remaining
    // indexes are ignored and that value is returned.
    for(int i : selector) {
      if(item instanceof TCLList) {
        TCLList list = item.getValueAs(TCLList.class);
        item = list.get(i);
      }
      else {
        break;
      }
    }
    return item;
  }

  public String getString(int... offset)
  {
    TCLValue data = getValue(offset);
    // String leaves give their raw text; lists fall back to toString, e.g. "[a, b]".
    if (data instanceof TCLString)
    {
      return data.getValueAs(TCLString.class).getString();
    }
    else
    {
      return data.toString();
    }
  }
  
  @Override
  public String toString()
  {
    return this.tcl.toString();
  }
  
  private final TCLValue tcl;
}
