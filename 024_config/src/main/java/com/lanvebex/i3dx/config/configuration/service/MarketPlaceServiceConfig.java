package com.lanvebex.i3dx.config.configuration.service;

import com.lanvebex.i3dx.config.Globals;
import com.lanvebex.i3dx.config.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton for the marketplace service; getInstance(EMPType) can later change the shared roles.
 */
public final class MarketPlaceServiceConfig extends DefaultServiceConfig {

    // Name of the service
    private static final String NAME = Globals.ServiceName.MARKETPLACE.name();

    // URIs to access the synchro and ticket operations for the service
    private static final String SYNCHRO_URI = "resources/mdpeople/people/synchro";
    private static final String TICKET_URI  = "resources/mdpeople/people/ticket";
    private static final String VERSION = null;

    // Credentials to use for the service
    private static final String CREDENTIALS = null;

    /* Blocking option can have values: 1, 2 or 3 (Security Contexts (VPM Roles)).
     * If "1", OTT must contain the VPM credentials from the original caller.
     * If "2", a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If "3", a security context of any tenant specified as credentials is generated in the OTT.
     */
    private static final String BLOCKING = "2";

    // Key used to read the marketplace server URL from the vcapservices.json file
    private static final String KEYS = "MP_URL";

    // Roles needed to access the service
    public static final String[] ROLES = {"PRS", "PRB", "PRA", "MPU", "UPS"};

    /**
     * Maps each EMP type to its role list.
     */
    public enum EMPType {
        MAKE("MAKE");

        private final String value;
        private final List<String> roles;

        /**
         * The switch reads MAKE_EMP, which is a static field of the outer class, so it is already
         * set when the enum constants are built.
         */
        EMPType(String value) {
            this.value = value;

            switch (value) {
                case "MAKE": roles = Arrays.asList(MAKE_EMP);
                    break;
                // An unknown value gets an empty, modifiable role list.
                default: roles = new ArrayList<>();
            }
        }

        public String getValue() { return this.value; }

        /**
         * Matching ignores case and returns null when no type matches, including when the input is
         * null.
         */
        public static EMPType byValue(String value) {
            EMPType type = null;
            for(EMPType emp : EMPType.values()) {
                if(emp.getValue().equalsIgnoreCase(value)) {
                    type = emp;
                    break;
                }
            }

            return type;
        }

        /**
         * Returns the first type whose roles contain the role, or null when none does.
         */
        public static EMPType byRole(String value) {
            EMPType type = null;
            for(EMPType emp : EMPType.values()) {
                if(emp.getRoles().contains(value)) {
                    type = emp;
                    break;
                }
            }

            return type;
        }

        public List<String> getRoles() {
            return roles;
        }
    }

    public static final String[] MAKE_EMP = {"MKA", "MKC"};
    public static final String[] PARTSUPPLY_EMP = {"EPA"};

    private static AbstractServiceConfig INSTANCE = null;

    private MarketPlaceServiceConfig() {}

    public static synchronized ServiceConfig getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new MarketPlaceServiceConfig();
            INSTANCE.setName(NAME);
            INSTANCE.setSynchroUri(SYNCHRO_URI);
            INSTANCE.setTicketUri(TICKET_URI);
            INSTANCE.setVersion(VERSION);
            INSTANCE.setCredentials(CREDENTIALS);
            INSTANCE.setBlocking(BLOCKING);
            INSTANCE.setKey(KEYS);

            INSTANCE.setRoles(buildRoles());
        }

        return INSTANCE;
    }

    /**
     * Replaces the shared roles on every call rather than adding to them, so calling it twice does
     * not repeat MAKE_EMP. For MAKE this gives "PRS,PRB,PRA,MPU,UPS,MKA,MKC". A null emp throws a
     * NullPointerException in the switch.
     */
    public static synchronized ServiceConfig getInstance(EMPType emp) {

        // Makes sure INSTANCE exists before its roles are changed.
        getInstance();

        switch (emp) {
            case MAKE:
            INSTANCE.setRoles(buildRoles()+ "," + String.join(",", Arrays.asList(MAKE_EMP)));
        }

        return INSTANCE;
    }

    private static String buildRoles() {
        return String.join(",", new ArrayList<>(Arrays.asList(ROLES)));
    }

    public static String getPMPRoles(){
        // HashSet order is not defined, so the order of roles in this string can vary.
        return String.join(",", getEMPRole());
    }

    /* returns the set of EMP roles */
    public static HashSet<String> getEMPRole() {
        HashSet<String> set = new HashSet<>();
        set.addAll(Arrays.asList(MAKE_EMP));
        return set;
    }

    public static boolean isEMP(String role) {
        return getEMPRole().contains(role);
    }

    public static EMPType getEMPType(final String role) {
        return EMPType.byRole(role);
    }

    /**
     * True for either an EMP role or one of the public ROLES; the local set is never read.
     */
    public static boolean isPMPAndPublic(final String role) {
        HashSet<String> set = new HashSet<>();
        set.addAll(Arrays.asList(ROLES));
        return isEMP(role) || Arrays.asList(ROLES).contains(role);
    }

    /**
     * True when the set shares at least one role with MAKE; null or empty input gives false.
     */
    public static boolean hasEMPRoles(final Set<String> roles) {
        return !Util.intersect(new HashSet<>(EMPType.MAKE.getRoles()),
                                        roles)
                                        .isEmpty();
    }

}
