/*
 * Stand-in for the PLM kernel's matrix.db.Environment: kernel settings, read from the process
 * environment and then from system properties (see README: stubs/).
 */
package matrix.db;

public class Environment {

    public static String getValue(Context ctx, String name) {
        String v = System.getenv(name);
        return v != null ? v : System.getProperty(name, "");
    }
}
