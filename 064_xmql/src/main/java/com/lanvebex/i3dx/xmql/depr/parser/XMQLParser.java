package com.lanvebex.i3dx.xmql.depr.parser;

import com.lanvebex.i3dx.xmql.depr.engine.FCSTicketServices;
import com.lanvebex.i3dx.xmql.depr.engine.MQLCmd;
import com.lanvebex.i3dx.xmql.depr.engine.Transaction;
import com.lanvebex.i3dx.xmql.depr.output.ResponseWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * XMQL Parser
 */
public class XMQLParser implements XMQLParserConstants
{

  /**
   * Maximum label size allowed for a commad
   */
  private static final int LABEL_MAX_SIZE =  128;
  
  /**
   * Do we allow execute procram commands ?
   */
  private boolean _allowExecuteProc = false;
  
  /**
   * Parse the stream and manage the execution of each command.
   *
   * @param cxt Context parameters
   * @param ios Stream that contains the commands to execute
   * @param response Response writer
   * @param allowExecuteProc is execute program command allowed ?
   * @throws IOException Input/Output exception
   * @throws ParseException Parsing exception
   */
  public static void parse(final Context cxt, final InputStream ios, final ResponseWriter response, 
		  final boolean allowExecuteProc) throws IOException, ParseException
  {
	// The stream is always decoded as UTF-8, whatever the caller's platform default.
	XMQLParser parser = new XMQLParser(ios, "UTF8");
	// Must be set before Start runs, because EXECUTE_PROGRAM checks the flag while parsing.
	parser.setAllowExecuteProc(allowExecuteProc);
	parser.Start(cxt, response);
  }

  
  /**
   * Allow to authorize (or not) the execute program commands.
   * @param allowExecuteProc true if execute program command is allowed, else false
   */
  public void setAllowExecuteProc(final boolean allowExecuteProc)
  {
	_allowExecuteProc = allowExecuteProc;
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void Start(Context cxt, ResponseWriter response) throws ParseException, IOException {
    // Top-level loop: one or more long transactions or standalone commands, until a token that
    // starts neither. The stream must then be at end of input, kind 0, or parsing fails.
    label_1:
    while (true) {
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 6:
        LONG_TRANSACTION(cxt, response);
        break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
        COMMAND(cxt, response);
        break;
      default:
        // No valid starting token. Consuming kind -1 always fails, which raises a ParseException
        // listing the expected kinds; the explicit throw only satisfies the compiler.
        jj_la1[0] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 6:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
        ;
        break;
      default:
        jj_la1[1] = jj_gen;
        break label_1;
      }
    }
    jj_consume_token(0);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void LONG_TRANSACTION(Context cxt,  ResponseWriter response) throws ParseException, IOException {
    // A long transaction is a start clause, at least one command, then a commit or abort clause.
    // Every command inside it runs between Transaction.start and the closing call.
    START_TRANSACTION(cxt, response);
    label_2:
    while (true) {
      COMMAND(cxt, response);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
        ;
        break;
      default:
        jj_la1[2] = jj_gen;
        break label_2;
      }
    }
    END_TRANSACTION(cxt, response);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void START_TRANSACTION(Context cxt, ResponseWriter response) throws ParseException, IOException {
      // Defaults when the optional keywords are absent: append-on stays true, and for-update and
      // execute-proc stay false. Each keyword can appear only once and only in this order: 7, then
      // 10, then 9.
      boolean appendOnClause = true;
      boolean forUpdateClause = false;
      boolean executeProcClause = false;
      jj_consume_token(6);
      jj_consume_token(13);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
        case 7:
          jj_consume_token(7);
          appendOnClause = false;
          break;
        default:
          jj_la1[3] = jj_gen;
          ;
      }
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
        case 10:
          jj_consume_token(10);
          forUpdateClause = true;
          break;
        default:
          jj_la1[4] = jj_gen;
          ;
      }
          switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
              case 9:
                  jj_consume_token(9);
                  executeProcClause = true;
                  break;
              default:
                  jj_la1[5] = jj_gen;
          }
      jj_consume_token(14);
    // The transaction is opened only after the closing token 14 has been consumed, so a malformed
    // header never starts a transaction.
    Transaction.start(cxt, appendOnClause, forUpdateClause, executeProcClause,  response);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void END_TRANSACTION(Context cxt, ResponseWriter response) throws ParseException, IOException {
  // Token 11 leaves abort set to true. Only token 12 commits. The closing tokens 13 and 14 are
  // consumed before either action, so a syntax error there leaves the transaction open.
  boolean abort = true;
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 11:
      jj_consume_token(11);
      break;
    case 12:
      jj_consume_token(12);
      abort = false;
      break;
    default:
      jj_la1[6] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    jj_consume_token(13);
    jj_consume_token(14);
    if (abort) {
      Transaction.abort(cxt, response);
    } else {
      Transaction.commit(cxt, response);
    }
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void COMMAND(Context cxt,  ResponseWriter response) throws ParseException, IOException {
    String label = null;
    // The optional label comes first and is null when absent. It is passed down unchanged to the
    // executed command.
    label = LABEL();
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 40:
      CRUD_COMMAND(cxt, response, label);
      break;
    case 36:
    case 37:
      FCS_COMMAND(cxt, response, label);
      break;
    default:
      jj_la1[7] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label (can be null)
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void CRUD_COMMAND(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 21:
      EXPAND(cxt, response, label);
      break;
      // Token 40 is routed to EXECUTE_PROGRAM. That method rejects it at parse time unless
      // execute-proc was allowed.
      case 40:
          EXECUTE_PROGRAM(cxt,  response,  label);
          break;
    case 22:
      TEMP_QUERY_BUS(cxt, response, label);
      break;
    case 23:
      QUERY(cxt, response, label);
      break;
    case 24:
      PRINT(cxt, response, label);
      break;
    case 25:
      COUNT(cxt, response, label);
      break;
    case 28:
      ADD(cxt, response, label);
      break;
    case 29:
      MODIFY(cxt, response, label);
      break;
    case 30:
      DELETE(cxt, response, label);
      break;
    case 31:
    case 32:
    case 33:
    case 34:
      MANAGE_BUS_LIFE_CYCLE(cxt, response, label);
      break;
    default:
      jj_la1[8] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void EXPAND(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk = null;
    tk = jj_consume_token(21);
    sb.append(tk.image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 15:
        tk = jj_consume_token(15);
        break;
      case 38:
        tk = jj_consume_token(38);
        break;
      default:
        jj_la1[9] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
    sb.append(" ").append(tk.image);
    FINISH_COMMAND(cxt, response, sb, false, label);
  }

  /**
   * Execute program command, only accepted when execute program commands are allowed.
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void EXECUTE_PROGRAM(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk = null;
    tk = jj_consume_token(40);
    sb.append(tk.image);
    tk = jj_consume_token(41);
    sb.append(" ").append(tk.image);
    // The check comes after both tokens are consumed, so the error is raised with the full command
    // already read. Nothing is executed when it fails.
    if (!_allowExecuteProc) {
      throw new ParseException("Forbidden command");
    }
    // The isSingleTransaction flag passed to FINISH_COMMAND is true for commands that change data
    // (add, modify, delete, life cycle, execute) and false for read commands (expand, print,
    // query, count).
    FINISH_COMMAND(cxt, response, sb, true, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void PRINT(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk = null;
    tk = jj_consume_token(24);
    sb.append(tk.image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 27:
      tk = jj_consume_token(27);
      break;
    case 35:
      tk = jj_consume_token(35);
      break;
    case 15:
      tk = jj_consume_token(15);
      break;
    case 38:
      tk = jj_consume_token(38);
      break;
    default:
      jj_la1[10] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    sb.append(" ").append(tk.image);
    FINISH_COMMAND(cxt, response, sb, false, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void TEMP_QUERY_BUS(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    jj_consume_token(22);
    jj_consume_token(23);
    jj_consume_token(15);
    // The MQL text is a fixed string rather than the token images, so the keyword spelling in the
    // input does not reach the executed command.
    sb.append("temp query bus");
    FINISH_COMMAND(cxt, response, sb, false, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void COUNT(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    jj_consume_token(25);
    jj_consume_token(26);
    // Either of the two accepted token sequences yields the same fixed command text below. The
    // sequences only validate the syntax.
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 57:
      jj_consume_token(57);
      jj_consume_token(72);
      jj_consume_token(73);
      jj_consume_token(74);
      break;
    case 58:
      jj_consume_token(58);
      jj_consume_token(64);
      jj_consume_token(65);
      jj_consume_token(66);
      break;
    default:
      jj_la1[11] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    // All count forms run the same fixed evaluation. Only an optional argument token (47) from
    // FINISH_COMMAND is appended.
    sb.append("eval expr 'count TRUE'");
    FINISH_COMMAND(cxt, response, sb, false, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void QUERY(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    jj_consume_token(23);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 27:
      jj_consume_token(27);
      sb.append("query connection");
      break;
    case 35:
      jj_consume_token(35);
      sb.append("query path");
      break;
    default:
      jj_la1[12] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    FINISH_COMMAND(cxt, response, sb, false, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void ADD(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk1 = null;
    tk1 = jj_consume_token(28);
    sb.append(tk1.image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 15:
      Token tk2 = jj_consume_token(15);
      sb.append(" ").append(tk2.image);
      break;
    case 27:
      Token tk3 = jj_consume_token(27);
      sb.append(" ").append(tk3.image);
      break;
    case 35:
      Token tk4 = jj_consume_token(35);
      sb.append(" ").append(tk4.image);
      break;
    case 38:
      Token tk5 = jj_consume_token(38);
      sb.append(" ").append(tk5.image);
      break;
    default:
      jj_la1[13] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    FINISH_COMMAND(cxt, response, sb, true, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void MODIFY(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk = null;
    tk = jj_consume_token(29);
    sb.append(tk.image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 27:
      tk = jj_consume_token(27);
      break;
    case 35:
      tk = jj_consume_token(35);
      break;
    case 15:
      tk = jj_consume_token(15);
      break;
    case 38:
      tk = jj_consume_token(38);
      break;
      default:
          jj_la1[14] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
    }
    sb.append(" ").append(tk.image);
    FINISH_COMMAND(cxt, response, sb, true, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void DELETE(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    Token tk = null;
    tk = jj_consume_token(30);
    sb.append(tk.image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 27:
      tk = jj_consume_token(27);
      break;
    case 35:
      tk = jj_consume_token(35);
      break;
    case 15:
      tk = jj_consume_token(15);
      break;
    case 38:
      tk = jj_consume_token(38);
      break;
    default:
      jj_la1[15] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    sb.append(" ").append(tk.image);
    FINISH_COMMAND(cxt, response, sb, true, label);
  }
  
  /**
   * Manage all the commands that concern business object lyfe cycle
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  	final public void MANAGE_BUS_LIFE_CYCLE(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
	    StringBuilder sb = new StringBuilder();
	    Token tk = null;
	    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
	    case 31:
	      tk = jj_consume_token(31);
	      sb.append(tk.image);
	      break;
	    case 32:
	      tk = jj_consume_token(32);
	      sb.append(tk.image);
	      break;
	    case 33:
	      tk = jj_consume_token(33);
	      sb.append(tk.image);
	      break;
	    case 34:
	      tk = jj_consume_token(34);
	      sb.append(tk.image);
	      break;
	    default:
	      jj_la1[16] = jj_gen;
	      jj_consume_token(-1);
	      throw new ParseException();
	    }
	    tk = jj_consume_token(15);
	    sb.append(" ").append(tk.image);
	    FINISH_COMMAND(cxt, response, sb, true, label);
	  }
  

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void FCS_COMMAND(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder sb = new StringBuilder();
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 36:
      jj_consume_token(36);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 80:
        GET_CHECKIN_TICKET(cxt, response, label);
        break;
      case 81:
        GET_CHECKOUT_TICKET(cxt, response, label);
        break;
      default:
        jj_la1[17] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
    case 37:
      CHECKIN(cxt, response, label);
      break;
      default:
          jj_la1[18] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
    }
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void GET_CHECKOUT_TICKET(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    // Each STORE_BOPS iteration adds one name to relNames and one list to bopRels, so index i in
    // both lists refers to the same store branch.
    ArrayList<String> relNames = new ArrayList<String>();
    ArrayList<ArrayList<BusinessObjectProxy>> bopRels = new ArrayList<ArrayList<BusinessObjectProxy>>();
    StringBuilder busid = new StringBuilder();
    // Defaults used when the optional clauses are absent: a newline for the format and a single
    // space for the select. These are passed as-is to getCheckOutTicket.
    StringBuilder format = new StringBuilder("\n");
    StringBuilder select = new StringBuilder(" ");
    boolean withSourceFiles = false;
    boolean fileIntent = false;

    jj_consume_token(81);
    jj_consume_token(87);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 99:
      jj_consume_token(99);
      fileIntent = true;
      break;
    case 100:
      jj_consume_token(100);
      fileIntent = false;
      break;
    default:
      jj_la1[19] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    jj_consume_token(88);
    STRINGVAL(busid);
    // At least one store branch (token 96) is required. More branches are read while the next
    // token is 96.
    label_3:
    while (true) {
      STORE_BOPS(relNames, bopRels);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 96:
        ;
        break;
      default:
        jj_la1[20] = jj_gen;
        break label_3;
      }
    }
    // The optional clauses 102, 103 and 104 are accepted only in this order, each at most once.
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 102:
      jj_consume_token(102);
      STRINGVAL(format);
      break;
    default:
      jj_la1[21] = jj_gen;
      ;
    }
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 103:
      jj_consume_token(103);
      STRINGVAL(select);
      break;
    default:
      jj_la1[22] = jj_gen;
      ;
    }
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 104:
      jj_consume_token(104);
      withSourceFiles = true;
      break;
    default:
      jj_la1[23] = jj_gen;
      ;
    }
    jj_consume_token(105);
    FCSTicketServices.getCheckOutTicket(cxt, response, fileIntent, busid.toString(), relNames, bopRels, format.toString(), select.toString(), withSourceFiles, label);
  }

  /**
   *
   * @param relNames Relationship names storage
   * @param bopRels BusinessObjetProxy storage
   * @throws ParseException Parsing exception
   */
  final public void STORE_BOPS(ArrayList<String> relNames, ArrayList<ArrayList<BusinessObjectProxy>> bopRels) throws ParseException {
    ArrayList<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();
    jj_consume_token(96);
    STORE(relNames);
    label_4:
    while (true) {
      BOP(bops);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 90:
        ;
        break;
      default:
        jj_la1[24] = jj_gen;
        break label_4;
      }
    }
    // Add bops after whole rel branch parsing
    bopRels.add(bops);

  }
  /**
   *
   * @param relNames Relationship names storage
   * @throws ParseException Parsing exception
   */
  final public void STORE(ArrayList<String> relNames) throws ParseException {
    Token storeName = null;
    storeName = jj_consume_token(111);
    relNames.add(storeName.image);
  }

  /**
   *
   * @param bops BusinessObjectProxy storage
   * @throws ParseException Parsing exception
   */
  final public void BOP(ArrayList<BusinessObjectProxy> bops) throws ParseException {
    // The id, the string value and the file name are required. Correlation id (94) and path (95)
    // are optional and set only when present.
    StringBuilder val = new StringBuilder();
    StringBuilder val2 = new StringBuilder();
    StringBuilder val3 = new StringBuilder();
    StringBuilder val4 = null;
    StringBuilder val5 = null;
    BusinessObjectProxy bop = null;
    jj_consume_token(90);
    jj_consume_token(91);
    PIDVALUE(val);
    jj_consume_token(92);
    STRINGVAL(val2);
    jj_consume_token(93);
    FILENAME(val3);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 94:
      jj_consume_token(94);
      val4 = new StringBuilder();STRINGVAL(val4);
      break;
    default:
      jj_la1[25] = jj_gen;
      ;
    }
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 95:
      jj_consume_token(95);
      val5 = new StringBuilder();STRINGVAL(val5);
      break;
    default:
      jj_la1[26] = jj_gen;
      ;
    }
    bop = new BusinessObjectProxy(val.toString(), val2.toString(), val3.toString());
    if (val4 != null) {
      bop.setCorelationID(val4.toString());
    }
    if (val5 != null) {
      bop.setPath(val5.toString());
    }
    // bop was just constructed, so this check always passes.
    if (bop != null) {
      bops.add(bop);
    }

  }

  /**
   *
   * @param val String value
   * @throws ParseException Parsing exception
   */
  final public void STRINGVAL(StringBuilder val) throws ParseException {
    Token sv = null;
    sv = jj_consume_token(111);
    val.append(sv.image);
  }

  /**
   *
   * @param val File name
   * @throws ParseException Parsing exception
   */
  final public void FILENAME(StringBuilder val) throws ParseException {
    Token sv = null;
    sv = jj_consume_token(123);

    String svStr = sv.image;
    // Strips one pair of matching quotes. For example "'a.txt'" becomes "a.txt", while "a.txt" and
    // a mismatched "'a.txt\"" are kept as-is. The check assumes at least one character; a single
    // quote character would match both ends and give an empty string.
    if (svStr.startsWith("\"") && svStr.endsWith("\"") || (svStr.startsWith("'") && svStr.endsWith("'"))) {
      val.append(svStr.substring(1, svStr.length() - 1));
    } else {
      val.append(svStr);
    }
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void GET_CHECKIN_TICKET(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder busid = new StringBuilder();
    StringBuilder srcPath = new StringBuilder();
    // A single-space default format is used when the optional 103 clause is absent.
    StringBuilder format = new StringBuilder(" ");
    // The -1 default is always overwritten by the required count token.
    int nbFiles = -1;
    boolean returnUrl = false;
    jj_consume_token(80);
    jj_consume_token(87);
    jj_consume_token(96);
    STRINGVAL(busid);
    jj_consume_token(88);
    STRINGVAL(srcPath);
    jj_consume_token(97);
    // parseInt throws NumberFormatException, not ParseException, if the integer token's digits
    // exceed the int range.
    nbFiles = Integer.parseInt(jj_consume_token(117).image);
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 103:
      jj_consume_token(103);
      STRINGVAL(format);
      break;
    default:
      jj_la1[27] = jj_gen;
      ;
    }
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 104:
      jj_consume_token(104);
      returnUrl = true;
      break;
    default:
      jj_la1[28] = jj_gen;
      ;
    }
    jj_consume_token(105);
    FCSTicketServices.getPreCheckInTicket(cxt, response, srcPath.toString(), busid.toString(), nbFiles, format.toString(), returnUrl, label);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void CHECKIN(Context cxt,  ResponseWriter response, String label) throws ParseException, IOException {
    StringBuilder busid = new StringBuilder();
    StringBuilder srcFiles = new StringBuilder();
    ArrayList<BusinessObjectProxy> towers = new ArrayList<BusinessObjectProxy>();
    boolean returnUrl = false;
    jj_consume_token(37);
    jj_consume_token(96);
    STRINGVAL(busid);
    jj_consume_token(98);
    STRINGVAL(srcFiles);
    // At least one proxy (token 90) is required. More are read while the next token is 90.
    label_5:
    while (true) {
      BOP(towers);
      switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
      case 90:
        ;
        break;
      default:
        jj_la1[29] = jj_gen;
        break label_5;
      }
    }
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 104:
      jj_consume_token(104);
      returnUrl = true;
      break;
    default:
      jj_la1[30] = jj_gen;
      ;
    }
    jj_consume_token(105);
    FCSTicketServices.checkIn(cxt, response, busid.toString(), srcFiles.toString(), towers, returnUrl, label);
  }

  /**
   *
   * @param val String value
   * @throws ParseException Parsing exception
   */
  final public void PIDVALUE(StringBuilder val) throws ParseException {
    Token sv = null;
    sv = jj_consume_token(101);
    val.append(sv.image);
  }

  /**
   *
   * @param cxt Context parameters
   * @param response Response writer
   * @param sb Command to execute
   * @param isSingleTransaction Is a single transaction
   * @param label Command label
   * @throws ParseException Parsing exception
   * @throws IOException Input/Output exception
   */
  final public void FINISH_COMMAND(Context cxt,  ResponseWriter response, StringBuilder sb, boolean isSingleTransaction, String label) throws ParseException, IOException {
    // Optional trailing argument token 47, appended after a space. Token 51 then terminates the
    // command, and only after that is the command executed.
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 47:
      Token tk = jj_consume_token(47);
      sb.append(" ").append(tk.image);
      break;
    default:
      jj_la1[31] = jj_gen;
      ;
    }
    jj_consume_token(51);
    MQLCmd.execute(cxt, sb, response, isSingleTransaction, label);
  }

  /**
   *
   * @return The extracted command label
   * @throws ParseException Parsing exception
   */
  final public String LABEL() throws ParseException {
    Token tk = null;
    switch (((jj_ntk == -1) ? jj_ntk() : jj_ntk)) {
    case 39:
      jj_consume_token(39);
      tk = jj_consume_token(132);
      // Labels longer than 128 characters are rejected. Exactly 128 is accepted.
      if (tk.image.length() > LABEL_MAX_SIZE) {
        throw new ParseException("Maximum label size is "+LABEL_MAX_SIZE+" characters. Got "+tk.image.length()+".");
      }
      return tk.image;
    default:
      jj_la1[32] = jj_gen;
      ;
    }
    // No label keyword (token 39) was found, so no token is consumed and null is returned.
    return null;
  }

  /** Generated Token Manager. */
  public XMQLParserTokenManager token_source;

  SimpleCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  private int jj_ntk;
  private int jj_gen;
  /**
   * One slot per choice point in the grammar, 33 in all, matching the indexes jj_la1[0] to
   * jj_la1[32] used above and the length of each jj_la1_N array.
   */
  final private int[] jj_la1 = new int[33];
  private static int[] jj_la1_0;
  private static int[] jj_la1_1;
  private static int[] jj_la1_2;
  private static int[] jj_la1_3;
  private static int[] jj_la1_4;
  static {
    jj_la1_0();
    jj_la1_1();
    jj_la1_2();
    jj_la1_3();
    jj_la1_4();
  }
  private static void jj_la1_0() {
   // Entry i is the bit set of token kinds that choice point i accepts, for kinds 0 to 31. The
   // other jj_la1_N arrays hold kinds 32 to 63, 64 to 95, and so on. These arrays must stay in
   // step with the switch statements when the grammar changes.
   jj_la1_0 = new int[] {0xf3e00040,0xf3e00040,0xf3e00000,0x80,0x400,0x200,0x1800,0xf3e00000,0xf3e00000,0x8000,0x8008000,0x0,0x8000000,0x8008000,0x8008000,0x8008000,0x80000000,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,};
  }
  private static void jj_la1_1() {
   jj_la1_1 = new int[] {0x1b7,0x1b7,0x1b7,0x0,0x0,0x0,0x0,0x137,0x107,0x40,0x48,0x6000000,0x8,0x48,0x48,0x48,0x7,0x0,0x30,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x8000,0x80,};
  }
  private static void jj_la1_2() {
   jj_la1_2 = new int[] {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x30000,0x0,0x0,0x0,0x0,0x0,0x0,0x4000000,0x40000000,0x80000000,0x0,0x0,0x4000000,0x0,0x0,0x0,};
  }
  private static void jj_la1_3() {
   jj_la1_3 = new int[] {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x18,0x1,0x40,0x80,0x100,0x0,0x0,0x0,0x80,0x100,0x0,0x100,0x0,0x0,};
  }
  private static void jj_la1_4() {
   jj_la1_4 = new int[] {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,};
  }

  /** Constructor with InputStream. */
  public XMQLParser(InputStream stream) {
    this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public XMQLParser(InputStream stream, String encoding) {
    // The checked encoding exception is rethrown unchecked, so an unknown encoding name fails at
    // construction time.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source = new XMQLParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // -1 never equals jj_gen, which starts at 0, so no choice point is reported as expected until
    // it is really reached.
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
    ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public XMQLParser(Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new XMQLParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public XMQLParser(XMQLParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(XMQLParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /** Get the next Token. */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      // jj_gen counts consumed tokens. A jj_la1 slot whose value equals jj_gen marks a choice
      // point that was reached at the current token, which is what generateParseException tests.
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /** Get the specific Token. */
  final public Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * One-token lookahead. The kind is cached in jj_ntk until the next consume resets it to -1, so
   * the repeated "jj_ntk == -1 ? jj_ntk() : jj_ntk" checks read each token from the token manager
   * only once.
   */
  final private int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    jj_expentries.removeAllElements();
    // 133 covers the five 32-bit mask arrays (kinds 0 to 159 as bits) clipped to the real kind
    // count; label tokens are kind 132, the highest kind used here.
    boolean[] la1tokens = new boolean[133];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 33; i++) {
      if (jj_la1[i] == jj_gen) {
        // Bit j of jj_la1_N[i] stands for token kind 32*N + j. For example, bit 3 of jj_la1_1 is
        // kind 35.
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
          if ((jj_la1_2[i] & (1<<j)) != 0) {
            la1tokens[64+j] = true;
          }
          if ((jj_la1_3[i] & (1<<j)) != 0) {
            la1tokens[96+j] = true;
          }
          if ((jj_la1_4[i] & (1<<j)) != 0) {
            la1tokens[128+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 133; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
