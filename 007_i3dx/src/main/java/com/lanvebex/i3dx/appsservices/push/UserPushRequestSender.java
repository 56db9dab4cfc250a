/*
 * Pushes a batch of users of one platform to a set of remote services over HTTP and records each
 * user's outcome. The constructor works out which services apply, using the first user in the
 * batch: all synchro services, the guest services, or only those whose roles match the user's
 * licenses. From these it builds a map from service name to endpoint URL. Running the thread marks
 * each user's Push object as pending in one transaction, then sends one UserPushRequest per
 * service in parallel through a shared pooled HTTP client and waits for all of them. The
 * per-service statuses are regrouped per user, written back to the Push objects in a second
 * transaction and turned into a RESULT per user. Users that succeeded then get their callback
 * actions applied, each in its own transaction, and the probe KO lists are updated.
 */
package com.lanvebex.i3dx.appsservices.push;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.ProbeSynchroInfos;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.probes.SynchroProbeServices;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;

import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.util.MatrixException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor does all database and service lookups synchronously on the caller's thread; only
 * the HTTP pushes, the recording and the callbacks happen in run() once start() is called.
 */
@SuppressWarnings("java:S3776")
public class UserPushRequestSender extends Thread {

   private static final Logger logger = LoggerFactory.getLogger(UserPushRequestSender.class);

   /**
    * Per-user outcome held in result: NOT_STARTED is set by the constructor, LOCKED by prepare,
    * SUCCESS and FAILED_SERVICES by record, FAILED_MYAPPS by record or when the record transaction
    * fails, and FAILED_CALLBACK by run when a callback fails.
    */
   public enum RESULT {
      NOT_STARTED,
      FAILED_MYAPPS,
      FAILED_CALLBACK,
      FAILED_SERVICES,
      LOCKED,
      SUCCESS,
      WU_SYNCHRO
   }

   // source matrix clone
   private Matrix                  m;

   /**
    * Users to push, keyed by user id; prepare removes the users it marks LOCKED, so the
    * UserPushRequests built afterwards do not include them.
    */
   private PushData                data;
   /**
    * May be null; in that case run skips both the callback step and the probe KO updates.
    */
   private PushCallbackData        callback;
   /**
    * Service name to endpoint URL, filled by addService; run creates one UserPushRequest per
    * entry, so an empty map makes run report SUCCESS without any work.
    */
   private Map<String, String>     urls;
   /**
    * Service name to its PnOSync value; in record, only services whose value is "2" can turn a
    * user's overall status to ko.
    */
   private Map<String, String>     states;
   /**
    * When non-empty, Push objects are looked up by the name "<userId>_<massiveSynchroID>" instead
    * of by user and platform, and they must already exist.
    */
   private String                  massiveSynchroID; 

   /**
    * Passed unchanged to every UserPushRequest, together with retryDelay.
    */
   private int                     maxTries;
   private int                     retryDelay;

   /**
    * Pooled connection manager created by the constructor and handed to the HTTP client built in
    * run, so all service requests share its pool of at most 100 connections.
    */
   PoolingHttpClientConnectionManager     manager;
   /**
    * Installed on the HTTP client together with serviceUnavailableRetryStrategy.
    */
   private UserPushRequestRetryHandler                retryHandler;
   private UserPushRequestServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy;

   /**
    * Sets the massive synchro id used to look up push objects.
    * @param massiveSynchroID massive synchro id
    */
   public void setMassiveSynchroID(String massiveSynchroID) {
      // The constructor resets this id to null, so call this setter after construction and before
      // start() for it to take effect.
      this.massiveSynchroID = massiveSynchroID;
   }
   
