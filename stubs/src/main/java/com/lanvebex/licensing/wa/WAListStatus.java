/* Stand-in for the licence server's list answer: refused, no licences (see WALicenser). */
package com.lanvebex.licensing.wa;

public class WAListStatus {
    public int getRc() {
        return WALicenser.REFUSED;
    }

    public WALicData[] getLicenses() {
        return new WALicData[0];
    }
}
