package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One "field = value" line of an MQL entry; a line that does not match keeps field and value null.
 */
public class MQLProperty {
	private final String property;
	private String field = null;
	private String value = null;

	//the field split on '.' into tokens
	private final List<MQLPropertyToken> tokens = new ArrayList<>();
	//iterator in tokens
	private int iterator = 0;

	/**
	 * The field must be followed by whitespace before "=", so "a = b" matches but "a= b" does not.
	 */
	private static final Pattern propertyPattern = Pattern.compile("^\\s*(?<field>[^=]+)\\s=\\s*(?<value>.*)$");

	public MQLProperty(String property) {
		this.property = property;
		Matcher m = propertyPattern.matcher(property);
		if(m.matches()) {
			this.field = m.group("field");
			this.value = m.group("value");

			// The value "Unknown" is turned into an empty string.
			if(this.value.trim().equals("Unknown")) {
				this.value = "";
			}

			// A trailing ".value" is removed, so "attribute[Title].value" becomes
			// "attribute[Title]"; 6 is the length of ".value".
			if(this.field.endsWith(".value")) {
				this.field = this.field.substring(0,this.field.length()-6);
			}

			int count = 0;
			// A '.' inside brackets, as in "attribute[a.b]", does not split the field.
			for(String token : this.field.split("\\.(?![^\\[\\]]*\\])")) {
				// Positions count only kept tokens, starting at 0.
				if(token != null && !token.isEmpty()) {
					this.tokens.add(new MQLPropertyToken(token, count++));
				}
			}

			if(!this.tokens.isEmpty()) {
				this.tokens.get(this.tokens.size()-1).setLast();
			}
		}
	}

	public boolean isField() {
		return this.field != null;
	}

	public String getField() {
		return this.field;
	}

	public String getProperty() {
		return this.property;
	}

	public String getValue() {
		return this.value;
	}

	public int getTokensCount() {
		return this.tokens.size();
	}

	/**
	 * @return an iterator over the tokens of this property.
	 */
	public Iterator<MQLPropertyToken> tokenIterator() {
		return this.tokens.iterator();
	}

	/**
	 * 
	 * @return true if {@code nextToken()} can return something
	 */
	public boolean hasMoreTokens() {
		// This cursor is separate from tokenIterator and moves only through nextToken.
		return this.iterator < this.tokens.size();
	}

	/**
	 * get the next token of this property
	 * @return the next token, or null when none is left
	 */
	public MQLPropertyToken nextToken() {
		if(this.iterator < this.tokens.size()) {
			return this.tokens.get(this.iterator++);
		}else {
			return null;
		}
	}

}
