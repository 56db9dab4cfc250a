package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Store some availability computations in
 * the given {@link #environment}.
 * <br>
 * This class assumed that all the {@link DSLSLicense} are
 * associated to the same environment
 */
public class AvailabilityEnvironment {
    /**
     * Associated environment
     */
    private final String environment;

    /**
     * Availability information for required {@link License}
     */
    private final Map<License, Availability> licenses;

    /**
     * @return associated environment
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * Creates an availability for given {@link #environment}
     * @param environment to provide availability for
     */
    public AvailabilityEnvironment(String environment) {
        this.environment = environment;
        this.licenses = new HashMap<>();
    }

    /**
     * Add availability dedicated to given {@link License}
     * @param availability to add
     */
    public void add(Availability availability) {
        licenses.put(availability.getLicense(), availability);
    }

    /**
     * @param license Involved {@link License}
     * @return associated availability or null
     */
    public Availability get(License license) {
        return licenses.get(license);
    }

    /**
     * @return read only map of licenses/availability
     */
    public Map<License, Availability> get() {
        return Collections.unmodifiableMap(licenses);
    }

    /**
     * Update in-use wrt current assignations
     * @param assignation To extract in-use number
     */
    public void hydrate(Assignation assignation) {
        // Each in-use count is replaced by the number of assigned users for this environment and
        // license; licenses not present in the map are not touched.
        for (Map.Entry<License, Availability> entry : licenses.entrySet()) {
            License license = entry.getKey();
            Availability availability = entry.getValue();
            availability.setInuse(assignation.getUsers(environment, license).size());
        }
    }

    /**
     * Licenses with no entry in the given counts are reset to zero in use, so a missing count is
     * treated as no usage rather than kept as before.
     */
    public void hydrate(Map<License, Integer> licensesUsed) {
        for (Map.Entry<License, Availability> entry : licenses.entrySet()) {
            License license = entry.getKey();
            Availability availability = entry.getValue();
            if (null != licensesUsed.get(license)){
                availability.setInuse(licensesUsed.get(license));
            }else{
                availability.setInuse(0);
            }
        }
    }

    /**
     * Update in-use with dsls counters and updates current
     * if there are new in DSLSInfosEnvironment
     * @param dslsInfos To hydrate with, which exposes available
     * licenses, such map is hydrated thereafter with these information
     * @param reset if true the inuse is taken from the DSLS counters
     */
    public void hydrate(DSLSInfosEnvironment dslsInfos, boolean reset) {
        // Only licenses known to DSLS are visited; entries already in this map that DSLS no longer
        // reports keep their previous DSLS data.
        for (Map.Entry<License, DSLSLicense> entry : dslsInfos.map().entrySet()) {

            License license = entry.getKey();

            DSLSLicense dsls = entry.getValue();
            Availability availability = licenses.get(license);

            // Unknown licenses get a fresh availability with zero in use, so without reset their
            // free equals the DSLS total.
            if (availability==null) {
                availability = new Availability(dsls);
                licenses.put(license, availability);
            } else {
                availability.hydrate(dsls);
            }
            // With reset the DSLS in-use counter overrides any count previously set from
            // assignations.
            if (reset) {
                availability.setInuse(dsls.getInuse());
            }
        }
    }

    /**
     * Update in-use from associated DSLSInfosEnvironment
     * @param dslsInfos To hydrate with
     */
    public void hydrate(DSLSInfosEnvironment dslsInfos) {
        // Keeps in-use counts as they are and only refreshes totals and adds newly seen licenses.
        hydrate(dslsInfos, false);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<License, Availability> entry : licenses.entrySet()) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }
}
