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

    public static final String SELECT_ADDRESS = "attribute[" + ATTRIBUTE_ADDRESS + "]";
    public static final String SELECT_CITY = "attribute[" + ATTRIBUTE_CITY + "]";
    public static final String SELECT_STATE_REGION = "attribute[" + ATTRIBUTE_STATE_REGION + "]";
    public static final String SELECT_POSTAL_CODE = "attribute[" + ATTRIBUTE_POSTAL_CODE + "]";
    public static final String SELECT_COUNTRY = "attribute[" + ATTRIBUTE_COUNTRY + "]";

    /** Organizations (of every organization type) of that name pattern: maps of "id" and the selects. */
    public static MapList getOrganizations(Context ctx, String name, StringList selects, String where)
            throws MatrixException {
        StringList all = new StringList(selects);
        all.add(0, SELECT_ID);
        return findObjects(ctx, TYPE_ORGANIZATION, name, "*", "*", "*", where, true, all);
    }
}
