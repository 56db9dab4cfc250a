/*
 * Stand-in for the cloud message bus client's com.lanvebex.infra.cloud.cloudmom.MOMException
 * (see README: stubs/): the error of a message bus operation.
 */
package com.lanvebex.infra.cloud.cloudmom;

public class MOMException extends Exception {

    private static final long serialVersionUID = 1L;

    public MOMException(String message) {
        super(message);
    }

    public MOMException(String message, Throwable cause) {
        super(message, cause);
    }
}
