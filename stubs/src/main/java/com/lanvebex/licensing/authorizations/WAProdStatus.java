/* Stand-in for the packaging catalogue's product answer: refused, no product. */
package com.lanvebex.licensing.authorizations;

import com.lanvebex.licensing.wa.WALicenser;

public class WAProdStatus {
    public int getRc() {
        return WALicenser.REFUSED;
    }

    public WAProdData getProduct() {
        return null;
    }
}
