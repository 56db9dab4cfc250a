/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweTypeExtension extends IKweType {
    IKweValue findPropertyByName(Context context, String name);
}
