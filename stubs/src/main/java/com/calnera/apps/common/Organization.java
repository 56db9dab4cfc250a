/*
 * Stand-in for the PLM framework's organization (com.calnera.apps.common.Organization) (see README: stubs/).
 */
package com.calnera.apps.common;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Organization extends DomainObject {

    public Organization() {
    }

    public Organization(String id) {
        super(id);
    }

    /** Organizations (of every organization type) of that name pattern: maps of "id" and the selects. */
    public static MapList getOrganizations(Context ctx, String name, StringList selects, String where)
            throws MatrixException {
        StringList all = new StringList(selects);
        all.add(0, SELECT_ID);
        return findObjects(ctx, TYPE_ORGANIZATION, name, "*", "*", "*", where, true, all);
    }
}
