package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.DSLSRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.licensing.wa.WALicData;
import com.lanvebex.licensing.wa.WALicenser;
import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WAReleaseStatus;
import com.lanvebex.licensing.wa.WAUsageData;
import com.lanvebex.licensing.wa.WAUsageStatus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DSLSApi processes license verifications at DSLS level. This class provides a set of static methods to perform the following actions:
 * <ul>
 * <li>Get a list of licenses linked to an online instance, for one or several computing environments.</li>
 * <li>Get a list of all usages or a specific one linked to a person for a specific online instance.</li>
 * <li>Get user information.</li>
 * <li>Get a list of all usages or a specific one linked to a product for a specific online instance.</li>
 * <li>Check if a person is consuming a product.</li>
 * <li>Release a license and check whether a license is releasable or not.</li>
 * </ul>
 */
public class DSLSApi {

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(DSLSApi.class);

  /**
   * Holds an IWALicenser instance so listing and usage queries go through it instead of the static
   * WALicenser calls.
   */
  public static class TokenAndCredits {
    /** The wa licenser. */
    IWALicenser waLicenser;

    public TokenAndCredits(IWALicenser waLicenser){
      this.waLicenser = waLicenser;
    }


    /**
     * Gets a list of all licenses linked to an online instance.
     *
     * @param tenant the tenant ID
     *
     * @param licenseNames a list of license(s) (usually trigram), which must pass through the filter
     *
     * @return the list
     */
    public List <DSLSLicense> listWithoutFilter(String tenant,String [] licenseNames) throws DSLSException {
      PCS head = new PCS("WALicenser.listWithoutFilter");
      head.comment(  tenant+":"+Arrays.toString(licenseNames)) ;
      head.lap("ready");
      WAListStatus status = waLicenser.listWithoutFilter(convertOnlineInstance(tenant), licenseNames);
      head.lap("done");
      List <DSLSLicense> lList = processWAListStatus(tenant, head, status);
      head.log();
      return lList;
    }


    /**
     * Gets the usage of the licenser.
     *
     * @param tenant     the tenant
     * @param logonNames the logon names
     *
     * @param maxUsageDurationsInHoursMapping to associate logonNames with their respective maxUsageDuration.
     *                                        Only specified duration will be considered for the given logon name.
     *                                        Can  be null
     *
     * @return the usage
     */
    public List <DSLSLicenseUsage> getUsageWithoutFilter(String tenant, String[] logonNames,
                                        Map <String,Integer> maxUsageDurationsInHoursMapping) throws DSLSException {
      PCS head = new PCS("WALicenser.getUsageWithoutFilter");
      // The keys of the mapping are sent to DSLS as the license names, so a null mapping means no
      // license filter and an empty one sends an empty array.
      String [] licenseNames = maxUsageDurationsInHoursMapping== null ?null: maxUsageDurationsInHoursMapping.keySet().toArray(new String[0]);

      head.comment(  tenant+":"+Arrays.toString(licenseNames) + ":"+ Arrays.toString(logonNames)) ;
      head.lap("ready");
      WAUsageStatus status = waLicenser.getUsageWithoutFilter(convertOnlineInstance(tenant), licenseNames,logonNames);
      head.lap("done");
      List <DSLSLicenseUsage> lList = processWAUsageStatus(head, status, maxUsageDurationsInHoursMapping);
      head.lap("processed");
      head.log();
      return lList;
    }


    /**
     * Process WAUsage status.
     *
     * @param head the head
     * @param status the status
     * @param maxUsageDurationsInHoursMapping has logon name as key and the corresponding maxUsageDuration as value
     * @return the list
     */
    private static List <DSLSLicenseUsage> processWAUsageStatus(PCS head, WAUsageStatus status,
                                                                Map <String,Integer> maxUsageDurationsInHoursMapping) throws DSLSException {
      StringBuilder sb = new StringBuilder();
      sb.append("WALicenser.getUsage() Results:\n");

      List <DSLSLicenseUsage> lReturn = new ArrayList<> ();


      // A nonzero return code throws DSLSException with the DSLS error text; no partial list is
      // returned.
      if(status.getRc() == 0){
        for(WAUsageData usageData : status.getUsages()){
          // Usage data holds parallel arrays, one slot per grant; the tenant ID array length sets
          // how many slots are read, so the other arrays are indexed with the same i.
          for(int i=0; i< usageData.getTenantIDs().length; i++){
            // If maxUsageDurationsInHoursMapping is null
            // we don't need to add elements from maxUsageDuration point of view
            // otherwise we check if we want the object according to its maxUsageDuration
            if ( maxUsageDurationsInHoursMapping == null
                    || (   // if in mapping AND config duration == mapping duration => keep it
                    maxUsageDurationsInHoursMapping.containsKey(usageData.getLogonNames()[i])
                            && maxUsageDurationsInHoursMapping.get(usageData.getLogonNames()[i])
                             .equals(usageData.getMaxUsageDurationsInHours()[i])
            )){

              DSLSLicenseUsage licenseUsage = new DSLSLicenseUsage(usageData, i);
              lReturn.add(licenseUsage);
              sb.append(licenseUsage.toString()).append("\n");
            }
          }
        }

        head.lap("dsls-license-usage");
        LOGGER.debug( sb.toString());
        head.lap("processed");
        return lReturn;
      } else {
        LOGGER.error("getUsage error: {}", WALicenser.getErrorMsg(status.getRc()));
        throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
      }
    }
  }



