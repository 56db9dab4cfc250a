/*
 * Parses one command line and either runs it as an MQL command or turns it into an FCS ticket
 * request. Recursive-descent methods read tokens from a lazily filled linked list. Generic
 * commands build a command string that FINISH_COMMAND hands to MQLCmd.execute with the literal
 * table. FCS commands collect stores, tickets and business objects and call FCSTicketServices.
 * Literals appear as "$n" tokens that index the strings table. Parse state (token, jj_ntk, jj_gen,
 * jj_la1) is shared by every rule, so a parser instance parses one command from construction or
 * ReInit, through Start.
 */
package com.lanvebex.i3dx.xmql.parser;

import com.lanvebex.i3dx.xmql.engine.FCSTicketServices;
import com.lanvebex.i3dx.xmql.engine.MQLCmd;
import com.lanvebex.i3dx.xmql.output.ResultBlockWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/**
 * This JavaCC grammar is designed to parse XMQL commands.<br>
 * The parser builds a command that is executed by {@link MQLCmd} or {@link FCSTicketServices} with the right
 * {@link Context}.<br>
 * In case of error, a {@link ParseException} is generated.
 */
public class XMQLParser implements XMQLParserConstants {

    /** Matches: count true, count TRUE, with optional spaces around */
    private static final Pattern COUNT_TRUE_PATTERN = Pattern.compile("\\s*count\\s+true\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Supplies tokens on demand; every path that needs a token not yet linked after the current
     * one calls its getNextToken.
     */
    public XMQLParserTokenManager token_source;
    /**
     * Set only by the stream constructors; the InputStream and Reader ReInit overloads call into
     * it, so they need a parser that was built from a stream rather than from a token manager.
     */
    SimpleCharStream jj_input_stream;
    /**
     * Last consumed token; tokens read ahead hang off its next links, so peeking never loses
     * input. It starts as an empty Token whose next becomes the first real token.
     */
    public Token token;
    /**
     * Token most recently peeked by jj_ntk(), or null when the peek had to fetch a fresh one.
     */
    public Token jj_nt;
    /**
     * Cached kind of the next token; -1 means not looked up yet, and every consume resets it so
     * the next switch peeks again.
     */
    private int jj_ntk;
    /**
     * Counts consumed tokens; decision points stamp this value into jj_la1 when they fail to
     * match, so error reports can tell which failures belong to the current position.
     */
    private int jj_gen;

    /** Parses a command and executes it.
     * @param ctx the context to execute the command in.
     * @param xmql the command to parse and execute.
     * @param strings the replaced string literal table. May be empty but not null.
     * @param writer the writer to write the result to.
     * @return the result of the executed command.
     * @throws IOException when the execution fails to write its result.
     * @throws ParseException if the command is not correct. */
    public static boolean run(Context ctx, String xmql, List<String> strings, ResultBlockWriter writer) throws IOException, ParseException {
        // Each call builds its own parser over the string, so no lookahead state carries over
        // between commands.
        return new XMQLParser(new StringReader(xmql)).Start(ctx, strings, writer);
    }

    /** Parse: <br>
     *  Start ::= CRUD_COMMAND <EOF> <br>
     * 		  |   FCS_COMMAND <EOF>
     * @throws ParseException when the command is not syntactically correct. */
    final public boolean Start(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        boolean ret;
        // The first token alone picks the branch: one group of kinds opens the generic commands
        // and two kinds open the FCS commands.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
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
            case 39:
                ret = CRUD_COMMAND(ctx, strings, writer);
                break;
            case 36:
            case 37:
                ret = FCS_COMMAND(ctx, strings, writer);
                break;
            default:
                // Stamping the current generation marks this decision point as failed here, so
                // generateParseException includes every kind this switch would have accepted.
                jj_la1[0] = jj_gen;
                // Kind -1 is passed so that the consume fails and throws the detailed exception
                // built from jj_la1 and jj_kind; the plain ParseException after it is only a
                // fallback.
                jj_consume_token(-1);
                throw new ParseException();
        }
        // Kind 0 is end of input, so any token left after the command, for example one
        // FINISH_COMMAND does not take as an argument, makes the whole command fail.
        jj_consume_token(0);
        return ret;
    }

