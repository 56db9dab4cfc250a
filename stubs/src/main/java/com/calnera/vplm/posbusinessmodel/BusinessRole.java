/*
 * Stand-in for the PLM people model's role (com.calnera.vplm.posbusinessmodel.BusinessRole): a
 * "Business Role" business object with a "Family" attribute; a parent role reaches its child
 * roles by "Subrole" connections (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessRole extends DomainObject implements PeopleConstants {

    public BusinessRole() {
    }

    public BusinessRole(String id) {
        super(id);
    }

    public static boolean doesRoleExists(Context ctx, String name) throws MatrixException {
        return !Kernel.get().find(TYPE_BUSINESS_ROLE, name, "*", "").isEmpty();
    }

    public static MapList getRoles(Context ctx, String pattern, StringList selects, String where)
            throws FrameworkException {
        return findObjects(ctx, TYPE_BUSINESS_ROLE, pattern, "*", "*", "*", where, false, selects);
    }

    public void create(Context ctx, String name, String revision, String policy, String vault)
            throws MatrixException {
        createObject(ctx, TYPE_BUSINESS_ROLE, name, revision == null ? "" : revision, policy, vault);
    }

    public String getFamily(Context ctx) throws FrameworkException {
        return getInfo(ctx, "attribute[" + ATTRIBUTE_FAMILY + "]");
    }

    public BusinessRole getParentRole(Context ctx) throws FrameworkException {
        String id = getInfo(ctx, "to[" + RELATIONSHIP_SUB_ROLE + "].from.id");
        return id.isEmpty() ? null : new BusinessRole(id);
    }

    public void setParentRole(Context ctx, String parentName) throws MatrixException {
        Kernel.get().connect(ctx, RELATIONSHIP_SUB_ROLE, byName(new BusinessRole(), TYPE_BUSINESS_ROLE, parentName).data(), data());
    }

    /** The direct child roles, one map of "id" and the selects each. */
    public MapList getChildRoles(Context ctx, int level, StringList selects, String where) throws MatrixException {
        MapList out = new MapList();
        for (Kernel.Conn c : Kernel.get().rels(data(), RELATIONSHIP_SUB_ROLE, true)) {
            StringList all = new StringList(selects);
            all.add(0, SELECT_ID);
            for (java.util.Map<?, ?> m : findObjects(ctx, TYPE_BUSINESS_ROLE, c.to.name, "*", "*", "*", where, false, all)) {
                out.add(m);
            }
        }
        return out;
    }
}
