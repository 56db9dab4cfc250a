/*
 * Turns TCL list text into a tree of TCLList and TCLString nodes in two passes.
 * indexOfClosingBrackets first scans the text once, recording each unescaped "{" as a Brackets
 * entry with its depth and passing each unescaped "}" position to the recorded entries through
 * decr. getTCL then builds a list from the entries at one depth, using the text between each
 * entry's open and close positions. It recurses into an entry's children when that text itself
 * starts with "{". parse keeps only the first top-level entry as the root.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parse a TCL object into a detailed, iterable structure.
 */
public final class TCLParser
{
  private TCLParser() {}
  
  public static TCL parse(String tcl)
  {
    // Both passes use this one bracket list; getTCL only filters it and never rescans the text.
    List<Brackets> brackets = indexOfClosingBrackets(tcl);

    TCLValue value = getTCL(tcl, brackets, 0);
    
    TCLList list = value.getValueAs(TCLList.class);
    
    // Index 0 is the first top-level braced group; text with no braces yields an empty list, and
    // get(0) then returns an empty string leaf.
    value = list.get(0);

    return new TCL(value);
  }

  private static TCLValue getTCL(String s, List<Brackets> brackets, int level) {
    TCLValue values = new TCLList();
    
    // siblings filters by depth only; at deeper levels children() has already limited the
    // candidates to those inside the parent.
    List<Brackets> items = siblings(brackets, level);
    for (Brackets b : items)
    {
      // The substring excludes the entry's own braces.
      TCLValue value = new TCLString(unescape(s.substring(b.getOpen() + 1, b.getClose())));
      // A leading "{" marks the content as a nested list, e.g. "{{a} {b}}" recurses while "{a}"
      // becomes a string; text outside braces is never captured.
      if (value.getValueAs(TCLString.class).getString().startsWith("{"))
      {
        values.getValueAs(TCLList.class).add(getTCL(s, children(brackets, b), level + 1));
      }
      else
      {
        values.getValueAs(TCLList.class).add(value);
      }
    }
    return values;
  }
  
  private static List<Brackets> siblings(List<Brackets> brackets, int level) {
    return brackets.stream().filter(b -> b.getLevel() == level).collect(Collectors.toList());
  }

  private static List<Brackets> children(List<Brackets> brackets, Brackets parent)
  {
    return brackets.stream().filter(b -> between(parent, b)).collect(Collectors.toList());
  }

  private static boolean between(Brackets parent, Brackets b)
  {
    // Strict comparisons leave out the parent itself.
    return parent.getOpen() < b.getOpen() && b.getClose() < parent.getClose();
  }

  private static List<Brackets> indexOfClosingBrackets(String tcl)
  {
    List<Brackets> brackets = new ArrayList<>();
    int level = 0;
    
    for (int p = 0; p < tcl.length(); p++)
    {
      // An escaping backslash makes the loop skip the next character, so an escaped brace is never
      // recorded.
      if (isEscaped(tcl, p))
      {
        p++; // skip the escaped character
      }
      else if (isOpenBracket(tcl, p))
      {
        brackets = incr(brackets);
        // Depth is assigned before the increment, so the outermost brace gets level 0.
        brackets.add(new Brackets(p).setLevel(level++));
      }
      else if (isCloseBracket(tcl, p))
      {
        brackets = decr(brackets, p);
        level--;
      }
    }
    return brackets;
  }

  private static boolean isChar(String tcl, int pos, Character c)
  {
    // At position 0 the check looks at index -1, which isEscaped treats as unescaped.
    return !isEscaped(tcl, pos - 1) && tcl.charAt(pos) == c;
  }

  private static boolean isEscaped(String tcl, int pos)
  {
    // A backslash escapes only when it is not itself escaped: in the text \\{ the second backslash
    // is escaped by the first, so the brace counts as a real bracket.
    if (pos >= 0 && tcl.charAt(pos) == '\\')
    {
      return !isEscaped(tcl, pos - 1);
    }
    return false;
  }

  private static boolean isOpenBracket(String tcl, int pos)
  {
    return isChar(tcl, pos, '{');
  }

  private static boolean isCloseBracket(String tcl, int pos)
  {
    return isChar(tcl, pos, '}');
  }

  private static List<Brackets> decr(List<Brackets> brackets, int pos)
  {
    return brackets.stream().map(b -> b.decr(pos)).collect(Collectors.toList());
  }

  private static List<Brackets> incr(List<Brackets> brackets)
  {
    return brackets.stream().map(Brackets::incr).collect(Collectors.toList());
  }
  
  private static String unescape(String s) {
    // Only doubled backslashes are collapsed; other sequences such as a backslash before a brace
    // are kept as they are.
    return s.replace("\\\\", "\\");
  }
}