  /**
   * Convert online instance.
   *
   * @param onlineInstance the online instance
   * @return the string
   */
  private static String convertOnlineInstance(String onlineInstance) {
    // The empty-tenant warning prints the full call stack to help find the caller, and it runs
    // only for an empty string, never for null.
    if ( onlineInstance != null && onlineInstance.isEmpty()) {
      LOGGER.debug("[BAD INPUT] - DSLS doesn't support well empty tenant, we should not send this input {} - {}", onlineInstance,Thread.currentThread().getStackTrace() );
    }
    // Null, empty and "OnPremise" are all sent to DSLS as a null tenant; every other value is
    // passed through unchanged.
    return onlineInstance == null ||
            onlineInstance.isEmpty() ||
            onlineInstance.equals("OnPremise")
                    ? null
                    :onlineInstance;
  }

  /**
   * Process WA list status.
   *
   * @param tenant the tenant
   * @param head the head
   * @param status the status
   * @return the list
   */
  private static List<DSLSLicense> processWAListStatus(String tenant, PCS head, WAListStatus status) throws DSLSException {
    StringBuilder sb = new StringBuilder();
    sb.append("WALicenser.list() OID[").append(tenant).append("] Results:\n");

    List<DSLSLicense> lLicense = new ArrayList<>();

    if (status.getRc() == 0) {
      for (WALicData data : status.getLicenses()) {
        LOGGER.debug("{}, {}", data.getLicenseName(), data.getCommercialType());
        DSLSLicense license = new DSLSLicense(data);
        lLicense.add(license);
        sb.append(license.toString()).append("\n");
      }


      head.lap("dsls-licenses");
      head.lap("done");
      head.lap("processed");
      LOGGER.debug( sb.toString());
      return lLicense;
    } else {
      LOGGER.error("WALicenser.list error: {}", WALicenser.getErrorMsg(status.getRc()));
      throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
    }
  }

  /**
   * Gets a list of all licenses or a specific one linked to an online instance.
   *
   * @param tenant the tenant ID
   *
   * @param licenseNames the license names, or null
   *
   * @return the list
   */
  public static List <DSLSLicense> getList(String tenant, String[] licenseNames) throws DSLSException {
      PCS head = new PCS("WALicenser.list");
        head.comment(  tenant+":"+Arrays.toString(licenseNames)) ;
        head.lap("ready");
         // Both the tenant conversion and the list call run again inside the debug log below, only
         // for the log text.
         WAListStatus status = WALicenser.list(convertOnlineInstance(tenant), licenseNames, null);
         head.lap("done");
         List <DSLSLicense> lList = processWAListStatus(tenant, head, status);

         LOGGER.debug("[L77DEBUG] WALicenser.list({}, {}, {})", convertOnlineInstance(tenant), licenseNames, null);
         LOGGER.debug("[L77DEBUG] - {}",Thread.currentThread().getStackTrace() );
         head.log();
        return lList;
    }

  /**
   * getLicense
   * @param tenant the tenant
   * @param licenseName the license name
   * @return the list of licenses
   * @throws DSLSException - if an error occurs in DSLS
   */
  public static List <DSLSLicense> getLicense(String tenant, String licenseName) throws DSLSException {
    return getList(tenant, new String[] { licenseName });
  }

  /**
   * Environment infos of a specific environment
   * @param matrix the matrix
   * @param environmentName the environment's name
   * @return the DSLS infos environment object
   * @throws MatrixException the matrix exception in case of Matrix error
   * @throws DSLSException if an error occurs in DSLS
   */
  public static DSLSInfosEnvironment  environment(Matrix matrix, String environmentName) throws DSLSException, MatrixException {
    ComputingEnvironment env = ComputingEnvironmentUtil.instanceOFSCE(matrix, environmentName);
    DSLSInfosEnvironment res = new DSLSInfosEnvironment(environmentName, env.getOnlineInstance());
    res.addList(getList(env.getOnlineInstance(), null));
    return res ;
  }

