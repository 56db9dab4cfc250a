/*
 * Unchecked exception holding just a message string, so methods can throw it without declaring it.
 */
package com.lanvebex.i3dx.compassmodel.exception;

public class DataCorruptedException extends RuntimeException {
	private static final long serialVersionUID = 7989114011020077236L;

	public DataCorruptedException(String message) {
		super(message);
	}
}
