/*
 * Stand-in for the PLM kernel's matrix.db.ClientTask: a message the kernel leaves for the client, such as
 * the text of an MQL notice or warning (see README: stubs/).
 */
package matrix.db;

public class ClientTask {

    private final String reason;
    private final String data;

    ClientTask(String reason, String data) {
        this.reason = reason;
        this.data = data;
    }

    public String getReason() {
        return reason;
    }

    public String getTaskData() {
        return data;
    }
}
