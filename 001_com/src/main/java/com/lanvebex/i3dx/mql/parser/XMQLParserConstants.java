package com.lanvebex.i3dx.mql.parser;

/**
 * Token kinds of the xMQL command language read by {@link XMQLParser}. Keywords are matched without
 * regard to case; a keyword's kind depends on the lexical state, so the same word can mean different
 * things in a CRUD command and in an FCS command.
 */
public interface XMQLParserConstants {

  /**
   * Numbers missing from this list are kinds with no named constant here. images() shows those as
   * "<n>".
   */
  int EOF = 0;
  int BUS = 15;
  int TYPE = 16;
  int ATTRIBUTE = 17;
  int RELATIONSHIP = 18;
  int PROGRAM = 19;
  /**
   * EXPR and EXECUTE_PROGRAM are in no keyword table. Only the eval and execute states produce
   * them, for the word right after the command keyword.
   */
  int EXPAND = 21;
  int TEMP = 22;
  int QUERY = 23;
  int PRINT = 24;
  int LIST = 25;
  int EVAL = 26;
  int EXPR = 27;
  int CONNECTION = 28;
  int PERSON = 29;
  int ADD = 30;
  int MODIFY = 31;
  int DELETE = 32;
  int PROMOTE = 33;
  int DEMOTE = 34;
  int LOCK = 35;
  int UNLOCK = 36;
  int CHECK = 37;
  int PATH = 38;
  int FCS = 39;
  int CHECKIN = 40;
  int SET = 41;
  int EXECUTE = 42;
  int EXECUTE_PROGRAM = 43;
  int FLATTABLEROW = 44;
  /**
   * tcl and json are keywords only in DEFAULT and IN_ARGS. After eval's first word, or in an FCS
   * command, they are plain words.
   */
  int TCL = 51;
  int JSON = 52;
  /** Any other word of a CRUD command: a name, a clause keyword, a quoted text or a $n placeholder. */
  int WORD = 53;
  /** A $n placeholder in an eval expr command. */
  int EXPR_VAR = 61;
  int FCS_CHECKIN = 67;
  int FCS_CHECKOUT = 68;
  int FCS_TICKET = 74;
  int FCS_FOR = 75;
  int FCS_BOP = 77;
  int FCS_TYPE = 78;
  int FCS_NAME = 79;
  int FCS_REVISION = 80;
  int FCS_FORMAT = 81;
  int FCS_PATH = 82;
  int FCS_STORE = 83;
  int FCS_MAXSIZE = 84;
  int FCS_PID = 85;
  int FCS_FORMULA = 86;
  int FCS_FILE = 87;
  int FCS_PIDVALUE = 88;
  int FCS_OBJECT = 89;
  int FCS_SEPARATOR = 90;
  int FCS_HEADERONLY = 91;
  /** A $n placeholder in an FCS command. */
  int FCS_VAR = 92;
  int FCS_FILEREF = 93;
  int FCS_NLS = 94;
  /**
   * This is the largest kind, and images() sizes its table to hold it.
   */
  int FCS_REFFILE = 95;

  /** Lexical states. */
  int DEFAULT = 0;
  int IN_EVAL = 1;
  int IN_FCS = 2;
  int IN_EXECUTE = 3;
  /** After the object word of a command: only tcl and json are keywords. */
  int IN_ARGS = 4;

  /** Literal token values, by kind. */
  String[] tokenImage = XMQLParserTokenManager.images();
}