    /**   CRUD_COMMAND ::=  EXPAND
     * 			   | TEMP_QUERY_BUS
     * 			   | QUERY
     * 			   | PRINT
     * 			   | COUNT
     * 			   | ADD
     * 			   | MODIFY
     * 			   | DELETE
     * 			   | MANAGE_BUS_LIFE_CYCLE
     * 			   | EXECUTE_PROGRAM */
    final public boolean CRUD_COMMAND(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        boolean ret;
        // Each kind maps to one rule, except four kinds that all go to MANAGE_BUS_LIFE_CYCLE,
        // which switches on the same token again to keep its image.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 21:
                ret = EXPAND(ctx, strings, writer);
                break;
            case 22:
                ret = TEMP_QUERY_BUS(ctx, strings, writer);
                break;
            case 23:
                ret = QUERY(ctx, strings, writer);
                break;
            case 24:
                ret = PRINT(ctx, strings, writer);
                break;
            case 25:
                ret = COUNT(ctx, strings, writer);
                break;
            case 28:
                ret = ADD(ctx, strings, writer);
                break;
            case 29:
                ret = MODIFY(ctx, strings, writer);
                break;
            case 30:
                ret = DELETE(ctx, strings, writer);
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                ret = MANAGE_BUS_LIFE_CYCLE(ctx, strings, writer);
                break;
            case 39:
                ret = EXECUTE_PROGRAM(ctx, strings, writer);
                break;
            default:
                jj_la1[1] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return ret;
    }

    /**   EXPAND ::= "expand" ("bus" | ...) FINISH_COMMAND. */
    final public boolean EXPAND(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        // The keyword's own image is kept, so the command text carries the input's spelling.
        cmd.append(jj_consume_token(21).image);
        Token name;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 15:
                name = jj_consume_token(15);
                break;
            case 38:
                name = jj_consume_token(38);
                break;
            default:
                jj_la1[2] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        // The rule picks only the object keyword; FINISH_COMMAND adds the remaining argument
        // tokens after it.
        cmd.append(" ").append(name.image);
        // Passes false for mustUseDelayedTransaction, as PRINT, QUERY, TEMP_QUERY_BUS and COUNT
        // also do. The add, modify, delete, life-cycle and execute rules pass true.
        return FINISH_COMMAND(ctx, cmd, strings, writer, false);
    }

    /** EXECUTE_PROGRAM ::= "execute" program-name FINISH_COMMAND. */
    final public boolean EXECUTE_PROGRAM(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        cmd.append(jj_consume_token(39).image);
        // The program name must be a single token of its own kind; it is appended verbatim after
        // the keyword.
        Token name = jj_consume_token(40);
        cmd.append(" ").append(name.image);
        return FINISH_COMMAND(ctx, cmd, strings, writer, true);
    }

    /**   PRINT ::= "print" ("bus" | "connection" | "path" | ...) FINISH_COMMAND. */
    final public boolean PRINT(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        cmd.append(jj_consume_token(24).image);
        Token name;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 15:
                name = jj_consume_token(15);
                break;
            case 27:
                name = jj_consume_token(27);
                break;
            case 35:
                name = jj_consume_token(35);
                break;
            case 38:
                name = jj_consume_token(38);
                break;
            default:
                jj_la1[3] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        cmd.append(" ").append(name.image);
        return FINISH_COMMAND(ctx, cmd, strings, writer, false);
    }

    /**   TEMP_QUERY_BUS ::= "temp" "query" "bus" FINISH_COMMAND. */
    final public boolean TEMP_QUERY_BUS(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        // All three tokens are required in this order, but their images are dropped.
        jj_consume_token(22);
        jj_consume_token(23);
        jj_consume_token(15);
        // Fixed text is appended instead, so the command is the same whatever case or spacing the
        // input used.
        cmd.append("temp query bus");
        return FINISH_COMMAND(ctx, cmd, strings, writer, false);
    }

