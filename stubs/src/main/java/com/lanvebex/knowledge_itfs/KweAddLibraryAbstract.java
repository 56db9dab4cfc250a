/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

/** A package that adds its declarations to the dictionary when added. */
public abstract class KweAddLibraryAbstract {

    protected abstract void addInternal(Object library);

    public void add(Object library) {
        addInternal(library);
    }
}
