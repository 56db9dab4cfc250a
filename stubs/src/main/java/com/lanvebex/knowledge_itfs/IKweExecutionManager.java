/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/** Runs the knowledge scripts (computations, openings) attached to types. */
public interface IKweExecutionManager {

    /** hr 0: done, 1: nothing to run, other: failed with exc. */
    record Status(int hr, Exception exc) {
    }

    interface IMessageManager {
        void errorMessage(String message) throws Exception;
        void warnMessage(String message) throws Exception;
        void noticeMessage(String message) throws Exception;
    }

    Status executeCompute(Context context, String name, IKweInstance instance, Map<String, IKweValue> parameters,
            List<IKweValue> outputs);
    Status executeInitForUX(Context context, String name, IKweInstance instance, Map<String, IKweValue> parameters,
            List<IKweValue> outputs);
    Status hasOpening(Context context, String name, IKweInstance instance);
    /** Runs the init scripts of the instance's type. */
    Status executeInit(Context context, IKweInstance instance);
    Status hasOpening(Context context, String name, IKweType type);
}
