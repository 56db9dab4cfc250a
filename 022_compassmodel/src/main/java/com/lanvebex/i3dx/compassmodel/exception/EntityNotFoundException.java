/*
 * Unchecked exception built from a message alone, so it needs no throws clause.
 */
package com.lanvebex.i3dx.compassmodel.exception;

public class EntityNotFoundException extends RuntimeException {

	
	private static final long serialVersionUID = -7593008402124130139L;

	public EntityNotFoundException(String msg) {
		super(msg);
	}

}
