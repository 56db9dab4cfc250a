/*
 * Stand-in for the RDF change feed's milestone payload: the start or end of one transaction (see README: stubs/).
 */
package com.lanvebex.rdf.modifications.messages;

public class JMSMilestonePayload {

    public boolean startMessage;
    public String transactionUID;
    public String tenant;
    public long offset;
    public String sourceId;
}
