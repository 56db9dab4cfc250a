/*
 * Builds the text of an MQL selectable from a chain of MQLToken parts. The constructor creates the
 * first token. Each addToken appends another token built with the "." concatenation marker and
 * returns this for chaining. toString joins each token's own text in insertion order, so the
 * result follows the order of the addToken calls.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import java.util.ArrayList;
import java.util.List;

/**
 * MQL attribute is a series of MQLToken
 * 
 */
public class MQLAttribute {
  /**
   * Passed only to tokens added after the first, so the leading token is built without it.
   */
  final private String CONCAT_TOKEN = ".";
  List<MQLToken> _tokens = new ArrayList<MQLToken>();
  
  public MQLAttribute(String value) {
    _tokens.add(new MQLToken(value));
  }
  
  public MQLAttribute(MQLToken.keyword keyword, String value) {
    this(keyword.toString(), value);
  }
  
  public MQLAttribute(String key, String value) {
    _tokens.add(new MQLToken(key, value));
  }
  
  /**
   * Passes an empty string in the place where appended tokens receive the concatenation marker.
   */
  public MQLAttribute(String key, String value, MQLWhere where) {
    _tokens.add(new MQLToken(key, value, "", where));
  }
  
  public MQLAttribute addToken(String value) {
    _tokens.add(new MQLToken(value, CONCAT_TOKEN));
    return this;
  }
  
  public MQLAttribute addToken(MQLToken.keyword keyword, String value) {
    return addToken(keyword.toString(), value);
  }
  
  public MQLAttribute addToken(String key, String value) {
    _tokens.add(new MQLToken(key, value, CONCAT_TOKEN));
    return this;
  }
  
  public MQLAttribute addToken(MQLToken.keyword keyword, String value, MQLWhere where) {
    return addToken(keyword.toString(), value, where);
  }

  public MQLAttribute addToken(String key, String value, MQLWhere where) {
    _tokens.add(new MQLToken(key, value, CONCAT_TOKEN, where));
    return this;
  }
  
  @Override
  public String toString() {
    String result = "";
    for  (MQLToken t : _tokens) {
      result += t.toString();
    }
    return result;
  }

}
