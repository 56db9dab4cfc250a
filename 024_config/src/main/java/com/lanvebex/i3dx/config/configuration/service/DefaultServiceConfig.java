package com.lanvebex.i3dx.config.configuration.service;

import java.util.Arrays;

/**
 * This class represents the default service configuration
 * The service configuration is initialized using the service name in argument of the getInstance method
 *
 * The initialization takes the following values:
 *   - SYNCHRO_URI = "synchro"
 *   - TICKET_URI  = "ticket"
 *   - VERSION = null
 *   - CREDENTIALS = null
 *   - BLOCKING = "3"
 *   - KEY = name of the service + "_URL", e.g. for service SPACE, key = "SPACE_URL"
 *   - ROLES are empty
 */
public class DefaultServiceConfig extends AbstractServiceConfig {
    // URIs to access the synchro and ticket operations for a service
    private static final String SYNCHRO_URI = "synchro";
    private static final String TICKET_URI  = "ticket";
    private static final String VERSION = null;

    // Credentials to use for the service
    private static final String CREDENTIALS = null;

    /* Blocking option can have values: 1, 2 or 3 (Security Contexts (VPM Roles)).
     * If "1", OTT must contain the VPM credentials from the original caller.
     * If "2", a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If "3", a security context of any tenant specified as credentials is generated in the OTT.
     */
    private static final String BLOCKING = "3";

    // Format used to read the target server URL from the vcapservices.json file
    private static final String KEYS = "_URL";

    // Roles needed to access the synchro operation
    private static final String[] ROLES = {};

    /**
     * Builds a new instance on every call, unlike the singleton subclasses, so changes to one
     * result never reach another.
     */
    public static ServiceConfig getInstance(String name) {
        AbstractServiceConfig instance = new DefaultServiceConfig();
        instance.setName(name);
        instance.setSynchroUri(SYNCHRO_URI);
        instance.setTicketUri(TICKET_URI);
        instance.setVersion(VERSION);
        instance.setCredentials(CREDENTIALS);
        instance.setBlocking(BLOCKING);
        // The key is the service name followed by "_URL", so "SPACE" gives "SPACE_URL" and a null
        // name gives "null_URL".
        instance.setKey(name + KEYS);
        // Always an empty string, because ROLES is empty.
        instance.setRoles(buildRoles());

        return instance;
    }

    private static String buildRoles() {
        return String.join(",", Arrays.asList(ROLES));
    }
}
