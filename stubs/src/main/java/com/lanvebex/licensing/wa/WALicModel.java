/* Stand-in for the licence server's licence models. */
package com.lanvebex.licensing.wa;

public enum WALicModel {
    CONCURRENT_USER, NAMED_USER, TOKEN, CREDIT
}
