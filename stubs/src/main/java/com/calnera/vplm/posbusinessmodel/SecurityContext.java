/*
 * Stand-in for the PLM people model's security context: persons are assigned to it by an
 * "Assigned Security Context" connection from their Person object (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class SecurityContext extends DomainObject implements PeopleConstants {

    public SecurityContext() {
    }

    public SecurityContext(String id) {
        super(id);
    }

    public void assignPersons(Context ctx, StringList personNames) throws MatrixException {
        for (String name : personNames) {
            java.util.List<Kernel.Bus> p = Kernel.get().find(TYPE_PERSON, name, "*", "");
            if (p.isEmpty()) {
                throw new MatrixException("Person '" + name + "' does not exist");
            }
            addFromObjects(ctx, RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT, new Person(p.get(0).id));
        }
    }
}
