/*
 * Ordered, mutable list node of the TCL value tree, holding strings or further lists.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;

public final class TCLList implements TCLValue
{
  public TCLList add(TCLValue value)
  {
    this.tclList.add(value);
    return this;
  }
  
  @Override
  public String toString()
  {
    return tclList.toString();
  }
  
  public TCLValue get(int index) {
    // An empty list answers any index with an empty string leaf; a non-empty list throws
    // IndexOutOfBoundsException for an index out of range.
    return tclList.isEmpty() ? new TCLString("") : tclList.get(index);
  }
  
  public List<TCLValue> list() {
    // Returns the backing list itself, so adding to it changes this node.
    return this.tclList;
  }
  
  @Override
  public int size()
  {
    return this.tclList.size();
  }

  private final ArrayList<TCLValue> tclList = new ArrayList<>();
}
