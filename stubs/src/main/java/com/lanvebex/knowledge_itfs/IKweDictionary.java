/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweDictionary {
    IKweType findType(Context context, String name);
    IKweValue findConstant(Context context, String name);
    void addTypesToBuild(Object library, Class<?>[] declarations);
}
