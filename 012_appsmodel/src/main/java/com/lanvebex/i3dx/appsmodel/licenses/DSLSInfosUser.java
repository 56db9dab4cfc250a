package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DSLS usages of one user in one environment, keyed by the License built from each usage.
 */
public class DSLSInfosUser {
    /** Associated environment */
    private final String environment;

    /** Associated user */
    private final String user;

    /**
     * Map providing DSLSLicenseUsage accessible by
     * license. It provides main information <user,license>
     * for given dsls license according to given environment
     */
    private final Map<License, DSLSLicenseUsage> licenses;

    /**
     * @return {@link #environment}
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * @return {@link #user}
     */
    public String getUser() {
        return user;
    }

    /**
     * @return immutable {@link #licenses}
     */
    public Map<License, DSLSLicenseUsage> map() {
        return Collections.unmodifiableMap(licenses);
    }

    /**
     * @param environment linked to.
     * @param user associated to given environment
     */
    public DSLSInfosUser(String environment, String user) {
        this.environment = environment;
        this.user = user;
        this.licenses = new HashMap<>();
    }

    /**
     * Adds given license
     * @param license To add
     */
    public void add(DSLSLicenseUsage license) {
        // A later usage that maps to an equal License replaces the earlier one.
        licenses.put(new License(license), license);
    }

    /**
     * @param licenses To add
     */
    public void addList(List<DSLSLicenseUsage> licenses) {
        for (DSLSLicenseUsage license : licenses) {
            this.licenses.put(new License(license), license);
        }
    }

    /**
     * @param license Requested license
     * @return associated license usage or null
     */
    public DSLSLicenseUsage get(License license) {
        return licenses.get(license);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("+DSLSInfosUser ").append(environment).append(" ").append(user).append("\n");
        for (Map.Entry<License, DSLSLicenseUsage> entry : licenses.entrySet()) {
            sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
        }
        sb.append("-DSLSInfosUser ").append(environment).append(" ").append(user).append("\n");

        return sb.toString();
    }
}
