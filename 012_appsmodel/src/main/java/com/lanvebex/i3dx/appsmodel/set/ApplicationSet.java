package com.lanvebex.i3dx.appsmodel.set;

import java.util.Map;
import java.util.Set;

/**
 * Names each MapMapSet slot: A is the application, B the environment and C the product, in the
 * order passed to add.
 */
public class ApplicationSet extends MapMapSet {
    
    @Override
    public void add(String application, String environment, String product) {
        // The override only forwards, so the argument order application, environment, product is
        // the A, B, C order every getter below depends on.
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
     * All application uuid registed in this set
     * @return
     */
    public Set<String> getAllApplications() {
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
     * Products for an application in an environment 
     * @param application
     * @param environment
     * @return
     */
    public Set<String> getProducts(String application, String environment){        
        return getC(application, environment);
    }
    
    /**
     * Products for an application in all environment
     * @param application
     * @return
     */
    public Set<String> getProductsForApplication(String application) {
        return getCbyA(application);
    }
     
    /**
     * Products for an environment with all applications
     * @param environment
     * @return
     */
    public Set<String> getProductsForEnvironment(String environment) {
        return getCbyB(environment);
    }
    
    /**
     * List Applications using a product in an environment
     * @param environment
     * @param product
     * @return
     */
    public Set<String> getApplications(String environment, String product) {
        // Argument order here is environment then product, unlike add, which takes application
        // first.
        return getA(environment, product);
    }
    
    /**
     * List Applications using all products in an environment
     * @param environment
     * @return
     */
    public Set<String> getApplicationsForEnvironment(String environment) {
        return getAbyB(environment);
    }
    
    /**
     * List Applications in all environment using a product
     * @param product
     * @return
     */
    public Set<String> getApplicationsForProduct(String product) {
        return getAbyC(product);
    }
        
    /**
     * List Environment for which an application is using a product (could be multiple such as V5, cloud , etc...
     * @param application
     * @param product
     * @return
     */
    public Set<String> getEnvironments(String application, String product) {
        // Takes application and product, leaving environment as the free slot returned.
        return getB(application, product);
    }
    
    /**
     * Environment for an application with all its products
     * @param application
     * @return
     */
    public Set<String> getEnvironmentsForApplication(String application) {
        return getBbyA(application);
    }
     
    /**
     * All products in an environment for each applications  {@link Map}&lt;Application,{@link Set}{@link String}&gt;
     * @param environment
     * @return
     */
    public Map<String,Set<String>> getProductsByEnvironments(String environment) {
        // Keyed by the B slot passed in, with sets drawn from the C slot, so the map groups
        // products under the given environment.
        return getBC(environment);
    }
    
    /**
     * All applications using a product in each environment {@link Map}&lt;Environment, {@link Set}{@link String}&gt;
     * @param product
     * @return
     */
    public Map<String,Set<String>> getApplicationsByProduct(String product) {
        // Groups by the product slot passed in, with sets from the A slot.
        return getCA(product);
    }

    /**
     * Applications in an environment  with their products  {@link Map}&lt;Application, {@link Set}{@link String}&gt;
     * @param environment
     * @return
     */
    public Map<String,Set<String>> getApplicationsByEnvironment(String environment) {
        return getBA(environment);
    }
    
    
    /**
     * Whole-set view from the C slot to the A slot, with no filter.
     */
    public Map<String,Set<String>> getProductApplication() {
        return getCA();
    }
    
    /**
     * Whole-set view from the B slot to the C slot, with no filter.
     */
    public Map<String,Set<String>> getEnvironmentProduct() {
        return getBC();
    }
    

}
