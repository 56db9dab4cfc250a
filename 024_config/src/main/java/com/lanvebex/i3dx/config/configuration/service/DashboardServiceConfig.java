package com.lanvebex.i3dx.config.configuration.service;

import java.util.Arrays;

/**
 * Singleton configuration for the 3DDASHBOARD service, built once and then returned to every
 * caller.
 */
public final class DashboardServiceConfig extends DefaultServiceConfig {

    // Name of the service
    private static final String NAME = "3DDASHBOARD";
    /**
     * Not used in the code shown; only NAME is passed to setName.
     */
    private static final String NAME_LEGACY = "IFWE";

    // URIs to access the synchro and ticket operations for 3DDASHBOARD
    private static final String SYNCHRO_URI = "api/users/synchro";
    private static final String TICKET_URI  = "api/users/ticket";
    private static final String VERSION = null;

    //Credentials to use for the 3DDASHBOARD services
    private static final String CREDENTIALS = null;

    /*
     * Blocking option can have values: 1, 2 or 3 (Security Contexts (VPM Roles)).
     * If "1", OTT must contain the VPM credentials from the original caller.
     * If "2", a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If "3", a security context of any tenant specified as credentials is generated in the OTT.
     */
    private static final String BLOCKING = "1";

    // Key used to read the 3DDASHBOARD server URL from the vcapservices.json file
    private static final String KEYS = "DASHBOARD_URL";

    // Roles needed to access the synchro operation for 3DDASHBOARD
    private static final String[] SYNCHRO_ROLES = {"IFW"};

    // Roles needed to access the synchro operation which can be granted by public tenant
    private static final String[] DEFAULT_PUBLIC_ROLES = {};

    /**
     * Shared by every caller of getInstance, so a setter called on the returned object changes it
     * for all of them.
     */
    private static AbstractServiceConfig INSTANCE = null;

    private DashboardServiceConfig() {}

    @SuppressWarnings("Duplicates")
    public static synchronized ServiceConfig getInstance() {
        // Fields are set only on the first call, so later edits to the constants have no effect on
        // an instance that already exists.
        if (INSTANCE == null) {
            INSTANCE = new DashboardServiceConfig();

            INSTANCE.setName(NAME);
            INSTANCE.setSynchroUri(SYNCHRO_URI);
            INSTANCE.setTicketUri(TICKET_URI);
            INSTANCE.setVersion(VERSION);
            INSTANCE.setCredentials(CREDENTIALS);
            INSTANCE.setBlocking(BLOCKING);
            INSTANCE.setKey(KEYS);
            // Gives "IFW", because a single role is joined with no separator.
            INSTANCE.setRoles(buildRoles());
            // Joining an empty array gives an empty string, not null.
            INSTANCE.setPublicRoles(buildPublicRoles());
        }

        return INSTANCE;
    }

    private static String buildRoles() {
        return String.join(",", Arrays.asList(SYNCHRO_ROLES));
    }

    private static String buildPublicRoles() {
        return String.join(",", Arrays.asList(DEFAULT_PUBLIC_ROLES));
    }
}
