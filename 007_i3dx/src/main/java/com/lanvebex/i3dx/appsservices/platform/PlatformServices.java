/*
 * Manages a person's membership on platforms and on the WU a platform links to. It covers
 * granting, ungranting and denying access and licenses, invitations and their consumption, role,
 * location and casual changes, guest sync, and agreement acceptance. The static methods share no
 * state and work through the given Matrix, and many of them open, commit or abort its transaction
 * themselves. Changes are written on the Matrix side first (HasMembers relations, licenses,
 * affinity, Invitation objects), then pushed to remote services by UserPushRequestSender once
 * PushUtil.canPush finds the user free. setMembership is the common membership write. invite,
 * createInvitation and sendInvitation start an invitation, and consumeInvitation or
 * consumeReplacement later activate it.
 */
package com.lanvebex.i3dx.appsservices.platform;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Role;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.State;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Visibility;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.IsGuest;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.AgreementDto;
import com.lanvebex.i3dx.appsservices.dto.AgreementDto.STATES;
import com.lanvebex.i3dx.appsservices.dto.InvitationStatus;
import com.lanvebex.i3dx.appsservices.dto.InvitationStatusEmail;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.exception.RestException.errorRest;
import com.lanvebex.i3dx.appsservices.federation.UserRoleSynchronizationThread;
import com.lanvebex.i3dx.appsservices.mail.MailUtil;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender.RESULT;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.synchro.Synchro;
import com.lanvebex.i3dx.appsservices.synchro.SynchroUserData;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.user.UsersServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.ServicesConfig;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.annotation.Resource;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.mail.MessagingException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;

import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PlatformServices.
 */
public class PlatformServices {

  /** The Constant logger. */
  public static final Logger logger = LoggerFactory.getLogger(PlatformServices.class);

  /** JMS connection factory. */
  @Resource(name = "SMSClosaConnectionFactory")
  private ConnectionFactory connectionFactory;

  /**
   * Set membership for the person with the given role, state and visibility on the given computing
   * environment.<br>
   * If a Work Unit is linked to the given platform: if the role is ADMIN, the same membership is set
   * on the linked Work Unit; if the role is MEMBER or DENIED, the person is ungranted from the
   * linked Work Unit (if ungrant is possible).
   *
   * @param matrix the matrix
   * @param environment the environment
   * @param person the person
   * @param role the role
   * @param state the state (can be null to keep previous state)
   * @param visibility the visibility (can be null to keep previous visibility)
   * @param casual the casual value
   * @param location is the location of user
   * @throws MQLException the MQL exception
   * @throws MatrixException the matrix exception
   */
  public static void setMembership(Matrix matrix, ComputingEnvironment environment, Person person,
      Role role, State state, Visibility visibility, int casual, String location)
      throws MQLException, MatrixException {

    logger.info("Set membership of user {} on platform {} to role {} state {} and visibility {} casual {} location {}",
        person, environment, role, state, visibility, casual, location);

    // An environment built from a name alone has no id yet, so it is loaded here before isPlatform
    // and getLinkedEnvironment are read. An already fetched environment is used as it is, and the
    // existence flag returned here is not checked.
    if (!environment.hasId()) {
      matrix.existsAndFetch(environment);
    }

    // Only platforms are handled here; a WU must go through grantWU or ungrantWU. This throw
    // happens before any write, so a wrong environment type leaves nothing half done.
    if (!environment.isPlatform()) {
      throw new MQLException("Cannot set membership on a non-platform environment");
    }
    PCS pcs = new PCS("set-Membership");
    pcs.lap("in-the-loop-else-before-setMembership-start");
    // The platform relation gets the caller's casual value and location. The mirrored WU write
    // below always uses casual 0 and a null location, whatever was passed here.
    HasMembersUtil.setMembership(matrix, environment, person, role, state, visibility, casual,
        location);
    pcs.lap("in-the-loop-else-before-setMembership-end").log();
    logger.trace("after setMembership");

    // An empty linked-environment name means the platform has no WU, so only the platform relation
    // changes and the method ends after the debug log.
    if (!environment.getLinkedEnvironment().isEmpty()) {
      ComputingEnvironment wu = new ComputingEnvironment(environment.getLinkedEnvironment());

      logger.debug("There is a linked wu {}", wu);
      // fetch is used rather than existsAndFetch, so the linked WU is expected to exist. An error
      // from it propagates after the platform membership has already been written in the caller's
      // transaction.
      matrix.fetch(wu);
      logger.debug("Fetched wu {}", wu);

      // Roles are compared with ==, so a null role (switchToFull and updateRole can pass one)
      // matches neither branch and the WU is left untouched.
      if (role == Role.ADMIN) {

        logger.info("Set membership of user {} on wu {} to role {} state {} and visibility {}",
            person, wu, role, state, visibility);
        HasMembersUtil.setMembership(matrix, wu, person, role, state, visibility, 0, null);

      } else if (role == Role.MEMBRE || role == Role.DENIED) {

        // Losing platform admin does not always remove the WU membership. ungrantWU keeps it when
        // the person still administers another platform linked to the same WU, keeps owned
        // licenses with role MEMBRE and the given state, or removes the membership when no license
        // is owned there.
        ungrantWU(matrix, person, wu, state);
      }

    } else {
      logger.debug("There is no linked environment");
    }

  }

  /**
   * Grant platform.
   *
   * @param matrix the matrix
   * @param person the person
   * @param environment is the ComputingEnvironment
   * @param role is the role of user
   * @param state can be PENDING or ACTIVE
   * @param visibility the visibility
   * @param casual the casual value
   * @param location is the location of user
   * @throws Exception the exception
   */
  public static void grantPlatform(Matrix matrix, Person person, ComputingEnvironment environment,
      Role role, State state, Visibility visibility, int casual, String location) throws Exception {

    // Delegates with createLP true, so this overload also grants the first platform license when
    // it is missing and updates the active_roles and default_role affinity keys.
    grantPlatform(matrix, person, environment, role, state, visibility, casual, location, true);
  }

  /**
   * Grant platform.
   *
   * @param matrix the matrix
   * @param person the person
   * @param environment the environment
   * @param role the role
   * @param state the state
   * @param visibility the visibility
   * @param casual the casual
   * @param location the location
   * @param createLP the create LP
   * @throws Exception the exception
   */
  public static void grantPlatform(Matrix matrix, Person person, ComputingEnvironment environment,
      Role role, State state, Visibility visibility, int casual, String location, boolean createLP)
      throws Exception {

    logger.info("Grant platform user {} on {} role {} state {} visibility {} casual {} location {}",
        person, environment, role, state, visibility, casual, location);

    PCS pcs = new PCS("grantPlatform");
    // Checked before setMembership, which repeats the same check, so a non-platform environment is
    // rejected before the first timing lap.
    if (!environment.isPlatform()) {
      throw new MQLException("Cannot grant platform on a non-platform environment");
    }

    pcs.lap("check");
    // Membership is written before any license. With createLP false (the invite path) the caller
    // grants licenses itself and nothing below runs.
    setMembership(matrix, environment, person, role, state, visibility, casual, location);
    pcs.lap("membership");

    if (createLP) {

      // The ownership tests below use License equality against probes built with the same casual
      // value, so they ask whether the user owns each license at that casual value.
      Set<License> ownedRoles = UserRoleUtil.getUserProducts(matrix, person.getName(),
          environment.getName());
      pcs.lap("products");

      Affinity affinity = AffinityUtil.fetch(matrix, person);
      Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));

      // lp1 is the platform license this code grants by default; the same value is the fallback
      // for default_role below.
      String lp1 = ProductUtil.firstPlatformLicense();
      // if it is a DS Dedie license, we should not add the basic license
      boolean isDSDedie = environment.getName().toUpperCase().contains("DS3DPRINTING")
          || environment.isDSTenant()
          || BusinessMngtServices.isPMPPushedPlatform(matrix, environment.getName());

      License lvnx = new License(lp1, casual);

      // No grant happens when the user already owns that license or when the environment counts as
      // dedicated: its upper-cased name contains DS3DPRINTING, it is a DS tenant, or
      // BusinessMngtServices reports it as PMP pushed.
      if (!ownedRoles.contains(lvnx) && !isDSDedie) {

        // Owning BPO or BPZ at the same casual value also suppresses the grant. Example: a user
        // owning BPO with casual 0, granted with casual 0, keeps BPO only, and active_roles is not
        // extended.
        boolean ownBPO = ownedRoles.contains(new License("BPO", casual));
        boolean ownBPZ = ownedRoles.contains(new License("BPZ", casual));

        if (!ownBPO && !ownBPZ) {
          logger.debug("User {} does not own main license {} on platform {}", person, lvnx,
              environment);
          ProductServices.grantProduct(matrix, person, environment.getName(), lvnx);
          // The trigram joins active_roles only when the grant actually ran. The set is still
          // written back below in every createLP case.
          activeRoles.add(ProductUtil.firstPlatformLicense());
          pcs.lap("grantLP");
        }
      }

      // Util.dump turns the set back into the stored value, so active roles already read by
      // csvToSet are kept alongside any new one.
      affinity.setAffinity("active_roles", Util.dump(activeRoles));

      String defaultRole = affinity.getAffinity("default_role");
      // An existing default role is never overwritten; only a missing or empty one falls back to
      // the first platform license.
      if (defaultRole == null || defaultRole.isEmpty()) {
        affinity.setAffinity("default_role", ProductUtil.firstPlatformLicense());
      }

