/*
 * Provisions the first administrator of a platform computing environment and grants platform
 * membership and products to users. Entry points resolve the user from passport attributes, then
 * check or create the platform and its services in database transactions. Several of them confirm
 * through checkDSLSLicenses that a recyclable, non-casual platform license exists. Licenses,
 * roles, names and OTTs go into a TicketPushData for a TicketPushRequestSender thread, which is
 * built inside the transaction, started after the commit and joined; its RESULT is mapped onto
 * FIRST_MANAGER_STATUS. The static LOCKs map, reached through getLock, serialises consumePlatform
 * runs per platform name.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersRepository;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.ticket.TicketPushData;
import com.lanvebex.i3dx.appsservices.ticket.TicketPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.ticket.TicketPushRequestSender;
import com.lanvebex.i3dx.appsservices.ticket.TicketPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.appsservices.ticket.TicketServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.AESUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import jakarta.mail.MessagingException;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstManagerServices {

  private static final Logger logger = LoggerFactory.getLogger(FirstManagerServices.class);

  /**
   * Holds one ReentrantLock per platform name for consumePlatform. getLock creates an entry the
   * first time a key is requested and returns that same instance afterwards. Concurrent
   * consumptions of one platform therefore wait on each other, while different platforms proceed
   * in parallel. Every access goes through the synchronized getLock, because HashMap does no
   * locking of its own.
   */
  private static Map<String, Lock> LOCKs = new HashMap<>();

  /**
   * Keys expected in the decrypted ticket map. addFirstManager reads the OTT and OID entries.
   * bootstrapPlatform reads the service OTTs, the DCID, the EV6URI path, the WU OID, the OID type
   * and the version. Some of these reads use the constants and others repeat the same literals, so
   * renaming a key means changing both.
   */
  private static final String TOKEN_OTT = "OTT";
  private static final String ENVIRONMENT_OID = "OID";
  /**
   * The only OIDType value bootstrapPlatform accepts; any other type, WU tenants included, makes
   * it log an error and return false.
   */
  private static final String OID_TYPE_PLATFORM = "Platform";
  private static final String TOKEN_OID_TYPE = "OIDType";
  private static final String TOKEN_WUOID = "OIDWU";
  private static final String TOKEN_VERSION = "version";
  private static final String TOKEN_EV6OTT = "EV6OTT";
  private static final String TOKEN_SWYMOTT = "SwymOTT";
  private static final String TOKEN_DCID = "DCID";
  private static final String TOKEN_DRIVEOTT = "DRIVEOTT";
  private static final String TOKEN_EV6URI = "EV6URI";
  /**
   * Version string given to createPlatformBO when addFirstPrivateManager or createEMP creates a
   * platform. bootstrapPlatform declares a local with the same name, taken from the token, which
   * hides this field inside that method.
   */
  private static final String version = "-";

  /** The pass phrase of the platform tickets (setting ticket.passphrase, placeholder by default). */
  public static String passPhrase() {
    // Read from the system properties on every call. Encryption in platformFirstAccesURL and
    // decryption in addFirstManager therefore only match while both run with the same setting. A
    // token encrypted under one value fails to decrypt under another and is reported as
    // TOKEN_DECRYPT_ERROR.
    return System.getProperty("ticket.passphrase", "<PASS_PHRASE>");
  }
  /**
   * Outcome codes of the add-first-manager methods. Their final switch maps the sender result:
   * FAILED_SERVICES becomes SYNCHRO_FAIL, FAILED_TICKET_LOCKED becomes TICKET_LOCKED, and PENDING
   * and SUCCESS pass through. NOT_STARTED, FAILED_MYAPPS, FAILED_CALLBACK and unknown values
   * become MYAPPS_FAIL. DSLS_FAIL and DSLS_FAIL_CASUAL come only from checkDSLSLicenses.
   * TICKET_NOT_YET_CONSUMED comes only from the private-platform path that checks membership.
   */
  public enum FIRST_MANAGER_STATUS {
      SUCCESS,
      TOKEN_DECRYPT_ERROR,
      TICKET_WRONG_INFO,
      TICKET_ALREADY_CONSUMED,
      TICKET_NOT_YET_CONSUMED,
      TICKET_LOCKED,
      PASSPORT_FAIL,
      DSLS_FAIL,
      DSLS_FAIL_CASUAL,
      SYNCHRO_FAIL,
      MYAPPS_FAIL,
      PENDING
  }
  
  /**
   * Add the first administrator to a platform
   *
   * @param userName
   * @param environmentOid
   * @param credentialsByService
   * @param licenses
   * @return FIRST_MANAGER_STATUS
   * @throws MatrixException
   */
  public static FIRST_MANAGER_STATUS autoConsumeFirstManager(String userName,
                                                             String environmentOid,
                                                             Map<String, String> credentialsByService,
                                                             Set<String> licenses) throws MatrixException {
    
    logger.info("Begin add first manager");
    final PCS pcs = new PCS("FirstManagerServices-autoConsumeFirstManager");

    // The method owns this session: it authenticates it as database administrator after the wait,
    // and the finally block shuts its context down on every exit, early returns included. The
    // session therefore must not be handed to anything that outlives the call.
    Matrix session = new Matrix();
    
    try {
    
      // Wait 3 minutes before starting
      Thread.sleep(180000);  // 180000 ms = 3 minutes
      session.authenticateAsDBAdmin();
      final ComputingEnvironment environment = new ComputingEnvironment(environmentOid);
      //
      // Security check
      Map<CASUtil.Attribute, String> userAttributes  = new HashMap<>();
      
      // get the userId from the username
      DSPassportServicesREST dsPassportService = new DSPassportServicesREST(session, environment);      
        
      // When the passport service is down, userAttributes stays the empty map. Every lookup below
      // then yields null, and the method returns PASSPORT_FAIL before touching the platform.
      if (dsPassportService.isUp()) {
        userAttributes = dsPassportService.getUserDetails(userName, DSPassportServicesREST.SearchType.username);
      }
      
      String userId = userAttributes.get(CASUtil.Attribute.id);
      String firstName = userAttributes.get(CASUtil.Attribute.firstname);
      String lastName = userAttributes.get(CASUtil.Attribute.lastname);
      // The email is taken through PersonServices from the same attributes rather than read
      // directly; the checks below reject the call when it comes back null or empty.
      String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
      if (userId == null || userId.isEmpty()) {
        logger.error("Cannot add first manager without userid");
        return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
      }
      logger.debug("Connected user is {}", userId);
      // A user needs an id, first name, last name and email. The id is tested first, so when
      // several are absent the missing id is what gets logged.
      if (firstName == null || firstName.isEmpty() ||
        lastName == null || lastName.isEmpty() ||
         email == null || email.isEmpty()) {
        logger.error("Cannot add first manager without firstname, lastname or email");
        return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
      }
      logger.debug("Connected user is {} {} <{}>", firstName, lastName, email);
      
      pcs.lap("infos");

      // This entry point never bootstraps: a platform absent from the database ends with
      // MYAPPS_FAIL, whereas addFirstManager can create one from the ticket.
      if ( ! session.exists(environment)) {
        logger.error("Platform {} does not exist", environment);
        session.abort();
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }
      logger.debug("Platform {} already bootstrapped", environment);

      // Loads the stored attributes that isPlatform and getOnlineInstance read below, so the fetch
      // has to come before those calls.
      session.fetch(environment);

      if ( ! environment.isPlatform()) {
        logger.error("Cannot consume a WU {}", environment);
        session.abort();
        return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
      }
      // Raise an error if tenant has already been consumed
      if ( ! ComputingEnvironmentUtil.getHasMembersRelations(session, environment).isEmpty()) {
        logger.warn("Platform {} has already been consumed", environment);
        session.abort();
        return FIRST_MANAGER_STATUS.TICKET_ALREADY_CONSUMED;
      }
      pcs.lap("setup");

      logger.debug("Platform {} is ready for consumption", environment);

      // UPDATE SERVICES
      Integer serviceUpdate=updateServices(session,credentialsByService,environment);

      if (serviceUpdate==1)
      {
        logger.error("Update services failed");
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }

      // Read-only transaction for the license check and for building the push data; it is
      // committed just before the sender thread starts.
      session.beginTransactionReadOnly();

      pcs.lap("transaction2");


      DSLSInfosEnvironment dslsInfosEnvironment = DSLSApi.environment(session, environment.getName());
      // Only SUCCESS reaches the default branch. Both failure codes abort the read-only
      // transaction and are returned unchanged.
      switch(checkDSLSLicenses (dslsInfosEnvironment))
      {
         case DSLS_FAIL:
            logger.error("Licenses are missing in DSLS for platform {}", environment);
            session.abort();
            return FIRST_MANAGER_STATUS.DSLS_FAIL;
         case DSLS_FAIL_CASUAL:
            logger.error("Non casual platform licenses are missing in DSLS for platform {}", environment);
            session.abort();
            return FIRST_MANAGER_STATUS.DSLS_FAIL_CASUAL;

         default:
            break;
      }

      TicketPushData ticketPushData = new TicketPushData(session, userId, environment.getName(), userAttributes);

      // Every requested license is added to the push data, and its role is then added against the
      // online instance, or the platform name when that is empty. A failing addRole is logged and
      // the loop goes on, so the license stays in the data without its role.
      licenses.forEach(license ->{
         ticketPushData.addLicense(license);
         try
         {
            ticketPushData.addRole( session, license,environment.getOnlineInstance().isEmpty() ? environment.getName() :  environment.getOnlineInstance());
         }
         catch (Exception e)
         {
            logger.error("grant license failed :",e);
         }
        });

      ticketPushData.setFirstname(firstName);
      ticketPushData.setLastname(lastName);
      ticketPushData.setEmail(email);

      // Each service credential is formatted as key:name:value
      for (String cred : credentialsByService.values()) {
        // Credentials are split on ':' and parts 0 and 2 are used, so "k:n:v" gives key k and
        // value v. String.split drops trailing empty strings, so "k:n:" yields two parts; index 2
        // then throws and control leaves the try block for the catch below. An empty middle value
        // such as "k:n::x" yields an empty part 2, which the check skips.
        String tokenKey = cred.split(":")[0];
        String tokenValue = cred.split(":")[2];
        logger.debug("ott[{}]", tokenKey);
        if ( ! tokenValue.isEmpty()) {
          ticketPushData.setOtt(tokenKey, tokenValue);
        }
      }

      // The retry handler gets 3 attempts and the unavailable-service strategy gets 3000 and 3;
      // the sender itself is also given 3 and 3000. These fill the positions where addFirstManager
      // passes syncRetryCount and syncRetryInterval. The sender is built while the transaction is
      // open and started only after the commit.
      TicketPushRequestSender sender = new TicketPushRequestSender(session, ticketPushData,
        new TicketPushRequestRetryHandler(3),
        new TicketPushRequestServiceUnavailableRetryStrategy(3000, 3), 3, 3000);
      session.commit();

      pcs.lap("commit2");

      logger.debug("BEGIN PUSH TICKET");
      pcs.lap("begin push");
      // start runs the push on its own thread, but join blocks here until it ends, so getStatus
      // below reads the final result.
      sender.start();
      sender.join();
      pcs.lap("end push").log();
      logger.debug("END PUSH TICKET");

      pcs.lap("done").stop().log();
      logger.info("Done add first manager");
      
      
      
      TicketPushRequestSender.RESULT status = sender.getStatus();
      switch (status) {
        case NOT_STARTED:
          return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
        case FAILED_MYAPPS:
          return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
        case FAILED_CALLBACK:
          return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
        case FAILED_SERVICES:
          return FIRST_MANAGER_STATUS.SYNCHRO_FAIL;
        case FAILED_TICKET_LOCKED:
          return FIRST_MANAGER_STATUS.TICKET_LOCKED;
        case SUCCESS:
          return FIRST_MANAGER_STATUS.SUCCESS;
        case PENDING:
          return FIRST_MANAGER_STATUS.PENDING;
        default:
          logger.error("Wrong value for status: {}", status);
          return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }
    } catch (Exception ex) {

          // Any exception from the try block, including an interrupted wait or a malformed
          // credential, is printed to standard error and not rethrown.
          ex.printStackTrace();

      } finally {
        session.getContext().shutdown();
      }
      
      // Reached only after an exception, because every path inside the try returns; by this point
      // the finally block has already shut the session down.
      pcs.lap("done").stop().log();
      logger.info("Done add first manager");
      return FIRST_MANAGER_STATUS.SUCCESS;
    }

  /**
   * Add the first administrator to a platform
   *
   * @param session
   * @param token
   * @param userAttributes
   * @return FIRST_MANAGER_STATUS
   * @throws Exception
   */
  public static FIRST_MANAGER_STATUS addFirstManager(Matrix session, String token,
                                                     Map<CASUtil.Attribute, String> userAttributes,
                                                     int syncRetryCount, int syncRetryInterval) throws Exception {
    // Delegates with a null ComputingEnvironment, so the found platform is not handed to hydrate.
    return addFirstManager(session, token, userAttributes, syncRetryCount, syncRetryInterval, null);
  }

  /**
   * Add the first administrator to a platform
   *
   * @param session
   * @param token
   * @param userAttributes
   * @return FIRST_MANAGER_STATUS
   * @throws Exception
   */
  public static FIRST_MANAGER_STATUS addFirstManager(Matrix session, String token,
                                                     Map<CASUtil.Attribute, String> userAttributes,
                                                     int syncRetryCount, int syncRetryInterval, ComputingEnvironment ce) throws Exception {
    final PCS pcs = new PCS("FirstManagerServices-addFirstManager");

    logger.info("Begin add first manager");

    // This entry point works in the caller's session with attributes the caller has already
    // resolved. It neither authenticates the session nor shuts it down, so ownership stays with
    // the caller.
    String userId = userAttributes.get(CASUtil.Attribute.id);
    String firstName = userAttributes.get(CASUtil.Attribute.firstname);
    String lastName = userAttributes.get(CASUtil.Attribute.lastname);
    String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
    if (userId == null || userId.isEmpty()) {
      logger.error("Cannot add first manager without userid");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    logger.debug("Connected user is {}", userId);
    if (firstName == null || firstName.isEmpty() ||
      lastName == null || lastName.isEmpty() ||
       email == null || email.isEmpty()) {
      logger.error("Cannot add first manager without firstname, lastname or email");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    logger.debug("Connected user is {} {} <{}>", firstName, lastName, email);
    
    pcs.lap("infos");

    // Decipher the token to get the environment information.
    logger.debug("Decipher token");
    Map<String, String> tokenMap = null;
    try {
      // The token is an encrypted, base64-URL-encoded string, decrypted with passPhrase and parsed
      // as comma-separated key=value tuples. A plain text of "OTT=x,OID=y" becomes a map with OTT
      // x and OID y. Any failure in decryption or parsing returns TOKEN_DECRYPT_ERROR before a
      // transaction is opened.
      tokenMap = Util.parseTuples(new AESUtil(passPhrase()).decryptBase64URLEncoded(token), ",", "=");
    } catch (Exception ex) {
      logger.error("Impossible to decipher token", ex);
      return FIRST_MANAGER_STATUS.TOKEN_DECRYPT_ERROR;
    }
    // Only the keys are logged, because the values carry OTTs.
    logger.debug("Token deciphered\n{}", Util.dump(tokenMap.keySet()));
    pcs.lap("token-deciphered");

    // Get the platform from the OID
    ComputingEnvironment platform = null;

    // The platform lookup and any bootstrap share this one read-write transaction. It is committed
    // once after both branches, so a bootstrapped platform and its services are stored together.
    session.beginTransactionReadWrite();
    pcs.lap("transaction");

    String ott = tokenMap.get("OTT");

    // An OTT in the token selects this branch; the token comes from platformFirstAccesURL. The
    // platform is found by its stored OTT and must already exist, because this branch never
    // bootstraps.
    if (ott != null && ! ott.isEmpty()) {
      logger.debug("MyApps OTT found");
      platform = ComputingEnvironmentUtil.fetchByOTT(session, ott);
      if (platform == null) {
        logger.error("Could not find platform for MyApps OTT");
        session.abort();
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }
      // ce is given the found platform through hydrate only on this branch; on the OID branch the
      // caller's object is left untouched.
      if (ce != null) {
        ce.hydrate(platform);
        logger.debug("hydrate ce: {}", ce.dump());
      }
      logger.debug("Found platform {} for OTT", platform);
      if ( ! ComputingEnvironmentUtil.getHasMembersRelations(session, platform).isEmpty()) {
        logger.warn("Ticket for platform {} has already been consumed", platform);
        session.abort();
        return FIRST_MANAGER_STATUS.TICKET_ALREADY_CONSUMED;
      }
    } else {
      // Without an OTT, the OID key names the platform. When no object exists under that OID,
      // bootstrapPlatform creates the platform and its services from the remaining token keys,
      // inside the open transaction.
      logger.debug("No MyApps OTT found, fallback to legacy ticket consumption");
      String OID = tokenMap.get(ENVIRONMENT_OID);
      if (OID == null || OID.isEmpty()) {
        logger.error("Missing environment OID from token");
        return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
      }
      logger.debug("OID is {}", OID);
      platform = new ComputingEnvironment(OID);

      // Bootstrap the platform if it does not exist yet
      if (session.exists(platform)) {
        logger.debug("Platform {} already bootstrapped", platform);
        session.fetch(platform);

        if ( ! platform.isPlatform()) {
          logger.error("Cannot consume a WU {}", platform);
          session.abort();
          return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
        }
        // Raise an error if tenant has already been consumed
        if ( ! ComputingEnvironmentUtil.getHasMembersRelations(session, platform).isEmpty()) {
          logger.warn("Platform {} has already been consumed", platform);
          session.abort();
          return FIRST_MANAGER_STATUS.TICKET_ALREADY_CONSUMED;
        }
      } else {
        logger.debug("Platform {} needs to be bootstrapped", platform);
        // bootstrapPlatform returns false when the OID type is not Platform, or when EV6OTT or
        // SwymOTT is missing, empty or the text "null".
        if ( ! bootstrapPlatform(session, tokenMap)) {
          logger.error("Unable to bootstrap platform");
          session.abort();
          return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
        }
      }
      pcs.lap("setup");
    }
    session.commit();
    pcs.lap("commit");
    
    logger.debug("Platform {} is ready for consumption", platform);
    
    // A second transaction, read-only, covers the license check and the push data; it is committed
    // just before the sender starts.
    session.beginTransactionReadOnly();
    pcs.lap("transaction2");
    // DSLS is queried for both the platform name and its linked environment in one call, and the
    // entry for this platform is taken from the result.
    DSLSInfosEnvironment dslsInfosEnvironment = DSLSApi.environment(session, new HashSet<>(Arrays.asList(platform.getName(), platform.getLinkedEnvironment()))).get(platform);
    switch(checkDSLSLicenses (dslsInfosEnvironment))
    {
       case DSLS_FAIL:
          logger.error("Licenses are missing in DSLS for platform {}", platform);
          session.abort();
          return FIRST_MANAGER_STATUS.DSLS_FAIL;
       case DSLS_FAIL_CASUAL:
           logger.error("Non casual platform licenses are missing in DSLS for platform {}", platform);
           session.abort();
           return FIRST_MANAGER_STATUS.DSLS_FAIL_CASUAL;

       default:
          break;
    }

    TicketPushData ticketPushData = new TicketPushData(session, userId, platform.getName(), userAttributes);
    // The role is scoped to the online instance, with the platform name as the fallback when none
    // is set.
    String onlineInstance = platform.getOnlineInstance();
    if (onlineInstance.isEmpty()) {;
      onlineInstance = platform.getName();
    }
    // The first platform license and its role are granted unconditionally, since checkDSLSLicenses
    // has just confirmed a usable one in DSLS.
    ticketPushData.addLicense(ProductUtil.firstPlatformLicense());
    ticketPushData.addRole(session, ProductUtil.firstPlatformLicense(), onlineInstance);

    // add the good package
    Set<? extends License> packageLic = dslsInfosEnvironment.map().keySet();
    // One package license is added on top. WXX wins when DSLS lists it; otherwise the first WXO
    // entry found is added; when neither is listed, nothing more is granted. For DSLS trigrams
    // {WXO, WXX}, only WXX is added.
    boolean isWXXPresent = false;
    for (License lic : packageLic)
    {
       if (lic.getTrigram().equals("WXX"))
       {
          isWXXPresent = true;
          break;
       }
    }

    if (isWXXPresent)
    {
       ticketPushData.addLicense("WXX");
       ticketPushData.addRole(session, "WXX", onlineInstance);
    }
    else
    {
       for (License lic : packageLic)
       {
          if (lic.getTrigram().equals("WXO"))
          {
             ticketPushData.addLicense("WXO");
             ticketPushData.addRole(session, "WXO", onlineInstance);
             break;
          }
       }
    }
    ticketPushData.setFirstname(firstName);
    ticketPushData.setLastname(lastName);
    ticketPushData.setEmail(email);

    // OTTs come from the stored service objects of type "Service Credentials". Each credential
    // string is split on ':' and only three-part values are used, with part 0 as the key and part
    // 2 as the OTT, so "swymott:swym.ott:abc" sets swymott to abc. Other shapes are skipped
    // without a log entry.
    Set<String> servicesTypesToFetch = new HashSet<>();
    servicesTypesToFetch.add("Service Credentials");
    for (Service service : ServiceUtil.fetchAllServices(session, platform.getName(), servicesTypesToFetch)) {
      List<String> tupleList = StringUtil.stringParser(service.getCredentials(), ":");
      if (tupleList.size() == 3) {
        logger.debug(tupleList.get(0));
        ticketPushData.setOtt(tupleList.get(0), tupleList.get(2));
      }
    }

    // Push information to other services
    TicketPushRequestSender sender = new TicketPushRequestSender(session, ticketPushData,
      new TicketPushRequestRetryHandler(syncRetryCount),
      new TicketPushRequestServiceUnavailableRetryStrategy(syncRetryInterval, syncRetryCount),
      syncRetryCount, syncRetryInterval);
    session.commit();

    pcs.lap("commit2");

    logger.debug("BEGIN PUSH TICKET");
    pcs.lap("begin push");
    sender.start();
    sender.join();
    pcs.lap("end push").log();
    logger.debug("END PUSH TICKET");

    pcs.lap("done").stop().log();
    logger.info("Done add first manager");

    TicketPushRequestSender.RESULT status = sender.getStatus();
    switch(status) {
      case NOT_STARTED:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_MYAPPS:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_CALLBACK:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_SERVICES:
        return FIRST_MANAGER_STATUS.SYNCHRO_FAIL;
      case FAILED_TICKET_LOCKED:
        return FIRST_MANAGER_STATUS.TICKET_LOCKED;
      case SUCCESS:
        return FIRST_MANAGER_STATUS.SUCCESS;
      case PENDING:
        return FIRST_MANAGER_STATUS.PENDING;
      default:
        logger.error("Wrong value for status: {}", status);
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
    }
  }

  /**
   * Add the first administrator to a private platform
   * 
   * @param session
   * @param tenant
   * @param onlineInstance
   * @param userRole
   * @param marketPlaceURL
   * @param userAttributes
   * @return FIRST_MANAGER_STATUS
   * @throws Exception 
   */
  public static FIRST_MANAGER_STATUS addFirstPrivateManager(Matrix session, String tenant, String onlineInstance, String userRole, String marketPlaceURL,
      Map<CASUtil.Attribute, String> userAttributes) throws Exception {

    final PCS pcs = new PCS("addFirstPrivateManager");

    logger.info("Begin add first private manager on {} for role {}", onlineInstance, userRole);

    // onlineInstance, userRole and marketPlaceURL must be non-empty. tenant is not checked; it is
    // only appended to the service paths as a query value.
    if (onlineInstance == null || onlineInstance.isEmpty() || userRole == null || userRole.isEmpty() || marketPlaceURL == null || marketPlaceURL.isEmpty()) {
      logger.error("platform, role and url parameters are required");
      return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
    }
    //Check user passport
    String userId = userAttributes.get(CASUtil.Attribute.id);
    String firstName = userAttributes.get(CASUtil.Attribute.firstname);
    String lastName = userAttributes.get(CASUtil.Attribute.lastname);
    String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
    if (userId == null || userId.isEmpty()) {
      logger.error("Cannot add first private manager without userid");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    logger.debug("Connected user is {}", userId);
    if (firstName == null || firstName.isEmpty() ||
        lastName == null || lastName.isEmpty() ||
        email == null || email.isEmpty()) {
      logger.error("Cannot add first manager without firstname, lastname or email");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    pcs.lap("infos");

    logger.debug("Connected user is {} {} {} <{}>", userId, firstName, lastName, email);
    
    //Checks tenant and provisions the MP URL 
    session.beginTransactionReadWrite();
    pcs.lap("transaction");
    // A missing platform is created here with onlineInstance in the name and instance positions
    // and with the fixed version field. Only an existing platform goes through the type and
    // membership checks below.
    ComputingEnvironment platform = new ComputingEnvironment(onlineInstance);
    if ( ! session.exists(platform)) {
      platform = AddTenantServices.createPlatformBO(session, onlineInstance, null, onlineInstance,
          onlineInstance, null, false, version, "");
      logger.debug("Created platform {}", onlineInstance);
      pcs.lap("create-tenant");
    } else {
      session.fetch(platform);
      pcs.lap("fetch-tenant");

      if ( ! platform.isPlatform()) {
        logger.error("Cannot consume a WU {}", platform);
        session.abort();
        return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
      }
        // Raise an error if tenant has not been consumed and not pushed by PMP
      if(ComputingEnvironmentUtil.getHasMembersRelations(session, platform).isEmpty()) {
        // A platform with no members yet is accepted only when BusinessMngtServices reports it as
        // pushed for this role. Otherwise the call aborts with TICKET_NOT_YET_CONSUMED.
        if(!BusinessMngtServices.isPMPPushedPlatform(session, onlineInstance, userRole)){
          logger.error("Platform {} not yet consumed", platform);
          session.abort();
          return FIRST_MANAGER_STATUS.TICKET_NOT_YET_CONSUMED;
        }
      }// Raise an error if userrole has already been consumed
      else if(FactoryRepository.getInstance().getUserRoleRepository(session).countByPlatformAndByRole(onlineInstance, userRole).intValue() != 0){
        logger.error("User Role on {} already exists", onlineInstance);
        session.abort();
        return FIRST_MANAGER_STATUS.SUCCESS;   
      }  
    }

    //create marketplace service
    String roles;
    // The marketplace service is named onlineInstance followed by "_MARKETPLACE" without a case
    // change. updateServices, by contrast, upper-cases the platform name when it builds service
    // names.
    Service marketPlaceService = new Service(onlineInstance + "_" + AppsMngtConstants.ServiceName.MARKETPLACE.name());

    // The roles come from the marketplace configuration selected by the EMP type that
    // MarketPlaceServiceConfig derives from userRole.
    roles = MarketPlaceServiceConfig.getInstance(MarketPlaceServiceConfig.getEMPType(userRole)).getRoles();
    if(session.exists(marketPlaceService)){
      session.fetch(marketPlaceService);
      // An existing service keeps its roles when they already equal the configured CSV, ignoring
      // case; otherwise they are overwritten with the configured value.
      if(roles.equalsIgnoreCase(marketPlaceService.getRoles()))
      {  //if roles are nost same then update 
        //do nothing 
      }
      else{
        marketPlaceService.setRoles(roles);
        session.update(marketPlaceService);
      }
    }
    else{
      // A new service is created with synchro and ticket paths that carry the tenant as a query
      // value. Its credential "mpott:mp.ott" has no third part, so it carries no OTT. Only a newly
      // created service has its roles checked against userRole.
      marketPlaceService = AddTenantServices.createServiceBO(session, platform, AppsMngtConstants.ServiceName.MARKETPLACE.name(), marketPlaceURL,
          "resources/mdpeople/people/synchro?tenant="+tenant, "resources/mdpeople/people/ticket?tenant="+tenant, 
          "-", "mpott:mp.ott", "2", "MP_URL", roles);
      if (!Util.csvToSet(marketPlaceService.getRoles()).contains(userRole)) {
        logger.error("Service {} is not synchronizable for role {}", marketPlaceService.getName(), userRole);
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }
    }
    pcs.lap("setup");

    logger.debug("Platform {} is ready for consumption", platform);

    // Go to the push ticket template  
    
    TicketPushData ticketPushData = new TicketPushData(session, userId, platform.getName(), userAttributes);
    String onlineInstanceToUpdate = platform.getOnlineInstance();
    if (onlineInstanceToUpdate.isEmpty()) {;
    onlineInstanceToUpdate = platform.getName();
    }
    ticketPushData.addLicense(userRole);
    ticketPushData.addRole(session, userRole, onlineInstanceToUpdate);
    ticketPushData.setFirstname(firstName);
    ticketPushData.setLastname(lastName);
    ticketPushData.setEmail(email);
    TicketPushRequestSender sender = new TicketPushRequestSender(session, ticketPushData,
      new TicketPushRequestRetryHandler(3),
      new TicketPushRequestServiceUnavailableRetryStrategy(3000, 3), 3, 3000);
    session.commit();

    pcs.lap("commit");

    logger.debug("BEGIN PUSH TICKET");
    pcs.lap("begin push");
    sender.start();
    sender.join();
    pcs.lap("end push").log();
    logger.debug("END PUSH TICKET");

    pcs.lap("done").stop().log();
    logger.info("Done add first manager");

    TicketPushRequestSender.RESULT status = sender.getStatus();
    switch (status) {
      case NOT_STARTED:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_MYAPPS:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_CALLBACK:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_SERVICES:
        return FIRST_MANAGER_STATUS.SYNCHRO_FAIL;
      case FAILED_TICKET_LOCKED:
        return FIRST_MANAGER_STATUS.TICKET_LOCKED;
      case SUCCESS:
        return FIRST_MANAGER_STATUS.SUCCESS;
      case PENDING:
        return FIRST_MANAGER_STATUS.PENDING;
      default:
        logger.error("Wrong value for status: {}", status);
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
    }
  }

  /**
   * Scans the DSLS entries for a recyclable license whose trigram equals
   * ProductUtil.firstPlatformLicense(). The first match with casual 0 ends the scan with SUCCESS;
   * casual matches only set a flag. Any non-casual match gives SUCCESS, only casual matches give
   * DSLS_FAIL_CASUAL, and no match gives DSLS_FAIL, which includes an empty map. For entries
   * {casual platform, non-casual platform}, the first sets the flag and the second returns
   * SUCCESS. Non-recyclable entries are ignored.
   */
  private static FIRST_MANAGER_STATUS checkDSLSLicenses(DSLSInfosEnvironment dslsEnvironment) throws MatrixException, DSLSException
  {
     boolean isLicenseRHPlatformOK = false;
     boolean isLicenseRHPlatformCasualOK = false;

     for(Map.Entry<?, ?> entry : dslsEnvironment.map().entrySet())
     {
        DSLSLicense dsLicense = (DSLSLicense) entry.getValue();

        // check platform license
        Set<String> triGram = new HashSet<>();
        // The set is rebuilt with a single element for each entry, so contains amounts to an
        // equality test with the first platform license.
        triGram.add(ProductUtil.firstPlatformLicense());

        if (triGram.contains(dsLicense.getTrigram()) && dsLicense.isRecyclable())
        {
           logger.info("License platform found in DSLS for platform {} : {}",dslsEnvironment.getOnlineInstance(), dsLicense);
           if (dsLicense.getCasual() == 0)
           {
              isLicenseRHPlatformOK = true;
              break;
           }
           else
           {
              isLicenseRHPlatformCasualOK = true;
              logger.error("License platform {} is a casual license", dsLicense.getTrigram());
              continue;
           }
        }
     }
     if ( ! isLicenseRHPlatformOK)
     {
        if (!isLicenseRHPlatformCasualOK) {
           logger.error("There are no license platform in DSLS for platform {}", dslsEnvironment.getOnlineInstance());
           return FIRST_MANAGER_STATUS.DSLS_FAIL;
        }
        return FIRST_MANAGER_STATUS.DSLS_FAIL_CASUAL;
     }
     else
     {
        return FIRST_MANAGER_STATUS.SUCCESS;
     }
  }

  /**
   * Bootstrap a platform. Some services with their OTT are known from the
   * ticket.
   *
   * @param session
   * @param tokenMap
   * @return
   * @throws MatrixException
   * @throws MQLException
   */
  public static boolean bootstrapPlatform(Matrix session, Map<String, String> tokenMap)
    throws MatrixException, MQLException, MessagingException {

    final PCS pcs = new PCS("FirstManagerServices-bootstrapPlatform");
    logger.info("Begin bootstrapPlatform");

    // The ticket is composed of several tokens, they are extracted as follow.
    String OID = tokenMap.get("OID");
    String EV6OTT = tokenMap.get("EV6OTT");
    String SwymOTT = tokenMap.get("SwymOTT");
    String DCID = tokenMap.get("DCID");
    String DRVOTT = tokenMap.get("DRIVEOTT");
    String EV6URI = tokenMap.get("EV6URI");

    String OIDWU = tokenMap.get(TOKEN_WUOID);
    String OIDType = tokenMap.get(TOKEN_OID_TYPE);
    // This local hides the class's version field for the rest of the method, so every platform and
    // service created below gets the version from the token.
    String version = tokenMap.get(TOKEN_VERSION);



    Boolean isCloud= ! EnvPropertyUtil.isOnPremisse(session.getContext());

    pcs.lap("infos");

    // OIDType is dereferenced without a null test, so a token lacking it throws
    // NullPointerException to the caller instead of returning false.
    if (OIDType.equals(OID_TYPE_PLATFORM)) {
      logger.debug("Bootstrap platform {}", OID);

      // Verify EV6OTT parameter (MyApps OTT of EV6 3Dspace)
      if (EV6OTT == null || EV6OTT.equals("null") || EV6OTT.isEmpty() ||
          SwymOTT == null || SwymOTT.equals("null") || SwymOTT.isEmpty()) {
        logger.error("Ticket contains wrong information for platform {} because EV6OTT or SwymOTT is null or empty", OID);
        return false;
      }

      // Creation of Platform
      AddTenantServices.createPlatform(session, OID, OIDWU, OID, OID, OIDWU, false, version, "");
      logger.debug("Created platform {}", OID);

      // The platform object is created first and then fetched again by OID, so the services below
      // are attached to the stored object and use its name.
      ComputingEnvironment platform = new ComputingEnvironment(OID);
      session.fetch(platform);

      logger.debug("Fetched platform {}", platform);
      pcs.lap("create");

      logger.debug("Create services (3DSpace, 3DSwym, 6WTag, 3DDrive)");



        // The cloud DNS level, cloud id and DNS zone are read even on premises. buildSwymURL uses
        // them whatever isCloud says, while the other URLs fall back to the local server URL on
        // premises.
        String DNSLevel =  EnvPropertyUtil.getCloudDNSLevel(session.getContext());
        String CLOUDID = EnvPropertyUtil.getCloudID(session.getContext());
        String DNSZone = EnvPropertyUtil.getCloudDNSZone(session.getContext());

        logger.debug("DNSLevel={};CLOUDID={};DNSZone={}",DNSLevel,CLOUDID,DNSZone);


      // In the cloud, the SPACE URL is https, the platform name, and then the non-empty cloud id,
      // DCID and DNS level joined through URLUtil.append with '-'. Then come "-space.", the DNS
      // zone, port 443 and the EV6URI path, or "enovia" when the token has none. With zone z and
      // no EV6URI, the URL ends in "-space.z:443/enovia".
      String uri1 =  isCloud
       ?buildCSURL( platform.getName(), CLOUDID, DCID, DNSLevel, DNSZone, EV6URI)
       : EnvPropertyUtil.getLocalServerURL(session.getContext());



      // The credential is written as key:name:value, here "ev6ott:space.ott:" followed by the
      // ticket's OTT. This is the three-part shape that addFirstManager parses back.
      AddTenantServices.createService(session, platform, AppsMngtConstants.ServiceName.SPACE.name(),uri1,
          "resources/ENOCsm/usermgmt/synchro", "resources/ENOCsm/usermgmt/ticket", version, "ev6ott:space.ott:" + EV6OTT, "2", "MYAPPS_URL", "CSV");

      pcs.lap("3DSpace");

      String uri2 =  isCloud
      ?buildTaggerURL( platform.getName(), CLOUDID, DCID, DNSLevel, DNSZone, EV6URI)
      : EnvPropertyUtil.getLocalServerURL(session.getContext());

      // The TAGGER credential ends after the name with an empty value, so this service carries no
      // OTT. Its URL uses the tagger host marker but the same EV6URI path as SPACE.
      AddTenantServices.createService(session, platform, AppsMngtConstants.ServiceName.TAGGER.name(), uri2,
          "resources/People/synchro", "resources/People/ticket", version, "taggerott:tagger.ott:", "2", "", "IFW");

      pcs.lap("6WTag");

      // DRIVE is created only when the ticket carries DRIVEOTT, and its credential then holds that
      // OTT.
      if (DRVOTT != null && ! DRVOTT.isEmpty()) {


        String uri3 =  isCloud
       ?buildDriveURL(platform.getName(), CLOUDID, DCID, DNSLevel, DNSZone, EV6URI)
       : EnvPropertyUtil.getLocalServerURL(session.getContext());


        AddTenantServices.createService(session, platform, AppsMngtConstants.ServiceName.DRIVE.name(), uri3,
            "resources/ENOCsm/3ddriveusr/synchro", "resources/ENOCsm/3ddriveusr/ticket", version, "driveott:drive.ott:" + DRVOTT, "1", "", "IFW");
        pcs.lap("3DDrive");
      }

      // The SWYM URL has no port and no path, and it is built from the cloud values even on
      // premises.
      String uri4 = buildSwymURL(platform.getName(), CLOUDID, DCID, DNSLevel, DNSZone);

      AddTenantServices.createService(session, platform, AppsMngtConstants.ServiceName.SWYM.name(), uri4,
          "synchro", "ticket", version, "swymott:swym.ott:" + SwymOTT, "2", "SWYM_URL", "IFW");
      pcs.lap("3DSwym");

      pcs.lap("done").log();
      logger.info("Platform {} successfully bootstrapped", OID);
      return true;
    } else {
      logger.error("WU tenants cannot be bootstrapped");
      return false;
    }
  }

  /**
   *
   * @param session
   * @param onlineInstance
   * @param userAttributes
   * @return
   * @throws Exception
   */
  public static boolean consumePlatformTicket(Matrix session, String onlineInstance,
                                              Map<CASUtil.Attribute, String> userAttributes) throws Exception {
    // Grants the passport user ACTIVE ADMIN membership with EMPLOYEE visibility on an existing
    // platform, after creating or updating the person through getPerson. It then refreshes the
    // person's affinity and sends the grant email, unless BusinessMngtServices reports the
    // platform as pushed. It returns true whenever it finishes; failures surface only as
    // exceptions.
    final PCS pcs = new PCS("FirstManagerServices-consumePlatformTicket");

    logger.info("Begin consumePlatformTicket");

    String userId = userAttributes.get(CASUtil.Attribute.id);

    pcs.lap("infos");

    ComputingEnvironment platform = new ComputingEnvironment(onlineInstance);
    session.fetch(platform);

    pcs.lap("platform");

    logger.debug("Fetched platform {}", platform);

    Person person = BusinessObjectFactory.getInstance().getPerson(userId);
    // getPerson replaces the factory object with the person fetched or created under the passport
    // id.
    person = getPerson(session,onlineInstance, userAttributes);

    // Grant platform
    PlatformServices.grantPlatform(session, person, platform, HasMembers.Role.ADMIN, HasMembers.State.ACTIVE, HasMembers.Visibility.EMPLOYEE, 0,null);

    pcs.lap("grant");

    logger.debug("User {} successfully granted to platform {}", person, platform);

    Affinity affinity = AffinityUtil.fetch(session, person);

    PersonServices.refreshCompassID(session, affinity, false);

    PersonServices.updateLastModified(session, affinity, false);
    PersonUtil.updateStartupLastModified(session, person.getName());
    // active_roles is read as CSV into a set, so adding Operator when it is already present leaves
    // a single entry. The set is written back through Util.dump, and the default role is set to
    // IFW.
    Set<String> roles = Util.csvToSet(affinity.getAffinity("active_roles"));
    roles.add("Operator"); // Always add the "Operator" role
    affinity.setAffinity("active_roles", Util.dump(roles));
    affinity.setAffinity("default_role", "IFW");

    AffinityUtil.update(session, affinity);

    // Send grant platform email
    Locale locale = null;
    // locale is null at this point, so the email goes out with Locale.ENGLISH. It is skipped
    // entirely for platforms that BusinessMngtServices reports as pushed.
    if(!BusinessMngtServices.isPMPPushedPlatform(session,platform.getName())){
      PlatformServices.sendGrantPlatform(session, locale!=null?locale:Locale.ENGLISH, person, platform, 0);
    }
        
    pcs.lap("send");
    logger.debug("Grant platform email sent to user {} ({}) for platform {}",
      person, person.getEmailAddress(), platform);
    pcs.lap("done").log();
    logger.debug("Done consumePlatformTicket");
    return true;
  }


  private static String buildCSURL( String onlineInstance, String cloudId, String dcid, String dnsLevel, String dnsZone, String tokenURLPath)
  {

    // Builds the SPACE service URL: https, the platform name, and the non-empty cloud id, DCID and
    // DNS level joined through URLUtil.append with '-'. Then come "-space.", the DNS zone, port
    // 443 and the path.
    StringBuilder url= new StringBuilder();

    url.append("https://")
     .append(onlineInstance);
    if (cloudId!=null && !cloudId.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(cloudId);
    }
    if (dcid!=null && !dcid.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dcid);
    }
    if (dnsLevel !=null && !dnsLevel.isEmpty())
    {
      URLUtil.append(url, '-');
      url.append(dnsLevel);
    }

    url.append("-")
       .append("space")
       .append(".")
       .append(dnsZone);


       // The token's EV6URI path replaces the default "enovia" only when it is non-empty.
       String path="enovia";

       if (tokenURLPath!=null && !tokenURLPath.isEmpty()) {
         path=tokenURLPath;
       }

       url
       .append(":443/")
       .append(path);


       return url.toString();
  }

  private static String buildSwymURL( String onlineInstance, String cloudId, String dcid, String dnsLevel, String dnsZone)
  {

    // Uses the same host pattern with the "-3dswym." marker, but adds neither port nor path;
    // bootstrapPlatform calls it on premises as well.
    StringBuilder url = new StringBuilder();

    url.append("https://")
     .append(onlineInstance);
    if (cloudId!=null && !cloudId.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(cloudId);
    }
    if (dcid!=null && !dcid.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dcid);
    }
    if (dnsLevel!=null && !dnsLevel.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dnsLevel);
    }

    url.append("-")
       .append("3dswym")
       .append(".")
       .append(dnsZone);

    return url.toString();
  }

  private static String buildTaggerURL( String onlineInstance, String cloudId, String dcid, String dnsLevel, String dnsZone, String tokenURLPath)
  {
    // Uses the same pattern as buildCSURL with the "-6wtag." marker and the same
    // EV6URI-or-"enovia" path, so both URLs share a path when the ticket supplies one.
    StringBuilder url= new StringBuilder();

    url.append("https://")
     .append(onlineInstance);
    if (cloudId!=null && !cloudId.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(cloudId);
    }
    if (dcid!=null && !dcid.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dcid);
    }
    if (dnsLevel !=null && !dnsLevel.isEmpty())
    {
      URLUtil.append(url, '-');
      url.append(dnsLevel);
    }

    url.append("-")
       .append("6wtag")
       .append(".")
       .append(dnsZone);

      String path="enovia";

      if (tokenURLPath!=null && !tokenURLPath.isEmpty()) {
        path=tokenURLPath;
      }

      url
      .append(":443/")
      .append(path);


      return url.toString();
  }

  private static String buildDriveURL( String onlineInstance, String cloudId, String dcid, String dnsLevel, String dnsZone, String tokenURLPath)
  {
    // Uses the same pattern with the "-drive." marker, port 443 and the EV6URI-or-"enovia" path.
    StringBuilder url=new StringBuilder();

    url.append("https://")
    .append(onlineInstance);
    if (cloudId!=null && !cloudId.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(cloudId);
    }
    if (dcid!=null &&!dcid.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dcid);
    }
    if (dnsLevel!=null && !dnsLevel.isEmpty()) {
      URLUtil.append(url, '-');
      url.append(dnsLevel);
    }

    url.append("-")
       .append("drive")
       .append(".")
       .append(dnsZone);


      String path="enovia";

      if (tokenURLPath!=null && !tokenURLPath.isEmpty()) {
        path=tokenURLPath;
      }

      url
      .append(":443/")
      .append(path);
      
    return url.toString();
  }

  /**
   * Consume a platform ticket and grant the given products
   *
   * @param session
   * @param onlineInstance
   * @param userAttributes
   * @param productLicenseCSV
   * @return
   * @throws Exception
   */
 public static boolean consumePlatformTicketWithSolidWorks(
    Matrix session,
    String onlineInstance,
    Map<CASUtil.Attribute, String> userAttributes,
    Map<String, String> productLicenseCSV) throws Exception
{
  // Grants ADMIN membership as consumePlatformTicket does, then grants each product in
  // productLicenseCSV. Its keys are license trigrams and its values are the online instance passed
  // to grantProduct. The default role is derived from all requested keys. The grant email is sent
  // in English unless the platform was pushed by BusinessMngtServices, and the method returns true
  // when it finishes.
  final PCS pcs = new PCS("FirstManagerServices-consumePlatformTicket");
  logger.info("Begin consumePlatformTicket");

  String userId = userAttributes.get(CASUtil.Attribute.id);
  pcs.lap("infos");

  ComputingEnvironment platform = new ComputingEnvironment(onlineInstance);
  session.fetch(platform);
  pcs.lap("platform");
  logger.debug("Fetched platform {}", platform);

  Person person = BusinessObjectFactory.getInstance().getPerson(userId);
  person = getPerson(session,onlineInstance, userAttributes);
  // Grant platform
  PlatformServices.grantPlatform(session, person, platform, HasMembers.Role.ADMIN, HasMembers.State.ACTIVE, HasMembers.Visibility.EMPLOYEE, 0,null);
  // IFW is granted only when the upper-cased instance name contains the DS3DPRINTING marker, the
  // platform is a DS tenant, or BusinessMngtServices reports it as pushed. Otherwise IFW entries
  // are skipped while the other keys are still granted. For {IFW, XYZ} on any other platform, only
  // XYZ is granted.
  boolean includeIfw = onlineInstance.toUpperCase().contains("DS3DPRINTING") || platform.isDSTenant() || BusinessMngtServices.isPMPPushedPlatform(session,onlineInstance);

  UserRoleRepository userRoleRepository = FactoryRepository.getInstance().getUserRoleRepository(session);
  for (Map.Entry<String, String> entry : productLicenseCSV.entrySet()) {
    if (includeIfw || !"IFW".equals(entry.getKey())) {
      ProductServices.grantProduct(session, person, entry.getValue(), new License(entry.getKey()));
      logger.debug("Grant product {} on onlineinstance {}", entry.getKey(), entry.getValue());
    }
  }
  pcs.lap("grant");
  logger.debug("User {} successfully granted to platform {}", person, platform);

  // Update the user roles of this user on other tenants
  userRoleRepository.updateUserRoleOnOtherTenants(person.getEmailAddress(), userId, onlineInstance);

  pcs.lap("rename-userRoles");

  Affinity affinity = AffinityUtil.fetch(session, person);
  PersonServices.refreshCompassID(session, affinity, false);
  PersonServices.updateLastModified(session, affinity, false);
  PersonUtil.updateStartupLastModified(session, person.getName());
  



  Set<String> roles = Util.csvToSet(affinity.getAffinity("active_roles"));
  roles.add("Operator"); // Always add the "Operator" role
  affinity.setAffinity("active_roles", Util.dump(roles));
  // defaultRole sees every requested key, IFW included even when it was skipped above.
  affinity.setAffinity("default_role", PersonServices.defaultRole(productLicenseCSV.keySet()));
  AffinityUtil.update(session, affinity);

  if(!BusinessMngtServices.isPMPPushedPlatform(session,platform.getName())){
  PlatformServices.sendGrantPlatform(session, Locale.ENGLISH, person, platform, 0);
  }
  pcs.lap("send");
  logger.debug("Grant platform email sent to user {} ({}) for platform {}", person, person.getEmailAddress(), platform);
  pcs.lap("done").log();
  logger.debug("Done consumePlatformTicket");
  return true;
}
  

  /**
   *
   * @param userName
   * @param onlineInstance
   * @param products
   * @param services
   * @param syncRetryCount
   * @param syncRetryInterval
   * @return
   * @throws MatrixException
   */
  public static Integer grantPlatform(String userName,
                                      String onlineInstance,
                                      Set<String> products,
                                      Map<String, String> services,
                                      int syncRetryCount,
                                      int syncRetryInterval
                                     ) throws MatrixException {
    // Returns 0 on success or when nothing needed doing, 1 on any failure, and 2 when the
    // platform's first member relation is active. It owns its session: it authenticates the
    // session as database administrator, and the outer finally shuts the context down on every
    // exit.
    final PCS pcs = new PCS("FirstManagerServices.grantPlatform");

    Integer RC=0;
    ComputingEnvironment platform = new ComputingEnvironment(onlineInstance);

    Matrix session = new Matrix();

    try {

    try {
    session.authenticateAsDBAdmin();

    } catch (Exception ex)
    {
      logger.error("Authentication failed : {}",ex);
      return 1;
    }

    //
    // Security check
    Map<CASUtil.Attribute, String> userAttributes = new HashMap<>();
    DSPassportServicesREST dsPassportService;
    try
    {
      dsPassportService = new DSPassportServicesREST(session, platform);
    }
    catch (Exception ex)
    {
      logger.error("Passport is unreachable : {}",ex);
      return 1;
    }

    // When the passport service is down, userAttributes stays empty and the id check below returns
    // 1.
    if (dsPassportService.isUp()) {
      userAttributes  = dsPassportService.getUserDetails(userName, DSPassportServicesREST.SearchType.username);
    }

    String userId = userAttributes.get(CASUtil.Attribute.id);
    String firstName = userAttributes.get(CASUtil.Attribute.firstname);
    String lastName = userAttributes.get(CASUtil.Attribute.lastname);
    String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
    if (userId == null || userId.isEmpty()) {
      logger.error("Cannot add first manager without userid");
      return 1;
    }
    logger.debug("Connected user is {}", userId);
    if (firstName == null || firstName.isEmpty() ||
      lastName == null || lastName.isEmpty() ||
       email == null || email.isEmpty()) {
      logger.error("Cannot add first manager without firstname, lastname or email");
      return 1;
    }
    logger.debug("Connected user is {} {} <{}>", firstName, lastName, email);

    pcs.lap("infos");

    // Existence errors are reported as 1 rather than thrown, like every other failure in this
    // method.
    boolean exists;
    try {
      exists = session.exists(platform);
    }
    catch (Exception e)
    {
      logger.error("Platform existence have raised an MQL error : {}",e);
      return 1;
    }

    if (!exists)
    {
      logger.error("Platform {} don't exists", onlineInstance);
      return 1;
    }

    try {
      session.fetch(platform);
      List<HasMembers> hasMembers = ComputingEnvironmentUtil.getHasMembersRelations(session, platform);

      // Only the first relation's state is tested. With no relations, services are updated and the
      // user is added. When relations exist but the first is not active, neither branch runs and
      // RC stays 0.
      if (!hasMembers.isEmpty() && hasMembers.get(0).isActive())
      {
        logger.warn("Ticket for platform {} has already been consumed", platform);
        return 2;
      }
      else if(hasMembers.isEmpty())
      {
        // updateServices commits its own transaction, so credentials written here stay in place
        // even if addUser fails afterwards.
        RC=updateServices(session, services, platform);
        if (RC==1)
        {
          logger.error("Update services failed");
          return RC;
        }

        Person person = BusinessObjectFactory.getInstance().getPerson(userId);
        // getPerson returns the person under the passport id, first creating it, or updating a
        // legacy person, when none exists.
        person = getPerson(session, onlineInstance, userAttributes);
        RC = addUser(session, person, platform, products);
        if (RC==1)
        {
          logger.error("Add user failed");
          return RC;
        }
      }
    }
    catch (Exception e)
    {
      logger.error("Consumption test have failed : {}",e);
      return 1;
    }

    pcs.lap("done").log();
    return RC;
    }
    finally {
        session.getContext().shutdown();
      }
  }

  private static Integer addUser(    Matrix session,
                                     Person person,
                                     ComputingEnvironment platform,
                                     Set<String> products)

  {
    // Sets PENDING ADMIN membership and grants each requested product in one read-write
    // transaction, committed at the end. Returns 1 when no requested product is a platform license
    // or when any step fails, and 0 otherwise. The first failing product stops the loop.
    final PCS pcs = new PCS("FirstManagerServices.addUser");
    Integer RC=0;
    Set<String> platformLics = ProductUtil.getPlatformLicense(session);

    // For products {A, P} and platform licenses {P}, the intersection is {P} and the grant goes
    // ahead; an empty products set fails here.
    Set<String> intersect = Util.intersect(products, platformLics);

    if (intersect.isEmpty())
    {
      logger.error("A platform can't be granted without a platform license");
      return 1;
    }

    try {
      session.beginTransactionReadWrite();

      PlatformServices.setMembership(session, platform, person, HasMembers.Role.ADMIN,  HasMembers.State.PENDING, HasMembers.Visibility.EMPLOYEE, 0,null);

      pcs.lap("membership");
    }
    catch (Exception ex)
    {
      logger.error("Grant membership failed : {}",ex);
      return 1;
    }

    for (String product: products)
    {
      try {
        License licenseToGrant = new License(product);
        // On platforms whose source is "ifweloop", compared ignoring case, licenses are granted
        // with licensed set to false.
        if ("ifweloop".equalsIgnoreCase(platform.getSource())) {
          licenseToGrant.setLicensed(false);
        }
        // The online instance is used as stored, without the fallback to the platform name that
        // other methods apply.
        UserRoleServices.grantProduct(session, person, platform.getOnlineInstance(), licenseToGrant);
      }
      catch (Exception ex) {
        logger.error("Grant product {} failed : {}", product, ex);
        return 1;
      }
      logger.debug("Grant product {} on onlineinstance {}", product, platform.getOnlineInstance());
    }

    try {
      session.commit();
    }
    catch (MatrixException ex) {
      logger.error("Commit failed : {}", ex);
      return 1;
    }

    pcs.log();
    return RC;
  }

  private static Integer updateServices(Matrix session,
                                        Map<String, String> services,
                                        ComputingEnvironment platform)
  {
    // Writes each map value as the credentials of the service named after the upper-cased platform
    // name, "_" and the key, so platform t1 with key SPACE updates T1_SPACE. Services that do not
    // exist are skipped without a log entry, and an empty map just commits. Returns 1 when opening
    // the transaction, any update or the commit fails, and 0 otherwise.
    Integer RC=0;
    final PCS pcs = new PCS("FirstManagerServices.updateServices");
    try {
      session.beginTransactionReadWrite();
      pcs.lap("transaction");
    }
    catch (Exception ex)
    {
      logger.error("Open transaction failed : {}" , ex);
      return 1;
    }

    for (Map.Entry<String, String> svc: services.entrySet())
    {
      Service service = new Service(platform.getName().toUpperCase() + "_" + svc.getKey());

      try {
        if (session.exists(service)) {
          session.fetch(service);
          service.setCredentials(svc.getValue());
          session.update(service);
        }
      }
      catch (Exception ex)
      {
        logger.error("Update service {} failed : {}" , svc.getKey() , ex);
        return 1;
      }
    }

    try
    {
      session.commit();
    }
    catch (MatrixException ex)
    {
      logger.error("Commit failed : {}", ex);
      return 1;
    }
    pcs.log();
    return RC;
  }

  public static synchronized Lock getLock(String key) {
    // The method is synchronized, so the check and the put happen together and two threads asking
    // for a new key get the same lock. The locks are ReentrantLock, so a thread that already holds
    // one can take it again.
    if ( ! LOCKs.containsKey(key))
      LOCKs.put(key, new ReentrantLock());

    return LOCKs.get(key);
  }

  /**
   * Add the current administrator to the platform
   *
   * @param session
   * @param platform
   * @param userAttributes
   * @param ottList
   * @param syncRetryCount
   * @param syncRetryInterval
   * @param isAsync
   * @param person
   */
  public static void consumePlatform(Matrix session, ComputingEnvironment platform,
    Map<CASUtil.Attribute, String> userAttributes,
    List<String> ottList,
    int syncRetryCount, int syncRetryInterval, final boolean isAsync, Person person)  {

    //create the consume task
    Runnable consumeTask = new Runnable() {
      // The task takes the platform's lock for up to 25 seconds before running the private
      // consumePlatform. On a timeout the consumption is skipped with a warning, and the private
      // method's result code never reaches the caller. With isAsync, the task runs on a new thread
      // and this method returns at once while the task keeps using the given session, so the
      // caller has to leave that session open until the task ends.
      @Override
      public void run() {
        logger.debug("Consumption task START");
        Lock lock = getLock(platform.getName());
        boolean isLocked = false;
        try {
          // An interrupt during the wait is logged and leaves isLocked false, so the consumption
          // is skipped just as on a timeout.
          isLocked = lock.tryLock(25, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          logger.error("There is an issue with cache lock : {} ", e);
        }
        if (isLocked) { //did we get the lock
          try {
            consumePlatform(session, platform, userAttributes, ottList, syncRetryCount, syncRetryInterval, person);
          } catch (Exception ex) {
            logger.error("Consume Platform failed : {}", ex);
          } finally {
            // The lock is released only when it was acquired, and in finally, so an exception from
            // consumePlatform cannot leave the platform locked.
            lock.unlock();
          }
        } else {
          logger.warn("Lock aquisition failed => TIMEOUT");
        }
        logger.debug("Consumption task END");
      }
    };

    //wether or not we run in async mode
    if (isAsync) {
      Thread task = new Thread(consumeTask);
      task.start();
    } else {
      consumeTask.run();
    }
  }

  private static Integer consumePlatform(final Matrix session, ComputingEnvironment platform,
                                         Map<CASUtil.Attribute, String> userAttributes,
                                         List<String> ottList,
                                         final int syncRetryCount, final int syncRetryInterval, Person person)  {

    // Returns 2 when the platform already has active members, 1 on any failure, and 0 otherwise.
    // It requires a platform license among the DSLS trigrams and grants only those of the person's
    // existing products that DSLS also lists. It then adds Operator, writes the affinity, collects
    // OTTs and pushes. The sender's status is not read, so 0 means join completed, not that the
    // push succeeded.
    final PCS pcs = new PCS("FirstManagerServices.consumePlatform");

    Integer RC=0;

    try {
      session.beginTransactionReadWrite();
    }
    catch (Exception ex)
    {
      logger.error("Grant product {} failed : {}", ex);
      return 1;
    }

    // Active membership is checked after the transaction opens, and a consumed platform returns 2
    // before DSLS is queried.
    if(new HasMembersRepository(session.getContext()).hasMembersActive(platform.getName())){
      logger.warn("platform is consumed already");
      return 2;
    }

    DSLSInfosEnvironment dslsInfosEnvironment;
    try
    {
      dslsInfosEnvironment = DSLSApi.environment(session, platform.getName());
    }
    catch (Exception ex)
    {
      logger.error("DSLSInfosEnvironment initilisation failed : {}", ex);
      return 1;
    }

    // check platform license in DSLS
    Set<String> dslsProductSet = new HashSet<>();
    for (License key : dslsInfosEnvironment.map().keySet()) {
      dslsProductSet.add(key.getTrigram());
    }

    // For example, DSLS trigrams {P, Z} with platform licenses {P} give productPlatform {P}, which
    // is also the fallback default role.
    Set<String> productPlatform = Util.intersect(dslsProductSet, ProductUtil.getPlatformLicense(session));
    if (productPlatform.size() == 0)
    {
      logger.error("There is no platform license in DSLS");
      return 1;
    }

    // start the process of grant
    TicketPushData ticketPushData;
    try {
      // The push data is keyed by the person's name here, where the other entry points use the
      // passport user id.
      ticketPushData= new TicketPushData(session,person.getName(), platform.getName(), userAttributes);
    }
    catch (Exception ex)
    {
      logger.error("TicketPushData failed : {}", ex);
      return 1;
    }

    String onlineInstance = platform.getOnlineInstance();
    if (onlineInstance.isEmpty()) {
      onlineInstance=platform.getName();
    }

    Set<License> products = null;
    try
    {
      // The products are the ones the user-role repository already assigns to the person on this
      // platform. Only those that DSLS also lists are pushed.
      products = FactoryRepository.getInstance().getUserRoleRepository(session).getUserProducts(person.getName(), platform.getName());
    }
    catch (Exception ex)
    {
      logger.error("GetUserProduct failed : {}", ex);
      return 1;
    }

    Set<String> grantedRoles = new HashSet<>();
    for (License product: products)
    {
        if (dslsProductSet.contains(product.getTrigram()))
        {
          grantedRoles.add(product.getTrigram());
          ticketPushData.addLicense(product.getTrigram());
          try
          {
            ticketPushData.addRole(session, product.getTrigram(), onlineInstance);
          }
          catch (MQLException | MatrixException ex)
          {
            logger.error("add role failed : {}", ex);
            return 1;
          }
        }
    }

    // Operator goes into the affinity roles but not into the push data.
    grantedRoles.add("Operator");

    logger.debug(" YGD1 : licensesToGrant : {}", products);
    logger.debug(" YGD1 : licenseGranted : {}", grantedRoles);

    // update affinity
    try
    {
      Affinity affinity = AffinityUtil.fetch(session, person);

      Set<String> roles = Util.csvToSet(affinity.getAffinity("active_roles"));
      roles.addAll(grantedRoles);

      AffinityUtil.setAffinity(session, person, "active_roles", Util.dump(roles));
      AffinityUtil.setAffinity(session, person, "default_role", getDefaultRoleFromPackage(grantedRoles, productPlatform));
    }
    catch (Exception ex)
    {
      logger.error("Affinity update failed {}", ex);
      return 1;
    }

    ticketPushData.setFirstname(userAttributes.get(CASUtil.Attribute.firstname));
    ticketPushData.setLastname(userAttributes.get(CASUtil.Attribute.lastname));
    ticketPushData.setEmail(PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes));

    // With an ottList, the entries are "key:value" pairs and part 1 is the value, for example
    // "swymott:abc". Without one, the three-part credentials of the stored services are used, as
    // in addFirstManager. A list entry without ':' throws ArrayIndexOutOfBoundsException, which is
    // not caught in this method.
    if (ottList != null) {
      for (String cred : ottList) {
        String tokenKey = cred.split(":")[0];
        String tokenValue = cred.split(":")[1];
        logger.debug("ott[{}]", tokenKey);
          if ( ! tokenValue.isEmpty()) {
            ticketPushData.setOtt(tokenKey, tokenValue);
          }
      }
    } else {
      Set<String> servicesTypesToFetch = new HashSet<>();
      servicesTypesToFetch.add("Service Credentials");
      Set<Service> fetchAllServices;

      try
      {
        fetchAllServices = ServiceUtil.fetchAllServices(session, platform.getName(), servicesTypesToFetch);
      }
      catch (Exception ex)
      {
        logger.error("fetch services failed : {}", ex);
        return 1;
      }

      for (Service service : fetchAllServices) {

        List<String> tupleList = StringUtil.stringParser(service.getCredentials(),":");

        if(tupleList.size() == 3){
          logger.debug(tupleList.get(0));
          ticketPushData.setOtt(tupleList.get(0), tupleList.get(2));
        }
      }
    }

      // push information to other service
    TicketPushRequestSender sender = null;
    try
    {
      sender = new TicketPushRequestSender(session, ticketPushData,
        new TicketPushRequestRetryHandler(syncRetryCount),
        new TicketPushRequestServiceUnavailableRetryStrategy(syncRetryInterval, syncRetryCount),
        syncRetryCount, syncRetryInterval, true);
    }
    catch (Exception ex)
    {
      logger.error("new sender failed : {}", ex);

      return 1;
    }

    try
    {
      session.commit();
      pcs.lap("commit2");
    }
    catch (Exception ex)
    {
      logger.error("MQL Commit failed : {}", ex);

      return 1;
    }

    logger.debug("BEGIN PUSH TICKET");
    pcs.lap("begin push");
    sender.start();

    try
    {
      sender.join();
    }
    catch (InterruptedException ex)
    {
      logger.error("Sender have been interrupted : {}", ex);

      return 1;
    }

    pcs.lap("end push").log();
    logger.debug("END PUSH TICKET");

    pcs.lap("done").stop().log();
    logger.info("Done add first manager");

    return RC;
  }

  public static String getDefaultRoleFromPackage (Set<String> grantedRoles, Set<String> productPlatform)
  {
    // Picks the default role by group priority: XWA/XWB/XWC first, then UES, then the XWD group,
    // then CXD, and otherwise the first element of productPlatform. Within a group, the first
    // match in the set's iteration order wins, and for a HashSet that order is not fixed. For
    // {Operator, XFO, CXD}, the XWD group comes before CXD, so XFO is returned. An empty
    // productPlatform throws ArrayIndexOutOfBoundsException, but consumePlatform returns earlier
    // when it is empty.
    Optional<String> aviation  = grantedRoles.stream().filter(role -> Arrays.asList(new String[]{"XWA", "XWB", "XWC"}).contains(role)).findFirst();

    if (aviation.isPresent())
        return aviation.get();


    Optional<String> ultimateEdu = grantedRoles.stream().filter(role -> Arrays.asList(new String[]{"UES"}).contains(role)).findFirst();

    if (ultimateEdu.isPresent())
        return ultimateEdu.get();

    Optional<String> education = grantedRoles.stream().filter(role -> Arrays.asList(new String[]{"XWD", "XFO", "XMO", "XMD", "XBT", "XSU", "XMB"}).contains(role)).findFirst();

    if (education.isPresent())
        return education.get();

    Optional<String> medical = grantedRoles.stream().filter(role -> Arrays.asList(new String[]{"CXD"}).contains(role)).findFirst();

    if (medical.isPresent())
        return medical.get();


    return productPlatform.toArray(new String[productPlatform.size()])[0];
  }

  public static FIRST_MANAGER_STATUS addFirstPrivateManager(Matrix session, ComputingEnvironment ce, String tenant, String onlineInstance, String userRole, String marketPlaceURL,
      Map<CASUtil.Attribute, String> userAttributes) throws Exception {

    // Follows the same flow as the other addFirstPrivateManager, but for a platform the caller
    // supplies as ce. It skips the existence, type and membership checks and attaches a new
    // marketplace service to ce. ce must already hold its name and online instance, since they
    // name the push data and scope the role.
    final PCS pcs = new PCS("addFirstPrivateManager");

    logger.info("Begin add first private manager on {} for role {}", onlineInstance, userRole);

    if (onlineInstance == null || onlineInstance.isEmpty() || userRole == null || userRole.isEmpty() || marketPlaceURL == null || marketPlaceURL.isEmpty()) {
      logger.error("platform, role and url parameters are required");
      return FIRST_MANAGER_STATUS.TICKET_WRONG_INFO;
    }
    //Check user passport
    String userId = userAttributes.get(CASUtil.Attribute.id);
    String firstName = userAttributes.get(CASUtil.Attribute.firstname);
    String lastName = userAttributes.get(CASUtil.Attribute.lastname);
    String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
    if (userId == null || userId.isEmpty()) {
      logger.error("Cannot add first private manager without userid");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    logger.debug("Connected user is {}", userId);
    if (firstName == null || firstName.isEmpty() ||
        lastName == null || lastName.isEmpty() ||
        email == null || email.isEmpty()) {
      logger.error("Cannot add first manager without firstname, lastname or email");
      return FIRST_MANAGER_STATUS.PASSPORT_FAIL;
    }
    pcs.lap("infos");

    logger.debug("Connected user is {} {} {} <{}>", userId, firstName, lastName, email);

    //Provisions the MP URL 
    session.beginTransactionReadWrite();
    pcs.lap("transaction");

    //create marketplace service
    String roles;
    Service marketPlaceService = new Service(onlineInstance + "_" + AppsMngtConstants.ServiceName.MARKETPLACE.name());

    roles = MarketPlaceServiceConfig.getInstance(MarketPlaceServiceConfig.getEMPType(userRole)).getRoles();
    if(session.exists(marketPlaceService)){
      session.fetch(marketPlaceService);
      if(roles.equalsIgnoreCase(marketPlaceService.getRoles()))
      {  //if roles are nost same then update
        //do nothing
      }
      else{
        marketPlaceService.setRoles(roles);
        session.update(marketPlaceService);
      }
    }
    else{
      marketPlaceService = AddTenantServices.createServiceBO(session, ce, AppsMngtConstants.ServiceName.MARKETPLACE.name(), marketPlaceURL,
          "resources/mdpeople/people/synchro?tenant="+tenant, "resources/mdpeople/people/ticket?tenant="+tenant, 
          "-", "mpott:mp.ott", "2", "MP_URL", roles);
      if (!Util.csvToSet(marketPlaceService.getRoles()).contains(userRole)) {
        logger.error("Service {} is not synchronizable for role {}", marketPlaceService.getName(), userRole);
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      }
    }
    pcs.lap("setup");

    logger.debug("Platform {} is ready for consumption", ce);

    // Go to the push ticket template
    
    TicketPushData ticketPushData = new TicketPushData(session, userId, ce.getName(), userAttributes);
    String onlineInstanceToUpdate = ce.getOnlineInstance();
    if (onlineInstanceToUpdate.isEmpty()) {;
    onlineInstanceToUpdate = ce.getName();
    }
    ticketPushData.addLicense(userRole);
    ticketPushData.addRole(session, userRole, onlineInstanceToUpdate);
    ticketPushData.setFirstname(firstName);
    ticketPushData.setLastname(lastName);
    ticketPushData.setEmail(email);
    TicketPushRequestSender sender = new TicketPushRequestSender(session, ticketPushData,
      new TicketPushRequestRetryHandler(3),
      new TicketPushRequestServiceUnavailableRetryStrategy(3000, 3), 3, 3000);
    session.commit();

    pcs.lap("commit");

    logger.debug("BEGIN PUSH TICKET");
    pcs.lap("begin push");
    sender.start();
    sender.join();
    pcs.lap("end push").log();
    logger.debug("END PUSH TICKET");

    pcs.lap("done").stop().log();
    logger.info("Done add first manager");

    TicketPushRequestSender.RESULT status = sender.getStatus();
    switch (status) {
      case NOT_STARTED:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_MYAPPS:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_CALLBACK:
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
      case FAILED_SERVICES:
        return FIRST_MANAGER_STATUS.SYNCHRO_FAIL;
      case FAILED_TICKET_LOCKED:
        return FIRST_MANAGER_STATUS.TICKET_LOCKED;
      case SUCCESS:
        return FIRST_MANAGER_STATUS.SUCCESS;
      case PENDING:
        return FIRST_MANAGER_STATUS.PENDING;
      default:
        logger.error("Wrong value for status: {}", status);
        return FIRST_MANAGER_STATUS.MYAPPS_FAIL;
    }
  }

  public static void createEMP(Matrix session,  String onlineInstance, String userRole, String marketPlaceURL, String tenant)
      throws MQLException, MatrixException {
    // Provisions the platform and the marketplace service as addFirstPrivateManager does, without
    // a user or a push. It expects a transaction opened by the caller, since it may abort one. It
    // uses countByPlatformAndByRoleAndIsLicensed, so only licensed user roles count as already
    // provisioned.
    final PCS pcs = new PCS("createEMP");

    ComputingEnvironment platform = new ComputingEnvironment(onlineInstance);
    if (!session.exists(platform)) {
      platform = AddTenantServices.createPlatformBO(session, onlineInstance, null, onlineInstance,
          onlineInstance, null, false, version, "");
      logger.debug("Created platform {}", onlineInstance);
      pcs.lap("create-tenant");
    } else {
      session.fetch(platform);
      pcs.lap("fetch-tenant");

      if (!platform.isPlatform()) {
        logger.error("Cannot consume a WU {}", platform);
        session.abort();
      }
      // Raise an error if tenant has not been consumed and not pushed by PMP
      if (ComputingEnvironmentUtil.getHasMembersRelations(session, platform).isEmpty()) {
        if (!BusinessMngtServices.isPMPPushedPlatform(session, onlineInstance, userRole)) {
          logger.error("Platform {} not yet consumed", platform);
          session.abort();
        }
      } // Raise an error if userrole has already been consumed
      else if (FactoryRepository.getInstance().getUserRoleRepository(session)
          .countByPlatformAndByRoleAndIsLicensed(onlineInstance, userRole).intValue() != 0) {
        logger.error("User Role on {} already exists", onlineInstance);
        session.abort();
      }
    }

    // create marketplace service
    String roles;
    Service marketPlaceService = new Service(onlineInstance + "_" + AppsMngtConstants.ServiceName.MARKETPLACE.name());

    roles = MarketPlaceServiceConfig.getInstance(MarketPlaceServiceConfig.getEMPType(userRole)).getRoles();
    if (session.exists(marketPlaceService)) {
      session.fetch(marketPlaceService);
      if (roles.equalsIgnoreCase(marketPlaceService.getRoles())) { // if roles are nost same then update
        // do nothing
      } else {
        marketPlaceService.setRoles(roles);
        session.update(marketPlaceService);
      }
    } else {
      marketPlaceService = AddTenantServices.createServiceBO(session, platform,
          AppsMngtConstants.ServiceName.MARKETPLACE.name(), marketPlaceURL,
          "resources/mdpeople/people/synchro?tenant=" + tenant,
          "resources/mdpeople/people/ticket?tenant=" + tenant,
          "-", "mpott:mp.ott", "2", "MP_URL", roles);
      if (!Util.csvToSet(marketPlaceService.getRoles()).contains(userRole)) {
        logger.error("Service {} is not synchronizable for role {}", marketPlaceService.getName(), userRole);
      }
    }
    pcs.lap("setup");
  }
  public static String platformFirstAccesURL(Matrix session, ComputingEnvironment platform) {
    // Builds the first-access link: the 3DDASHBOARD service URL, then "/#myapps:", then the
    // encrypted text "OTT=" plus the platform's OTT. addFirstManager decrypts this token, and its
    // OTT key sends it down the OTT branch. Both kinds of failure return an empty string.
    Map<String, String> url = null;
    try {
      url = URLServices.getServiceURL(session, platform.getName(), true);
    } catch (Exception ex) {
      logger.error("fetch URLs failed : {}", ex);

      return "";
    }
    String finalURL = url.get("3DDASHBOARD") + "/#myapps:";
    try {
      return finalURL + new AESUtil(passPhrase()).encryptAndBase64URLEncode("OTT=" + platform.getOTT());
    } catch (Exception ex) {
      logger.error("OTT encryption failed : {}", ex);
      return "";
    }
  }

  public static String platformFirstAccesDynURL(Matrix session, ComputingEnvironment platform) {
    // Consumed tickets are excluded; platformAllFirstAccesDynURL includes them.
    return platformFirstAccesDynURL(session, platform, false);
  }

  public static String platformAllFirstAccesDynURL(Matrix session, ComputingEnvironment platform) {
    return platformFirstAccesDynURL(session, platform, true);
  }

  public static String platformFirstAccesDynURL(Matrix session, ComputingEnvironment platform, boolean includeConsumed) {
    // Returns the 3DCOMPASS URL followed by the token API path and the physical id of a ticket for
    // the platform. An empty string means the URLs could not be fetched, 3DCOMPASS is not listed,
    // or no ticket qualifies.
    Map<String, String> url = null;
    try {
      url = URLServices.getServiceURL(session, platform.getName(), true);
    } catch (Exception ex) {
      logger.error("fetch URLs failed : {}", ex);

      return "";
    }

    String finalURL = url.get("3DCOMPASS");
    if (finalURL == null) {
      logger.error("3DCOMPASS service is not propagated on tenant {}", platform.getName());

      return "";
    }

    List<Ticket> tickets = TicketServices.fetchTickets(session.getContext(), null,
        null, platform.getName());

    Ticket foundTicket = null;
    // The loop keeps the last qualifying ticket in list order, not the first; consumed tickets
    // qualify only when includeConsumed is set.
    for (Ticket ticket : tickets) {
      if (Ticket.Status.CONSUMED.equals(ticket.getStatus()) && !includeConsumed) {
        continue;
      }
      foundTicket = ticket;
    }
    if (foundTicket == null) {
      logger.error("ticket have not been generated for tenant {}", platform.getName());

      return "";
    }

    return finalURL + "/resources/AppsMngt/api/v1/token/" + foundTicket.getPhysicalid();
  }

  public static boolean isNewPlatform(Matrix session, ComputingEnvironment platform) {
    // True only when the object exists and is a Platform rather than a WU. isDefaultPackageEnabled
    // is never changed, so it does not affect the result. An existence error is logged and counts
    // as not existing.
    final PCS pcs = new PCS("isNewPlatform");

    boolean isExist = false;
    boolean isPlatform = false;
    boolean isDefaultPackageEnabled = true;

    try {
      isExist = session.exists(platform);
    } catch (Exception ex) {
      logger.error("Existence test failed : {}", ex);
    }

    pcs.lap("isExist = " + isExist);

    if (isExist) {
      try {
        session.fetch(platform);
      } catch (Exception ex) {
        logger.error("fetch failed for platform {} : {}", platform.getName(), ex);
      }

      isPlatform = platform.isPlatform();
    }

    pcs.lap("isPlatform = " + isPlatform);

    pcs.log();

    return isExist && isPlatform && isDefaultPackageEnabled;
  }


  private static Person getPerson(Matrix session,
                                  String onlineInstance,
                                  Map<CASUtil.Attribute, String> userAttributes) throws MQLException, MatrixException, NoSuchAlgorithmException {
    // Returns the person whose name is the passport id. When none exists and the passport UUID
    // feature is off, a legacy person with the same email on this platform is looked up and
    // updated. If no legacy person is found, a new person is created from the attributes. Every
    // branch ends by fetching the object named by the passport id rather than legacyPerson.
    final PCS pcs = new PCS("get-person");
    final String passportId = PassportServices.getPassportId(session, userAttributes);

    // Fetch the current user or create it
    Person legacyPerson = null;
    Person person = BusinessObjectFactory.getInstance().getPerson(passportId);

    if ( ! session.exists(person)) {
      String email = PersonServices.getEmailFromPassportWithGoodCase(session, userAttributes);
      if ( ! FeatureRepositoryImpl.isPassportUuidActivated(session))
      {
        legacyPerson = PersonServices.fetchByEmailAndByPlatform(session, email, new ComputingEnvironment(onlineInstance));
        pcs.lap("fetch-by-email");
      }
      if (legacyPerson != null) {
        logger.debug("Person {} has email {} in 3DCompass", legacyPerson, email);
        PersonServices.updateUser(session, onlineInstance, legacyPerson, userAttributes);
        pcs.lap("update-user");
      } else {
        logger.debug("Email {} does not exist in 3DCompass", email);

        PersonServices.create(session, userAttributes);
        logger.debug("Person {} created", person);
        pcs.lap("create");
      }
    }
    session.fetch(person);
    pcs.lap("fetch");
    logger.debug("Fetched person {}", person.dumplight());
    logger.trace("Fetched person  {}", person.dump());
    return person;
  }
}
