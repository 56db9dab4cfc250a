/* Stand-in for the packaging catalogue's product list answer: refused, no products. */
package com.lanvebex.licensing.authorizations;

import com.lanvebex.licensing.wa.WALicenser;

public class WAProdListStatus {
    public int getRc() {
        return WALicenser.REFUSED;
    }

    public WAProdData[] getProducts() {
        return new WAProdData[0];
    }
}
