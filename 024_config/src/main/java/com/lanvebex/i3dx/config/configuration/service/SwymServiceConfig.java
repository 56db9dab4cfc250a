package com.lanvebex.i3dx.config.configuration.service;

import com.lanvebex.i3dx.config.Globals;

import java.util.Arrays;

/**
 * Singleton for SWYM. It keeps the default synchro and ticket URIs but uses blocking "2" and adds
 * an OTT key prefix.
 */
public final class SwymServiceConfig extends DefaultServiceConfig {

    // Name of the service
    private static final String NAME = Globals.ServiceName.SWYM.name();

    // URIs to access the synchro and ticket operations for SWYM
    private static final String SYNCHRO_URI = "synchro";
    private static final String TICKET_URI  = "ticket";
    private static final String VERSION = null;

    //Credentials to use for the SWYM services
    private static final String CREDENTIALS = null;

    /* Blocking option can have values: 1, 2 or 3 (Security Contexts (VPM Roles)).
     * If "1", OTT must contain the VPM credentials from the original caller.
     * If "2", a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If "3", a security context of any tenant specified as credentials is generated in the OTT.
     */
    private static final String BLOCKING = "2";

    // Key used to read the SWYM server URL from the vcapservices.json file
    private static final String KEYS = "SWYM_URL";

    // OTT key prefix used for SWYM
    private static final String OTT_KEY = "swymott:swym.ott:";

    // Roles needed to access the synchro operation
    private static final String[] SYNCHRO_ROLES = {"IFW", "MPU", "UAU"};

    // Roles needed to access the synchro operation which can be granted by public tenant
    private static final String[] DEFAULT_PUBLIC_ROLES = {"UAU"};

    /**
     * Built once and shared by every caller.
     */
    private static AbstractServiceConfig INSTANCE = null;

    private SwymServiceConfig() {}

    @SuppressWarnings("Duplicates")
    public static synchronized ServiceConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SwymServiceConfig();
            INSTANCE.setName(NAME);
            INSTANCE.setSynchroUri(SYNCHRO_URI);
            INSTANCE.setTicketUri(TICKET_URI);
            INSTANCE.setVersion(VERSION);
            INSTANCE.setCredentials(CREDENTIALS);
            INSTANCE.setBlocking(BLOCKING);
            INSTANCE.setKey(KEYS);
            // Only this service sets an OTT key among the configs shown.
            INSTANCE.setOttKey(OTT_KEY);
            // Gives "IFW,MPU,UAU"; the public roles below are a subset of these.
            INSTANCE.setRoles(buildRoles());
            // Gives "UAU".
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
