package com.lanvebex.i3dx.appsservices.util;

/**
 * Exception thrown when data cannot be decrypted or has expired
 */
@SuppressWarnings("serial")
public class SecurityError extends Exception {

    /**
     * Constructs a new exception with {@code null} as its detail message.
     */
    public SecurityError() {
    }

    /**
     * Constructs a new exception with the specified detail message.
     * @param msg
     */
    public SecurityError(String msg) {
        // Security and SecurityCSRF pass short codes here, such as SEC005 or CSRF002.
        super(msg);
    }
}
