/*
 * Stand-in for the kernel's vault chooser com.calnera.ipml.util.chooser.ChooserServices (see README: stubs/).
 */
package com.calnera.ipml.util.chooser;

import matrix.db.Context;

public final class ChooserServices {

    private ChooserServices() {
    }

    /** New objects go to the context's vault. */
    public static String getVaultForCreation(Context context, String type) {
        return context.getVault();
    }
}
