/*
 * Stand-in for the PLM framework's person helpers (com.calnera.apps.domain.util.PersonUtil)
 * (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainObject;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PersonUtil {

    public static DomainObject getPersonObject(Context ctx, String name) throws FrameworkException {
        return Person.getPerson(ctx, name);
    }

    /** The person's security contexts with their organization and project names and titles. */
    public static MapList getSecurityContexts(Context ctx, String name, StringList selects) throws MatrixException {
        StringList all = new StringList(selects);
        for (String rel : new String[] {"Organization", "Project"}) {
            all.add("from[Security Context " + rel + "].to.name");
            all.add("from[Security Context " + rel + "].to.attribute[Title]");
        }
        return SecurityContext.getSecurityContexts(ctx, Person.getPerson(ctx, name), "*", all, "");
    }
}
