/*
 * Resolves a map from service name to URL for a tenant. In cloud mode the map comes from a
 * RegistryRepository lookup. Otherwise it comes from a legacy query over "CEnv Service" business
 * objects, cached in Cache.spread under "<tenant>_service_urls" until
 * clearOnPremiseServiceURLCache expires that cache. Lookup errors are logged and turn into a null
 * map, which getURLForService reports as an empty string.
 */
package com.lanvebex.i3dx.appsservices.url;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.repository.RegistryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLServices {

  public static final String SERVICE_URL_KEY = "service_urls";
  private static final Logger logger = LoggerFactory.getLogger(URLServices.class);

  /**
   * Reads the cloud flag from the context's environment properties. If that read or the lookup
   * throws, the result is null rather than an exception.
   */
  public static Map<String, String> getServiceURL(Matrix matrix, String tenant) {
    Map<String, String> serviceURL = null;
    try {
      serviceURL = getServiceURL(matrix, tenant, EnvPropertyUtil.isCloud(matrix.getContext()));
    } catch (Exception e) {
      logger.error("Impossible to fetch URL", e);
    }
    return serviceURL;
  }
  
  public static String getURLForService(Matrix matrix, String tenant, String serviceName) {
    String ret = "";
    final Map<String, String> serviceURL = getServiceURL(matrix, tenant);
    logger.debug("serviceURL: {} for tenant: {}", serviceURL, tenant);
    // A missing service and a failed lookup both give "". In the legacy map the keys are
    // upper-cased, so a name in any other casing misses there.
    if(serviceURL != null && serviceURL.containsKey(serviceName)) {
      ret = serviceURL.get(serviceName);
    }
    return ret;
  }
  
  public static Map<String, String> getServiceURL(Matrix matrix, String tenant, boolean cloud ) {
    Map<String, String> serviceURL = null;
    try {
      RegistryRepository repo = new RegistryRepository(matrix.getContext(), cloud);
      if(cloud) {
        serviceURL = repo.getServiceURL(tenant);
      } else { //Compatible OnPremise
        serviceURL = getServiceURLOLD(matrix, "OnPremise", false);
      }
    } catch (Exception e) {
      logger.error("Impossible to fetch URL", e);
    }
    return serviceURL;
  }
  
  /**
   * Expires the whole spread cache for this context, not only the service URL entry, so the next
   * legacy lookup queries again.
   */
  public static void clearOnPremiseServiceURLCache(Matrix matrix) throws MQLException, MatrixException {
    Cache.spread.expire(matrix);
  }

  /* Legacy lookup of the service URLs, used for OnPremise
  */
  public static Map<String, String> getServiceURLOLD(Matrix matrix, String tenant, boolean cloud ) throws MQLException, MatrixException {
    @SuppressWarnings("unchecked")
    Map<String, String> ret = (Map<String, String>) Cache.spread.get(tenant + "_" + SERVICE_URL_KEY, matrix);
    if (ret != null) {
      return ret;
    } else {
      ret = new HashMap<>();
    }
    // Selects every "CEnv Service" object whose name starts with "<tenant>_", with the service
    // name always as the first column.
    MQLStatement stmt = new BOStatement(MQLStatement.Type.query, "CEnv Service", tenant + "_*")
        .addColumn(
            new MQLAttribute(MQLToken.keyword.attribute, "Service Name"),
            "Service Name",
            MQLStatement.ColType.string)
        ;
        // The extra columns decide how results are read below: cloud reads only the URL, while the
        // other mode also needs "Service Key" for its fallback.
        if (cloud) {
          stmt.addColumn(
            new MQLAttribute(MQLToken.keyword.attribute, "Service URL"),
            "Service URL",
            MQLStatement.ColType.string);
        } else {
          stmt.addColumn(
              new MQLAttribute(MQLToken.keyword.attribute, "Service Key"),
              "Service Key",
              MQLStatement.ColType.string).addColumn(
                  new MQLAttribute(MQLToken.keyword.attribute, "Service URL"),
                  "Service URL",
                  MQLStatement.ColType.string);
        }
    // executeStm returns null when the driver throws, after printing the stack trace.
    final List<MQLObject> list = executeStm(matrix, stmt);
    for (MQLObject obj : list) {
      if (cloud) {
        ret.put(((String) obj.getAttribute("Service Name")).toUpperCase(),
            (String) obj.getAttribute("Service URL"));
      } else {
        String name = (String) obj.getAttribute("Service Name");
        String value = (String) obj.getAttribute("Service URL");
        // Fallback order when the stored URL is empty: first the environment property named by the
        // object's Service Key, then a property built from the raw service name. For a name
        // "Search" that is "X3DCSMA_SearchURL", in the name's original casing.
        if (value.isEmpty()) {
          value = EnvPropertyUtil.getProperty(matrix.getContext(),
              (String) obj.getAttribute("Service Key"));
        }
        if (value.isEmpty()) {
          value = EnvPropertyUtil.getProperty(matrix.getContext(), String.format("X3DCSMA_%sURL", name));
        }
        ret.put(((String) obj.getAttribute("Service Name")).toUpperCase(), value);
      }
    }
    logger.trace("Dyn serviceURLs : {}", ret);
    // The map is cached even when the query found nothing, so an empty result also sticks until
    // the cache expires.
    Cache.spread.put(tenant + "_" + SERVICE_URL_KEY, ret);
    return ret;
  }

  /**
   * Builds a driver on the matrix context, registers the statement, then executes that same
   * statement and returns its rows.
   */
  private static List<MQLObject> executeStm(Matrix matrix, MQLStatement stm) {
    List<MQLObject> ret = null;
    MQLDriver mqlDriver = new MQLDriver(matrix.getContext());
    mqlDriver.addStatement(stm);
    try {
      ret = mqlDriver.execute(stm);
    } catch (MatrixException | IOException e) {
      e.printStackTrace();
    }
    return ret;
  }

}
