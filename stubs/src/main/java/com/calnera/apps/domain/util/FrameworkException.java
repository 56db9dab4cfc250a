/*
 * Stand-in for the PLM framework's com.calnera.apps.domain.util.FrameworkException (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {

    private static final long serialVersionUID = 1L;

    public FrameworkException(String message) {
        super(message);
    }

    public FrameworkException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
    }
}
