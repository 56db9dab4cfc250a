/*
 * Collects MQL select expressions in insertion order. An expression is added raw, with a sort sign
 * or a from./to. prefix, or built by MatrixUtil from an attribute, column or property name.
 * Builders use size() for the placeholder count and clause() for the matching arguments, while
 * mql() renders the clause as inline text. Adders return this and keep duplicates.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MQLSelect {

  /**
   * Holds the expressions in order; duplicates are kept, and each one counts toward size().
   */
  private final List<String> clause = new ArrayList<>();

  /**
   * Clears this clause and then copies the other's entries, so it replaces rather than appends as
   * mergeClause does.
   */
  public void setClause(MQLSelect mqlSelect) {
    this.clause.clear();
    this.clause.addAll(mqlSelect.clause);
  }

  public void mergeClause(MQLSelect mqlSelect) {
    this.clause.addAll(mqlSelect.clause);
  }

  public boolean isEmpty() {
    return clause.isEmpty();
  }

  /**
   * Returns a read-only view of the live list: later additions show through it, but callers cannot
   * change it.
   */
  public List<String> clause() {
    return Collections.unmodifiableList(this.clause);
  }

  public int size() {
    return clause.size();
  }

  /**
   * An empty clause gives "". Otherwise a leading space and the select keyword come before the
   * clause, which is passed to Util.dump together with a single space.
   */
  public String mql() {
    if (clause.isEmpty()) {
      return "";
    }
    return " select " + Util.dump(clause, " ");
  }

  // ----- UNSAFE select expressions

  public MQLSelect addAllAttributes() {
    clause.add("attribute.value");
    return this;
  }

  public MQLSelect add(String select) {
    clause.add(select);
    return this;
  }

  public MQLSelect addAll(Collection<String> selects) {
    clause.addAll(selects);
    return this;
  }

  /**
   * addAsc("name") stores "+name" and addDesc stores "-name"; the sign is attached with no space.
   */
  public MQLSelect addAsc(String select) {
    addPrepended("+", select);
    return this;
  }

  public MQLSelect addDesc(String select) {
    addPrepended("-", select);
    return this;
  }

  public MQLSelect addFrom(String select) {
    addPrepended("from.", select);
    return this;
  }
  
  public MQLSelect addTo(String select) {
    addPrepended("to.", select);
    return this;
  }
  
  // MATRIX TOOLS

  public MQLSelect addAttribute(String attribute) {
    clause.add(MatrixUtil.attribute(attribute));
    return this;
  }
  
  public MQLSelect addColumn(String column) {
    clause.add(MatrixUtil.column(column));
    return this;
  }

  public MQLSelect addColumnGeneric(String column) {
    clause.add(MatrixUtil.columnGeneric(column));
    return this;
  }
  
  public MQLSelect addProperty(String property) {
    clause.add(MatrixUtil.property(property));
    return this;
  }

  /**
   * The prefix is applied to MatrixUtil's output, not to the raw attribute name.
   */
  public MQLSelect addAttributeAsc(String attribute) {
    addPrepended("+", MatrixUtil.attribute(attribute));
    return this;
  }
  
  public MQLSelect addAttributeDesc(String attribute) {
    addPrepended("-", MatrixUtil.attribute(attribute));
    return this;
  }
  
  public MQLSelect addAttributeFrom(String attribute) {
    addPrepended("from.", MatrixUtil.attribute(attribute));
    return this;
  }
  
  public MQLSelect addAttributeTo(String attribute) {
    addPrepended("to.", MatrixUtil.attribute(attribute));
    return this;
  }

  public MQLSelect addAllAttributes(Collection<String> attributes) {
    for (String attribute : attributes) {
      clause.add(MatrixUtil.attribute(attribute));
    }
    return this;
  }
  
  public MQLSelect addAllColumns(Collection<String> columns) {
    for (String columnName : columns) {
      clause.add(MatrixUtil.column(columnName));
    }
    return this;
  }

  public MQLSelect addAllAttributesFrom(Collection<String> attributes) {
    for (String attribute : attributes) {
      addPrepended("from.", MatrixUtil.attribute(attribute));
    }
    return this;
  }

  public MQLSelect addAllAttributesTo(Collection<String> attributes) {
    for (String attribute : attributes) {
      addPrepended("to.", MatrixUtil.attribute(attribute));
    }
    return this;
  }

  /**
   * Joins the two strings with no separator, which is why the from. and to. prefixes carry their
   * own dot.
   */
  private void addPrepended(final String prepended, final String select) {
    clause.add(prepended + select);
  }
  
}
