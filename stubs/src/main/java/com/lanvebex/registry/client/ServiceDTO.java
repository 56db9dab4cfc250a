/*
 * Stand-in for the platform registry client's service entry: a service name and its URL (see README: stubs/).
 */
package com.lanvebex.registry.client;

public class ServiceDTO {

    private final String name;
    private final String url;

    public ServiceDTO(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** The service id: its name. */
    public String getId() {
        return name;
    }
}
