package com.lanvebex.i3dx.config.configuration.service;

/**
 * This interface define the main structure of a service.
 * A service has a name and it can be accessed using some URIs.
 * These URIs are also used to aggregate several operations.
 */
public interface ServiceConfig {

    /**
     *  Name of the destination, for example: 3DSPACE, 3ddrive ...
     *  @return the name of the destination
     */
    String getName();

    /**
     * URL of the destination
     * @return the url of the destination
     */
    String getUrl();

    /**
     * Synchronisation URI dedicated to the destination, for example: resources/ifw/groups/synchronize
     * @return the synchronisation uri
     */
    String getSynchroUri();

    /**
     * Ticket URI dedicated to the destination, for example: resources/ifw/externalservices/ticket
     * @return the ticket uri
     */
    String getTicketUri();

    /**
     * Version of the destination
     * @return the version of the destination
     */
    String getVersion();

    /**
     * Credential to use for the service
     * note: in order to build the console URL, SERVICE_CREDENTIALS is needed in the authentication header.
     * @return the desired credential or null otherwise
     */
    String getCredentials();

    /**
     * Blocking option can have values: 1, 2 or 3
     * If “1”, OTT must contain the VPM credentials from the original caller.
     * If “2”, a security context based on the service account credentials is generated in the same tenant and put in the OTT.
     * If “3”, a security context of any tenant specified as credentials is generated in the OTT.
     *
     * @return the blocking value
     */
    String getBlocking();

    /**
     * Variable used to reach the value of the target server from the vcapservices.json file
     * For example, in case of 3DSPACE service, "myapps_v2.0" is used in the MYAPPS_URL form
     * @return rather the key to use for the service or a null otherwise
     */
    String getKey();

    /**
     * This filed is used in order to store a list of roles necessary to construct the unique security context in the OTT
     * if more than one role are needed, this function will return the roles separated by comma
     * @return the list of roles necessary for the service as string separated by comma and all together
     */
    String getRoles();

    /**
     * Build the OTT to be used for the service
     * @param publicTenant tenant
     * @return OTT token built for the desired tenant
     */
    String buildOTT(String publicTenant);


    /**
     * Prefix for the OTT key; only SwymServiceConfig sets one in the code shown.
     */
    String getOttKey();


    /**
     * A comma-separated list of roles that the public tenant may grant.
     */
    String getPublicRoles();

    String getBlockingVpc();
}
