/*
 * Stand-in for the platform registry client's answer: the platforms the registry listed (see README: stubs/).
 */
package com.lanvebex.registry.client;

import java.util.List;

public class PlatformsDTO {

    private final List<PlatformDTO> platforms;

    public PlatformsDTO(List<PlatformDTO> platforms) {
        this.platforms = platforms;
    }

    public List<PlatformDTO> getPlatforms() {
        return platforms;
    }

    /** The URL of the named service (names compare ignoring case) on the given platform. */
    public String getServiceUrl(String platformId, String serviceName) throws RegistryClientException {
        for (PlatformDTO p : platforms) {
            if (platformId == null || platformId.equals(p.getId())) {
                for (ServiceDTO s : p.getServices()) {
                    if (s.getName().equalsIgnoreCase(serviceName)) {
                        return s.getUrl();
                    }
                }
            }
        }
        throw new RegistryClientException("no service " + serviceName + " on platform " + platformId);
    }
}
