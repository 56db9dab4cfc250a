/*
 * Parses one restricted command string and, if it has an allowed shape, runs it and writes the
 * result through a ResultBlockWriter. run builds a fresh parser over the text. Start then picks
 * between the database command rules and the file-ticket rules by the kind of the first token.
 * Each rule consumes its fixed tokens, builds a command text from token images or fixed words, and
 * passes it to MQLCmd.execute or to an FCSTicketServices call. In the file-ticket rules, free
 * values come from the caller's units list, selected by placeholder tokens that carry a 1-based
 * index. The token cursor, the lookahead cache and the failure record are instance state shared by
 * every rule, so one instance handles one parse at a time.
 */
package com.lanvebex.i3dx.mql.parser;

import com.lanvebex.i3dx.mql.cmd.FCSTicketServices;
import com.lanvebex.i3dx.mql.cmd.MQLCmd;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.calnera.fcs.mcs.RefFileInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

public class XMQLParser implements XMQLParserConstants {

    /**
     * Accepts a unit only if the whole value is the word count, one or more whitespace characters,
     * then true, in any letter case and with optional surrounding whitespace. For example "  COUNT
     * true " matches, while "count true x" and "counttrue" do not.
     */
    private static final Pattern COUNT_TRUE_PATTERN = Pattern.compile("\\s*count\\s+true\\s*", Pattern.CASE_INSENSITIVE);

  /**
   * Source of tokens; the rules never read characters directly, only token kinds and images from
   * here.
   */
  public XMQLParserTokenManager token_source;
  SimpleCharStream jj_input_stream;
  /**
   * Last consumed token. Its next link may already hold a token fetched for lookahead, which is
   * reused instead of scanned again.
   */
  public Token token;
  public Token jj_nt;
  /**
   * Cached kind of the token after token, or -1 when it has not been peeked since the last
   * consume.
   */
  private int jj_ntk;
  /**
   * Count of tokens consumed so far. jj_la1 slots stamped with the current value mark the choice
   * points that failed at the present position.
   */
  private int jj_gen;

    /**
     * Uses a new parser for each call, so no lookahead or failure state carries over between
     * commands. Returns whatever the chosen rule's service call returns.
     */
    public static boolean run(Context context, String command, List<String> units, ResultBlockWriter responseBlockWriter) throws IOException, ParseException {
        return new XMQLParser(new StringReader(command)).Start(context, units, responseBlockWriter);
    }

    /**
     * Top rule. It dispatches on the kind of the first token without consuming it, so the chosen
     * rule consumes that token itself.
     */
    final public boolean Start(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        boolean result;
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 42:
                result = CRUD_COMMAND(context, units, responseBlockWriter);
                break;
            case 39:
            case 40:
                result = FCS_COMMAND(context, units, responseBlockWriter);
                break;
            default:
                // Stamping slot 0 with the current generation lets generateParseException list the
                // kinds this switch accepts. Because the request for kind -1 fails here, jj_kind
                // becomes -1 and only the stamped slots feed the message.
                jj_la1[0] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        // The command must be followed by a token of kind 0. Any other token left after a complete
        // command raises ParseException, even though the service call has already run by then.
        jj_consume_token(0);
        return result;
    }

    /**
     * Second-level dispatch for database commands. Kinds 33 to 36 share one rule that keeps
     * whichever of the four it sees; every other kind maps to its own rule.
     */
    final public boolean CRUD_COMMAND(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        boolean result;
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 30:
                result = ADD(context, units, responseBlockWriter);
                break;
            case 23:
                result = QUERY(context, units, responseBlockWriter);
                break;
            case 21:
                result = EXPAND(context, units, responseBlockWriter);
                break;
            case 24:
                result = PRINT(context, units, responseBlockWriter);
                break;
            case 31:
                result = MODIFY(context, units, responseBlockWriter);
                break;
            case 25:
                result = LIST(context, units, responseBlockWriter);
                break;
            case 32:
                result = DELETE(context, units, responseBlockWriter);
                break;
            case 26:
                result = COUNT(context, units, responseBlockWriter);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
                result = MANAGE_BUS_LIFE_CYCLE(context, units, responseBlockWriter);
                break;
            case 22:
                result = TEMP_QUERY_BUS(context, units, responseBlockWriter);
                break;
            case 37:
                result = CHECK(context, units, responseBlockWriter);
                break;
            case 42:
                result = EXECUTE_PROGRAM(context, units, responseBlockWriter);
                break;
            default:
                jj_la1[1] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return result;
    }

