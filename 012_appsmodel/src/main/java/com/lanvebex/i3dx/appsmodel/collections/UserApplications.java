package com.lanvebex.i3dx.appsmodel.collections;

import java.util.Set;

/**
 * MultiMap for a User Applications relation defining a ternary relation between
 * Applications, Environments and Products.
 */
public class UserApplications extends TriMap<String, String, String>
{
    /**
     * Return all products and their attached environments for a given application.
     *
     * @param  application the application
     *
     * @return a multimap of environments by products associated with an application
     */
    public MultiMap<String, String> getProductsEnvironments(String application)
    {
        // Axes of the TriMap here: X is the application, Y the environment and Z the product.
        return getZY(application);
    }

    /**
     * Return all products and their attached environments.
     *
     * @return a multimap of environments by products
     */
    public MultiMap<String, String> getProductsEnvironments()
    {
        // Calls without a key build a new merged MultiMap by a full pass over the triples.
        return getZY();
    }

    /**
     * Return all products and their attached Applications for a given environment.
     *
     * @return a multimap of applications by products
     */
    public MultiMap<String, String> getProductsApplications(String environment)
    {
        // Calls with a key return the inner map stored in a cached index, or an unstored empty one
        // when the key is unknown. Treat the result as read-only.
        return getZX(environment);
    }

    /**
     * Return all products and their attached Applications.
     *
     * @return a multimap of applications by products
     */
    public MultiMap<String, String> getProductsApplications()
    {
        return getZX();
    }

    /**
     * Return all environments and their attached products for a given application.
     *
     * @return a multimap of products by environments
     */
    public MultiMap<String, String> getEnvironmentsProducts(String application)
    {
        // This returns the primary xyz index's own inner map for the application. Writing into it
        // changes the stored data without marking the derived views stale.
        return getYZ(application);
    }

    /**
     * Return all environments and their attached products in a MultiMap.
     *
     * @return a multimap of products by environments
     */
    public MultiMap<String, String> getEnvironmentsProducts()
    {
        return getYZ();
    }

    /**
     * Return all environments and their attached Applications for a given product.
     *
     * @return a multimap of applications by environments
     */
    public MultiMap<String, String> getEnvironmentsApplications(String product)
    {
        return getYX(product);
    }

    /**
     * Return all environments and their attached Applications.
     *
     * @return a multimap of applications by environments
     */
    public MultiMap<String, String> getEnvironmentsApplications()
    {
        return getYX();
    }

    /**
     * Return all applications and their attached products for a given environment.
     *
     * @param  environment the environment
     *
     * @return a multimap of products by applications
     */
    public MultiMap<String, String> getApplicationsProducts(String environment)
    {
        return getXZ(environment);
    }

    /**
     * Return all applications and their attached products.
     *
     * @return a multimap of products by applications
     */
    public MultiMap<String, String> getApplicationsProducts()
    {
        return getXZ();
    }

    /**
     * Return all applications and their environments for a given product.
     *
     * @return a multimap of environments by applications
     */
    public MultiMap<String, String> getApplicationsEnvironments(String product)
    {
        return getXY(product);
    }

    /**
     * Return all applications and their attached environments.
     *
     * @return a multimap of environments by applications
     */
    public MultiMap<String, String> getApplicationsEnvironments()
    {
        return getXY();
    }

    /**
     * Return all products linked to a particular environment.
     *
     * @return a Set of product names
     */
    public Set<String> getProductsByEnvironment(String environment)
    {
        // Set results are unmodifiable views, and an unknown key gives an empty set, never null.
        return getZbyY(environment);
    }

    /**
     * Return all products linked to a particular application.
     *
     * @return a Set of product names
     */
    public Set<String> getProductsByApplication(String application)
    {
        return getZbyX(application);
    }

    /**
     * Return all environments linked to a particular product.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironmentsByProduct(String product)
    {
        return getYbyZ(product);
    }

    /**
     * Return all environments linked to a particular application.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironmentsByApplication(String application)
    {
        return getYbyX(application);
    }

    /**
     * Return all applications linked to a particular product.
     *
     * @return a Set of applications
     */
    public Set<String> getApplicationsByProduct(String product)
    {
        return getXbyZ(product);
    }

    /**
     * Return all applications linked to a particular environment.
     *
     * @return a Set of applications
     */
    public Set<String> getApplicationsByEnvironment(String environment)
    {
        return getXbyY(environment);
    }

    /**
     * Return all products linked to a particular application and environment couple.
     *
     * @return a Set of product names
     */
    public Set<String> getProducts(String application, String environment)
    {
        // All three axes are Strings, so argument order is not checked by the compiler. Here it is
        // application, then environment.
        return getZ(application, environment);
    }

    /**
     * Return all environments linked to a particular application and product name couple.
     *
     * @return a Set of environments
     */
    public Set<String> getEnvironments(String application, String product)
    {
        // Application first, then product. Swapping them returns an empty set rather than failing.
        return getY(application, product);
    }

    /**
     * Return all applications linked to a particular environment and product name couple.
     *
     * @return a Set of applications
     */
    public Set<String> getApplications(String environment, String product)
    {
        // Environment first, then product.
        return getX(environment, product);
    }

    /**
     * @return all product names.
     */
    public Set<String> getProducts()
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
     * @return all applications.
     */
    public Set<String> getApplications()
    {
        return getX();
    }

    /**
     * Any add marks every derived ordering stale, so the next read of another axis rebuilds it.
     */
    @Override
    public void add(String application, String environment, String product)
    {
        super.add(application, environment, product);
    }
}
