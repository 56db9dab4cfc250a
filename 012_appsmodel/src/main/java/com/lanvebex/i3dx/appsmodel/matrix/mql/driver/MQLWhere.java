package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

/**
 * This class has been created to represent expression to identify a specific subset. We can use MQLWhere in MQLToken
 * objects
 */
public class MQLWhere {
	/**
	 * Holds the expression built so far; each operator below rewrites it in place.
	 */
	private String _where;

	/**
	 * <code>MQLWhere()</code> creates a blank constructor.
	 */
	public MQLWhere() {
		// Starts empty, so a token built with a default MQLWhere gets no "|" part.
		_where = "";

	}

	/**
	 * <code>MQLWhere(key)</code> creates a <code>MQLWhere</code> with the given keyword.
	 * 
	 * @param key : a <code>String</code> to build a <code>MQLToken</code>.
	 */
	public MQLWhere(String key) {
		// This is key-only: the token prints just the key, with no brackets.
		this(new MQLToken(key));
	}

	/**
	 * <code>MQLWhere(key,value)</code> creates a <code>MQLWhere</code> with the given keyword and value.
	 * 
	 * @param key   : a <code>keyword</code> to build a <code>MQLToken</code>.
	 * @param value : a <code>String</code> to build a <code>MQLToken</code>.
	 */
	public MQLWhere(MQLToken.keyword key, String value) {
		this(key.toString(), value);
	}

	/**
	 * <code>MQLWhere(key,value)</code> creates a <code>MQLWhere</code> with the given keyword and value.
	 * 
	 * @param key   : a <code>String</code> to build a <code>MQLToken</code>.
	 * @param value : a <code>String</code> to build a <code>MQLToken</code>.
	 */
	public MQLWhere(String key, String value) {
		this(new MQLToken(key, value));
	}

	/**
	 * <code>MQLWhere(MQLToken)</code> creates a <code>MQLWhere</code> with the given <code>MQLToken</code>.
	 * 
	 * @param token : a <code>MQLToken</code> to create.
	 */
	public MQLWhere(MQLToken token) {
		_where = token.toString();
	}

	/**
	 * @param value : a <code>String</code> to build a <code>MQLToken</code>
	 * @return this MQLWhere object updated like <code>(_where == const'token')</code>
	 */
	public MQLWhere eq(String value) {
		return eq(new MQLToken(value));
	}

	/**
	 * @param token : a <code>MQLToken</code>
	 * @return this MQLWhere object updated like <code>(_where == const'token')</code>
	 */
	public MQLWhere eq(MQLToken token) {
		// The existing expression becomes the left operand, so with _where "attribute[Name]" and
		// value "X" it becomes "(attribute[Name] == const'X')".
		_where = bracket(_where + " == const'" + token.toString() + "'");
		return this;
	}

	/**
	 * @param value : a <code>String</code> to build a <code>MQLToken</code>
	 * @return this MQLWhere object updated like <code>(_where matchlist 'token')</code>
	 */
	public MQLWhere matchList(String value) {
		return matchList(new MQLToken(value));
	}

	/**
	 * @param token : a <code>MQLToken</code>
	 * @return this MQLWhere object updated like <code>(_where matchlist 'token')</code>
	 */
	public MQLWhere matchList(MQLToken token) {
		// The token text is quoted with plain single quotes and is not escaped.
		_where = bracket(_where + " matchlist '" + token.toString() + "'");
		return this;
	}

	/**
	 * @param value : a <code>String</code> to build a <code>MQLToken</code>
	 * @return this MQLWhere object updated like <code>(_where != const'token')</code>
	 */
	public MQLWhere neq(String value) {
		return neq(new MQLToken(value));
	}

	/**
	 * @param token : a MQLToken object
	 * @return this MQLWhere object updated like <code>(_where != const'token')</code>
	 */
	public MQLWhere neq(MQLToken token) {
		// Like eq, this wraps the whole current expression, so chained calls nest parentheses from
		// the left.
		_where = bracket(_where + " != const'" + token.toString() + "'");
		return this;
	}

	/**
	 * @param where : a MQLWhere object to add to the current MQLWhere object
	 * @return this MQLWhere object updated like <code>(_where and where)</code>
	 */
	public MQLWhere and(MQLWhere where) {
		// The argument is read once through toString; later changes to it do not affect this
		// expression.
		_where = bracket(_where + " and " + where.toString());
		return this;
	}

	/**
	 * @param where : a MQLWhere object to add to the current MQLWhere object
	 * @return this MQLWhere object updated like <code>(_where or where)</code>
	 */
	public MQLWhere or(MQLWhere where) {
		// Wrapping in brackets keeps the grouping intact when this expression is combined again
		// later.
		_where = bracket(_where + " or " + where.toString());
		return this;
	}

	/**
	 * @return this MQLWhere object updated like <code>!_where</code>
	 */
	public MQLWhere not() {
		// No parentheses are added here; the negation binds to the text that is already present.
		_where = "!" + _where;
		return this;
	}

	/**
	 * @param statement
	 * @return a groupped MQLWhere String like <code>(statement)</code>
	 */
	public String bracket(String statement) {
		return "(" + statement + ")";
	}

	/**
	 * This method is used to print a String representation of each <code>MQLWhere</code>.
	 * 
	 * @return the <code>MQLWhere</code> expression
	 */
	@Override
    public String toString() {
		return _where;

	}

}