  /**
   * Environment infos of a specific environments
   * @param matrix the matrix
   * @param environmentNames a set of environments' names
   * @return the DSLS infos environments object
   * @throws MQLException the matrix exception in case of Matrix error
   * @throws DSLSException if an error occurs in DSLS
   */
  public static DSLSInfosEnvironments environment(Matrix matrix, Set<String> environmentNames) throws MQLException, MatrixException, DSLSException {

    PCS pcs = new PCS("environment");
    DSLSInfosEnvironments res = new DSLSInfosEnvironments();
    Map<String, ComputingEnvironment> computingEnvironmentMap = ComputingEnvironmentUtil.instanceOFSCESeveralsEnv(matrix, environmentNames);
    pcs.lap("instanceOFSCESeveralsEnv");

    DSLSRepository dslsRepository = new DSLSRepository();
    // Licenses for all environments come from one repository call instead of one getList call per
    // environment.
    dslsRepository.getLicenses(computingEnvironmentMap.values()).entrySet().forEach( e -> { 
    	String environmentName = e.getKey().getName();
        String onlineInstance = e.getKey().getOnlineInstance();
        DSLSInfosEnvironment dsis = new DSLSInfosEnvironment(environmentName, onlineInstance);
        dsis.addList(e.getValue());
        res.add(dsis) ;
        pcs.lap("DSLSApi.getList:"+e.getKey().getOnlineInstance());
    } );
    pcs.lap("done").log();
    return res ;
  }


  /**
   * Gets a list of all tokens or a specific one linked to an online instance.
   *
   * @param tenant the tenant ID
   *
   * @param licenseNames the license names, or null
   *
   * @return the list
   */
  public static List <DSLSLicense> getListTokens(String tenant, String[] licenseNames) throws DSLSException {
      PCS head = new PCS("WALicenser.listTokens");
      head.lap("ready");
      WAListStatus status = WALicenser.listTokens(convertOnlineInstance(tenant), licenseNames, null);
      head.lap("done");
      StringBuilder sb = new StringBuilder();
      sb.append("WALicenser.listTokens() Results:\n");

      List <DSLSLicense> lToken = new ArrayList<> ();

      // Tokens are listed like licenses, but without the tenant in the log header.
      if(status.getRc() == 0){
        for(WALicData data : status.getLicenses()){
          DSLSLicense token = new DSLSLicense(data);
          lToken.add(token);
          sb.append(token.toString()).append("\n");
        }
        head.lap("dsls-tokens");
        LOGGER.debug( sb.toString());
        head.lap("processed");
        head.log();
      } else {
        LOGGER.error("WALicenser.listTokens error: {}", WALicenser.getErrorMsg(status.getRc()));
        throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
      }
      return lToken;
    }


  /**
   * Gets the usage of the licenser.
   *
   * @param tenant           the tenant
   * @param logonNames       the logon names
   * @param licenseNames the license names
   * @return the usage
   * @throws DSLSException the DSLS exception
   */
  public static List <DSLSLicenseUsage> getUsage(String tenant,
                                                 String[] logonNames,
                                                 String[] licenseNames) throws DSLSException {
    PCS head = new PCS("WALicenser.getUsage");
    head.comment(  tenant+":"+Arrays.toString(logonNames) + ":"+ Arrays.toString(licenseNames)) ;

    head.lap("ready");
    WAUsageStatus status = WALicenser.getUsage(convertOnlineInstance(tenant), logonNames, licenseNames, null);
    head.lap("done");
    StringBuilder sb = new StringBuilder();
    sb.append("WALicenser.getUsage() Results:\n");

    List <DSLSLicenseUsage> lReturn = new ArrayList<> ();

    if(status.getRc() == 0){
      for(WAUsageData usageData : status.getUsages()){
        for(int i=0; i< usageData.getTenantIDs().length; i++){
          DSLSLicenseUsage licenseUsage = new DSLSLicenseUsage(usageData, i);
          lReturn.add(licenseUsage);
          sb.append(licenseUsage.toString()).append("\n");
        }
      }

      head.lap("dsls-license-usage");
      LOGGER.debug( sb.toString());
      head.lap("processed");
      head.log();
    } else {
      LOGGER.error("getUsage error: {}", WALicenser.getErrorMsg(status.getRc()));
      throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
    }
    return lReturn;
  }

