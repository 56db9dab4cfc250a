/*
 * Stand-in for the PLM kernel's matrix.db.Policy: a policy named by its name (see README: stubs/).
 */
package matrix.db;

public class Policy {

    private final String name;

    public Policy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The revision of the given orders in the policy's sequence: A, B, C, ... for the majors, ".n" for a minor n. */
    public String getRevisionString(Context context, int majorOrder, int minorOrder) {
        String major = majorOrder < 26 ? String.valueOf((char) ('A' + majorOrder)) : String.valueOf(majorOrder);
        return minorOrder > 0 ? major + "." + minorOrder : major;
    }

    public void close(Context context) {
    }
}
