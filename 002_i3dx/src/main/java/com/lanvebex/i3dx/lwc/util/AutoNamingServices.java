package com.lanvebex.i3dx.lwc.util;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Service to get unique IDs
 *
 */
public final class AutoNamingServices {

    /**
     * The private constructor blocks instantiation, so callers use the static method only.
     */
    private AutoNamingServices() {
        /* this is a static class */
    }

    /**
     * Get unique IDs with autoname services
     * 
     * @param context
     * @param type
     * @param policy
     * @param vault
     * @param nbIDs
     * @return int[]
     * @throws MatrixException
     */
    public static int[] getIds(Context context, String type, String policy, String vault, String revision, int nbIDs) throws MatrixException {

	// Delegates unchanged to the same-named class in com.lanvebex.i3dx.util, so this
	// class only forwards the call and keeps the ID rules of that class.
	return com.lanvebex.i3dx.util.AutoNamingServices.getIds(context, type, policy, vault, revision, nbIDs);
    }
}
