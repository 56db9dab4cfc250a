package com.lanvebex.i3dx.appsservices.compassServices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.CompassUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.url.URLServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compass entry points: refresh of a tenant or a single person, licensed platforms and WU per
 * role, service name normalisation and service URL lookup.
 */
public class CompassServices {

    public static final String SERVICE_URL_KEY = "service_urls";

    private static final Logger logger = LoggerFactory.getLogger(CompassServices.class);

    /**
     * Per-role licensing summary of a person, filled by getXCompPlatform; both maps are keyed by
     * the role attribute value and are handed out without copying.
     */
    public class XCompany {

        /**
         * Role to licensed flag; a role is true once any of its rows reported isLicensed as
         * "true".
         */
        Map<String, Boolean> liscensedPlatforms = new HashMap<String, Boolean>();

        /**
         * Role to the union of the licensedPlatform lists of every row carrying that role.
         */
        Map<String, Set<String>> platformsByRole = new HashMap<String, Set<String>>();

        public XCompany() {
        }

        public Map<String, Boolean> getLiscensedPlatforms() {
            return liscensedPlatforms;
        }

        public void setLiscensedPlatforms(Map<String, Boolean> liscensedPlatforms) {
            this.liscensedPlatforms = liscensedPlatforms;
        }

        public Map<String, Set<String>> getPlatformsByRole() {
            return platformsByRole;
        }

        public void setPlatformsByRole(Map<String, Set<String>> platformsByRole) {
            this.platformsByRole = platformsByRole;
        }

    }

    /**
     * Refresh the tenant
     * 
     * @param matrix
     *            Query execution context.
     * @param cloudGlobalID
     *            cloudGlobalID
     * @throws MQLException
     * @throws MatrixException
     */
    public static void refresh(Matrix matrix, ComputingEnvironment cloudGlobalID) throws MQLException, MatrixException {
        // A null person makes the other overload refresh the whole tenant rather than one user.
        refresh(matrix, cloudGlobalID, null);
    }

    /**
     * Refresh the tenant, or only the given person when not null
     * 
     * @param matrix
     *            Query execution context.
     * @param cloudGlobalID
     *            cloudGlobalID
     * @param person
     *            person to refresh, null to refresh the tenant
     * @throws MQLException
     * @throws MatrixException
     */
    public static void refresh(Matrix matrix, ComputingEnvironment cloudGlobalID, Person person) throws MQLException, MatrixException {

        // trace
        PCS pcs = new PCS("refresh");

        // if person != null, refresh the user else refresh the tenant
        if (person != null) {

            // Only the stored compass ID of the person is erased here; no background refresh is
            // started on this branch.
            PersonServices.eraseCompassID(matrix, person);

        } else {

            // queue the environment for an asynchronous refresh
            RefreshCompassAsync rca = new RefreshCompassAsync(matrix);
            // The refresh runs on another thread after start, so this method returns before the
            // tenant is refreshed.
            rca.add(cloudGlobalID);
            pcs.lap("link");

            // run the refresh in background
            rca.start();

            // trace
            pcs.lap("refresh-start").log();

        }

    }

    /**
     * 
     * Return the results of MQL statement execution
     * 
     * @param matrix
     *            Query execution context.
     * @param stmt
     *            MQLStatement
     * @return resulting objects, null if the execution failed
     */
    public static List<MQLObject> executeStm(Matrix matrix, MQLStatement stmt) {
        // Stays null when execution throws, so callers must treat null as failure and not as an
        // empty result.
        List<MQLObject> objectsInTransaction = null;
        MQLDriver mql = new MQLDriver(matrix.getContext());

        // The statement is both registered on the driver and passed to execute.
        mql.addStatement(stmt);
        try {
            objectsInTransaction = mql.execute(stmt);
        } catch (MatrixException | IOException e) {
            // MatrixException and IOException are only printed, never rethrown.
            e.printStackTrace();
        }

        return objectsInTransaction;
    }