   /**
    * Uses sourceMatrix as given (the other constructors clone its context first), fills urls and
    * states, sets every user to NOT_STARTED and prepares the connection pool. The onPremise
    * argument can be raised to true by the environment property but is never lowered.
    */
   public UserPushRequestSender(Matrix sourceMatrix, PushData data, Set<License> licenses, PushCallbackData callback, UserPushRequestRetryHandler retryHandler, UserPushRequestServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy, int maxTries, int retryDelay, boolean skipUserProducts, boolean onPremise, boolean guest) throws MatrixException, MQLException {
      PCS pcs = new PCS("user-push-request-sender");
      m = sourceMatrix;
      this.data = data;
      this.callback = callback;
      this.maxTries = maxTries;
      this.retryDelay = retryDelay;

      // Initialize structures ---------------------------------------------------
      urls = new HashMap<>();
      // result is keyed by the same ids as data, so every user has an entry even if prepare later
      // skips it.
      result = new HashMap<>();
      states = new HashMap<>();
      
      for (String userId : this.data.get().keySet()) {
         result.put(userId, RESULT.NOT_STARTED);
      }

      //-------------------------------------------------------------------------
      // Get user services
      
      pcs.lap("users");
      // The dump of all user ids serves as the id for the person lookups below; with a single-user
      // batch this is that user's id.
      String userId = Util.dump(this.data.get().keySet());
      logger.debug("userID : {}", userId);
      String login = userId;
      String usingDelegatedAuthenticationStr = "";
      boolean force = false;
      // Login, the delegated-authentication string and the force flag are read from the first user
      // of the batch only.
      if (this.data.get().values().stream().findFirst().isPresent()) {
         PushDataUser pushUser = this.data.get().values().stream().findFirst().get();
         login = pushUser.getLogin();
         logger.debug("login : {}", login);
         usingDelegatedAuthenticationStr = pushUser.getUsingDelegatedAuthentication();
         logger.debug("usingDelegatedAuthenticationStr : {}", usingDelegatedAuthenticationStr);
         force = pushUser.isForce();
         logger.debug("force : {}", force);
      }
      
      String platform = this.data.getPlatform();
      ComputingEnvironment env = new ComputingEnvironment(platform);
      Set<Service> services = new HashSet<>();
      Person person = null;
      boolean usingDelegatedAuthentication = false;
      // With the passport UUID feature, the delegated-authentication flag comes from the request
      // string when that is non-empty; otherwise it is read from the passport user details for the
      // login. Without the feature, a person is looked up by email instead.
      if (FeatureRepositoryImpl.isPassportUuidActivated(m)) {
         if (usingDelegatedAuthenticationStr != null && !usingDelegatedAuthenticationStr.isEmpty()) {
            // Any non-empty value other than "true" (in any case) gives false.
            usingDelegatedAuthentication = usingDelegatedAuthenticationStr.equalsIgnoreCase("true");
         } else {
            DSPassportServicesREST dspss = new DSPassportServicesREST(m, env);
            Map<CASUtil.Attribute, String> userDetails = dspss.getUserDetails(login);
            // A missing attribute counts as false, as does any value other than "true" in any
            // case.
            usingDelegatedAuthentication = userDetails.get(CASUtil.Attribute.usingDelegatedAuthentication) != null && userDetails.get(CASUtil.Attribute.usingDelegatedAuthentication).equalsIgnoreCase("true");
         }
         logger.debug("usingDelegatedAuthentication : {}", usingDelegatedAuthentication);
         pcs.lap("usingDelegatedAuthentication");
      } else {
         if (StringUtil.isValidEmail(userId)) {
            Set<String> selects = new HashSet<>();
            selects.add("PersonUniqueID");
            selects.add("Email Address");
            person = PersonUtil.fetchByEmailLegacy(m, userId, selects);
            pcs.lap("fetch-by-mail");
         }
      }
      // A person is set only on the legacy branch with a valid email; its name then replaces the
      // email as the id for the membership and product lookups.
      if (person != null) {
         userId = person.getName();
         logger.debug("New userID : {}", userId);
      }

      //-------------------------------------------------------------------------
      // Get pending users

      boolean isPending = false;

      // Pending state is read from the membership relation between the person and the platform
      // environment; if that relation does not exist the user counts as not pending.
      HasMembers hm = new HasMembers(BusinessObjectFactory.getInstance().getPerson(userId), env);
      if (m.exists(hm)) {
         m.fetch(hm);
         isPending = hm.isPending();
         pcs.lap("relation");
      }

      // Services are skipped only when the user is pending and uses delegated authentication and
      // force is false; for example pending=true, delegated=true, force=true still fetches the
      // services. When they are skipped, services stays empty, urls stays empty and run reports
      // SUCCESS for all users without pushing.
      if (!isPending || !usingDelegatedAuthentication || force) {

         //-------------------------------------------------------------------------
         // Fetch services
         logger.debug("Fetch Services");
         Set<String> serviceSelects = new HashSet<>();
         serviceSelects.add("Service URL");
         serviceSelects.add("Service PnOSync");
         serviceSelects.add("Service WsUrl");
         serviceSelects.add("Service Name");
         serviceSelects.add("Service Key");
         serviceSelects.add("Service Roles");


         Set<Service> userServices = new HashSet<>();

         pcs.lap("fetch-synchro-services-debut");
         logger.debug("Value of guest : {}", guest);
         // Guest pushes use the guest synchro services; other pushes use the synchro services of
         // the request's platform.
         if(guest) {
            userServices = ServiceUtil.getAndFetchSynchroGuestServices(m, serviceSelects);
         } else {
            userServices = ServiceUtil.fetchSynchroServices(m, platform, serviceSelects);
         }
         pcs.lap("fetch-synchro-services-fin");
         logger.debug("Recovered services : {}", ServiceUtil.dumpSet(userServices));
         logger.debug("Value of servicesList : {}", userServices);
         pcs.lap("extact-service-guest");

         if (EnvPropertyUtil.isOnPremisse(sourceMatrix.getContext())) {
            onPremise = true;
         }

         // Skipping user products or running on premise pushes to every fetched service, with no
         // role filtering.
         if (skipUserProducts || onPremise) {
            // Add full set of services , do not restrict by user roles.
            services = userServices;
         } else {
            //-------------------------------------------------------------------------
            // Remove from synchroServices those not in user roles

            Set<License> userLicenses = new HashSet<>();
            logger.debug("platform : {}", platform);
            // The user's products on this platform are merged with the licenses passed to the
            // constructor, so the extra licenses can only widen the set of matching services.
            Set<License> productInfos = UserRoleUtil.getUserProducts(m, userId, platform);
            pcs.lap("users-products");
            userLicenses.addAll(productInfos);

            logger.debug("User roles : {}", LicenseUtil.dumpSet(userLicenses));
            if (licenses != null && !licenses.isEmpty()) {
               userLicenses.addAll(licenses);
               logger.debug("roles != null -> adding roles: {}", LicenseUtil.dumpSet(licenses));
            }

            // For each license trigram, every remaining service whose Roles CSV contains it moves
            // from userServices to services. Removing a matched service means later licenses do
            // not test it again: with Roles "ABC,XYZ" and licenses ABC and XYZ, the service is
            // added on ABC and skipped for XYZ.
            Set<Service> elementsToRemove = new HashSet<>();
            for (License role : userLicenses) {
               logger.debug("Role : {}", role.getTrigram());
               for (Service service : userServices) {
                  logger.debug("Service : {} -> {}", service.getServiceName(), service.getRoles());
                  if (Util.csvToSet(service.getRoles()).contains(role.getTrigram())) {
                     logger.debug("Add Service {}", service.getServiceName());
                     services.add(service);
                     elementsToRemove.add(service);
                  }
               }

               if(!elementsToRemove.isEmpty()) {
                  userServices.removeAll(elementsToRemove);
                  elementsToRemove.clear();
               }
            }
         }
         pcs.lap("services");
      } else {
         logger.debug("User {} is pending and is using delegated authentication", userId);
      }

      // Add services ----------------------------------------------------------
      logger.debug("Services to synchronize : {}", ServiceUtil.dumpSet(services));
      // Builds each service's endpoint as base URL plus WsUrl; a service whose base URL cannot be
      // derived is left out.
      for (Service service : services) {
         String serverURL = null;
         String state = null;
         String serviceName = null;

         // With no explicit URL, the base comes from the environment property named by the service
         // key; both the key and the property value must be non-empty, or serverURL stays null.
         if (service.getUrl() == null || service.getUrl().isEmpty()) {
            logger.debug("URL Service is empty or null for service {}", service.getServiceName());
            if (!service.getKey().isEmpty() && !EnvPropertyUtil.getProperty(m.getContext(), service.getKey()).isEmpty()) {
               if (service.getServiceName().equals(AppsMngtConstants.ServiceName.IFWE.name()) && service.getKey().equals("MYAPPS_URL")) {
                  String tempUrl = EnvPropertyUtil.getProperty(m.getContext(), service.getKey()).replace("myapps", "ifwe").replace("apps", "ifwe");
                  if (tempUrl.contains(":443/")) {
                     tempUrl = tempUrl.split(":443/")[0];
                  }
                  serverURL = URLUtil.addSlashIfNeeded(tempUrl) + service.getWsurl();
               } else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.PASSPORT.name()) || service.getServiceName().equals("3DPASSPORT")) {
                  serverURL = URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(m.getContext(), service.getKey()).replaceAll("cas/?$", "")) + service.getWsurl();
               } else {
                  serverURL = URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(m.getContext(), service.getKey())) + service.getWsurl();
               }
            }
         } else {
            serverURL = URLUtil.addSlashIfNeeded(service.getUrl()) + service.getWsurl();
         }
         state = service.getPnoSync();
         serviceName = service.getServiceName();
         // addService filters again, dropping services whose URL or PnOSync state is empty.
         if (serverURL != null) {
            addService(serviceName, serverURL, state);
         }
      }
      pcs.lap("services-to-synchronize");

      // Apache configuration --------------------------------------------------------------
      manager = new PoolingHttpClientConnectionManager();
      // Raises the pool's total connection limit to 100; the per-route limit keeps the library
      // default.
      manager.setMaxTotal(100);
      this.retryHandler = retryHandler;
      this.serviceUnavailableRetryStrategy = serviceUnavailableRetryStrategy;
      // Any earlier id is discarded here, which is why setMassiveSynchroID must be called after
      // construction.
      this.massiveSynchroID = null;
      pcs.lap("end").log();
   }

   
   public UserPushRequestSender(Matrix sourceMatrix, PushData data, PushCallbackData callback) throws MatrixException, MQLException {
      // Convenience constructors clone the source context into a new Matrix and use the default
      // retry handlers, 3 tries and a retryDelay of 3000. This one applies license-based service
      // filtering and uses non-guest services.
      this(new Matrix(sourceMatrix.cloneContext()), data, null, callback, new UserPushRequestRetryHandler(), new UserPushRequestServiceUnavailableRetryStrategy(), 3, 3000, false, false,false);
   }
   
   public UserPushRequestSender(Matrix sourceMatrix, PushData data, boolean onPremise) throws MatrixException, MQLException {
      // No callback is set, so run only pushes and records; the onPremise flag disables
      // license-based service filtering.
      this(new Matrix(sourceMatrix.cloneContext()), data, null, null, new UserPushRequestRetryHandler(), new UserPushRequestServiceUnavailableRetryStrategy(), 3, 3000, false, onPremise,false);
   }

   public UserPushRequestSender(Matrix sourceMatrix, PushData data, Set<License> licenses, PushCallbackData callback) throws MatrixException, MQLException {
      // The extra licenses are added to the user's products when matching service roles.
      this(new Matrix(sourceMatrix.cloneContext()), data, licenses, callback, new UserPushRequestRetryHandler(), new UserPushRequestServiceUnavailableRetryStrategy(), 3, 3000, false, false,false);
   }

   public UserPushRequestSender(Matrix sourceMatrix, PushData data, PushCallbackData callback, boolean skipUserProducts) throws MatrixException, MQLException {
      // skipUserProducts set to true pushes to all synchro services of the platform, whatever the
      // user's licenses.
      this(new Matrix(sourceMatrix.cloneContext()), data, null, callback, new UserPushRequestRetryHandler(), new UserPushRequestServiceUnavailableRetryStrategy(), 3, 3000, skipUserProducts, false,false);
   }
   // -----------------------------------------------------------------------------

   private void addService(String name, String url, String state) {
      // Both URL and state must be non-empty; a second service with the same name overwrites the
      // first in both urls and states.
      if (url != null && !url.isEmpty() && state != null && !state.isEmpty()) {
         logger.debug("Add service {} to synchronize", name);
         urls.put(name, url);
         states.put(name, state);
      } else {
         logger.debug("Ignore service {} with since given url or state is null or empty", name);
      }
   }

   // -----------------------------------------------------------------------------
   // prepare - record - callback
   // -----------------------------------------------------------------------------

   private boolean prepare() throws MQLException, NoSuchAlgorithmException, MatrixException {
      // Runs inside the transaction opened by run and writes one pending Push per user. It returns
      // false only when the user JSON cannot be built, and run then aborts the whole transaction.
      String platformId = this.data.getPlatform();

      logger.debug("Preparing database for push request for platform {}", platformId);

      for (Entry<String, PushDataUser> e : this.data.get().entrySet()) {
         String id = e.getKey();
         PushDataUser user = e.getValue();
         // In legacy mode an inactive user (active 0) is identified by email, so the id is
         // replaced by the name of the person found with that email.
         if (!FeatureRepositoryImpl.isPassportUuidActivated(this.m)) {
            if (user.getActive() == 0) {
               id = PersonUtil.fetchByEmailLegacy(this.m, id).getName();
            }
         }

         logger.debug("Prepare user {}", id);

         Push push;
         boolean isMassive = false;
         // Massive mode requires the Push object to exist already. For an active legacy user it
         // retries with the person's name resolved from the email. If still missing, the user is
         // skipped and its result stays NOT_STARTED.
         if (this.massiveSynchroID != null && !this.massiveSynchroID.isEmpty()) {
            // -------------------------------------------------------------------------
            // If the synchronization is a part of a massive synchronization with a Id, check is there is a synchro object for this user
            // -------------------------------------------------------------------------
            isMassive = true;
            push = new Push(id + "_" + this.massiveSynchroID);
            if (!PushUtil.fetch(this.m, push)) {
               if (!FeatureRepositoryImpl.isPassportUuidActivated(this.m) && user.getActive() == 1) {
                  Person p = PersonServices.fetchByEmailOnlyId(this.m, id, new ComputingEnvironment(platformId));
                  id = p.getName();
                  push = new Push(id + "_" + this.massiveSynchroID);
                  if (!PushUtil.fetch(this.m, push)) {
                     logger.error("No push object for user {} on platform {} for massive synchro {} exist yet", id, platformId, this.massiveSynchroID);
                     continue;
                  }
               } else {
                  logger.error("No push object for user {} on platform {} for massive synchro {} exist yet", id, platformId, this.massiveSynchroID);
                  continue;
               }
            }
            logger.debug("Push object found for user {} on platform {} {} for massive synchro {}", id, platformId, push.dumplight(), this.massiveSynchroID);
            // A pending Push means another push for this user is in progress: the user is marked
            // LOCKED and no Push is written for it.
            if (PushUtil.isPending(push)) {
               logger.warn("User {} is already being pushed on platform {} by another action, push is locked", id, platformId);
               this.result.put(id, RESULT.LOCKED);
               continue;
            } else {
               logger.debug("Push object is done or never started");
            }
         } else {
            // -------------------------------------------------------------------------
            // If the synchronization is NOT a massive synchronization, check by user id
            // -------------------------------------------------------------------------
            push = new Push(id, platformId);
            if (PushUtil.fetch(this.m, push)) {
               logger.debug("Push object found for user {} on platform {} {}", id, platformId, push.dumplight());
               if (PushUtil.isPending(push)) {
                  logger.warn("User {} is already being pushed on platform {} by another action, push is locked", id, platformId);
                  this.result.put(id, RESULT.LOCKED);
                  continue;
               } else {
                  logger.debug("Push object is done");
               }
            } else {
               logger.warn("No push object for user {} on platform {}", id, platformId);
            }
         }

         logger.debug("Set push object attributes for user {} on platfrom {}", id, platformId);
         push.setPlatform(platformId);
         // In massive mode the existing Push already belongs to a user, so the user is set only
         // for per-user Push objects.
         if (!isMassive) {
            push.setUser(id);
         }
         push.setStatus("pending");
         push.setStart(new Date());
         // Every service that will be called is marked pending up front; record overwrites each
         // mark with the real status.
         for (Entry<String, String> entry : this.urls.entrySet()) {
            push.setService(entry.getKey(), "pending");
            logger.debug("Set status as pending for service {} {}", entry.getKey(), entry.getValue());
         }

         try {
            logger.debug("Set data to {}", user.json().build().toString());
            // The user's JSON is built a second time here to store it on the Push object.
            push.setData(user.json().build().toString());
         } catch (JsonParsingException ex) {
            logger.error("IOException while writing json from PushDataUser object", ex);
            return false;
         }

         // Written in the transaction opened by run; nothing is committed until prepare returns
         // true and run commits.
         this.m.create(push);
      }

      // remove all users with an impossible push
      for (Entry<String, RESULT> entry : this.result.entrySet()) {
         if (entry.getValue().equals(RESULT.LOCKED)) {
            logger.debug("User {} is locked, remove from push data", entry.getKey());
            this.data.remove(entry.getKey());
         }
      }

      logger.debug("Database prepared for push request for platform {}", platformId);

      return true;
   }

   /**
    * status maps user id to service name to the returned status text. Each user's Push is
    * refetched, its per-service statuses set, and its overall status and result derived. A Push
    * that cannot be fetched gives FAILED_MYAPPS.
    */
   private void record(String platformId, Map<String, Map<String, String>> status) throws MatrixException, MQLException {
      logger.debug("Update all push objects for given push request status");

      if (!status.isEmpty()) {
         for (Entry<String, Map<String, String>> e1 : status.entrySet()) {
            String userId = e1.getKey();
            
            Push push;
            if (this.massiveSynchroID != null && !this.massiveSynchroID.isEmpty()) {
               push = new Push(userId + "_" + this.massiveSynchroID);
               if (!PushUtil.fetch(this.m, push)) {
                  logger.error("Unable to fetch push object {}", push);
                  this.result.put(userId, RESULT.FAILED_MYAPPS);
                  continue;
               }
            } else {
               push = new Push(userId, platformId);
               if (!PushUtil.fetch(this.m, push)) {
                  logger.error("Unable to fetch push object {}", push);
                  this.result.put(userId, RESULT.FAILED_MYAPPS);
                  continue;
               }
            }
            logger.debug("Fetched {}", push.dumplight());
            // ok starts true and only services with state "2" can clear it. With A in state "2"
            // returning "OK done" and B in state "1" returning "ko timeout", ok stays true and the
            // user gets SUCCESS; if A returned "ko", the user would get FAILED_SERVICES.
            boolean ok = true;
            for (Entry<String, String> e2 : e1.getValue().entrySet()) {
               String service = e2.getKey();
               String validatedStatus = e2.getValue();

               push.setService(service, validatedStatus);

               logger.debug("Recording service {} with message '{}' and state {}", service, validatedStatus, this.states.get(service).equals("2") ? "BLOCKING" : "NOT BLOCKING");

               if ((this.states.get(service) != null) && this.states.get(service).equals("2")) {
                  // if service is state 1 (NOT BLOCKING) even fails success is sent !
                  ok &= validatedStatus.toLowerCase().startsWith("ok");
               }
            }

            // update status
            push.setStatus(ok ? "ok" : "ko");

            // Start was set in prepare and end is set here, so the Push spans the whole push
            // request.
            push.setEnd(new Date());
            this.result.put(userId, ok ? RESULT.SUCCESS : RESULT.FAILED_SERVICES);

            // Updated in the transaction run opened before calling record; run commits it or turns
            // every gathered user into FAILED_MYAPPS.
            this.m.update(push);

            logger.debug("Updated {}", push.dumplight());
         }
      } else {
         logger.warn("status map contains no users");
      }
   }

   /**
    * Applies the requested follow-up actions for one successful user in this order: membership,
    * membership without license, anonymization, mail, license grant, switch to full. The first
    * failure aborts the current transaction and returns false, so run must begin a new one before
    * writing again.
    */
   private boolean callback(String platformId, PushCallbackDataUser user) {

      PCS pcs = new PCS("user-push-callback");
      logger.debug("Perform UserPushRequestSender callback for user {}", user.getId());

      ComputingEnvironment env = new ComputingEnvironment(platformId);
      Person p;
      try {
         // The id is tried as a person name first, then as an email on the callback platform.
         p = PersonUtil.fetch(this.m, user.getId());
         if (p == null) {
            p = PersonServices.fetchByEmailAndByPlatform(this.m, user.getId(), env);
         }
         // Fetches the platform environment so the action calls below receive it populated.
         this.m.existsAndFetch(env);
      } catch (MatrixException e) {
         logger.error("Unable to callback", e);
         // Each failure path rolls back the transaction that renewTransaction opened for this
         // callback, discarding any action already applied in it.
         this.m.abortNoException();
         return false;
      } catch (MQLException e) {
         logger.error("Unable to callback", e);
         this.m.abortNoException();
         return false;
      }

      if (p == null) {
         logger.error("Unable to find person {}", user.getId());
         this.m.abortNoException();
         return false;
      }

      if (user.isMembership()) {
         logger.debug("Need to set user {} membership on platform {} role {} visibility {}", user.getId(), env, user.getRole(), user.getVisibility());
         try {
            UserPushRequestCallback.membership(this.m, p, env, user.getRole(), user.getVisibility(), user.getState(), user.getCasual(), user.getLocation());
         } catch (Exception e) {
            logger.error("Unable to set membership", e);
            this.m.abortNoException();
            return false;
         }
         logger.debug("Successfully set user {} membership on platform {} role {} visibility {} location {}", user.getId(), env, user.getRole(), user.getVisibility(), user.getLocation());
      }
      pcs.lap("membership");

      if (user.isMembershipWithoutGiveLicense()) {
         logger.debug("Need to set user {} membership on platform {} role {} visibility {}", user.getId(), env, user.getRole(), user.getVisibility());
         try {
            UserPushRequestCallback.membershipWithoutGiveLicense(this.m, p, env, user.getRole(), user.getVisibility(), user.getState(), user.getCasual(), user.getLocation());
         } catch (Exception e) {
            logger.error("Unable to set membershipWithoutGiveLicense", e);
            this.m.abortNoException();
            return false;
         }
         logger.debug("Successfully set user {} membership on platform {} role {} visibility {} location {}", p, env, user.getRole(), user.getVisibility(), user.getLocation());
      }
      pcs.lap("membershipWithoutGiveLicense");

      if (user.isAnonymized()) {
         logger.debug("Need to anonymize user {} on platform {}", p, env);
         try {
            UserPushRequestCallback.anonymized(this.m, p, env);
         } catch (Exception e) {
            logger.error("Unable to anonymize", e);
            this.m.abortNoException();
            return false;
         }
      }
      pcs.lap("isAnonymized");

      if (user.isSendmail()) {

         // The mail goes to the person found above, using the user's casual flag and locale; mail
         // and environment are only used for logging here.
         final String mail = user.getId();

         final ComputingEnvironment environment = env;

         logger.debug("Need to send grant platform mail to user {} on platform {}", mail, environment);
         UserPushRequestCallback.sendmail(this.m, p, environment, user.getCasual(), user.getLocale());
         logger.debug("Successfully sent grant platform mail to user {} on platform {}", p, environment);
      }
      pcs.lap("isSendmail");

      if (user.isGrantLicenses()) {
         logger.debug("Need to grant to user {} on platform {} licenses [{}]", user.getId(), env, LicenseUtil.dumpSet(user.getLicenses()));
         try {
            UserPushRequestCallback.grantLicenses(this.m, p, env, user.getLicenses(), user.getGroups());
         } catch (Exception e) {
            logger.error("Unable to grant licenses", e);
            this.m.abortNoException();
            return false;
         }
         logger.debug("Successfully granted to user {} on platform {} licenses [{}]", p, env, LicenseUtil.dumpSet(user.getLicenses()));
      }
      pcs.lap("isGrantLicenses");

      if (user.isSwitchToFull()) {
         logger.debug("Need to switch user {} to full on platform {}", p, env);
         try {
            UserPushRequestCallback.switchToFull(this.m, p, env);
         } catch (Exception e) {
            logger.error("Unalbe to switch to full", e);
            this.m.abortNoException();
            return false;
         }
         logger.debug("Successfully switched user {} to full on platform {}", p, env);
      }

      pcs.lap("isSwitchToFull").log();

      return true;
   }

   /**
    * Commits the current transaction when asked, then always begins a new read-write one. A failed
    * commit is only logged, so its changes are not kept, and exceptions are logged, never thrown.
    */
   private void renewTransaction(boolean commitFirst) {
      try {
         if (commitFirst && !this.m.commitWithCheck()) {
            logger.error("Unable to commit transaction");
         }
         this.m.beginTransactionReadWrite();
      } catch (Exception e) {
         logger.error("Unable to commit and start transaction", e);
      }
   }

   // ----------------------------------------------------------------------------

   private Map<String, RESULT> result;

   /**
    * Read-only view of the live result map, which run keeps changing; read it after the thread has
    * been joined to see the final outcome of each user.
    */
   public Map<String, RESULT> getResult() {
      return Collections.unmodifiableMap(this.result);
   }

   /**
    * Users still in data after prepare are the ones that were pushed; LOCKED users have been
    * removed.
    */
   public PushData getData() {
      return this.data;
   }

   public PushCallbackData getCallback() {
      return this.callback;
   }

   /**
    * Runs the push in four phases: prepare and commit the Push objects, push to all services in
    * parallel, record the statuses, then run callbacks and update the probes. A failure in either
    * of the first two transactions returns early and skips the later phases.
    */
   @Override
   public void run() {

      PCS pcs = new PCS("user-push-run");
      logger.info("Running UserPushRequestSender for platform {} and users [{}]", this.data.getPlatform(), Util.dump(this.data.get().keySet()));
      logger.info("Data sent is\n{}", this.data);
      // nothing to synchronize
      if (this.urls.isEmpty()) {
         logger.warn("There are no services to synchronize, abort");
         for (String id : this.data.get().keySet()) {
            this.result.put(id, RESULT.SUCCESS);
         }
         return;
      }
  
      try {
         this.m.beginTransactionReadWrite();

         // Prepare failing discards all Push objects written so far by aborting the transaction.
         if (!prepare()) {
            logger.error("Unable to prepare database for push for platform {}", this.data.getPlatform());
            this.m.abort();
            return;
         }

         pcs.lap("prepare");

         // If this commit fails, run returns with no push sent and the results left as set so far
         // (NOT_STARTED or LOCKED).
         if (!this.m.commitWithCheck()) {
            logger.error("Unable to commit transaction to prepare database for push for platform {}", this.data.getPlatform());
            return;
         }

         pcs.lap("commitWithCheck");
      } catch (MQLException | MatrixException | NoSuchAlgorithmException e) {
         // Any preparation exception aborts the transaction and stops the run.
         logger.debug("Unable to prepare database for push", e);
         this.m.abortNoException();
         return;
      }

      // User Push Requests
      logger.debug("Creation of UserPushRequest objects");
      List<UserPushRequest> UserPushRequestList = new ArrayList<>();

      // One client serves all services; connect, socket and pool-lease timeouts are each 15000 ms,
      // redirects are followed with the lax strategy, and the interceptor is added first in the
      // request chain. The client is closed when the block ends.
      try (CloseableHttpClient httpClient = HttpClientBuilder
            .create()
            .setDefaultRequestConfig(RequestConfig
                  .custom()
                  .setConnectTimeout(15000)
                  .setSocketTimeout(15000)
                  .setConnectionRequestTimeout(15000)
                  .build())
            .setConnectionManager(this.manager)
            .setRedirectStrategy(new LaxRedirectStrategy())
            .setRetryHandler(this.retryHandler)
            .setServiceUnavailableRetryStrategy(this.serviceUnavailableRetryStrategy)
            .addInterceptorFirst(new UserPushRequestInterceptor())
            .build()) {

         for (Entry<String, String> service : this.urls.entrySet()) {
            // Each request gets the whole (lock-filtered) user batch, so every service receives
            // all users and reports a status per user.
            UserPushRequestList.add(new UserPushRequest(httpClient, service.getKey(), service.getValue(), this.data, this.maxTries, this.retryDelay));
         }

         logger.debug("UserPushRequest objects created");

         // For all services, add request asynchronously
         pcs.lap("Start-all-UserPushRequests");

         logger.debug("Start all UserPushRequests");
         // All requests are started before any join, so the services are called in parallel.
         for (UserPushRequest U : UserPushRequestList) {
            logger.debug("Start request {}", U);
            U.start();
            logger.debug("Started request {}", U);
         }
         logger.debug("All UserPushRequests started");

         // and wait for all requests to complete
         logger.debug("Wait for all UserPushRequests to terminate");
         for (UserPushRequest U : UserPushRequestList) {
            try {
               logger.debug("Join request {}", U);
               U.join();
               logger.debug("Joined request {}", U);
            } catch (InterruptedException e) {
               logger.debug("INTERRUPTED " + U, e);
               // An interrupted wait marks every user of that service with a status starting "ko",
               // which fails the user in record if the service is blocking.
               U.setAllStatus("ko InterruptedException " + e.getMessage());
            }
         }
         pcs.lap("All-UserPushRequests-terminated");
         logger.debug("All UserPushRequests terminated");

         // All requests are finished
         // Gather all what we've done
         logger.debug("Gather the result of all UserPushRequests");
         // Regroups statuses from per service to per user: S1 {u1: ok} and S2 {u1: ko} become {u1:
         // {S1: ok, S2: ko}}, the shape record expects.
         Map<String, Map<String, String>> gatheredResult = new HashMap<>(); // Contains all result of all UserPushRequests
         // Extract results
         for (UserPushRequest U : UserPushRequestList) {
            String service = U.getService();
            // Get all status
            for (Entry<String, String> e : U.getStatus().entrySet()) {
               String id = e.getKey();
               String status = e.getValue();

               Map<String, String> userStatus = gatheredResult.get(id);
               if (userStatus == null) {
                  userStatus = new HashMap<>();
                  gatheredResult.put(id, userStatus);
               }
               userStatus.put(service, status);
               logger.debug("userStatus {} - {}", id, userStatus);

            }
         }
         logger.debug("Gathered the result of all UserPushRequests");
         pcs.lap("Gathered");

         // -------------------------------------------------------------------------
         // Update database
         logger.debug("Update database");
         try {
            // Recording runs in its own transaction, separate from the prepare transaction that
            // has already been committed.
            this.m.beginTransactionReadWrite();

            record(this.data.getPlatform(), gatheredResult);

            pcs.lap("record");

            // A failed commit loses every Push update, so all gathered users become FAILED_MYAPPS
            // and the callbacks and probe updates are skipped.
            if (!this.m.commitWithCheck()) {
               logger.error("Unable to commit transaction");
               // if commit is KO, status of all services is failed with FAILED_MYAPPS
               for (String id : gatheredResult.keySet()) {
                  this.result.put(id, RESULT.FAILED_MYAPPS);
               }
               return;
            }
            pcs.lap("commitWithCheck");
         } catch (MQLException | MatrixException e) {
            logger.error("Unable to update all push objects", e);
            // if record is KO, status of all services is failed with FAILED_MYAPPS
            for (String id : gatheredResult.keySet()) {
               this.result.put(id, RESULT.FAILED_MYAPPS);
            }
            return;
         }
         logger.debug("Database updated");

         // Probe infos are fetched in a new transaction that the callback loop keeps writing to; a
         // failure here is only logged and the loop still runs.
         ProbeSynchroInfos probeSynchroInfos = new ProbeSynchroInfos();
         try {
            this.m.beginTransactionReadWrite();
            this.m.fetch(probeSynchroInfos);
         } catch (Exception e) {
            logger.error("Unable to authenticate matrix context and start transaction", e);
         }

         // Call callbacks
         logger.debug("Call callback");
         if (this.callback != null) {

            Map<String, PushCallbackDataUser> callbacks = this.callback.get();
            if (!callbacks.isEmpty()) {
               logger.debug("There are callbacks to call");
               // Each user in result is visited: a SUCCESS user with a callback entry has it
               // applied, and a SUCCESS user without one is simply cleared from the KO list. Every
               // other code, including NOT_STARTED and LOCKED, is added to the KO list.
               for (Entry<String, RESULT> e : this.result.entrySet()) {
                  String id = e.getKey();
                  RESULT code = e.getValue();
                  if (code.equals(RESULT.SUCCESS)) {
                     logger.debug("User {} synchro is a success, calling callback if any", id);
                     PushCallbackDataUser user = callbacks.get(id);
                     if (user != null) {
                        // Committing first keeps the probe changes made for earlier users from
                        // being lost if this callback aborts its transaction.
                        renewTransaction(true);
                        if (callback(this.callback.getPlatform(), user)) {
                           logger.debug("Callback success for user {}", user.getId());
                           SynchroProbeServices.remUserKO(this.m, probeSynchroInfos, this.callback.getPlatform(), id);
                        } else {
                           logger.error("Callback FAILED for user {}", user.getId());
                           // setValue on the entry being iterated changes the value without
                           // changing the map's structure, so the iteration continues normally.
                           e.setValue(RESULT.FAILED_CALLBACK);
                           // The failed callback has already aborted its transaction, so a new one
                           // is begun without committing before the KO entry is written.
                           renewTransaction(false);
                           SynchroProbeServices.addUserKO(this.m, probeSynchroInfos, this.callback.getPlatform(), id);
                        }
                     } else {
                        logger.debug("There is no callback for user {}", id);
                        SynchroProbeServices.remUserKO(this.m, probeSynchroInfos, this.callback.getPlatform(), id);
                     }
                  } else {
                     logger.warn("User {} synchro failed (code {}) no callback is called", id, code); 
                     SynchroProbeServices.addUserKO(this.m, probeSynchroInfos, this.callback.getPlatform(), id);
                  }
               }
            } else {
               logger.debug("There are no callbacks to call");
            }
         } else {
            logger.debug("No callback have been set (callback == null)");
         }

         // Commits the last callback's changes and the probe updates still pending in the current
         // transaction.
         try {
            // commit changes
            if (!this.m.commitWithCheck()) {
               logger.error("Unable to commit transaction");
            }
         } catch (MatrixException e) {
            logger.error("Unable to commit transaction", e);
         }
      } catch (IOException e) {
         // Raised when closing the HTTP client; push results and database updates made before this
         // point are kept.
         logger.error("Error with CloseableHttpClient", e);
      }

      pcs.lap("callback").log();
      logger.debug("Done callback");
      logger.debug("Done UserPushRequestSender");
   }
}
