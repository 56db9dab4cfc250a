package com.lanvebex.i3dx.config.configuration.service;

import com.lanvebex.i3dx.config.Globals;

import java.util.Arrays;

/**
 * Singleton for 3DSPACE; its key is MYAPPS_URL rather than the default SPACE_URL.
 */
public final class SpaceServiceConfig extends DefaultServiceConfig {

    // Name of the service
    private static final String NAME = Globals.ServiceName.SPACE.name();

    // URIs to access the synchro and ticket operations for the service
    private static final String SYNCHRO_URI = "resources/ENOCsm/usermgmt/synchro";
    private static final String TICKET_URI  = "resources/ENOCsm/usermgmt/ticket";
    private static final String VERSION = null;

    //Credentials to use for the 3DSPACE services
    private static final String CREDENTIALS = null;

    /* Blocking option can have values: 1, 2 or 3 (Security Contexts (VPM Roles)).
     * If "1", OTT must contain the VPM credentials from the original caller.
     * If "2", a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If "3", a security context of any tenant specified as credentials is generated in the OTT.
     */
    private static final String BLOCKING = "2";

    // Key used to read the 3DSPACE server URL from the vcapservices.json file
    private static final String KEYS = "MYAPPS_URL";

    // Roles needed to access the synchro operation
    private static final String[] ROLES = {"IFW"};

    /**
     * Shared by every caller; getInstance sets its fields only once.
     */
    private static AbstractServiceConfig INSTANCE = null;

    private SpaceServiceConfig() {}
    /**
     * Calls are synchronized, so two threads cannot both build the instance.
     */
    @SuppressWarnings("Duplicates")
    public static synchronized ServiceConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SpaceServiceConfig();
            INSTANCE.setName(NAME);
            INSTANCE.setSynchroUri(SYNCHRO_URI);
            INSTANCE.setTicketUri(TICKET_URI);
            INSTANCE.setVersion(VERSION);
            INSTANCE.setCredentials(CREDENTIALS);
            INSTANCE.setBlocking(BLOCKING);
            INSTANCE.setKey(KEYS);

            // Gives "IFW".
            INSTANCE.setRoles(buildRoles());
        }

        return INSTANCE;
    }

    private static String buildRoles() {
        return String.join(",", Arrays.asList(ROLES));
    }
}
