/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

/** Creates the template instances that knowledge scripts build. */
public interface IPLMKweFactory {
    IKweInstance createReference(Context context, String type) throws PLMKweException;
    IKweInstance createRepresentation(Context context, String type) throws PLMKweException;
    IKweInstance createInstance(Context context, String type, IKweInstance from, IKweInstance to) throws PLMKweException;
    IKweInstance createRepInstance(Context context, String type, IKweInstance from, IKweInstance to) throws PLMKweException;
    IKweInstance createExtension(Context context, IKweInstance object, String type) throws PLMKweException;
    IKweInstance createConnection(Context context, String type, IKweInstance to) throws PLMKweException;
    IKweInstance createPort(Context context, String type, IKweInstance to) throws PLMKweException;
    IKweInstance createComposedBusinessObject(Context context, String type, String rel, IKweInstance to)
            throws PLMKweException;
}