      // A single update persists both affinity keys, inside whatever transaction the caller has
      // open.
      AffinityUtil.update(matrix, affinity);
      pcs.lap("affinity").log();
    }
  }

  /**
   * Clean user push.
   *
   * @param matrix the matrix
   * @param environment the environment
   * @param person the person
   * @throws MQLException the MQL exception
   * @throws MatrixException the matrix exception
   */
  public static void cleanUserPush(Matrix matrix, ComputingEnvironment environment, Person person)
      throws MQLException, MatrixException {

    PCS pcs = new PCS("clean-objects");
    // Fetches the stored Push record for this user and environment; a null result means there is
    // nothing to delete. The delete runs in the caller's transaction, which this method neither
    // opens nor commits.
    Push push = PushUtil.fetch(matrix, environment, person);
    if (push != null) {
      matrix.delete(push);
    }
    pcs.lap("delete-push");
    pcs.log();
  }

  /**
   * Ungrant user from platform. If impossible to remove all user products, then change role to
   * DENIED.
   * 
   * /!\ Then transaction must be active in the Matrix context given in param /!\
   *
   * @param matrix is the Matrix
   * @param person is the user to ungrant
   * @param location is the user location
   * @param environment is the ComputingEnvironment to ungrant from
   * @return int platform ungrant status
   * @throws Exception
   */
  public static int ungrantPlatform(Matrix matrix, Person person, String location,
      ComputingEnvironment environment) throws Exception {

    // Passes a null license collector and removeFromWU true, so the linked WU is cleaned up too
    // and the removed licenses are not reported back.
    return ungrantPlatform(matrix, person, location, environment, null, true);
  }

  /**
   * Returns 2 when some license could not be removed and the user was set to DENIED, 3 when the
   * platform membership was removed, and 4 when it was removed but ungrantWU kept the user on the
   * linked WU. A non-null removedLicences receives a new License for each trigram removed.
   * removeFromWU false skips the WU step entirely.
   */
  public static int ungrantPlatform(Matrix matrix, Person person, String location,
      ComputingEnvironment environment, Set<License> removedLicences, boolean removeFromWU)
      throws Exception {

    logger.info("Ungrant platform user {} on {}", person, environment);
    if (!environment.isPlatform()) {
      throw new MQLException("Cannot ungrant platform from a non-platform environment");
    }

    Set<License> ownedRoles = null;

    // On premise the owned set comes from the person's products. On SaaS it comes from the
    // tenant's UserRole entries, each mapped to a License.
    if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {

      ownedRoles = PersonUtil.getProducts(matrix, person.getName(), environment.getName());
    } else {

      // On SaaS
      ownedRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix)
          .getUserRolesOnTenant(environment.getName(), person.getName(), null).stream()
          .map(UserRoleUtil::getLicense).collect(Collectors.toSet());

      // remove cross company access
      CrossCompanyServices service = new CrossCompanyServices(matrix);
      // On SaaS, cross-company access is disabled first. The push data it collects in licenses is
      // sent by synchronizeServices only when the disable call reports true.
      Set<PushData> licenses = new HashSet<>();
      if (service.disableCrossCompanyForUserOnTenant(matrix, person, environment, null, licenses,
          true)) {
        service.synchronizeServices(matrix, person, licenses);
      }
    }

    logger.debug("User {} owns on platform {} products [{}]", person, environment,
        LicenseUtil.dumpSet(ownedRoles));

    PackagingServices packaging = new PackagingServices();
    // The owned set is hydrated with the packaging prerequisite map before getReleasableLicenses
    // decides which trigrams may be released.
    LicenseUtil.hydrate(ownedRoles, packaging.prerequisite());

    Set<String> releasableLicenses = UserRoleUtil.getReleasableLicenses(matrix, ownedRoles, person,
        environment.getName());

    boolean allRemoved = true;
    int nbRemoved = 0;

    // Licenses outside the releasable set are skipped without touching allRemoved, but they are
    // not counted either, so the final test still fails. Example: three owned licenses, two
    // releasable and both released, give nbRemoved 2 against size 3, so the user is DENIED with
    // status 2.
    for (License role : ownedRoles) {

      if (!releasableLicenses.contains(role.getTrigram())) {
        continue;
      }

      String license = role.getTrigram();
      logger.debug("User {} owns license {} on platform {} -> try to remove", person, license,
          environment);

      // Licenses accepted by MarketPlaceServiceConfig.isEMP are removed directly from the
      // user-role store and always count as removed; no DSLSApi release is attempted for them.
      if (MarketPlaceServiceConfig.isEMP(license)) {

        UserRoleUtil.removeProduct(matrix, person.getName(), environment.getName(), role);
        logger.debug("Product {} has been removed successfully", license);
        nbRemoved++;

        if (removedLicences != null) {
          removedLicences.add(new License(license));
        }

      } else {

        // A false result from releaseLicense marks the ungrant as partial, but the loop still
        // tries every remaining license.
        if (DSLSApi.releaseLicense(matrix, person, environment.getName(), role)) {
          logger.debug("Product {} has been released successfully", license);
          nbRemoved++;

          if (removedLicences != null) {
            removedLicences.add(new License(license));
          }
        } else {
          logger
              .debug("Impossible to remove product {} (product is either locked, or there was " + "a problem)", license);
          allRemoved = false;
        }
      }
    }

    // Business experiences are removed on every path, including the partial one that ends in
    // DENIED.
    BusinessExperienceServices.ungrantAllBusinessExperienceForUserOnPlatform(matrix,
        environment.getName(), person.getName());

    int grantStatus = 0;

    // An empty owned set passes this test (0 equals 0), so a user holding no license is always
    // removed from the platform.
    if (allRemoved && ownedRoles.size() == nbRemoved) {

      HasMembersUtil.removeMembership(matrix, environment, location, person);
      logger.debug("User {} successfully removed from platform {}", person, environment);
      grantStatus = 3;

      if (FeatureRepositoryImpl.isCompassFederationActivated(matrix)) {
        // The synchronization runs on its own thread with a cloned context, so it does not share
        // this method's transaction and is not waited for.
        new UserRoleSynchronizationThread(new Matrix(matrix.cloneContext()),
            environment.getName(), person).start();
      }

      // removeFromWU false, which consumeReplacement uses, leaves the WU membership as it is and
      // keeps status 3.
      if (!environment.getLinkedEnvironment().isEmpty() && removeFromWU) {

        ComputingEnvironment wu = new ComputingEnvironment(environment.getLinkedEnvironment());
        matrix.fetch(wu);

        // With updateUserRole false, ungrantWU tries to release the user's WU licenses when the WU
        // has a single linked platform, and returns true only when the user remains on the WU.
        boolean userGranted = ungrantWU(matrix, person, wu, null, false);

        grantStatus = userGranted ? 4 : 3;

        if (FeatureRepositoryImpl.isCompassFederationActivated(matrix)) {
          new UserRoleSynchronizationThread(new Matrix(matrix.cloneContext()),
              wu.getName(), person).start();
        }
      }

    } else {

      logger.debug(
          "Impossible to remove license (product is either locked, or there was a " + "problem)");
      // A partial removal turns the membership to DENIED while keeping state and visibility, both
      // passed as null. setMembership then also calls ungrantWU on the linked WU with a null
      // target state. Casual -1 is forwarded unchanged.
      setMembership(matrix, environment, person, Role.DENIED, null, null, -1, null);
      logger.debug("User {} successfully denied on platform {}", person, environment);
      grantStatus = 2;
    }

    return grantStatus;
  }

  /**
   * Deny platform.
   *
   * @param matrix is the Matrix
   * @param person is the user to deny
   * @param environment is the ComputingEnvironment to deny from
   * @throws MatrixException the matrix exception
   * @throws MQLException the MQL exception
   * @throws DSLSException user does not exist or does not have four-letter code
   */
  public static void denyPlatform(Matrix matrix, Person person, ComputingEnvironment environment)
      throws MatrixException, MQLException, DSLSException {
    logger.debug("Deny platform user {} on {}", person, environment);
    if (!environment.isPlatform()) {
      throw new MQLException("Cannot deny platform from a non-platform environment");
    }

    // Only licenses from the platform license set are released in the loop below; all other
    // products stay with the user.
    Set<License> ownedRoles = UserRoleUtil.getSingleUserProducts(matrix, person.getName(),
        environment.getName());
    logger.debug("User {} owns on platform {} products [{}]", person, environment,
        LicenseUtil.dumpSet(ownedRoles));

    // try to release the main license(s)
    for (License role : ownedRoles) {

      if (!ProductUtil.platformLicenseSet().contains(role.getTrigram())) {
        continue;
      }
      logger.debug("User {} owns main license {} on platform {}", person, role, environment);

      // A failed release is only logged; the user is denied whatever the release results were.
      if (DSLSApi.releaseLicense(matrix, person, environment.getName(), role)) {
        logger.debug("Product {} has been released successfully", role);
      } else {
        logger.debug(
            "Impossible to remove product {} " + "(product is either locked, or there was " + "a problem)", role);
      }
    }

    logger.debug("Impossible to remove main license " + "(product is either locked, or "
        + "there was a problem)");
    // The same membership write as the partial branch of ungrantPlatform, including the linked-WU
    // handling that setMembership performs for DENIED.
    setMembership(matrix, environment, person, Role.DENIED, null, null, -1, null);
    logger.debug("User {} successfully denied on platform {}", person, environment);
  }

  /**
   * Add person as a member of the given Work Unit, with state PENDING or ACTIVE (or another state
   * if given).<br>
   * If user is already member of the Work Unit and if previous state is PENDING, then change the
   * state to ACTIVE.
   *
   * @param matrix the matrix
   * @param person the person
   * @param environment the environment
   * @param state the state
   * @throws MQLException the MQL exception
   * @throws MatrixException the matrix exception
   */
  public static void grantWU(Matrix matrix, Person person, ComputingEnvironment environment,
      State state) throws MatrixException, MQLException {

    logger.info("Grant user {} on wu {}", person, environment);

    // Mirror of the platform check in setMembership: only WU environments are accepted here.
    if (!environment.isWU()) {
      throw new MQLException("Cannot grantWU to a platform environment");
    }

    HasMembers relationship = new HasMembers(person, environment);
    // An existing relation is only promoted from PENDING to ACTIVE. Its role is kept, so an
    // existing ADMIN stays ADMIN, and any other requested state change is ignored.
    if (matrix.exists(relationship)) {
      matrix.fetch(relationship);
      if (state != null && relationship.isPending() && state.equals(State.ACTIVE)) {
        relationship.setUserState(State.ACTIVE);
        matrix.update(relationship);
      }
    } else {
      // A new relation always gets role MEMBRE; with a null state the relation keeps whatever
      // default state HasMembers starts with.
      relationship.setRole(Role.MEMBRE);
      if (state != null) {
        relationship.setUserState(state);
      }
      matrix.connect(relationship);
    }
  }

  /**
   * Ungrant person from Work Unit if possible (i.e. if the person is not ADMIN for one of the
   * linked platforms), else, if it is not possible, let the person as member.
   *
   * @param matrix the matrix
   * @param person the person
   * @param environment the environment
   * @param targetState the target state
   * @throws MQLException the MQL exception
   * @throws MatrixException the matrix exception
   */
  public static void ungrantWU(Matrix matrix, Person person, ComputingEnvironment environment,
      State targetState) throws MatrixException, MQLException {

    // Uses updateUserRole true, so a user still owning WU licenses keeps them with role MEMBRE and
    // the target state; the boolean result is dropped.
    ungrantWU(matrix, person, environment, targetState, true);
  }

  /**
   * Returns true only in the updateUserRole false paths where the user stays on the WU. Every
   * other outcome, including leaving the membership unchanged for a platform admin, returns false.
   */
  public static boolean ungrantWU(Matrix matrix, Person person, ComputingEnvironment environment,
      State targetState, boolean updateUserRole) throws MatrixException, MQLException {

    logger.info(
        "Ungrant user {} from wu {} unless if he is still admin on a platform linked to this wu"
            + " or if he still owns products on this wu",
        person, environment);

    if (!environment.isWU()) {
      throw new MQLException("Cannot ungrantWU from a platform environment");
    }

    boolean userGranted = false;

    // If any platform the user manages links to this WU, nothing is changed and false is returned
    // before any license lookup or write.
    Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, person);
    for (Entry<String, ComputingEnvironment> entry : platforms.entrySet()) {
      ComputingEnvironment platform = entry.getValue();
      if (platform.getLinkedEnvironment().equals(environment.getName())) {
        logger.debug("User {} is admin on platform {} which also has linked environment set to {}",
            person, platform, platform.getLinkedEnvironment());
        logger.debug("User {} membership to wu {} is left unchanged", person, environment);
        return false;
      }
    }

    Set<License> ownedRoles = UserRoleUtil.getSingleUserProducts(matrix, person.getName(),
        environment.getName());
    // No licenses left on the WU means nothing ties the user to it, so the membership is removed.
    if (ownedRoles.isEmpty()) {
      logger.debug("User {} does not own any licenses on wu {}", person, environment);
      HasMembersUtil.removeMembership(matrix, environment, person);
      logger.debug("User {} successfully removed from env {}", person, environment);

    } else if (updateUserRole) {

      logger.debug("User {} owns on wu {} products [{}] set role to {} state {}", person,
          environment, LicenseUtil.dumpSet(ownedRoles), Role.MEMBRE, targetState);
      HasMembersUtil.setMembership(matrix, environment, person, Role.MEMBRE, targetState, null, 0,
          null);

    } else {

      // When several platforms link to this WU, the licenses may serve another platform, so they
      // are kept and the user stays as MEMBRE.
      if (ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, environment).size() > 1) {

        logger.debug("User {} owns on wu {} products [{}] set role to {} state {}", person,
            environment, LicenseUtil.dumpSet(ownedRoles), Role.MEMBRE, targetState);

        HasMembersUtil.setMembership(matrix, environment, person, Role.MEMBRE, targetState, null, 0,
            null);

        userGranted = true;

      } else {

        // Builds the id list unGrantLicenses expects as environment:trigram pairs. Example: WU
        // "W1" with licenses ABC and DEF gives [{"id":"W1:ABC"},{"id":"W1:DEF"}] once the last
        // comma is cut.
        StringBuilder licensesJson = new StringBuilder();
        licensesJson.append("[");
        for (License role : ownedRoles) {
          licensesJson.append("{\"id\":\"");
          licensesJson.append(environment.getName());
          licensesJson.append(":");
          licensesJson.append(role.getTrigram());
          licensesJson.append("\"}");
          licensesJson.append(",");
        }
        // The owned set cannot be empty in this branch because the empty case was handled above,
        // so this always removes the trailing comma and never the opening bracket.
        licensesJson.setLength(licensesJson.length() - 1);
        licensesJson.append("]");

        try {

          // Code 0 from unGrantLicenses removes the membership; any other code leaves the user on
          // the WU and makes the method return true.
          if (LicensesServices.unGrantLicenses(matrix, person, licensesJson.toString(), "",
              Locale.ENGLISH).getCode() == 0) {
            logger.debug("User {} does not own any licenses on wu {}", person, environment);
            HasMembersUtil.removeMembership(matrix, environment, person);
            logger.debug("User {} successfully removed from env {}", person, environment);
          } else {
            userGranted = true;
          }

        } catch (Exception e) {
          // Any failure, checked or not, is rethrown as an MQLException that carries only the
          // message.
          throw new MQLException(e.getMessage());
        }
      }
    }

    return userGranted;
  }

  /**
   * Creates a new non consumed invitation or fetches an existing one (without overwriting it if it
   * already exists).
   *
   * @param matrix the matrix
   * @param manager the manager
   * @param user the user
   * @param environment the environment
   * @param text the text
   * @param language the language
   * @return null if it was not possible to create or fetch a valid invitation
   * @throws MQLException the MQL exception
   * @throws MatrixException the matrix exception
   * @throws NoSuchAlgorithmException the no such algorithm exception
   */
  public static Invitation createInvitation(Matrix matrix, Person manager, Person user,
      ComputingEnvironment environment, String text, String language)
      throws MQLException, MatrixException, NoSuchAlgorithmException {
    // A plain invitation, with replacement false: an existing non-consumed one for the same
    // manager, user and platform is reused instead of creating another.
    return createInvitation(matrix, manager, user, environment, text, language, false);
  }

  /**
   * Creates or fetches an invitation or a replacement
   * 
   * @param matrix the Matrix
   * @param manager the manager
   * @param user the user
   * @param platform the platform
   * @param text the invitation text typed by manager in UI
   * @param language the language
   * @param replacement the boolean for replacement
   * @return
   * @throws MQLException
   * @throws MatrixException
   * @throws NoSuchAlgorithmException
   */
  public static Invitation createInvitation(Matrix matrix, Person manager, Person user,
      ComputingEnvironment platform, String text, String language, boolean replacement)
      throws MQLException, MatrixException, NoSuchAlgorithmException {

    logger.info("Create or fetch non-consumed invitation for email {} by manager {} for platform {}",
        user.getEmailAddress(), manager, platform);
    Invitation invitation = null;

    if (replacement) {

      // Replacement invitations are looked up by manager and platform only. One addressed to a
      // different email, compared ignoring case, is deleted so that a new one is created below for
      // this user.
      invitation = InvitationUtil.fetchNonConsumedReplacement(matrix, manager, platform);
      if (invitation != null) {
        logger.debug("Invitation email = {} et User email = {}", invitation.getEmail(),
            user.getEmailAddress());
        if (!invitation.getEmail().equalsIgnoreCase(user.getEmailAddress())) {
          logger.debug("Invitation object found {}", invitation.dumplight());
          matrix.delete(invitation);
          logger.debug("delete invitation");
          invitation = null;
        }
      }

    } else {

      // Normal invitations are looked up per manager, user and platform, so inviting the same
      // person again reuses the pending invitation.
      invitation = InvitationUtil.fetchNonConsumed(matrix, manager, user, platform);
    }

    if (invitation == null) {

      // no already existing valid invitation exists
      logger.debug("There are not any invitation object yet for email {} by manager {} for platform {}",
          user.getEmailAddress(), manager, platform);

      // The id comes from a SHA-1 timestamp hash. On a collision the next id is derived from the
      // previous one, repeating until no Invitation with that name exists.
      String invitationID = HashUtil.sha1Timestamp();
      logger.debug("Generated hashkey {}", invitationID);

      invitation = new Invitation(invitationID);
      while (matrix.exists(invitation)) {
        invitationID = HashUtil.sha1Timestamp(invitationID);
        logger.debug("Hashkey already in use, re-generated hashkey {}", invitationID);
        invitation.setName(invitationID);
      }

      // action stores the platform name; consumeInvitation and consumeReplacement read it back to
      // find the platform.
      invitation.setAction(platform.getName());
      invitation.setConsumed(false);
      // With passport UUIDs activated the email field holds the user's name, otherwise the
      // lowercased email. consumeInvitation fetches the user in the same two ways.
      invitation.setEmail(FeatureRepositoryImpl.isPassportUuidActivated(matrix)
          ? user.getName()
          : user.getEmailAddress().toLowerCase());
      invitation.setInvitationID(invitationID);
      invitation.setManager(manager.getName());

      if (text != null && !text.isEmpty()) {
        // Line breaks matching the server's line separator become <br> for the mail body. The
        // separator is used as a regex, and for "\n" or "\r\n" it matches those characters
        // literally.
        invitation.setText(text.replaceAll(System.getProperty("line.separator"), "<br>"));
      }

      // A missing language falls back to "en", which is what Locale.ENGLISH.toString() returns;
      // sendInvitation later builds its Locale from this value.
      if (language != null && !language.isEmpty()) {
        invitation.setLanguage(language);
      } else {
        invitation.setLanguage(Locale.ENGLISH.toString());
      }
      if (replacement) {
        invitation.setInvitationType(Invitation.InvitationType.REPLACEMENT);
      } else {
        invitation.setInvitationType(Invitation.InvitationType.INVITATION);
      }
      matrix.create(invitation);

    } else {

      // the invitation object already exists -> modifying text or language
      boolean invitationChanged = false;
      // Unlike creation, an empty text still replaces the stored one here, because only null is
      // skipped. Example: stored "Hi" and new "" store "" and trigger an update.
      if (text != null && !text.equals(invitation.getText())) {
        invitation.setText(text.replaceAll(System.getProperty("line.separator"), "<br>"));
        invitationChanged = true;
      }
      // The language changes only when a non-empty, different value is given; an empty one keeps
      // the stored language.
      if (language != null && !language.isEmpty() && !language.equals(invitation.getLanguage())) {
        invitation.setLanguage(language);
        invitationChanged = true;
      }

      // The object is written only when text or language actually changed; otherwise it is
      // returned as fetched.
      if (invitationChanged) {

        matrix.update(invitation);
        logger.debug("Invitation object successfully updated {}", invitation.dumplight());
      } else {
        logger.debug("Nothing to update in invitation object {}", invitation.dumplight());

      }

    }
    return invitation;
  }

  /**
   * Send invitation email to user.
   *
   * @param matrix the matrix
   * @param locale the locale
   * @param manager the manager
   * @param user the user
   * @param platform the platform
   * @param invitation the invitation object
   * @param text is the custom text that manager can write in the interface
   * @param casual the casual value of the user
   * @throws FrameworkException the framework exception
   * @throws MessagingException the messaging exception
   */
  public static void sendInvitation(Matrix matrix, Locale locale, Person manager, Person user,
      ComputingEnvironment platform, Invitation invitation, String text, int casual)
      throws FrameworkException, MessagingException {

    logger.info("Send invitation from manager {} to user {} ({}) for platform {} for invitation {}",
        manager, user, user.getEmailAddress(), platform, invitation);

    // If UTF-8 encoding is reported as unsupported, the raw address is used in the redirect
    // instead.
    String emailEnc = user.getEmailAddress();
    try {
      emailEnc = URLEncoder.encode(user.getEmailAddress(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("Not able to encode Email {}", emailEnc);
    }

    String baseURL = "";
    String redirection = "";
    String objectName = "3DDashboard";
    String roles = "";
    try {
      Set<License> usersLicense = UserRoleUtil.getUserProducts(matrix, user.getName(),
          platform.getName());
      // The landing service follows the user's licenses on this platform. Without IFW, BPO or BPZ
      // leads to the business process service and UAU to the SWYM service. Anything else,
      // including every IFW holder, leads to the dashboard.
      if (!usersLicense.contains(new License("IFW"))
          && (usersLicense.contains(new License("BPO")) || usersLicense.contains(new License("BPZ")))) {
        try {
          // If this lookup throws, both baseURL and objectName keep their defaults, so the mail
          // still points to the login page, with an empty base.
          Map<String, String> urlServices = URLServices.getServiceURL(matrix, platform.getName(),
              EnvPropertyUtil.isCloud(matrix.getContext()));
          // The service map is keyed by upper-case names, hence the upper-cased key.
          baseURL = urlServices.get("businessprocess".toUpperCase());
          objectName = "businessprocess";
        } catch (Exception e) {
          logger.error("ITEROP_SERVICE url cannot be setted {}", e);
        }
      } else if (!usersLicense.contains(new License("IFW"))
          && usersLicense.contains(new License("UAU"))) {
        if (usersLicense.contains(new License("UAU"))) {
          try {
            Map<String, String> urlServices = URLServices.getServiceURL(matrix, platform.getName(),
                EnvPropertyUtil.isCloud(matrix.getContext()));
            baseURL = urlServices.get(AppsMngtConstants.ServiceName.SWYM.name());
          } catch (Exception e) {
            logger.error("swym url cannot be setted {}", e);
          }
        }
      } else {
        // This branch uses the two-argument lookup. When the map has no dashboard entry, the IFWE
        // URL from the environment properties is used instead.
        Map<String, String> urlServices = URLServices.getServiceURL(matrix, platform.getName());
        baseURL = urlServices.get("3DDASHBOARD");

        if (baseURL == null) {
          baseURL = EnvPropertyUtil.getIFWEURL(matrix.getContext());
        }

      }

      Iterator<License> usersLicenses = usersLicense.iterator();
      // The template name chosen from the license set decides which notification thread runs
      // below; "3DDrive" selects the dedicated one and every other value the default.
      roles = MailUtil.getInvitationTemplate(usersLicense);

      while (usersLicenses.hasNext()) {
        License role = usersLicenses.next();

        if (role.getTrigram().equals("WXO") || role.getTrigram().equals("WXX")) {

          String solidworksURL = EnvPropertyUtil.getSolidworksURL(matrix.getContext());
          String swappsURL = URLUtil.addSlashIfNeeded(solidworksURL) + "3ddrive";

          break;
        }
      }

    } catch (NullPointerException | URISyntaxException e) {
      logger.error("Exception during sendInvitation : Could not find mailTemplate.json");

    } catch (Exception e) {
      logger.error("Exception during sendInvitation", e);
    }

    // The redirect has the form login?redirect=<URL-safe Base64 of baseURL with a trailing
    // slash>&invitationemail=<encoded email>#register, carrying the landing address and the
    // invited email to the login page.
    redirection = "login" + "?redirect=" + Base64.encodeBase64URLSafeString(URLUtil.addSlashIfNeeded(baseURL).getBytes())
        + "&" + "invitationemail=" + emailEnc + "#register";

    // Both branches start a notification thread and return at once; this method does not wait for
    // the mail to go out.
    switch (roles) {

    case "3DDrive":
      new NotificationThread.NotificationThreadSendInvitation3DDrive(matrix, manager, user, platform, text,
          redirection, locale).start();
      break;

    default:
      new NotificationThread.NotificationThreadSendInvitation(matrix, manager, user, platform, casual, text,
          EnvPropertyUtil.isCloud(matrix.getContext()), redirection, locale, objectName).start();
      break;

    }

  }

  /**
   * Returns the landing-service label for the getting-started mail: the UAU label when the user
   * has UAU but not IFW, the dashboard label otherwise, and an empty string when the license
   * lookup throws.
   */
  private static String getMailURL(Matrix matrix, ComputingEnvironment platform, Person user) {

    String llGroup = "";

    try {

      Set<License> usersLicense = UserRoleUtil.getUserProducts(matrix, user.getName(), platform.getName());
      if (!usersLicense.contains(new License("IFW")) && usersLicense.contains(new License("UAU"))) {
        if (usersLicense.contains(new License("UAU"))) {
          llGroup = "3DSwym";
        } else if (usersLicense.contains(new License("BPO")) || usersLicense.contains(new License("BPZ"))) {
          llGroup = "businessprocess";

        }
      } else {
        llGroup = "3DDashboard";
      }

    } catch (Exception e) {
      logger.error("getMailURL failed", e);
    }

    return llGroup;
  }

  /**
   * Send grant platform.
   *
   * @param matrix the matrix
   * @param locale the locale
   * @param user the user
   * @param platform the platform
   * @param casual the casual value of the user
   */
  public static void sendGrantPlatform(Matrix matrix, Locale locale, Person user,
      ComputingEnvironment platform, int casual) {

    logger.info("Send grant platform email to user {} ({}) for platform {}", user,
        user.getEmailAddress(), platform);

    // The label is computed synchronously here; only the mail itself is sent on the started
    // thread.
    String llGroup = getMailURL(matrix, platform, user);

    new NotificationThread.NotificationThreadSendGettingStarted(matrix, user, platform, casual, llGroup, locale)
        .start();
  }

  /**
   * Send ungrant platform.
   *
   * @param matrix the matrix
   * @param locale the locale
   * @param user the user
   * @param platform the platform
   * @throws MessagingException the messaging exception
   */
  public static void sendUngrantPlatform(Matrix matrix, Locale locale, Person user,
      ComputingEnvironment platform) throws MessagingException {

    logger.info("Send ungrant platform email to user {} ({}) for platform {}", user,
        user.getEmailAddress(), platform);

    // The mail is sent on a started thread; this method returns without waiting for it.
    new NotificationThread.NotificationThreadSendUngrantPlatform(matrix, user, platform).start();
  }

  /**
   * Resend grant platform invitation.
   *
   * @param matrix the matrix
   * @param email the email
   * @param person the person
   * @param platformName the platform name
   * @param casual the casual
   * @param locale the locale
   * @param catalog the catalog
   * @return the PCS response
   * @throws MatrixException the matrix exception
   * @throws MQLException the MQL exception
   * @throws RestException the rest exception
   * @throws MessagingException the messaging exception
   */
  public static PCSResponse sendGrantPlatformInvitation(Matrix matrix, String email, Person person,
      String platformName, int casual, Locale locale, NLSCatalog catalog)
      throws MatrixException, MQLException, RestException, MessagingException {

    PCS pcs = new PCS("Send Grant Platform Invitation");
    logger.debug("Send Grant Platform Invitation for email {} on platform {} as {} by manager {} ",
        email, platformName, person);

    // Only a read-only transaction is opened. Every exit, success included, aborts it, because
    // nothing is written here.
    matrix.beginTransactionReadOnly();
    pcs.lap("transaction");

    matrix.fetch(person);
    pcs.lap("fetch-manager");

    InvitationStatus invitationStatus = new InvitationStatus();

    InvitationStatusEmail status = new InvitationStatusEmail();
    invitationStatus.getEmails().add(status);

    status.setEmail(email);

    ComputingEnvironment platform = new ComputingEnvironment(platformName);
    if (matrix.existsAndFetch(platform)) {

      pcs.lap("fetch-ce");

      // Only admins of the platform may resend; anyone else gets Forbidden after the abort.
      if (!PersonUtil.isAdmin(matrix, person, platform)) {
        logger.error("User {} is not an admin user on platform {}", person.getName(), platformName);
        matrix.abort();
        throw new RestException(catalog.getMessage("error.severe"), errorRest.Forbidden);
      }

      pcs.lap("check-admin");

      // get invitee
      Person user = PersonServices.fetchByEmailAndByPlatform(matrix, email.toLowerCase(), platform);

      if (user != null) {

        List<String> attributes = new ArrayList<>();
        attributes.add("CEnv User Role");
        attributes.add("CEnv User State");
        HasMembers relationship = new HasMembers(platform, user);
        // Only role and state are loaded, which is what isGranted, isActive and isPending read
        // below.
        matrix.fetchHasMembersAttributes(relationship, attributes);

        if (relationship.isGranted()) {

          logger.debug("User {} is already admin or member on platform {}", user, platformName);

          // Locale choice: first the locale of the user's consumed invitation on this platform,
          // then the locale of the request, then English.
          Locale lastUserLocale = InvitationUtil.getLocaleFromConsumedInvitation(matrix, user,
              platform);
          Locale effectiveLocale = Locale.ENGLISH;
          if (lastUserLocale != null) {
            logger.debug("Using locale retrieved from invitation {}", lastUserLocale);
            effectiveLocale = lastUserLocale;
          } else if (locale != null) {
            logger.debug("No locale retrieved from invitation, using locale from web service {}",
                locale);
            effectiveLocale = locale;
          } else {
            logger.debug("No locale retrieved from invitation, no locale given "
                + "through web service, using default locale {}", effectiveLocale);
          }

          // Active members get the getting-started mail, pending ones get the invitation again. A
          // granted relation that is neither active nor pending gets no mail, yet the response
          // still reports success.
          if (relationship.isActive()) {

            // send get started email only
            sendGrantPlatform(matrix, effectiveLocale, user, platform, casual);
            logger.debug("Successfully send get started email to {} on platform {}", email,
                platformName);

          } else if (relationship.isPending()) {

            // fetch invitation and resend
            Invitation invitationMail = InvitationUtil.fetchNonConsumed(matrix, person, user,
                platform);

            if (invitationMail == null) {

              logger.warn("No invitation found for user {} on platform {} from manager {}", user,
                  platform, person);

              // A missing invitation is replaced by an empty in-memory one, so the mail is still
              // sent with that object's text.
              invitationMail = new Invitation("");
            }

            sendInvitation(matrix, effectiveLocale, person, user, platform, invitationMail,
                invitationMail.getText(), casual);
            logger.debug("Successfully send grant platform invitation to {} on platform {}", email,
                platformName);
          }

          pcs.lap("email-sent");

          matrix.abort();

          status.setSuccess(true);
          status.setMessage(catalog.getMessage("user.invitation.sent.singular"));
          status.setCode(0);
          invitationStatus.setMessage(catalog.getMessage("user.invitation.sent.singular"));
          invitationStatus.setCode(0);

          pcs.lap("email-done").log();

          return new PCSResponse(pcs, invitationStatus);

        } else {
          logger.error("Unable to send invitation to email {} on platform {}", email, platformName);
          logger.error("User {} is not member or admin on platform {}", user.getName(),
              platformName);
        }

      } else {
        logger.error("Unable to send invitation to email {} on platform {}", email, platformName);
        logger.error("User with email {} does not exist", email);
      }

    } else {
      logger.error("Unable to send invitation to email {} on platform {}", email, platformName);
      logger.error("Platform {} does not exist", platformName);
    }

    // Every failure case above falls through to this point and ends as BadRequest with the generic
    // severe message.
    matrix.abort();

    pcs.lap("email-done").log();

    throw new RestException(catalog.getMessage("error.severe"), errorRest.BadRequest);
  }

  /**
   * Checks each email then calls invite() to send an invitation email.
   *
   * @param matrix the matrix
   * @param platformName the platform name
   * @param users the users
   * @param licenses the licenses
   * @param casual the casual
   * @param locale the locale
   * @param mailLocale the mail locale
   * @param text the text
   * @param role the role
   * @param visibilty the visibilty
   * @param company the company
   * @param userName the user name
   * @param log the log
   * @param exp the exp
   * @return the PCS response
   * @throws RestException the rest exception
   * @throws MatrixException the matrix exception
   * @throws MQLException the MQL exception
   * @throws DSLSException the DSLS exception
   */
  public static PCSResponse inviteUsers(Matrix matrix, String platformName, String users, String licenses, int casual,
      Locale locale, Locale mailLocale, String text, String role, String visibilty, String company, String userName,
      AuditLog log, String exp) throws RestException, MatrixException, MQLException, DSLSException {

    // Uses checkManagerIsAdmin true and an empty uuid, so the manager must be admin and no UID
    // override happens.
    return inviteUsers(matrix, platformName, users, licenses, casual, locale, mailLocale, text, role, visibilty,
        company, userName, log, exp, true, "");
  }

  /**
   * Checks each email then calls invite() to send an invitation email.
   *
   * @param matrix the matrix
   * @param platformName the platform name
   * @param users the users
   * @param licensesJson the licenses
   * @param casual the casual
   * @param locale the locale
   * @param mailLocale the mail locale
   * @param text the text
   * @param role the role
   * @param visibilty the visibilty
   * @param company the company
   * @param userName the user name
   * @param log the log
   * @param exp the exp
   * @param checkManagerIsAdmin the check manager is admin
   * @param uuid the manager uuid
   * @return the PCS response
   * @throws RestException the rest exception
   * @throws MatrixException the matrix exception
   * @throws MQLException the MQL exception
   * @throws DSLSException the DSLS exception
   */
  public static PCSResponse inviteUsers(Matrix matrix, String platformName, String users, String licensesJson, int casual,
      Locale locale, Locale mailLocale, String text, String role, String visibilty, String company, String userName,
      AuditLog log, String exp, boolean checkManagerIsAdmin, String uuid)
      throws RestException, MatrixException, MQLException, DSLSException {

    PCS pcs = new PCS("invite users list");

    // invitation status to send to UI
    NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", locale);

    matrix.beginTransactionReadOnly();
    pcs.lap("transaction");

    // The manager is whoever the Matrix context is logged in as, not a parameter.
    Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
    if (!matrix.existsAndFetch(manager)) {

      matrix.abort();

      logger.error("User {} does not exist", manager);
      throw new RestException("Wrong user argument value", errorRest.BadRequest);
    }

    // For the one account name tested here, a non-empty uuid replaces the manager's UID in memory
    // only.
    if (manager.getName().equals("ENOVIA_CLOUD") && !uuid.isEmpty()) {
      manager.setUID(uuid);
    }

    pcs.lap("fetch_manager");

    ComputingEnvironment platform = new ComputingEnvironment(platformName);
    if (!matrix.existsAndFetch(platform)) {

      matrix.abort();

      logger.error("Computing environment {} does not exist", platform);
      throw new RestException("Wrong platform argument value", errorRest.BadRequest);
    }

    pcs.lap("fetch_ce");

    if (checkManagerIsAdmin) {
      if (!PersonUtil.isAdmin(matrix, manager, platform)) {

        matrix.abort();

        logger.error("User {} is not admin on {}", manager, platform);
        throw new RestException("User " + manager.getName() + " is not admin on " + platform.getName(),
            errorRest.Forbidden);
      }
    }
    pcs.lap("check_is_admin");

    logger.debug("License(s) to grant: {}", licensesJson);
    Map<String, Set<License>> licenses = new HashMap<>();
    try {
      // The JSON maps environment names to license sets; any parse error becomes BadRequest after
      // the abort.
      licenses = LicenseUtil.parseLicensesJson(matrix, licensesJson);
    } catch (Exception e) {

      matrix.abort();

      logger.error("Wrong licenses argument value: {}", licensesJson);
      throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
    }
    // The target environment itself must appear in the map with at least one license.
    if (licenses.get(platform.getName()) == null || licenses.get(platform.getName()).isEmpty()) {

      matrix.abort();

      logger.error("Cannot invite users on environment {} without any licenses", platform);
      throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
    }

    // check users
    List<String> uList = Util.csvToList(users);
    // An entry containing an angle bracket rejects the whole request before anyone is invited.
    for (String user : uList) {

      if (user.contains("<") || user.contains(">")) {
        throw new RestException("Wrong emails argument value", errorRest.BadRequest);
      }
    }

    PackagingServices packaging = new PackagingServices();

    boolean platformLicenseFound = false;
    Map<Product, Product> prerequisites = new HashMap<>();

    if (platform.isPlatform()) {

      prerequisites = packaging.prerequisite(matrix, platform);
      pcs.lap("products");

      boolean platformLicenseIsManager = false;

      for (Map.Entry<String, Set<License>> entry : licenses.entrySet()) {

        String envName = entry.getKey();
        ComputingEnvironment env = new ComputingEnvironment(envName);

        // Only the target platform's entry is checked for a platform license; packaging.isPlatform
        // returning 1 marks those licenses.
        if (envName.equals(platform.getName())) {

          platformLicenseIsManager = true;
          Set<License> platformLicenses = entry.getValue().stream()
              .filter(l -> 1 == packaging.isPlatform(l.getTrigram())).collect(Collectors.toSet());
          boolean grantPlatformLicense = platformLicenses.isEmpty();

          if (grantPlatformLicense) {
            // When no platform license was chosen, one is added only if exactly one exists.
            // Example: request {ABC} with a single platform license gets that license added with
            // the request's casual value; with two platform licenses the request fails.
            if (ProductUtil.platformLicenseSet().size() > 1) {

              matrix.abort();

              logger.error("Platform license is not chosen");
              throw new RestException("Platform license is not chosen", errorRest.BadRequest);
            }
            logger.debug("Automatic grant the only platform license to the user");
            // The added license goes into the parsed set itself, so the availability computation
            // and invite below both see it.
            entry.getValue().add(new License(ProductUtil.firstPlatformLicense(), casual));
            platformLicenseFound = true;
          }
        } else if (matrix.existsAndFetch(env)) {

          if (env.isPlatform()) {

            matrix.abort();

            logger.error("There must be a single platform environment");
            throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
          }
        } else {

          matrix.abort();

          logger.error("Computing environment {} does not exist", env);
          throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
        }
      }

      pcs.lap("fetch");

      if (!platformLicenseIsManager) {

        matrix.abort();

        logger.error("Platform licenses does not match");
        throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
      }
    } else {

      // A WU target uses the global prerequisite map instead of the platform-specific one.
      prerequisites = packaging.prerequisite();
      pcs.lap("products");
    }

    // All requested sets are hydrated so the availability computation and prerequisite handling in
    // invite can read their product data.
    LicenseUtil.hydrateDeep(licenses.values(), prerequisites);

    boolean isSaas = EnvPropertyUtil.isOnPremisse(matrix.getContext()) ? false : true;
    AvailabilityEnvironments availability = null;
    Set<License> lics = licenses.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    // On premise, availability is computed from an Assignation of the requested trigrams; on SaaS,
    // directly from the environment names and the flattened license set.
    if (!isSaas) {

      Assignation assignation = ProductUtil.getProducts(matrix,
          lics.stream().map(License::getTrigram).collect(Collectors.toSet()), licenses.keySet());

      availability = AvailabilityServices.availability(matrix, licenses.keySet(), assignation);

    } else {
      availability = AvailabilityServices.availabilityForEnvsForLicenses(matrix, licenses.keySet(), lics);

    }

    pcs.lap("availability");
    logger.debug("Availability computed");

    // When the platform license was added automatically, its availability must be known; a missing
    // entry aborts with Error.
    if (platformLicenseFound) {
      License platformLicense = new License(ProductUtil.firstPlatformLicense(), casual);
      Availability mainAvailability = availability.get(platform.getName()).get(platformLicense);
      if (mainAvailability == null) {

        matrix.abort();

        logger.error("Unable to retrieve main license availability " + "on environment {}", platform);
        throw new RestException("cannot fetch availability", errorRest.Error);
      }
    }

    // The passport service is built while the read-only transaction is still open. The transaction
    // is then aborted, because each invite opens its own.
    DSPassportServicesREST passportServices = new DSPassportServicesREST(matrix, platform);

    matrix.abort();

    pcs.lap("abort");

    InvitationStatus invitationStatus = new InvitationStatus();

    List<String> successEmails = new ArrayList<>();
    logger.debug("Invite emails list");
    pcs.lap("emails");

    // invite each user
    for (String user : uList) {

      logger.debug("Handling email {}", user);

      InvitationStatusEmail status = new InvitationStatusEmail();
      invitationStatus.getEmails().add(status);

      // Emails are lowercased before the lookup and in the status, so mixed-case input resolves to
      // the same person.
      user = user.toLowerCase();
      status.setEmail(user);

      Person userPerson = PersonServices.fetchByEmailAndByPlatform(matrix, user, platform);

      Assignation userLicenses = new Assignation();

      if (userPerson != null) {
        // Owned products are gathered across all environments of the request; a user not yet known
        // starts with an empty Assignation.
        userLicenses = UserRoleUtil.getUserProducts(matrix, userPerson.getName(), licenses.keySet());
      }

      pcs.lap("products owned");

      Role finalRole = null;
      // "1" selects ADMIN and any other value MEMBRE; visibility works the same way, with "1"
      // selecting CONTRACTOR and any other value EMPLOYEE.
      if (role.equals("1")) {
        finalRole = Role.ADMIN;
      } else {
        finalRole = Role.MEMBRE;
      }

      Visibility finalVisibilty = null;
      if (visibilty.equals("1")) {
        finalVisibilty = Visibility.CONTRACTOR;
      } else {
        finalVisibilty = Visibility.EMPLOYEE;
      }

      // A failure is recorded for this email and the loop goes on. sendMail is true and no sender
      // is passed, so invite builds its own push.
      boolean invited = invite(matrix, user, platform, finalRole, finalVisibilty, company, manager,
          licenses, mailLocale, text, userLicenses.getLicenses(), casual, userName, true, passportServices,
          availability, exp);

      if (invited) {
        logger.debug("Successfully invited email {} on platform {}", user, platform);
        status.setSuccess(true);

        if (platform.isPlatform()) {
          status.setMessage(catalog.getMessage("user.invitation.sent.singular"));
        } else {
          status.setMessage(catalog.getMessage("success"));
        }

        // Successful emails get code 0 and failed ones code 3 in their individual status.
        status.setCode(0);
        successEmails.add(user);
      } else {
        logger.error("Unable to invite email {} on platform {}", user, platform);
        status.setSuccess(false);
        status.setMessage(catalog.getMessage("error.severe"));
        status.setCode(3);
      }

      logger.debug("Done email {}", user);
    }
    pcs.lap("emails done").log();

    // The overall message counts successes: one uses the singular text, several the plural with
    // the count, and none gives code 1. Only successful emails go into the audit input.
    if (successEmails.size() == 1) {
      invitationStatus.setMessage(catalog.getMessage("user.invitation.sent.singular"));
      invitationStatus.setCode(0);

      log.addInput("emailsSuccessful", successEmails);
    } else if (successEmails.size() > 1) {
      invitationStatus.setMessage(
          catalog.getMessage("user.invitation.sent.plural", Integer.toString(successEmails.size())));
      invitationStatus.setCode(0);

      log.addInput("emailsSuccessful", successEmails);
    } else {
      invitationStatus.setMessage(catalog.getMessage("error.severe"));
      invitationStatus.setCode(1);
    }

    return new PCSResponse(pcs, invitationStatus);
  }

  /**
   * Invites the user described by the synchro data.
   *
   * @param matrix the matrix
   * @param userData the synchro user data
   * @param platform the platform
   * @param manager the manager
   * @param licenses the licenses
   * @param userRoles the user roles
   * @param userAgent the user location
   * @param passportService the passport service
   * @param availability the availability
   * @param exp the business experience
   * @param sender the push sender
   * @return false if errors occurred, true otherwise
   */
  public static boolean invite(Matrix matrix, SynchroUserData userData, ComputingEnvironment platform,
      Person manager, Map<String, Set<License>> licenses, Set<License> userRoles, String userAgent,
      DSPassportServicesREST passportService, AvailabilityEnvironments availability, String exp,
      UserPushRequestSender sender) {

    // Fields come from the synchro data, including whether to mail. The supplied sender makes
    // invite check that sender's push result for this user.
    return invite(matrix, userData.getId(), platform, userData.getRole(), userData.getVisibility(),
        userData.getCompany(), manager, licenses, userData.getLocale(), userData.getText(), userRoles,
        userData.getCasual(), userAgent, userData.isMail(), passportService, availability, exp, sender);
  }

  /**
   * Invites the user to the given CE (platform or WU) with the given platform licenses, then grants
   * the licenses given for the other (Work Unit) environments.
   * 
   * Computing environment must NOT be null, at least name field must be non-null.
   *
   * @param matrix the matrix
   * @param email the email
   * @param platform the platform
   * @param role the role
   * @param visibility the visibility
   * @param company the company
   * @param manager the manager
   * @param licenses the licenses
   * @param locale the locale
   * @param text the text
   * @param userRoles the user roles
   * @param casual the casual
   * @param userAgent the user location
   * @param sendMail the send mail
   * @param passportService the passport service
   * @param availability the availability
   * @return false if errors occurred, true otherwise
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment platform,
      Role role, Visibility visibility, String company, Person manager, Map<String, Set<License>> licenses,
      Locale locale, String text, Set<License> userRoles, int casual, String userAgent, boolean sendMail, DSPassportServicesREST passportService,
      AvailabilityEnvironments availability) {

    // A plain invite without business experience and without sender, so its return does not depend
    // on the push outcome.
    return invite(matrix, email, platform, role, visibility, company, manager, licenses, locale, text, userRoles,
        casual, userAgent, sendMail, passportService, availability, "", null);
  }

  /**
   * Same as the full invite with no sender, so invite builds and joins its own push, and a failed
   * push does not turn the result into false.
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment platform,
      Role role, Visibility visibility, String company, Person manager, Map<String, Set<License>> licenses,
      Locale locale, String text, Set<License> userRoles, int casual, String userAgent, boolean sendMail, DSPassportServicesREST passportService,
      AvailabilityEnvironments availability, String exp) {

    return invite(matrix, email, platform, role, visibility, company, manager, licenses, locale, text, userRoles,
        casual, userAgent, sendMail, passportService, availability, exp, null);
  }

  /**
   * Same as the full invite with isTypeEMP false, so platform licenses go through prerequisite
   * handling.
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment platform,
      Role role, Visibility visibility, String company, Person manager, Map<String, Set<License>> licenses,
      Locale locale, String text, Set<License> userRoles, int casual, String userAgent, boolean sendMail, DSPassportServicesREST passportService,
      AvailabilityEnvironments availability, String exp, UserPushRequestSender sender) {

    return invite(matrix, email, platform, role, visibility, company, manager, licenses, locale, text, userRoles,
        casual, userAgent, sendMail, passportService, availability, exp, sender, false);
  }

  /**
   * Runs two transactions. The first only finds or creates the person through the passport service
   * and is committed by itself, so a created person remains even when the invite later fails. The
   * second writes PENDING membership, licenses, affinity and the invitation. Any exception aborts
   * and makes the method return false.
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment platform,
      Role role, Visibility visibility, String company, Person manager, Map<String, Set<License>> licenses,
      Locale locale, String text, Set<License> userRoles, int casual, String userAgent, boolean sendMail, DSPassportServicesREST passportService,
      AvailabilityEnvironments availability, String exp, UserPushRequestSender sender, boolean isTypeEMP) {

    logger.debug("Invite email {} on platform {} as {} by manager {} - isEMP {}", email, platform,
        role, manager, isTypeEMP);

    PCS pcs = new PCS("invite");

    try {

      matrix.beginTransactionReadWrite();

      Map<Person, Map<Attribute, String>> userDetails = getInvitedUser(matrix, passportService,
          email);

      matrix.commitWithCheck();
      pcs.lap("add-update-user");

      // Both checks return false. The first transaction has already been committed, so nothing is
      // left open to abort.
      if (userDetails == null || userDetails.isEmpty()) {
        logger.error("Invited user is null");
        return false;
      }

      // getInvitedUser returns a single-entry map, so its first key is the person.
      Person user = userDetails.keySet().iterator().next();
      if (user == null) { // invited user is null
        logger.error("Invited user is null");
        return false;
      }

      matrix.beginTransactionReadWrite();

      // A user already granted or pending is treated as success, with no new license, invitation
      // or mail.
      if (PersonUtil.isGrantedOrPending(matrix, user, platform)) {
        logger.debug("User {} is already granted on CE {}", user, platform);
        matrix.abort();
        return true;
      }

      pcs.lap("granted check");

      /* --- platform licenses certify -------- */
      pcs.lap("products to grant");

      // automatically add here prerequisites of the licenses given as
      // parameter
      Set<License> toGrant = new HashSet<>();
      Set<License> destLicenseSet;

      // destLicenseSet starts as the user's owned licenses and grows with each platform grant, so
      // the WU step below skips what the platform step has just added.
      if (userRoles != null && !userRoles.isEmpty()) {
        destLicenseSet = new HashSet<>(userRoles);
      } else {
        destLicenseSet = new HashSet<>();
      }

      UserRoleRepository repo = FactoryRepository.getInstance().getUserRoleRepository(matrix);

      // The loop only looks for the target platform's entry and stops after handling it.
      if (platform.isPlatform()) {

        for (Entry<String, Set<License>> entry : licenses.entrySet()) {

          String envName = entry.getKey();

          if (!envName.equals(platform.getName())) {
            continue;
          }

          Set<License> platformLicenses = entry.getValue();

          logger.debug("Grant on environment {} to user {} products [{}]", platform, user,
              LicenseUtil.dumpSet(platformLicenses));
          logger.debug("User {} already owns products [{}]", user, LicenseUtil.dumpSet(userRoles));

          Set<License> allLicenses = null;

          // EMP invitations grant exactly the requested licenses, without prerequisite or
          // availability handling.
          if (isTypeEMP) {

            allLicenses = new HashSet<>(platformLicenses);

          } else if (platform.isStaging()) {

            logger.debug("{} is a staging tenant with parent {}", platform.getName(),
                platform.getParent());

            // On a staging tenant, the user's licensed roles on the parent tenant are reused as
            // restricted licenses; setRestricted changes those role objects in place.
            Set<License> parentRoles = repo.getUserProducts(user.getName(), platform.getParent());
            logger.debug("get parent tenant licenses: {}", LicenseUtil.dumpSet(parentRoles));

            Set<License> parentLicenses = parentRoles.stream().filter(License::isLicensed)
                .map(parentRole -> {
                  parentRole.setRestricted(true);
                  return parentRole;
                }).collect(Collectors.toSet());

            if (!parentLicenses.isEmpty()) {
              Map<Product, Product> parentPrerequisites = new PackagingServices().prerequisite(matrix,
                  new ComputingEnvironment(platform.getParent()));
              pcs.lap("products");

              LicenseUtil.hydrate(parentLicenses, parentPrerequisites);

              Set<License> completedLicenses = new HashSet<>(parentLicenses);

              // Requested licenses the parent does not cover are added as licenses of the parent
              // with the requested casual value. Example: parent owns licensed ABC and the request
              // is {ABC, DEF}; the result is ABC restricted plus DEF tied to the parent.
              for (License license : platformLicenses) {
                if (!parentLicenses.contains(license)) {
                  logger.debug("use parent license for {}", license.getTrigram());
                  completedLicenses.add(new License(license.getTrigram(), platform.getParent(),
                      license.getCasual(), true));
                }
              }

              platformLicenses = completedLicenses;
            }

            // For staging, the parent licenses are passed so handlePrerequisitesToAdd can account
            // for them; the last argument is false.
            allLicenses = LicensesServices.handlePrerequisitesToAdd(platformLicenses, userRoles,
                parentLicenses, availability.get(platform.getName()), false);

          } else {

            allLicenses = LicensesServices.handlePrerequisitesToAdd(platformLicenses, userRoles,
                availability.get(platform.getName()));
          }

          logger.debug("Licenses to keep (wa) = {}",
              allLicenses.stream().map(License::getTrigram).collect(Collectors.toSet()));

          // Nothing left to grant after prerequisite handling fails the whole invite.
          if (allLicenses.isEmpty()) {
            logger.error("No Role to grant");
            matrix.abort();
            return false;
          }

          // PENDING membership is written with createLP false, since the licenses are granted
          // right below.
          grantPlatform(matrix, user, platform, role, State.PENDING, visibility, casual, userAgent,
              false);
          pcs.lap("grant");
          logger.debug("User {} invited to platform {}", user, platform);

          // add licenses to the set of licenses already owned by the
          // user
          destLicenseSet.addAll(allLicenses);

          for (License license : allLicenses) {

            logger.debug("Need to grant license {} to user {} on environment {}", license, user,
                platform);
            // Licenses the user already owns are skipped. New ones are granted and recorded in
            // toGrant, which later feeds active_roles and default_role.
            if (userRoles.contains(license)) {
              logger.debug("User {} already owns license {} on environment {}", user, license,
                  platform);
            } else {
              ProductServices.grantProduct(matrix, user, platform.getName(), license);
              toGrant.add(license);
              logger.debug("Product {} granted to user {} on environment {}", license, user,
                  platform);
            }
          }

          break;
        }

        // A business experience is granted only on platform targets and only when exp is not
        // empty.
        if (!exp.isEmpty()) {
          BusinessExperienceServices.grantBE(matrix, platform, Arrays.asList(user), exp);
          pcs.lap("grant-business-experience");
        }
      }

      /* ---- WU licenses certify ----------- */
      boolean hasWULicense = false;

      // InternalDS is taken out of the owned set before each WU computation, so
      // handlePrerequisitesToAdd does not treat it as already owned.
      License uxlic = new License("InternalDS", casual);

      // A staging tenant always visits its linked environment, even when the request names no
      // license for it.
      if (platform.isStaging() && !licenses.containsKey(platform.getLinkedEnvironment())) {
        licenses.put(platform.getLinkedEnvironment(), new HashSet<>());
      }

      for (Entry<String, Set<License>> entry : licenses.entrySet()) {

        Set<License> toInviteOnWU = entry.getValue();

        // An entry is handled when it has licenses or the target is staging, except the target
        // platform itself, which the platform step already covered. A WU target's own entry is
        // handled here.
        if ((toInviteOnWU != null && !toInviteOnWU.isEmpty() || platform.isStaging())
            && !(entry.getKey().equals(platform.getName()) && platform.isPlatform())) {

          String envName = entry.getKey();
          ComputingEnvironment environment = new ComputingEnvironment(envName);
          // fetch throws when the environment does not exist, and the outer catch turns that into
          // false.
          matrix.fetch(environment);

          logger.debug("Grant on environment {} to user {} products [{}]", environment, user,
              LicenseUtil.dumpSet(toInviteOnWU));
          logger.debug("User {} already owns products [{}]", user, LicenseUtil.dumpSet(destLicenseSet));

          if (destLicenseSet.contains(uxlic)) {
            destLicenseSet.remove(uxlic);
            logger.debug("Remove InternalDS from prerequisites");
          }

          Set<License> allLicenses;

          if (platform.isStaging()) {

            logger.debug("{} is a staging tenant with parent {}", platform.getName(),
                platform.getParent());
            ComputingEnvironment platformCE = new ComputingEnvironment(platform.getParent());
            Set<License> parentLicenses = new HashSet<>();

            // For staging, the parent platform's linked WU provides reusable restricted licenses,
            // in the same way as the platform step above.
            if (matrix.existsAndFetch(platformCE) && !platformCE.getLinkedEnvironment().isEmpty()) {
              Set<License> parentRoles = repo.getUserProducts(user.getName(),
                  platformCE.getLinkedEnvironment());
              logger.debug("get parent tenant licenses: {}", LicenseUtil.dumpSet(parentRoles));

              parentLicenses = parentRoles.stream().filter(License::isLicensed).map(parentRole -> {
                parentRole.setRestricted(true);
                return parentRole;
              }).collect(Collectors.toSet());

              // Nothing on the parent and nothing requested means there is nothing to grant on
              // this WU, so it is skipped.
              if (parentLicenses.isEmpty() && (toInviteOnWU == null || toInviteOnWU.isEmpty())) {
                logger.debug("No role WU to grant.");
                continue;
              } else if (!parentLicenses.isEmpty()) {

                Map<Product, Product> parentPrerequisites = new PackagingServices().prerequisite(matrix,
                    new ComputingEnvironment(platformCE.getLinkedEnvironment()));
                pcs.lap("products");

                LicenseUtil.hydrate(parentLicenses, parentPrerequisites);

                Set<License> completedLicenses = new HashSet<>(parentLicenses);

                for (License license : toInviteOnWU) {
                  if (!parentLicenses.contains(license)) {
                    logger.debug("use parent license for {}", license.getTrigram());
                    completedLicenses.add(new License(license.getTrigram(),
                        platformCE.getLinkedEnvironment(), license.getCasual(), true));
                  }
                }

                toInviteOnWU = completedLicenses;
              }
            }

            allLicenses = LicensesServices.handlePrerequisitesToAdd(toInviteOnWU, destLicenseSet,
                parentLicenses, availability.get(environment.getName()), platform.isWU());

          } else {

            allLicenses = LicensesServices.handlePrerequisitesToAdd(toInviteOnWU, destLicenseSet,
                availability.get(environment.getName()), platform.isWU());
          }

          logger.debug("Licenses to keep (wu) = {}",
              allLicenses.stream().map(License::getTrigram).collect(Collectors.toSet()));
          // An empty result fails the invite only for the target WU itself; other WU entries may
          // end up with nothing granted.
          if (allLicenses.isEmpty() && environment.getName().equals(platform.getName())) {
            logger.error("No Role to grant");
            matrix.abort();
            return false;
          }

          for (License license : allLicenses) {

            logger.debug("Need to grant license {} to user {}", license, user);
            if (destLicenseSet.contains(license)) {
              logger.debug("User {} already owns license {}", user, license);

            } else {
              ProductServices.grantProduct(matrix, user, environment.getName(), license);
              toGrant.add(license);
              logger.debug("Product {} granted to user {} on environment {}", license, user,
                  environment);

              // The membership step runs once per invite, on the first license granted on any WU;
              // hasWULicense stays true afterwards.
              if (!hasWULicense && environment.isWU()) {

                hasWULicense = true;

                // check the platform membership
                boolean platformGranted = false;
                // The WU membership state follows the user's platforms that link to it: ACTIVE if
                // a granted one does, PENDING if only a pending one does, ACTIVE if none does.
                // Example: a user pending on P1, which links to W1, and invited now gets W1 as
                // PENDING.
                Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil
                    .fetchGrantedPlatforms(matrix, user);
                for (Entry<String, ComputingEnvironment> platformEntry : platforms.entrySet()) {
                  platformGranted = platformGranted
                      || platformEntry.getValue().getLinkedEnvironment().equals(environment.getName());
                }
                boolean platformPending = false;
                if (!platformGranted) {
                  Map<String, ComputingEnvironment> pendingPlatforms = ComputingEnvironmentUtil
                      .fetchPendingPlatforms(matrix, user);
                  for (Entry<String, ComputingEnvironment> platformEntry : pendingPlatforms.entrySet()) {
                    platformPending = platformPending
                        || platformEntry.getValue().getLinkedEnvironment().equals(environment.getName());
                  }
                }
                grantWU(matrix, user, environment,
                    platformPending ? State.PENDING : State.ACTIVE);
              }
            }
          }

        } else {
          logger.debug("No role WU to grant or ce is platform -> continue");
        }
      }
      pcs.lap("products to grant done");

      // A WU target must have had at least one WU license granted, otherwise the invite fails.
      if (!hasWULicense && platform.isWU()) {
        logger.error("No Role to grant");
        matrix.abort();
        return false;
      }

      // affinity
      if (platform.isPlatform()) {

        Affinity affinity = AffinityUtil.fetch(matrix, user);

        if (company != null && !company.isEmpty()) {
          // The company is stored per platform under company_<platform name>; the push data and
          // later consumption read that key.
          affinity.setAffinity("company_" + platform.getName(), company);
          pcs.lap("company");
        }

        // active licenses
        Set<String> editableRoles = Util.csvToSet(affinity.getAffinity("active_roles"));
        // active_roles gains the first platform license, Operator, and every newly granted
        // trigram.
        editableRoles.add(ProductUtil.firstPlatformLicense());
        editableRoles.add("Operator");
        editableRoles.addAll(toGrant.stream().map(License::getTrigram).collect(Collectors.toSet()));
        affinity.setAffinity("active_roles", Util.dump(editableRoles));

        // default role with SW license
        Set<String> solidWorksLic = ProductUtil.solidWorksLicenses();
        // Each granted license listed in solidWorksLicenses overwrites default_role, so with
        // several of them the HashSet's iteration order decides which one stays.
        for (License roleGranted : toGrant) {
          if (solidWorksLic.contains(roleGranted.getTrigram())) {
            affinity.setAffinity("default_role", roleGranted.getTrigram());
          }
        }

        // AffinityUtil.update runs only in the else branch. With no default role, the fetched
        // affinity is not written here and setDefaultRole is called with the granted set.
        String defaultRole = affinity.getAffinity("default_role");
        if (defaultRole == null || defaultRole.isEmpty()) {
          logger.debug("set default role to top-level role");

          PersonServices.setDefaultRole(matrix, user, toGrant);

        } else {
          AffinityUtil.update(matrix, affinity);
        }

        // create invitation object (if not already done)
        Invitation invitationMail = createInvitation(matrix, manager, user, platform, text,
            locale != null ? locale.toString() : "");
        pcs.lap("invitation");

        if (invitationMail == null) {
          logger.error("Impossible to fetch or create invitation for email {} by manager {} on "
              + "platform {}", user.getEmailAddress(), manager, platform);
          matrix.abort();
          return false;
        }

        // A caller-supplied sender already holds push data with an entry under this user's name,
        // which receives the platform roles; its result later decides the return value.
        boolean overrideSender = sender != null;
        if (sender == null) {

          // The transaction commits before the push data is built, so the pending membership,
          // licenses and invitation are persisted whatever the push does.
          matrix.commit();
          pcs.lap("commit");
          logger.debug("Transaction committed for email {}", email);

          PushData pushData = new PushData(platform.getName());
          PushDataUser pushUser = new PushDataUser(matrix, user, platform.getName(), true);
          if (licenses.containsKey(platform.getName()) && licenses.get(platform.getName()) != null
              && !licenses.get(platform.getName()).isEmpty()) {
            pushUser.addRoles(user.getName(), platform, licenses.get(platform.getName()));
            pcs.lap("synchronizable");
          }

          // The pending user is pushed inactive with state 0; role 1 marks ADMIN and 0 anything
          // else.
          pushUser.setActive(0);
          pushUser.setState(0);
          pushUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(user, userDetails.values().iterator().next());
          pushUser.setRole(role == Role.ADMIN ? 1 : 0);
          pushUser.setStatus(visibility.toString().toLowerCase());
          if (company != null && !company.isEmpty()) {
            pushUser.setCompany(company);
          }
          pushUser.setLocation(userAgent);
          pushData.add(pushUser);

          sender = new UserPushRequestSender(matrix, pushData, null);

        } else {

          if (licenses.containsKey(platform.getName()) && licenses.get(platform.getName()) != null
              && !licenses.get(platform.getName()).isEmpty()) {
            sender.getData().get().get(user.getName()).addRoles(user.getName(), platform,
                licenses.get(platform.getName()));
            pcs.lap("synchronizable");
          }

          matrix.commit();
          pcs.lap("commit");
          logger.debug("Transaction committed for email {}", email);
        }

        pcs.lap("prepare-synchro");

        boolean mailSent = true;

        // When another push holds the user, the mail is still sent and true is returned, but no
        // push takes place.
        if (!PushUtil.canPush(matrix, user.getName(), platform.getName())) {

          logger.warn("User {} is locked by another push request on platform {}", user, platform);

          if (sendMail) {
            // send the mail despite synchro not well done to
            // platform
            sendInvitation(matrix, new Locale(invitationMail.getLanguage()), manager, user,
                platform, invitationMail, invitationMail.getText(), casual);
            pcs.lap("sent");
            logger.debug("Invitation successfully created and sent");

          }

        } else {

          logger.debug("User {} is ready for push request", user);
          logger.debug("Begin PUSH");
          // The push is synchronous: start, then join before the mail goes out.
          sender.start();
          sender.join();
          logger.debug("Done PUSH");

          if (sendMail) {
            sendInvitation(matrix, new Locale(invitationMail.getLanguage()), manager, user,
                platform, invitationMail, invitationMail.getText(), casual);
            pcs.lap("sent");
            logger.debug("Invitation successfully created and sent");
          }

          // Only a caller-supplied sender's result can turn the return into false; with its own
          // sender the method returns true.
          if (overrideSender) {

            logger.debug("Checking callback result on platform {} for user {}", platform,
                user.getName());

            RESULT res = sender.getResult().get(user.getName());
            if (res == RESULT.SUCCESS) {
              logger.debug("User {} is OK on platform {}", platform, user.getName());
            } else {
              logger.warn("User {} synchro is KO on platform {} -> {}", platform, user.getName(),
                  res);
              mailSent = false;
            }
          }
        }

        pcs.lap("synchro-start").log();
        return mailSent;
      }

      // WU targets end here: no invitation object, mail or push is made for them.
      matrix.commit();
      pcs.lap("commit").log();
      logger.debug("Transaction committed for email {}", email);

      return true;

    } catch (Exception e) {

      logger.error("Exception while inviting email {} on platform {}", email, platform);
      logger.error("Exception during invitation", e);

      // abortNoException keeps a failing abort from hiding the original error; the method then
      // returns false.
      matrix.abortNoException();

      return false;
    }

  }

  /**
   * Invite the user by email to replace the manager on the given platform.
   *
   * @param matrix the matrix
   * @param email the email
   * @param replacer the replacer
   * @param platform the platform
   * @param company the company
   * @param manager the manager
   * @param locale the locale
   * @param text the text
   * @return false if errors occurred, true otherwise
   */
  public static boolean replaceMe(Matrix matrix, String email, Person replacer, ComputingEnvironment platform,
      String company, Person manager, Locale locale, String text) {

    logger.debug("Replace manager {} by email {} on platform {}", manager, email, platform);
    PCS pcs = new PCS("replace-me");

    try {

      // Everything here, including person creation by getInvitedUser, runs in this one transaction
      // and is committed only at the end.
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");
      DSPassportServicesREST passportService = new DSPassportServicesREST(matrix, platform);
      Map<Person, Map<Attribute, String>> userDetails = getInvitedUser(matrix, passportService,
          email);

      if (userDetails == null || userDetails.isEmpty()) {
        logger.error("Invited user is null");
        return false;
      }

      Person user = userDetails.keySet().iterator().next();

      if (user == null) { // invited user is null

        logger.error("Invited user is null");

        matrix.abort();

        return false;
      }

      // Affinity
      if (company != null && !company.isEmpty()) {
        // The company is stored only when given, under the same per-platform key that invite uses.
        Affinity affinity = AffinityUtil.fetch(matrix, user);
        affinity.setAffinity("company_" + platform.getName(), company);
        AffinityUtil.update(matrix, affinity);
        pcs.lap("company");
      }

      // create invitation object (if not already done)
      Invitation invitationMail = createInvitation(matrix, manager, user, platform, text,
          locale != null ? locale.toString() : "", true);
      pcs.lap("invitation");

      if (invitationMail == null) {
        logger.error("Impossible to fetch or create invitation for email {} by manager {} on "
            + "platform {}", user.getEmailAddress(), manager, platform);
        matrix.abort();
        return false;
      }

      // Casual 0 is passed to the mail, and the language stored on the invitation picks its
      // locale.
      sendInvitation(matrix, new Locale(invitationMail.getLanguage()), manager, user, platform,
          invitationMail, invitationMail.getText(), 0);
      pcs.lap("sent");
      logger.debug("Invitation successfully created and sent");

      matrix.commit();
      pcs.lap("commit").log();
      logger.debug("Transaction committed for email {}", email);
      return true;
    } catch (Exception e) {

      logger.error("Exception while inviting email {} on platform {}", email, platform);
      logger.error("Exception during invitation", e);

      matrix.abortNoException();

      return false;
    }
  }

  /**
   * Consume an invitation.
   * 
   * <p>
   * Invitations are consumed in 3DCompass (local services) in the first place. If everything is ok,
   * then the user is pushed to MyApps(remote services). At the end, invitation is marked as
   * consumed only if the push to services succeeded.
   * </p>
   *
   * @param matrix the matrix
   * @param invitation the invitation
   * @param userID the unique user id from DSPassport
   * @param casUserInfos the cas user infos
   * @return 0 on success, 1 if a push request is running for the user, 2 on error, 3 if the
   *         platform license is not available, 4 if there is no product to synchronize, 5 if the
   *         push to services or the final commit failed
   * @throws Exception the exception
   */
  public static int consumeInvitation(Matrix matrix, Invitation invitation, String userID, Map<Attribute, String> casUserInfos) throws Exception {

    PCS pcs = new PCS("consume invitation");
    logger.debug("consume invitation {}", invitation);

    // Checked before any transaction starts, so there is nothing to abort.
    if (userID == null || userID.isEmpty()) {
      logger.error("Consume invitation: userid is required");
      return 2;

    }

    // Consumption needs its own transaction from the start, so an open one is committed first.
    if (matrix.isTransactionActive()) {
      logger.trace("Matrix transaction must NOT be active when starting invitation consumption");
      matrix.commitWithCheck();
    }

    matrix.beginTransactionReadWrite();
    pcs.lap("transaction");
    try {

      /* ---- platform ---- */
      String platformName = invitation.getAction();
      ComputingEnvironment platform = new ComputingEnvironment(platformName);
      if (!matrix.existsAndFetch(platform)) {

        logger.error("Unable to find platform {} for invitation\n{}", platformName,
            invitation.dump());
        matrix.abort();
        return 2;
      }

      pcs.lap("platform");
      logger.debug("Fetched platform {}", platform);

      /* ---- check invitation consumed ---- */
      if (invitation.isConsumed()) {

        logger.debug("Invitation has already been consumed by user {}", invitation.getConsumer());

        if (invitation.getConsumer().equals(userID)) {
          logger.debug("Invitation has already been consumed by the same user, proceed");
          matrix.abort();
          return 0;
        } else {
          logger.error("Invitation has already been consumed by {} but user {} tries to consume"
              + " this invitation", invitation.getConsumer(), userID);
          matrix.abort();
          return 2;
        }
      }
      logger.debug("Invitation has not been consumed yet");

      // check email
      String email = PersonServices.getEmailFromPassportWithGoodCase(matrix, casUserInfos);

      if (!FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
        if (!invitation.getEmail().equalsIgnoreCase(email)) {

          logger.error("Email from invitation is '{}' and email from DSPassport is '{}'",
              invitation.getEmail(), email);
          matrix.abort();
          return 2;
        }
        logger.debug("Email from invitation ({}) and email fetched from DSPassport ({}) match "
            + "(ignore case)", invitation.getEmail(), email);
      }

      /* ---- user ---- */
      Person user = null;

      // Mirrors createInvitation: lookup by name with UUIDs activated, otherwise by email within
      // the platform.
      if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
        user = PersonUtil.fetch(matrix, invitation.getEmail());
      } else {
        user = PersonServices.fetchByEmailAndByPlatform(matrix, invitation.getEmail(), platform);
      }

      if (user == null) { // user not found
        logger.error("Unable to find user having email {} for invitation\n{}",
            invitation.getEmail(), invitation.dump());
        matrix.abort();
        return 2;
      }

      pcs.lap("user");
      logger.debug("Fetched user {}\n{}", user, user.dump());

      /* --- relation -------------- */

      HasMembers relation = new HasMembers(platform, user);
      // These five attributes are what the checks, the push data and the callback data below read.
      List<String> attributes = new ArrayList<>();
      attributes.add("CEnv User Role");
      attributes.add("CEnv User State");
      attributes.add("User Location");
      attributes.add("CEnv User Visibility");
      attributes.add("User Casual");

      try {

        matrix.fetchHasMembersAttributes(relation, attributes);

      } catch (MQLException e) {

        logger.error(e.getMessage());
        matrix.abort();
        return 2;
      }

      logger.debug("Fetched relation {}\n{}", relation, relation.dump());

      pcs.lap("relation");

      /* --- isPending ? ------ */

      if (!relation.isPending() || !(relation.isAdmin() || relation.isMember())) {

        logger.error("User {} is not pending on platform {}", user, platform);
        matrix.abort();
        return 2;
      }

      pcs.lap("pending");
      logger.debug("User {} is pending on platform {} as expected", user, platform);

      boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());

      // If user has an other uid than the email
      UserRoleRepository userRoleRepository = FactoryRepository.getInstance()
          .getUserRoleRepository(matrix);
      // In the cloud, when the person's name already equals the passport id, the user-role entries
      // stored under the email address are updated to that id.
      if (isCloud && user.getName().equals(userID)) {

        Set<License> lics = UserRoleUtil.getUserProducts(matrix, user.getEmailAddress(), platformName);
        userRoleRepository.updateUserRole(user.getEmailAddress(), userID, platformName, lics);
      }

      /* --- product -------------- */
      // get all products
      Set<License> products = UserRoleUtil.getUserProducts(matrix, user.getName(), platformName);
      logger.debug("Here are the license to consume the invitation for the user {}", user.getName());

      PackagingServices packaging = new PackagingServices();
      LicenseUtil.hydrate(products, packaging.prerequisite());
      pcs.lap("products");

      logger.debug("User {} owns products [{}] on platform {}", user,
          LicenseUtil.dumpSet(products), platform);

      CrossCompanyServices crossCompanyService = new CrossCompanyServices(matrix);
      Set<PushData> toSync = new HashSet<>();

      if (isCloud) {
        /* --- license ---------------- */

        // check availability
        Set<UserRole> roles = new HashSet<>();

        // fetch the userRoles for CORPORATE
        if (platform.isCrossCompany()) {

          Set<String> coporate = new HashSet<>();
          coporate.add(user.getName());

          // For cross-company platforms, the user's cross-company roles are fetched across
          // environments and then filtered to this platform; the full list goes to
          // handleCrossCompany.
          List<UserRole> userRoles = userRoleRepository.getUserRoles(coporate, null,
              userRoleRepository.getCrossCompanyRoles());
          pcs.lap("get-user-roles");

          roles = userRoles.stream()
              .filter(userRole -> userRole.getComputingEnvironment().equals(platformName))
              .collect(Collectors.toSet());
          pcs.lap("user-roles-filter");

          Optional<UserRole> lvnxRoleOpt = roles.stream()
              .filter(r -> r.getRoleID().equals(ProductUtil.firstPlatformLicense()))
              .findFirst();

          if (lvnxRoleOpt.isPresent()) {

            UserRole lvnxRole = lvnxRoleOpt.get();

            if (lvnxRole != null) {
              // Cross-company access is handled when the first platform license role is licensed
              // and unrestricted, or not licensed at all. The collected push data is sent near the
              // end of consumption.
              if (lvnxRole.isLicensed() && !lvnxRole.isRestricted() || !lvnxRole.isLicensed()) {
                crossCompanyService.handleCrossCompany(matrix, user, userRoles, toSync);
                pcs.lap("handle-cross-company");
              }
            }
          }
        } else {

          roles = crossCompanyService.getUserRoleRepository().getUserRolesOnTenant(platform.getName(), user.getName(),
              crossCompanyService.getUserRoleRepository().getCrossCompanyRoles());
          pcs.lap("get-user-roles");
        }

        Set<String> lvnx = ProductUtil.platformLicenseSet();

        // get availability
        AvailabilityEnvironment availAbilityEnvironment = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, platformName,
            roles.stream()
                .map(role -> {
                  License license = new License(role.getRoleID(), role.getOnlineinstance(), new Integer(role.getCasualhour()).intValue(),
                      true, role.isLicensed(), role.isRestricted());
                  license.hydrate(packaging.prerequisite());
                  return license;
                }).collect(Collectors.toSet()));

        // only the first licensed platform role is checked
        for (UserRole aRole : roles) {

          if (lvnx.contains(aRole.getRoleID()) && aRole.isLicensed()
              && aRole.getComputingEnvironment().equals(aRole.getOnlineinstance())) {

            License roleWithOnlineInstanceAndCasual = new License(aRole.getRoleID(), aRole.getOnlineinstance(),
                new Integer(aRole.getCasualhour()).intValue(), true, aRole.isLicensed(), aRole.isRestricted());

            boolean isAvailable = AvailabilityServices.isLicenseAvailableByUserAndByPlatform(matrix, roleWithOnlineInstanceAndCasual, user.getName(),
                platformName, availAbilityEnvironment.get(roleWithOnlineInstanceAndCasual));
            if (!isAvailable) {

              matrix.abort();
              return 3;
            }

            break;
          }
        }
      } else {
        /* --- license ---------------- */

        // check availability
        // We only make the check for the LVNX license
        License onlinexLicense = null;
        Set<String> lvnx = ProductUtil.platformLicenseSet();
        Availability availability = null;
        // On premise, the first owned platform license decides: available ends the loop,
        // unavailable returns 3. Products that are not platform licenses are skipped.
        for (License aRole : products) {
          if (lvnx.contains(aRole.getTrigram())) {
            onlinexLicense = aRole;
          } else {
            continue;
          }

          availability = AvailabilityServices.availability(matrix, platformName, onlinexLicense);
          boolean isAvailable = AvailabilityServices.isLicenseAvailableByUserAndByPlatform(matrix,
              onlinexLicense, user.getName(), platformName, availability);
          if (isAvailable) {
            break;
          } else {
            matrix.abort();
            return 3;
          }
        }
      }

      // on PMP pushed platforms all products are synchronized
      boolean pmpPushed = BusinessMngtServices.isPMPPushedPlatform(matrix, platform.getName());
      Set<License> synchronizable = products;
      // On PMP-pushed platforms every product is synchronized; otherwise
      // UserRoleServices.synchronizable narrows the set, and an empty result returns 4.
      if (!pmpPushed) {
        synchronizable = UserRoleServices.synchronizable(matrix, products, platform, user.getName());
      }
      pcs.lap("synchronizable");

      logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(synchronizable));
      if (synchronizable.isEmpty()) {
        logger.debug("No product to synchronize -> abort");
        matrix.abort();
        return 4;
      }

      /* ---- update --------------- */

      boolean commitRequired = false;

      // A person whose name differs from the passport id is renamed to it, together with the
      // passport login.
      if (!user.getName().equals(userID)) {

        PersonUtil.updateName(matrix, platform.getName(), user, userID,
            PassportServices.getPassportLogin(matrix, casUserInfos));

        pcs.lap("name");

        commitRequired = true;
      }
      // Missing names are filled from the passport attributes, together with email, UID and, when
      // non-empty, country and city.
      if (user.getLastName().isEmpty() || user.getFirstName().isEmpty()) {
        user.setFirstName(casUserInfos.get(Attribute.firstname));
        user.setLastName(casUserInfos.get(Attribute.lastname));
        user.setEmailAddress(email);
        if (casUserInfos.get(Attribute.country) != null && !casUserInfos.get(Attribute.country).isEmpty()) {
          user.setCountry(casUserInfos.get(Attribute.country));
        }
        if (casUserInfos.get(Attribute.city) != null && !casUserInfos.get(Attribute.city).isEmpty()) {
          user.setCity(casUserInfos.get(Attribute.city));
        }
        user.setUID(PassportServices.getPassportLogin(matrix, casUserInfos));
        commitRequired = true;
      }

      // The person is written only when renamed or completed.
      if (commitRequired) {
        matrix.update(user);
      }
      pcs.lap("update");
      logger.debug("Person {} updated\n{}", user, user.dump());
      Affinity affinity = AffinityUtil.fetch(matrix, user);
      PersonServices.updateLastModified(matrix, affinity);
      pcs.lap("update-updateLastModified");

      PersonUtil.updateStartupLastModified(matrix, user.getName());
      pcs.lap("update-updateStartupLastModified");

      // check company
      String company = affinity.getAffinity("company_" + platform.getName());

      /* ---- push ----------------- */

      // create data
      PushData pushData = new PushData(platform.getName());
      // The push marks the user active with state 1, carries the synchronizable licenses and
      // custom roles, and is forced.
      PushDataUser pu = new PushDataUser(matrix, user, platform.getName());

      pu.setLoginAndUIDAndEmailAndFirstNameAndLastName(user, casUserInfos);
      pu.setActive(1);
      pu.setState(1);
      pu.addLicense(synchronizable);

      // role
      pu.setRole(relation.isAdmin() ? 1 : 0);

      // visibility
      pu.setStatus(relation.getVisibility().toString().toLowerCase());
      pu.setLocation(relation.getLocation());

      pu.setForce(true);

      // company (optional)
      if (company != null && !company.isEmpty()) {
        pu.setCompany(company);
      }

      pu.setUserInformation(casUserInfos);
      // Add custom roles
      Set<License> customRoles = products.stream()
          .filter(l -> ProductUtil.isCustomRole(l.getTrigram()))
          .collect(Collectors.toSet());

      logger.debug("Custom roles to synchronize are [{}]", LicenseUtil.dumpSet(customRoles));
      if (!customRoles.isEmpty()) {
        pu.addCustomRoles(customRoles);
      }
      pushData.add(pu);

      // prepare callback data
      PushCallbackData callbackData = new PushCallbackData(platform.getName());
      PushCallbackDataUser cbdu = new PushCallbackDataUser(user);

      cbdu.setMembership();
      cbdu.setState(State.ACTIVE);
      cbdu.setRole(relation.getRole());
      cbdu.setVisibility(relation.getVisibility());
      cbdu.setCasual(relation.getCasual());
      callbackData.add(cbdu);

      // Data must be committed before the push. A failed commit returns 2, and the invitation
      // stays unconsumed.
      if (!matrix.commitWithCheck()) {
        logger.error("Unable to commit transaction before starting user push in invitation"
            + " consumption");
        return 2;
      }

      pcs.lap("commit");
      UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData, callbackData);
      pcs.lap("prepare");

      // A locked user returns 1; the committed changes stay and the invitation is still
      // unconsumed, so consumption can be retried.
      if (!PushUtil.canPush(matrix, user.getName(), platform.getName())) {

        logger.warn("User {} is locked by another push request on platform {}", user, platform);
        return 1;
      }

      pcs.lap("can push");
      logger.debug("User {} is ready for push request", user);
      logger.debug("Begin PUSH");
      sender.start();
      sender.join();
      pcs.lap("push");
      logger.debug("Done PUSH");

      // check result
      RESULT result = sender.getResult().get(user.getName());

      // Any result other than SUCCESS returns 5 before the invitation is marked consumed.
      if (result == RESULT.SUCCESS) {

        logger.debug("User has been pushed successfully to services");

      } else {

        logger.error("Unable to push user {} to services ({})", user, result);
        return 5;
      }

      /* ---- finish -------------------------------------------------- */

      logger.debug("Finish invitation consumption");

      // refresh compassid
      PersonServices.refreshCompassID(matrix, user);
      pcs.lap("compass-refresh");
      PersonServices.updateLastModified(matrix, user);

      // After the push, a new transaction marks the invitation consumed; the compass id and
      // last-modified refreshes just above run before it begins.
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      invitation.setConsumer(user.getName());
      invitation.setConsumed(true);
      matrix.update(invitation);
      pcs.lap("consume");
      logger.debug("Invitation {} updated\n{}", invitation, invitation.dump());

      // An invitation without a language sends the mail in English.
      Locale locale = Locale.ENGLISH;
      if (!invitation.getLanguage().isEmpty()) {
        locale = new Locale(invitation.getLanguage());
      }

      // send grant platform email
      if (!pmpPushed && !products.contains(new License("MPU"))) {
        sendGrantPlatform(matrix, locale, user, platform, relation.getCasual());
        pcs.lap("mail");
        logger.debug("Grant platform email sent to user {} ({}) for platform {}", user,
            user.getEmailAddress(), platform);
      }

      // Cross-company push data collected during the availability step is sent now, after the main
      // push has succeeded.
      crossCompanyService.synchronizeServices(matrix, user, toSync);

      logger.trace("isCloud --> {}", isCloud);
      if (isCloud) {

        // In the cloud, a guest link to the platform is removed once the user is a consumed
        // member.
        IsGuest relationIsGuest = new IsGuest(platform, user);
        logger.trace("Is Guest exists? --> {}", matrix.exists(relationIsGuest));
        if (matrix.exists(relationIsGuest)) {
          logger.debug("Is Guest Relationship exist --> CE : {}, User : {}", relationIsGuest.getFrom(),
              relationIsGuest.getTo());
          matrix.disconnect(relationIsGuest);
          logger.trace("Remove of isGuest relation : ok");
        }
      }

      // A failed final commit returns 5, even though the push has already succeeded.
      if (!matrix.commitWithCheck()) {
        logger.error("Unable to commit transaction to finish invitation consumption");
        return 5;
      }

      pcs.lap("commit").log();

      logger.debug("Invitation {} successfully consumed by user {}", invitation, user);
      return 0;

    } catch (Exception e) {

      // Any exception rolls back an open transaction and is rethrown to the caller.
      matrix.abortIfActive();
      throw e;
    }
  }

  /**
   * Consume replacement.
   *
   * @param matrix the matrix
   * @param invitation the invitation
   * @param userAttributes the user attributes
   * @return 0 on success, 1 if another push request is pending, 2 on error
   * @throws Exception the exception
   */
  public static int consumeReplacement(Matrix matrix, Invitation invitation, Map<Attribute, String> userAttributes) throws Exception {

    PCS pcs = new PCS("consume replacement");

    // The checks and the consumer update share one transaction; every failure aborts it and
    // returns 2.
    matrix.beginTransactionReadWrite();
    pcs.lap("transaction");

    /* --- platform -------- */
    String platformName = invitation.getAction();
    ComputingEnvironment platform = new ComputingEnvironment(platformName);

    if (!matrix.existsAndFetch(platform)) {

      logger.error("ComputingEnvironment {} does not exist", platform);
      matrix.abortIfActive();
      return 2;
    }

    pcs.lap("fetch-env");

    /* --- consumer ----------------------------------------- */
    Person consumer = PersonServices.fetchByEmailAndByPlatform(matrix, invitation.getEmail(),
        platform);

    pcs.lap("fetch-by-email");

    if (consumer == null) {
      logger.error("Consumer must not be null");
      matrix.abortIfActive();
      return 2;
    }

    // user is already on the platform, no-need of an invite anymore
    if (PersonUtil.isGrantedOrPending(matrix, consumer, platform)) {
      logger.error("User {} is already on the platform {}", consumer, platform);
      matrix.abortIfActive();
      return 2;
    }

    logger.debug("Consumer {} is not on the platform {}", consumer, platform);

    /* --- manager ----------------------------------------- */
    Person manager = BusinessObjectFactory.getInstance().getPerson(invitation.getManager());

    if (!matrix.existsAndFetch(manager)) {

      logger.error("Manager {} does not exist", manager);
      matrix.abortIfActive();
      return 2;
    }

    pcs.lap("fetch-manager");

    /* --- relation: manager granted ------------------------ */
    HasMembers relation = new HasMembers(platform, manager);
    if (!matrix.exists(relation)) {

      logger.error("Manager {} is not granted on {}", manager, platform);
      matrix.abortIfActive();
      return 2;
    }

    matrix.fetch(relation);
    pcs.lap("fetch-relation");

    // Only a manager with casual 0 can be replaced.
    if (relation.getCasual() != 0) {

      logger.error("User {} is casual on platform {}", manager, platform);
      matrix.abortIfActive();
      return 2;
    }

    logger.debug("Manager is full");

    /* --- dsls: manager is full and can replace ------------ */
    DSLSInfosUser autoloadDS = DSLSApi.user(matrix, platform.getName(), manager.getLogin(matrix));
    pcs.lap("dsls");
    for (Entry<License, DSLSLicenseUsage> entry : autoloadDS.map().entrySet()) {

      if (!PersonServices.isReleasable(matrix, entry.getValue().getGrant(), manager.getLogin(matrix),
          platform.getName(), entry.getKey().getTrigram(), true)) {

        logger.error("User {} should not have locked license", manager);
        matrix.abortIfActive();
        return 2;
      }
    }

    /* --- crosscompany : check no crosscompany ----------------- */
    UserRoleRepository userRoleRepository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
    Set<UserRole> userRolesTenant = userRoleRepository.getUserRolesOnTenant(platform.getName(), manager.getName(), null);
    logger.debug("licenses size : {}", userRolesTenant.size());

    // A cross-company role blocks the replacement unless it is both licensed and restricted.
    for (UserRole userRole : userRolesTenant) {

      logger.debug("license : {}", userRole.getRoleID());
      if (UserRoleServices.isCrossCompany(userRole.getRoleID())) {

        if (!userRole.isLicensed() || !userRole.isRestricted()) {
          logger.error("User {} has crossCompany license", manager);
          matrix.abortIfActive();
          return 2;
        }
      }
    }

    /* --- update consumer -------------------------------------- */
    String id = PassportServices.getPassportId(matrix, userAttributes);

    // A consumer not yet named by the passport id is renamed and gets names and email from the
    // passport attributes.
    if (!consumer.getName().equals(id)) {

      consumer.setFirstName(userAttributes.get(Attribute.firstname));
      consumer.setLastName(userAttributes.get(Attribute.lastname));
      consumer.setEmailAddress(PersonServices.getEmailFromPassportWithGoodCase(matrix, userAttributes));
      PersonUtil.updateName(matrix, platform.getName(), consumer, id,
          PassportServices.getPassportLogin(matrix, userAttributes));

      pcs.lap("name");
      matrix.update(consumer);
      pcs.lap("update-consumer");
      logger.debug("Person {} updated\n{}", consumer, consumer.dump());
    }

    /* --- fetch manager products ------------------------------ */
    Set<License> managerProducts = UserRoleUtil.getUserProducts(matrix, manager.getName(), platform.getName());
    Locale locale = Locale.ENGLISH;
    if (!invitation.getLanguage().isEmpty()) {
      locale = new Locale(invitation.getLanguage());
    }

    Map<Product, Product> licenses = new PackagingServices().prerequisite();

    ProductServices.hydrateNLSTitles(licenses.values(), locale);
    LicenseUtil.hydrate(managerProducts, licenses);

    pcs.lap("fetch-products");

    /* --- commit --------------------------------------------------- */
    if (!matrix.commitWithCheck()) {
      logger.error("Unable to commit transaction to update consumer");
      return 2;
    }
    pcs.lap("commit").log();

    /* --- sync to services (synchronous push) ------------------------ */
    int result = synchronizeServicesReplaceMe(matrix, consumer, platform, managerProducts, userAttributes);

    /* --- finish ------------------------------------------------- */
    if (result == 0) {

      logger.debug("Finish invitation consumption");

      // The consumer's grant, the invitation consumption and the manager's ungrant share this
      // transaction, which is committed only after the manager's push succeeds.
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // grant consumer
      setMembership(matrix, platform, consumer, relation.getRole(), State.ACTIVE, relation.getVisibility(), 0, relation.getLocation());

      if (logger.isDebugEnabled()) {
        for (License role : managerProducts) {

          logger.debug("license to grant {} on {}", role, platform);
        }
      }

      Affinity affinity = AffinityUtil.fetch(matrix, consumer);
      Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));
      pcs.lap("fetch-affinity");

      // Each manager product is granted to the consumer and its trigram added to active_roles;
      // default_role is then forced to the first platform license.
      for (License role : managerProducts) {

        ProductServices.grantProduct(matrix, consumer, platform.getName(), role);
        activeRoles.add(role.getTrigram());

        logger.debug("Product {} granted to user {} on environment {}", role, consumer, platform);
      }

      pcs.lap("granted-products");

      PersonServices.refreshCompassID(matrix, affinity, false);
      PersonServices.updateLastModified(matrix, affinity, false);
      pcs.lap("refresh-compass-lastmodified");

      PersonUtil.updateStartupLastModified(matrix, consumer.getName());
      pcs.lap("updateStartupLastModified");

      affinity.setAffinity("active_roles", Util.dump(activeRoles));
      affinity.setAffinity("default_role", ProductUtil.firstPlatformLicense());
      AffinityUtil.update(matrix, affinity);

      pcs.lap("update-affinity");

      // mark invitation as consumed only if everything went right
      invitation.setConsumer(consumer.getName());
      invitation.setConsumed(true);
      matrix.update(invitation);
      pcs.lap("consume");
      logger.debug("Invitation {} updated\n{}", invitation, invitation.dump());

      logger.debug("Invitation {} successfully consumed by user {}", invitation, consumer);
      logger.debug("Invitation consumption success for {}", id);

      // Ungrant manager, then push to services
      logger.debug("Ungrant {} from platform {} synchronize MyApps before services", manager,
          platform);
      // The manager is ungranted with removeFromWU false, leaving the WU membership as it is; the
      // returned status is not used.
      ungrantPlatform(matrix, manager, manager.getName(), platform, null, false);

      pcs.lap("delete-manager");
      logger.debug("Delete manager");

      // The manager is pushed inactive with state 3 and no callback data.
      PushData pushData2 = new PushData(platform.getName());
      PushDataUser pu2 = new PushDataUser(matrix, manager, platform.getName());
      pu2.setActive(0);
      pu2.setState(3);
      pu2.setLoginAndUIDAndEmailAndFirstNameAndLastName(manager, userAttributes);

      pushData2.add(pu2);
      UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData2, null);
      pcs.lap("prepare");

      // The push runs before this transaction commits. Only SUCCESS leads to the commit; any other
      // result aborts and undoes the consumer grant, the consumption and the manager's ungrant.
      sender.start();
      sender.join();

      pcs.lap("synchro");

      // check result
      RESULT pushResult = sender.getResult().get(manager.getName());

      if (pushResult == RESULT.SUCCESS) {

        logger.debug("User has been pushed successfully to services");

        if (!matrix.commitWithCheck()) {
          logger.error("Unable to commit transaction to finish ungrant manager");
          return 2;
        }
        pcs.lap("commit").log();
        // switch licenses through dsls api
        try {

          // Licenses are transferred after the commit, so a DSLSException here returns 2 with the
          // membership changes already stored.
          DSLSApi.transferLicenses(matrix, manager.getLogin(matrix), consumer.getLogin(matrix),
              platform.getName(), "");

          pcs.lap("switch-dsls-licenses");
          logger.debug("switch dsls licenses (API)");

          // send emails
          sendUngrantPlatform(matrix,
              InvitationUtil.getLocaleFromConsumedInvitation(matrix, manager, platform), manager,
              platform);
          pcs.lap("send");
          logger.debug("Ungrant platform email sent");

          // The manager's mail uses the locale from the manager's consumed invitation; the
          // consumer's uses the replacement invitation's language.
          sendGrantPlatform(matrix, locale, consumer, platform, relation.getCasual());
          pcs.lap("mail");
          logger.debug("Grant platform email sent to user {} ({}) for platform {}", consumer,
              consumer.getEmailAddress(), platform);
          pcs.lap("replacement");
          return 0;

        } catch (DSLSException e) {
          logger.error("Exception switch dsls licenses (API): {}", e.getMessage());
          matrix.abortIfActive();
          return 2;
        }

      } else {
        logger.error("Unable to push user {} to services ({})", manager, result);
        matrix.abortIfActive();
        return 2;
      }

    } else if (result == 1) { // locked

      // A locked consumer returns 1 so the caller can retry; nothing of the second phase has
      // started yet.
      logger.warn("Another push request is pending for user {}", id);
      matrix.abortIfActive();
      return 1;
    }

    logger.error("Invitation consumption failed for {}", id);
    matrix.abortIfActive();

    return 2;
  }

  /**
   * Synchronize services replace me.
   *
   * @param matrix the matrix
   * @param consumer the consumer
   * @param platform the platform
   * @param roles the roles
   * @param userAttributes the user attributes
   * @return 0 on success, 1 if the user is locked by another push request, 2 otherwise
   * @throws Exception the exception
   */
  public static int synchronizeServicesReplaceMe(Matrix matrix, Person consumer,
      ComputingEnvironment platform, Set<License> roles, Map<Attribute, String> userAttributes) throws Exception {

    PCS pcs = new PCS("synchronize services");

    // Must run outside a transaction; an active one returns 2 without pushing.
    if (matrix.isTransactionActive()) {

      logger.error("Matrix transaction must NOT be active when starting invitation consumption");
      return 2;
    }

    try {

      /* --- affinity ------------------------------------------------- */
      Affinity affinity = AffinityUtil.fetch(matrix, consumer);

      // check company
      String company = affinity.getAffinity("company_" + platform.getName());

      /* --- push to services ----------------------------------------- */
      PushData pushData = new PushData(platform.getName());
      PushDataUser pu = new PushDataUser(matrix, consumer, platform.getName());

      pu.setLoginAndUIDAndEmailAndFirstNameAndLastName(consumer);

      pu.setActive(1);
      pu.setState(1);
      // The consumer is pushed active with the given roles, as admin with employee visibility,
      // whatever the replaced manager's visibility was.
      pu.addRoles(consumer.getName(), platform, roles);

      // force manager behavior: admin + employee
      // visibility
      pu.setRole(1);
      pu.setStatus(HasMembers.Visibility.EMPLOYEE.toString().toLowerCase());

      // company (optional)
      if (company != null && !company.isEmpty()) {
        pu.setCompany(company);
      }

      pu.setUserInformation(userAttributes);
      pushData.add(pu);

      // No callback data is attached; consumeReplacement writes the membership itself after this
      // returns 0.
      UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData, null);
      pcs.lap("prepare");

      // A locked user returns 1 before the push starts.
      if (!PushUtil.canPush(matrix, consumer.getName(), platform.getName())) {

        logger.warn("User {} is locked by another push request on platform {}", consumer, platform);
        return 1;
      }

      pcs.lap("can push");
      logger.debug("User {} is ready for push request", consumer);
      logger.debug("Begin PUSH");
      sender.start();
      sender.join();
      pcs.lap("push");
      logger.debug("Done PUSH");

      // check result
      RESULT result = sender.getResult().get(consumer.getName());

      if (result == RESULT.SUCCESS) {

        logger.debug("User has been pushed successfully to services");
        return 0;
      }

      logger.error("Unable to push user {} to services ({})", consumer, result);
      return 2;

    } catch (Exception e) {
      // An exception rolls back any transaction left open, then propagates.
      matrix.abortIfActive();
      throw e;
    }
  }

  /**
   * Update role.
   *
   * @param matrix the matrix
   * @param platform the platform
   * @param user the user
   * @param role the role
   * @param visibility the visibility
   * @param catalog the catalog
   * @param log the log
   * @throws Exception the exception
   */
  public static void updateRole(Matrix matrix, ComputingEnvironment platform, Person user, UserRight role,
      Visibility visibility, NLSCatalog catalog, AuditLog log) throws Exception {

    // The transaction opens before the lock check and is aborted in the lock branch at the end.
    matrix.beginTransactionReadWrite();

    PCS pcs = new PCS("update-role");

    if (PushUtil.canPush(matrix, user.getName(), platform.getName())) {

      HasMembers relation = null;
      pcs.lap("fetch-HasMember-start");

      // The current relation is read before any change; its role and visibility feed the audit
      // message, and its state decides whether the push is awaited.
      relation = UsersServices.getRelationHasMembers(matrix, user.getName(), "from", platform.getName());

      pcs.lap("fetch-HasMember-end");

      // refresh compassid and update date for users
      Affinity affinity = AffinityUtil.fetch(matrix, user);
      pcs.lap("fetch-affinity");
      PersonServices.refreshCompassID(matrix, affinity, false);
      PersonServices.updateLastModified(matrix, affinity, false);

      PersonUtil.updateStartupLastModified(matrix, user.getName());

      /* --- push to services -------------------------------------- */
      pcs.lap("prepare-start");
      PushData pushData = new PushData(platform.getName());
      // preparePushData throws for an admin with CONTRACTOR visibility or for an unsupported role.
      pushData.add(preparePushData(user, platform.getName(), relation, visibility, role, matrix));

      PushCallbackData callbackData = null;

      // Becoming admin adds Operator to active_roles whether or not the relation is active.
      if (role != null && role.isAdmin()) { // setting admin

        Set<String> editableRoles = Util.csvToSet(affinity.getAffinity("active_roles"));
        editableRoles.add("Operator");
        affinity.setAffinity("active_roles", Util.dump(editableRoles));
      }

      // An active user promoted to admin is written by the callback after the push succeeds, not
      // in this transaction.
      if (role != null && role.isAdmin() && relation.isActive()) {

        pcs.lap("in-the-loop-roleAdmin-and-relActive");
        // setting admin after synchronous push to services
        logger.debug("Update role of user {} to admin on platform {} synchronize services"
            + " before MyApps", user, platform);

        // prepare callback data
        PushCallbackDataUser cbdu = new PushCallbackDataUser(user);

        cbdu.setMembership();
        cbdu.setState(State.ACTIVE);
        cbdu.setRole(HasMembers.Role.ADMIN);
        cbdu.setVisibility(visibility);
        cbdu.setCasual(relation.getCasual());

        callbackData = new PushCallbackData(platform.getName());
        callbackData.add(cbdu);

      } else { // setting member

        // Every other case (member, denied, a pending admin, or a null role) writes the membership
        // now, with casual -1 and no state change.
        HasMembers.Role newRole = null;

        pcs.lap("in-the-loop-NotroleAdmin-and-NotrelActive");

        if (role != null) {
          newRole = role.getId();
        }

        logger.debug("Update role of user {} to {} - {} on platform {} synchronize MyApps before"
            + " services", user, role, visibility, platform);

        pcs.lap("in-the-loop-else-before-setMembership");
        setMembership(matrix, platform, user, newRole, null, visibility, -1, null);
        pcs.lap("in-the-loop-else-after-setMembership");
        logger.debug("3DCompass updated, push data");
      }

      // The affinity and any membership change are committed before the push starts.
      AffinityUtil.update(matrix, affinity);
      matrix.commit();
      pcs.lap("commit");

      UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData, callbackData);

      pcs.lap("prepare-end");
      sender.start();
      pcs.lap("before-synchro");
      // check result
      if (relation.isActive()) {

        pcs.lap("before-join");
        sender.join();
        pcs.lap("synchro");

        RESULT result = sender.getResult().get(user.getName());

        // Every non-success result throws the localized failure message, although the Matrix
        // changes are already committed.
        switch (result) {

          case NOT_STARTED:
          case LOCKED:
          case FAILED_MYAPPS:
          case FAILED_CALLBACK:
          case FAILED_SERVICES:
            logger.debug("Got status {}", sender.getResult().get(user.getName()));
            throw new Exception(catalog.getMessage("user.role.failed"));
          case SUCCESS:
            logger.debug("User has been pushed successfully to services");

            // audit log
            // show action name message in log file depending on the
            // role role applied = role applied (by default)
            boolean sendLogPrivilege = true;
            boolean sendPlatformacessGranting = false;

            if (role != null) {

              matrix.beginTransactionReadWrite();

              CrossCompanyServices crossCompanyService = new CrossCompanyServices(matrix);
              Set<PushData> toSync = new HashSet<>();

              // relation holds the role from before the change. A DENIED user given ADMIN or
              // MEMBER back gets the getting-started mail and, on cross-company platforms,
              // cross-company handling.
              if (relation.isDenied()) {

                if (role.isAdmin() || role.isMember()) {

                  // send get started email
                  sendGrantPlatform(matrix,
                      InvitationUtil.getLocaleFromConsumedInvitation(matrix, user, platform), user,
                      platform, relation.getCasual());
                  logger.debug("Grant platform email sent");

                  sendLogPrivilege = false;
                  sendPlatformacessGranting = true;
                  if (platform.isCrossCompany()) {

                    Set<UserRole> roles = crossCompanyService.getUserRoleRepository()
                        .getUserRolesOnTenant(platform.getName(), user.getName(),
                            crossCompanyService.getUserRoleRepository().getCrossCompanyRoles());
                    pcs.lap("get-user-roles");

                    Optional<UserRole> first = roles.stream()
                        .filter(r -> r.getRoleID().equals(ProductUtil.firstPlatformLicense()))
                        .findFirst();
                    if (first.isPresent()) {
                      UserRole lvnxRole = first.get();
                      if (lvnxRole != null && (lvnxRole.isLicensed() && !lvnxRole.isRestricted()
                          || !lvnxRole.isLicensed())) {
                        crossCompanyService.handleCrossCompany(matrix, user, null, toSync);
                        pcs.lap("handle-cross-company");

                        crossCompanyService.synchronizeServices(matrix, user, toSync);
                      }
                    }
                  }
                }

              } else if (role.isDenied()) {

                // send get ungrant platform email
                sendUngrantPlatform(matrix,
                    InvitationUtil.getLocaleFromConsumedInvitation(matrix, user, platform), user,
                    platform);

                logger.debug("Ungrant platform email sent");
                sendLogPrivilege = false;

                if (crossCompanyService.disableCrossCompanyForUserOnTenant(matrix, user, platform,
                    null, toSync, false)) {
                  pcs.lap("disableCrossCompanyForUserOnTenant");
                  crossCompanyService.synchronizeServices(matrix, user, toSync);
                }
              }

              // This follow-up transaction commits the cross-company writes made in the block
              // above.
              matrix.commit();
            }
            // Audit entry: a plain privilege change by default, "platform access granting" for a
            // restored user, REMOVE_ACCESS for a denial.
            if (sendLogPrivilege) {

              log.addInput("actionName",
                  AuditEventType.CHANGE_PRIVILEGE.buildActionMessage(catalog, relation.getRole(),
                      relation.getVisibility(), role, visibility));
              log.saveLog(AuditEventType.CHANGE_PRIVILEGE, true);

            } else if (sendPlatformacessGranting) {
              log.addInput("actionName", "platform access granting");
              log.saveLog(AuditEventType.CHANGE_PRIVILEGE, true);

            } else {
              log.saveLog(AuditEventType.REMOVE_ACCESS, true);
            }

            pcs.lap("End auditLog");
            break;
          default:
            throw new AssertionError(sender.getResult().get(user.getName()).name());

        }
      } else {

        // A pending relation gets no mail and always a privilege-change audit entry.
        logger.debug("update role (member -> admin or admin -> member) : relation is pending -> no mail");
        // audit log
        // show action name message in log file depending on the role
        // role applied = role applied (by default)
        log.addInput("actionName", AuditEventType.CHANGE_PRIVILEGE.buildActionMessage(catalog,
            relation.getRole(), relation.getVisibility(), role, visibility));
        log.saveLog(AuditEventType.CHANGE_PRIVILEGE, true);
      }
      pcs.stop().log();

    } else { // product lock

      // A push already running for the user aborts the open transaction and fails the call.
      matrix.abort();

      logger.warn("Another push request is running for user {} on platform {}", user, platform);
      throw new Exception(
          "Another push request is running for " + "user " + user.getLogin(matrix) + " on " + "platform " + platform);
    }
  }

  /**
   * Update location.
   * 
   * @param matrix the matrix
   * @param platform the platform
   * @param user the user
   * @param location the location
   * @throws Exception the exception
   */
  public static void updateLocation(Matrix matrix, ComputingEnvironment platform, Person user, String location) throws Exception {

    matrix.beginTransactionReadWrite();
    // The transaction is opened before the lock check; a lock aborts it in the else branch.
    if (PushUtil.canPush(matrix, user.getName(), platform.getName())) {

      PCS pcs = new PCS("update location");

      // 3DCompass update
      HasMembers relation = new HasMembers(platform, user);
      // The relation is loaded, changed and written before the push, so the stored location
      // changes even if the push fails.
      matrix.fetch(relation);

      logger.debug("Update location of user {} to {} on platform {} synchronize MyApps before services", user, location, platform);
      relation.setLocation(location);

      matrix.update(relation);
      logger.debug("3DCompass updated, push data");

      /* --- push to services -------------------------------------- */

      PushData pushData = new PushData(platform.getName());
      PushDataUser pu = new PushDataUser(matrix, user, platform.getName(), relation.isPending());
      pu.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
      pu.setLocation(relation.getLocation());
      pushData.add(pu);

      matrix.commit();
      pcs.lap("commit");

      UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData, null);

      pcs.lap("update");
      sender.start();

      // check result
      if (relation.isActive()) {

        sender.join();

        pcs.lap("synchro");
        RESULT result = sender.getResult().get(user.getName());

        switch (result) {

          case NOT_STARTED:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case LOCKED:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_MYAPPS:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_CALLBACK:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_SERVICES:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case SUCCESS:
            logger.debug("User has been pushed successfully to services");
            break;
          default:
            throw new AssertionError(sender.getResult().get(user.getName()).name());

        }
      }

    } else { // product lock

      matrix.abort();

      logger.warn("Another push request is running for user {} on platform {}", user, platform);
      throw new Exception(
          "Another push request is running for " + "user " + user.getLogin(matrix) + " on " + "platform " + platform);
    }
  }

  /**
   * Update cat env.
   *
   * @param matrix the matrix
   * @param environment the environment
   * @param user the user
   * @param catEnv the cat env
   * @param linux the linux
   * @return true, if successful
   * @throws Exception the exception
   */
  public static boolean updateCatEnv(Matrix matrix, ComputingEnvironment environment,
      Person user, String catEnv, boolean linux) throws Exception {

    matrix.beginTransactionReadWrite();

    PCS pcs = new PCS("update catEnv");

    HasMembers relation = new HasMembers(environment, user);

    if (matrix.exists(relation)) {
      matrix.fetch(relation);

      // update
      if (linux) { // Linux case

        logger.debug("Update catEnv Linux {} to {} for user {} on platform {}", relation
            .getCatEnvLinux(), catEnv, user, environment);

        // The value changes only when the stored one is non-null and different. Example: stored
        // null and new "X" write nothing, and the method still returns true.
        if (relation.getCatEnvLinux() != null && !relation.getCatEnvLinux().equals(catEnv)) {

          relation.setCatEnvLinux(catEnv);
          matrix.update(relation);
          logger.debug("catEnvLinux has been updated");

          PersonServices.refreshCompassID(matrix, user);
          pcs.lap("refresh-compass-id");
          logger.debug("Refresh compass id");
          // The commit happens inside the branch, so the abortIfActive at the end finds nothing to
          // abort.
          matrix.commit();
          pcs.lap("commit").stop();
        }

      } else { // Windows case

        logger.debug("Update catEnv {} to {} for user {} on platform {}", relation.getCatEnv(),
            catEnv, user, environment);

        // Same rule for the Windows value: a null or equal stored value leaves the relation
        // untouched.
        if (relation.getCatEnv() != null && !relation.getCatEnv().equals(catEnv)) {

          relation.setCatEnv(catEnv);
          matrix.update(relation);
          logger.debug("catEnv has been updated");

          PersonServices.refreshCompassID(matrix, user);
          pcs.lap("refresh-compass-id");
          logger.debug("Refresh compass id");
          matrix.commit();
          pcs.lap("commit").stop();
        }
      }

    } else {

      // No relation returns false; an existing relation returns true whether or not anything
      // changed.
      logger.debug("Relation does not exist");
      matrix.abortIfActive();
      return false;
    }

    matrix.abortIfActive();
    return true;
  }

  /**
   * Switch to full
   *
   * @param matrix the matrix
   * @param environment the environment
   * @param user the user
   * @return 1 if the user is already full, 0 otherwise
   * @throws Exception the exception
   */
  public static int switchToFull(Matrix matrix, ComputingEnvironment environment,
      Person user) throws Exception {

    // The lock check comes before the transaction; a locked user goes straight to the exception at
    // the end.
    if (PushUtil.canPush(matrix, user.getName(), environment.getName())) {

      PCS pcs = new PCS("switch to full");

      matrix.beginTransactionReadWrite();

      HasMembers relation = new HasMembers(environment, user);
      matrix.fetch(relation);

      // Casual 0 means already full: the method returns 1 and changes nothing.
      if (relation.getCasual() == 0) {

        logger.debug("User {} is already full on platform {}", user, environment);
        matrix.abort();
        return 1;
      }

      Set<License> rolesToSwitch = UserRoleUtil.getUserProducts(matrix, user.getName(),
          environment.getName());

      PackagingServices packaging = new PackagingServices();
      LicenseUtil.hydrate(rolesToSwitch, packaging.prerequisite());
      // Only hydrated licenses are kept from here on.
      rolesToSwitch = LicenseUtil.hydrated(rolesToSwitch);

      // get availability
      AvailabilityEnvironment availability = AvailabilityServices.availability(matrix,
          environment.getName());

      // Custom apps are skipped; every other license's full counterpart must have licenses
      // available, or the switch fails with an exception.
      for (License role : rolesToSwitch) {

        // skip custom role
        if (!ProductUtil.isCustomApp(role.getProduct())) {

          Availability roleAvailability = availability.get(LicenseUtil.toFull(role));

          if (roleAvailability == null || !roleAvailability.licensesAvailable()) {
            logger.error("License {} is not available, cannot switch user to full", role);
            throw new Exception("License " + role + " is not available, cannot switch to full");
          }
        }
      }

      Affinity affinity = AffinityUtil.fetch(matrix, user);
      PersonServices.refreshCompassID(matrix, affinity);
      PersonServices.updateLastModified(matrix, affinity);
      PersonUtil.updateStartupLastModified(matrix, user.getName());

      // The synchronizable licenses are converted with LicenseUtil.toFull before being pushed.
      Set<License> synchronizable = UserRoleServices
          .synchronizable(matrix, rolesToSwitch, environment, user.getName());

      Set<License> newSynchronizable = new HashSet<>();
      for (License license : synchronizable) {

        newSynchronizable.add(LicenseUtil.toFull(license));
      }

      /* --- push to services -------------------------------------- */

      UserPushRequestSender sender;
      PushData pushData = new PushData(environment.getName());
      PushDataUser pushDataUser = new PushDataUser(matrix, user, environment.getName(), relation
          .isPending());
      pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
      pushDataUser.setRole(relation.isAdmin() ? 1 : 0);
      pushDataUser.addLicense(newSynchronizable);

      Set<License> customRoles = rolesToSwitch.stream()
          .filter(l -> ProductUtil.isCustomRole(l.getTrigram()))
          .collect(Collectors.toSet());

      logger.debug("Custom roles to synchronize are [{}]", LicenseUtil.dumpSet(customRoles));
      if (!customRoles.isEmpty()) {
        pushDataUser.addCustomRoles(customRoles);
      }

      // An active user switches through the callback after the push succeeds; a pending one has
      // licenses and casual value changed right away.
      if (relation.isActive()) {

        logger.debug("Switch user {} to full on platform {} synchronize services before"
            + " MyApps", user, environment);

        pushDataUser.setActive(1);
        pushDataUser.setState(1);

        // prepare callback data
        PushCallbackDataUser cbdu = new PushCallbackDataUser(user);

        cbdu.setSwitchToFull();

        PushCallbackData callbackData = new PushCallbackData(environment.getName());
        callbackData.add(cbdu);

        pushData.add(pushDataUser);

        matrix.commit();
        pcs.lap("commit");

        sender = new UserPushRequestSender(matrix, pushData, callbackData);

      } else {

        // remove and add licenses
        for (License role : rolesToSwitch) {

          // Each license is replaced by its full counterpart, then the membership gets casual 0
          // with a null role, which setMembership does not mirror onto the WU.
          UserRoleUtil.removeProduct(matrix, user.getName(), environment.getName(), role);

          ProductServices.grantProduct(matrix, user, environment.getName(),
              LicenseUtil.toFull(role));
        }

        setMembership(matrix, environment, user, null, null, null, 0, null);

        pcs.lap("membership");

        pushDataUser.setActive(0);
        pushDataUser.setState(0);
        pushData.add(pushDataUser);

        matrix.commit();
        pcs.lap("commit");

        sender = new UserPushRequestSender(matrix, pushData, null);

      }

      pcs.lap("prepare");

      sender.start();

      // check result
      if (relation.isActive()) {
        // Only the active path waits for the push; the pending path returns 0 while the sender may
        // still run.
        sender.join();

        pcs.lap("synchro");

        RESULT result = sender.getResult().get(user.getName());
        switch (result) {

          case NOT_STARTED:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case LOCKED:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_MYAPPS:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_CALLBACK:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case FAILED_SERVICES:
            throw new Exception("Got status " + sender.getResult().get(user.getName()));
          case SUCCESS:
            logger.debug("User has been pushed successfully to services");
            pcs.stop().log();
            break;
          default:
            throw new AssertionError(sender.getResult().get(user.getName()).name());

        }
      }

      return 0;

    }
    // product lock

    logger.warn("Another push request is running for user {} on platform {}", user, environment);
    throw new Exception(
        "Another push request is running for " + "user " + user.getLogin(matrix) + " on " + "platform "
            + environment);
  }

  /**
   * Checks if is available.
   *
   * @param matrix the matrix
   * @param environmentName the environment name
   * @param availability the availability
   * @param roles the roles
   * @param userName the user name
   * @return true, if is available
   * @throws MatrixException the matrix exception
   * @throws DSLSException the DSLS exception
   */
  public static boolean isAvailable(Matrix matrix, String environmentName,
      AvailabilityEnvironments availability, Set<String> roles, String userName) throws MatrixException, DSLSException {
    // availability must have an entry for the environment; the first requested role found
    // available ends the search with true, and no match gives false.
    Map<License, Availability> avib = availability.get(environmentName).get();
    boolean avail = false;
    for (Entry<License, Availability> entry : avib.entrySet()) {

      License role = entry.getKey();

      if (roles.contains(role.getTrigram())) {
        avail = AvailabilityServices.isLicenseAvailableByUserAndByPlatform(matrix, role, userName, environmentName, entry.getValue());
        if (avail) {
          break;
        }
      }
    }

    return avail;
  }

  /**
   * Prepare push data.
   *
   * @param user the user
   * @param platformName the platform name
   * @param relation the relation
   * @param visibility the visibility
   * @param role the role
   * @param matrix the matrix
   * @return the push data user
   * @throws Exception the exception
   */
  public static PushDataUser preparePushData(Person user, String platformName, HasMembers relation, Visibility visibility, UserRight role,
      Matrix matrix) throws Exception {

    // The push entry starts from the relation's pending flag and the user's identity; role, status
    // and state are filled below only for non-null arguments.
    PushDataUser pushDataUser = new PushDataUser(matrix, user, platformName, relation.isPending());
    pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);

    // An admin cannot be a contractor; the check runs before any field is set.
    if (visibility != null && role != null && visibility.equals(HasMembers.Visibility.CONTRACTOR) && role.isAdmin()) {
      throw new Exception("Cannot set an admin as contractor");
    }

    if (visibility != null) {

      // CONTRACTOR forces the member synchro role; a non-null role below overwrites it with its
      // own synchro id.
      if (visibility.equals(HasMembers.Visibility.CONTRACTOR)) {
        pushDataUser.setRole(UserRights.getById(Role.MEMBRE).getSynchroId());
      }

      pushDataUser.setStatus(visibility.toString().toLowerCase());

    } else {
      // Without a new visibility, the relation's current one is used for the member status below.
      visibility = relation.getVisibility();
    }

    if (role != null) {

      if (role.isAdmin() || role.isMember()) {

        // Admins are always pushed with employee status; members keep the chosen or current
        // visibility.
        if (role.isAdmin()) {
          pushDataUser.setStatus(HasMembers.Visibility.EMPLOYEE.toString().toLowerCase());
        } else {
          pushDataUser.setStatus(visibility.toString().toLowerCase());
        }

        // State and active follow the relation: 1 when active, 0 otherwise.
        pushDataUser.setState(relation.isActive() ? 1 : 0);
        pushDataUser.setActive(relation.isActive() ? 1 : 0);

        // role
        pushDataUser.setRole(role.getSynchroId());

      } else if (role.isDenied()) {
        // A denied user is pushed inactive with state 2.
        pushDataUser.setActive(0);
        pushDataUser.setState(2);
      } else {
        // Only ADMIN, MEMBRE and DENIED are accepted; any other role throws.
        throw new Exception("Role must be " + Role.MEMBRE + ", " + Role.DENIED + "or" + Role.ADMIN + " here");
      }
    }

    return pushDataUser;

  }

  /**
   * Checks if is exist.
   *
   * @param matrix the matrix
   * @param environmentName the environment name
   * @return true, if is exist
   * @throws MQLException the MQL exception
   */
  public static boolean isExist(Matrix matrix, String environmentName) throws MQLException {
    // Checks existence by name only; it neither fetches nor manages a transaction.
    ComputingEnvironment ce = new ComputingEnvironment(environmentName);
    return matrix.exists(ce);
  }

  /**
   * Synchronizes a guest user on the given platform.
   *
   * @param matrix the matrix
   * @param environmentName the environment name
   * @param user the user
   * @return 0 on success, 1 if locked, 2 if the push failed, 3 if the user id is missing
   * @throws Exception the exception
   */
  public static Integer synchroGuest(Matrix matrix, String environmentName, Map<Attribute, String> user)
      throws Exception {

    PCS pcs = new PCS("synchroGuest");
    // Without a non-empty id the method returns 3 before any transaction.
    if (user.containsKey(Attribute.id) && !user.get(Attribute.id).isEmpty()) {

      matrix.beginTransactionReadWrite();
      // The person is identified by passport id and created from the attributes when missing.
      Person top5User = BusinessObjectFactory.getInstance().getPerson(
          PassportServices.getPassportId(matrix, user));
      try {

        ComputingEnvironment ce = new ComputingEnvironment(environmentName);

        // fetch environment
        if (!matrix.existsAndFetch(ce)) {
          matrix.abort();
          logger.error("argument platform has wrong value : {}", environmentName);
          throw new RestException("argument platform has wrong value",
              errorRest.BadRequest);
        }

        pcs.lap("fetch exist CE");
        logger.debug("The platform {} exist", environmentName);

        // check user and create it if needed
        if (!matrix.existsAndFetch(top5User)) {
          logger.debug("Person {} does not exist in 3DCompass yet", top5User.getName());
          PersonServices.create(matrix, user);
          logger.debug("Person {} created", top5User.getName());
        }
        logger.debug("The person {} exist", top5User.getName());

        // check if Share and Comment exist
        if (!shareAndCommentServicesExist(matrix, ce.getName())) {
          matrix.abort();
          logger.error("At least one of the services does not exist.");
          throw new RestException("At least one of the services does not exist.",
              errorRest.Forbidden);
        }

        HasMembers relation = new HasMembers(ce, top5User);
        // An ACTIVE member cannot be added as a guest; any other state allows it.
        if (matrix.existsRelationship(relation)) {
          // verify active and included field
          List<String> attributes = new ArrayList<>();
          attributes.add("CEnv User State");

          matrix.fetchHasMembersAttributes(relation, attributes);

          logger.debug("State Has Members Active? --> {}", relation.getUserState());
          if (relation.getUserState().equals(HasMembers.State.ACTIVE)) {
            matrix.abort();
            logger.error("User already exists on the platform.");
            throw new RestException("User already exists on the platform.", errorRest.BadRequest);
          }
        }

        // create relation isGuest
        IsGuest isGuestRelationship = new IsGuest(ce, top5User);
        // The guest link is created only once, so repeated calls do not duplicate it.
        if (!matrix.existsRelationship(isGuestRelationship)) {
          logger.debug("Creation of IsGuest relationship");
          matrix.connect(isGuestRelationship);
        }
      } catch (MatrixException | MQLException e) {
        matrix.abortIfActive();

        logger.error("Error during fetch ce or connection is Guest : {}", e);
        throw new RestException("Internal Server Error", errorRest.Error);
      }
      pcs.lap("create isGuest relation");

      logger.debug("User {} is ready for push request", top5User.getName());

      UserPushRequestSender sender;

      // separate Matrix context for the synchronous push
      Matrix matrixSync = new Matrix(matrix.cloneContext());

      // activate
      int active = 1;

      // state
      int state = 1;

      // role
      int role = 2;

      // Active 1, state 1 and role 2 are passed unchanged into synchroPushData.
      PushData pushData = synchroPushData(matrixSync, environmentName, top5User, active, state, role);

      pcs.lap("create data");

      // The guest link is committed before the push, so it stays even if the push fails.
      matrix.commit();
      pcs.lap("commit");

      try {
        // synchro with push
        sender = new UserPushRequestSender(matrixSync, pushData, null, null,
            new UserPushRequestRetryHandler(),
            new UserPushRequestServiceUnavailableRetryStrategy(),
            3, 3000, true, false,
            true);

      } catch (MatrixException | MQLException e) {
        logger.error("Error during the creation of data"
            + " : {}", e);
        throw new RestException("Internal Server Error", errorRest.Error);
      }

      pcs.lap("prepare-synchro");

      // The lock check runs after the commit, so a locked user returns 1 with the guest link
      // already stored.
      if (!PushUtil.canPush(matrix, top5User.getName(), environmentName)) {

        logger.warn("User {} is locked by another push request on platform {}", top5User
            .getName(), environmentName);
        return Integer.valueOf(1);
      }

      pcs.lap("can push");
      logger.debug("User {} is ready for push request", top5User.getName());
      logger.debug("Begin PUSH");
      sender.start();
      sender.join();
      pcs.lap("push");
      logger.debug("Done PUSH");

      RESULT result = sender.getResult().get(top5User.getName());
      pcs.log();
      // Success returns 0; any other result returns 2.
      if (result == RESULT.SUCCESS) {

        logger.debug("User has been pushed successfully to services");
        return Integer.valueOf(0);
      }

      logger.error("Unable to push user {} to services ({})", top5User, result);
      return Integer.valueOf(2);
    }
    return Integer.valueOf(3);
  }

  /**
   * Checks that the services Share and Comment for synchronized guests exist.
   *
   * @param matrix the matrix
   * @param environmentName the environment name
   * @return true if all the services exist
   * @throws MQLException the MQL exception
   */
  public static boolean shareAndCommentServicesExist(Matrix matrix, String environmentName)
      throws MQLException {

    // Each configured name is prefixed with the environment name. Example: environment "P1" with
    // services "A" and "B" checks P1_A and P1_B; an empty configuration returns true.
    Set<String> serviceForSynchroGuest = ServicesConfig.getSynchroGuestServices();
    boolean shareAndCommentServicesExist = true;

    for (String serviceName : serviceForSynchroGuest) {
      serviceName = environmentName + "_" + serviceName;
      logger.debug("Name of Service : {}", serviceName);
      Service service = new Service(serviceName);
      // A missing service clears the flag, but the loop still checks and logs the remaining names.
      if (!matrix.exists(service)) {
        shareAndCommentServicesExist = false;
      }
    }
    logger.debug("Value of shareAndCommentServicesExist : {} ", shareAndCommentServicesExist);

    return shareAndCommentServicesExist;
  }

  /**
   * Prepare Push Data.
   *
   * @param matrix the matrix
   * @param environmentName the environment name
   * @param user the user
   * @param active the active value
   * @param state the state value
   * @param role the role value
   * @return the PushData
   * @throws Exception the exception
   */
  public static PushData synchroPushData(Matrix matrix, String environmentName, Person user,
      int active, int state, int role) throws Exception {

    // The company comes from the per-platform affinity key and is set even when missing.
    PushData pushData = new PushData(environmentName);
    PushDataUser pushDataUser = new PushDataUser(matrix, user, environmentName);

    pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
    pushDataUser.setActive(active);
    pushDataUser.setState(state);
    pushDataUser.setRole(role);
    pushDataUser.setStatus(HasMembers.Visibility.EMPLOYEE.toString().toLowerCase());

    String company = AffinityUtil.fetch(matrix, user).getAffinity("company_" +
        environmentName);
    pushDataUser.setCompany(company);

    pushData.add(pushDataUser);
    logger.debug("Value of data : {}", pushData.get());

    return pushData;
  }

  /**
   * Removes the IsGuest relationship of the user if the user is active on the platform.
   *
   * @param userName
   * @param platform
   * @param matrix
   * @throws Exception
   */
  public static void disconnectIsGuestRelationshipWithHasMembersActive(String userName,
      ComputingEnvironment platform, Matrix matrix) throws Exception {

    // Logs through the Synchro class logger, not this class's.
    Logger log = LoggerFactory.getLogger(Synchro.class);

    Person user = BusinessObjectFactory.getInstance().getPerson(userName);
    log.trace("Value of user: {}", userName);

    try {

      // Nothing happens unless the user exists, holds a HasMembers relation, and that relation is
      // ACTIVE.
      if (matrix.existsAndFetch(user)) {

        HasMembers relation = new HasMembers(platform, user);

        if (matrix.existsRelationship(relation)) {

          List<String> attributeNames = new ArrayList<>();
          attributeNames.add("CEnv User State");

          matrix.fetchHasMembersAttributes(relation, attributeNames);
          log.trace("State Has Members Active? --> {}", relation.getUserState());

          if (relation.getUserState().equals(HasMembers.State.ACTIVE)) {

            IsGuest isGuest = new IsGuest(platform, user);

            log.trace("Is Guest exists? --> {}", matrix.exists(isGuest));

            if (matrix.exists(isGuest)) {
              log.debug("Is Guest Relationship exist");
              // An ACTIVE member no longer needs guest access, so the link is removed.
              matrix.disconnect(isGuest);
              log.trace("Remove of isGuest relation : ok");
            }
          }
        }
      }

    } catch (MQLException e) {
      // MQL errors become a generic Exception without the original cause.
      log.error("Unable to disconnect Is Guest relationship");
      throw new Exception("Unable to disconnect Is Guest relationship");
    }

  }

  /**
   * Update additionalResource
   *
   * @param matrix the matrix
   * @param environment the environment
   * @param user the user
   * @param contentInstallation the contentInstallation boolean
   * @return true, if successful
   * @throws MatrixException the matrix exception
   * @throws MQLException the MQL exception
   */
  public static boolean updateAdditionalResource(Matrix matrix, ComputingEnvironment environment,
      Person user, Boolean contentInstallation) throws MatrixException, MQLException {

    matrix.beginTransactionReadWrite();

    PCS pcs = new PCS("update Additional Resource");

    HasMembers relation = new HasMembers(environment, user);

    if (matrix.exists(relation)) {
      matrix.fetch(relation);

      // update

      logger.debug("Update AdditionalResource {} to {} for user {} on platform {}", relation
          .isContentInstallation(), contentInstallation, user, environment);

      // Compared after unboxing the Boolean argument; only a different value is written and
      // committed.
      if (relation.isContentInstallation() != contentInstallation) {

        relation.setAdditionalResource(contentInstallation);
        matrix.update(relation);
        logger.debug("AdditionalResource has been updated");

        PersonServices.refreshCompassID(matrix, user);
        pcs.lap("refresh-compass-id");
        logger.debug("Refresh compass id");
        matrix.commit();
        pcs.lap("commit").stop();
      }

    } else {

      // No relation returns false; an existing relation returns true even when unchanged.
      logger.debug("Relation does not exist");
      matrix.abortIfActive();
      return false;
    }

    matrix.abortIfActive();
    return true;
  }

  /**
   * Get invited user's details from 3DPassport, creating the person if it does not exist yet.
   *
   * @param matrix the matrix
   * @param passportREST the passport service
   * @param email the email
   * @return user details, or null on error
   * @throws MQLException
   * @throws MatrixException
   * @throws NoSuchAlgorithmException
   */
  public static Map<Person, Map<Attribute, String>> getInvitedUser(Matrix matrix,
      DSPassportServicesREST passportREST, String email) throws MQLException, MatrixException,
      NoSuchAlgorithmException {

    // Without a passport service no user can be resolved, so null is returned.
    if (passportREST == null) {
      logger.error("------------------------------ Passport error -------------------------------");
      return null;
    }

    PCS pcs = new PCS("getInvitedUser");

    Map<Attribute, String> userDetails = passportREST
        .getUserDetails(email, DSPassportServicesREST.SearchType.email);

    pcs.lap("fetch from Passport");

    // Details are rejected when missing, when their email differs ignoring case and delegated
    // authentication is not in use, or when no uuid is present.
    if (userDetails == null || (!email.equalsIgnoreCase(PersonServices.getEmailFromPassportWithGoodCase(matrix, userDetails))
        &&
        !passportREST.usingDelegatedAuthentication(userDetails))
        || !userDetails.containsKey(Attribute.uuid) || userDetails.get(Attribute.uuid).isEmpty()) {

      logger.error("------------------------------ Passport error -------------------------------");
      return null;
    }

    String userUUID = userDetails.get(Attribute.uuid);

    logger.debug("Infos for user {} ({}) fetched from 3DPassport", userUUID, email);

    Person user;

    // With UUIDs the person is the one named by the passport uuid; otherwise the legacy email
    // lookup is used.
    if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
      user = BusinessObjectFactory.getInstance().getPerson(userUUID);
      if (!matrix.existsAndFetch(user)) {
        user = null;
      }

      pcs.lap("fetch user");

    } else {
      user = PersonUtil.fetchByEmailLegacy(matrix, email);
      pcs.lap("fetch user by email");
    }

    if (user == null) {

      logger.debug("There is no user having uuid '{}' or email '{}' on 3DCompass side", userUUID,
          email);
      // A missing person is created from the passport details; if it still cannot be fetched, null
      // is returned.
      user = PersonServices.create(matrix, userDetails);

      if (matrix.existsAndFetch(user)) {
        logger.debug("Person {} created in MyApps with email {}", user.getName(),
            user.getEmailAddress());

        logger.debug("Fetched person {}", user.dumplight());
        logger.trace("Fetched person  {}", user.dump());

        pcs.lap("create-user");

      } else {
        return null;
      }

    }
    pcs.log();

    // A single-entry map pairs the person with the details; callers take its only key.
    Map<Person, Map<Attribute, String>> usr = new HashMap<>();
    usr.put(user, userDetails);
    return usr;
  }

  /**
   * getAgreement
   *
   * @param matrix
   * @param platformName
   * @return agreementDTO
   * @throws RestException
   * @throws Exception
   */
  public static AgreementDto getAgreement(Matrix matrix, String platformName) throws Exception {
    AgreementDto result = null;

    // do all controls
    matrix.beginTransactionReadOnly();
    ComputingEnvironment environment = new ComputingEnvironment(platformName);
    if (!matrix.exists(environment)) {
      matrix.abort();
      logger.error("Platform {} does not exist", platformName);
      throw new RestException("Platform " + platformName + " does not exist", errorRest.BadRequest);
    }
    Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
    if (!matrix.exists(user)) {
      matrix.abort();
      logger.error("User {} does not exist", user.getName());
      throw new RestException("User " + user.getName() + " does not exist", errorRest.BadRequest);
    }

    // check the user is granted
    HasMembers hasMembers = new HasMembers(environment,
        BusinessObjectFactory.getInstance().getPerson(matrix.getUser()));
    // Any HasMembers relation counts as granted here, whatever its state.
    if (!matrix.exists(hasMembers)) {
      matrix.abort();
      logger.error("User {} is not granted on platform {}", user.getName(), platformName);
      throw new RestException("User " + user.getName() + " is not granted on platform " + platformName,
          errorRest.BadRequest);
    }

    // check if the user is admin
    result = new AgreementDto();
    if (PersonUtil.isAdmin(matrix, user, environment)) {
      // fetch the agreement on the computing environment
      List<String> attributes = new ArrayList<>();
      attributes.add("AGREEMENT_ID");
      attributes.add("AGREEMENT_VERSION");
      attributes.add("AGREEMENT_CATEGORY");
      attributes.add("AGREEMENT_DATE");
      attributes.add("AGREEMENT_URL");
      attributes.add("AGREEMENT_DOWNLOAD_URL");
      attributes.add("AGREEMENT_ACCEPT_DATE");
      matrix.fetch(environment, attributes);
      logger.debug(environment.getAgreementDate());
      logger.debug(environment.getAgreementAcceptDate());
      // An agreement is pending when the accepted date differs from the agreement date: no
      // accepted date gives NEW, an older one gives UPDATED. Example: date "D2" with accepted "D1"
      // gives UPDATED.
      if (!environment.getAgreementDate().equals(environment.getAgreementAcceptDate())) {

        // set the new agreement
        if (environment.getAgreementAcceptDate().isEmpty()) {
          result.setState(STATES.NEW.name());
        } else {
          result.setState(STATES.UPDATED.name());
        }

        // set agreement
        result.setId(environment.getAgreementId());
        result.setVersion(environment.getAgreementVersion());
        result.setCategory(environment.getAgreementCategory());
        result.setId(environment.getAgreementId());
        result.setUrl(environment.getAgreementUrl());
        result.setDownloadUrl(environment.getAgreementDownloadUrl());

        // compute the fingerprint
        result.setFp(getAgreementFingerPrint(environment, user.getName()));
      }
    }

    matrix.abort();
    return result;
  }

  /**
   * setAgreement
   *
   * @param matrix
   * @param platformName
   * @param fingerprint
   * @param request
   * @param userAttributes
   * @return true if the agreement has been accepted
   * @throws Exception
   */
  public static boolean setAgreement(Matrix matrix, String platformName, String fingerprint,
      HttpServletRequest request, Map<Attribute, String> userAttributes) throws Exception {

    // do all controls
    matrix.beginTransactionReadWrite();
    // Read-write, since the acceptance is stored below.
    ComputingEnvironment environment = new ComputingEnvironment(platformName);
    if (!matrix.exists(environment)) {
      matrix.abort();
      logger.error("Platform {} does not exist", platformName);
      throw new RestException("Platform:" + platformName + " does not exist", errorRest.BadRequest);
    }
    Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
    // The user is fetched here because its login is needed for the notification.
    if (!matrix.existsAndFetch(user)) {
      matrix.abort();
      logger.error("User {} does not exist", user.getName());
      throw new RestException("User:" + user.getName() + " does not exist", errorRest.BadRequest);
    }

    // check the user is granted
    HasMembers hasMembers = new HasMembers(environment,
        BusinessObjectFactory.getInstance().getPerson(matrix.getUser()));
    if (!matrix.exists(hasMembers)) {
      matrix.abort();
      logger.error("User {} is not granted on platform {}", user.getName(), platformName);
      throw new RestException("User:" + user.getName() + " is not granted on platform: " + platformName,
          errorRest.BadRequest);
    }

    // check if the user is admin
    if (PersonUtil.isAdmin(matrix, user, environment)) {
      // fetch the environment (to be sure we have the same version)
      matrix.fetch(environment);

      // compute the fingerprint and check it
      if (fingerprint.equals(getAgreementFingerPrint(environment, user.getName()))) {
        // set the agreement acceptation
        environment.setAgreementAcceptUserId(matrix.getUser());
        // Copying the agreement date into the accepted date makes getAgreement report nothing
        // pending; the timestamp is milliseconds since the epoch and is sent in the notification.
        environment.setAgreementAcceptDate(environment.getAgreementDate());
        environment.setAgreementAcceptTimestamp(String.valueOf(new Date().getTime()));

        // persist data
        matrix.update(environment);

        // Write audit
        AuditLog log = new AuditLog(request, platformName);
        log.setContext(matrix.getContext());
        log.addCasInfo(userAttributes);
        log.saveLog(AuditEventType.AGREEMENT_ACCEPT, true);
        matrix.commit();

        // Notification happens after the commit; a failure is only logged, and acceptance still
        // returns true.
        try {
          notifyDsx(environment, user.getLogin(matrix));
        } catch (Exception e) {
          logger.error("notifyDsx:", e);
        }

      } else {
        // the fingerprint is not correct
        matrix.abort();
        throw new RestException("bad fingerprint", errorRest.BadRequest);
      }

    } else {
      // the user is not admin
      matrix.abort();
      // Non-admins get Forbidden after the rollback.
      throw new RestException(errorRest.Forbidden);
    }

    return true;
  }

  /**
   * getAgreementFingerPrint
   *
   * @param environment
   * @param userName
   * @return string
   * @throws NoSuchAlgorithmException
   */
  private static String getAgreementFingerPrint(ComputingEnvironment environment, String userName)
      throws NoSuchAlgorithmException {
    // Hex MD5 of physical id, modification stamp, agreement id, category, version and user name,
    // concatenated in that order; a null part contributes "null" through string concatenation.
    return Util.hexMD5(environment.getPhysicalid() + environment.getModified() +
        environment.getAgreementId() + environment.getAgreementCategory() +
        environment.getAgreementVersion() + userName);
  }

  /**
   * notifyDsx
   *
   * @param environment
   * @param userUuid
   * @throws Exception
   */
  private static void notifyDsx(ComputingEnvironment environment, String userUuid) throws Exception {

    Connection con = null;
    Context context = null;
    TemporaryQueue tQueue = null;

    // The connection factory is looked up through JNDI on each call.
    context = new InitialContext();
    ConnectionFactory conFactory = (ConnectionFactory) context
        .lookup("java:comp/env/SMSClosaConnectionFactory");
    con = conFactory.createConnection();
    logger.debug("connection started");
    // A non-transacted session with automatic acknowledgement, so the send goes out immediately.
    Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
    logger.debug("session created");
    var acceptanceDsx = buildAcceptMessageNotification(environment, userUuid);

    String messageText = acceptanceDsx.build().toString();
    logger.debug(messageText);

    TextMessage msg = session.createTextMessage(messageText);

    // Create a producer for open DS
    MessageProducer openDsSender = session.createProducer(
        session.createTopic("3dsinternal.agreement.acceptation"));
    // create a temporary queue to read a response msg from the listener.
    tQueue = session.createTemporaryQueue();
    // Replies come back on a temporary queue named in JMSReplyTo.
    MessageConsumer consumer = session.createConsumer(tQueue);
    msg.setJMSReplyTo(tQueue);

    // The message is sent non-persistent.
    openDsSender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

    openDsSender.send(msg);
    // The connection is started after sending so the consumer can receive; receive waits at most
    // 2000 milliseconds.
    con.start();
    TextMessage replyMsg = (TextMessage) consumer.receive(2000);
    con.close();
    // No reply within the wait raises a timeout exception, which setAgreement only logs.
    if (replyMsg == null) {
      throw new Exception(
          "Timeout waiting for response from agreement.acceptation");
    } else if (!(replyMsg instanceof MapMessage)) {
      throw new Exception("Unexpected Message " + replyMsg);
    }
  }

  /**
   * buildMessageNotification
   *
   * @param environment
   * @param userUuid
   * @return json
   */
  private static JsonObjectBuilder buildAcceptMessageNotification(
      ComputingEnvironment environment, String userUuid) {

    // Builds
    // {"onlineInstance":{"id":name,"name":displayName,"agreementAcceptance":[{"category","id","userUuid","date","version"}]}}.
    // date is the acceptance timestamp, so it must be set first.
    var jsonAcceptance = Json.createObjectBuilder();

    jsonAcceptance.add("category", environment.getAgreementCategory());
    jsonAcceptance.add("id", environment.getAgreementId());
    // userUuid receives whatever the caller passes; setAgreement passes the user's login.
    jsonAcceptance.add("userUuid", userUuid);
    jsonAcceptance.add("date", environment.getAgreementAcceptTimestamp());
    jsonAcceptance.add("version", environment.getAgreementVersion());

    var jsonAcceptances = Json.createArrayBuilder();
    jsonAcceptances.add(jsonAcceptance);

    var tenant = Json.createObjectBuilder();
    tenant.add("id", environment.getName());
    tenant.add("name", environment.getDisplayName());
    tenant.add("agreementAcceptance", jsonAcceptances);

    var jsonObject = Json.createObjectBuilder();
    jsonObject.add("onlineInstance", tenant);

    return jsonObject;

  }

}
