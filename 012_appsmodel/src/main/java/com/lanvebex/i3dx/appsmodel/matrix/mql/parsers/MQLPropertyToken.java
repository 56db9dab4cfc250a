package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

/**
 * One '.'-separated part of an MQL property field, for example {@code to} or
 * {@code attribute[Title]}. A part of the form {@code name[content]} is split
 * into the text before the brackets and the text inside them.
 */
public class MQLPropertyToken {

	private final String token;
	
	//true if the token has the form name[content]
	private final boolean hasBrackets;

	//if we have brackets, content of the brackets, otherwise null
	private String inBrackets = null;
	//if we have brackets, content before the brackets, otherwise the whole token
	private final String beforeBrackets;

	//first token has a 0
	private final int position;
	private boolean last = false;

	public MQLPropertyToken(String token, int position) {
		this.token = token;
		// Both the part before "[" and the content inside must be non empty; "[a]" and "a[]" have
		// no brackets.
		this.hasBrackets = this.token.matches("^.+\\[.+\\]$");
		
		if(this.hasBrackets) {
			//split around the first '[' and the last ']'
			int idx = this.token.indexOf("[");
			// Example: "a[b[c]]" gives beforeBrackets "a" and inBrackets "b[c]".
			this.inBrackets = this.token.substring(idx+1, this.token.lastIndexOf("]"));
			this.beforeBrackets = this.token.substring(0,idx);
		}else {
			this.beforeBrackets = this.token;
		}
		this.position = position;
	}

	/**
	 * Builds a token at position 0.
	 */
	public MQLPropertyToken(String token) {
		this(token,0);
	}

	public String token() {
		return this.token;
	}
	
	public boolean isLast() {
		return this.last;
	}

	public void setLast() {
		this.last = true;
	}

	public int getPosition() {
		return this.position;
	}

	public boolean hasBrackets() {
		return this.hasBrackets;
	}

	public String inBrackets() {
		return this.inBrackets;
	}

	public String beforeBrackets() {
		return this.beforeBrackets;
	}
}
