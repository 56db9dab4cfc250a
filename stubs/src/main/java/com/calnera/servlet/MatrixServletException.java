/*
 * Stand-in for the kernel web framework's com.calnera.servlet.MatrixServletException (see README: stubs/):
 * why a request could not get a kernel context.
 */
package com.calnera.servlet;

public class MatrixServletException extends Exception {

    private static final long serialVersionUID = 1L;

    public MatrixServletException(String message, Throwable cause) {
        super(message, cause);
    }
}
