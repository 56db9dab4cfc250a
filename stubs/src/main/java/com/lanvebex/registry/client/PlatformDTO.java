/*
 * Stand-in for the platform registry client's platform entry: a platform id and its services (see README: stubs/).
 */
package com.lanvebex.registry.client;

import java.util.List;

public class PlatformDTO {

    private final String id;
    private final List<ServiceDTO> services;

    public PlatformDTO(String id, List<ServiceDTO> services) {
        this.id = id;
        this.services = services;
    }

    public String getId() {
        return id;
    }

    public List<ServiceDTO> getServices() {
        return services;
    }
}
