/*
 * Static helpers for reading and changing which products and licenses users hold, hiding two back
 * ends. Nearly every method asks EnvPropertyUtil.isOnPremisse on the matrix context, or takes an
 * explicit onPremise flag, and then calls either PersonUtil, ProductUtil or LicenseUtil (on
 * premise) or the UserRoleRepository supplied by FactoryRepository for that matrix.
 * getReleasableLicenses combines DSLS consumption checks with product prerequisites to decide
 * which licenses can be let go. getUserRole always uses the repository and copies license settings
 * onto the role it returns.
 */
package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserRoleServices
{
  private static final Logger logger = LoggerFactory.getLogger(UserRoleServices.class);

  /**
   * private constructor
   */
  private UserRoleServices()
  {

  }

  /**
   * Check for each license if it can be user after synchronization
   * @param matrix
   * @param licenses {@link Set} of {@link License}
   * @param user
   * @param environment
   * @return Set of {@link String} with releasable licenses names
   * @throws MQLException
   * @throws DSLSException
   * @throws MatrixException
   */
  public static Set<String> getReleasableLicenses(Matrix matrix, Set<License> licenses, String user, String environment)
      throws MQLException, DSLSException, MatrixException
  {
    // releasble collects license trigrams, while kept collects the names of prerequisites of
    // products that must stay; kept is subtracted at the end.
    Set<String> releasble = new HashSet<>();
    Set<String> kept = new HashSet<>();
    // Synch before fetching if user can ungrant
    ComputingEnvironment ce = new ComputingEnvironment(environment);
    // The environment is fetched before the loop because its name is passed to the DSLS
    // consumption and release checks below.
    matrix.fetch(ce);

    for (License lic : licenses)
    {
      logger.debug("Test if license {} is releasable", lic.getTrigram());

      Product pl = lic.getProduct();

      // Potentially releasable license
      releasble.add(lic.getTrigram());

      // Every license starts out as releasable; marketplace and custom-app licenses skip the DSLS
      // checks and so always stay in the set.
      if (MarketPlaceServiceConfig.isEMP(lic.getTrigram()))
      {
        continue;
      }

      if (ProductUtil.isCustomApp(pl))
      {
        logger.debug("Custom -> continue");
        continue;
      }

      // Check if user can ungrant this license
      if (DSLSApi.isConsumed(matrix, user, lic.getTrigram(), ce.getName(), lic.getCasual())
          && !DSLSApi.isReleasabledLicense(user, ce, lic.getTrigram(), false).getKey())
      {
        logger.debug("Can't ungrant product -> remove from list");
        // A license that is consumed and cannot be released is dropped, and all its prerequisites
        // are recorded so they are not released either.
        releasble.remove(lic.getTrigram());

        for (Product pp : pl.getPrereq().get())
        {
          kept.add(pp.getName());
        }

        continue;
      }

      logger.debug("Product releasable on WA -> continue");
    }

    // The subtraction runs after the loop, so order does not matter: with A unreleasable and
    // requiring B, B is removed even if it was checked after A. kept holds names from getName(),
    // which are matched against the trigrams in the set.
    releasble.removeAll(kept);
    return releasble;
  }

  /**
   * Get a user's Assignations
   * @param matrix
   * @param user
   * @return {@link Assignation}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Assignation getUserProducts(Matrix matrix, String user) throws MQLException, MatrixException
  {
    // On premise the data comes from PersonUtil; otherwise a repository is obtained from
    // FactoryRepository for this matrix on each call.
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getProducts(matrix, user);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getUserProducts(user);
  }

  /**
   * Get a user's Assignations
   * @param matrix
   * @param user
   * @param onPremise
   * @return {@link Assignation}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Assignation getUserProducts(Matrix matrix, String user, boolean onPremise) throws MQLException, MatrixException
  {
    // Same as the two-argument version, but the caller's flag replaces the lookup on the matrix
    // context.
    if (onPremise)
    {
      return PersonUtil.getProducts(matrix, user);
    }
    
    final UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getUserProducts(user);
  }

  /**
   * Get a user's Assignations
   * @param matrix
   * @param user
   * @param role
   * @return Set of {@link License}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Set<License> getUserProducts(Matrix matrix, String user, String role) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getProducts(matrix, user, role);
    }
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);
    
    return data.getUserProducts(user, role);
  }
  
  public static Set<License> getSingleUserProducts(Matrix matrix, String user, String role) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getProducts(matrix, user, role);
    }
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);
    
    // The repository returns a container, and getLicenses with the same user and role extracts the
    // license set; the on-premise path returns the same kind of result as the role variant of
    // getUserProducts.
    return data.getSingleUserProducts(user, role).getLicenses(user, role);
  }

  /**
   * Get a user's Assignations for the products in the set
   * @param matrix
   * @param user
   * @param names
   * @return {@link Assignation}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Assignation getUserProducts(Matrix matrix, String user, Set<String> names) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getProducts(matrix, user, names);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getUserProducts(user, names);
  }

    /**
     * Same routing as the name-set variant of getUserProducts; only the repository call differs,
     * using its startup query.
     */
    public static Assignation getUserProductsStartup(Matrix matrix, String user, Set<String> names) throws MQLException, MatrixException {
        if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
            return PersonUtil.getProducts(matrix, user, names);
        }

        UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

        return data.getUserProductsStartup(user, names);
    }
  /**
   * Get the Assignations of the users in the set for a product
   * @param matrix
   * @param users
   * @param pl
   * @return {@link Assignation}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Assignation getUserProducts(Matrix matrix, Set<String> users, String pl) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getProducts(matrix, users, pl);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getUserProducts(users, pl);
  }

  /**
   * The getProducts family routes to ProductUtil on premise, while the getUserProducts family uses
   * PersonUtil.
   */
  public static Assignation getProducts(Matrix matrix, String user) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProducts(matrix, user);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProducts(user);
  }

  public static Assignation getProducts(Matrix matrix, String user, String role) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProducts(matrix, user, role);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProducts(user, role);
  }

  public static Assignation getProducts(Matrix matrix, String user, Set<String> names) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProducts(matrix, user, names);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProducts(user, names);
  }

  /**
   * Get the Assignations of the users in the set for a product
   * @param matrix
   * @param users
   * @param pl
   * @return {@link Assignation}
   * @throws MatrixException
   * @throws MQLException
   */
  public static Assignation getProducts(Matrix matrix, Set<String> users, String pl) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProducts(matrix, users, pl);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProducts(users, pl);
  }

  public static Assignation getProducts(Matrix matrix, Set<String> users, Set<String> pls) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProducts(matrix, users, pls);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProducts(users, pls);
  }

  public static Assignation getProductsWithAllParam(Matrix matrix, Set<String> pls, Set<String> users, Set<String> plusers) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      // The on-premise path uses only pls and users, in that order; plusers reaches only the
      // repository.
      return ProductUtil.getProducts(matrix, pls, users);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProductsWithAllParam(pls, users, plusers);
  }

  public static void removeProduct(Matrix matrix, String userId, String role, License lic) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      ProductUtil.removeProduct(matrix, userId, role, lic);
    }
    else
    {
      UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);
      // Nothing is returned, so failures surface only as the declared exceptions.
      data.removeProduct(userId, role, lic);
    }
  }

  public static void removeAllUsersFromProduct(Matrix matrix, String userId, License lic) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      ProductUtil.removeAllUsersFromProduct(matrix, userId, lic);
    }
    else
    {
      UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);
      // The repository takes the license trigram, while the on-premise utility receives the whole
      // License.
      data.removeAllUsersFromProduct(userId, lic.getTrigram());
    }
  }

  public static Assignation getProductsForEnvironment(Matrix matrix, Set<String> users) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProductsForEnvironment(matrix, users);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProductsForEnvironment(users);
  }
  
  public static Assignation getProductsForEnvironment(Matrix matrix, String roleName) throws MQLException, MatrixException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return ProductUtil.getProductsForEnvironment(matrix, roleName);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getProductsForEnvironment(roleName);
  }

  public static Map<String, Person> getPersonsThatOwn(Matrix matrix, License license, String environment) throws MatrixException, MQLException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      return PersonUtil.getPersonsThatOwn(matrix, license, environment);
    }
    
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);

    return data.getPersonsThatOwn(license, environment);
  }

  public static Set<License> synchronizable(Matrix matrix, Collection<License> collection_fetched, ComputingEnvironment env, String user)
      throws MatrixException, MQLException
  {
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
    {
      // On premise only the fetched licenses are used; the cloud path also uses matrix,
      // environment and user.
      return LicenseUtil.synchronizable(collection_fetched);
    }
    
    return LicenseUtil.synchronizable(matrix, collection_fetched, env, user);
  }

  public static Set<License> synchronizable(Matrix matrix, Collection<License> collection_fetched, ComputingEnvironment env, String user,
      boolean onPremise) throws MatrixException, MQLException
  {
    if (onPremise)
    {
      // The caller's flag chooses the branch in place of the context lookup.
      return LicenseUtil.synchronizable(collection_fetched);
    }
    return LicenseUtil.synchronizable(matrix, collection_fetched, env, user);
  }

  public static UserRole getUserRole(Matrix matrix, License lic, String userLogin, String userRole)
  {
    // No on-premise branch here: the repository is used in every case.
    UserRoleRepository data = FactoryRepository.getInstance().getUserRoleRepository(matrix);
    UserRole userrole = data.getUserRole(lic.getTrigram(), userLogin, userRole);
    
    // The returned role is dereferenced here, so the repository must return one. License data is
    // then copied onto it, with casual hours turned into text (8 becomes "8").
    userrole.setOnlineinstance(lic.getOnlineinstance());
    userrole.setCasualhour(Integer.toString(lic.getCasual()));
    userrole.setGroups(lic.getGroups());
    userrole.setLicensed(lic.isLicensed());
    userrole.setRestricted(lic.isRestricted());
    
    return userrole;
  }

}
