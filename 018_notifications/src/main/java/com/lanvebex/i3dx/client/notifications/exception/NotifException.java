/*
 * Checked exception that pairs a message and optional cause with an integer code; constructors
 * given no code store 0, and the code can still be changed later through the setter.
 */
package com.lanvebex.i3dx.client.notifications.exception;

public class NotifException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;
	
	public NotifException(String errorMessage, Throwable e) {
		super(errorMessage, e);
		this.code = 0;
	}


	public NotifException(String errorMessage, int errorCode, Throwable e) {
		super(errorMessage, e);
		this.code = errorCode;
	}	
	
	public NotifException(String errorMessage) {
		super(errorMessage);
		this.code = 0;
	}
	
	public NotifException(String errorMessage,int errorCode) {
		super(errorMessage);
		this.code = errorCode;
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
