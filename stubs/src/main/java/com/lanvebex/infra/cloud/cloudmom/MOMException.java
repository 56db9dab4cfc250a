/*
 * Stand-in for the cloud message bus (MOM) client's exception (see README: stubs/).
 */
package com.lanvebex.infra.cloud.cloudmom;

public class MOMException extends Exception {

    private static final long serialVersionUID = 1L;

    public MOMException(String message) {
        super(message);
    }
}
