/*
 * Stand-in for the PLM people model's project (collaborative space) object: a "Project" business
 * object, its parent linked by a "Subproject" connection from the parent (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Project extends DomainObject implements PeopleConstants {

    public Project() {
    }

    public Project(String id) {
        super(id);
    }

    public static Project getProject(Context ctx, String name) throws FrameworkException {
        return byName(new Project(), TYPE_PROJECT, name);
    }

    public static MapList getProjects(Context ctx, String pattern, StringList selects, String where)
            throws FrameworkException {
        return findObjects(ctx, TYPE_PROJECT, pattern, "*", "*", "*", where, false, selects);
    }

    public void create(Context ctx, String name, String revision, String policy, Map<?, ?> attributes)
            throws MatrixException {
        createObject(ctx, TYPE_PROJECT, name, revision == null ? "" : revision, policy, ctx.getVault());
        setAttributeValues(ctx, attributes);
    }

    public String getFamily(Context ctx) throws FrameworkException {
        return getInfo(ctx, "attribute[" + ATTRIBUTE_FAMILY + "]");
    }

    public String getVisibility(Context ctx) throws FrameworkException {
        return getInfo(ctx, "attribute[" + ATTRIBUTE_VISIBILITY + "]");
    }

    public String getSolution(Context ctx) throws FrameworkException {
        return getInfo(ctx, "attribute[" + ATTRIBUTE_SOLUTION + "]");
    }

    /** The parent project, or null. */
    public Project getParentProject(Context ctx) throws FrameworkException {
        String id = getInfo(ctx, "to[" + RELATIONSHIP_SUB_PROJECT + "].from.id");
        return id.isEmpty() ? null : new Project(id);
    }

    public void setParentProject(Context ctx, String parentName) throws MatrixException {
        List<Kernel.Bus> p = Kernel.get().find(TYPE_PROJECT, parentName, "*", "");
        if (!p.isEmpty()) {
            Kernel.get().connect(ctx, RELATIONSHIP_SUB_PROJECT, p.get(0), data());
        }
    }
}
