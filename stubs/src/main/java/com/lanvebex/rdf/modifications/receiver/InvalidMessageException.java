/*
 * Stand-in for the RDF change feed's error for a message that cannot be taken as it is (see README: stubs/).
 */
package com.lanvebex.rdf.modifications.receiver;

public class InvalidMessageException extends Exception {

    public enum Cause { Malformed, MissingMessage, ForceResync }

    public final Cause cause;
    public final String sourceId;

    public InvalidMessageException(Cause cause, String sourceId, String message) {
        super(message);
        this.cause = cause;
        this.sourceId = sourceId;
    }
}