    /**
     * 
     * Get the licensed platforms
     * 
     * @param matrix
     *            Query execution context.
     * @param person
     *            person name
     * @return list of licensed platform objects
     */

    public List<MQLObject> getLicensedPlatform(Matrix matrix, String person) {
        return FactoryRepository.getInstance().getUserRoleRepository(matrix).getLicensedPlatform(person);
    }

    /**
     * 
     * Get the licensed XCompany Roles
     * 
     * @param matrix
     *            Query execution context.
     * @param person
     *            Person
     * @return XCompany role
     */
    public XCompany getXCompPlatform(Matrix matrix, Person person) {
        // The role attribute name comes from the repository, so rows are grouped by whatever
        // attribute it names.
        UserRole ur = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();
        XCompany xcompObj = new XCompany();
        List<MQLObject> liscensedPlatforms = getLicensedPlatform(matrix, person.getName());

        // A null list is logged with a null size and is handled by the check below.
        logger.debug("value of size of liscensedPlatforms : {}", liscensedPlatforms == null ? null : liscensedPlatforms.size());

        if (liscensedPlatforms != null && !liscensedPlatforms.isEmpty()) {

            for (MQLObject lp : liscensedPlatforms) {
                // Any value other than "true" in any case, including a missing attribute, counts
                // as not licensed.
                Boolean isLiscensed = "true".equalsIgnoreCase((String) lp.getAttribute("isLicensed"));

                // The first row of a role creates a new set so that later rows add to it without
                // sharing the row's list; for example rows A:[p1] and A:[p2] give A -> {p1, p2}.
                if (!xcompObj.getPlatformsByRole().containsKey((String) lp.getAttribute(ur.getAttrRole()))) {
                    xcompObj.getPlatformsByRole().put((String) lp.getAttribute(ur.getAttrRole()),
                            new HashSet<String>((List<String>) lp.getAttribute("licensedPlatform")));
                } else {
                    xcompObj.getPlatformsByRole().get((String) lp.getAttribute(ur.getAttrRole())).addAll((List<String>) lp.getAttribute("licensedPlatform"));
                }
                // Seeding with false lets the OR below work on a value that is never null.
                if (!xcompObj.getLiscensedPlatforms().containsKey((String) lp.getAttribute(ur.getAttrRole()))) {
                    xcompObj.getLiscensedPlatforms().put((String) lp.getAttribute(ur.getAttrRole()), false);
                }

                // The flag is ORed across rows: rows A:false then A:true give true, and a later
                // false does not reset it.
                xcompObj.getLiscensedPlatforms().put((String) lp.getAttribute(ur.getAttrRole()),
                        xcompObj.getLiscensedPlatforms().get((String) lp.getAttribute(ur.getAttrRole())) || isLiscensed);

            }

        }

        // trace

        logger.debug("XYZ1 XComp Map : {}", xcompObj.getPlatformsByRole());
        logger.debug("XYZ1 XComp Map isLicensed : {}", xcompObj.liscensedPlatforms);

        return xcompObj;

    }

    /**
     * 
     * Get the licensed WU
     * 
     * @param matrix
     *            Query execution context.
     * @param person
     *            Person
     * @return Map of role to licensed WU
     */
    public Map<String, Set<String>> getLicensedWU(Matrix matrix, Person person) {

        // user roles
        UserRole ur = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();
        // get the map of role to licensed WU
        Map<String, Set<String>> LicensedWUs = new HashMap<String, Set<String>>();
        // get the list of licensed WU for a given user
        List<MQLObject> WUList = FactoryRepository.getInstance().getUserRoleRepository(matrix).getWU(person.getName());

        // A null or empty list yields an empty map.
        if (WUList != null && !WUList.isEmpty()) {

            for (MQLObject wu : WUList) {
                Boolean isLiscensed = "true".equalsIgnoreCase((String) wu.getAttribute("isLicensed"));

                // Every role seen gets an entry, even when none of its rows is licensed, so an
                // empty set means a known role with no licensed WU.
                if (!LicensedWUs.containsKey((String) wu.getAttribute(ur.getAttrRole()))) {
                    LicensedWUs.put((String) wu.getAttribute(ur.getAttrRole()), new HashSet<String>());
                }
                // WU of unlicensed rows are never added.
                if (isLiscensed) {
                    LicensedWUs.get((String) wu.getAttribute(ur.getAttrRole())).addAll((List<String>) wu.getAttribute("WU"));
                }

            }

        }

        // trace

        logger.debug("XYZ1 Licensed WUs : {}", LicensedWUs);

        return LicensedWUs;

    }

