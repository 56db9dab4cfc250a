/*
 * Stand-in for the PLM framework's com.calnera.expand.SetPool: hands out empty sets and takes them back
 * (see README: stubs/).
 */
package com.calnera.expand;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import matrix.db.Context;

public class SetPool {

    private final Deque<M1Set> free = new ArrayDeque<>();

    public synchronized M1Set allocateSet(Context ctx) {
        M1Set set = free.poll();
        if (set == null) {
            set = new M1Set("expand_" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
            set.create(ctx);
        }
        return set;
    }

    public synchronized void releaseSet(Context ctx, M1Set set) {
        set.clear();
        free.push(set);
    }
}
