/*
 * Stand-in for the collaborative space services of the PLM people model
 * (com.calnera.vplm.poscollaborativespace.CollaborativeSpaceServicesFactory): deleting a space
 * deletes it with its security contexts; a space that anything else references is refused with
 * "Object has references" (see README: stubs/).
 */
package com.calnera.vplm.poscollaborativespace;

import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class CollaborativeSpaceServicesFactory {

    public static CollaborativeSpaceServices getCollaborativeSpaceServices() {
        return new CollaborativeSpaceServices();
    }

    public static class CollaborativeSpaceServices {

        public void deleteCollaborativeSpace(Context ctx, Project space) throws MatrixException {
            Kernel k = Kernel.get();
            Kernel.Bus p = k.existing(space.getObjectId());
            java.util.List<Kernel.Conn> all = new java.util.ArrayList<>(k.rels(p, "*", false));
            all.addAll(k.rels(p, "*", true));
            for (Kernel.Conn c : all) {
                if (!c.type.equals(PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT)) {
                    throw new MatrixException("Object has references: " + c.type);
                }
            }
            for (Kernel.Conn c : all) {
                k.deleteBus(ctx, c.from);
            }
            k.deleteBus(ctx, p);
        }
    }
}
