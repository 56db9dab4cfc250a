/*
 * Stand-in for the PLM kernel's matrix.db.TicketWrapper: a file-server ticket and the URL it is sent to
 * (see README: stubs/). The URL comes from the setting fcs.url (default: this machine).
 */
package matrix.db;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import matrix.util.MatrixException;

public class TicketWrapper {

    private final String exportString;
    private final String actionURL;

    public TicketWrapper(String exportString, String actionURL) {
        this.exportString = exportString;
        this.actionURL = actionURL;
    }

    /** A ticket for the given action on the given files; each object must exist. */
    public static TicketWrapper of(Context ctx, String action, List<BusinessObjectProxy> files) throws MatrixException {
        StringBuilder b = new StringBuilder(action);
        for (BusinessObjectProxy p : files) {
            p.object().open(ctx);
            b.append('\n').append(p.describe());
        }
        return new TicketWrapper(Base64.getEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8)),
                Environment.getValue(ctx, "fcs.url").isEmpty() ? "http://localhost:8080/fcs/" + action
                        : Environment.getValue(ctx, "fcs.url") + "/" + action);
    }

    public String getExportString() {
        return exportString;
    }

    public String getActionURL() {
        return actionURL;
    }
}
