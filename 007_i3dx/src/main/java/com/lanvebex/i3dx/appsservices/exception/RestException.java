package com.lanvebex.i3dx.appsservices.exception;

/**
 * RestException is sent in order to assign result (error or success) when an REST request is completed.
 */
public class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * List of errors on rest request 
	 */
	public enum errorRest {
		None			// No Error
		, BadRequest 	// When request is not correct
		, Forbidden 	// When request is not authorized
		, Error 		// Other Error
		, Success 		// Success
	};

	private errorRest _errorRest;
	
	/**
	 * @param errorMessage message of the error
	 * @param errorRest error type
	 */
	public RestException(final String errorMessage, final errorRest errorRest) {
		// The message is prefixed with the enum name, so getMessage() reads like "BadRequest :
		// text" and never holds the bare message.
		super(errorRest + " : " + errorMessage);
		_errorRest = errorRest;
	}
	/**
	 * @param errorRest error type
	 */
	public RestException(final errorRest errorRest) {
		this("", errorRest);
	}
	/**
	 * @param errorMessage message of the error
	 */
	public RestException(final String errorMessage) {
		// A message-only exception carries None as its type, not Error.
		this(errorMessage, errorRest.None);
	}	
	/**
	 * @return error type
	 */
	public errorRest getErrorRest() {
		return _errorRest;
	}
}
