/*
 * Stand-in for the PLM framework's company (com.calnera.apps.common.Company) (see README: stubs/).
 */
package com.calnera.apps.common;

import java.util.List;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class Company extends Organization {

    public Company() {
    }

    public Company(String id) {
        super(id);
    }

    public void create(Context ctx, String name, String policy, String vault) throws MatrixException {
        createObject(ctx, TYPE_COMPANY, name, "", policy, vault);
    }

    public void addSubsidiaries(Context ctx, String[] ids) throws MatrixException {
        for (String id : ids) {
            new Company(id).addFromObjects(ctx, RELATIONSHIP_SUBSIDIARY, this);
        }
    }

    public void setSecondaryVaults(Context ctx, String vaults) throws MatrixException {
        setAttributeValue(ctx, ATTRIBUTE_SECONDARY_VAULTS, vaults);
    }

    /** Companies of that name pattern: maps of "id" and the selects. */
    public static com.calnera.apps.domain.util.MapList getCompanies(Context ctx, String name,
            matrix.util.StringList selects, String where) throws MatrixException {
        matrix.util.StringList all = selects == null ? new matrix.util.StringList() : new matrix.util.StringList(selects);
        all.add(0, SELECT_NAME);
        all.add(0, SELECT_ID);
        return findObjects(ctx, TYPE_COMPANY, name, "*", "*", "*", where, false, all);
    }

    /** The id of the host company: the first company that is nobody's subsidiary. */
    public static String getHostCompany(Context ctx) throws MatrixException {
        Kernel k = Kernel.get();
        for (Kernel.Bus b : k.find(TYPE_COMPANY, "*", "*", "")) {
            if (k.rels(b, RELATIONSHIP_SUBSIDIARY, false).isEmpty()) {
                return b.id;
            }
        }
        throw new MatrixException("No host company");
    }
}
