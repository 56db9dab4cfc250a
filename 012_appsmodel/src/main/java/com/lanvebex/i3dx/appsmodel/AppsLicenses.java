/*
 * Queries license data through LicenseUtil and turns each returned list of maps into a map keyed
 * by one string field of each entry. Each query method first asks EnvPropertyUtil whether the
 * environment is on-premise. If so it calls the LicenseUtil overload without a tenant; otherwise
 * it passes the tenant name with the "@@MyAppsAdminOID" suffix. Entries whose key field is null or
 * empty are left out, and a text trace of every entry is written only at debug level. isConsumed
 * is built on getInfosForUser, and releaseLicense uses isConsumed to decide whether to call
 * LicenseUtil.releaseLicenses before removing the product from the user record.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsLicenses
{
    /**
     * Returns every license entry keyed by its "licname" value. If two entries share a licname,
     * HashMap.put keeps the later one. Example: entries with licname "A", "" and "A" give a
     * one-key map whose "A" holds the third entry, and the empty one appears only in the trace.
     */
    public static Map<String, Map<String, Object>> getInfos(Context ctx, String tenantName) throws MatrixException
    {
        Logger log = LoggerFactory.getLogger(AppsLicenses.class);
        // The trace is built for every entry even when debug logging is off; only the final write
        // is guarded.
        StringBuilder logWorks = new StringBuilder();
        List<Map<?, ?>> licResults;
        if (EnvPropertyUtil.isOnPremisse(ctx)) {
            logWorks.append("onPremise LicenseUtil.getLicenseInfo(context, \"\", \"\") Results:\n");
            licResults = LicenseUtil.getLicenseInfo(ctx, "", "");
        } else {
            logWorks.append("LicenseUtil.getLicenseInfo(context, ").append(tenantName)
                  .append("@@MyAppsAdminOID, \"\") Results:\n");
            licResults = LicenseUtil.getLicenseInfo(ctx, tenantName + "@@MyAppsAdminOID", "");
        }
        
        Map<String, Map<String, Object>> returnedMap = new HashMap<>();
        
        for (Map<?, ?> res : licResults) {
            // A non-String value under "licname" makes this cast throw ClassCastException.
            String licName = (String)res.get("licname");
            
            if (licName == null || licName.isEmpty()) {
                logWorks.append("Entry found with licname null or empty: ")
                        .append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
            } else {
                logWorks.append(licName).append(" -> ").append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
                // The stored value is the same map object held in the LicenseUtil result list.
                returnedMap.put(licName, (Map<String, Object>) res);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(logWorks.toString());
        }
        
        return returnedMap;
    }

    /**
     * Same flow as getInfos, but over one user's license usage, still keyed by "licname"; the
     * on-premise call passes no tenant.
     */
    public static Map<String, Map<String, Object>> getInfosForUser(Context ctx, String tenantName, String unifiedName) throws MatrixException
    {
        Logger log = LoggerFactory.getLogger(AppsLicenses.class);
        StringBuilder logWorks = new StringBuilder();
        List<Map<?, ?>> licResults;
        if (EnvPropertyUtil.isOnPremisse(ctx)) {
            logWorks.append("onPremise LicenseUtil.getUserLicenseUsage(context, ").append(unifiedName)
                    .append(", null) Results:\n");
            licResults = LicenseUtil.getUserLicenseUsage(ctx, unifiedName, null);
        } else {
            logWorks.append("LicenseUtil.getUserLicenseUsage(context, ").append(unifiedName)
                    .append(", ").append(tenantName)
                    .append("@@MyAppsAdminOID, null) Results:\n");
            licResults = LicenseUtil.getUserLicenseUsage(ctx, unifiedName, tenantName + "@@MyAppsAdminOID", null);
        }
        
        Map<String, Map<String, Object>> returnedMap = new HashMap<>();
        
        for (Map<?, ?> res : licResults) {
            String licName = (String)res.get("licname");
            
            if (licName == null || licName.isEmpty()) {
                logWorks.append("Entry found with licname null or empty: ")
                        .append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
            } else {
                logWorks.append(licName).append(" -> ").append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
                returnedMap.put(licName, (Map<String, Object>) res);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug(logWorks.toString());
        }
        
        return returnedMap;
    }

    /**
     * Same flow again over the usage of one license, but keyed by "username", so the result maps
     * each user to that user's usage entry.
     */
    public static Map<String, Map<String, Object>> getInfosForLicense(Context ctx, String tenantName, String licenseName) throws MatrixException
    {
        Logger log = LoggerFactory.getLogger(AppsLicenses.class);
        StringBuilder logWorks = new StringBuilder();
        List<Map<?, ?>> licResults;
        if (EnvPropertyUtil.isOnPremisse(ctx)) {
            logWorks.append("onPremise LicenseUtil.getLicenseUsage(context, ").append(licenseName)
                    .append(", null) Results:\n");
            licResults = LicenseUtil.getLicenseUsage(ctx, licenseName, null);
        } else {
            logWorks.append("LicenseUtil.getLicenseUsage(context, ").append(tenantName)
                    .append("@@MyAppsAdminOID, ").append(licenseName)
                    .append(", null) Results:\n");
            licResults = LicenseUtil.getLicenseUsage(ctx, tenantName + "@@MyAppsAdminOID", licenseName, null);
        }
        
        Map<String, Map<String, Object>> returnedMap = new HashMap<>();
        
        for (Map<?, ?> res : licResults) {
            // Despite its name, licName holds the user name here, and entries without one are
            // skipped.
            String licName = (String)res.get("username");
            
            if (licName == null || licName.isEmpty()) {
                logWorks.append("Entry found with username null or empty: ")
                        .append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
            } else {
                logWorks.append(licName).append(" -> ").append(Util.dumpMapObject((Map<String, Object>) res)).append("\n");
                returnedMap.put(licName, (Map<String, Object>) res);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug(logWorks.toString());
        }
        
        return returnedMap;
    }
    
    /**
     * True only when the user's usage map has a key exactly equal to productName, so the match is
     * case-sensitive. Each call runs a fresh LicenseUtil query.
     */
    public static boolean isConsumed(Context ctx, String userName, String productName, String tenantName) throws MatrixException {
        return AppsLicenses.getInfosForUser(ctx, tenantName, userName).containsKey(productName);
    }
    
    /**
     * Returns false when the release call throws MatrixException or removeProduct reports failure.
     * A MatrixException from the isConsumed check is outside the try block and reaches the caller.
     */
    public static boolean releaseLicense(Context ctx, AppsMngtUser mngtUser, ComputingEnvironment2 tenant, String productName) throws MatrixException {
        boolean isConsumed = AppsLicenses.isConsumed(ctx, mngtUser.getName(), productName, tenant.getName());
        if (isConsumed) {
            try {
                // This method has no on-premise branch, so the release always uses the suffixed
                // tenant name.
                String tenantName = tenant.getName() + "@@MyAppsAdminOID";
                LoggerFactory.getLogger(AppsLicenses.class).debug("Call to LicenseUtil.releaseLicenses(context, {}, {}, [{}], null)",
                        mngtUser, tenantName, productName);
                LicenseUtil.releaseLicenses(ctx, mngtUser.getName(), tenantName, new String[] {productName}, null);
            } catch (MatrixException ex) {
                LoggerFactory.getLogger(AppsLicenses.class).warn("DSLS threw a MatrixException while releasing license: {}", ex.getMessage());
                return false;
            }
            // Removal runs only after a successful release, so a failed release leaves the user
            // record unchanged.
            if (!mngtUser.removeProduct(ctx, tenant, productName)) {
                LoggerFactory.getLogger(AppsLicenses.class).warn("Impossible to remove license {} from user {} on env {} in MyApps database",
                        productName, mngtUser, tenant);
                return false;
            }
        } else {
            // When the license is not in use, only the user record is updated.
            if (!mngtUser.removeProduct(ctx, tenant, productName)) {
                LoggerFactory.getLogger(AppsLicenses.class).warn("Impossible to remove license {} from user {} on env {} in MyApps database",
                        productName, mngtUser, tenant);
                return false;
            }
        }
        return true;
    }

}
