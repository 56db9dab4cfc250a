/*
 * Builds platform views for API callers and drives the consumption of provisioning tickets.
 * createPlatformAPIView turns one platform and its services into nested maps (id, name, config,
 * services); getUserServices filters the services by platform and licenses and removes the handled
 * ones from the caller's set. consumeToken authenticates as DB admin, loads every ticket of the
 * token's tenant, and consumes PLATFORM and MAKE tickets through FirstManagerServices. It records
 * each outcome on the ticket with updateToken, then returns a redirect URI chosen from the
 * tenant's last ticket. getPlatformApplications checks platform, user and membership in a
 * read-only transaction, then lists the applications whose service has a URL on that platform.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.ServiceRoles;
import com.lanvebex.i3dx.appsservices.ServiceServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dto.ApplicationList;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.ticket.TicketServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers, so callers use it without an instance.
 */
public final class APIServiceUtil {
    private static final Logger logger = LoggerFactory.getLogger(APIServiceUtil.class);

    /**
     * Throws even when reached through reflection, so no instance can ever exist.
     */
    private APIServiceUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Method that returns the services of the user on the given platform. When
     * licenses are given, only services available for these licenses are returned.
     * Handled services are removed from the given list.
     * 
     * @param matrix              matrix context
     * @param serviceList         list of services
     * @param computingEnvironmnt user platform
     * @param dslsLicenses        list of DSLS licenses
     * @param useMarketplace      whether the marketplace service is always returned
     * @return a set containing user services
     * @throws MatrixException
     * @throws MQLException
     */
    private static Set<Map<String, Object>> getUserServices(Matrix matrix, Set<Service> serviceList,
            ComputingEnvironment computingEnvironmnt, Set<License> dslsLicenses, boolean useMarketplace)
            throws MQLException, MatrixException {

        // Both values are collected while looping and used only afterwards by
        // getAdditionalServices. spaceUrl stays empty unless a SPACE service of this platform has
        // a URL.
        String spaceUrl = "";
        boolean is3DPassportAvailable = false;

        // A set of maps compares entries by content, so two identical entries collapse into one.
        // The order between services is not kept, but each entry keeps its key order.
        Set<Map<String, Object>> services = new HashSet<>();
        // The URL map is computed once per call and is keyed by the compass service name, not by
        // the raw service name.
        Map<String, String> urls = URLServices.getServiceURL(matrix, computingEnvironmnt.getName(),
                EnvPropertyUtil.isCloud(matrix.getContext()));
        // An explicit iterator is used so that iterator.remove below can drop entries during the
        // walk without a ConcurrentModificationException.
        for (Iterator<Service> iterator = serviceList.iterator(); iterator.hasNext();) {
            Service service = iterator.next();
            // Only services of this platform are handled; the others stay in the caller's set for
            // a later platform.
            if (service.getComputingEnvironment().equals(computingEnvironmnt.getName())) {
                CompassServices cs = new CompassServices();
                // The raw service name is mapped through CompassServices before the lookup,
                // because the URL map uses those names as keys.
                String url = urls.get(cs.getServiceName(service.getServiceName()));
                // A service without a URL adds no entry and sets no flag, but it still goes
                // through the registry check and is still removed.
                if (url != null && !url.isEmpty()) {
                    // SPACE is matched case-sensitively while 3dpassport is matched ignoring case,
                    // so "3DPassport" also sets the flag.
                    if (service.getServiceName().equals(AppsMngtConstants.ServiceName.SPACE.toString())) {
                        spaceUrl = url;
                    } else if (service.getServiceName().equalsIgnoreCase("3dpassport")) {
                        is3DPassportAvailable = true;
                    }

                    // An entry is added when there is no license filter (null), when the licenses
                    // grant the service, or when the marketplace flag is on and the name is
                    // exactly "MARKETPLACE". An empty license set is not null, so it still
                    // filters.
                    if (dslsLicenses == null || ServiceRoles.isServiceAvailable(service, dslsLicenses)
                            || (useMarketplace && service.getServiceName().equals("MARKETPLACE"))) {
                        // A LinkedHashMap keeps id, name, url and public in that order when the
                        // entry is serialized.
                        Map<String, Object> serviceData = new LinkedHashMap<>();
                        serviceData.put("id", service.getServiceName().toLowerCase());
                        serviceData.put("name", service.getServiceDisplayName());
                        serviceData.put("url", url);
                        serviceData.put("public", service.isPublic());
                        services.add(serviceData);
                    }
                }
                // Get 3DRegistry Endpoint from space and update the service list
                String registryEndpoint = EnvPropertyUtil.getProperty(matrix.getContext(), "REGISTRY_URL");
                // The registry entry does not depend on the URL map or the licenses. If the URL
                // map also had a URL for this service, two entries with the same id but different
                // urls can both be in the set.
                if (cs.getServiceName(service.getServiceName()).equalsIgnoreCase("3DREGISTRY")) {
                    if (registryEndpoint != null && !registryEndpoint.trim().isEmpty()) {
                        logger.debug("Adding 3DRegistry url to result : {} for the platform {}", registryEndpoint,
                                computingEnvironmnt.getName());
                        Map<String, Object> serviceData = new LinkedHashMap<>();
                        serviceData.put("id", service.getServiceName().toLowerCase());
                        serviceData.put("name", service.getServiceDisplayName());
                        serviceData.put("url", registryEndpoint);
                        serviceData.put("public", service.isPublic());
                        services.add(serviceData);
                    }

                }
                // Every service of this platform is removed, whether or not it produced an entry.
                iterator.remove();
            }
        }
        // Extra services depend on the SPACE URL and passport flag gathered above, so the loop
        // must run first. Extra services with an empty URL are skipped.
        for (Service service : ServiceServices.getAdditionalServices(matrix, spaceUrl, is3DPassportAvailable)) {
            if (!service.getUrl().isEmpty()) {
                Map<String, Object> serviceData = new LinkedHashMap<>();
                serviceData.put("id", service.getServiceName().toLowerCase());
                serviceData.put("name", service.getServiceDisplayName());
                serviceData.put("url", service.getUrl());
                serviceData.put("public", service.isPublic());
                services.add(serviceData);
            }
        }
        return services;
    }

