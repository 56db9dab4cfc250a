package com.lanvebex.i3dx.appsmodel.licenses;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Store available licenses per environments
 * <ul>
 *     <li>Access to computed {@link AvailabilityEnvironment}</li>
 *     <li>Access without inserting unknown environment</li>
 * </ul>
 */
public class AvailabilityEnvironments {

    /**
     * Set of available licenses per environment
     */
    private final Map<String, AvailabilityEnvironment> availability = new HashMap<>();

    /**
     * Add given available licenses
     * @param availability To add
     */
    public void add(AvailabilityEnvironment availability) {
        // Keyed by environment name, so adding a second availability for the same environment
        // replaces the first.
        this.availability.put(availability.getEnvironment(), availability);
    }

    /**
     * @param environment To access to
     * @return associated {@link AvailabilityEnvironment}
     */
    public AvailabilityEnvironment get(String environment) {
        // An unknown environment yields a new empty availability that is not stored, so changes
        // made to it are lost and later calls return another instance.
        AvailabilityEnvironment result = availability.get(environment);
        if(null != result){
            return result;
        }
        return new AvailabilityEnvironment(environment);
    }

    /**
     * @return immutable {@link #availability} map
     */
    public Map<String, AvailabilityEnvironment> map() {
        return Collections.unmodifiableMap(availability);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, AvailabilityEnvironment> entry :availability.entrySet()) {
            sb.append(entry.getKey()).append("\n").append(entry.getValue()).append("\n");
        }

        return sb.toString();
    }
}
