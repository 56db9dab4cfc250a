/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.Set;

/** An instance that records which attributes and extensions were changed on it. */
public interface IKweInstanceModifiedAttributes {
    Set<String> getModifiedAttributeNames();
    Set<IKweType> getAddedExtensions();
    default void addModifiedAttributeNames(Set<String> names) {
    }
    default void addAddedExtensions(Set<IKweType> extensions) {
    }
}