    /**
     * Method that create the new API objects
     * 
     * @param matrix              matrix context
     * @param serviceList         list of services
     * @param computingEnvironmnt user platform
     * @param dslsLicenses        list of DSLS licenses
     * @return a map representing the API data object
     * @throws MQLException
     * @throws MatrixException
     */
    public static Map<String, Object> createPlatformAPIView(Matrix matrix, Set<Service> serviceList,
            ComputingEnvironment computingEnvironmnt, Set<License> dslsLicenses) throws MQLException, MatrixException {

        // Result shape: {id, name, config: {messaging, share}, services: [...]}.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        Map<String, Object> computingEnvironmntConfig = new LinkedHashMap<String, Object>();
        // The marketplace flag is the platform's DS-tenant setting. Note that serviceList is
        // changed by this call.
        Set<Map<String, Object>> services = APIServiceUtil.getUserServices(matrix, serviceList, computingEnvironmnt,
                dslsLicenses, computingEnvironmnt.isDSTenant());
        computingEnvironmntConfig.put("messaging", computingEnvironmnt.is3DMessaging());
        computingEnvironmntConfig.put("share", computingEnvironmnt.isShareEnabled());
        result.put("id", computingEnvironmnt.getName());
        result.put("name", computingEnvironmnt.getDisplayName());
        result.put("config", computingEnvironmntConfig);
        result.put("services", services);
        return result;
    }

    /**
     * Method that create the new API objects
     * 
     * @param matrix            matrix context
     * @param serviceList       list of services
     * @param computingEnvironm user platform
     * @return a map representing the API data object
     * @throws MQLException
     * @throws MatrixException
     */
    public static Map<String, Object> createPlatformAPIView(Matrix matrix, Set<Service> serviceList,
            ComputingEnvironment computingEnvironm) throws MQLException, MatrixException {
        // Passing null licenses turns off license filtering, so every service of the platform that
        // has a URL is returned.
        return APIServiceUtil.createPlatformAPIView(matrix, serviceList, computingEnvironm, null);
    }

