package com.lanvebex.i3dx.appsmodel.matrix;

import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods to execute MQL commands
 */
public class MQLCommand {
    
    private static final Logger logger = LoggerFactory.getLogger(MQLCommand.class);

    /**
     * Execute a MQL command
     * 
     * @param context Matrix context
     * @param command MQL statement
     * @return command output (stdout)
     * @throws MatrixException 
     */
    public static String execute(Context context, MQLStatement command) throws MatrixException {
        // The compiled pattern's source string is what gets sent; the statement's arguments are
        // passed alongside it for the command to inject.
        return execute(context, command.pattern().pattern(), command.arguments());
    }
    
    public static void executeBool(Context context, MQLStatement command) throws MatrixException {
        executeBool(context, command.pattern().pattern(), command.arguments());
    }

    /**
     * Execute an MQL command with a reader for the output
     * 
     * @param context Matrix context
     * @param command MQL statement
     * @return command output (stdout)
     * @throws MatrixException 
     */
    public static Reader executeStreamed(Context context, MQLStatement command) throws MatrixException {
        return executeStreamed(context, command.pattern().pattern(), command.arguments());
    }
    
    /**
     * Execute an MQL command and return a list of ints (counters)
     * 
     * @param context Matrix context
     * @param command MQL statement
     * @return List of values (one per MQL)
     * @throws MatrixException 
     */
    public static List<Integer> executeCount(Context context, MQLStatement command) throws MatrixException {
        return executeCount(context, command.pattern().pattern(), command.arguments());
    }
    
    /**
     * Execute a MQL command
     * 
     * @param context Matrix context
     * @param command MQL Command to execute
     * @param args Arguments to inject in command where necessary
     * @return command output
     * @throws MatrixException 
     */
    public static String execute(Context context, String command, List<String> args) throws MatrixException {
        // A new native command object per call, so error and result state never carry over from an
        // earlier execution.
        matrix.db.MQLCommand matrixcommand = new matrix.db.MQLCommand();
        
        if (logger.isDebugEnabled())
            logger.debug("MQL execute\n{}\nARGS [{}]", command, Util.dump(args));
        
        PCS pcs = new PCS("mql-execute");
        
        pcs.comment("execute");
        pcs.comment(command);
        pcs.comment(Util.dump(args));
        
        // On failure the error text is logged to both the dedicated "mqlerror" logger and this
        // class's logger, but only when it is non-blank; the exception is thrown even with a null
        // or blank error.
        if (!matrixcommand.executeCommand(context, command, args)) {
            String error = matrixcommand.getError();
            if (error != null && !error.trim().isEmpty()) {
                LoggerFactory.getLogger("mqlerror").error(error.trim());
                logger.error("MQLError {}", error.trim());
            }
            throw new MatrixException(error);
        }
        pcs.lap("done").log();
        
        if (logger.isDebugEnabled())
            logger.debug(pcs.toString());
        
        String result = matrixcommand.getResult();
        if (result != null && !result.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("RESULT\n===\n{}\n===", result);
        }
        else
            logger.debug("RESULT is EMPTY");
        
        // Callers never get null: a missing result becomes "", and any other result is trimmed of
        // surrounding whitespace.
        return result != null ? result.trim() : "";
    }
    
    /**
     * Like execute, but the output is only logged and discarded; success is signalled by returning
     * without an exception.
     */
    public static void executeBool(Context context, String command, List<String> args) throws MatrixException {
        PCS pcs = new PCS("mql-execute");
        logger.debug("MQL execute bool\n{}\nARGS [{}]", command, Util.dump(args));
        
        pcs.comment("execute bool");
        pcs.comment(command);
        pcs.comment(Util.dump(args));
        
        // Timing laps split the cost of logging, native object creation and command execution for
        // the performance log.
        pcs.lap("logs");

        matrix.db.MQLCommand matrixcommand = new matrix.db.MQLCommand();
        pcs.lap("MQLCommand");

        logger.debug("MQL execute bool\n{}\nARGS [{}]", command, Util.dump(args));
        if (!matrixcommand.executeCommand(context, command, args))
        {
            String error = matrixcommand.getError();
            if (error != null && ! error.trim().isEmpty()) {
                LoggerFactory.getLogger("mqlerror").error(error.trim());
                logger.error("MQLError {}", error.trim());
            }
            // The timing log is written before the exception so failed runs still appear in the
            // performance trace.
            pcs.lap("MQLError").log();
            throw new MatrixException(error);
        }
        pcs.lap("executeCommand");

        String result = matrixcommand.getResult();
        pcs.lap("done").log();
        if (result != null && !result.isEmpty())
            logger.debug("RESULT\n===\n{}\n===", result);
        else
            logger.debug("RESULT is EMPTY");
    }
    
    /**
     * Execute a MQL command with a reader for the output
     * @param context Matrix context
     * @param command MQL Command to execute
     * @param args Arguments to inject in command where necessary
     * @return command output
     * @throws MatrixException 
     */
    public static Reader executeStreamed(Context context, String command, List<String> args) throws MatrixException {
        if (logger.isDebugEnabled())
            logger.debug("MQL STREAMED\n{}\nARGS [{}]", command, Util.dump(args));
        
        PCS pcs = new PCS("mql-execute-streamed");
        pcs.comment(command);
        pcs.comment(Util.dump(args));
        
        // The reader is handed to the caller unread; closing it is the caller's responsibility.
        Reader reader = matrix.db.MQLCommand.runCommandStream(context, command, args);
        // This lap measures only the call that opens the stream, not reading the output.
        pcs.lap("done").log();
        
        if (logger.isDebugEnabled())
            logger.debug(pcs.toString());
        
        return reader;
    }
    
    /**
     * Execute an MQL command and return a list of ints (counters)
     * 
     * @param context Matrix context
     * @param command MQL Command to execute, one per line
     * @param args Arguments to inject in command where necessary
     * @return List of values (one per MQL)
     * @throws MatrixException 
     */
    public static List<Integer> executeCount(Context context, String command, List<String> args) throws MatrixException, NumberFormatException {
        
        matrix.db.MQLCommand matrixcommand = new matrix.db.MQLCommand();
        logger.debug("MQL execute count\n{}\nARGS [{}]", command, Util.dump(args));
        
        PCS pcs = new PCS("mql-execute");
        
        pcs.comment("execute count");
        pcs.comment(command);
        pcs.comment(Util.dump(args));
        
        if (!matrixcommand.executeCommand(context, command, args)) {
            String error = matrixcommand.getError();
            if (error != null && !error.trim().isEmpty()) {
                LoggerFactory.getLogger("mqlerror").error(error.trim());
                logger.error("MQLError {}", error.trim());
            }
            throw new MatrixException(error);
        }
        pcs.lap("done").log();
        logger.debug(pcs.toString());
        
        List<Integer> count = new ArrayList<>();
        String result = matrixcommand.getResult();
        if (result != null && !result.isEmpty()) {
            logger.debug("RESULT\n===\n{}\n===", result);

            // Splitting on "\n" only, so a "\r" or padding on a line makes parseInt throw
            // NumberFormatException, which escapes to the caller; a trailing newline is dropped by
            // split and adds no entry.
            String[] n = result.split("\n");
            for (String n1 : n)
                count.add(Integer.parseInt(n1));
        }
        else
            logger.debug("RESULT is EMPTY");
        
        // An empty or null result yields an empty list, not an exception.
        return count;
    }
    
}
