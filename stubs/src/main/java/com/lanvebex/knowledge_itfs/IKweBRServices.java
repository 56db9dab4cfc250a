/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;

import matrix.db.Context;

/** Business rules run at object identification and creation. */
public interface IKweBRServices {

    interface ErrorMessage {
        List<Exception> getErrors();
    }

    IKweInstance generateContext(Context context, String operation, String a, String b, String c, String d, String e);
    int hasOpening(Context context, String opening, IKweType type, IKweInstance operationContext);
    int executeRuleService(Context context, String opening, IKweInstance instance, IKweInstance operationContext);
    int executeRuleServiceOnPrivilegedAxis(Context context, String opening, IKweType type, IKweInstance instance,
            IKweInstance operationContext);
    ErrorMessage getLastErrorMessage();
}
