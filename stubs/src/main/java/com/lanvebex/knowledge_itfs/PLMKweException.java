/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

public class PLMKweException extends Exception {
    public PLMKweException(String message) {
        super(message);
    }

    public PLMKweException(String message, Throwable cause) {
        super(message, cause);
    }
}
