/* Stand-in for the licence server's release answer: refused, no licence status (see WALicenser). */
package com.lanvebex.licensing.wa;

import java.util.Map;

public class WAReleaseStatus {
    public int getRc() {
        return WALicenser.REFUSED;
    }

    public Map<String, Integer> getAllLicensesStatus() {
        return Map.of();
    }
}
