/*
 * Picks the registry URL from environment properties and maps one platform's services from
 * upper-cased service id to URL.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryRepository {

   private final static Logger logger = LoggerFactory.getLogger(RegistryRepository.class);

   RegistryClient client;
   public RegistryRepository(Context context, boolean registry) throws FrameworkException {
      // REGISTRY_URL is used only when registry is true and that property is non-empty; otherwise
      // MYAPPS_URL is used.
      String urlRegistry = registry && !EnvPropertyUtil.getProperty(context,"REGISTRY_URL").isEmpty() ? EnvPropertyUtil.getProperty(context,"REGISTRY_URL") : EnvPropertyUtil.getProperty(context,"MYAPPS_URL");
      client = new RegistryClient(urlRegistry);
   }

   public Map<String, String> getServiceURL(String platformId) {
      Map<String, String> services = null;
      try {
         // Ids differing only in case collide, and the first one wins; for example, abc and ABC
         // both give key ABC with the first URL.
         services = client.getServices(platformId)
               .map(serviceDTO -> new AbstractMap.SimpleEntry<>(serviceDTO.getId().toUpperCase(), serviceDTO.getUrl()))
               .collect(Collectors.toMap(
                     AbstractMap.SimpleEntry::getKey,
                     AbstractMap.SimpleEntry::getValue,
                     (one, two) -> one
               ));
      } catch (Exception e) {
         // Any failure is logged and leaves services null, so callers get null rather than an
         // empty map.
         logger.error("getServiceURL error",e);
      }

      return services;
   }

}
