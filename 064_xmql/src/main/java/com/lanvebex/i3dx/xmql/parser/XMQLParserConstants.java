package com.lanvebex.i3dx.xmql.parser;

/**
 * Token literal values and constants.
 */
public interface XMQLParserConstants {

    /** End of File. */
    int EOF = 0;
    /** RegularExpression Id. */
    int START = 6;
    /** RegularExpression Id. */
    int READ = 7;
    /** RegularExpression Id. */
    int WRITE = 8;
    /** RegularExpression Id. */
    int TRIGGERSOFF = 9;
    /** RegularExpression Id. */
    int HISTORYOFF = 10;
    /** RegularExpression Id. */
    int ABORT = 11;
    /** RegularExpression Id. */
    int COMMIT = 12;
    /** RegularExpression Id. */
    int TRANSACTION = 13;
    /** RegularExpression Id. */
    int ENDCMD = 14;
    /** RegularExpression Id. */
    int BUS = 15;
    /** RegularExpression Id. */
    int TYPE = 16;
    /** RegularExpression Id. */
    int REL = 17;
    /** RegularExpression Id. */
    int PATHTYPE = 18;
    /** RegularExpression Id. */
    int POLICY = 19;
    /** RegularExpression Id. */
    int PERSON = 20;
    /** RegularExpression Id. */
    int EXPAND = 21;
    /** RegularExpression Id. */
    int TEMP = 22;
    /** RegularExpression Id. */
    int QUERY = 23;
    /** RegularExpression Id. */
    int PRINT = 24;
    /** RegularExpression Id. */
    int EVAL = 25;
    /** RegularExpression Id. */
    int EXPR = 26;
    /** RegularExpression Id. */
    int CONNECTION = 27;
    /** RegularExpression Id. */
    int ADD = 28;
    /** RegularExpression Id. */
    int MOD = 29;
    /** RegularExpression Id. */
    int DEL = 30;
    /** RegularExpression Id. */
    int APPROVE = 31;
    /** RegularExpression Id. */
    int PROMOTE = 32;
    /** RegularExpression Id. */
    int UNSIGN = 33;
    /** RegularExpression Id. */
    int DEMOTE = 34;
    /** RegularExpression Id. */
    int PATH = 35;
    /** RegularExpression Id. */
    int GET = 36;
    /** RegularExpression Id. */
    int CHECKIN_CMD = 37;
    /** RegularExpression Id. */
    int SET = 38;
    /** RegularExpression Id. */
    int EXECUTE = 39;
    /** RegularExpression Id. */
    int PROGRAM = 40;
    /** RegularExpression Id. */
    int FREEVAR = 41;
    /** RegularExpression Id. */
    int COMMAND_PARAMETER = 47;
    /** RegularExpression Id. */
    int MQL_KW = 48;
    /** RegularExpression Id. */
    int FREEVAR_IN_CMD = 49;
    /** RegularExpression Id. */
    int FREEVAR_IN_EXPR = 55;
    /** RegularExpression Id. */
    int CHECKIN = 61;
    /** RegularExpression Id. */
    int CHECKOUT = 62;
    /** RegularExpression Id. */
    int TICKET = 68;
    /** RegularExpression Id. */
    int MCSURL = 69;
    /** RegularExpression Id. */
    int LIGHT = 70;
    /** RegularExpression Id. */
    int BUSPROXY = 71;
    /** RegularExpression Id. */
    int PHYSICALID = 72;
    /** RegularExpression Id. */
    int FORMAT = 73;
    /** RegularExpression Id. */
    int FILENAME = 74;
    /** RegularExpression Id. */
    int CORRELATIONID = 75;
    /** RegularExpression Id. */
    int FILE_PATH = 76;
    /** RegularExpression Id. */
    int STORE = 77;
    /** RegularExpression Id. */
    int NBURLS = 78;
    /** RegularExpression Id. */
    int RECEIPT = 79;
    /** RegularExpression Id. */
    int ZIP = 80;
    /** RegularExpression Id. */
    int NOZIP = 81;
    /** RegularExpression Id. */
    int PID = 82;
    /** RegularExpression Id. */
    int DUMP = 83;
    /** RegularExpression Id. */
    int RECORDSEP = 84;
    /** RegularExpression Id. */
    int TCL = 85;
    /** RegularExpression Id. */
    int FREEVAR_IN_FCS_CMD = 86;


    /** Lexical state. */
    int DEFAULT = 0;
    /** Lexical state. */
    int IN_CMD = 1;
    /** Lexical state. */
    int IN_EXPR = 2;
    /** Lexical state. */
    int IN_GET_CMD = 3;
    /** Lexical state. */
    int IN_FCS_CMD = 4;

    /** Literal token values. */
    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "\"start\"",
        "\"read\"",
        "\"write\"",
        "\"triggersoff\"",
        "\"historyoff\"",
        "\"abort\"",
        "\"commit\"",
        "<TRANSACTION>",
        "\";\"",
        "<BUS>",
        "<TYPE>",
        "<REL>",
        "<PATHTYPE>",
        "<POLICY>",
        "<PERSON>",
        "\"expand\"",
        "<TEMP>",
        "\"query\"",
        "\"print\"",
        "<EVAL>",
        "<EXPR>",
        "<CONNECTION>",
        "\"add\"",
        "<MOD>",
        "<DEL>",
        "\"approve\"",
        "\"promote\"",
        "\"unsign\"",
        "\"demote\"",
        "\"path\"",
        "\"get\"",
        "\"checkin\"",
        "\"set\"",
        "<EXECUTE>",
        "<PROGRAM>",
        "<FREEVAR>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "<COMMAND_PARAMETER>",
        "<MQL_KW>",
        "<FREEVAR_IN_CMD>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "<FREEVAR_IN_EXPR>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "\"checkin\"",
        "\"checkout\"",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "\"ticket\"",
        "\"mcsurl\"",
        "\"light\"",
        "<BUSPROXY>",
        "<PHYSICALID>",
        "\"format\"",
        "\"filename\"",
        "\"correlationid\"",
        "\"path\"",
        "\"store\"",
        "\"nburls\"",
        "\"receipt\"",
        "\"zip\"",
        "<NOZIP>",
        "<PID>",
        "\"dump\"",
        "\"recordsep\"",
        "\"TCL\"",
        "<FREEVAR_IN_FCS_CMD>",
    };

}
