/*
 * Renders one selectable fragment: a keyword, optionally followed by a bracketed value and filter.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

public class MQLToken {
	
	
	
	public enum keyword {
		attribute,from,to,relationship,toset,fromset
	}
	
	String _concat;
	String _key;
	String _value;
	MQLWhere _where;
	
	/**
	 * Constructeur
	 */
	public MQLToken(String key) {
		this(key,"");
	}
	/**
	 * Constructeur
	 */
	public MQLToken(String key, String v) {
		this(key,v,"",new MQLWhere());
	}	
	/**
	 * Constructeur
	 */
	public MQLToken(String key, String v,String concat) {
		this(key,v,concat,new MQLWhere());
	}	
	
	/**
	 * Constructeur
	 */
	public MQLToken(String k, String v,String c,MQLWhere w) {
		_key = k;
		_concat = c;
		_value = v;
		_where = w;
	}
	
	/**
	 * Key "attribute", value "Weight", concat "." give ".attribute[Weight]" when the filter
	 * renders empty; otherwise "|" and the filter go before "]". With an empty value the filter is
	 * ignored.
	 */
	public String toString() {
		String mql = "" + _concat + _key;
		if (!_value.isEmpty()) {
			mql += "[" + _value;
			if (!_where.toString().isEmpty()) {
				mql += "|" + _where;
			}
			mql += "]";
		}
		return mql;
	}
}
