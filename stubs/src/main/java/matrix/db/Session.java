/*
 * Stand-in for the PLM kernel's matrix.db.Session (see README: stubs/): the kernel session of one
 * Context, with its own id; the tenant is the one the i3dx.tenant setting names (none on premise).
 */
package matrix.db;

import java.util.UUID;

public class Session {

    private final String sessionId = UUID.randomUUID().toString();

    public String getSessionId() {
        return sessionId;
    }

    public String getTenant() {
        return System.getProperty("i3dx.tenant");
    }
}
