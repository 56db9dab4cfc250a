/*
 * Stand-in for the PLM framework's com.calnera.expand.SetPoolManager: one set pool per person
 * (see README: stubs/).
 */
package com.calnera.expand;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public final class SetPoolManager {

    private static final SetPoolManager INSTANCE = new SetPoolManager();
    private final Map<String, SetPool> pools = new HashMap<>();

    public static SetPoolManager GetInstance() {
        return INSTANCE;
    }

    public synchronized SetPool get(Context ctx) {
        return pools.computeIfAbsent(String.valueOf(ctx.getUser()), u -> new SetPool());
    }
}
