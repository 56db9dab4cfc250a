/*
 * Stand-in for the RDF change feed's JMSGraphMetaDataPayload message payload (see README: stubs/); nothing here reads its content.
 */
package com.lanvebex.rdf.modifications.messages;

public class JMSGraphMetaDataPayload {

    /** The source (emitter) that sent the message. */
    public String sourceId;
}
