/*
 * Turns the character stream into tokens, one per call. Each call skips whitespace, then reads
 * either a quoted text up to its matching quote or a bare word up to the next whitespace, and
 * classifies it. Classification depends on curLexState, which kind() also advances, so words
 * earlier in a command decide whether later words are keywords: eval, fcs or checkin, execute, and
 * object words each switch state. Two static tables map lower-case words to kinds, and images()
 * derives each kind's display text from them.
 */
package com.lanvebex.i3dx.mql.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits an xMQL command into tokens: blanks separate words, a quoted text ('...' or "...") is one word
 * that keeps its quotes, and keywords take their kind from the lexical state the previous words lead to.
 */
public class XMQLParserTokenManager implements XMQLParserConstants {

  /**
   * Lower-case keyword to kind in the DEFAULT state; several spellings can share a kind, such as
   * bus and businessobject.
   */
  private static final Map<String, Integer> DEFAULT_WORDS = new HashMap<>();
  /**
   * Consulted only in IN_FCS, where words such as type and path take FCS kinds instead of their
   * default ones.
   */
  private static final Map<String, Integer> FCS_WORDS = new HashMap<>();

  static {
    put(DEFAULT_WORDS, BUS, "bus", "businessobject");
    put(DEFAULT_WORDS, TYPE, "type");
    put(DEFAULT_WORDS, ATTRIBUTE, "attribute");
    put(DEFAULT_WORDS, RELATIONSHIP, "relationship");
    put(DEFAULT_WORDS, PROGRAM, "program", "prog");
    put(DEFAULT_WORDS, EXPAND, "expand");
    put(DEFAULT_WORDS, TEMP, "temp", "temporary");
    put(DEFAULT_WORDS, QUERY, "query");
    put(DEFAULT_WORDS, PRINT, "print");
    put(DEFAULT_WORDS, LIST, "list");
    put(DEFAULT_WORDS, EVAL, "eval", "evaluate");
    put(DEFAULT_WORDS, CONNECTION, "connection");
    put(DEFAULT_WORDS, PERSON, "person");
    put(DEFAULT_WORDS, ADD, "add");
    put(DEFAULT_WORDS, MODIFY, "mod", "modify");
    put(DEFAULT_WORDS, DELETE, "delete");
    put(DEFAULT_WORDS, PROMOTE, "promote");
    put(DEFAULT_WORDS, DEMOTE, "demote");
    put(DEFAULT_WORDS, LOCK, "lock");
    put(DEFAULT_WORDS, UNLOCK, "unlock");
    put(DEFAULT_WORDS, CHECK, "check");
    put(DEFAULT_WORDS, PATH, "path");
    put(DEFAULT_WORDS, FCS, "fcs");
    put(DEFAULT_WORDS, CHECKIN, "checkin");
    put(DEFAULT_WORDS, SET, "set");
    put(DEFAULT_WORDS, EXECUTE, "execute");
    put(DEFAULT_WORDS, FLATTABLEROW, "flattablerow");
    put(DEFAULT_WORDS, TCL, "tcl");
    put(DEFAULT_WORDS, JSON, "json");
    put(FCS_WORDS, FCS_CHECKIN, "checkin");
    put(FCS_WORDS, FCS_CHECKOUT, "checkout");
    put(FCS_WORDS, FCS_TICKET, "ticket");
    put(FCS_WORDS, FCS_FOR, "for");
    put(FCS_WORDS, FCS_BOP, "bop");
    put(FCS_WORDS, FCS_TYPE, "type");
    put(FCS_WORDS, FCS_NAME, "name");
    put(FCS_WORDS, FCS_REVISION, "revision");
    put(FCS_WORDS, FCS_FORMAT, "format");
    put(FCS_WORDS, FCS_PATH, "path");
    put(FCS_WORDS, FCS_STORE, "store");
    put(FCS_WORDS, FCS_MAXSIZE, "maxsize");
    put(FCS_WORDS, FCS_PID, "pid");
    put(FCS_WORDS, FCS_FORMULA, "formula");
    put(FCS_WORDS, FCS_FILE, "file");
    put(FCS_WORDS, FCS_OBJECT, "object");
    put(FCS_WORDS, FCS_SEPARATOR, "separator");
    put(FCS_WORDS, FCS_HEADERONLY, "headeronly");
    put(FCS_WORDS, FCS_FILEREF, "fileref");
    put(FCS_WORDS, FCS_NLS, "nls");
    put(FCS_WORDS, FCS_REFFILE, "reffile");
  }

  /** Kinds that name what a command works on: the words after them are its arguments. */
  private static final java.util.Set<Integer> OBJECTS = java.util.Set.of(BUS, TYPE, ATTRIBUTE, RELATIONSHIP, PROGRAM,
      CONNECTION, PERSON, PATH, SET, FLATTABLEROW);

  /**
   * Gives every spelling the same kind; putting a word again would replace its earlier kind.
   */
  private static void put(Map<String, Integer> m, int kind, String... words) {
    for (String w : words) {
      m.put(w, kind);
    }
  }

