package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

/**
 * Static helpers that read deployment properties from the environment, plus the cluster id and VPC
 * flag stored on the "ENOVIA_CLOUD" person.
 */
public class EnvPropertyUtil {
  private static final String VPC_KEY = "is_vpc";
  private static final String CLUSTER_ID = "clusterId";
  /**
   * Set only by setVPC in this process, after which isVPC stops reading the stored property.
   */
  private static String VPC_VALUE;

  /**
   * Return environment property value
   * 
   * @param context
   * @param key
   * @return the property value, or an empty string if undefined
   * @throws FrameworkException
   */
  public static String getProperty(Context context, String key) throws FrameworkException {
    String value = PropertyUtil.getEnvironmentProperty(context, key);
    // A missing property becomes "", so callers can check isEmpty without a null check.
    return (value == null) ? "" : value;
  }

  /**
   * @param context
   * @return TRUE in On-premise else false
   * @throws FrameworkException
   */
  public static boolean isOnPremisse(Context context) throws FrameworkException {
    String podDef = PropertyUtil.getEnvironmentProperty(context, "PodDefinitionName");
    // The deployment counts as on-premise when "PodDefinitionName" is null or empty.
    return podDef == null || podDef.isEmpty();
  }

  /**
   * @param context
   * @return TRUE on Cloud else FALSE
   * @throws FrameworkException
   */
  public static boolean isCloud(Context context) throws FrameworkException {
    return !isOnPremisse(context);
  }
  
  public static boolean isAcademia(Context context) throws FrameworkException {
    // A plain substring test on "CLUSTER_ID", so any cluster id containing "academia" matches.
    return getClusterID(context).contains("academia");
  }
  
  public static boolean isMakers(Context context) throws FrameworkException {
    return getClusterID(context).contains("makers");
  }

  public static String getCloudDNSZone(Context context) throws FrameworkException {
    return getProperty(context, "DNS_ZONE");
  }

  /**
   * @param context
   * @return TRUE if print is supported else false
   * @throws FrameworkException
   */
  public static boolean isPrintActivated(Context context) throws FrameworkException {
    return !getProperty(context, "PRINT").isEmpty();
  }
  
  /**
   * @param context
   * @return TRUE if the CSRF property is not set else false
   * @throws FrameworkException
   */
  public static boolean isCsrfProtectionActivated(Context context) throws FrameworkException {
    // Protection counts as on whenever "CSRF" is unset or empty, and any non-empty value turns it
    // off.
    return getProperty(context, "CSRF").isEmpty();
  }

  public static String getCloudDNSLevel(Context context) throws FrameworkException {
    return getProperty(context, "DNS_LEVEL");
  }

  public static String getCloudID(Context context) throws FrameworkException {
    return getProperty(context, "CLOUD_ID");
  }

  /**
   * Reads the "CLUSTER_ID" environment key, which is a different key from the "clusterId" person
   * property used by getClusterId and setClusterId.
   */
  public static String getClusterID(Context context) throws FrameworkException {
    return getProperty(context, "CLUSTER_ID");
  }

  public static String getLocalServerURL(Context context) throws FrameworkException {
    // Read from the JVM system properties and not the environment, so the context is unused and
    // the result may be null.
    return System.getProperties().getProperty("ematrix.server.host");
  }

  public static String getMyAppsURL(Context context) throws FrameworkException {
    return getProperty(context, "MYAPPS_URL");
  }

  /**
   * @param context
   * @return get passport endpoint
   * @throws FrameworkException
   */
  public static String getPassportURL(Context context) throws FrameworkException {
    return getProperty(context, "PASSPORT_URL");
  }

  /**
   * @param context
   * @return get mysolidworks endpoint
   * @throws FrameworkException
   */
  public static String getSolidworksURL(Context context) throws FrameworkException {
    return getProperty(context, "MYSOLIDWORKS");
  }
  
  /**
   * @param context
   * @return get onlineinstall endpoint
   * @throws FrameworkException
   */
  public static String getOnlineInstallURL(Context context) throws FrameworkException {
    return getProperty(context, "ONLINE_INSTALL_URL");
  }

  /**
   * @param context
   * @return get swym endpoint
   * @throws FrameworkException
   */
  public static String getSwymURL(Context context) throws FrameworkException {
    return getProperty(context, "SWYM_URL");
  }
  /**
   * @param context
   * @return the url to ifwe application - defaulted with MyApps url except for
   *         onpremise
   * @throws FrameworkException
   */
  public static String getIFWEURL(Context context) throws FrameworkException {
    if (isOnPremisse(context)) {
      return getProperty(context, "DASHBOARD_URL");
    }
    String uri = getMyAppsURL(context).replace("myapps", "ifwe").replace("apps", "ifwe");
    if(uri.contains(":443/")) {
      uri = uri.split(":443/")[0];
    }
    return uri;
  }

  /**
   * @param context
   * @return the url to 3DNotifications server taken from the property or the
   *         MyAppsURL in case the property is undefined
   * @throws FrameworkException
   */
  public static String get3DNotificationsURL(Context context) throws FrameworkException {
    String uri = getProperty(context, "NOTIFICATION_URL");
    // Only an empty or unset property falls back to the MyApps URL with "apps" replaced by "intf"
    // and the ":443/" suffix trimmed.
    if ("".equals(uri)) {
      uri = getMyAppsURL(context).replace("apps", "intf");
      if(uri.contains(":443/")) {
        uri = uri.split(":443/")[0];
      }
    }
    return uri;
  }

  /**
   * @param context
   * @return the url to Enovia application
   * @throws FrameworkException
   */
  public static String getEnoviaURL(Context context) throws FrameworkException {
    return getProperty(context, "ENOVIA_URL");
  }

