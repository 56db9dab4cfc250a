package com.lanvebex.i3dx.appsmodel.set;

import java.util.Map;
import java.util.Set;

/**
 * Reuses the A, B, C layout with the A slot holding a user rather than an application; the
 * parameter is still named application.
 */
public class ProductSet extends MapMapSet {
    
    @Override
    public void add(String application, String environment, String product) {
        // The order user, environment, product must match the getters, which read the user from
        // the A slot.
        super.add(application, environment, product);
    }
    
    /**
     * Return all product uuid registered in this set
     * @return
     */
    public Set<String> getAllProducts() {
        return getAllC();
    }
    
    /**
     * All Users uuid registed in this set
     * @return
     */
    public Set<String> getAllUsers() {
        return getAllA();
    }
    
    /**
     * All environment uuid registered in this set
     * @return
     */    
    public Set<String> getAllEnvironments() {
        return getAllB();
    }
    
    /**
     * Products for a User in an environment 
     * @param user
     * @param environment
     * @return
     */
    public Set<String> getProducts(String user, String environment){        
        return getC(user, environment);
    }
    
    /**
     * Products for an User in all environment
     * @param user
     * @return
     */
    public Set<String> getProductsForUser(String user) {
        return getCbyA(user);
    }
    
    /**
     * List User using a product in an environment
     * @param environment
     * @param product
     * @return
     */
    public Set<String> getUsers(String environment, String product) {
        // Environment comes first and product second, so the result is drawn from the A (user)
        // slot.
        return getA(environment, product);
    }
        
    /**
     * List Environment for which an User is using a product (could be multiple such as V5, cloud , etc...
     * @param user
     * @param product
     * @return
     */
    public Set<String> getEnvironments(String user, String product) {
        return getB(user, product);
    }
           
    /**
     * All products in an environment for each user  {@link Map}&lt;User,{@link Set}{@link String}&gt;
     * @param environment
     * @return
     */
    public Map<String,Set<String>> getProductsByEnvironments(String environment) {
        return getBC(environment);
    }
    
    /**
     * All User using a product in each environment {@link Map}&lt;Environment, {@link Set}{@link String}&gt;
     * @param product
     * @return
     */
    public Map<String,Set<String>> getEnvironmentsByProduct(String product) {
        // Same product key as getUsersByProduct, but the sets come from the B slot rather than the
        // A slot.
        return getCB(product);
    }
    
    /**
     * All products for User in each environment {@link Map}&lt;environment, {@link Set}{@link String}&gt;
     * @param user
     * @return
     */
    public Map<String,Set<String>> getProductsByUser(String user) {
        return getAC(user);
    }
    
    /**
     * All users using a product in each environment
     * @param product
     * @return
     */
    public Map<String,Set<String>> getUsersByProduct(String product) {
        return getCA(product);
    }
    /**
     * Users in an environment  with their products  {@link Map}&lt;User, {@link Set}{@link String}&gt;
     * @param environment
     * @return
     */
    public Map<String,Set<String>> getUsersByEnvironment(String environment) {
        return getBA(environment);
    } 
    
    /**
     * Environment for an user with all its products
     * @param user
     * @return
     */
    public Map<String,Set<String>> getEnvironmentsByUsers(String user) {
        // Keyed by the A slot for one user, with sets from the B slot.
        return getAB(user);
    }
    
    

}
