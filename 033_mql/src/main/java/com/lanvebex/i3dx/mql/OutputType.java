package com.lanvebex.i3dx.mql;

/**
 * Only TEXT is accepted by MQLServices; the other constants are rejected when an output stream is
 * given.
 */
public enum OutputType {
	/** Plain text response. */
	TEXT,
	/** TCL formatted response. */
	TCL,
	/** JSON formatted response. */
	JSON
}
