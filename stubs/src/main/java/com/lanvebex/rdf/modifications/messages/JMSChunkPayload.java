/*
 * Stand-in for the RDF change feed's JMSChunkPayload message payload (see README: stubs/); nothing here reads its content.
 */
package com.lanvebex.rdf.modifications.messages;

public class JMSChunkPayload {

    /** The source (emitter) that sent the message. */
    public String sourceId;
}
