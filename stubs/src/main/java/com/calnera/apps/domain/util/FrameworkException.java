/*
 * Stand-in for the PLM framework's com.calnera.apps.domain.util.FrameworkException: a kernel error
 * raised by the framework layer (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {

    public FrameworkException(String message) {
        super(message);
    }
}
