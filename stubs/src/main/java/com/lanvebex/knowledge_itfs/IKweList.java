/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

/** A list value: items are numbered from 1. */
public interface IKweList extends IKweInstance {
    int GetSize();
    IKweValue GetItem(int index);
    void InsertItem(int index, IKweValue value);
}
