/*
 * Looks up a ServiceConfig by service name in a lazily built registry of four service
 * configurations, falling back to a per-name default for any other name. The registry is created
 * on the first get call inside a synchronized method, so concurrent first calls build it only
 * once.
 */
package com.lanvebex.i3dx.config;

import com.lanvebex.i3dx.config.configuration.service.DashboardServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.DefaultServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.ServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.SpaceServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.SwymServiceConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton, containing services configuration used depending on requested application.
 * 
 */
public final class ServicesConfig {

  private Map<String, ServiceConfig> collection = new HashMap<>();

  private static ServicesConfig instance = null;

  private ServicesConfig() {
    if (this.collection.isEmpty()) {
      // Three entries are keyed by each config's own getName(), but Swym is keyed by the fixed
      // string "3DSWYM". get("3DSWYM") therefore finds it whatever name it reports.
      this.collection.put(MarketPlaceServiceConfig.getInstance().getName(), MarketPlaceServiceConfig.getInstance());
      this.collection.put(SpaceServiceConfig.getInstance().getName(), SpaceServiceConfig.getInstance());
      this.collection.put("3DSWYM", SwymServiceConfig.getInstance());
      this.collection.put(DashboardServiceConfig.getInstance().getName(), DashboardServiceConfig.getInstance());
    }
  }

  public static synchronized ServiceConfig get(final String serviceName) {
    if (null == ServicesConfig.instance) {
      ServicesConfig.instance = new ServicesConfig();
    }
    ServiceConfig result = ServicesConfig.instance.collection.get(serviceName);
    if (null == result) {
      // Unknown names, and null, which HashMap.get accepts, fall through to DefaultServiceConfig
      // for the requested name.
      result = DefaultServiceConfig.getInstance(serviceName);
    }
    return result;
  }


  /**
   * Retrieve Guest synchro Services Configuration
   * 
   * @return Set of service names in guest perspective
   */
  public static Set<String> getSynchroGuestServices() {
    // Builds a new mutable set on each call, so callers can change it without affecting later
    // results.
    final Set<String> serviceCfg = new HashSet<>();
    serviceCfg.add("COMMENT");
    serviceCfg.add("SCDataMgt");
    return serviceCfg;
  }

}
