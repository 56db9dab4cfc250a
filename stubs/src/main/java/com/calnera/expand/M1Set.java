/*
 * Stand-in for the PLM framework's com.calnera.expand.M1Set: a named set of business objects in the
 * kernel session (see README: stubs/).
 */
package com.calnera.expand;

import java.util.LinkedHashSet;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class M1Set {

    private final String name;
    private final Set<String> ids = new LinkedHashSet<>();

    public M1Set(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void create(Context ctx) {
    }

    public void addBO(Context ctx, String objectId) throws MatrixException {
        ids.add(new BusinessObject(objectId).getObjectId(ctx));
    }

    public void clear() {
        ids.clear();
    }
}
