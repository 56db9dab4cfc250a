/*
 * Groups one user's DSLSInfosUser records by environment name, so per-environment license usage
 * for that user can be looked up or merged.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.HashMap;
import java.util.Map;

public class DSLSInfosUserEnvironments {
    /** Associated user */
    private final String user;

    /**
     * Map with:
     * <ul>
     *     <li>key: environment</li>
     *     <li>value: DSLSInfosUser</li>
     * </ul>
     */
    private final Map<String, DSLSInfosUser> infos;

    public DSLSInfosUserEnvironments(String user) {
        this.user = user;
        this.infos = new HashMap<>();
    }
    /**
     * Keyed by the added object's environment, replacing any earlier entry for it; its user is not
     * compared with this one's.
     */
    public void add(DSLSInfosUser infos) {
        this.infos.put(infos.getEnvironment(),infos);
    }
    public void add(DSLSInfosUserEnvironments infos) {
        this.infos.putAll(infos.infos);
    }
    /**
     * On a miss, returns a new empty DSLSInfosUser that is not stored, so changes to it are kept
     * only if it is passed to add.
     */
    public DSLSInfosUser get(String environment) {
        DSLSInfosUser result = infos.get(environment);
        if( null != result){
            return result;
        }
        return new DSLSInfosUser(environment, user);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("+DSLSInfosUserEnvironments").append("\n");
        for (Map.Entry<String, DSLSInfosUser> entry : infos.entrySet()) {
            sb.append(entry.getKey()).append("\n").append(entry.getValue()).append("\n");
        }
        sb.append("-DSLSInfosUserEnvironments").append("\n");

        return sb.toString();
    }
}
