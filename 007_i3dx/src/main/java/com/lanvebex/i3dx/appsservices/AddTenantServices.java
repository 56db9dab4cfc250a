/*
 * Creates and configures a tenant's platforms, services and authorized applications through
 * Matrix. A static table gives, per service name, a synchro path, a ticket path and a
 * comma-separated role list, and configuration() turns it into a map. updateService and
 * configureSynchronisation use that map to align an existing or new Service. createPlatformBO and
 * createServiceBO build ComputingEnvironment and Service objects and write them with
 * matrix.create. createOrUpdateServices walks a properties file to create missing services or
 * refresh their URLs. Apart from the static table and the logger, all state lives in the objects
 * passed in.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.bean.OrderAgreement;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.config.ServicesConfig;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.ServiceConfig;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddTenantServices {
    /**
     * Keys of the inner map that configuration() builds for each service; configureSynchronisation
     * reads the synchro, ticket and roles values back through these same constants.
     */
    public static final String ROLES_KEY = "roles";

    public static final String TICKET_URI_KEY = "ticketURI";

    public static final String SYNCHRO_URI_KEY = "synchroURI";

    /* Each row: service name, synchro uri, ticket uri, roles */
    private static String[][] serviceSynchroConfiguration = new String[][] { 
        {"3DSPACE", "resources/ENOCsm/usermgmt/synchro", "resources/ENOCsm/usermgmt/ticket", "CSV"},
        {"3DSWYM", "synchro", "ticket", "IFW,MPU,UAU"},
        {"3DMESSAGING", "rest/synchro", "rest/ticket", "IFW,UAU,MPU"},
        {"3DPASSPORT", "synchronize", "ticket", "IFW,MPU"},
        {"6WTAG", "resources/People/synchro", "resources/People/ticket", "IFW,MPU,UAU,UPS"},
        {"3DDRIVE", "resources/ENOCsm/3ddriveusr/synchro", "resources/ENOCsm/3ddriveusr/ticket","IFW,MPU"},
        {"3DEBOM", "resources/ENOCsm/3ddriveusr/synchro", "resources/ENOCsm/3ddriveusr/ticket","WXD"},
        {"3DCOMMENT", "synchro", "ticket", "IFW,UAU"},
        {"MPDATAMGT", "resources/mdpeople/people/synchro", "resources/mdpeople/people/ticket", "PRS,PRB,PRA,MPU,UPS"},
        {"STAGINGSERVICE", "resources/DevOpsCommon/people/synchro", "resources/DevOpsCommon/people/ticket", "IFW"},
        {"3DNOTIFICATIONS", "synchro", "ticket", "IFW,MPU,UAU,BPO,BPZ"},
        {"3DDASHBOARD", "api/users/synchro", "api/users/ticket", "IFW"},
        {"SCMSERVICE", "scmservices/git/rest/synchro", "scmservices/git/rest/ticket", "IFW"},
        {"SCRSERVICE", "api/synchro", "api/ticket", "IFW"},
        {"3DLEAN", "resources/modeler/3dlean/user/synchro", "resources/modeler/3dlean/user/ticket", "LTP,LTR,PTL,PTW,COSUC"},
        {"SOURCING", "resources/sourcing/synchro", "resources/sourcing/ticket", "XSP,XCR,RFX,XSR,QFM,SRQ,XEN,PTN"},
        {"3DPLAN", "resources/synchro", "resources/ticket", "IFW"},
        {"3DSTRUCTUREDDOCUMENT", "resources/sdm/synchro", "resources/sdm/ticket", "XDO,BQM,DRC,QUY"},
        {"3DGEOSCISURVEY", "enovia/resources/geosurveyusers/synchro", "enovia/resources/geosurveyusers/ticket", "IFW"},
        {"XBYAPPLICATION", "resources/ENOCsm/3dbymeusr/synchro", "resources/ENOCsm/3dbymeusr/ticket", "XBY"},
        {"3DBUSINESSAUTOMATION", "resources/3dba/synchro", "resources/3dba/ticket", "ATO,NBA,IFW"},
        {"BUSINESSEXPERIENCE", "resources/synchro/busexp/usr/synchro", "resources/synchro/busexp/usr/ticket", "BED"},
        {"GLOBE", "authoring/compass/synchro", "authoring/compass/ticket", "CCN,CCNIC,CMO,CMOIC,CRM,CRMIC,CTV,CTVIC,CYL,CYLIC,UXV,CTYDE"},
        {"TRAVELAUTHORIZATION", "resources/peoplemodeler/synchro", "resources/peoplemodeler/ticket", "IFW"},
        {"SCOPEOFWORK4PARTNER", "resources/SOW4P/synchro", "resources/SOW4P/ticket", "IFW"},
        {"SEMICONDUCTORREPO", "/resources/dsrepo/synchro", "/resources/dsrepo/ticket", "XSF,XCC"},
        {"BUSINESSPROCESS", "/api/v2/integration/3ds/synchro", "/api/v2/integration/3ds/ticket", "BPZ,BPO,BPR,BPW,UXT,BPB"},
        {"R2VSURVEY", "/enovia/resources/r2v/v1/modeler/synchro", "/enovia/resources/r2v/v1/modeler/ticket", "IFW"},
        {"LCEXP", "person/synchro", "person/ticket", "IFW"},
        {"CDACCESSCONTROL", "synchro", "ticket", "IFW"},
        {"3DLIFECYCLE", "resources/kanban/synchro", "resources/kanban/ticket", "IFW,CSV,XPP"},
        {"3DMFGOPSMGMTST", "resources/usermgmt/synchro", "resources/usermgmt/ticket", "MAP,MPV,MWO,MWS"},
        {"3DERE", "/enovia/resources/r2v/v1/modeler/synchro", "/enovia/resources/r2v/v1/modeler/ticket", "IFW"},
        {"SUPPLYCHAINDATA", "users/synchro", "users/ticket", "IFW,SNW,CSV"},
        {"MYCLIENTENGAGEMENT", "enovia/mysalespipeline/integration/api/partner/synchro", "enovia/mysalespipeline/integration/api/partner/ticket", "IFW"},
        {"VALUEMODEL", "resources/peoplemodeler/synchro", "resources/peoplemodeler/ticket", "IFW"},
        {"USERSGROUP", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "IFW"},
        {"LAKEGOVERNANCE", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "DAS"},
        {"ONTOLOGY", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "DAS"},
        {"MOLECULARSIMULATION", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "BAR,LSBGS,HTBCC,HTBMD,BMH,BCB,BCH,BMA,EMCPD,EMCPE,EMCPS,BVL,BCO,BEF,BFS,BBS,BLM,BEA,BIY,BTD,BRR,BSP,BFC,BFD"},
        {"BIOEXPERIMENT", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "BSI,BEA,BEF,BRV,LSBGS,LSBSB,BFS,BLA,LSBAS,BRD,BLM,BLT,BMH,BBS,BCB,BCH,BCO,HTBMD,BFC,BFD"},
        {"3DPORTFOLIO", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "IFW,XPM"},
        {"3DNETWORK", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket", "PTN,RFX,BFS,XSR,XSP,XCR,TDP,BRR,HTBMD,BMH,BLM,BCH,BBS,BCB,BCO,BEA,BEF,BIY,BMA,BMG,BMT,BTD,BVL,EMCPE,LSBAS,SRQ"},
        {"3DORGANIZATION", "3dorg/resources/synchro", "3dorg/resources/ticket","IFW"},
        {"DATAPREPAUTHORING", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket","OCB,XPR"},
        {"BIOSYSTEMS", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket","BBS,BCH,BMH"},
        {"MATERIALS", "3drdfpersist/resources/synchro", "3drdfpersist/resources/ticket","BSR,BRR,BAR,BEF,BEV,BRV,LSBGS,LSBSB,BFS,HTBMD,BLT,BLM,BLA,LSBTM,BRD,BMH,BCB,BCH,LSBAS,BEA,BCO,BBS,BMA,BMT,EMCPE,BVL,BMG,BTD,BIY,BSP,BFC,BFD,BMV"},
        {"PACKAGEREGISTRY", "synchro", "ticket","IFW"},
        {"3DORGMGMT", "resources/orgm/synchro", "resources/orgm/ticket","IFW"}
    };

    private static final Logger logger = LoggerFactory.getLogger(AddTenantServices.class);

    /**
     * Builds a new map on every call, keyed by the table's first column exactly as written (upper
     * case). Each value is a new HashMap of the other three columns, so changing it leaves the
     * table as it is. The merge function keeps the first row if two rows share a name. For
     * example, the 3DSWYM row yields {synchroURI=synchro, ticketURI=ticket, roles=IFW,MPU,UAU}.
     */
    public static Map<String, Map<String, String>> configuration() {
        return Stream.of(AddTenantServices.serviceSynchroConfiguration).map(row -> {
                    String key = row[0];
                    Map<String, String> variants = new HashMap<>();
                    variants.put(SYNCHRO_URI_KEY, row[1]);
                    variants.put(TICKET_URI_KEY, row[2]);
                    variants.put(ROLES_KEY, row[3]);

                    // The entry carries the name and its map into toMap, which uses them as key
                    // and value.
                    return new AbstractMap.SimpleEntry<String, Map<String, String>>(key, variants);
                }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (a, b) -> a));
    }

    /**
     * The lookup is exact, so any name that is not in the table, or not upper-cased, gives null;
     * configureSynchronisation upper-cases the name before calling.
     */
    private static Map<String, String> configFor(String serviceName)
    {
        return configuration().get(serviceName);
    }

    /**
     * Aligns the service's pnoSync, wsurl, ticket URI and roles with the table entry for its name.
     * Each setter is called only when the value differs, so unchanged fields are not touched. A
     * name missing from the table returns at once, leaving every field, pnoSync included, as it
     * was.
     */
    public static void configureSynchronisation(Service aService,
            String serviceName, boolean hasDsi) {

        // Define Synchro, Ticket, Roles
        Map<String, String> paramConfig = configFor(serviceName.toUpperCase());

        if (paramConfig == null) {
            return;
        }

        // Set pnoSync
        String expectedPnoSync = pnosync(serviceName);
        String currentPnoSync = aService.getPnoSync();

        // The expected value sits on the left of equals, so a null current value counts as
        // different instead of failing. For example, 3DSWYM expects "2" and 3DCOMMENT expects "1".
        if (!expectedPnoSync.equals(currentPnoSync)) {
            logger.debug(String.format("pnosync will change from [%s] to [%s]",
                    currentPnoSync, expectedPnoSync));
            aService.setPnoSync(expectedPnoSync);
        }

        // Set synchro, this changes wsurl
        String expectedSynchro = paramConfig.get(SYNCHRO_URI_KEY);
        String currentSynchro = aService.getWsurl();
        if (!expectedSynchro.equals(currentSynchro)) {
            logger.debug(String.format(
                    "synchroURI will change from [%s] to [%s]", currentSynchro,
                    expectedSynchro));
            aService.setWsurl(expectedSynchro);
        }

        // Set ticket, this changes ticketuri
        String newTicketUri = paramConfig.get(TICKET_URI_KEY);
        String currentTicketUri = aService.getTicketUri();
        if (!newTicketUri.equals(currentTicketUri)) {
            logger.debug(String.format("ticketURI will change from [%s] to [%s]",
                    currentTicketUri, newTicketUri));
            aService.setTicketUri(newTicketUri);
        }

        // Set roles
        String expectedRoles = paramConfig.get(ROLES_KEY);
        // With hasDsi the suffix is added to the table value, so 3DPASSPORT expects
        // "IFW,MPU,InternalDS". The comparison below uses this longer string, so a call with the
        // opposite hasDsi flag rewrites the stored roles.
        if (hasDsi) {
            expectedRoles = expectedRoles + ",InternalDS";
        }
        String currentRoles = aService.getRoles();
        if (!expectedRoles.equals(currentRoles)) {
            logger.debug(String.format("Roles will change from [%s] to [%s]",
                    currentRoles, expectedRoles));
            aService.setRoles(expectedRoles);
        }
    }

    /**
     * Picks the key that updateService stores on a service that has no id yet. Listed names map to
     * fixed keys, and three of them map to an empty string. Any other name becomes its upper-cased
     * form plus "_URL", so "3dPlan" gives "3DPLAN_URL".
     */
    private static String key(String serviceName)
    {
        switch(serviceName.toUpperCase())
        {
            case "3DSPACE": return "MYAPPS_URL";
            case "3DSWYM": return "SWYM_URL";
            case "3DMESSAGING": return "RTC_REST";
            case "3DPASSPORT": return "PASSPORT_URL";
            case "6WTAG": return "";
            case "3DDRIVE": return "";
            case "3DEBOM": return "";
            case "GLOBE": return "GLOBE_URL";
            case "MPDATAMGT": return "MP_URL";
            case "GEOSERVICE": return "GEO_URL";
            case "SPACONTENTOPTIMIZER": return "SPACO_URL";
            case "3DCOMMENT": return "COMM_URL";
            default:
                return serviceName.toUpperCase() + "_URL";
        }
    }

    /**
     * use default values if service is just created
     *
     * @param aService
     * @param serviceName
     * @param newUrl
     * @param newVersion
     */
    public static void updateService(Service aService, String serviceName,
            String newUrl, String newVersion, boolean crossCompany, boolean hasDsi) {

        // Set a pnoSync by default
        if (!aService.hasId()) {
            // A service without an id is treated as new and gets generic defaults plus a key
            // derived from serviceName.
            logger.debug("service [{}] doesn't exists, init with default", aService.getName());
            // For names in the table, configureSynchronisation replaces all four of these values
            // just below: pnoSync becomes "2" or "1" and the roles become non-empty. The "3" and
            // the empty roles therefore remain only for names that are not in the table.
            aService.setPnoSync("3");
            aService.setWsurl("synchro");
            aService.setTicketUri("ticket");
            aService.setRoles("");
            aService.setKey(key(serviceName));
        }

        // The URL comparison ignores case, so a change in letter case alone is not applied. An
        // empty newUrl never clears the stored URL; it is only logged as a warning.
        if (!newUrl.equalsIgnoreCase(aService.getUrl())) {
            if(newUrl.isEmpty())
            {
                logger.warn("For some reason, Service Controller try to set URL of {} to NULL!", aService.getName());
            }
            else
            {
                logger.debug(String.format("URL will change from [%s] to [%s]",
                        aService.getUrl(), newUrl));
                aService.setUrl(newUrl);
            }
        }

        // Set synchro, roles and ticket uri
        configureSynchronisation(aService, serviceName, hasDsi);

        // The version is set only for a non-empty value, so null or "" keeps the stored version.
        if(newVersion != null && !newVersion.isEmpty()) {
            aService.setVersion(newVersion);
        }
    }

    /**
     * Set the OTT for a particular service if ott is defined in the property
     * file
     *
     * @param aService
     * @param serviceName
     * @param properties
     */
    public static void setOTT(Service aService, Properties properties,
            String serviceName) {
        // For the listed services, the credentials string is a prefix, a property name and a
        // colon, followed by the property value, with "" as the fallback. A missing property
        // therefore still gives a non-empty string, such as "swymott:swym.ott:". MPDATAMGT never
        // reads a property. Any other name leaves newOTT empty, and the private setOTT then
        // changes nothing.
        String newOTT = "";

        // update OTT
        switch (serviceName.toUpperCase()) {
        case "3DSPACE":
            newOTT = "ev6ott:space.ott:" + properties.getProperty("space.ott", "");
            break;
        case "3DSWYM":
            newOTT = "swymott:swym.ott:" + properties.getProperty("swym.ott", "");
            break;
        case "3DPASSPORT":
            newOTT = "passportott:passport.ott:" + properties.getProperty("passport.ott", "");
            break;
        case "3DMESSAGING":
            newOTT = "rtcott:rtc.ott:" + properties.getProperty("rtc.ott", "");
            break;
        case "6WTAG":
            newOTT = "taggerott:tagger.ott:" + properties.getProperty("tag.ott", "");
            break;
        case "3DDRIVE":
            newOTT = "driveott:drive.ott:" + properties.getProperty("drive.ott", "");
            break;
        case "3DEBOM":
            newOTT = "ebomott:ebom.ott:" + properties.getProperty("ebom.ott", "");
            break;
        case "MPDATAMGT":
            newOTT = "mpott:mp.ott:";
            break;
        case "3DCOMMENT":
            newOTT = "commentott:comment.ott:" + properties.getProperty("comment.ott", "");
            break;
        default:
            break;

        }

        setOTT(aService, newOTT);
    }

    /**
     * Only a non-empty string replaces the credentials; an empty one keeps whatever the service
     * already holds.
     */
    private static void setOTT(Service aService, String ott) {
        if (!ott.isEmpty()) {
            // the OTT holds credentials, so its value is not logged
            logger.debug("credentials of service [{}] will change", aService.getName());
            aService.setCredentials(ott);
        }
    }

    /**
     * Returns "2" for 3DSPACE, 3DDRIVE, 3DSWYM and MPDATAMGT in any letter case, and "1" for every
     * other name. configureSynchronisation reaches this only for names in the table.
     */
    private static String pnosync(String serviceName) {
        switch (serviceName.toUpperCase()) {
        case "3DSPACE":
            return "2";

        case "3DDRIVE":
            return "2";

        case "3DSWYM":
            return "2";

        case "MPDATAMGT":
            return "2";

        default:
            return "1";
        }
    }

    /**
     * Match a specific service name to Model name
     *
     * @param serviceName
     * @return
     */
    public static String serviceType(String serviceName) {
        // Listed names map to the name of their AppsMngtConstants.ServiceName constant. 3DPASSPORT
        // is returned upper-cased. Any unlisted name comes back unchanged in its original case, so
        // "3dPlan" stays "3dPlan".
        switch (serviceName.toUpperCase()) {
        case "3DSPACE":
            return AppsMngtConstants.ServiceName.SPACE.name();
        case "3DSWYM":
            return AppsMngtConstants.ServiceName.SWYM.name();
        case "3DMESSAGING":
            return AppsMngtConstants.ServiceName.RTC.name();
        case "3DPASSPORT":
            return serviceName.toUpperCase();
        case "6WTAG":
            return AppsMngtConstants.ServiceName.TAGGER.name();
        case "3DDRIVE":
            return AppsMngtConstants.ServiceName.DRIVE.name();
        case "3DEBOM":
            return AppsMngtConstants.ServiceName.EBOM.name();
        case "GLOBE":
            return AppsMngtConstants.ServiceName.GLOBE.name();
        case "MPDATAMGT":
            return AppsMngtConstants.ServiceName.MARKETPLACE.name();
        case "GEOSERVICE":
            return AppsMngtConstants.ServiceName.GEOSERVICE.name();
        case "SPACONTENTOPTIMIZER":
            return AppsMngtConstants.ServiceName.SPACONTENTOPTIMIZER.name();
        case "3DCOMMENT":
            return AppsMngtConstants.ServiceName.COMMENT.name();
        }
        return serviceName;
    }

    /**
     * Create a platform using business object
     *
     * @param matrix
     * @param id
     * @param wu
     *            work unit
     * @param cepParent
     *            parent cep
     * @param onlineInstance
     * @param pdb
     *            online instance of WU
     * @param dsTenant
     * @param level
     * @param parentCepOTT
     */
    public static void createPlatform(Matrix matrix, String id, String wu,
            String cepParent, String onlineInstance, String pdb, boolean dsTenant, String level, String parentCepOTT)
            throws MQLException {
        // Delegates with geo, source and parent left null and discards the environment that was
        // created.
        createPlatformBO(matrix, id, wu, cepParent, onlineInstance, pdb, dsTenant, level, parentCepOTT);
    }

    /**
     * Names the platform empName plus "_" plus the type's value, and uses empName as both the
     * display prefix and the online instance. It passes no WU and no PDB, a false DS-tenant flag,
     * and an empty level and OTT. For example, empName "emp1" with type value "X" creates
     * "emp1_X", displayed as "emp1 - emp1_X".
     */
    public static ComputingEnvironment createEMP(Matrix matrix,
                        String empName, MarketPlaceServiceConfig.EMPType empType) throws MQLException, MatrixException {
        return createPlatformBO(matrix, empName + "_" + empType.getValue(), null,
                empName, empName, null, false, "", "");

    }

    /**
     * Passes null for geo, source and parent, so the full overload skips all three optional
     * setters.
     */
    public static ComputingEnvironment createPlatformBO(Matrix matrix, String id, String wu,
            String cepParent, String onlineInstance, String pdb, boolean dsTenant, String level, String parentCepOTT) throws MQLException
    {
        return createPlatformBO(matrix, id, wu, cepParent, onlineInstance, pdb, dsTenant, level, parentCepOTT, null, null, null);
    }

    /**
     * Create a platform using business object
     *
     * @param matrix
     * @param id
     * @param wu
     *            work unit
     * @param cepParent
     *            parent cep
     * @param onlineInstance
     * @param pdb
     *            online instance of WU
     * @param dsTenant 
     */
    public static ComputingEnvironment createPlatformBO(Matrix matrix, String id, String wu,
            String cepParent, String onlineInstance, String pdb, boolean dsTenant, String level, String parentCepOTT, String geo,
            String source, String parent) throws MQLException {

        // The platform is built in memory first and written only by the final matrix.create. Any
        // WU is created before that, so the platform's link to the WU is part of its first write.
        logger.info("Create platform {}", id);

        ComputingEnvironment aCE = new ComputingEnvironment(id);
        // The display name joins the parent and the id, for example "cep1 - plat1".
        aCE.setDisplayName(cepParent + " - " + id);
        aCE.setEnvironmentType(ComputingEnvironment.Type.Platform);
        aCE.setLevel(level);
        aCE.setOTT(parentCepOTT);
        aCE.setOnlineInstance(onlineInstance);
        // Geo, source and parent are set only when non-null and non-empty, so the environment
        // keeps its defaults for them otherwise.
        if (geo != null && !geo.isEmpty()){ 
            aCE.setGeo(geo);
        }
                
        if (source != null && !source.isEmpty()) {
            aCE.setSource(source);
            
            // Only the source "ifweloop", in any letter case, marks the platform as cross-company
            // and share-enabled; any other source is just stored.
            if (source.equalsIgnoreCase("ifweloop")) {
                aCE.setCrossCompany(true);
                aCE.setShareEnabled(true);
            }
        } 

        if (parent != null && !parent.isEmpty()){
            aCE.setParent(parent);
        }


        // Every platform built here gets role requests and 3DMessaging enabled, whatever the
        // arguments.
        aCE.setRoleRequest(true);
        aCE.set3DMessaging(true);
        aCE.setDSTenant(dsTenant);

        // A WU is handled only for a non-empty name. An existing WU is linked without being
        // fetched or changed, so its own fields stay as they are. A missing one is created with
        // the platform id as its display name and the PDB as its online instance.
        if (wu != null && !wu.isEmpty()) {
            // Create the WU
            ComputingEnvironment wuCE = new ComputingEnvironment(wu);

            if (!matrix.exists(wuCE)) {
                logger.debug("Create WU {}", wuCE);
                wuCE.setDisplayName(id);
                wuCE.setEnvironmentType(ComputingEnvironment.Type.WU);
                wuCE.setOnlineInstance(pdb);
                wuCE.setRoleRequest(true);
                wuCE.set3DMessaging(true);
                if (geo != null && !geo.isEmpty()){ 
                    wuCE.setGeo(geo);
                }
                
                ComputingEnvironmentUtil.updateSCE(matrix, wuCE);
                matrix.create(wuCE);
                aCE.setLinkedEnvironment(wuCE.getName());
            } else {
                aCE.setLinkedEnvironment(wuCE.getName());
            }
        }

        ComputingEnvironmentUtil.updateSCE(matrix, aCE);
        matrix.create(aCE);

        // Returns the in-memory object that was written, so createEMP and other callers can use it
        // without fetching.
        return aCE;
    }

    /**
     * Create a basic service using business object
     *
     * @param matrix
     * @param aCE
     * @param name
     * @param url
     * @param key
     * @throws MQLException
     */
    public static void createService(Matrix matrix, ComputingEnvironment aCE,
            String name, String url, String synchroURi, String ticketUri,
            String version, String credentials, String pnoSync, String key, String roles)
            throws MQLException {
        // Delegates to createServiceBO and discards the returned Service.
        createServiceBO(matrix, aCE, name, url, synchroURi, ticketUri, version, credentials, pnoSync, key, roles);
    }

    /**
     * Create a basic service using business object
     *
     * @param matrix
     * @param aCE
     * @param name
     * @param url
     * @param key
     * @throws MQLException
     */
    public static Service createServiceBO(Matrix matrix, ComputingEnvironment aCE,
            String name, String url, String synchroURi, String ticketUri,
            String version, String credentials, String pnoSync, String key, String roles)
            throws MQLException {

        /* create service */
        Service service = new Service(aCE, name);
        // Identity comes from the environment and the name. If the service already exists, this
        // method neither writes nor fetches it: it logs an error and returns an object whose
        // fields were not loaded from storage.
        if (!matrix.exists(service)) {
            logger.info("Create service {}", service);
            service.setComputingEnvironment(aCE);
            service.setUrl(url);
            service.setWsurl(synchroURi);
            service.setTicketUri(ticketUri);
            service.setKey(key);
            service.setPnoSync(pnoSync);
            service.setRoles(roles);

            // Version and credentials are optional and stay unset when null or empty, while the
            // URL, paths, key, pnoSync and roles are set from the arguments as given.
            if (version != null && !version.isEmpty()) {
                service.setVersion(version);
            }

            if (credentials != null && !credentials.isEmpty()) {
                service.setCredentials(credentials);
            }

            // Created only after every field is set, so one write carries all of them.
            matrix.create(service);
        } else {
            logger.error("Service {} already exists", service);
        }
        return service;
    }

    /**
     * Handles two fixed applications, each only if it already exists in storage, so a missing
     * application is skipped without error. Each application is fetched before it becomes one end
     * of the connection. A null source on the environment always yields Private visibility.
     */
    public static void createPowerByCustomApps(Matrix matrix,
            ComputingEnvironment aCE) throws MQLException {
        /*
         * Authorize the hard-coded PoweredBy applications on the environment, public only for
         * the matching source.
         */
        Application map_catcdveap = new Application("MAP-CATCDVEAP");
        if (matrix.exists(map_catcdveap)) {
            matrix.fetch(map_catcdveap);
            AuthorizedAppOn connection = new AuthorizedAppOn(map_catcdveap, aCE);

            AuthorizedAppOn.Visibility vis = AuthorizedAppOn.Visibility.Private;
            if ((aCE.getSource() != null) && (aCE.getSource().equalsIgnoreCase("My3DExpCATIA"))) {
                vis = AuthorizedAppOn.Visibility.Public;
            }

            logger.debug("vis = {}, getSource {}", vis.toString(), aCE.getSource());
            connection.setVisibility((aCE.getSource() != null) && (aCE.getSource().equalsIgnoreCase("My3DExpCATIA")) ?
                                    AuthorizedAppOn.Visibility.Public : AuthorizedAppOn.Visibility.Private);
            matrix.connect(connection);

        }

        Application powerByCustomApps = new Application("MAP-AAAPBYSWX");
        if (matrix.exists(powerByCustomApps)) {
            matrix.fetch(powerByCustomApps);

            AuthorizedAppOn appOn = new AuthorizedAppOn(powerByCustomApps, aCE);

            appOn.setVisibility((aCE.getSource() != null) && (aCE.getSource().equalsIgnoreCase("My3DExpSW")) ?
                              AuthorizedAppOn.Visibility.Public : AuthorizedAppOn.Visibility.Private);
            matrix.connect(appOn);
        }
    }

    /**
     * Any non-empty tenancy other than exactly "publicCloud" counts as VPC, and a missing property
     * counts as not VPC. The comparison is case-sensitive, so "publicCloud" gives false but
     * "PublicCloud" gives true.
     */
    private static boolean isVpcFromProperties(Properties aProps) {
        String iaasTenancy = aProps.getProperty("deployedIn.iaaSTenancy", "");
        return !iaasTenancy.isEmpty() && !iaasTenancy.equals("publicCloud");
    }

    /**
     * Based on a complete properties file, create and update all services
     *
     * @param matrix
     * @param properties
     * @param aCE
     * @throws MQLException
     */
    public static void createOrUpdateServices(Matrix matrix,
            Properties properties, ComputingEnvironment aCE) throws MQLException {
        // The version is read once and used only for services created in this call; existing
        // services receive only URL updates.
        String version = properties.getProperty("tenant.version", "");

        boolean isVpc = isVpcFromProperties(properties);

        // 3DPASSPORT is added to the set when absent, so it is processed even if the services
        // property leaves it out.
        Set<String> services = Util.csvToSet(properties.getProperty("services", ""));

        if(!services.contains("3DPASSPORT")) {
            services.add("3DPASSPORT");
        }

        for (String name : services) {
            // Names are trimmed before use. The URL property is looked up under the trimmed name
            // as written, while the service config lookup upper-cases it.
            name = name.trim();
            String url = properties.getProperty(name, "");

            // we create if and only if the url is not empty.
            ServiceConfig config = ServicesConfig.get(name.toUpperCase());

            // Existence is checked under the environment name, an underscore and the configured
            // service name, the same name createServiceBO builds from the environment and
            // config.getName().
            Service service = new Service(aCE.getName() + "_" + config.getName());
            if (!matrix.exists(service)) {
                // A missing service is created only when its URL is non-empty; otherwise it is
                // skipped with a warning and nothing is written.
                if (!url.isEmpty()) {
                    String ottKey = config.getOttKey();
                    String ott = properties.getProperty(ottKey, "");
                    // The OTT value comes from the property named by the config's OTT key,
                    // defaulting to "", and buildOTT turns it into the credentials. The blocking
                    // value, which uses the VPC variant when isVpc is true, fills the pnoSync
                    // argument of createService.
                    String blocking = isVpc ? config.getBlockingVpc() : config.getBlocking();
                    createService(matrix,
                            aCE,
                            config.getName(),
                            url,
                            config.getSynchroUri(),
                            config.getTicketUri(),
                            version,
                            config.buildOTT(ott),
                            blocking,
                            config.getKey(),
                            config.getRoles());
                } else {
                    logger.warn("the service {} isn't provided by Service Controller", name);
                }
            } else {
                // An existing service is fetched and written back only when a non-empty URL
                // differs exactly, case-sensitively, unlike updateService. Its other fields are
                // not refreshed from the config, and an empty URL only logs a warning.
                matrix.fetch(service);
                if (!url.isEmpty() && !url.equals(service.getUrl())) {
                    logger.info("service's[{}] url is updated with value : [{}] (old value [{}])", name, url, service.getUrl());
                    service.setUrl(url);
                    matrix.update(service);
                }
                else {
                    if (url.isEmpty()) {
                        logger.warn("For some reason, Service Controller try to set an existing URL to NULL!");
                    }
                }
            }
        }
    }

    /**
     * Copies the six agreement fields onto the environment without any checks, so each one
     * overwrites the previous value.
     */
    public static void setAgreement(Matrix aMatrix, ComputingEnvironment aEnv, OrderAgreement aAgreement) throws MQLException {
        //apply the agreement data to the environment
        aEnv.setAgreementId(aAgreement.getId());
        aEnv.setAgreementCategory(aAgreement.getCategory());
        aEnv.setAgreementVersion(aAgreement.getVersion());
        aEnv.setAgreementDate(aAgreement.getDate());
        aEnv.setAgreementUrl(aAgreement.getUrl());
        aEnv.setAgreementDownloadUrl(aAgreement.getDownloadUrl());

        // A single update persists all six fields together.
        aMatrix.update(aEnv);
    }
}
