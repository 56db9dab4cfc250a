package com.lanvebex.i3dx.xmql.engine;

/**
 * Define input languages.
 */
public enum Language
{
	/**
	 * PLMQL and IPML need a processor name; the other languages leave it null.
	 */
	MQL
	, xMQL
	, PLMQL
	, IPML
}