    /**
     * Method to get the service attributes to fetch.
     * 
     * @return a set of string representing the attributes
     */
    public static Set<String> getFetchAttributes() {
        // A new set is built on each call, so callers may change it freely.
        Set<String> attributes = new HashSet<String>();
        attributes.add("Service CEnv");
        attributes.add("Service Version");
        attributes.add("Service Credentials");
        attributes.add("Service Name");
        attributes.add("Service Key");
        attributes.add("Service Roles");
        return attributes;
    }

    /**
     * Method that consume a provisioning ticket of type PLATFORM. The flow is based
     * on CAS. All the statuses are set depending on the errors or not.
     * 
     * @param matrix matrix context
     * @param ticket the provisioning ticket
     * @param userInfo user information
     * @param dictionary message catalog
     * @throws Exception 
     */
    private static void consumePlatform(Matrix matrix, Ticket ticket, Map<CASUtil.Attribute, String> userInfo, NLSCatalog dictionary) throws Exception {
        // The environment is named after the ticket's platform and fetched before its online
        // instance and OTT are read.
        ComputingEnvironment toConsume = new ComputingEnvironment(ticket.getPlatform());
        matrix.fetch(toConsume);
        // Consumption happens only when the platform's DSLS list holds a license with trigram IFW.
        // Otherwise the ticket is left unchanged.
        List<DSLSLicense> dslsList = DSLSApi.getList(toConsume.getOnlineInstance(), null);
        logger.debug("{} DSLS : {} ", ticket.getPlatform(), dslsList);
        for (DSLSLicense dSLSLicense : dslsList) {
            if("IFW".equals(dSLSLicense.getTrigram()) 
                    && !ticket.getStatus().equals(Ticket.Status.CONSUMED)) {
                logger.debug("Platform {} consumption", ticket.getPlatform());
                String errorMessage = "";
                // The platform OTT, prefixed with "OTT=", is encrypted with the first-manager
                // passphrase and URL-safe base64 encoded before it is handed over. The two numbers
                // are passed through unchanged.
                FirstManagerServices.FIRST_MANAGER_STATUS consumption = FirstManagerServices.addFirstManager(matrix
                        , new AESUtil(FirstManagerServices.passPhrase()).encryptAndBase64URLEncode("OTT=" + toConsume.getOTT())
                        , userInfo, 3, 3000);
                // The outcome is written to the ticket and committed whatever it is.
                updateToken(matrix, ticket, consumption, userInfo, dictionary);
                // Stops at the first IFW license, so a ticket is consumed at most once per call.
                return;
            }
        }
    }

    
    /**
     * Method that consume a provisioning ticket of type MAKE. The flow is based on
     * CAS. The ticket status is set depending on the errors or not.
     * 
     * @param matrix           matrix context
     * @param ticket           the provisioning ticket
     * @param userInfo         user information
     * @param classNLS         message catalog
     * @param platformName     the name of the platform to impersonate
     * @param marketplaceUrl   the marketplace URL
     */
    private static void consumeEMP(Matrix matrix, Ticket ticket, Map<CASUtil.Attribute, String> userInfo, NLSCatalog classNLS, String platformName, String marketplaceUrl) throws Exception {
        // For MAKE tickets the environment is named after the ticket's name, not its platform.
        ComputingEnvironment toConsume = new ComputingEnvironment(ticket.getName());
        matrix.fetch(toConsume);
        // The role used is the first one listed for the EMP type that matches the ticket type's
        // value.
        FirstManagerServices.FIRST_MANAGER_STATUS consumption = FirstManagerServices
                .addFirstPrivateManager(matrix, toConsume, platformName, toConsume.getName(),
                        MarketPlaceServiceConfig.EMPType.byValue(ticket.getTicketType().getValue()).getRoles().get(0),
                        marketplaceUrl, userInfo);
        updateToken(matrix, ticket, consumption, userInfo, classNLS);
    }

