/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.Date;

import matrix.db.Context;

public interface IKweValueFactory {
    IKweValue createString(Context context, String value);
    IKweValue createBoolean(Context context, Boolean value);
    IKweValue createInteger(Context context, Integer value);
    IKweValue createReal(Context context, Double value);
    IKweValue createDate(Context context, Date value);
    IKweValue createValueFromInstance(Context context, IKweInstance instance);
}
