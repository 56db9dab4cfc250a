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

    public static final String SELECT_SOLUTION = "attribute[" + ATTRIBUTE_SOLUTION + "]";
    public static final String SELECT_FAMILY = "attribute[" + ATTRIBUTE_FAMILY + "]";
    public static final String SELECT_VISIBILITY = "attribute[" + ATTRIBUTE_VISIBILITY + "]";
    public static final String POLICY_PNO_PROJECT = "policy_Project";

    public static boolean doesProjectExists(Context ctx, String name) throws MatrixException {
        return !Kernel.get().find(TYPE_PROJECT, name, "*", "").isEmpty();
    }

    public static Project getProject(Context ctx, String name) throws FrameworkException {
        return byName(new Project(), TYPE_PROJECT, name);
    }

    public static MapList getProjects(Context ctx, String pattern, StringList selects, String where)
            throws FrameworkException {
        return findObjects(ctx, TYPE_PROJECT, pattern, "*", "*", "*", where, false, selects);
    }

    /** Creates the project (policy "Project" when none is given) with these attributes. */
    public void create(Context ctx, String name, String policy, String vault, Map<?, ?> attributes)
            throws MatrixException {
        createObject(ctx, TYPE_PROJECT, name, "", policy == null ? "Project" : policy, vault);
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
