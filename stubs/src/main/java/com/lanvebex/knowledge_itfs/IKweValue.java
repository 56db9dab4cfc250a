/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.Date;

/** A typed value: string, boolean, integer, real, date, or an instance (object, list). */
public interface IKweValue {
    IKweType getType();
    boolean isNull();
    String asString();
    String stringValue() throws KweValueException;
    boolean booleanValue();
    int intValue();
    double realValue();
    Date dateValue();
    IKweInstance instanceValue();
}
