/*
 * Static, non-instantiable entry for platform statistics. It forwards to
 * ComputingEnvironmentUtil.getStats and adds nothing of its own.
 */
package com.lanvebex.i3dx.appsservices.probes;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;

import java.io.IOException;
import java.util.Map;

import matrix.util.MatrixException;

/** Statistics of a platform (the counts the platform stat page shows). */
public final class StatsUtils {

    private StatsUtils() {
    }

    /**
     * Returns the map that ComputingEnvironmentUtil builds for the given session and environment;
     * each declared exception passes through unchanged.
     */
    public static Map<String, String> getStats(Matrix matrix, ComputingEnvironment environment)
            throws MatrixException, MQLException, IOException, DSLSException {
        return ComputingEnvironmentUtil.getStats(matrix, environment);
    }
}
