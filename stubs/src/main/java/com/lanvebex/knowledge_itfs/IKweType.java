/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweType {
    String getName();
    String getNLSName(Context context);
    IKweType getFatherType();
    boolean isaKindOf(String typeName);
    boolean isaKindOf(IKweType type);
    IKweValue createNonNullValue(Context context, String value);
}