    /**   COUNT ::= "count" "expr" EXPR_CODE_VALUE .
     Eg.: "count expr $1"
     The referenced literal must be "count true". */
    final public boolean COUNT(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        Token expr;
        jj_consume_token(25);
        jj_consume_token(26);
        expr = jj_consume_token(55);
        // The token image is "$" plus a 1-based index. "$2" drops the "$", parses 2 and reads
        // strings.get(1).
        String s = strings.get(Integer.parseInt(expr.image.substring(1)) - 1);
        // impose that count true is the only allowed expr
        if (COUNT_TRUE_PATTERN.matcher(s).matches()) {
            // The command sent is rewritten to "eval expr $n", keeping the original reference; the
            // literal table is passed along with it.
            cmd.append("eval expr ").append(expr.image);
            return FINISH_COMMAND(ctx, cmd, strings, writer, false);
        }
        // Any other literal is rejected before anything is executed.
        throw new ParseException("Forbidden expression"); // Disallow count expressions other than true
    }

    /**   QUERY ::= "query" ("connection" | "path") FINISH_COMMAND. */
    final public boolean QUERY(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        jj_consume_token(23);
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 27:
                jj_consume_token(27);
                // As in TEMP_QUERY_BUS, fixed text replaces the token images.
                cmd.append("query connection");
                break;
            case 35:
                jj_consume_token(35);
                cmd.append("query path");
                break;
            default:
                jj_la1[4] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return FINISH_COMMAND(ctx, cmd, strings, writer, false);
    }

    /**  ADD ::= "add" ("bus" | "connection" | "path" | ...) FINISH_COMMAND. */
    final public boolean ADD(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        Token name;
        // Unlike the other rules, each case appends its own image; the resulting text is the same.
        cmd.append(jj_consume_token(28).image);
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 15:
                name = jj_consume_token(15);
                cmd.append(" ").append(name.image);
                break;
            case 27:
                name = jj_consume_token(27);
                cmd.append(" ").append(name.image);
                break;
            case 35:
                name = jj_consume_token(35);
                cmd.append(" ").append(name.image);
                break;
            case 38:
                name = jj_consume_token(38);
                cmd.append(" ").append(name.image);
                break;
            default:
                jj_la1[5] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        // Passes true for mustUseDelayedTransaction, as MODIFY, DELETE, MANAGE_BUS_LIFE_CYCLE and
        // EXECUTE_PROGRAM also do.
        return FINISH_COMMAND(ctx, cmd, strings, writer, true);
    }

    /**   MODIFY ::= "modify" ("bus" | "connection" | "path" | ...) FINISH_COMMAND. */
    final public boolean MODIFY(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        cmd.append(jj_consume_token(29).image);
        Token name;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 15:
                name = jj_consume_token(15);
                break;
            case 27:
                name = jj_consume_token(27);
                break;
            case 35:
                name = jj_consume_token(35);
                break;
            case 38:
                name = jj_consume_token(38);
                break;
            default:
                jj_la1[6] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        cmd.append(" ").append(name.image);
        return FINISH_COMMAND(ctx, cmd, strings, writer, true);
    }

    /**   DELETE ::= "delete" ("bus" | "connection" | "path" | ...) FINISH_COMMAND. */
    final public boolean DELETE(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        cmd.append(jj_consume_token(30).image);
        Token name;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 15:
                name = jj_consume_token(15);
                break;
            case 27:
                name = jj_consume_token(27);
                break;
            case 35:
                name = jj_consume_token(35);
                break;
            case 38:
                name = jj_consume_token(38);
                break;
            default:
                jj_la1[7] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        cmd.append(" ").append(name.image);
        return FINISH_COMMAND(ctx, cmd, strings, writer, true);
    }

    /**   MANAGE_BUS_LIFE_CYCLE ::= life-cycle-keyword "bus" FINISH_COMMAND. */
    final public boolean MANAGE_BUS_LIFE_CYCLE(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 31:
                // The chosen life-cycle keyword's image starts the command; the object token after
                // it has a single allowed kind.
                cmd.append(jj_consume_token(31).image);
                break;
            case 32:
                cmd.append(jj_consume_token(32).image);
                break;
            case 33:
                cmd.append(jj_consume_token(33).image);
                break;
            case 34:
                cmd.append(jj_consume_token(34).image);
                break;
            default:
                jj_la1[8] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        Token name = jj_consume_token(15);
        cmd.append(" ").append(name.image);
        return FINISH_COMMAND(ctx, cmd, strings, writer, true);
    }

