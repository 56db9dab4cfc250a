/*
 * Builds an MQL where clause as plain text in call order, with comparisons appended after whatever
 * was written last. Switching between and and or first wraps everything so far in parentheses, so
 * a mixed chain groups its earlier terms.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public class WhereBuilder
{
  private StringBuilder clause;
  /**
   * Null until the first and/or call, after which it records which connective was used last.
   */
  private Boolean       isAnd;

  public WhereBuilder(String expression)
  {
    this.clause = new StringBuilder(expression);
    this.isAnd = null;
  }

  @Override
  public String toString()
  {
    return clause.toString();
  }

  public WhereBuilder and(String expression)
  {
    // For example, new WhereBuilder("a").or("b").and("c") yields "(a or b) and c".
    if ((isAnd != null) && !isAnd)
    {
      bracket();
    }
    isAnd = true;
    clause.append(" and ").append(expression);
    return this;
  }

  public WhereBuilder eq(String expression)
  {
    clause.append(" == ").append("const'").append(expression).append("'");
    return this;
  }
  
  public WhereBuilder eqIgnoreCase(String expression)
  {
    clause.append(" ~~ ").append("const'").append(expression).append("'");
    return this;
  }

  public WhereBuilder neq(String expression)
  {
    clause.append(" != ").append("const'").append(expression).append("'");
    return this;
  }

  public WhereBuilder or(String expression)
  {
    if ((isAnd != null) && isAnd)
    {
      bracket();
    }
    isAnd = false;
    clause.append(" or ").append(expression);
    return this;
  }

  public WhereBuilder bracket()
  {
    clause = new StringBuilder("(").append(clause.toString()).append(")");
    return this;
  }

  public WhereBuilder matchlist(String attribute, String expression)
  {
    // Unlike eq, both values are wrapped in plain single quotes with no const prefix.
    clause.append(String.format(" matchlist '%s' '%s'", attribute, expression));
    return this;
  }

}
