package com.lanvebex.i3dx.pno.usersgroup.client;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 *
 * UsersGroup cache information
 */
public class UsersGroupCacheInfo {

    /**
     * List of user group of a user
     */
    Set<String> groupURIs;
    /**
     * The Date object prepresenting the last modification of of either list of user group or
     * information of one group
     */
    Date lastModified;

    /**
     * Create an object to keep user group cache information
     *
     * @param groupURIs list of user group uids
     * @param lastModified lastModified value
     */
    public UsersGroupCacheInfo(Set<String> groupURIs, Date lastModified) {
        // Both values are stored as passed, not copied, so later changes to the set show through
        // getGroupURIs, equals and hashCode.
        this.groupURIs = groupURIs;
        this.lastModified = lastModified;
    }

    /**
     * Retrieve all user group uid in this cached
     *
     * @return list of user group uid
     */
    public Set<String> getGroupURIs() {
        return groupURIs;
    }

    /**
     * Retrieve the value of lastModified for this cached
     *
     * @return get the last modification date time
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Equality looks only at the group URIs. Two entries with the same set but different
     * lastModified dates are equal, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UsersGroupCacheInfo)) {
            return false;
        }
        UsersGroupCacheInfo other = (UsersGroupCacheInfo) obj;
        return this.groupURIs.equals(other.groupURIs);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.groupURIs);
        return hash;
    }

}
