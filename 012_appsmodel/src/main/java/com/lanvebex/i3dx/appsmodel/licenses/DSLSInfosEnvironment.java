package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * DSLS basic information for given environment
 * which is a combination (key)-> (value) :
 * <ul>
 *     <li>license -> DSLSLicense</li>
 * </ul>
 *
 * {@link License} stored as key are provided for
 * helpers (only matters in storage)
 */
public class DSLSInfosEnvironment {
    /** Associated environment */
    private String environment;

    /** Associated online instance */
    private final String onlineInstance;

    /**
     * Map providing DSLSLicense from accessible by
     * license definition in {@link License} as key
     */
    private final Map<License, DSLSLicense> licenses;

    /**
     * @return associated environment
     */
    public String environment() {
        return environment;
    }

    /**
     * @param environment associated to stored infos
     */
    public void environment(String environment) {
        this.environment = environment;
    }

    /**
     * @return {@link #onlineInstance}
     */
    public String getOnlineInstance() {
        return onlineInstance;
    }

    /**
     * @return licenses read-only map
     */
    public Map<License, DSLSLicense> map() {
        // Read-only view; it still reflects later add calls on this instance.
        return Collections.unmodifiableMap(licenses);
    }

    /**
     * @param onlineInstance linked to.
     */
    public DSLSInfosEnvironment(String onlineInstance) {
        this.onlineInstance = onlineInstance;
        this.licenses = new HashMap<>();
    }

    /**
     * @param environment  associated environment
     * @param onlineInstance linked to.
     */
    public DSLSInfosEnvironment(String environment, String onlineInstance) {
        this(onlineInstance);
        this.environment = environment;
    }

    /**
     * Adds given license
     * @param license To add
     */
    public void add(DSLSLicense license) {
        // Keyed by a License built from the DSLS license, so two DSLS entries mapping to an equal
        // License keep only the last one added.
        licenses.put(new License(license), license);
    }

    /**
     * @param licenses To add
     */
    public void addList(List<DSLSLicense> licenses) {
        addList(licenses.stream());
    }

    /**
     * @param licenses To add
     */
    public void addList(Stream<DSLSLicense> licenses) {
        // Same keying as add: a later entry with an equal License replaces an earlier one, within
        // the stream too.
        licenses.forEach(license -> this.licenses.put(new License(license), license));
    }

    /**
     * @param license Requested license
     * @return associated license summary or null
     */
    public DSLSLicense get(License license) {
        return licenses.get(license);
    }

    /**
     * @return list of stored licenses
     */
    public Set<License> getLicenses(){
        // Returns the live key set, not a read-only copy like map, so removing from it removes
        // entries here.
        return licenses.keySet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("+DSLSInfosEnvironment ").append(onlineInstance).append("\n");
        for (Map.Entry<License, DSLSLicense> entry : licenses.entrySet()) {
            sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
        }
        sb.append("-DSLSInfosEnvironment ").append(onlineInstance).append("\n");

        return sb.toString();
    }
}
