/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.lanvebex.i3dx.compassmodel.exception;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = -3251593203735028352L;

	public DBException(String msg) {
		super(msg);
	}
}
