/*
 * Stand-in for the RDF change feed's change payload: properties added to or removed from one subject
 * within a transaction (see README: stubs/).
 */
package com.lanvebex.rdf.modifications.messages;

import java.util.ArrayList;
import java.util.List;

public class JMSChangePayload {

    public enum Event { ADD, REMOVE }

    public Event event;
    public String transactionUID;
    public String subjectURI;
    public List<String> subjectClassHierarchy = new ArrayList<>();
    public List<JMSPredicateObject> properties = new ArrayList<>();
    public String sourceId;
    public String graphURI;
}