    /**
     * Builds a two-token command from the images of kind 21 and then kind 15 or 41. It allows no
     * extra parameter.
     */
    final public boolean EXPAND(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(21).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 15:
                t1 = jj_consume_token(15);
                break;
            case 41:
                t1 = jj_consume_token(41);
                break;
            default:
                jj_la1[2] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * Accepts kind 42 followed by exactly one kind 43. It is executed with an extra parameter
     * allowed, unlike the other read rules.
     */
    final public boolean EXECUTE_PROGRAM(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(42).image);
        t1 = jj_consume_token(43);
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, true);
    }

    /**
     * Accepts kind 24 followed by any one of nine kinds, keeping both images joined by a single
     * space.
     */
    final public boolean PRINT(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(24).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 15:
                t1 = jj_consume_token(15);
                break;
            case 16:
                t1 = jj_consume_token(16);
                break;
            case 17:
                t1 = jj_consume_token(17);
                break;
            case 18:
                t1 = jj_consume_token(18);
                break;
            case 19:
                t1 = jj_consume_token(19);
                break;
            case 28:
                t1 = jj_consume_token(28);
                break;
            case 29:
                t1 = jj_consume_token(29);
                break;
            case 38:
                t1 = jj_consume_token(38);
                break;
            case 41:
                t1 = jj_consume_token(41);
                break;
            default:
                jj_la1[3] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * Accepts kind 25 followed by kind 19 or 29 only.
     */
    final public boolean LIST(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(25).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 19:
                t1 = jj_consume_token(19);
                break;
            case 29:
                t1 = jj_consume_token(29);
                break;
            default:
                jj_la1[4] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * The three tokens must appear in this order, but the command text is fixed words rather than
     * their images. The text sent on is therefore the same however the tokens were spelled.
     */
    final public boolean TEMP_QUERY_BUS(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        jj_consume_token(22);
        jj_consume_token(23);
        jj_consume_token(15);
        commandBuilder.append("temp query bus");
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * Accepts kinds 26 and 27 followed by a placeholder of kind 61. The placeholder's unit must
     * match COUNT_TRUE_PATTERN before anything runs.
     */
    final public boolean COUNT(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        String value;
        int unitIndex;
        jj_consume_token(26);
        jj_consume_token(27);
        t1 = jj_consume_token(61);
        // Drops the image's first character and reads the rest as a 1-based index. With "3" after
        // the first character, the index is 2, the third unit. A zero gives -1, which List.get
        // rejects with IndexOutOfBoundsException, and non-digits make parseInt throw
        // NumberFormatException.
        unitIndex = Integer.parseInt(t1.image.substring(1)) - 1;
        value = units.get(unitIndex);
        if(!COUNT_TRUE_PATTERN.matcher(value).matches()) {
            throw new ParseException("Forbidden expression");
        }
        // Appends the placeholder image, not the checked unit value. The value is reached only
        // through the units list passed on to execution.
        commandBuilder.append("eval expr ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * Maps each of three second tokens to a fixed command text instead of its image.
     */
    final public boolean QUERY(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        jj_consume_token(23);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 38:
                jj_consume_token(38);
                commandBuilder.append("query path");
                break;
            case 28:
                jj_consume_token(28);
                commandBuilder.append("query connection");
                break;
            case 44:
                jj_consume_token(44);
                commandBuilder.append("query flattablerow");
                break;
            default:
                jj_la1[5] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * Accepts kind 30 followed by kind 15, 28, 38 or 41, and is executed with an extra parameter
     * allowed.
     */
    final public boolean ADD(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        Token t1;
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(jj_consume_token(30).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 15:
                t1 = jj_consume_token(15);
                commandBuilder.append(" ").append(t1.image);
                break;
            case 28:
                t1 = jj_consume_token(28);
                commandBuilder.append(" ").append(t1.image);
                break;
            case 38:
                t1 = jj_consume_token(38);
                commandBuilder.append(" ").append(t1.image);
                break;
            case 41:
                t1 = jj_consume_token(41);
                commandBuilder.append(" ").append(t1.image);
                break;
            default:
                jj_la1[6] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, true);
    }

    /**
     * Same token choices as ADD after kind 31, also executed with an extra parameter allowed.
     */
    final public boolean MODIFY(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(31).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 15:
                t1 = jj_consume_token(15);
                break;
            case 28:
                t1 = jj_consume_token(28);
                break;
            case 38:
                t1 = jj_consume_token(38);
                break;
            case 41:
                t1 = jj_consume_token(41);
                break;
            default:
                jj_la1[7] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, true);
    }

    /**
     * Same token choices as ADD and MODIFY after kind 32, executed with an extra parameter
     * allowed.
     */
    final public boolean DELETE(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(32).image);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 15:
                t1 = jj_consume_token(15);
                break;
            case 28:
                t1 = jj_consume_token(28);
                break;
            case 38:
                t1 = jj_consume_token(38);
                break;
            case 41:
                t1 = jj_consume_token(41);
                break;
            default:
                jj_la1[8] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, true);
    }

    /**
     * Accepts kind 37 followed by exactly kind 15, with no extra parameter allowed.
     */
    final public boolean CHECK(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        commandBuilder.append(jj_consume_token(37).image);
        t1 = jj_consume_token(15);
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, false);
    }

    /**
     * The leading token is one of kinds 33 to 36, and its own image starts the command. Kind 15
     * must follow.
     */
    final public boolean MANAGE_BUS_LIFE_CYCLE(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        StringBuilder commandBuilder = new StringBuilder();
        Token t1;
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 33:
                commandBuilder.append(jj_consume_token(33).image);
                break;
            case 34:
                commandBuilder.append(jj_consume_token(34).image);
                break;
            case 35:
                commandBuilder.append(jj_consume_token(35).image);
                break;
            case 36:
                commandBuilder.append(jj_consume_token(36).image);
                break;
            default:
                jj_la1[9] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        t1 = jj_consume_token(15);
        commandBuilder.append(" ").append(t1.image);
        return FINISH_COMMAND(context, commandBuilder, units, responseBlockWriter, true);
    }

    /**
     * Kind 39 is consumed here, but its image is not kept. The next token is only peeked, and it
     * picks between the checkout and check-in sub-rules, which consume it themselves. Kind 40 goes
     * to CHECKIN without being consumed here.
     */
    final public boolean FCS_COMMAND(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        boolean result;
        StringBuilder commandBuilder = new StringBuilder();
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 39:
                jj_consume_token(39);
                switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                    case 68:
                        result = GET_CHECKOUT_TICKET(context, units, responseBlockWriter);
                        break;
                    case 67:
                        result = GET_CHECKIN(context, units, responseBlockWriter);
                        break;
                    default:
                        jj_la1[10] = jj_gen;
                        jj_consume_token(-1);
                        throw new ParseException();
                }
                break;
            case 40:
                result = CHECKIN(context, units, responseBlockWriter);
                break;
            default:
                jj_la1[11] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return result;
    }

    /**
     * Consumes kind 67 and peeks at the next kind. Kind 74 leads to the ticket request and kind 93
     * to the file-reference request.
     */
    final public boolean GET_CHECKIN(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        boolean result;
        jj_consume_token(67);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 74:
                result = GET_CHECKIN_TICKET(context, units, responseBlockWriter);
                break;
            case 93:
                result = GET_CHECKIN_FILEREF(context, units, responseBlockWriter);
                break;
            default:
                jj_la1[12] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return result;
    }

    /**
     * Parses a checkout ticket request. After kinds 68 and 74, kind 86 or 87 sets forFormula to
     * true or false, and kind 75 introduces the pid unit. One or more store blocks follow, each
     * starting with kind 83.
     */
    final public boolean GET_CHECKOUT_TICKET(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        ArrayList<String> storeNames = new ArrayList<>();
        ArrayList<ArrayList<BusinessObjectProxy>> storeBopLists = new ArrayList<>();
        int exportTypes = 0;
        // Stays a newline: no token in this rule changes it.
        String listSeparator = "\n";
        String fieldSeparator = " ";
        boolean headerOnlyInResponse = false;
        jj_consume_token(68);
        jj_consume_token(74);
        boolean forFormula;
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 86:
                jj_consume_token(86);
                forFormula = true;
                break;
            case 87:
                jj_consume_token(87);
                forFormula = false;
                break;
            default:
                jj_la1[13] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        jj_consume_token(75);
        String pid = FREEVAR_IN_FCS_CMD(units);
        // Runs one STORE_BOPS per pass and loops again while the next kind is 83. Otherwise the
        // optional tail is read in the fixed order 89, 90, 91, and each item may appear at most
        // once.
        while (true) {
            STORE_BOPS(storeNames, storeBopLists, units);
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 83:
                    ;
                    break;
                default:
                    jj_la1[14] = jj_gen;
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 89:
                            jj_consume_token(89);
                            // A kind-89 tail replaces the pid read after kind 75. If no kind-89
                            // tail is given, the first pid stands.
                            pid = FREEVAR_IN_FCS_CMD(units);
                            break;
                        default:
                            jj_la1[15] = jj_gen;
                            ;
                    }
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 90:
                            jj_consume_token(90);
                            fieldSeparator = FREEVAR_IN_FCS_CMD(units);
                            break;
                        default:
                            jj_la1[16] = jj_gen;
                            ;
                    }
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 91:
                            jj_consume_token(91);
                            headerOnlyInResponse = true;
                            break;
                        default:
                            jj_la1[17] = jj_gen;
                            ;
                    }
                    // storeNames and storeBopLists are parallel lists: entry i of each comes from
                    // the i-th store block.
                    return FCSTicketServices.getCheckOutTicket(context, responseBlockWriter, forFormula, pid, storeNames, storeBopLists, listSeparator, fieldSeparator, headerOnlyInResponse);
            }
        }
    }

    /**
     * Reads one store block: kind 83, the store name unit, and then one or more business object
     * entries, each beginning with kind 77.
     */
    final public void STORE_BOPS(ArrayList<String> storeNames, ArrayList<ArrayList<BusinessObjectProxy>> storeBopLists, List<String> units) throws ParseException {
        ArrayList<BusinessObjectProxy> storeBopList = new ArrayList<>();
        jj_consume_token(83);
        STORE(storeNames, units);
        // BOP consumes the kind-77 token itself, so this loop only peeks at it to decide whether
        // another entry follows.
        while (true) {
            BOP(storeBopList, units);
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 77:
                    ;
                    break;
                default:
                    jj_la1[18] = jj_gen;
                    // The entry list is added only after the last entry. The store name was added
                    // earlier by STORE, which keeps both lists the same length once the block
                    // succeeds.
                    storeBopLists.add(storeBopList);
        return;
            }
        }
    }

    /**
     * Reads one placeholder and appends its unit to storeNames, keeping block order.
     */
    final public void STORE(ArrayList<String> storeNames, List<String> units) throws ParseException {
        String name = FREEVAR_IN_FCS_CMD(units);
        storeNames.add(name);
    }

    /**
     * Reads one business object entry in a fixed order: kind 77, then type after 78, name after 79
     * and revision after 80. An optional correlation id after 81 and an optional path after 82
     * come last, in that order.
     */
    final public void BOP(ArrayList<BusinessObjectProxy> storeBopList, List<String> units) throws ParseException {
        String corelationId = null;
        String path = null;
        jj_consume_token(77);
        jj_consume_token(78);
        String type = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(79);
        String name = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(80);
        String revision = FREEVAR_IN_FCS_CMD(units);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 81:
                jj_consume_token(81);
                corelationId = FREEVAR_IN_FCS_CMD(units);
                break;
            default:
                jj_la1[19] = jj_gen;
                ;
        }
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 82:
                jj_consume_token(82);
                path = FREEVAR_IN_FCS_CMD(units);
                break;
            default:
                jj_la1[20] = jj_gen;
                ;
        }
        BusinessObjectProxy bop = new BusinessObjectProxy(type, name, revision);
        // The setters run only for parts that were present, so an absent correlation id or path is
        // never set on the proxy.
        if (corelationId != null) {
            bop.setCorelationID(corelationId);
        }
        if (path != null) {
            bop.setPath(path);
        }
        storeBopList.add(bop);
    }

    /**
     * Parses a check-in ticket request with a single store. The store name follows kind 83, the
     * ticket bin id follows 75, and the size limit follows 84. An optional field separator comes
     * after 90, and an optional header-only flag is set by 91.
     */
    final public boolean GET_CHECKIN_TICKET(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        String fieldSeparator = " ";
        boolean headerOnlyInResponse = false;
        jj_consume_token(74);
        jj_consume_token(83);
        String storeName = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(75);
        String ticketBinId = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(84);
        // The unit must hold a plain decimal int; anything else makes parseInt throw
        // NumberFormatException instead of ParseException.
        int maxKbSize = Integer.parseInt(FREEVAR_IN_FCS_CMD(units));
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 90:
                jj_consume_token(90);
                fieldSeparator = FREEVAR_IN_FCS_CMD(units);
                break;
            default:
                jj_la1[21] = jj_gen;
                ;
        }
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 91:
                jj_consume_token(91);
                headerOnlyInResponse = true;
                break;
            default:
                jj_la1[22] = jj_gen;
                ;
        }
        return FCSTicketServices.getPreCheckInTicket(context, responseBlockWriter, ticketBinId, storeName, maxKbSize, fieldSeparator, headerOnlyInResponse);
    }

    /**
     * Reads one store block for a file-reference check-in. It takes kind 83 and the store name, an
     * optional string after kind 94 that defaults to an empty string, and then one or more file
     * entries starting with kind 95.
     */
    final public void STORE_FILEREF(ArrayList<String> storeNames, ArrayList<String> nlsStrings, ArrayList<ArrayList<RefFileInfo>> storeRefLists, List<String> units) throws ParseException {
        ArrayList<RefFileInfo> fileEntryList;
        String nlsString = "";
        fileEntryList = new ArrayList<>();
        jj_consume_token(83);
        STORE(storeNames, units);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 94:
                jj_consume_token(94);
                nlsString = FREEVAR_IN_FCS_CMD(units);
                break;
            default:
                jj_la1[23] = jj_gen;
                ;
        }
        while (true) {
            REFFILEINFO(fileEntryList, units);
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 95:
                    ;
                    break;
                default:
                    jj_la1[24] = jj_gen;
                    // nlsStrings and storeRefLists are appended together after the last entry, so
                    // they stay index-aligned with storeNames.
                    nlsStrings.add(nlsString);
                    storeRefLists.add(fileEntryList);
                    return;
            }
        }
    }

    /**
     * Reads one file entry. Kind 95 introduces the path, kind 81 an optional format, kind 79 the
     * type and kind 80 the file path. Kinds 79, 80 and 81 are the same ones BOP uses for name,
     * revision and correlation id.
     */
    final public void REFFILEINFO(ArrayList<RefFileInfo> fileEntryList, List<String> units) throws ParseException {
        String format = null;
        String checksum = null;
        jj_consume_token(95);
        String path = FREEVAR_IN_FCS_CMD(units);
        switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
            case 81:
                jj_consume_token(81);
                format = FREEVAR_IN_FCS_CMD(units);
                break;
            default:
                jj_la1[25] = jj_gen;
                ;
        }
        jj_consume_token(79);
        String type = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(80);
        String filePath = FREEVAR_IN_FCS_CMD(units);
        // A missing format is passed on as an empty string rather than null.
        if (format == null) {
            format = "";
        }
        // The constructor's argument order is path, format, filePath, type, which differs from the
        // parse order, where type comes before filePath.
        fileEntryList.add(new RefFileInfo(path, format, filePath, type));
    }

    /**
     * Parses a file-reference check-in request: kind 93, the ticket id after kind 75, and one or
     * more store blocks. An optional field separator after 90 and a header-only flag from 91
     * follow the blocks, in that order.
     */
    final public boolean GET_CHECKIN_FILEREF(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        ArrayList<String> storeNames;
        ArrayList<String> nlsStrings;
        ArrayList<ArrayList<RefFileInfo>> fileEntryLists;
        storeNames = new ArrayList<>();
        nlsStrings = new ArrayList<>();
        fileEntryLists = new ArrayList<>();
        String fieldSeparator = " ";
        boolean headerOnlyInResponse = false;
        jj_consume_token(93);
        jj_consume_token(75);
        String ticketId = FREEVAR_IN_FCS_CMD(units);
        while (true) {
            STORE_FILEREF(storeNames, nlsStrings, fileEntryLists, units);
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 83:
                    ;
                    break;
                default:
                    jj_la1[26] = jj_gen;
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 90:
                            jj_consume_token(90);
                            fieldSeparator = FREEVAR_IN_FCS_CMD(units);
                            break;
                        default:
                            jj_la1[27] = jj_gen;
                            ;
                    }
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 91:
                            jj_consume_token(91);
                            headerOnlyInResponse = true;
                            break;
                        default:
                            jj_la1[28] = jj_gen;
                            ;
                    }
                    return FCSTicketServices.getCheckInFileRef(context, responseBlockWriter, ticketId, storeNames, nlsStrings, fileEntryLists, fieldSeparator, headerOnlyInResponse);
            }
        }
    }

    /**
     * Parses a direct check-in to one store. Kind 40 comes first, then the store name after 83 and
     * the pid after 85, then one or more business object entries. Only an optional kind 91 may
     * follow, and it sets the header-only flag; there is no field separator option.
     */
    final public boolean CHECKIN(Context context, List<String> units, ResultBlockWriter responseBlockWriter) throws ParseException, IOException {
        ArrayList<BusinessObjectProxy> bopList = new ArrayList<>();
        boolean headerOnlyInResponse = false;
        jj_consume_token(40);
        jj_consume_token(83);
        String storeName = FREEVAR_IN_FCS_CMD(units);
        jj_consume_token(85);
        String pid = FREEVAR_IN_FCS_CMD(units);
        while (true) {
            BOP(bopList, units);
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 77:
                    ;
                    break;
                default:
                    jj_la1[29] = jj_gen;
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 91:
                            jj_consume_token(91);
                            headerOnlyInResponse = true;
                            break;
                        default:
                            jj_la1[30] = jj_gen;
                            ;
                    }
        return FCSTicketServices.checkIn(context, responseBlockWriter, storeName, pid, bopList, headerOnlyInResponse);
            }
        }
    }

    /**
     * Appends the image of a single kind-88 token to the given builder.
     */
    final public void PIDVALUE(StringBuilder commandBuilder) throws ParseException {
        Token t1;
        t1 = jj_consume_token(88);
        commandBuilder.append(t1.image);
    }

    /**
     * Executes a database command after reading any number of trailing option tokens of kinds 51,
     * 52 and 53. Each option's image is appended to the command text. Kind 51 selects TCL output,
     * 52 selects JSON and 53 leaves the type unchanged; the last 51 or 52 wins, so 51 followed by
     * 52 gives JSON. With no options the type stays PLAIN_TEXT.
     */
    final public boolean FINISH_COMMAND(Context context, StringBuilder commandBuilder, List<String> units, ResultBlockWriter responseBlockWriter, boolean oneMoreParamAllowed) throws ParseException, IOException {
        Token t1;
        ResponseWriter.Type responseType = ResponseWriter.Type.PLAIN_TEXT;
        label_4:
        while (true) {
            switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                case 51:
                case 52:
                case 53:
                    ;
                    switch (jj_ntk==-1 ? jj_ntk_f() : jj_ntk) {
                        case 51:
                            t1 = jj_consume_token(51);
                            responseType = ResponseWriter.Type.TCL;
                            break;
                        case 52:
                            t1 = jj_consume_token(52);
                            responseType = ResponseWriter.Type.JSON;
                            break;
                        case 53:
                            t1 = jj_consume_token(53);
                            break;
                        default:
                            jj_la1[32] = jj_gen;
                            jj_consume_token(-1);
                            throw new ParseException();
                    }
        commandBuilder.append(" ").append(t1.image);
                    continue label_4;
                default:
                    jj_la1[31] = jj_gen;
                    ;
            }
            break label_4;
        }
        return MQLCmd.execute(context, commandBuilder, responseBlockWriter, oneMoreParamAllowed, units, responseType);
    }

    /**
     * Reads one placeholder of kind 92 and returns the unit it points to, using the same rule as
     * COUNT. The image's first character is dropped and the rest is a 1-based index, so "2" after
     * the first character yields units.get(1).
     */
    final public String FREEVAR_IN_FCS_CMD(List<String> units) throws ParseException {
        Token t1;
        int unitIndex;
        t1 = jj_consume_token(92);
        unitIndex = Integer.parseInt(t1.image.substring(1)) - 1;
        return units.get(unitIndex);
    }

  /**
   * One slot per choice point, numbered 0 to 32 in the rules above. A slot holds the jj_gen value
   * at which that choice last failed to match.
   */
  private final int[] jj_la1 = new int[33];
  /**
   * For each choice point, a bit mask over token kinds 0 to 31; jj_la1_1 covers kinds 32 to 63 and
   * jj_la1_2 covers kinds 64 to 95. For example, bit 3 of jj_la1_1 stands for kind 35.
   */
  private static int[] jj_la1_0;
  private static int[] jj_la1_1;
  private static int[] jj_la1_2;
  static {
    jj_la1_init_0();
    jj_la1_init_1();
    jj_la1_init_2();
  }
  private static void jj_la1_init_0() {
    jj_la1_0 = new int[] {0xc7e00000,0xc7e00000,0x8000,0x300f8000,0x20080000,0x10000000,0x10008000,0x10008000,0x10008000,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,};
  }
  private static void jj_la1_init_1() {
    jj_la1_1 = new int[] {0x5bf,0x43f,0x200,0x240,0x0,0x1040,0x240,0x240,0x240,0x1e,0x0,0x180,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x380000,0x380000,};
  }
  private static void jj_la1_init_2() {
    jj_la1_2 = new int[] {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x18,0x0,0x20000400,0xc00000,0x80000,0x2000000,0x4000000,0x8000000,0x2000,0x20000,0x40000,0x4000000,0x8000000,0x40000000,0x80000000,0x20000,0x80000,0x4000000,0x8000000,0x2000,0x8000000,0x0,0x0,};
  }

  public XMQLParser(java.io.InputStream stream) {
     this(stream, null);
  }
  public XMQLParser(java.io.InputStream stream, String encoding) {
    // An unsupported encoding becomes a RuntimeException that carries only the original message.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source = new XMQLParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Setting every slot to -1 keeps it from matching jj_gen, which starts at 0, so no stale
    // choice point shows up in the first error.
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  public void ReInit(java.io.InputStream stream) {
     ReInit(stream, null);
  }
  public void ReInit(java.io.InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e.getMessage()); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  public XMQLParser(java.io.Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new XMQLParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  public void ReInit(java.io.Reader stream) {
    // Builds the stream and token manager when they are absent, as after the token-manager
    // constructor, and otherwise resets the existing ones to the new reader.
    if (jj_input_stream == null) {
       jj_input_stream = new SimpleCharStream(stream, 1, 1);
    } else {
       jj_input_stream.ReInit(stream, 1, 1);
    }
    if (token_source == null) {
 token_source = new XMQLParserTokenManager(jj_input_stream);
    }

    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /**
   * Leaves jj_input_stream unset, because the supplied token manager brings its own input.
   */
  public XMQLParser(XMQLParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  public void ReInit(XMQLParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 33; i++) jj_la1[i] = -1;
  }

  /**
   * Advances to the next token, reusing one already fetched by lookahead if present, and returns
   * it if its kind matches. On a mismatch the cursor is put back, so the position does not move,
   * and the requested kind is kept for the error message.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      // A successful match starts a new generation, which makes every earlier failure stamp in
      // jj_la1 stale.
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

/** Get the next Token. */
  public final Token getNextToken() {
    // Advances by one token without checking its kind, and still clears the lookahead cache and
    // bumps the generation.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

/** Get the specific Token. */
  public final Token getToken(int index) {
    // Looks index tokens ahead without moving token: index 0 returns the current token. Tokens it
    // has to fetch are linked into the chain, so later consumes reuse them.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  private int jj_ntk_f() {
    // Peeks at the next token's kind. If it is not fetched yet, it is scanned and linked after
    // token, so the following jj_consume_token takes the same token rather than scanning again.
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  /**
   * Holds one single-element array per expected kind. It is rebuilt on each call to
   * generateParseException.
   */
  private java.util.List jj_expentries = new java.util.ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

   private boolean trace_enabled;

/** Generate ParseException. */
  public ParseException generateParseException() {
    // Collects the expected kinds into a 96-slot flag array: the failed kind from
    // jj_consume_token, if any, plus every mask bit of each choice point stamped with the current
    // generation. Each set flag becomes one entry, and the ParseException is built from the
    // current token and these entries.
    jj_expentries.clear();
    boolean[] la1tokens = new boolean[96];
    if (jj_kind >= 0) {
      // Resetting jj_kind right after use means a later error made through the kind -1 path does
      // not report this kind again.
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 33; i++) {
      // Only choice points that failed since the last consumed token count. For example, if
      // QUERY's switch failed at the current generation, slot 5 qualifies and its three masks are
      // expanded.
      if (jj_la1[i] == jj_gen) {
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
        }
      }
    }
    for (int i = 0; i < 96; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.get(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  final public boolean trace_enabled() {
    return trace_enabled;
  }

  final public void enable_tracing() {
  }

  final public void disable_tracing() {
  }

}