  /**
   * Gets the usage of the License for a list of user
   * @param tenant the tenant
   * @param logonNames the logon names
   * @param license the license
   * @return the usage
   * @throws DSLSException the DSLS exception
   */
  public static List <DSLSLicenseUsage> getUsage(String tenant,
                                                 String[] logonNames,
      	                                         License license) throws DSLSException {
	    PCS head = new PCS("WALicenser.getUsage.license");
	    head.lap("ready");
	    WAUsageStatus status = WALicenser.getUsage(convertOnlineInstance(tenant), logonNames, new String[] { license	.getTrigram() }, null);
	    head.lap("done");
	    StringBuilder sb = new StringBuilder();
	    sb.append("WALicenser.getUsage() Results:\n");
	
	    List <DSLSLicenseUsage> lReturn = new ArrayList<> ();
	
	    if(status.getRc() == 0){
	      for(WAUsageData usageData : status.getUsages()){
	        for(int i=0; i< usageData.getTenantIDs().length; i++){
	        	// Only usages whose max usage duration equals the license's casual value are kept,
	        	// so the same trigram granted with another duration is left out of the result.
	        	if ( usageData.getMaxUsageDurationsInHours()[i] == license.getCasual() ) {
	        		DSLSLicenseUsage licenseUsage = new DSLSLicenseUsage(usageData.getLicenseName(), 
	        				                                             usageData.getLogonNames()[i], 
	        				                                             usageData.getTenantIDs()[i], 
	        				                                             usageData.getLogonNames()[i], 
	        				                                             new Date(usageData.getGrantDates()[i]),
	        				                                             new Date(usageData.getExpirationDates()[i]),
	        				                                             usageData.getMaxUsageDurationsInHours()[i],
	        				                                             usageData.getCasualConsumptionsInMinutes()[i],
	        				                                             usageData.getRecyclableStatus()[i] != 1,
	        				                                             new Date(usageData.getLastUsedDates()[i]),
	        				                                             usageData.getLicenseCommercialTypes() != null && usageData.getLicenseCommercialTypes()[i] != null ? 
	        				                                            		 DSLSLicenseUsage.CommercialType.A2X.getValue().equals(usageData.getLicenseCommercialTypes()[i].name()) : false);
	          lReturn.add(licenseUsage);
	          sb.append(licenseUsage.toString()).append("\n");
	        }
	      }
	    }

      head.lap("dsls-license-usage");
      LOGGER.debug( sb.toString());
      head.lap("processed");
      head.log();
    } else {
      LOGGER.error("getUsage error: {}", WALicenser.getErrorMsg(status.getRc()));
      throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
    }
    return lReturn;
  }



