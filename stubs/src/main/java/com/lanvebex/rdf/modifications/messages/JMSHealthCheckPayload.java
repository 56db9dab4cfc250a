/*
 * Stand-in for the RDF change feed's JMSHealthCheckPayload message payload (see README: stubs/); nothing here reads its content.
 */
package com.lanvebex.rdf.modifications.messages;

public class JMSHealthCheckPayload {

    /** The source (emitter) that sent the message. */
    public String sourceId;
}
