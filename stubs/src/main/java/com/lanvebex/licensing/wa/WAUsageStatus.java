/* Stand-in for the licence server's usage answer: refused, no usages (see WALicenser). */
package com.lanvebex.licensing.wa;

public class WAUsageStatus {
    public int getRc() {
        return WALicenser.REFUSED;
    }

    public WAUsageData[] getUsages() {
        return new WAUsageData[0];
    }
}