  /**
   * Get the user infos of a specific environment
   * @param matrix the matrix
   * @param tenant the tenant id
   * @param user the user login
   * @return the user infos
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static DSLSInfosUser user(Matrix matrix, String tenant, String user) throws DSLSException, MatrixException {

    ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);

    // The cast picks the String[] overload of getUsage; a null license array asks for all the
    // user's licenses.
    List<DSLSLicenseUsage> licenseList = getUsage(computingEnvironment.getOnlineInstance(), new String[]{user}, (String[]) null);
    DSLSInfosUser res = getDSLSInfosUser(user, tenant, licenseList);
    return res;
  }

  /**
   * Get the user infos of all environments
   * @param matrix the matrix
   * @param tenants list of the tenant id
   * @param user the user login
   * @return the user infos
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static DSLSInfosUserEnvironments user(Matrix matrix, Set<String> tenants, String user) throws DSLSException, MatrixException {
      // This object is never returned; the result comes from dslsInfosUserEnvironmentsPCS.
      DSLSInfosUserEnvironments dsis = new DSLSInfosUserEnvironments(user);
    try {
      return dslsInfosUserEnvironmentsPCS(matrix, tenants, user);
    } catch (MQLException e) {
        // MQLException is wrapped so callers only see MatrixException and DSLSException.
        throw new MatrixException(e);
    }
  }

  public static DSLSInfosUserEnvironments dslsInfosUserEnvironmentsPCS(Matrix matrix, Set<String> tenants, String user) throws MQLException, MatrixException, DSLSException {
    DSLSInfosUserEnvironments dslsInfosUserEnvironments = new DSLSInfosUserEnvironments(user);

    Map<String, ComputingEnvironment> computingEnvironmentMap = ComputingEnvironmentUtil.instanceOFSCESeveralsEnv(matrix,tenants);
    DSLSRepository dslsRepository = new DSLSRepository();
    // The repository returns usages keyed by environment, one DSLSInfosUser per environment, named
    // by the environment name rather than its online instance.
    dslsRepository.getUsage(computingEnvironmentMap.values(), new String[]{user}, (String[]) null).entrySet().forEach( e -> {
      DSLSInfosUser res  = getDSLSInfosUser(user, e.getKey().getName(),e.getValue());
      dslsInfosUserEnvironments.add(res);
    });
    return dslsInfosUserEnvironments;
  }

  private static DSLSInfosUser getDSLSInfosUser(String user, String tenant, List<DSLSLicenseUsage> licenseUsageList) {
   LOGGER.trace("[QXT7 - DSLS] addDSLSUserInfos : user = {} tenant = {} licenseList = {}", user, tenant, licenseUsageList);
    DSLSInfosUser res = new  DSLSInfosUser(tenant,user);
    res.addList(licenseUsageList);
    if (LOGGER.isDebugEnabled())
      LOGGER.debug(res.toString());
    return res;
  }

  /**
   * Get a single license of a specific environment
   * @param matrix the matrix
   * @param tenant the tenant id
   * @param trigram the license trigram
   * @return the license infos
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static  DSLSInfosLicense  license(Matrix matrix, String tenant, String trigram) throws DSLSException, MatrixException {
    ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);
    DSLSInfosLicense ldis = new DSLSInfosLicense(computingEnvironment.getOnlineInstance(), trigram);
    ldis.addList(getUsage(computingEnvironment.getOnlineInstance(), null, new String[]{trigram}));
    return ldis ;
  }

  /**
   * Get a single license of a specific environment
   * @param matrix the matrix
   * @param tenant the tenant id
   * @param license the license
   * @return the license infos
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static  DSLSInfosLicense  license(Matrix matrix, String tenant, License license) throws DSLSException, MatrixException {
    ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);
    DSLSInfosLicense ldis = new DSLSInfosLicense(computingEnvironment.getOnlineInstance(), license.getTrigram());
    ldis.addList(getUsage(computingEnvironment.getOnlineInstance(), null, license));
    return ldis ;
  }

  /**
   * Get a set of licenses of a specific environment
   * @param matrix the matrix
   * @param tenant the tenant id
   * @param trigrams list the license trigrams
   * @return the set of license infos
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static Map<String, DSLSInfosLicense> licenses(Matrix matrix, String tenant, String[] trigrams) throws DSLSException, MatrixException {
    ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);
    Map<String, DSLSInfosLicense> set = new HashMap<>();
    List<DSLSLicenseUsage> usages = getUsage(computingEnvironment.getOnlineInstance(), null, trigrams);
    // Every requested trigram gets an entry before usages are added, so a trigram with no usage
    // still maps to an empty DSLSInfosLicense, and a duplicate trigram keeps only its last entry.
    for(String trigram:trigrams) {
       set.put(trigram, new DSLSInfosLicense(computingEnvironment.getOnlineInstance(), trigram));
    }
    for(DSLSLicenseUsage usage:usages) {
       // Each usage is looked up by its trigram in the map built just above, so a usage whose
       // trigram was not requested in trigrams gives null here and throws NullPointerException; a
       // null trigrams array already fails at the loop over it.
       set.get(usage.getTrigram()).add(usage);
    }
    return set;
  }

  /**
   * is Consumed
   * @param matrix the matrix
   * @param user the user
   * @param trigram the license trigram
   * @param tenant the tenant id
   * @param casualHour the casual hour of the license
   * @return the boolean
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static boolean isConsumed(Matrix matrix, String user, String trigram, String tenant, int casualHour) throws  DSLSException, MatrixException {
	  DSLSInfosUser dsls = user(matrix, tenant, user);
	  License _license = new License(trigram, casualHour);
	  // The check is a key lookup, so it depends on License equality matching both trigram and
	  // casual hour as stored in the user's map.
	  return dsls.map().containsKey(_license);
  }
  
  public static boolean isConsumed(Matrix matrix, String user, String trigram, String tenant) throws  DSLSException, MatrixException {
	  	DSLSInfosUser dsls = user(matrix, tenant, user);
	  	// A casual hour of 0 is used, so this only matches a consumed license whose License key
	  	// was built with 0.
	  	License _license = new License(trigram, 0);
	  	return dsls.map().containsKey(_license);
  }
  
  /**
   * is Consumed
   * @param dsls the user dsls infos
   * @param license the license
   * @return boolean
   */
  public static boolean isConsumed(DSLSInfosUser dsls, License license) {
	  return dsls.map().containsKey(license);
  }
  
  /**
   * is Consumed
   * @param matrix the matrix
   * @param user the user
   * @param tenant the tenant id
   * @param license the license
   * @return boolean
   * @throws DSLSException if an error occurs in DSLS
   * @throws MatrixException if an error occurs in Matrix
   */
  public static boolean isConsumed(Matrix matrix, String user, String tenant, License license) throws  DSLSException, MatrixException {
    DSLSInfosUser dsls = user(matrix, tenant, user);
    return dsls.map().containsKey(license);
  }

