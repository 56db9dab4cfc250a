/*
 * Stand-in for the PLM kernel's matrix.util.UUID: new identifiers in the kernel's 32 hex digit form (see README: stubs/).
 */
package matrix.util;

public final class UUID {

    private UUID() {
    }

    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase(java.util.Locale.ROOT);
    }

    public static String getNewUUIDString() {
        return java.util.UUID.randomUUID().toString();
    }
}
