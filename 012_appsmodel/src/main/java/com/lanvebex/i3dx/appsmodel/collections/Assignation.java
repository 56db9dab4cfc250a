package com.lanvebex.i3dx.appsmodel.collections;

import com.lanvebex.i3dx.appsmodel.licenses.License;

import java.util.Set;

/**
 * MultiMap for an assignation relation defining a ternary relation between
 * Users, Environments and Licenses.
 */
public class Assignation extends TriMap<String, String, License>
{
    /**
     * Return all Licenses and their attached environments for a given user.
     *
     * @param  userName the name of the user
     *
     * @return a multimap of environments by licenses associated with a user
     */
    public MultiMap<License, String> getLicensesEnvironments(String userName)
    {
        // Axes of the TriMap here: X is the user name, Y the environment and Z the License. Each
        // getter only renames one TriMap query.
        return getZY(userName);
    }

    /**
     * Return all Licenses and their attached environments.
     *
     * @return a multimap of environments by licenses
     */
    public MultiMap<License, String> getLicensesEnvironments()
    {
        // Calls without a key build a new merged MultiMap by a full pass over the triples.
        return getZY();
    }

    /**
     * Return all Licenses and their attached users for a given environment.
     *
     * @return a multimap of users by licenses
     */
    public MultiMap<License, String> getLicensesUsers(String environment)
    {
        // Calls with a key return the inner map stored in a cached index, or an unstored empty one
        // when the key is unknown. Treat the result as read-only.
        return getZX(environment);
    }

    /**
     * Return all Licenses and their attached users.
     *
     * @return a multimap of users by licenses
     */
    public MultiMap<License, String> getLicensesUsers()
    {
        return getZX();
    }

    /**
     * Return all environments and their attached Licenses for a given user.
     *
     * @return a multimap of licenses by environments
     */
    public MultiMap<String, License> getEnvironmentsLicenses(String userName)
    {
        // This returns the primary xyz index's own inner map for the user. Writing into it changes
        // the stored data without marking the derived views stale.
        return getYZ(userName);
    }

    /**
     * Return all environments and their attached Licenses in a MultiMap.
     *
     * @return a multimap of licenses by environments
     */
    public MultiMap<String, License> getEnvironmentsLicenses()
    {
        return getYZ();
    }

    /**
     * Return all environments and their attached users for a given license.
     *
     * @return a multimap of users by environments
     */
    public MultiMap<String, String> getEnvironmentsUsers(License license)
    {
        return getYX(license);
    }

    /**
     * Return all environments and their attached users.
     *
     * @return a multimap of users by environments
     */
    public MultiMap<String, String> getEnvironmentsUsers()
    {
        return getYX();
    }

    /**
     * Return all users and their attached Licenses for a given environment.
     *
     * @param  environment the name of the environment
     *
     * @return a multimap of licenses by user
     */
    public MultiMap<String, License> getUsersLicenses(String environment)
    {
        return getXZ(environment);
    }

    /**
     * Return all users and their attached Licenses.
     *
     * @return a multimap of licenses by users
     */
    public MultiMap<String, License> getUsersLicenses()
    {
        return getXZ();
    }

    /**
     * Return all users and their environments for a given license.
     *
     * @return a multimap of environments by users
     */
    public MultiMap<String, String> getUsersEnvironments(License zLicense)
    {
        return getXY(zLicense);
    }

    /**
     * Return all users and their attached environments.
     *
     * @return a multimap of environments by users
     */
    public MultiMap<String, String> getUsersEnvironments()
    {
        return getXY();
    }

    /**
     * Return all Licenses linked to a particular environment.
     *
     * @return a Set of licenses
     */
    public Set<License> getLicensesByEnvironments(String environment)
    {
        // Set results are unmodifiable views, and an unknown key gives an empty set, never null.
        return getZbyY(environment);
    }

    /**
     * Return all Licenses linked to a particular user.
     *
     * @return a Set of licenses
     */
    public Set<License> getLicensesByUser(String user)
    {
        return getZbyX(user);
    }

    /**
     * Return all environments linked to a particular License.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironmentsByLicense(License license)
    {
        return getYbyZ(license);
    }

    /**
     * Return all environments linked to a particular user.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironmentsByUser(String user)
    {
        return getYbyX(user);
    }

    /**
     * Return all users linked to a particular license.
     *
     * @return a Set of users
     */
    public Set<String> getUsersByLicense(License license)
    {
        return getXbyZ(license);
    }

    /**
     * Return all users linked to a particular environment.
     *
     * @return a Set of users
     */
    public Set<String> getUsersByEnvironment(String environment)
    {
        return getXbyY(environment);
    }

    /**
     * Return all Licenses linked to a particular user and environment couple.
     *
     * @return a Set of licenses
     */
    public Set<License> getLicenses(String user, String environment)
    {
        // Read straight from the primary index, so no derived view is rebuilt.
        return getZ(user, environment);
    }

    /**
     * Return all environments linked to a particular user and Licenses couple.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironments(String userName, License license)
    {
        // User and environment are both Strings. Swapping them compiles but silently returns empty
        // results.
        return getY(userName, license);
    }

    /**
     * Return all users linked to a particular environment and Licenses couple.
     *
     * @return a Set of users
     */
    public Set<String> getUsers(String environment, License license)
    {
        return getX(environment, license);
    }

    /**
     * @return all Licenses.
     */
    public Set<License> getLicenses()
    {
        return getZ();
    }

    /**
     * @return all environments.
     */
    public Set<String> getEnvironments()
    {
        return getY();
    }

    /**
     * @return all users.
     */
    public Set<String> getUsers()
    {
        return getX();
    }

    /**
     * Any add marks every derived ordering stale, so the next read of another axis rebuilds it.
     */
    @Override
    public void add(String userName, String environment, License license)
    {
        super.add(userName, environment, license);
    }
}
