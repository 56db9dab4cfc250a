package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

/**
 * <p>
 * List a specific item of a collection, where method names correspond to endpoints after the "get"/"list" keyword.<br/>
 * Set the MQL identifier of the item (e.g. a name or an ID) and a call to {@link MQLListItemPatternSelect#dump()} will return the full MQL statement.
 * </p>
 * 
 */
public class MQLListItem extends MQLStatementBuilder {

  /**
   * Returned by pattern(String); offers either a where clause or a select, and both append to the
   * same shared statement.
   */
  public class MQLListItemPattern extends MQLStatementBuilder {

    public MQLListItemPattern(MQLStatement statement) {
      super(statement);
    }

    /**
     * The whole where clause goes in as one argument, so it fills exactly one placeholder.
     */
    public MQLListItemPatternWhere where(MQLWhere mqlWhere) {
      pattern().word("where").field();
      arguments().add(mqlWhere.clause());
      return new MQLListItemPatternWhere(statement);
    }

    /**
     * One placeholder is added per select expression, so pattern and arguments stay aligned.
     */
    public MQLListItemPatternSelect select(MQLSelect mqlSelect) {
      pattern().word("select").fields(mqlSelect.size());
      arguments().addAll(mqlSelect.clause());
      return new MQLListItemPatternSelect(statement);
    }

  }

  /**
   * Step after where: only select may follow, so a where clause can't be added twice.
   */
  public class MQLListItemPatternWhere extends MQLStatementBuilder {

    public MQLListItemPatternWhere(MQLStatement statement) {
      super(statement);
    }

    public MQLListItemPatternSelect select(MQLSelect mqlSelect) {
      pattern().word("select").fields(mqlSelect.size());
      arguments().addAll(mqlSelect.clause());
      return new MQLListItemPatternSelect(statement);
    }

  }

  public class MQLListItemPatternSelect extends MQLStatementBuilder {

    public MQLListItemPatternSelect(MQLStatement statement) {
      super(statement);
    }

    /**
     * Terminal step; the returned builder exposes no more list-specific keywords.
     */
    public MQLStatementBuilder dump() {
      pattern().word("dump");
      return new MQLStatementBuilder(statement);
    }

  }

  /**
   * The object keyword is written first, so it precedes the item identifier in the pattern.
   */
  public MQLListItem(MQLStatement statement, String object) {
    super(statement);
    pattern().word(object);
  }

  /**
   * The identifier is passed as an argument behind a placeholder, never inlined into the pattern
   * text.
   */
  public MQLListItemPattern pattern(String extraParam) {
    pattern().field();
    arguments().add(extraParam);
    return new MQLListItemPattern(statement);
  }

}
