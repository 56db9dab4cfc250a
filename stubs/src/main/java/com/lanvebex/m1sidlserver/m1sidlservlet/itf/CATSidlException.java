/*
 * Stand-in for the SIDL server's CATSidlException (host CAD server, see README: stubs/): an error
 * sent down a SIDL stream, with the catalog and message id the client shows.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

public class CATSidlException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String catalog;
    private final String messageId;

    public CATSidlException(Throwable cause, String catalog, String messageId) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.catalog = catalog;
        this.messageId = messageId;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getMessageId() {
        return messageId;
    }
}
