/*
 * Static helper that turns the per-environment user sets of the first platform licence into
 * per-environment counts.
 */
package com.lanvebex.i3dx.appsservices.probes;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.UserRoleUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import matrix.util.MatrixException;

/** Users holding the platform licence (IFW), counted per tenant. */
public final class UsersIFWServices {

    private UsersIFWServices() {
    }

    public static Map<String, Integer> getCountUsersIFWPerTenant(Matrix matrix) throws MatrixException, MQLException {
        // A TreeMap, so the keys come back sorted in natural string order.
        Map<String, Integer> count = new TreeMap<>();
        for (Map.Entry<String, HashSet<String>> e : UserRoleUtil.getProducts(matrix, ProductUtil.firstPlatformLicense())
                .getEnvironmentsUsers().entrySet()) {
            // Each value is the size of a HashSet, so a user is counted once per key.
            count.put(e.getKey(), e.getValue().size());
        }
        return count;
    }
}
