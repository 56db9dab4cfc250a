/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweInstance {
    String getId();
    IKweType getType();
    Object getRealObject();
    IKweValue getValue(Context context, String name);
    int setValue(Context context, String name, IKweValue value);
}
