/*
 * Stand-in for the PLM people model's helpers (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class PeopleUtil {

    /** Adds the admin person (the sign-in user) of that name, without password; an existing one is refused. */
    public static void createAdminPerson(Context ctx, String name, String vault) throws MatrixException {
        Kernel.get().addPerson(ctx, name);
    }
}
