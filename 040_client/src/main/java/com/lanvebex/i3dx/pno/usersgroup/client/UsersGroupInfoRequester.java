package com.lanvebex.i3dx.pno.usersgroup.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cache of group information keyed "tenant^group", e.g. "t1^g". Entries count as
 * outdated REFRESH_DELAY ms after put.
 */
public class UsersGroupInfoRequester {

	private static final Logger logger = LoggerFactory.getLogger(
		    UsersGroupInfoRequester.class.getName());
	/**
	 * Users group information cache
	 */
	private static Map<String, UsersGroupCacheInfoContent> CACHE = new ConcurrentHashMap<>();
	
	private final static long MAIN_REFRESH_DELAY = 1000 * 60 * 30;
	private final static long TEST_REFRESH_DELAY = 1000 * 30;
	/**
	 * Chosen once at class load: 30 minutes (1,800,000 ms) normally, 30,000 ms in test mode.
	 * Changing it needs a restart.
	 */
	private final static long REFRESH_DELAY = isForODT() ? TEST_REFRESH_DELAY : MAIN_REFRESH_DELAY;

	/**
	 * retrieve the group information
	 *
	 * @param tenant the tenant id
	 * @param group the group uri
	 * @return the user group information for the group. If it is not in the cache or in the cache
	 * is not updated then return null
	 */
	public static Map<String,String> get(String tenant, String group) {
		String key = computeKey(tenant, group);
		
		// Outdated entries are not removed here; they stay until put replaces them.
		if (!CACHE.containsKey(key) || isCacheOutdated(key)) {
			return null;
		}    

		logMessage(String.format("key: %s is in cache and current cache size is %d",key, CACHE.size()));
		// the entry is in cache and not outdated 
		return CACHE.get(key).getGroupInfo();
	}

	
	/**
	 * Set group information in the cached
	 *
	 * @param tenant the tenant id
	 * @param group the group uri
	 * @param groupInfo group information 
	 */
	public static void put(String tenant, String group, Map<String,String> groupInfo) {
		String key = computeKey(tenant, group);
		CACHE.put(key, new UsersGroupCacheInfoContent(groupInfo, System.currentTimeMillis()));
		logMessage(String.format("Cache is updated: %s and last modified is %s",CACHE, CACHE.get(key).getLastModified()));
	}

	
	private static boolean isCacheOutdated(String key) {
		long nowDate = System.currentTimeMillis();
		UsersGroupCacheInfoContent usersGroupCacheInfo = CACHE.get(key);
		// An entry is outdated from exactly REFRESH_DELAY ms onward.
		return usersGroupCacheInfo != null && (nowDate - usersGroupCacheInfo.getLastModified()) >= REFRESH_DELAY;
	}
	
	private static boolean isForODT() {
		Properties props = new Properties();
		// The variable holds a properties-file path. An unreadable file is ignored and the main
		// delay applies. Test mode needs the property to equal exactly "true".
		String setting = System.getenv("UseUGCacheForGroupInformation");
		if (setting != null) {
		    try (InputStream iStream = new FileInputStream(setting)) {
                             props.load(iStream);
                    } catch (Exception ignore) {
		    }
		}
		if (setting != null) {
		    String testProperty = props.getProperty("UGRequest.useTestRefreshDelay");
		    if (testProperty != null && testProperty.equals("true")) {
			logMessage("Refresh delay in test mode.");
			return true;
		    }
		}
		return false;
	}	

	private static String computeKey(String tenant, String group) {
		return new StringBuilder(tenant).append("^").append(group).toString();
	}
	
	private static void logMessage(String message) {
		logger.info(message);
	}
}
