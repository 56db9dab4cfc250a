/*
 * Stand-in for the PLM kernel's access mask matrix.db.Access: the set of granted access bits
 * (read = 0, modify = 1, ... as the kernel numbers them) (see README: stubs/).
 */
package matrix.db;

import java.util.BitSet;

public class Access {

    private final BitSet granted = new BitSet();

    public Access(boolean all) {
        if (all) {
            granted.set(0, 64);
        }
    }

    public boolean has(int bit) {
        return granted.get(bit);
    }
}