  static String[] images() {
    // 96 slots cover kinds 0 to 95, FCS_REFFILE being the highest. Each slot starts as its number
    // in angle brackets, for example "<7>", so kinds without text still print.
    String[] images = new String[96];
    for (int i = 0; i < images.length; i++) {
      images[i] = "<" + i + ">";
    }
    images[EOF] = "<EOF>";
    images[WORD] = "<WORD>";
    images[EXPR_VAR] = "<$n>";
    images[FCS_VAR] = "<$n>";
    images[EXPR] = "\"expr\"";
    images[EXECUTE_PROGRAM] = "\"program\"";
    // HashMap iteration order is unspecified, so for a kind with two spellings, such as MODIFY,
    // which spelling becomes its image is not fixed.
    DEFAULT_WORDS.forEach((w, k) -> images[k] = "\"" + w + "\"");
    FCS_WORDS.forEach((w, k) -> images[k] = "\"" + w + "\"");
    return images;
  }

  private SimpleCharStream input;
  /**
   * Only kind() and SwitchTo change the state; ReInit puts it back to DEFAULT for a new command.
   */
  private int curLexState = DEFAULT;

  public XMQLParserTokenManager(SimpleCharStream stream) {
    input = stream;
  }

  public void ReInit(SimpleCharStream stream) {
    input = stream;
    curLexState = DEFAULT;
  }

  public void SwitchTo(int lexState) {
    curLexState = lexState;
  }

  public Token getNextToken() {
    try {
      char c;
      // End of input while skipping whitespace reaches the outer catch and yields an EOF token.
      do {
        c = input.readChar();
      } while (Character.isWhitespace(c));
      StringBuilder image = new StringBuilder().append(c);
      // Read right after the first character, so it is that character's position.
      int line = input.getBeginLine();
      int column = input.getBeginColumn();
      // A quoted text runs until the same quote character, so the other quote kind inside it is
      // ordinary text; both quotes stay in the image.
      if (c == '\'' || c == '"') {
        char q = c;
        do {
          try {
            c = input.readChar();
          } catch (java.io.IOException eof) {
            // End of input inside quotes is a lexical error rather than EOF, and it reports where
            // the quote opened.
            throw new TokenMgrError("Unterminated quoted text at line " + line + ", column " + column,
                TokenMgrError.LEXICAL_ERROR);
          }
          image.append(c);
        } while (c != q);
      } else {
        // If input ends inside a word, the IOException is swallowed so the word is still returned;
        // the next call then gives EOF.
        try {
          while (!Character.isWhitespace(c = input.readChar())) {
            image.append(c);
          }
          // Pushes back the whitespace that ended the word; the next call skips it again.
          input.backup(1);
        } catch (java.io.IOException eof) {
          // the word ends the command
        }
      }
      Token t = Token.newToken(kind(image.toString()), image.toString());
      t.beginLine = line;
      t.beginColumn = column;
      t.endLine = line;
      // Assumes the token sits on one line: "bus" at column 1 ends at column 3. A quoted text
      // spanning a newline still gets its start line as its end line.
      t.endColumn = column + image.length() - 1;
      return t;
    } catch (java.io.IOException eof) {
      // EOF has an empty image and the position of the last character read.
      Token t = Token.newToken(EOF, "");
      t.beginLine = t.endLine = input.getEndLine();
      t.beginColumn = t.endColumn = input.getEndColumn();
      return t;
    }
  }

  /** The kind of a word in the current state, and the state the word leads to. */
  private int kind(String word) {
    // Keywords match without regard to case, while the token keeps its original text.
    String w = word.toLowerCase();
    // A placeholder is $ followed only by digits, such as $12; it gets a var kind only in IN_EVAL
    // and IN_FCS.
    boolean var = w.matches("\\$\\d+");
    switch (curLexState) {
      // Here expr or expression keeps the state and any other word ends it. So in "eval expr $1",
      // $1 becomes EXPR_VAR and the words after it are plain arguments.
      case IN_EVAL:
        if (w.equals("expr") || w.equals("expression")) {
          return EXPR;
        }
        curLexState = IN_ARGS;
        return var ? EXPR_VAR : WORD;
      case IN_FCS:
        // No word leaves IN_FCS, so each later word of the command is looked up in the FCS table.
        return var ? FCS_VAR : FCS_WORDS.getOrDefault(w, WORD);
      // Only the word right after execute is examined; program or prog becomes EXECUTE_PROGRAM,
      // and either way the rest are arguments.
      case IN_EXECUTE:
        curLexState = IN_ARGS;
        return w.equals("program") || w.equals("prog") ? EXECUTE_PROGRAM : WORD;
      case IN_ARGS:
        // In "print bus list", bus moves to IN_ARGS, so list is read as a WORD.
        return w.equals("tcl") ? TCL : w.equals("json") ? JSON : WORD;
      default:
        // Words that are not keywords leave the state as it is. Verbs such as print, add or temp
        // also stay in DEFAULT, so the object word after them picks the next state.
        Integer k = DEFAULT_WORDS.get(w);
        if (k == null) {
          return WORD;
        }
        if (k == EVAL) {
          curLexState = IN_EVAL;
        } else if (k == FCS || k == CHECKIN) {
          curLexState = IN_FCS;
        } else if (k == EXECUTE) {
          curLexState = IN_EXECUTE;
        } else if (OBJECTS.contains(k)) {
          curLexState = IN_ARGS;
        }
        return k;
    }
  }
}
