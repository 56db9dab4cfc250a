/*
 * Builds an MQL where-expression as a template string, in which each "#" marks a slot, plus a list
 * of the values for those slots. The comparison methods add one value and wrap the template in
 * parentheses. The and/or methods append another instance's template and values. The "#" markers
 * only ever come from literals in this class, and values are never written into the template.
 * toString puts the values back into the slots, while tcl numbers the slots as $n placeholders and
 * getParameters returns the values so they can be bound separately.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQLWhere
{
  /**
   * Values in slot order: the i-th entry fills the i-th "#" found in _parametrized.
   */
  private List<String> _items;
  private String _parametrized;
  
  public MQLWhere()
  {
    // An empty template has no slot, so nothing occupies the left-hand side of a first comparison.
    _parametrized = "";
    _items = new ArrayList<>();
  }
  
  public MQLWhere(String contents)
  {
    this(new MQLToken(contents));
  }
  
  public MQLWhere(MQLToken.keyword k, String value)
  {
    this(k.toString(), value);
  }
  
  public MQLWhere(String k, String value)
  {
    this(new MQLToken(k, value));
  }

  public MQLWhere(MQLToken contents)
  {
    _items = new ArrayList<>();
    _items.add(contents.toString());
    // The template starts as a single slot for the left-hand operand held in _items.
    _parametrized = "#";
  }
 
  public MQLWhere eq(String value)
  {
    return eq(new MQLToken((value)));
  }

  public MQLWhere eq(MQLToken value)
  {
    _items.add(value.toString());
    // For example, a token then eq(x) gives the template "(# == const'#')" with two items, the
    // token text followed by x.
    _parametrized = bracket(_parametrized + " == const'#'");
    
    return this;
  }

  public MQLWhere like(String value)
  {
    return like(new MQLToken(value));
  }

  public MQLWhere like(MQLToken value)
  {
    _items.add(value.toString());
    _parametrized = bracket(_parametrized + " ~~ const'#'");
    
    return this;
  }

  public MQLWhere matchlist(String prop, String value)
  {
    // The whole matchlist clause, including prop, is stored as one value, so the template gains
    // only one slot.
    _items.add(prop + " matchlist const'" + value + "' ',' ");
    _parametrized = bracket(_parametrized + " # ");
    
    return this;
  }
  
  public MQLWhere neq(String value)
  {
    return neq(new MQLToken(value));
  }
  
  public MQLWhere neq(MQLToken value)
  {
    _items.add(value.toString());
    _parametrized = bracket(_parametrized + " != const'#'");
    
    return this;
  }
 
  public MQLWhere and(MQLWhere w)
  {
    _items.addAll(w._items);
    // w's values are appended after this instance's own, matching the order in which w's slots
    // appear in the joined template.
    _parametrized = bracket(_parametrized + " and " + w._parametrized);
    
    return this;
  }
  
  public MQLWhere or(MQLWhere w)
  {
    _items.addAll(w._items);
    _parametrized = bracket(_parametrized + " or " + w._parametrized);
    
    return this;
  }

  public MQLWhere not()
  {
    // Negation prefixes the template without adding brackets or values; after a comparison the
    // template is already bracketed.
    _parametrized = "!" + _parametrized;
    return this;
  }

  public String bracket(String s)
  {
    return "(" + s + ")";
  }
  
  @Override
  public String toString()
  {
    // Counts consumed values; each "#" found takes the next item.
    int i = 0;

    Pattern spattern = Pattern.compile("#");
    StringBuffer     s = new StringBuffer(_parametrized.length());
    
    Matcher tcl = spattern.matcher(_parametrized);
    
    while (tcl.find())
    {
       // quoteReplacement keeps "$" and "\" in values literal instead of reading them as group
       // references.
       tcl.appendReplacement(s, Matcher.quoteReplacement(_items.get(i++)));
    }
    
    tcl.appendTail(s);
    
    return s.toString();
  }

  public String tcl(int start)
  {
    Pattern spattern = Pattern.compile("#");
    StringBuffer     s = new StringBuffer(_parametrized.length());
    
    Matcher tcl = spattern.matcher(_parametrized);
    
    while (tcl.find())
    {
       // Slots are numbered from start upward, e.g. tcl(3) on "(# == const'#')" gives "($3 ==
       // const'$4')"; the backslash makes the dollar literal in the replacement.
       tcl.appendReplacement(s, "\\$" + start++);
    }
    
    tcl.appendTail(s);
    
    return s.toString();
  }
  
  public List<String> getParameters()
  {
    // Returns the live list, so changes made by the caller show up in later toString output.
    return _items;
  }
}