    /**   FCS_COMMAND ::= GET (GET_CHECKIN_TICKET | GET_CHECKOUT_TICKET)
     |   CHECKIN. */
    final public boolean FCS_COMMAND(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        StringBuilder cmd = new StringBuilder();
        boolean res;
        // The first token picks a ticket request or a checkin. A ticket request needs a second
        // token to choose checkin or checkout, and the sub-rule consumes that token itself.
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 36:
                jj_consume_token(36);
                switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                    case 61:
                        res = GET_CHECKIN_TICKET(ctx, strings, writer);
                        break;
                    case 62:
                        res = GET_CHECKOUT_TICKET(ctx, strings, writer);
                        break;
                    default:
                        jj_la1[9] = jj_gen;
                        jj_consume_token(-1);
                        throw new ParseException();
                }
                break;
            case 37:
                res = CHECKIN(ctx, strings, writer);
                break;
            default:
                jj_la1[10] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return res;
    }

    /** Checkout ticket request: depth choice, ticket, one or more stores with their objects,
     optional delimiter, optional separator and optional file flag. */
    final public boolean GET_CHECKOUT_TICKET(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        ArrayList<String> storesList = new ArrayList<String>();
        ArrayList<ArrayList<BusinessObjectProxy>> bopsListByStoreList = new ArrayList<ArrayList<BusinessObjectProxy>>();
        String ticket;
        // Recursion defaults to on. Only the second depth alternative below turns it off.
        boolean recurse = true;
        // The delimiter and the separator each have their own optional clause.
        String delim = "\n";
        String separator = " ";
        boolean IncFile = false;
        jj_consume_token(62);
        jj_consume_token(68);
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 80:
                // Either depth keyword is required; only the second one changes recurse.
                jj_consume_token(80);
                break;
            case 81:
                jj_consume_token(81);
                recurse = false;
                break;
            default:
                jj_la1[11] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        jj_consume_token(69);
        // Follows the ticket keyword, so the first literal after it is always the ticket.
        ticket = FREEVAR_IN_FCS_CMD(strings);
        label_3:
        while (true) {
            // At least one store block is parsed. The loop repeats while the next token has the
            // kind STORE_BOPS consumes first, so each extra block needs that opening keyword.
            STORE_BOPS(storesList, bopsListByStoreList, strings);
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                case 77:
                    break;
                default:
                    jj_la1[12] = jj_gen;
                    break label_3;
            }
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            // The three optional clauses must come in this fixed order: delimiter, then separator,
            // then file flag. A separator given before a delimiter leaves the delimiter clause
            // unread, and Start then fails on trailing tokens.
            case 83:
                jj_consume_token(83);
                // The delimiter literal, when given, replaces the default newline.
                delim = FREEVAR_IN_FCS_CMD(strings);
                break;
            default:
                // The default branch still stamps jj_la1, so if the next consume fails the
                // optional keyword is listed among the expected tokens.
                jj_la1[13] = jj_gen;
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 84:
                jj_consume_token(84);
                separator = FREEVAR_IN_FCS_CMD(strings);
                break;
            default:
                jj_la1[14] = jj_gen;
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 85:
                jj_consume_token(85);
                IncFile = true;
                break;
            default:
                jj_la1[15] = jj_gen;
        }
        // The store and object lists are passed in parallel: entry i of storesList owns entry i of
        // bopsListByStoreList.
        return FCSTicketServices.getCheckOutTicket(ctx, writer, recurse, ticket, storesList, bopsListByStoreList, delim, separator, IncFile);
    }

    /** A store followed by one or more business objects; the objects are collected per store. */
    final public void STORE_BOPS(ArrayList<String> storesList, ArrayList<ArrayList<BusinessObjectProxy>> bopsListByStoreList, List<String> strings) throws ParseException {
        // A fresh list per store keeps each store's objects apart. Two stores with objects a, b
        // and then c give [[a, b], [c]].
        ArrayList<BusinessObjectProxy> bopsList = new ArrayList<BusinessObjectProxy>();
        jj_consume_token(77);
        STORE(storesList, strings);
        label_4:
        while (true) {
            BOP(bopsList, strings);
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                case 71:
                    break;
                default:
                    jj_la1[16] = jj_gen;
                    break label_4;
            }
        }
        // Added only after the object loop ends, so the two lists grow together, one store and one
        // object list per call.
        bopsListByStoreList.add(bopsList);
    }

    final public void STORE(ArrayList<String> storeList, List<String> strings) throws ParseException {
        // The literal is appended to the caller's list, so store order follows input order.
        storeList.add(FREEVAR_IN_FCS_CMD(strings));
    }

    /** A business object given by type, name and revision, with an optional correlation id and an optional path. */
    final public void BOP(ArrayList<BusinessObjectProxy> bopList, List<String> strings) throws ParseException {
        // Both stay null unless their optional clause is present, and null means the proxy is left
        // without that field.
        String pid = null;
        String pathId = null;
        // Fixed keyword order: a leading marker, then type, name and revision literals, then the
        // optional id and path clauses in that order.
        jj_consume_token(71);
        jj_consume_token(72);
        String typePattern = FREEVAR_IN_FCS_CMD(strings);
        jj_consume_token(73);
        String name = FREEVAR_IN_FCS_CMD(strings);
        jj_consume_token(74);
        String rev = FREEVAR_IN_FCS_CMD(strings);
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 75:
                jj_consume_token(75);
                pid = FREEVAR_IN_FCS_CMD(strings);
                break;
            default:
                jj_la1[17] = jj_gen;
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 76:
                jj_consume_token(76);
                pathId = FREEVAR_IN_FCS_CMD(strings);
                break;
            default:
                jj_la1[18] = jj_gen;
        }

        // The three required literals go to the constructor in type, name, revision order.
        BusinessObjectProxy bop = new BusinessObjectProxy(typePattern, name, rev);
        if (pid != null) {
            // Setter name used as the library spells it.
            bop.setCorelationID(pid);
        }
        if (pathId != null) {
            bop.setPath(pathId);
        }
        bopList.add(bop);

    }

    /** Checkin ticket request: store, ticket, count, optional separator and optional file flag. */
    final public boolean GET_CHECKIN_TICKET(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        // The separator defaults to a single space; no delimiter clause exists for this request.
        String separator = " ";
        boolean IncFile = false;
        jj_consume_token(61);
        jj_consume_token(68);
        jj_consume_token(77);
        String store = FREEVAR_IN_FCS_CMD(strings);
        jj_consume_token(69);
        String ticket = FREEVAR_IN_FCS_CMD(strings);
        jj_consume_token(78);
        // The literal must hold decimal digits: "2" gives 2, while non-numeric text makes parseInt
        // throw NumberFormatException instead of a ParseException.
        int depthnumber = Integer.parseInt(FREEVAR_IN_FCS_CMD(strings));
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 84:
                jj_consume_token(84);
                separator = FREEVAR_IN_FCS_CMD(strings);
                break;
            default:
                jj_la1[19] = jj_gen;
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 85:
                jj_consume_token(85);
                IncFile = true;
                break;
            default:
                jj_la1[20] = jj_gen;
        }
        // The argument order differs from the parse order: ticket comes before store here.
        return FCSTicketServices.getPreCheckInTicket(ctx, writer, ticket, store, depthnumber, separator, IncFile);
    }

    /** Checkin request: store, ticket, one or more business objects and an optional file flag. */
    final public boolean CHECKIN(Context ctx, List<String> strings, ResultBlockWriter writer) throws ParseException, IOException {
        ArrayList<BusinessObjectProxy> bopList = new ArrayList<BusinessObjectProxy>();
        boolean IncFile = false;
        jj_consume_token(37);
        jj_consume_token(77);
        // The first literal after the leading keyword is the store id and the second is the
        // ticket.
        String fcsId = FREEVAR_IN_FCS_CMD(strings);
        jj_consume_token(79);
        String ticket = FREEVAR_IN_FCS_CMD(strings);
        label_5:
        while (true) {
            // At least one business object is required, and more follow while the next token opens
            // another BOP.
            BOP(bopList, strings);
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                case 71:
                    break;
                default:
                    jj_la1[21] = jj_gen;
                    break label_5;
            }
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
            case 85:
                jj_consume_token(85);
                IncFile = true;
                break;
            default:
                jj_la1[22] = jj_gen;
        }
        // Objects are passed in input order, together with the file flag.
        return FCSTicketServices.checkIn(ctx, writer, fcsId, ticket, bopList, IncFile);
    }

    final public void PIDVALUE(StringBuilder cmd) throws ParseException {
        // Appends the image of a token of one fixed kind to the caller's builder; it throws if the
        // next token is of another kind.
        cmd.append(jj_consume_token(82).image);
    }

    /** Appends the remaining arguments to the command and executes it. */
    final public boolean FINISH_COMMAND(Context ctx, StringBuilder cmd, List<String> strings, ResultBlockWriter writer, boolean mustUseDelayedTransaction) throws ParseException, IOException {
        Token arg;
        label_6:
        while (true) {
            // Zero or more argument tokens of one kind are taken. The loop stops at the first
            // token of any other kind, which Start then requires to be end of input.
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk) {
                case 47:
                    break;
                default:
                    jj_la1[23] = jj_gen;
                    break label_6;
            }
            arg = jj_consume_token(47);
            // Tokens are joined with single spaces, so input spacing between arguments is not
            // preserved.
            cmd.append(" ").append(arg.image);
        }
        // The result of execution is what Start, and run, return. The literal table goes along, so
        // "$n" references in cmd stay unresolved here.
        return MQLCmd.execute(ctx, cmd, writer, mustUseDelayedTransaction, strings);
    }

    /** Returns the string literal referenced by the next free variable token ("$n" is the n-th literal). */
    final public String FREEVAR_IN_FCS_CMD(List<String> strings) throws ParseException {
        // Same "$n" rule as COUNT: "$1" is strings.get(0). The index comes only from the token
        // image.
        return strings.get(Integer.parseInt(jj_consume_token(86).image.substring(1)) - 1);
    }

    /**
     * One slot per decision point, holding the jj_gen at which that point last failed to match; -1
     * marks never.
     */
    final private int[] jj_la1 = new int[24];
    /**
     * Three bit tables together hold the accepted kinds per decision point: bit j of jj_la1_0,
     * jj_la1_1 and jj_la1_2 stands for kinds j, 32+j and 64+j.
     */
    static private int[] jj_la1_0;
    static private int[] jj_la1_1;
    static private int[] jj_la1_2;

    static private void jj_la1_0() {
        // Row i pairs with jj_la1[i], so the order of entries must follow the decision-point
        // numbers used in the rules.
        jj_la1_0 = new int[]{0xf3e00000, 0xf3e00000, 0x8000, 0x8008000, 0x8000000, 0x8008000, 0x8008000, 0x8008000, 0x80000000, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,};
    }

    static private void jj_la1_1() {
        jj_la1_1 = new int[]{0xb7, 0x87, 0x40, 0x48, 0x08, 0x48, 0x48, 0x48, 0x07, 0x60000000, 0x30, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x8000,};
    }

    static private void jj_la1_2() {
        jj_la1_2 = new int[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x30000, 0x2000, 0x80000, 0x100000, 0x200000, 0x80, 0x800, 0x1000, 0x100000, 0x200000, 0x80, 0x200000, 0x0,};
    }


    /** Constructor with InputStream. */
    public XMQLParser(InputStream stream) {
        // A null encoding is passed on to SimpleCharStream unchanged.
        this(stream, null);
    }

    /** Constructor with InputStream and supplied encoding */
    public XMQLParser(InputStream stream, String encoding) {
        try {
            // Line and column counting starts at 1, 1, which shows up in token positions and error
            // messages.
            jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1);
        } catch (UnsupportedEncodingException e) {
            // Only the message is kept; the checked exception becomes unchecked, so callers see no
            // throws clause.
            throw new RuntimeException(e.getMessage());
        }
        token_source = new XMQLParserTokenManager(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        // Since jj_gen is never negative, -1 keeps an unused decision point out of error reports.
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    public void ReInit(InputStream stream) {
        ReInit(stream, null);
    }

    public void ReInit(InputStream stream, String encoding) {
        try {
            // Resets the same char stream and then the token manager, so earlier tokens and
            // lookahead are discarded.
            jj_input_stream.ReInit(stream, encoding, 1, 1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        token_source.ReInit(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    /** Constructor. */
    public XMQLParser(Reader stream) {
        // The Reader constructor has no encoding step, so there is nothing to wrap.
        jj_input_stream = new SimpleCharStream(stream, 1, 1);
        token_source = new XMQLParserTokenManager(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    /** Reinitialise. */
    public void ReInit(Reader stream) {
        jj_input_stream.ReInit(stream, 1, 1);
        token_source.ReInit(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    /** Constructor with generated Token Manager. */
    public XMQLParser(XMQLParserTokenManager tm) {
        // No char stream is kept here, so the stream-based ReInit overloads cannot be used on this
        // instance.
        token_source = tm;
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    /** Reinitialise. */
    public void ReInit(XMQLParserTokenManager tm) {
        token_source = tm;
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 24; i++) jj_la1[i] = -1;
    }

    final private Token jj_consume_token(int kind) throws ParseException {
        Token oldToken;
        // A token already peeked is reused; otherwise a new one is fetched and linked after the
        // current one.
        if ((oldToken = token).next != null) token = token.next;
        else token = token.next = token_source.getNextToken();
        jj_ntk = -1;
        // On a match jj_gen advances, which makes earlier jj_la1 stamps stale for error reporting.
        if (token.kind == kind) {
            jj_gen++;
            return token;
        }
        // On a mismatch the position is restored while the peeked token stays linked, and the
        // wanted kind is stored for generateParseException.
        token = oldToken;
        jj_kind = kind;
        throw generateParseException();
    }

    /** Get the next Token. */
    final public Token getNextToken() {
        // Advances without any kind check, unlike jj_consume_token.
        if (token.next != null) token = token.next;
        else token = token.next = token_source.getNextToken();
        jj_ntk = -1;
        jj_gen++;
        return token;
    }

    /** Get the specific Token. */
    final public Token getToken(int index) {
        // Index 0 returns the current token and 1 the next one, fetching and linking missing
        // tokens without moving the position.
        Token t = token;
        for (int i = 0; i < index; i++) {
            if (t.next != null) t = t.next;
            else t = t.next = token_source.getNextToken();
        }
        return t;
    }

    final private int jj_ntk() {
        // Peeks one token ahead and caches its kind in jj_ntk; a fetched token is linked so the
        // next consume reuses it.
        if ((jj_nt = token.next) == null)
            return (jj_ntk = (token.next = token_source.getNextToken()).kind);
        else
            return (jj_ntk = jj_nt.kind);
    }

    /**
     * Rebuilt on each error; each entry is a one-element array holding a single expected kind.
     */
    private Vector jj_expentries = new Vector();
    private int[] jj_expentry;
    /**
     * Kind wanted by the last failed consume, or -1 when none is pending.
     */
    private int jj_kind = -1;

    static {
        // Runs once at class load, so the bit tables exist before any error report reads them.
        jj_la1_0();
        jj_la1_1();
        jj_la1_2();
    }

    /** Generate ParseException. */
    public ParseException generateParseException() {
        jj_expentries.removeAllElements();
        // Sized so that only kinds 0 to 86 can be reported.
        boolean[] la1tokens = new boolean[87];
        // The kind from a failed consume is listed first and then cleared, so it is not reported
        // again.
        if (jj_kind >= 0) {
            la1tokens[jj_kind] = true;
            jj_kind = -1;
        }
        for (int i = 0; i < 24; i++) {
            // Only decision points that failed at the current position contribute; older stamps
            // are ignored.
            if (jj_la1[i] == jj_gen) {
                // Each bit j set in a row adds kind j, 32+j or 64+j, depending on which table it
                // came from.
                for (int j = 0; j < 32; j++) {
                    if ((jj_la1_0[i] & (1 << j)) != 0) {
                        la1tokens[j] = true;
                    }
                    if ((jj_la1_1[i] & (1 << j)) != 0) {
                        la1tokens[32 + j] = true;
                    }
                    if ((jj_la1_2[i] & (1 << j)) != 0) {
                        la1tokens[64 + j] = true;
                    }
                }
            }
        }
        // Kinds are added in ascending order, so the expected list in the exception is sorted by
        // kind.
        for (int i = 0; i < 87; i++) {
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
        // Built from the last consumed token, the expected kinds and the token image names, so the
        // message can show what came before the failure and what was allowed.
        return new ParseException(token, exptokseq, tokenImage);
    }

    /** Enable tracing. */
    final public void enable_tracing() {
    }

    /** Disable tracing. */
    final public void disable_tracing() {
    }

}
