/*
 * Builds the parse error message from the token the parser stopped at and the token kinds its
 * grammar allowed there. The public fields keep those inputs for callers, and the other
 * constructors take a ready message or none.
 */
package com.lanvebex.i3dx.mql.parser;

/**
 * A command that does not follow the xMQL grammar: names the token found and the kinds expected there.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public Token currentToken;
  public int[][] expectedTokenSequences;
  public String[] tokenImage;

  public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    super(message(currentToken, expectedTokenSequences, tokenImage));
    this.currentToken = currentToken;
    this.expectedTokenSequences = expectedTokenSequences;
    this.tokenImage = tokenImage;
  }

  public ParseException() {
    super();
  }

  public ParseException(String message) {
    super(message);
  }

  /**
   * Joins the image of every expected kind, across all sequences, with commas. The offending token
   * is current.next when the parser has read it, else current itself. Kind 0 is shown as
   * images[0], since its own text is empty.
   */
  private static String message(Token current, int[][] expected, String[] images) {
    StringBuilder exp = new StringBuilder();
    for (int[] seq : expected) {
      for (int k : seq) {
        exp.append(exp.length() == 0 ? "" : ", ").append(images[k]);
      }
    }
    Token found = current.next != null ? current.next : current;
    return "Encountered \"" + (found.kind == 0 ? images[0] : found.image) + "\" at line " + found.beginLine
        + ", column " + found.beginColumn + ". Was expecting one of: " + exp;
  }
}
