package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Map containing {@link DSLSInfosEnvironment}
 * without duplication as key is the online instance
 */
public class DSLSInfosEnvironments {

    /**
     * Map with:
     * <ul>
     *     <li>Key -> Online instance</li>
     *     <li>Value -> Associated DSLSInfosEnvironment</li>
     * </ul>
     */
    private final Map<String, DSLSInfosEnvironment> infos = new HashMap<>();

    /**
     * Manual add
     * @param infos To add
     * @return instance itself
     */
    public DSLSInfosEnvironments add(DSLSInfosEnvironment infos) {
        // Keyed by online instance, so infos for several environments sharing one instance
        // collapse into the last added.
        this.infos.put(infos.getOnlineInstance(), infos);
        return this;
    }

    /**
     * @param infos To add
     * @return instance itself
     */
    public DSLSInfosEnvironments add(DSLSInfosEnvironments infos) {
        // Entries of the given map override existing ones with the same online instance.
        this.infos.putAll(infos.infos);
        return this;
    }

    /**
     * @param matrix To fetch CE from environment in case of multi-CE
     * environment.
     * @param environment Environment to access to
     * @return associated DSLSInfosEnvironment or new one
     */
    public DSLSInfosEnvironment get(Matrix matrix, String environment) {
        // Resolves the environment to its computing environment first, since infos are stored by
        // online instance and not by environment name.
        ComputingEnvironment ce = ComputingEnvironmentUtil.instanceOFSCE(matrix, environment);
        DSLSInfosEnvironment result = infos.get(ce.getOnlineInstance());
        if( null != result){
            return result;
        }
        // A miss returns a new empty info that is not stored; further adds to it are not kept
        // here.
        return new DSLSInfosEnvironment(ce.getOnlineInstance());
    }

    /**
     * @param ce Computing environment to fetch DSLSInfosEnvironment for
     * (looked up by its name when it has no online instance)
     * @return associated DSLSInfosEnvironment or new one
     */
    public DSLSInfosEnvironment get(ComputingEnvironment ce) {
        String onlineInstance = ce.getOnlineInstance();
        // An empty online instance falls back to the computing environment name as key; the
        // returned new info still takes the online instance value.
        String key = onlineInstance.isEmpty() ? ce.getName() : ce.getOnlineInstance();
        DSLSInfosEnvironment result = infos.get(key);
        if( null != result){
            return result;
        }
        return new DSLSInfosEnvironment(ce.getOnlineInstance());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("+DSLSInfosEnvironments").append("\n");
        for (Map.Entry<String, DSLSInfosEnvironment> entry : infos.entrySet()) {
            sb.append(entry.getKey()).append("\n").append(entry.getValue()).append("\n");
        }
        sb.append("-DSLSInfosEnvironments").append("\n");

        return sb.toString();
    }
}
