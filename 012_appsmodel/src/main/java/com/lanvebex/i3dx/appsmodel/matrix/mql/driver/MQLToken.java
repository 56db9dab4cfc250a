package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

/**
 * This class has been created to represent elements compliant to the rule behind attributes and relationship MQL
 * hierarchical structure. We can build up a MQLToken in different ways.
 */
public class MQLToken {
	/**
	 * This enum has been created to have a list of MQL keywords. It is not used in the <code>MQLToken</code> class itself
	 * but it can be used by other classes.
	 */
	public enum keyword {
		attribute, from, to, relationship;
	}

	/**
	 * All three fields are used as non-null in toString, so a null key, value or concat passed to
	 * the four-argument constructor fails there.
	 */
	String _key, _value, _concat;

	/**
	 * <code>MQLWhere</code> able to identify a subset via the <code>where</code> keyword
	 */
	MQLWhere _where;

	/**
	 * <code>MQLToken(key)</code> produces the <code>String</code> object "<em>key</em>".
	 * 
	 * @param key : a <code>String</code> containing a MQL keyword like attribute or from
	 */
	public MQLToken(String key) {
		// An empty value means toString prints only concat and key, with no brackets.
		this(key, "");
	}

	/**
	 * <code>MQLToken(key,value)}</code> produces the <code>String</code> object "<em>key[value]</em>".
	 * 
	 * @param key   : a <code>String</code> containing a MQL keyword like attribute or from
	 * @param value : a <code>String</code> containing a business value.
	 */
	public MQLToken(String key, String value) {
		this(key, value, "", new MQLWhere());
	}

	/**
	 * <code>MQLToken(key,value,concat)}</code> produces the <code>String</code> object "<em>concat key[value]</em>".
	 * 
	 * @param key    : a <code>String</code> containing a MQL keyword like attribute or from
	 * @param value  : a <code>String</code> containing a business value.
	 * @param concat : a <code>String</code> concatened at the head
	 */
	public MQLToken(String key, String value, String concat) {
		this(key, value, concat, new MQLWhere());
	}

	/**
	 * <code>MQLToken(key,value,concat, where)}</code> produces the <code>String</code> object "<em>concat key[value | where]</em>".
	 * 
	 * @param key    : a <code>String</code> containing a MQL keyword like attribute or from
	 * @param value  : a <code>String</code> containing a business value.
	 * @param concat : a <code>String</code> concatened at the head
	 * @param where  : a <code>MQLWhere</code> clause to identify a subset.
	 */
	public MQLToken(String key, String value, String concat, MQLWhere where) {
		_key = key;
		_concat = concat;
		_value = value;
		_where = where;
	}

	/**
	 * This method is used to print a String representation of each <code>MQLToken</code>.
	 * 
	 * @return the <code>MQLToken</code> expression
	 */
	@Override
    public String toString() {
		String res = "";
		res += _concat;
		res += _key;
		// Brackets appear only when both key and value are non-empty; "attribute" and "Name" give
		// "attribute[Name]".
		if (!_value.isEmpty() && !_key.isEmpty()) {
			res += "[" + _value;
			// An empty where adds nothing, so "attribute[Name]" never carries a trailing "|".
			if (!_where.toString().isEmpty())
				res += "|" + _where;
			res += "]";
		} else if (_key.isEmpty()) {
			// With an empty key the value is printed raw, which is how eq(String) and similar
			// methods turn a plain value into a token.
			res += _value;
		}
		return res;
	}

}
