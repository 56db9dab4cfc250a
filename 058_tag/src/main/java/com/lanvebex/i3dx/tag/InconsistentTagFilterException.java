/*
 * Checked exception that TagFilter setters throw on conflicting or invalid settings.
 */
package com.lanvebex.i3dx.tag;

public class InconsistentTagFilterException extends Exception {
	private static final long serialVersionUID = 1L;
	
	InconsistentTagFilterException(String message) {
		super(message);
	}
}
