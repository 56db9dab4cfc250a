package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DSLS basic information for given environment
 * which is a combination (key)-> (value) :
 * <ul>
 *     <li>user -> DSLSLicenseUsage</li>
 * </ul>
 * <b>Develop note(s)</b> :
 * It has to be consistent with DSLSInfosEnvironment in terms
 * of licenses refering to user/key. Consistency is handled
 * on API caller side
 */
public class DSLSInfosLicense {
    /** Associated environment */
    private final String environment;

    /** Associated license */
    private final String license;

    /**
     * Map providing DSLSLicenseUsage accessible by
     * user. It provides main information <user,product>
     * for given dsls license according to given environment
     */
    private final Map<String, DSLSLicenseUsage> licenses;

    /**
     * @return {@link #environment}
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * @return {@link #license}
     */
    public String getLicense() {
        return license;
    }

    /**
     * @return immutable {@link #licenses}
     */
    public Map<String, DSLSLicenseUsage> map() {
        // Read-only view that still follows later add calls on this instance.
        return Collections.unmodifiableMap(licenses);
    }

    /**
     * @param environment linked to.
     * @param license associated to given environment
     */
    public DSLSInfosLicense(String environment, String license) {
        this.environment = environment;
        this.license = license;
        this.licenses = new HashMap<>();
    }

    /**
     * Adds given license
     * @param license To add
     */
    public void add(DSLSLicenseUsage license) {
        // Keyed by user, so one user holds at most one usage per license; a later usage for the
        // same user replaces the earlier.
        licenses.put(license.getUser(), license);
    }

    /**
     * @param licenses To add
     */
    public void addList(List<DSLSLicenseUsage> licenses) {
        for (DSLSLicenseUsage license : licenses) {
            this.licenses.put(license.getUser(), license);
        }
    }

    /**
     * @param user Requested user
     * @return associated license usage or null
     */
    public DSLSLicenseUsage get(String user) {
        return licenses.get(user);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("+DSLSInfosLicense ").append(environment).append(" ").append(license).append("\n");
        for (Map.Entry<String, DSLSLicenseUsage> entry : licenses.entrySet()) {
            sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
        }
        sb.append("-DSLSInfosLicense ").append(environment).append(" ").append(license).append("\n");

        return sb.toString();
    }
}
