package com.lanvebex.i3dx.appsmodel.matrix;

/**
 * Checked exception for MQL failures, with the four standard constructors delegating to Exception.
 */
public class MQLException extends Exception {

    /**
     * Creates a new instance of <code>MQLException</code> without detail message.
     */
    public MQLException() {
    }


    /**
     * Constructs an instance of <code>MQLException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public MQLException(String msg) {
        super(msg);
    }


    /**
     * Constructs an instance of <code>MQLException</code> with the specified cause;
     * 
     * @param cause the exception's cause.
     */
    public MQLException(Throwable cause) {
        super(cause);
    }


    /**
     * Keeps both a message and the underlying cause.
     */
    public MQLException(String msg, Throwable t) {
        super(msg, t);
    }
}
