/*
 * Stores per-user key/value settings in the "Affinity List" attribute of an "Affinity" business
 * object, named after the user plus "_Affinities", in vault "eService Production". A write reads
 * and rewrites the whole list. setUserAffinities makes sure the object exists, reads the current
 * map with getUserAffinities, adds the pair, and writes back the full list as "k=v,k=v". Because
 * "," and "=" are the delimiters, keys and values containing them are rejected before anything is
 * stored.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;

import org.slf4j.LoggerFactory;

public class AppsUsersAffinities
{

    /**
     * Returns true when the object already existed or was created with revision "-" and policy
     * "MyApps_Policy". Returns false for a null or empty name or a MatrixException.
     */
    private static boolean create(Context context, String unifiedName) {
        if (unifiedName == null || unifiedName.isEmpty()) {
            return false;
        }
        try {
            BusinessObject boAffinity = new BusinessObject("Affinity", unifiedName + "_Affinities", "-", "eService Production");
            if (!boAffinity.exists(context)) {
                boAffinity.create(context, "MyApps_Policy");
            }
            boAffinity.close(context);
            return true;
        } catch (MatrixException ex) {
            LoggerFactory.getLogger(AppsUsersAffinities.class).error("MatrixException while creating user affinities", ex);
            return false;
        }
        
    }
    
    public static boolean setUserAffinities(Context context, String unifiedName,
            String key, String value)
    {
        // A null key or value throws NullPointerException here. Example: key "a=b" is refused
        // because reading it back would split at the first "=".
        if (key.contains(",") || value.contains(",") || key.contains("=") || value.contains("=")) {
            LoggerFactory.getLogger(AppsUsersAffinities.class).error("Forbidden to use coma or = in affinity key or value");
            return false;
        }
        try {
            boolean booExists = create(context, unifiedName);
            if (!booExists) {
                return false;
            }
            // An existing value under the same key is replaced by put.
            Map<String, String> affinities = getUserAffinities(context, unifiedName);

            // add the new affinity
            affinities.put(key, value);

            // update in affinities
            BusinessObject boAffinity = new BusinessObject("Affinity", unifiedName + "_Affinities", "-", "eService Production");
            // The object is opened before the attribute write and closed after it.
            boAffinity.open(context);
            boAffinity.setAttributeValue(context, "Affinity List", dumpAffinities(affinities));
            boAffinity.close(context);
            return true;
        } catch (MatrixException ex) {
            LoggerFactory.getLogger(AppsUsersAffinities.class).error("MatrixException while setting user affinities", ex);
            return false;
        }
    }
    
    public static String getUserAffinity(Context context, String unifiedName, String key) throws MatrixException
    {
        Map<String, String> affinities = getUserAffinities(context, unifiedName);
        if(affinities.containsKey(key)) {
            return affinities.get(key);
        } else {
            // An absent key and a stored empty value both come back as "".
            return "";
        }
    }
    
    public static Map<String, String> getUserAffinities(Context context, String unifiedName) throws MatrixException
    {
        Query q = new Query();
        SelectList selList = new SelectList();
        selList.addAttribute("Affinity List");

        QueryIterator qIterator = null;
        try {
            q.open(context);
            q.setBusinessObjectType("Affinity");
            q.setBusinessObjectName(unifiedName + "_Affinities");
            // Revision "*" matches any revision, and the limit of 1 means only the first match is
            // read.
            q.setBusinessObjectRevision("*");
            q.setVaultPattern("eService Production");
            q.setObjectLimit((short) 1);
            
            qIterator = q.getIterator(context, selList, (short) 1);
            if (qIterator.hasNext()) {
                String affliststr = MatrixUtil.getAttribute(qIterator.next(), "Affinity List");
                // A missing attribute gives an empty map rather than null.
                if (affliststr != null) {
                    return parseAffinities(affliststr);
                } else {
                    return new HashMap<String, String>();
                }
            } else {
                return new HashMap<String, String>();
            }
        } finally {
            if (qIterator != null) {
                qIterator.close();
            }
            q.close(context);
            context.clearClientTasks();
        }
    }
    
    private static Map<String, String> parseAffinities(String affinitiesString) {
        // Pairs are separated by "," and each key from its value by "=", matching dumpAffinities.
        return Util.parseTuples(affinitiesString, ",", "=");
    }
    
    /**
     * Example: {a=1, b=2} first builds "a=1,b=2," and the trailing comma is cut, giving "a=1,b=2".
     * An empty map gives "" because lastIndexOf returns -1. Pair order follows HashMap iteration.
     */
    private static String dumpAffinities(Map<String, String> affinities) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : affinities.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append(",");        
        }
        if (sb.lastIndexOf(",") > 0)
            sb.setLength(sb.lastIndexOf(","));
        return sb.toString();
    }   
    
}
