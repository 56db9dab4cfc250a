/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

/** Factory of template instances (references, instances, extensions, ...). */
public abstract class PLMKweFactoryAdapter {
}
