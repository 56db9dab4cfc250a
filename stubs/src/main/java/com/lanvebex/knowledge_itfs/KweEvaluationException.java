/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

public class KweEvaluationException extends Exception {
    public KweEvaluationException(String message) {
        super(message);
    }

    public KweEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
