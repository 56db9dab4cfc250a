package com.lanvebex.i3dx.pno.usersgroup.client;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Users Group information cache information
 */
public class UsersGroupCacheInfoContent {

    /**
     * name/value of group information
     */
    Map<String, String> groupInfo = new HashMap<>();
    /**
     * the last modified time of this information
     */
    long lastModified;

    /**
     * Create an object to keep user group cache information
     *
     * @param groupInfo name/value of group information
     * @param lastModified the last modified time of this information
     */
    public UsersGroupCacheInfoContent(Map<String, String> groupInfo, long lastModified) {
        // The map is kept by reference and returned as is, so every caller of getGroupInfo shares
        // the cached instance.
        this.groupInfo = groupInfo;
        // Epoch milliseconds, compared with System.currentTimeMillis to decide when the entry is
        // outdated.
        this.lastModified = lastModified;
    }

    /**
     * Retrieve group information for this cached
     *
     * @return group information of group
     */
    public Map<String, String> getGroupInfo() {
        return groupInfo;
    }

    /**
     * Retrieve the value of lastModified for this cached
     *
     * @return get the last modification date time
     */
    public long getLastModified() {
        return lastModified;
    }

}
