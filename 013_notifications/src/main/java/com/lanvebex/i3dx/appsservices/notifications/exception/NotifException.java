/*
 * Checked exception for notification failures that carries an integer error code beside the
 * message and optional cause; the constructors without a code argument set it to 0, and setCode
 * can change it after construction.
 */
package com.lanvebex.i3dx.appsservices.notifications.exception;

public class NotifException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Error code 
     */
    private int code;

    public NotifException(String string, Throwable cause) {
        super(string, cause);
        this.code = 0;
    }
    
    public NotifException(String string, int code, Throwable cause) {
        super(string, cause);
        this.code = code;
    }


    public NotifException(String message) {
        super(message);
        this.code = 0;
    }

    public NotifException(String message, int code) {
        super(message);
        this.code = code;
    }

	public int getCode() {
		return code;
	}


	public void setCode(int code) {
		this.code = code;
	}
	

}