    /**
     * Get the standardized Service Name
     * 
     * @param serviceName
     * @return StandardizedServiceName
     */
    public String getServiceName(String serviceName) {
        String stdServiceName;
        // Matching ignores case; unknown names are returned upper-cased, for example "space"
        // becomes "SPACE". A null name throws.
        switch (serviceName.toUpperCase()) {
        case "3DSWYM":
            stdServiceName = "SWYM";
            break;
        case "SEARCH":
            stdServiceName = "3DSEARCH";
            break;
        case "MPDATAMGT":
        case "MPDATAMANAGEMENT":
            stdServiceName = "MARKETPLACE";
            break;
        case "COLLABORATIVEPLATFORM":
        case "3DSPACE":
            stdServiceName = "SPACE";
            break;
        case "IFWE":
            stdServiceName = "3DDASHBOARD";
            break;
        case "NOTIFICATION":
            stdServiceName = "3DNOTIFICATIONS";
            break;
        case "3DBOM":
            stdServiceName = "3DEBOM";
            break;
        case "MYAPPS":
            stdServiceName = "3DCOMPASS";
            break;
        case "ONEPART":
            stdServiceName = "PARTSUPPLY";
            break;
        case "XENGINEERINGAPPS":
            stdServiceName = "3DXENGINEERINGAPPS";
            break;
        default:
            stdServiceName = serviceName.toUpperCase();
            break;
        }
        return stdServiceName;
    }

    /**
     * Get the compass service
     * 
     * @param withRoleService boolean
     * @return compass service
     */
    public List<Map<String, String>> getCompassServices(Matrix matrix, boolean withRoleService) {
        List<Map<String, String>> compassService = new ArrayList<Map<String, String>>();
        try {
            // Any failure is logged and an empty list is returned instead of an exception.
            compassService = CompassUtil.getCompassServices(matrix, withRoleService);
        } catch (Exception e) {
            logger.error("Retrieve of compass service failed : {}", e.getMessage());
        }
        return compassService;
    }

    /**
     * Get the URL for a given iPaaSServiceName
     * 
     * @param matrix
     * @param iPaaSServiceName
     * @param withRoleService
     * @return URL
     */
    public Map<String, String> getServiceURL(Matrix matrix, String iPaaSServiceName, boolean withRoleService) {
        return URLServices.getServiceURL(matrix, iPaaSServiceName, withRoleService);
    }

    /**
     * Check whether the environment is a licensed IFW platform of the XCompany
     * 
     * @param person
     * @param environment
     * @return true if the IFW role is licensed for the environment
     */
    public boolean xCompanyForTenant(Matrix matrix, Person person, ComputingEnvironment environment, XCompany xcomObj) {

        boolean returnVal = false;

        // Both the IFW licensed flag and the IFW platform set must hold the environment name; a
        // missing key gives false rather than a NullPointerException.
        if (xcomObj.getLiscensedPlatforms().containsKey("IFW") && xcomObj.getLiscensedPlatforms().get("IFW")
                && xcomObj.getPlatformsByRole().containsKey("IFW") && xcomObj.getPlatformsByRole().get("IFW").contains(environment.getName())) {

            returnVal = true;
        }

        return returnVal;
    }
}