    /**
     * Looks up the ticket named after the platform. It does nothing when the platform is null or
     * has an empty name, when no such ticket exists, or when it is already CONSUMED.
     */
    public static void updateToken(Matrix matrix, ComputingEnvironment platform, FirstManagerServices.FIRST_MANAGER_STATUS consumption, 
            Map<CASUtil.Attribute, String> userInfo, NLSCatalog dictionary) throws Exception {
        if(platform != null && !platform.getName().isEmpty()) {
            Ticket token = new Ticket(platform.getName());
            if(matrix.exists(token)) {
                matrix.fetch(token);
                if(!Ticket.Status.CONSUMED.equals(token.getStatus())) {
                    updateToken(matrix, token, consumption, userInfo, dictionary);
                }
            }
        }
    }

    /**
     * Maps a first-manager outcome to a ticket status and message and stores it. SUCCESS gives
     * CONSUMED, PENDING and SYNCHRO_FAIL give KO_SYNC, and every other outcome gives KO_TECH. The
     * consumer is always set to the user's id.
     */
    private static void updateToken(Matrix matrix, Ticket ticket, FirstManagerServices.FIRST_MANAGER_STATUS consumption,
            Map<CASUtil.Attribute, String> userInfo, NLSCatalog dictionary) throws Exception {
        // Switching on a null enum throws NullPointerException, so consumption must not be null.
        switch (consumption) {
            case SUCCESS :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.CONSUMED);
                ticket.setMessage(dictionary.getMessage("platformticket.success"));
                break;
            case TOKEN_DECRYPT_ERROR :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.decrypt"));
                break;
            case TICKET_WRONG_INFO :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.wrong"));
                break;
            case TICKET_LOCKED :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.locked"));
                break;
            case PASSPORT_FAIL :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.passport"));
                break;
            case DSLS_FAIL :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.dsls"));
                break;
            case DSLS_FAIL_CASUAL :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.dsls.casual"));
                break;
            case MYAPPS_FAIL :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage(dictionary.getMessage("platformticket.error.myapps"));
                break;
            case PENDING :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_SYNC);
                ticket.setMessage(dictionary.getMessage("platformticket.error.pending"));
                break;
            case SYNCHRO_FAIL :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_SYNC);
                // This case and the default use fixed text instead of the catalog, so they are not
                // localized.
                ticket.setMessage("Synchro error");
                break;
            default :
                ticket.setConsumer(userInfo.get(CASUtil.Attribute.id));
                ticket.setStatus(Ticket.Status.KO_TECH);
                ticket.setMessage("Unknown error");
                break;
        }
        // Each ticket is committed in its own read-write transaction, so results saved for earlier
        // tickets stay even if a later ticket fails.
        matrix.beginTransactionReadWrite();
        matrix.update(ticket);
        matrix.commit();
    }
    
    /**
     * Returns the redirect URI, or null on any failure. It opens its own Matrix session, and the
     * finally block always shuts that session down, early returns included.
     */
    public static URI consumeToken(String token, Map<CASUtil.Attribute, String> userInfo, NLSCatalog dictionary) {
        Matrix matrix = new Matrix();
        try {
            // Timing is logged only when the method reaches the normal end; early returns skip the
            // log.
            PCS apiPerformance = new PCS("consumeToken");
            URI response = null;
            try {
                matrix.authenticateAsDBAdmin();
            } catch (Exception e) {
                logger.error("Authentication failed : {}", e);
                return response;
            }
            apiPerformance.lap("authenticateAsAdmin");
            // The token is the physical id of a ticket. Its platform decides which tenant's
            // tickets are processed.
            Ticket ticket = Ticket.getByPhysicalID(matrix.getContext(), token);
            if (ticket != null) {
                String tenant = ticket.getPlatform();
                List<Ticket> tenantTickets = null;
                // Every ticket of the tenant is fetched, the token's own ticket included, and each
                // one is handled in the loop.
                tenantTickets = TicketServices.fetchTickets(matrix.getContext(), null, null, tenant);
                Map<String, String> urls = null;
                try {
                    // URLs are always requested with the cloud flag set; the tenant's 3DDASHBOARD
                    // URL is taken from them at the end.
                    urls = URLServices.getServiceURL(matrix, tenant, true);
                } catch (Exception e) {
                    logger.error("fetch URLs failed : {}", e);
                    return response;
                }
                logger.debug("urls found : {}", urls);

                Map<String, String> result = new HashMap<>();
                // Marketplace URLs are fetched lazily, once, for the latest public platform, on
                // the first MAKE ticket only.
                Map<String, String> epm = null;
                String platform = "";
                // Any exception while handling a ticket returns null at once. Tickets already
                // handled keep their committed status.
                for (Ticket ticketIndex : tenantTickets) {
                    try {
                        switch (ticketIndex.getTicketType()) {
                            case PLATFORM :
                                if (!Ticket.Status.CONSUMED.equals(ticketIndex.getStatus())) {
                                    consumePlatform(matrix, new Ticket(ticketIndex), userInfo, dictionary);
                                }
                                break;
                            case MAKE :
                                if (epm == null) {
                                    ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(matrix);
                                    // platform is null when no public platform exists, and the URL
                                    // lookup then runs with null.
                                    platform = (computingEnvironment != null) ? computingEnvironment.getName() : null;
                                    try {
                                        epm = URLServices.getServiceURL(matrix, platform, true);
                                    } catch (Exception e) {
                                        logger.error("fetch URLs failed : {}", e);
                                        return response;
                                    }
                                }
                                // The marketplace URL is keyed by the MARKETPLACE enum name in
                                // upper case.
                                String marketplace = epm.get(AppsMngtConstants.ServiceName.MARKETPLACE.name().toUpperCase());
                                // Always true inside the MAKE case. It records the MPPRESENTATION
                                // URL under the ticket type.
                                if (Ticket.Type.MAKE.equals(ticketIndex.getTicketType())) {
                                    result.put(ticketIndex.getTicketType().toString(), epm.get("MPPRESENTATION"));
                                }
                                if (!Ticket.Status.CONSUMED.equals(ticketIndex.getStatus())) {
                                    consumeEMP(matrix, new Ticket(ticketIndex), userInfo, dictionary, platform, marketplace);
                                }
                                break;
                            default :
                                logger.error("Type {} in invalid", ticketIndex.getTicketType().getValue());
                                break;

                        }
                    } catch (Exception e) {
                        logger.error("Consume failed : {}", e);
                        return null;
                    }
                }
                // The last ticket in fetch order decides the redirect; an empty list logs an error
                // and returns null.
                if (tenantTickets.size() > 0) {
                    Ticket lastTicket = tenantTickets.get(tenantTickets.size() - 1);
                    try {
                        switch (lastTicket.getTicketType()) {
                            case PLATFORM :
                                // A PLATFORM ticket sends the user to the tenant's 3DDASHBOARD
                                // URL.
                                response = new URI(urls.get("3DDASHBOARD"));
                                break;
                            case MAKE :
                                // For a MAKE ticket with presentation URL P: if it is consumed,
                                // the result is "P?connect"; otherwise it is P plus the creation
                                // page, with the ticket name encrypted by the business passphrase.
                                if (Ticket.Status.CONSUMED.equals(lastTicket.getStatus())) {
                                    response = new URI(result.get(lastTicket.getTicketType().getValue()) + "?connect");
                                } else {
                                    response = new URI(result.get(lastTicket.getTicketType().getValue()) + "/enterprise-marketplace-creation?platform="
                                            + Security.encrypt(lastTicket.getName(), BusinessMngtServices.getPassPhrase()));
                                }
                                break;

                            default :
                                break;
                        }
                    } catch (Exception e) {
                        logger.error("URI failed : {}", e);
                        return null;
                    }
                } else {
                    logger.error("There is no ticket for tenant {}", tenant);
                    return null;
                }
            } else {
                // An unknown token is not an exception: the performance log still runs and null is
                // returned.
                logger.error("Token {} not found", token);
            }
            apiPerformance.log();
            return response;

        } finally {
            try {
                // Runs on every exit, so the admin session opened above is closed even after early
                // returns.
                matrix.getContext().shutdown();
            } catch (MatrixException e) {
                logger.error("context shutdown failed : {}", e);
            }
        }
    }

    
    /**
     * Return the Authorized list of Apps (DTO Object)
     * @param matrix the matrix context
     * @param httpReq the httpServletRequest object
     * @param platformId the platformId to proceed
     * @return An ApplicationList object
     * @throws Exception if something went wrong
     */
    public static ApplicationList getPlatformApplications(Matrix matrix, HttpServletRequest httpReq, String platformId) throws Exception {

        // Checks run in a read-only transaction; each failure path aborts it before throwing, so
        // no transaction is left open.
        matrix.beginTransactionReadOnly();

        ComputingEnvironment platformCenv = new ComputingEnvironment(platformId);
        if(!matrix.exists(platformCenv)) {
            matrix.abort();
            logger.error("Platform {} does not exist", platformId);
            throw new RestException("Platform " + platformId + " does not exist", RestException.errorRest.BadRequest);
        }

        Person matrixUser = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
        logger.debug("Connected user is {}", matrixUser);

        // The person is built from the session user name, so a user with no person object is
        // rejected here.
        if (!matrix.exists(matrixUser)) {
            matrix.abort();
            logger.error("User {} does not exist", matrixUser.getName());
            throw new RestException("User " + matrixUser.getName() + " does not exist", RestException.errorRest.BadRequest);
        }

        // Membership is the HasMembers link between the platform and the person; without it the
        // user is rejected.
        HasMembers hm = new HasMembers(platformCenv, BusinessObjectFactory.getInstance().getPerson(matrix.getUser()));
        if (!matrix.exists(hm)) {
            matrix.abort();
            logger.error("User {} is not granted on platform {}", matrixUser.getName(), platformId);
            throw new RestException("User " + matrixUser.getName() + " is not granted on platform " + platformId, RestException.errorRest.BadRequest);
        }

        List<String> attributes = new ArrayList<>();
        attributes.add("CEnv User Role");
        // The user's role on the platform is loaded onto hm before appsAvailable reads the
        // membership list.
        matrix.fetchHasMembersAttributes(hm, attributes);

        List<HasMembers> listHM = new ArrayList<>();
        listHM.add(hm);

        // Service URLs are read while the transaction is still open, because appsAvailable runs
        // after the abort.
        Map<String, String> serviceUrls = URLServices.getServiceURL(matrix, platformId, EnvPropertyUtil.isCloud(matrix.getContext()));
        CompassServices cs = new CompassServices();

        AppsServices as = new AppsServices(httpReq, matrix);
        // Everything that needs the transaction is read above; the lookups below run after the
        // abort.
        matrix.abort();

        ApplicationList list = new ApplicationList();

        //Retrieve the list of Apps with authorisation
        Set<Application> appsList = AppsServices.appsAvailable(matrix, as, matrixUser, listHM);
        logger.debug("appsUser size = {}", appsList.size());

        for (Application appObj : appsList) {
            com.lanvebex.i3dx.appsservices.dto.Application app = new com.lanvebex.i3dx.appsservices.dto.Application();

            app.setId(appObj.getName());
            // Falls back to the app name when the display name is empty.
            app.setTitle(appObj.getDisplayName().isEmpty() ? appObj.getAppName() : appObj.getDisplayName());

            logger.debug("Application Service is {} for {}", appObj.getSService(), appObj.getName());
            //check if the app is available on the given platform (Check SService)
            String appFullURL = serviceUrls.get(cs.getServiceName(appObj.getSService()));
            logger.debug("-> Application launchInfos are {}", app.getLaunchInfos());

            if (appFullURL != null) {
                app.setLaunchInfos(appFullURL);
                list.getData().add(app);
            }
        }

        // The count equals the number of apps kept, not the number available to the user.
        list.setCount(list.getData().size());

        return list;
    }

}