  /**
   * Release a license.
   *
   * @param matrix the matrix
   *
   * @param user the user's whose licenses will be released
   *
   * @param tenant the tenant ID
   *
   * @param licenseNames the license names, or null
   *
   * @throws DSLSException if an error occurs in DSLS
   */
    public static void release(Matrix matrix, String user, String tenant, String[] licenseNames) throws DSLSException {
        LOGGER.debug("Try to release license(s) {} for user {} on {} in DSLS", licenseNames, user, tenant);
        PCS head = new PCS("WALicenser.release");
        head.comment("environment "+tenant);
        head.lap("ready");
         WAReleaseStatus status = WALicenser.release(user, convertOnlineInstance(tenant), licenseNames, null);
         head.lap("done");
         head.log();
         // A nonzero code is logged and thrown as DSLSException; nothing is returned on success.
         if(status.getRc() == 0){
             LOGGER.debug("license(s) is (are) released");
           } else {
             LOGGER.error("release error: {}", WALicenser.getErrorMsg(status.getRc()));
             throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
           }
      }
    
    
    /**
     * Release a license.
     *
     * @param matrix the matrix
     *
     * @param person the person whose license will be released
     *
     * @param tenant the tenant ID
     *
     * @param license the license
     *
     * @return false if DSLS failed to release a consumed license, true otherwise
     *
     * @throws DSLSException if an error occurs in DSLS
     * @throws MQLException if an error occurs in MQL
     */
    public static boolean releaseLicense(Matrix matrix, Person person, String tenant, License license) throws DSLSException, MatrixException, MQLException {
        LOGGER.debug("Try to release license {} for user {} on {} in DSLS", license.getTrigram(), person, tenant);
        PCS head = new PCS("DSLSApi.releaseLicense");
        ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);
        head.lap("instanceOFSCE");
        
        head.comment("OnlineInstance : "+computingEnvironment.getOnlineInstance()+" tenant : "+tenant+" License:"+ license.getTrigram());
        
