package com.lanvebex.i3dx.mql.parser;

/**
 * A command that cannot be split into tokens, such as an unterminated quoted text.
 */
public class TokenMgrError extends Error {

  private static final long serialVersionUID = 1L;

  public static final int LEXICAL_ERROR = 0;

  int errorCode;

  /**
   * This is an Error, not an Exception, so code that catches only ParseException lets it pass.
   */
  public TokenMgrError(String message, int reason) {
    super(message);
    errorCode = reason;
  }
}