  public static String getRTCURL(Context context) throws FrameworkException {
    return getProperty(context, "RTC_URL");
  }

  /** True when no RTC URL is set: RTC is then left out of the synchronization. */
  public static boolean isRTCURLIgnored(Context context) throws FrameworkException {
    String url = getRTCURL(context);
    return url == null || url.isEmpty();
  }

  public static String getTaggerURL(Context context) throws FrameworkException {
    // Only the first "space" in the ENOVIA URL is replaced.
    return getProperty(context, "ENOVIA_URL").replaceFirst("space", "6wtag");
  }

  public static String getCOSURL(Context context) throws FrameworkException {
    return getProperty(context, "COS_URL");
  }

  public static String getSearchURL(Context context) throws FrameworkException {
    return getProperty(context, "SEARCH_URL");
  }

  public static String getOnePartURL(Context context) throws FrameworkException {
    return getProperty(context, "ONEPART_URL");
  }

  public static String getIssueIntelligenceURL(Context context) throws FrameworkException {
    return getProperty(context, "IssueIntelligence_URL");
  }

  public static String getChangeIntelligenceURL(Context context) throws FrameworkException {
    return getProperty(context, "ChangeIntelligence_URL");
  }

  public static String getProjectIntelligenceURL(Context context) throws FrameworkException {
    return getProperty(context, "ProjectIntelligence_URL");
  }

  public static String getSelfServiceAnalyticsURL(Context context) throws FrameworkException {
    return getProperty(context, "SelfServiceAnalytics_URL");
  }

  public static String getScientificContentURL(Context context) throws FrameworkException {
    return getProperty(context, "ScientificContent_URL");
  }

  public static String getCompassLA(Context context) throws FrameworkException {
    return getProperty(context, "WebAppWidget");
  }

  public static String getDSCommerceURL(Context context) throws FrameworkException {
    return getProperty(context, "DSCOM_URL");
  }

  public static String getGeoServiceURL(Context context) throws FrameworkException {
    return getProperty(context, "GEOSERVICE_URL");
  }

  public static String getENOVIAV5URL(Context context) throws FrameworkException {
    return getProperty(context, "ENOVIAV5_URL");
  }

  public static String getENOVIAV4URL(Context context) throws FrameworkException {
    return getProperty(context, "ENOVIAV4_URL");
  }

  public static void setClusterId(Matrix matrix, String clusterId) throws MatrixException, MQLException {
    Person person = BusinessObjectFactory.getInstance().getPerson("ENOVIA_CLOUD");
    // Nothing is written when the "ENOVIA_CLOUD" person is absent.
    if(matrix.exists(person))
      PersonUtil.setPropertyValue(matrix, person, CLUSTER_ID, clusterId);
  }

  public static String getClusterId(Context context) throws MatrixException, MQLException {
    return PersonUtil.getPropertyValue(new Matrix(context), BusinessObjectFactory.getInstance().getPerson("ENOVIA_CLOUD"), CLUSTER_ID);
  }

  public static void setVPC(Matrix matrix, boolean isVPC) throws MatrixException, MQLException {
    Person person = BusinessObjectFactory.getInstance().getPerson("ENOVIA_CLOUD");
    if(matrix.exists(person)) {
      PersonUtil.setPropertyValue(matrix, person, VPC_KEY, String.valueOf(isVPC).toUpperCase());
      // The cache is updated only after the property write succeeds and the person exists.
      VPC_VALUE = String.valueOf(isVPC).toUpperCase(); 
    }
  }

  public static boolean isVPC(Matrix matrix) throws MatrixException, MQLException {
    String value = (VPC_VALUE != null) ? VPC_VALUE : PersonUtil.getPropertyValue(matrix, BusinessObjectFactory.getInstance().getPerson("ENOVIA_CLOUD"), VPC_KEY);
    // The test ignores case, so "true" also counts as true.
    return !value.isEmpty() && value.equalsIgnoreCase("TRUE");
  }
  
  /**
   * Check if 3dCompass tenant db exist.
   * 
   * @return True if on-premises env or if Myapps db tenant exist else False
   */

  public static boolean is3DCompassDatabaseAvailable() {
    boolean isDBAvailable = false;
    // Uses an empty-user context pushed onto the context stack, and any MatrixException makes the
    // method return false.
    try (Context ctx = new Context("")) {
      ctx.setLocale(new Locale("en-US"));
      ctx.setRole("");
      ContextUtil.pushContext(ctx);
      isDBAvailable = (isOnPremisse(ctx) || myAppsDbTenantExist(ctx)); 
    } catch(MatrixException me) {
      LoggerFactory.getLogger(EnvPropertyUtil.class).error(me.getMessage(), me);
    }
    return isDBAvailable;
  }
  
 /**
   * Uses MQL to list the tenants matching "MYAPPSAdminOID" on the given context
   * and returns whether the result is non-empty.
   * 
   * @return True if the result of the tenant listing is not empty else False
   * */
  private static boolean myAppsDbTenantExist(Context context) throws MatrixException {
    MQLFactory mqlFactory = new MQLFactory();
    // True when the MQL tenant listing for the pattern "MYAPPSAdminOID" returns any output.
    return !MQLCommand.execute(context, mqlFactory.list().tenant().pattern("MYAPPSAdminOID").build()).isEmpty();
  }

  public static String getClusterType(Context context) throws FrameworkException {
    return getProperty(context, "CLUSTER_TYPE");
  }

  public static String getVmInstanceNumber(Context context) throws FrameworkException {
    return getProperty(context, "VM_INSTANCE_NUMBER");
  }

}
