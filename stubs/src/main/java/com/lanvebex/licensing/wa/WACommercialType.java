/* Stand-in for the licence server's commercial type of a licence. */
package com.lanvebex.licensing.wa;

public enum WACommercialType {
    STANDARD, A2X
}