        RoleConfig rolesConfiguration = FactoryRepository.getInstance().getFeatureRepository(matrix).getRolesConfigurationToInviteOnPublicPlatform().get(license.getTrigram());
        // When a role configuration exists and does not ask for a DSLS check, the product is
        // removed without contacting DSLS and the result is always true.
        if (rolesConfiguration != null && !rolesConfiguration.isCheckDSLSReq()) {
        	UserRoleUtil.removeProduct(matrix, person.getName(), tenant, license);
        	head.lap("remove-product");
        	return true;
        } else {
        	boolean removed = true;
        	// Only a consumed license is released in DSLS first; the product is removed only after
        	// a successful release, so a failed release leaves the product in place and returns
        	// false.
        	if(isConsumed(matrix, person.getLogin(matrix), license.getTrigram(), computingEnvironment.getOnlineInstance(), license.getCasual())) {
		        LOGGER.debug("License has been consumed, ask DSLS to release the license");
		        // The release call gets a null tenant only when the tenant name is exactly
		        // "OnPremise"; the consumption check above uses the online instance of the
		        // environment instead.
		        WAReleaseStatus status = WALicenser.release(person.getLogin(matrix), tenant.equals("OnPremise") ? null : computingEnvironment.getOnlineInstance(), new String[] {license.getTrigram()}, null);
		        head.lap("WALicenser.release");
		        if(status.getRc() == 0){
		            LOGGER.debug("License {} is released", license.getTrigram());
		            UserRoleUtil.removeProduct(matrix, person.getName(), tenant, license);
		            head.lap("remove-product");
		        } else {
		        	removed = false;
		            LOGGER.error("release error: {}", WALicenser.getErrorMsg(status.getRc()));
		        }
		    } else {
		    	LOGGER.debug("License has not been consumed");
		    	// A license that was not consumed needs no DSLS release, so the product is removed
		    	// directly.
		    	UserRoleUtil.removeProduct(matrix, person.getName(), tenant, license);
	            head.lap("remove-product");
		    }
	    	head.log();
	    	return removed;
        }
    }
    
    
    public static boolean updateLicense(Matrix matrix, String user, String tenant, UserRole license) throws DSLSException, MatrixException, MQLException {
    	PCS head = new PCS("WALicenser.updateLicense");
        LOGGER.debug("Try to update license {} for user {} on {} in DSLS", license.getRoleID(), user, tenant);
        
        ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant);
        
        head.comment("OnlineInstance : "+computingEnvironment.getOnlineInstance()+" tenant : "+tenant);
        
    	boolean updated = true;
    	// The casual hour is parsed as an integer, so a non-numeric value throws
    	// NumberFormatException before DSLS is contacted.
    	if(isConsumed(matrix, user, license.getRoleID(), computingEnvironment.getOnlineInstance(), Integer.parseInt(license.getCasualhour()))) {
	        LOGGER.debug("License has been consumed, ask DSLS to release the license");
	        head.lap("ready");
	        WAReleaseStatus status = WALicenser.release(user, tenant.equals("OnPremise") ? null : computingEnvironment.getOnlineInstance(), new String[] {license.getRoleID()}, null);
	        head.lap("done");
	        // On success only a timing lap is recorded; unlike releaseLicense, no product is
	        // removed here.
	        if(status.getRc() == 0){
	            LOGGER.debug("License {} is released (updated)", license.getRoleID());
	            head.lap("update-product");
	        } else {
	        	updated = false;
	            LOGGER.error("release (update) error: {}", WALicenser.getErrorMsg(status.getRc()));
	        }
	    } else {
	    	LOGGER.debug("License has not been consumed");
	    }
    	head.log();
    	return updated;
    }
    
    
    private static boolean isReleasableLicense(Matrix matrix, String user, String tenant, String[] licenseNames, boolean releaseLicenseOnError, boolean ignoreErrorWhenNotSafeToFlush) {
        PCS head = new PCS("WALicenser.isReleasable (single)");
        head.comment("onlineInstance:" + tenant + ", licenses: ["+Util.dump(licenseNames)+"]");

        LOGGER.debug("Check whether license(s) {} is (are) releasable for user {} on {} in DSLS",
                licenseNames,
                user,
                tenant);
        boolean isReleasable = false;
        // The tenant is first resolved to its environment's online instance, then converted, so an
        // empty or "OnPremise" online instance is sent as null.
        String onlineInstance = convertOnlineInstance(ComputingEnvironmentUtil
                .instanceOFSCE(matrix, tenant).getOnlineInstance());
        head.lap("getOnlineInstance");
        WAReleaseStatus status = WALicenser.isReleasable(user, onlineInstance, licenseNames, null);
        head.lap("WALicenser.isReleasable");
        int rc = status.getRc();
        if ( rc == 0) {
            LOGGER.debug("license(s) is (are) releasable");
            isReleasable = true;
        } else
        if ( ( rc == 436207734 || (rc == 436207754)) && releaseLicenseOnError) {
            {
                LOGGER.error("isReleasable error: {} -> {}", rc,
                        WALicenser.getErrorMsg(rc)
                );
            }
            isReleasable = true;
        } else {
            // This code counts as releasable only when ignoreErrorWhenNotSafeToFlush is set; the
            // public overload always passes false.
            if ( rc == 436207730 && ignoreErrorWhenNotSafeToFlush) {
                LOGGER.error("isReleasable error: {} -> {}", rc, WALicenser.getErrorMsg(rc));
                isReleasable = true;
            } else {
                LOGGER.error("isReleasable error {} -> {}", rc, WALicenser.getErrorMsg(rc));
            }
        }
        head.lap("isReleasable").log();
        return isReleasable;
    }

   /**
     * Is A licence Releasable
     * => accept into the releasable category
     * - when the licence is in use => rc = 436207734 (LicensePropertyBlocked) if releaseLicenseOnError is true
     * - when the licence was recently detached
     * => rc = 436207754 (Cannot use flush when the license was recently detached) if releaseLicenseOnError is true
     *
     * @param matrix  the matrix
     *
     * @param user the user's whose licenses will be released
     *
     * @param tenant the tenant ID
     *
     * @param licenseName the license name
     *
     * @param releaseLicenseOnError the releaseLicenseOnError boolean
     *
     */
    public static boolean isReleasableLicense(Matrix matrix, String user, String tenant, String licenseName, boolean releaseLicenseOnError) {
    	   return isReleasableLicense(matrix, user, tenant, new String[]{licenseName}, releaseLicenseOnError, false);
    }

    /**
     * Is A licence Releasable (DSLS issues are converted in a readable message)
     * - 436207734 (LicensePropertyBlocked) => isReleasable = false , the licence is in use (isReleasable = true if releaseLicenseOnError)
     * - 436207754 ( Cannot use flush when the license was recently detached) =>  isReleasable = false , recently detached (isReleasable = true if releaseLicenseOnError)
     *
     * @param user the user's whose licences will be released
     *
     * @param tenant the tenant ID
     *
     * @param licenseNames the licence names, or null
     *
     * @param releaseLicenseOnError the releaseLicenseOnError boolean
     *
     */
    public static Map.Entry<Boolean,String> isReleasabledLicense(String user, String tenant,
                                                         String[] licenseNames,
                                                         boolean releaseLicenseOnError) {
        LOGGER.debug("Check whether license(s) {} is (are) releasable for user {} on {} in DSLS",
                licenseNames,
                user,
                tenant);
        PCS head = new PCS("WALicenser.isReleasabled");
        head.comment("environment "+tenant);
        head.lap("ready");
        WAReleaseStatus status = WALicenser.isReleasable(user, convertOnlineInstance(tenant), licenseNames, null);
        head.lap("done");
        head.log();
        int rc = status.getRc();
        Map.Entry<Boolean,String> isReleasable = null ;
        if ( rc == 0) {
            LOGGER.debug("license(s) is (are) releasable");
            // Every branch returns a non-null entry: the boolean says releasable and the string is
            // a message key or DSLS text.
            isReleasable = new AbstractMap.SimpleEntry<>(true, "dsls.help.message.nomsg") ;

        } else
        if ( ( rc == 436207734 || (rc == 436207754)) && releaseLicenseOnError) {
                LOGGER.error("isReleasabled error: {} -> {}", rc,
                        WALicenser.getErrorMsg(rc)
                );
                isReleasable = new AbstractMap.SimpleEntry<>(true, WALicenser.getErrorMsg(rc)) ;
        } else {
            LOGGER.error("isReleasabled error: {} -> {}", rc, WALicenser.getErrorMsg(rc));
            String rkey;
            // Without the flag the same codes map to specific message keys, and any other nonzero
            // code maps to the generic issue key; the result is then false.
            switch (Integer.toString(rc)) {
                case "436207734":
                    rkey = "dsls.help.message.inuse";
                    break;
                case "436207754":
                    rkey = "dsls.help.message.recently.detached";
                    break;
                default:
                    rkey = "dsls.help.message.issue";
            }
            isReleasable =  new AbstractMap.SimpleEntry<>(false, rkey) ;
        }
        return isReleasable;
    }

    /**
     * Is A licence Releasable (DSLS issues are converted in a readable message)
     * - 436207734 (LicensePropertyBlocked) => Boolean.FALSE, the licence is in use
     * - 436207754 ( Cannot use flush when the license was recently detached) => Boolean.FALSE, recently detached
     *
     * @param matrix the matrix
     *
     * @param user the user's whose licences will be released
     *
     * @param tenant the tenant ID
     *
     * @param licence the license name
     *
     * @param releaseLicenseOnError the releaseLicenseOnError boolean
     *
     */
    public static Map.Entry<Boolean,String> isReleasabledLicense(Matrix matrix, String user, String tenant, String licence, boolean releaseLicenseOnError) {
    	// The tenant is turned into its environment's online instance before the check, so the
    	// tenant passed here is an environment name, not an online instance.
    	return isReleasabledLicense(user, ComputingEnvironmentUtil.instanceOFSCE(matrix, tenant).getOnlineInstance(), new String[] { licence }, releaseLicenseOnError);
    }

    /**
     * Is A licence Releasable (DSLS issues are converted in a readable message)
     *
     * @param user the user's whose licences will be released
     *
     * @param computingEnvironment the computing environment
     *
     * @param licence the license name
     *
     * @param releaseLicenseOnError the releaseLicenseOnError boolean
     *
     */
    public static Map.Entry<Boolean,String> isReleasabledLicense(String user, ComputingEnvironment computingEnvironment, String licence, boolean releaseLicenseOnError) {
    	// An empty online instance is replaced by the environment name, which is then converted as
    	// a tenant, so an environment named "OnPremise" becomes null; a null online instance
    	// throws here.
    	return isReleasabledLicense(user, computingEnvironment.getOnlineInstance().isEmpty() ? computingEnvironment.getName() : computingEnvironment.getOnlineInstance(), new String[] { licence }, releaseLicenseOnError);
    }

    /**
     * Generic Transfer Licenses
     *
     * @param matrix the matrix
     * @param login the login
     * @param otherLogin the other login
     * @param fromTenantId from tenant ID
     * @param toTenantId to tenant ID
     *
     * @throws DSLSException if an error occurs in DSLS
     */
    public static void transferLicenses(Matrix matrix, String login, String otherLogin, String fromTenantId, String toTenantId) throws DSLSException {
        PCS head = new PCS("WALicenser.transfer");
        ComputingEnvironment computingEnvironment = ComputingEnvironmentUtil.instanceOFSCE(matrix, fromTenantId);
        ComputingEnvironment computingEnvironmentTo = ComputingEnvironmentUtil.instanceOFSCE(matrix, toTenantId);

        head.lap("ready");

        // Both online instances are passed without conversion, so empty or "OnPremise" values
        // reach DSLS as given.
        WAReleaseStatus status = WALicenser.transfer(login, otherLogin, computingEnvironment.getOnlineInstance(), computingEnvironmentTo.getOnlineInstance(), null);
        head.lap("done");
        head.log();
        int rc = status.getRc();
        if ( rc == 0) {
            LOGGER.debug("WALicenser.transfer -> transfer OK");
        } else {
            LOGGER.error("WALicenser.transfer error: {}", WALicenser.getErrorMsg(status.getRc()));
            throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
        }
    }

  /**
   * @see WALicenser#BuildData(String)
   * @param tenantKey the tenant key
   * @return the data built by the licenser
   */
  public static byte[] buildData(String tenantKey) {
	    // Passes straight through to the licenser.
	    return WALicenser.BuildData(tenantKey);
	  }
}
