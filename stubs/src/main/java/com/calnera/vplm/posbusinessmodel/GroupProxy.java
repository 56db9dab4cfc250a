/*
 * Stand-in for the PLM people model's group proxy (com.calnera.vplm.posbusinessmodel.GroupProxy): a
 * "Group Proxy" business object standing for a users-group group, with its title and URI attributes
 * (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class GroupProxy extends DomainObject implements PeopleConstants {

    public static final String ATTRIBUTE_TITLE = "Title";
    public static final String ATTRIBUTE_GROUP_URI = "Group URI";
    public static final String SELECT_ATTR_GROUP_URI = getAttributeSelect(ATTRIBUTE_GROUP_URI);

    public GroupProxy() {
    }

    public GroupProxy(String id) {
        super(id);
    }

    /** The security contexts assigned to the group ("Group Assigned Security Context" from the group). */
    public MapList getAssignedSecurityContexts(Context ctx, String pattern, StringList selects, String where)
            throws MatrixException {
        MapList out = new MapList();
        StringList all = new StringList(selects);
        all.add(0, SELECT_NAME);
        all.add(0, SELECT_ID);
        for (Kernel.Conn c : Kernel.get().rels(data(), RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT, true)) {
            if (Kernel.matches(pattern, c.to.name, false)) {
                out.addAll(findObjects(ctx, TYPE_SECURITY_CONTEXT, c.to.name, "*", "*", "*", where, false, all));
            }
        }
        return out;
    }

    public void assignSecurityContexts(Context ctx, StringList names) throws MatrixException {
        for (String name : names) {
            Kernel.Bus sc = Kernel.get().existing(SecurityContext.getSecurityContext(ctx, name).getObjectId());
            if (Kernel.get().rels(data(), RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT, true).stream().noneMatch(c -> c.to == sc)) {
                Kernel.get().connect(ctx, RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT, data(), sc);
            }
        }
    }

    public void unassignSecurityContexts(Context ctx, StringList names) throws MatrixException {
        for (Kernel.Conn c : Kernel.get().rels(data(), RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT, true)) {
            if (names.contains(c.to.name)) {
                Kernel.get().disconnect(ctx, c);
            }
        }
    }

    /** The group proxy of that group URI; a missing one is refused. */
    public static GroupProxy getGroup(Context ctx, String uri) throws MatrixException {
        for (Kernel.Bus b : Kernel.get().find(TYPE_GROUP_PROXY, "*", "*", "")) {
            if (uri.equals(b.attributes.get(ATTRIBUTE_GROUP_URI))) {
                return new GroupProxy(b.id);
            }
        }
        throw new MatrixException("No group proxy for " + uri);
    }

    public static String getAttributeSelect(String attribute) {
        return "attribute[" + attribute + "]";
    }
}
