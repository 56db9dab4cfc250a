/*
 * Checked exception for the licenses package; the four constructors pass message and cause
 * unchanged to Exception, so callers must declare or catch it.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

/**
 * Exception handling in licenses package
 */
public class DSLSException extends Exception {

    public DSLSException() {
        super();
    }

    public DSLSException(String message) {
        super(message);
    }

    public DSLSException(String message, Throwable cause) {
        super(message, cause);
    }

    public DSLSException(Throwable cause) {
        super(cause);
    }
}
