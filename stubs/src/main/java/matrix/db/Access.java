/*
 * Stand-in for the PLM kernel's access mask matrix.db.Access: the set of granted access bits
 * (read = 0, modify = 1, ... as the kernel numbers them) (see README: stubs/).
 */
package matrix.db;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public class Access {

    /** The access names by their bit, as the kernel numbers them. */
    static final List<String> NAMES = List.of("read", "modify", "delete", "checkout", "checkin", "lock", "unlock",
            "grant", "revoke", "changeowner", "create", "promote", "demote", "enable", "disable", "override", "schedule",
            "revise", "changevault", "changename", "changepolicy", "changetype", "fromconnect", "toconnect",
            "fromdisconnect", "todisconnect", "freeze", "thaw", "execute", "modifyform", "viewform", "show",
            "majorrevise", "approve", "reject", "ignore", "reserve", "unreserve", "changesov");

    private final BitSet granted = new BitSet();

    public Access(boolean all) {
        if (all) {
            granted.set(0, 64);
        }
    }

    /** The accesses of these names. */
    Access(Collection<String> names) {
        names.forEach(n -> granted.set(NAMES.indexOf(n)));
    }

    public boolean has(int bit) {
        return granted.get(bit);
    }

    /** Whether the access of that name is granted. */
    boolean has(String name) {
        return NAMES.contains(name) && granted.get(NAMES.indexOf(name));
    }
}
