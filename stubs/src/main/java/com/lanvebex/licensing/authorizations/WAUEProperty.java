/* Stand-in for the packaging catalogue's user experience properties. */
package com.lanvebex.licensing.authorizations;

public enum WAUEProperty {
    TYPE_AGGREGATE
}
