/*
 * Stand-in for the RDF change feed's predicate/object pair of a change (see README: stubs/).
 */
package com.lanvebex.rdf.modifications.messages;

public class JMSPredicateObject {

    public String predicate;
    public String object;

    public JMSPredicateObject(String predicate, String object) {
        this.predicate = predicate;
        this.object = object;
    }
}
