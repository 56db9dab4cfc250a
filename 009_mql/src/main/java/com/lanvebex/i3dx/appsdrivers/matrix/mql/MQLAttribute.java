package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to define an attribute in a mql statement.
 * It is composed of an ordered list of token, each token defining a portion of the attribute. The class MQLToken nicely denotes how mql attributes are composed.
 * 
 * E.g:
 * 
 * 		to[relName].businessobject.to.attribute
 * 
 * is made of the following tokens:
 * 		Order	Gender			Name	Swizzle
 * 		0		relationship	relName	to
 * 		1		null			null 	.
 * 		2		null			null	.
 * 		3		null			null	.
 * 		4		attribute		null 	
 * 
 *
 * However, the class MQLToken is not intended to be used by final users.
 * Some simplified mechanisms are provided to define commonly used token sequences:
 * 	- string: this is the simplest token
 *  - MQLToken.keyword: directly relies on the gender of the keyword, except relationship for which a name must come with it 
 * 	- Overrides with MQLWhere
 * 
 * E.g:
 * 	new MQLAttribute("name").addToken("to", "EBOM").addToken("businessobject").addToken("to").addToken("test")
 *  => return name.to[EBOM].businessobject.to.test
 *
 */
public class MQLAttribute {
	/**
	 * Separator placed before every token added after the first.
	 */
	final private String CONCAT_TOKEN = ".";

	/**
	 * Ordered tokens; toString concatenates them in this order.
	 */
	List<MQLToken> _tokens;
	
	/**
	 * Construction with simple token: no name nor where clause 
	 * 
	 * @param name	
	 * 
	 * E.g:
	 * 		"to"
	 * 		"generic"
	 * 		"attribute"
	 * 		"businessobject"
	 * 
	 */
	public MQLAttribute(String name) {
		_tokens = new ArrayList<>();
		_tokens.add(new MQLToken(name));
	}

	/**
	 * Construction with keyword and name but no where clause 
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 		"to"
	 * 		"generic"
	 * 		"attribute"
	 * 
	 */
	public MQLAttribute(MQLToken.keyword keyword, String name) {
		this(keyword.toString(), name);
	}
	
	/**
	 * Construction with keyword and name but no where clause 
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 		"to[EBOM].attribute"
	 * 		"from[EBOM].generic"
	 * 
	 */	
	public MQLAttribute(String keyword, String name) {
		_tokens = new ArrayList<>();
		_tokens.add(new MQLToken(keyword, name));
	}

	/**
	 * Construction with keyword, name and where clause 
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 		"to[%*EBOM*%].attribute"
	 * 		"to[EBOM *% ...]"
	 * 
	 */
	public MQLAttribute(String keyword, String name, MQLWhere where) {
		_tokens = new ArrayList<>();
		// The empty string means the first token gets no leading separator.
		_tokens.add(new MQLToken(keyword, name, "", where));
	}	

	public MQLAttribute(MQLAttribute iAttribute) {
		// Copies the list but shares the token objects with the source attribute.
		_tokens = new ArrayList<>(iAttribute._tokens);
	}
	
	/**
	 * Add a token with no name
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 	"to"
	 * 	"businesobject"
	 * 
	 */
	public MQLAttribute addToken(String keyword) {
		// No name is given and the separator is passed as the third argument, so the token renders as the bare
		// keyword preceded by ".".
		_tokens.add(new MQLToken(keyword, "", CONCAT_TOKEN));
		return this;		
	}

	/**
	 * Add a token with a keyword
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 	"to[%EBOM%]"
	 * 	"from$"
	 * 	".businesobject[_SELECT].id"
	 * 
	 */
	public MQLAttribute addToken(MQLToken.keyword keyword, String name) {
		return addToken(keyword.toString(), name);		
	}

	/**
	 * Add a token with a customize keyword
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 	"to[%EBOM%]"
	 * 	"from$"
	 * 	".businesobject[_SELECT].id"
	 * 
	 */
	public MQLAttribute addToken(String keyword, String name) {
		// Later tokens carry the separator so the result reads like first.keyword[name].
		_tokens.add(new MQLToken(keyword, name, CONCAT_TOKEN));
		return this;		
	}
	
	/**
	 * Add a token with a keyword and a where clause
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 	"to[%EBOM%]"
	 * 	"from$"
	 * 	".businesobject[_SELECT].id"
	 * 
	 */
	public MQLAttribute addToken(MQLToken.keyword keyword, String name, MQLWhere where) {
		return addToken(keyword.toString(), name, where);
	}

	/**
	 * Add a token with a customize keyword and a where clause
	 * 
	 * @param keyword
	 * 
	 * E.g:
	 * 	"to[%EBOM%]"
	 * 	"from$"
	 * 	".businesobject[_SELECT].id"
	 * 
	 */
	public MQLAttribute addToken(String keyword, String name, MQLWhere where) {
		// Like the named form, with a where clause attached to this token.
		_tokens.add(new MQLToken(keyword, name, CONCAT_TOKEN, where));
		return this;		
	}
	
	@Override
	public String toString() {
		String ret = "";
		
		// Each token renders its own separator, so no joining is needed here.
		for (MQLToken token: _tokens)
			ret += token.toString();
					
		return ret;
	}
}
