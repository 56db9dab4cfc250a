package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.licensing.authorizations.WAProdListStatus;
import com.lanvebex.licensing.authorizations.WAProdStatus;

/**
 * This is Facade around {@link com.lanvebex.licensing.authorizations.WACheckPackaging}
 */
public interface IWACheckPackaging {
  /**
   * return informations about a product
   *
   * @param appName
   * @return
   */
  WAProdStatus getProductInfo(String appName);

  /**
   * return the prerequisites list for a named product
   *
   * @param appName the product name
   * @return the authorized products list for the given application
   */
  WAProdListStatus getPrerequisiteProductsList(String appName);

  /**
   * return the authorized content list for a named product
   *
   * @param appName the product name
   * @return the authorized products list for the given application
   */
  WAProdListStatus getAuthorizedProductsList(String appName);

  /**
   * return the authorizing content list for a named product
   *
   * @param appName the product name
   * @return the authorized products list for the given application
   */
  WAProdListStatus getAuthorizingProductsList(String appName);

  /**
   * return the user experiences list
   *
   * @return the name of all user experiences
   */
  WAProdListStatus getUserExperiencesList();
}
