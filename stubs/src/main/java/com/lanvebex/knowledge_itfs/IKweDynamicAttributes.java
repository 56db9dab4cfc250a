/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

public interface IKweDynamicAttributes {
    void addAttribute(String name, IKweType type);
}
