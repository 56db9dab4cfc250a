/*
 * Stand-in for the PLM kernel's matrix.db.MQLCommand: runs MQL text on the in-memory kernel (see README: stubs/).
 */
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {

    private String result = "";
    private String error = "";

    /** Runs the command; false (with the message in {@link #getError()}) when the kernel refuses it. */
    public boolean executeCommand(Context ctx, String command, String... args) throws MatrixException {
        try {
            result = Kernel.get().execute(ctx, command, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public boolean executeCommand(Context ctx, String command, List<String> args) throws MatrixException {
        return executeCommand(ctx, command, args.toArray(new String[0]));
    }

    /**
     * Open and close do nothing in this stub, while the kernel's class opens and closes a command
     * session with them.
     */
    public void open(Context ctx) {
    }

    public void close(Context ctx) {
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    /** Runs the command and gives its output as a stream; a refused command throws. */
    public static Reader runCommandStream(Context ctx, String command, String... args) throws MatrixException {
        return new StringReader(Kernel.get().execute(ctx, command, args));
    }

    /** Runs the command and gives its output without the final line break; a refused command throws. */
    public static String exec(Context ctx, String command, String... args) throws MatrixException {
        String out = Kernel.get().execute(ctx, command, args);
        return out.endsWith("\n") ? out.substring(0, out.length() - 1) : out;
    }

    public static Reader runCommandStream(Context ctx, String command, List<String> args) throws MatrixException {
        return runCommandStream(ctx, command, args.toArray(new String[0]));
    }

    public static String exec(Context ctx, String command, List<String> args) throws MatrixException {
        return exec(ctx, command, args.toArray(new String[0]));
    }
}
