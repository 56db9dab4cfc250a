/*
 * Manages a person's membership on platform environments and on the WU environment linked to a
 * platform: granting, ungranting and denying, inviting by email, consuming invitations and
 * replacements, and changing role, location or casual state. Write paths change the membership
 * relation through HasMembersUtil and licenses through UserRoleServices or DSLSApi, record granted
 * trigrams in the person's affinity under "active_roles" and "default_role", then describe the
 * person in a PushData/PushDataUser pair handed to a UserPushRequestSender thread. The lower-level
 * grant, ungrant and membership methods run inside the caller's transaction, while invite,
 * inviteMember, replaceMe, the consume methods and the update methods open and commit their own.
 * Both consume flows must start with no active transaction, because they commit before pushing,
 * wait for the push, then open a second transaction to finish. Mail goes out on MailThread threads
 * that these methods start and never join.
 */
package com.lanvebex.i3dx.appsservices;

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
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Affinity;
import com.lanvebex.i3dx.appsmodel.model.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.UserRole;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.model.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleServices;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.mail.MailThread;
import com.lanvebex.i3dx.appsservices.mail.MailUtil;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static operations; the logger is the one field, so no state is kept between calls and
 * every method gets its Matrix session from the caller.
 */
public class PlatformServices {

  /**
   * Logger
   */
  public static final Logger logger = LoggerFactory.getLogger(PlatformServices.class);

  /**
   * Set user membership on platform when granting and ungranting
   */
  public static void setMembership(Matrix matrix, ComputingEnvironment computingEnvironment,
      Person person, HasMembers.Role role, HasMembers.State state, HasMembers.Visibility visibility,
      int casual, String location)
      throws MQLException, MatrixException {

    logger.info("Set membership of user {} on platform {} to role {} state {} and visibility {} casual {} location {}", person,
        computingEnvironment, role, state, visibility, casual, location);

    // Setting a membership here is the entry point for platform relations only: a WU passed in
    // fails with MQLException before anything is written, while WU relations go through grantWU
    // and ungrantWU below.
    if (!computingEnvironment.isPlatform()) {
      throw new MQLException("Cannot set membership on a non-platform environment");
    }

    // set membership on platform
    HasMembersUtil.setMembership(matrix, computingEnvironment, person, role, state, visibility, casual, location);

    // refresh relation to set a correct user_state here
    HasMembers member = new HasMembers(computingEnvironment, person);
    // Callers such as updateRole, switchToFull and the deny paths pass null for state or
    // visibility, so the values copied to the linked WU below are read back from this fetched
    // relation rather than taken from the arguments.
    matrix.fetch(member);

    // deal with linked environment
    if (!computingEnvironment.getLinkedEnvironment().isEmpty()) {
      // The linked environment is known only by name on the platform, so a WU object is built from
      // that name and fetched; ungrantWU then checks isWU on it and throws MQLException if the
      // name points to a platform.
      ComputingEnvironment wu = new ComputingEnvironment(computingEnvironment.getLinkedEnvironment());
      logger.debug("There is a linked wu {}", wu);
      matrix.fetch(wu);
      logger.debug("Fetched wu {}", wu);
      // Only ADMIN and the pair MEMBRE/DENIED reach the WU; a null role, as passed by
      // switchToFull, or any other role leaves the WU relation untouched.
      if (role == HasMembers.Role.ADMIN) {
        logger.info("Set membership of user {} on wu {} to role {} state {} and visibility {}", person, wu, role,
            member.getUserState(), member.getVisibility());
        // The WU membership copies role, state and visibility but always uses casual 0 and a null
        // location, whatever the platform values were.
        HasMembersUtil.setMembership(matrix, wu, person, role, member.getUserState(), member.getVisibility(), 0, null);
      }
      // ungrant on linked wu
      else if (role == HasMembers.Role.MEMBRE || role == HasMembers.Role.DENIED) {
        // Demoting or denying on the platform does not simply drop the WU relation: ungrantWU
        // keeps it when the person still administers another platform linked to this WU, and
        // downgrades it to MEMBRE when licenses remain there.
        PlatformServices.ungrantWU(matrix, person, wu, state);
      }
    } else {
      logger.debug("There is no linked environment");
    }

  }

  /**
   * Grant platform access and licenses to the user Main license is granted if
   * not yet owned
   */
  public static void grantPlatform(Matrix matrix, Person person, ComputingEnvironment computingEnvironment,
      HasMembers.Role role, HasMembers.State state, HasMembers.Visibility visibility, int casual,
      String location) throws MatrixException, MQLException {
    // Same as the full overload with grantProduct set to true, so the main platform license is
    // granted when missing and the affinity is updated.
    grantPlatform(matrix, person, computingEnvironment, role, state, visibility, casual, location, true);
  }

  /**
   * Grant platform access and licenses to the user Main license is granted if
   * not yet owned and if grantProduct is set
   */
  public static void grantPlatform(Matrix matrix, Person person, ComputingEnvironment computingEnvironment,
      HasMembers.Role role, HasMembers.State state, HasMembers.Visibility visibility, int casual, String location, boolean grantProduct)
      throws MatrixException, MQLException {

    logger.info("Grant platform user {} on {} role {} state {} visibility {} casual {} location {}", person,
        computingEnvironment, role, state, visibility, casual, location);

    // Laps are recorded at each step but the timer is logged only at the end of the grantProduct
    // branch, so a call with grantProduct false logs no timing.
    PCS pcs = new PCS("grantPlatform");

    // risk reminder
    if (!computingEnvironment.isPlatform()) {
      throw new MQLException("Cannot grant platform on a non-platform environment");
    }
    pcs.lap("check");

    // set membership on platform
    setMembership(matrix, computingEnvironment, person, role, state, visibility, casual, location);
    // Membership is set first, through setMembership, so the linked-WU propagation happens even
    // when no product is granted afterwards.
    pcs.lap("membership");

    // With grantProduct false, as invite passes and inviteMember passes when giveLicense is off,
    // only the membership changes and the affinity is left alone.
    if (grantProduct) {
      // fetch owned products on platform
      Set<License> userLicenses = UserRoleServices.getUserProducts(matrix, person.getName(), computingEnvironment.getName());
      pcs.lap("products");

      // fetch affinity
      Affinity affinity = AffinityUtil.fetch(matrix, person);
      // The CSV value of "active_roles" becomes a set, so adding a trigram that is already listed
      // leaves it unchanged; for example "A,B" plus "A" still dumps two entries.
      Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));

      // grant main product if not yet granted
      String mainProduct = ProductUtil.firstPlatformLicense();
      // The main license combines the first platform license name with the casual value passed in,
      // and this object is what the ownership check compares against the owned set.
      License mainLicense = new License(mainProduct, casual);
      // Do not grant main product on DSTenant
      if (!userLicenses.contains(mainLicense) && !computingEnvironment.isDSTenant()
          && !computingEnvironment.getName().toUpperCase().contains("DS3DPRINTING")) {
        // Reached only when the person does not own the main license, the environment is not a
        // DSTenant, and its upper-cased name does not contain the checked literal, so a lower-case
        // name still matches that exclusion.
        logger.debug("User {} does not own main license {} on platform {}", person, mainLicense, computingEnvironment);
        UserRoleServices.grantProduct(matrix, person.getName(), computingEnvironment.getName(), mainLicense);
        // The trigram is added to active roles only when the grant happens here; when the license
        // was already owned, the stored list is written back as it was.
        active_roles.add(ProductUtil.firstPlatformLicense());
        pcs.lap("grantLP");
      }

      // "default_role" is filled with the first platform license only when missing or empty, so an
      // existing default chosen elsewhere survives a re-grant.
      affinity.setAffinity("active_roles", Util.dump(active_roles));
      if (affinity.getAffinity("default_role") == null || affinity.getAffinity("default_role").isEmpty()) {
        affinity.setAffinity("default_role", ProductUtil.firstPlatformLicense());
      }
      // One update persists both keys; a failure here propagates after the membership and product
      // grant have already been issued in the same transaction.
      AffinityUtil.update(matrix, affinity);
      pcs.lap("affinity");
      pcs.log();
    }
  }

  /**
   * Ungrant platform access: licenses are removed
   */
  public static void ungrantPlatform(Matrix matrix, Person person, ComputingEnvironment computingEnvironment)
      throws MatrixException, MQLException, DSLSException {
    // Delegates with removeWU true, so after a full release the person is also ungranted from the
    // linked WU.
    ungrantPlatform(matrix, person, computingEnvironment, true);
  }

  /**
   * Ungrant platform access: licenses are removed
   */
  public static void ungrantPlatform(Matrix matrix, Person person, ComputingEnvironment computingEnvironment,
      boolean removeWU)
      throws MatrixException, MQLException, DSLSException {

    logger.info("Unrant platform user {} on {}", person, computingEnvironment);

    // Same guard as setMembership: only platform environments can be ungranted here, and a WU
    // fails before any license is touched.
    if (!computingEnvironment.isPlatform()) {
      throw new MQLException("Cannot ungrant platform from a non-platform environment");
    }

    Set<License> userLicenses = UserRoleServices.getSingleUserProducts(matrix, person.getName(), computingEnvironment.getName());
    logger.debug("User {} owns on platform {} products [{}]", person, computingEnvironment,
        LicenseUtil.dumpSet(userLicenses));
    // The flag starts true, so a person owning no platform license is removed outright; one failed
    // release turns it false, but the loop still tries to release the remaining ones.
    boolean ungranted = true;
    for (License license : userLicenses) {
      // Only licenses whose trigram is in ProductUtil.platformLicenseSet() are released;
      // application licenses are not released here.
      if (ProductUtil.platformLicenseSet().contains(license.getTrigram())) {
        logger.debug("User {} owns main license {} on platform {}", person, license, computingEnvironment);
        // releaseLicense reports success as a boolean; a false result leaves the license with the
        // person and decides the deny branch below.
        if (DSLSApi.releaseLicense(matrix, person.getName(), computingEnvironment.getName(), license.getTrigram())) {
          logger.debug("Product {} has been released successfully", license);
        } else {
          logger.debug("Impossible to remove product {} (product is either locked, or there was a problem)", license);
          ungranted = false;
        }
      }
    }
    // Every platform license was released, so the relation is removed entirely; consumeReplacement
    // calls this with removeWU false to keep the replaced manager on the linked WU.
    if (ungranted) {
      HasMembersUtil.removeMembership(matrix, computingEnvironment, person);
      logger.debug("User {} successfully removed from platform {}", person, computingEnvironment);

      // Deal with linked environment
      if (!computingEnvironment.getLinkedEnvironment().isEmpty() && removeWU) {
        // The WU is fetched by name and ungranted with a null state, so if the person still owns
        // licenses there the relation is downgraded to MEMBRE without a new state.
        ComputingEnvironment wu = new ComputingEnvironment(computingEnvironment.getLinkedEnvironment());
        matrix.fetch(wu);
        PlatformServices.ungrantWU(matrix, person, wu, null);
      }

    } else {
      logger.debug("Impossible to remove main license (product is either locked, or there was a problem)");
      // When a license could not be released, the person is denied instead of removed, with casual
      // -1 and null state and visibility; because the role is DENIED, setMembership also runs
      // ungrantWU on the linked WU even when removeWU is false.
      setMembership(matrix, computingEnvironment, person, HasMembers.Role.DENIED, null, null, -1, null);
      logger.debug("User {} successfully denied on platform {}", person, computingEnvironment);
    }
  }

  /**
   * Try to release the main licenses of the user, then deny the user on the
   * platform
   */
  public static void denyPlatform(Matrix matrix, Person person, ComputingEnvironment computingEnvironment)
      throws MatrixException, MQLException, DSLSException {

    logger.debug("Deny platform user {} on {}", person, computingEnvironment);

    // Unlike ungrantPlatform, the release results here do not change the outcome: the person ends
    // up denied whether or not each platform license was released.
    if (!computingEnvironment.isPlatform()) {
      throw new MQLException("Cannot deny platform from a non-platform environment");
    }

    Set<License> userLicenses = UserRoleServices.getSingleUserProducts(matrix, person.getName(), computingEnvironment.getName());
    logger.debug("User {} owns on platform {} products [{}]", person, computingEnvironment,
        LicenseUtil.dumpSet(userLicenses));
    for (License license : userLicenses) {
      if (ProductUtil.platformLicenseSet().contains(license.getTrigram())) {
        logger.debug("User {} owns main license {} on platform {}", person, license, computingEnvironment);
        if (DSLSApi.releaseLicense(matrix, person.getName(), computingEnvironment.getName(), license.getTrigram())) {
          logger.debug("Product {} has been released successfully", license);
        } else {
          logger.debug("Impossible to remove product {} (product is either locked, or there was a problem)", license);
        }
      }
    }
    logger.debug("Impossible to remove main license (product is either locked, or there was a problem)");
    // The deny goes through setMembership, so a linked WU is also ungranted or downgraded through
    // ungrantWU.
    setMembership(matrix, computingEnvironment, person, HasMembers.Role.DENIED, null, null, -1, null);
    logger.debug("User {} successfully denied on platform {}", person, computingEnvironment);

  }

  /**
   * Grant WU access to the user
   */
  public static void grantWU(Matrix matrix, Person person, ComputingEnvironment computingEnvironment,
      HasMembers.State state) throws MatrixException, MQLException {

    logger.info("Grant user {} on wu {}", person, computingEnvironment);

    // risk reminder
    if (!computingEnvironment.isWU()) {
      // Only WU environments are accepted; a platform passed here throws before any relation is
      // read or written.
      throw new MQLException("Cannot grantWU to a platform environment");
    }

    // WU relation
    HasMembers hasMembers = new HasMembers(person, computingEnvironment);
    // update WU relation user_state to ACTIVE when platform is ACTIVE
    if (matrix.exists(hasMembers)) {
      // For an existing relation the only change made is PENDING to ACTIVE when ACTIVE is
      // requested; a null state, a non-pending relation or any other requested state leaves it as
      // it was, and the role is never changed.
      matrix.fetch(hasMembers);
      if (state != null && hasMembers.isPending() && state.equals(HasMembers.State.ACTIVE)) {
        hasMembers.setUserState(HasMembers.State.ACTIVE);
        matrix.update(hasMembers);
      }
    } else {
      // A new relation always starts as MEMBRE; the state is set only when given, and otherwise
      // whatever connect stores by default applies.
      hasMembers.setRole(HasMembers.Role.MEMBRE);
      if (state != null) {
        hasMembers.setUserState(state);
      }
      matrix.connect(hasMembers);
    }

  }

  /**
   * Ungrant WU access from the user unless he is still admin on a platform linked
   * to the WU
   * or unless he still owns some products on the WU
   */
  public static void ungrantWU(Matrix matrix, Person person, ComputingEnvironment computingEnvironment,
      HasMembers.State state) throws MatrixException, MQLException {

    logger.info(
        "Ungrant user {} from wu {} unless he is still admin on a platform linked to this wu or if he still owns products on this wu",
        person, computingEnvironment);

    // risk reminder
    if (!computingEnvironment.isWU()) {
      // Only WU environments are accepted; a platform name here means the caller passed the wrong
      // side of a platform/WU link.
      throw new MQLException("Cannot ungrantWU from a platform environment");
    }

    // Fetch admin platform
    Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, person);
    // Looks through the platforms this person manages for one whose linked environment name equals
    // this WU's name; for example, if the person manages P1 linked to W1, ungranting W1 leaves the
    // relation unchanged.
    Iterator<String> it = platforms.keySet().iterator();
    boolean isAdminOnPlatformLinkedToCurrentWU = false;
    while (it.hasNext()) {
      ComputingEnvironment env = platforms.get(it.next());
      if (env.getLinkedEnvironment().equals(computingEnvironment.getName())) {
        isAdminOnPlatformLinkedToCurrentWU = true;
        logger.debug("User {} is admin on platform {} which also has linked environment set to {}", person, env,
            env.getLinkedEnvironment());
        break;
      }
    }

    // A single managed platform linked to this WU is enough to keep the WU membership as it is,
    // including its admin role.
    if (isAdminOnPlatformLinkedToCurrentWU) {
      // ungranting WU is not yet allowed - admin on another platform
      logger.debug("User {} membership to wu {} is left unchanged", person, computingEnvironment);
    } else {
      // fetch owned products on WU
      Set<License> userLicenses = UserRoleServices.getSingleUserProducts(matrix, person.getName(),
          computingEnvironment.getName());
      // ungrant WU
      if (userLicenses.isEmpty()) {
        // ungrant WU unless no products
        logger.debug("User {} does not own any licenses on wu {}", person, computingEnvironment);
        // No licenses on the WU means the relation is removed outright.
        HasMembersUtil.removeMembership(matrix, computingEnvironment, person);
        logger.debug("User {} successfully removed from env {}", person, computingEnvironment);
      } else {
        // switch from admin to non-admin if WU exists
        logger.debug("User {} owns on wu {} products [{}] set role to {} state {}", person, computingEnvironment,
            LicenseUtil.dumpSet(userLicenses), HasMembers.Role.MEMBRE, state);
        // Licenses remain on the WU, so the person stays as MEMBRE with the caller's state
        // (possibly null), no visibility and casual 0.
        HasMembersUtil.setMembership(matrix, computingEnvironment, person, HasMembers.Role.MEMBRE, state, null, 0, null);
      }
    }

  }

  /**
   * Create invitation object for email provided
   *
   * @param matrix              matrix
   * @param person              note the manager of the invitation object
   * @param invitee             invited person
   * @param computingEnvironment computingEnvironment
   * @param text                email text sent in pull flow
   * @param language            pre-defined locale
   * @return first-fetched or created invitation object
   * @throws MQLException           MQLException
   * @throws MatrixException        MatrixException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   */
  public static Invitation createInvitation(Matrix matrix, Person person, Person invitee,
      ComputingEnvironment computingEnvironment, String text, String language)
      throws MQLException, MatrixException, NoSuchAlgorithmException {
    // Plain invitation: delegates with isReplacement false, so lookup is per manager, invitee and
    // environment.
    return createInvitation(matrix, person, invitee, computingEnvironment, text, language, false);
  }

  /**
   * Create invitation or replacement object for email provided
   *
   * @param matrix              matrix
   * @param person              note the manager of the invitation object
   * @param invitee             invited person
   * @param computingEnvironment computingEnvironment
   * @param text                email text sent in pull flow
   * @param language            pre-defined locale
   * @param isReplacement       indicate if the invitation is a replacement
   * @return first-fetched or created invitation object
   * @throws MQLException           MQLException
   * @throws MatrixException        MatrixException
   * @throws NoSuchAlgorithmException NoSuchAlgorithmException
   */
  public static Invitation createInvitation(Matrix matrix, Person person, Person invitee,
      ComputingEnvironment computingEnvironment, String text, String language, boolean isReplacement)
      throws MQLException, MatrixException, NoSuchAlgorithmException {

    logger.info("Create or fetch non-consumed invitation for email {} by manager {} for platform {}",
        invitee.getEmailAddress(), person, computingEnvironment);

    // invitation object
    Invitation invitation;
    // A replacement is looked up per manager and environment only; if the pending one targets a
    // different email it is deleted and a fresh one is built below, so an earlier replacement for
    // someone else is discarded rather than reused.
    if (isReplacement) {
      invitation = InvitationUtil.fetchNonConsumedReplacement(matrix, person, computingEnvironment);
      if (invitation != null) {
        logger.debug("Invitation email = {} et User email = {}", invitation.getEmail(), invitee.getEmailAddress());
        // Emails are compared ignoring case, so a pending replacement for "User@Host" is reused
        // for "user@host".
        if (!invitation.getEmail().equalsIgnoreCase(invitee.getEmailAddress())) {
          logger.debug("Invitation object found {}", invitation.dumplight());
          matrix.delete(invitation);
          logger.debug("delete invitation");
          invitation = null;
        }
      }
    } else {
      invitation = InvitationUtil.fetchNonConsumed(matrix, person, invitee, computingEnvironment);
    }
    // No reusable invitation: a new one is named by a timestamp-based SHA-1 hashkey.
    if (invitation == null) {
      logger.debug("There are not any invitation object yet for email {} by manager {} for platform {}",
          invitee.getEmailAddress(), person, computingEnvironment);
      // generate hashkey
      String hashkey = HashUtil.sha1Timestamp();
      logger.debug("Generated hashkey {}", hashkey);
      invitation = new Invitation(hashkey);
      // If the hashkey is already used as an invitation name, a new one is derived from the
      // previous key until a free name is found; the final key becomes both the object name and
      // the invitation ID.
      while (matrix.exists(invitation)) {
        hashkey = HashUtil.sha1Timestamp(hashkey);
        logger.debug("Hashkey already in use, re-generated hashkey {}", hashkey);
        invitation.setName(hashkey);
      }

      // The action holds the platform name; consumeInvitation and consumeReplacement rebuild the
      // environment from it.
      invitation.setAction(computingEnvironment.getName());
      invitation.setConsumed(false);
      // The email is stored lower-cased; later comparisons with the invitee or the consumer ignore
      // case anyway.
      invitation.setEmail(invitee.getEmailAddress().toLowerCase());
      invitation.setInvitationID(hashkey);
      invitation.setManager(person.getName());

      // Each platform line separator in the text becomes "<br>"; on a system whose separator is
      // "\n", "a\r\nb" becomes "a\r<br>b", since the pattern matches only that exact separator.
      if (text != null && !text.isEmpty()) {
        // preserve carriage returns if html
        invitation.setText(text.replaceAll(System.getProperty("line.separator"), "<br>"));
      }

      // set language if given through web service
      if (language != null && !language.isEmpty()) {
        // Callers pass "" when they have no locale, so the language falls back to Locale.ENGLISH,
        // stored as "en".
        invitation.setLanguage(language);
      } else {
        invitation.setLanguage(Locale.ENGLISH.toString());
      }

      if (isReplacement) {
        invitation.setInvitationType(Invitation.InvitationType.REPLACEMENT);
      } else {
        invitation.setInvitationType(Invitation.InvitationType.INVITATION);
      }

      matrix.create(invitation);
    } else {
      // A reused invitation is rewritten whenever a non-empty text is given, even identical text,
      // but its language changes only when a non-empty, different value arrives; email, type and
      // hashkey are kept.
      boolean toUpdate = false;

      // update if text is not null and not empty
      if (text != null && !text.isEmpty()) {
        // preserve carriage returns if html
        invitation.setText(text.replaceAll(System.getProperty("line.separator"), "<br>"));
        toUpdate = true;
      }

      // update if language changes
      if (language != null && !language.isEmpty()) {
        if (!language.equals(invitation.getLanguage())) {
          invitation.setLanguage(language);
          toUpdate = true;
        }
      }

      if (toUpdate) {
        matrix.update(invitation);
        logger.debug("Invitation object successfully updated {}", invitation.dumplight());
      } else {
        logger.debug("Nothing to update in invitation object {}", invitation.dumplight());
      }

    }
    // Returns either the reused invitation, possibly updated, or the one just created in the
    // current transaction.
    return invitation;
  }

  /**
   * Send invitation email to mail address provided in the email property of the
   * invited person
   */
  public static void sendInvitation(Matrix matrix, Locale locale, Person person, Person invitee,
      ComputingEnvironment computingEnvironment, Invitation invitation, String text, int casual)
      throws FrameworkException, MessagingException {

    logger.info("Send invitation from manager {} to user {} ({}) for platform {} for invitation {}", person, invitee,
        invitee.getEmailAddress(), computingEnvironment, invitation);

    // build passport URL redirecting to
    String email = invitee.getEmailAddress();
    // The address is URL-encoded for the passport query parameter, for example "a+b@host" becomes
    // "a%2Bb%40host"; if encoding fails the raw address is kept.
    try {
      email = URLEncoder.encode(invitee.getEmailAddress(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("Not able to encode Email {}", email);
    }

    // The default redirect target; it may be replaced below depending on the invitee's licenses.
    String redir = EnvPropertyUtil.getIFWEURL(matrix.getContext());
    String tenant = "";
    // The mail template name comes from the invitee's licenses on the environment, and owning a
    // "WXO" or "WXX" trigram redirects to a configured URL ending in "3ddrive"; any exception here
    // is only logged, so the mail is still sent with the template left as "".
    try {
      Set<License> licenses = UserRoleServices.getUserProducts(matrix, invitee.getName(), computingEnvironment.getName());
      Iterator<License> it = licenses.iterator();
      tenant = MailUtil.getInvitationTemplate(licenses);
      while (it.hasNext()) {
        License l = it.next();
        if (l.getTrigram().equals("WXO") || l.getTrigram().equals("WXX")) {
          redir = URLUtil.addSlashIfNeeded(EnvPropertyUtil.getSolidworksURL(matrix.getContext())) + "3ddrive";
          break;
        }
      }
    } catch (NullPointerException | URISyntaxException e) {
      logger.error("Exception during sendInvitation : Could not find mailTemplate.json");
    } catch (Exception e) {
      logger.error("Exception during sendInvitation", e);
    }

    // A matching template name starts a dedicated mail thread that receives neither the passport
    // URL nor the casual value; any other name, including "", builds the passport link.
    switch (tenant) {
    case "3DDrive":
      new MailThread.MailInvitation3DDriveThread(matrix, locale, person, invitee, computingEnvironment, text).start();
      break;

    default:
      // The redirect gets a trailing slash and is encoded as URL-safe Base64 without padding, for
      // example "abc" becomes "YWJj", so it fits in a query parameter.
      redir = URLUtil.addSlashIfNeeded(redir);
      String redirectURL = Base64.encodeBase64URLSafeString(redir.getBytes());
      String passportURL = EnvPropertyUtil.getPassportURL(matrix.getContext());
      // The link goes to the passport "login" page with the redirect, the encoded invitation email
      // and the "#register" fragment.
      passportURL = URLUtil.removeCAS(passportURL) + "login?redirect=" + redirectURL + "&invitationemail=" + email
          + "#register";

      // create and start mail sending thread
      new MailThread.MailInvitationThread(matrix, new InternetAddress(invitee.getEmailAddress()), locale, person,
          invitee, computingEnvironment, redir, passportURL, text, casual, EnvPropertyUtil.isOnPremisse(matrix.getContext())).start();
      break;
    }

  }

  /**
   * The grant mail is sent asynchronously: the thread is started and not joined, so a sending
   * failure after start is not seen here, while a malformed address fails with an
   * AddressException, a MessagingException, before the thread starts.
   */
  public static void sendGrantPlatform(Matrix matrix, Locale locale, Person person,
      ComputingEnvironment computingEnvironment, int casual)
      throws FrameworkException, MessagingException {
    logger.info("Send grant platform email to user {} ({}) for platform {}", person, person.getEmailAddress(),
        computingEnvironment);
    String redir = EnvPropertyUtil.getIFWEURL(matrix.getContext());
    // create and start mail sending
    new MailThread.MailGrantThread(matrix, new InternetAddress(person.getEmailAddress()), locale, person,
        computingEnvironment, redir, casual).start();
  }

  /**
   * Same asynchronous sending as sendGrantPlatform, for the mail telling the person they were
   * removed from the platform.
   */
  public static void sendUngrantPlatform(Matrix matrix, Locale locale, Person person,
      ComputingEnvironment computingEnvironment)
      throws FrameworkException, MessagingException {
    logger.info("Send ungrant platform email to user {} ({}) for platform {}", person, person.getEmailAddress(),
        computingEnvironment);
    new MailThread.MailUngrantThread(matrix, new InternetAddress(person.getEmailAddress()), locale, person,
        computingEnvironment).start();
  }

  /**
   * Invite/grant platform access or update manager roles without mail
   *
   * @param matrix        matrix
   * @param person        person
   * @param products      products
   * @param hasMembers    hasMembers
   * @param affinity      affinity
   * @param company       company
   * @throws Exception    Exception
   */
  public static void inviteNoMail(Matrix matrix, Person person, Set<License> products, HasMembers hasMembers,
      Affinity affinity, String company) throws Exception {

    // Role, visibility, casual and location come from the given relation; this method opens no
    // transaction, so the caller's transaction holds every write below.
    ComputingEnvironment computingEnvironment = hasMembers.getComputingEnvironment();
    matrix.fetch(computingEnvironment);
    HasMembers.Role role = hasMembers.getRole();
    HasMembers.Visibility visibility = hasMembers.getVisibility();
    int casual = hasMembers.getCasual();
    String location = hasMembers.getLocation();

    logger.debug("InviteNoMail person {} on platform {} as {} ", person, computingEnvironment, role);
    PCS pcs = new PCS("invite");

    pcs.lap("transaction");

    // add company from manager into invited user affinity if not empty
    if (company != null && !company.isEmpty()) {
      // The company is written to the passed affinity before the grant check, so it is stored even
      // when the person turns out to be already granted.
      affinity.setAffinity("company_" + computingEnvironment.getName(), company);
      AffinityUtil.update(matrix, affinity);
      pcs.lap("company");
    }

    // grant
    if (PersonUtil.isGranted(matrix, person, computingEnvironment)) {
      // An already granted person gets no products, no role changes and no push; only the company
      // update above has happened.
      logger.debug("User {} is already granted on platform {}", person, computingEnvironment);
      return;
    }
    pcs.lap("granted check");

    // Only Platform-type environments get the membership and main license, always as ACTIVE; other
    // types skip the grant but still go on to the products and push below.
    if (computingEnvironment.getEnvironmentType() == ComputingEnvironment.Type.Platform) {
      // Status is always ACTIVE (No pending users)
      PlatformServices.grantPlatform(matrix, person, computingEnvironment, role, HasMembers.State.ACTIVE, visibility,
          casual, location);
    }
    pcs.lap("grant");
    logger.debug("User {} invited to platform {}", person, computingEnvironment);

    // update active roles
    Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));
    // "CSV" and "Operator" are added to active roles and written through the passed affinity
    // object.
    active_roles.add("CSV");
    active_roles.add("Operator");
    affinity.setAffinity("active_roles", Util.dump(active_roles));
    AffinityUtil.update(matrix, affinity);

    // invite to applications
    if (products != null) {
      // A null product set is allowed and skips the grants; each license is granted with
      // person.getId() as the person reference.
      for (License license : products) {
        ProductUtil.grantProduct(matrix, person.getId(), computingEnvironment.getName(), license);
      }
    }

    pcs.lap("commit");
    pcs.log();
    logger.debug("Transaction committed for person {}", person);

    // call push here
    PushData pushData = new PushData(computingEnvironment.getName());
    PushDataUser pushDataUser = new PushDataUser(person.getEmailAddress());
    // The push describes the person by email with active and state 0, role 1 for ADMIN and 0
    // otherwise, and the visibility lower-cased as status.
    pushDataUser.setActive(0);
    pushDataUser.setState(0);
    pushDataUser.setFirstname(person.getFirstName());
    pushDataUser.setLastame(person.getLastName());
    pushDataUser.setEmail(person.getEmailAddress());
    pushDataUser.setRole(role == HasMembers.Role.ADMIN ? 1 : 0);
    pushDataUser.setStatus(visibility.toString().toLowerCase());
    if (company != null && !company.isEmpty()) {
      pushDataUser.setCompany(company);
    }
    if (location != null && !location.isEmpty()) {
      pushDataUser.setLocation(location);
    }
    pushData.add(pushDataUser);
    // prepare synchro with api object but not started yet
    UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);

    pcs.lap("prepare-synchro");
    // A push lock held by another request only produces a warning; the data changes stay in the
    // caller's transaction and the method returns normally.
    if (!PushUtil.canPush(matrix, person.getName(), computingEnvironment.getName())) {
      logger.warn("User {} is locked by another push request on platform {}", person, computingEnvironment);
    } else {
      logger.debug("User {} is ready for push request", person);
      logger.debug("Begin PUSH");
      // The push thread is started and not joined, so its result is not checked here.
      userPushRequestSender.start();
    }
  }

  /**
   * Invite email on platform
   *
   * @param matrix                matrix
   * @param email                 email
   * @param computingEnvironment   computingEnvironment
   * @param visibility            visibility
   * @param company               company
   * @param invitedByPerson       invitedByPerson
   * @param locale                locale
   * @param text                  text
   * @param casual                casual
   * @param location              location
   * @return Success if operation is done without any error
   */
  public static boolean inviteMember(Matrix matrix, String email, ComputingEnvironment computingEnvironment,
      HasMembers.Visibility visibility, String company, Person invitedByPerson, Locale locale, String text,
      int casual, String location) {

    logger.debug("Invite email {} on platform {} as {} by User {} ", email, computingEnvironment,
        HasMembers.Role.MEMBRE, invitedByPerson);

    PCS pcs = new PCS("invite");
    // Runs in its own read-write transaction; only the four exception types caught at the end are
    // turned into an abort and false, and any other exception propagates to the caller.
    try {

      // begin transaction
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // fetch invited user
      Person person = PersonUtil.fetchByEmail(matrix, email);
      pcs.lap("fetch by email");
      // An unknown email creates a person named after the email, fetches it back by that name and
      // stores the email attribute, so a later fetchByEmail finds the same person.
      if (person == null) {
        logger.debug("There is no user having email '{}'", email);

        // create user with just the email
        PersonServices.create(matrix, email);
        pcs.lap("create");
        logger.debug("Person {} created", email);

        // fetch newly created person
        String userid = email;
        person = new Person(userid);
        matrix.fetch(person);
        pcs.lap("fetch");
        logger.debug("Fetched person {}", person.dumplight());
        logger.debug("Fetched person  {}", person.dump());

        // update email with email attr to be consistent with user fetched by email
        person.setEmailAddress(email);
        matrix.update(person);
        pcs.lap("update");
        if (company != null && !company.isEmpty()) {
          Affinity affinity = AffinityUtil.fetch(matrix, person);
          affinity.setAffinity("company_" + computingEnvironment.getName(), company);
          AffinityUtil.update(matrix, affinity);
          pcs.lap("company");
        }
        logger.debug("Successfully set email of newly created Person {} to {}", person, email);
      } else {
        logger.debug("Found user {} having email '{}'\n{}", person, email, person.dump());
        // add company from manager into invited user affinity if not empty
        if (company != null && !company.isEmpty()) {
          Affinity affinity = AffinityUtil.fetch(matrix, person);
          affinity.setAffinity("company_" + computingEnvironment.getName(), company);
          AffinityUtil.update(matrix, affinity);
          pcs.lap("company");
        }
      }

      // Re-inviting a granted person creates no invitation: it sends the grant mail again, picking
      // the locale of a consumed invitation first, then the argument, then English, and commits.
      if (PersonUtil.isGranted(matrix, person, computingEnvironment)) {
        logger.debug("User {} is already granted on platform {}", person, computingEnvironment);

        // fetch consumed invitation where locale is specified
        Locale localeConsumedInvit = InvitationUtil.getLocaleFromConsumedInvitation(matrix, person,
            computingEnvironment);
        // priority management
        Locale finalLocale = Locale.ENGLISH;
        if (localeConsumedInvit != null) {
          logger.debug("Using locale retrieved from invitation {}", localeConsumedInvit);
          finalLocale = localeConsumedInvit;
        } else if (locale != null) {
          logger.debug("No locale retrieved from invitation, using locale from web service {}", locale);
          finalLocale = locale;
        } else {
          logger.debug(
              "No locale retrieved from invitation, no locale given through web service, using default locale {}",
              finalLocale);
        }

        // send grant platform (re-invite licensed user)
        HasMembers relation = new HasMembers(person, computingEnvironment);
        // The casual value in the mail comes from the stored relation, not from the argument.
        matrix.fetch(relation);
        sendGrantPlatform(matrix, finalLocale, person, computingEnvironment, relation.getCasual());
        pcs.lap("sent");

        // end transaction
        pcs.log();
        matrix.commit();

        return true;
      }
      logger.debug("User {} is not yet granted on platform {}", person, computingEnvironment);
      // From here the person is not granted: the membership is set as MEMBRE and PENDING, and the
      // main license is granted only if the environment's giveLicense is on.
      pcs.lap("granted check");

      // Status is always PENDING (Not granted)
      grantPlatform(matrix, person, computingEnvironment, HasMembers.Role.MEMBRE, HasMembers.State.PENDING, visibility,
          casual, location, computingEnvironment.giveLicense());
      pcs.lap("grant");
      logger.debug("User {} invited to platform {}", person, computingEnvironment);

      // When licenses are given, the first platform license and "Operator" are added to active
      // roles; grantPlatform may already have added the license, and the set keeps it once.
      if (computingEnvironment.giveLicense()) {
        Affinity affinity = AffinityUtil.fetch(matrix, person);
        Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));
        active_roles.add(ProductUtil.firstPlatformLicense());
        active_roles.add("Operator");
        affinity.setAffinity("active_roles", Util.dump(active_roles));
        AffinityUtil.update(matrix, affinity);
      }

      // create invitation
      Invitation invitation = createInvitation(matrix, invitedByPerson, person, computingEnvironment, text,
          locale != null ? locale.toString() : "");
      pcs.lap("invitation");
      // The mail locale comes from the invitation's stored language, so a reused invitation keeps
      // its language when no locale was given; the mail thread is started before the commit below.
      if (invitation == null) {
        logger.error("Impossible to fetch or create invitation for email {} by manager {} on platform {}",
            person.getEmailAddress(), invitedByPerson, computingEnvironment);
        // abort transaction
        matrix.abort();
        return false;
      }

      // send invitation
      sendInvitation(matrix, new Locale(invitation.getLanguage()), invitedByPerson, person, computingEnvironment,
          invitation, invitation.getText(), casual);
      pcs.lap("sent");
      logger.debug("Invitation successfully created and sent");

      // end transaction
      matrix.commit();
      pcs.lap("commit");
      pcs.log();
      logger.debug("Transaction committed for email {}", email);

      return true;

    } catch (MatrixException | MQLException | MessagingException | NoSuchAlgorithmException me) {
      // Aborting without exception keeps the original error as the logged cause and the false
      // result as the only signal to the caller.
      logger.error("Exception while inviting email {} on platform {}", email, computingEnvironment);
      logger.error("Exception during invitation", me);
      matrix.abortNoException();
      return false;
    }
  }

  /**
   * Give the platform membership and the licenses of a previous user to a person,
   * then remove the relation of the previous user
   *
   * @param matrix         matrix
   * @param person         person receiving the roles
   * @param previousPerson person giving the roles
   * @param hasMembers     relation of the previous user
   * @param affinity       affinity
   * @param company        company
   * @throws Exception     Exception
   */
  public static void giveRoles(Matrix matrix, Person person, Person previousPerson, HasMembers hasMembers,
      Affinity affinity, String company) throws Exception {

    // Role, visibility, casual and location come from the previous person's relation; no
    // transaction is opened, so everything below runs in the caller's.
    ComputingEnvironment computingEnvironment = hasMembers.getComputingEnvironment();
    matrix.fetch(computingEnvironment);
    HasMembers.Role role = hasMembers.getRole();
    HasMembers.Visibility visibility = hasMembers.getVisibility();
    int casual = hasMembers.getCasual();
    String location = hasMembers.getLocation();

    logger.debug("InviteNoMail person {} on platform {} as {} ", person, computingEnvironment, role);
    PCS pcs = new PCS("invite");

    pcs.lap("transaction");

    // add company into user affinity if not empty
    if (company != null && !company.isEmpty()) {
      // The company goes into the passed affinity before anything else, whether or not the new
      // person is already granted.
      affinity.setAffinity("company_" + computingEnvironment.getName(), company);
      AffinityUtil.update(matrix, affinity);
      pcs.lap("company");
    }

    // grant
    if (PersonUtil.isGranted(matrix, person, computingEnvironment)) {
      // An already granted person keeps their own membership; otherwise a Platform-type
      // environment grants the previous person's role, visibility, casual and location as ACTIVE
      // together with the main license.
      logger.debug("User {} is already granted on platform {}", person, computingEnvironment);
    } else if (computingEnvironment.getEnvironmentType() == ComputingEnvironment.Type.Platform) {
      PlatformServices.grantPlatform(matrix, person, computingEnvironment, role, HasMembers.State.ACTIVE, visibility,
          casual, location);
    }
    pcs.lap("granted check");
    pcs.lap("grant");
    logger.debug("User {} invited to platform {}", person, computingEnvironment);

    // The push record is built before the license transfer so addLicense can collect the
    // transferred licenses; the same object later goes into both the platform push and the
    // linked-environment push.
    PushDataUser pushDataUser = new PushDataUser(person.getEmailAddress());
    pushDataUser.setActive(0);
    pushDataUser.setState(0);
    pushDataUser.setFirstname(person.getFirstName());
    pushDataUser.setLastame(person.getLastName());
    pushDataUser.setEmail(person.getEmailAddress());
    pushDataUser.setRole(role == HasMembers.Role.ADMIN ? 1 : 0);
    pushDataUser.setStatus(visibility.toString().toLowerCase());
    // The company is set even when null or empty, unlike the other push builders in this class.
    pushDataUser.setCompany(company);
    if (location != null && !location.isEmpty()) {
      pushDataUser.setLocation(location);
    }

    // move licenses owned on the platform
    Set<License> userLicenses = UserRoleServices.getUserProducts(matrix, previousPerson.getName(),
        hasMembers.getComputingEnvironment().getName());
    // Each platform license of the previous person is granted to the new one unless a UserRole
    // named trigram-name-environment already exists, such as "XYZ-user1-ENV1", or it is the main
    // platform license; every listed license is removed from the previous person either way.
    if (userLicenses != null && userLicenses.size() > 0) {
      for (License license : userLicenses) {
        logger.debug("Add License {} for {} from {}", license, computingEnvironment.getName(), person.getName());
        if (!matrix.exists(new UserRole(license.getTrigram() + "-" + person.getName() + "-"
            + computingEnvironment.getName()))
            && !license.getTrigram().equals(ProductUtil.firstPlatformLicense())) {
          UserRoleServices.grantProduct(matrix, person.getName(), computingEnvironment.getName(), license);
          pushDataUser.addLicense(matrix, license, computingEnvironment.getName());
          logger.debug("Add License {} to {}", license, person.getName());
        }
        UserRoleServices.removeProduct(matrix, previousPerson.getName(),
            hasMembers.getComputingEnvironment().getName(), license);
        logger.debug("remove License {} from {}", license, previousPerson.getName());
      }
      // The platform push is prepared only when the previous person had at least one license
      // there; a push lock skips it with a warning.
      PushData pushData = new PushData(computingEnvironment.getName());
      pushData.add(pushDataUser);
      // prepare synchro with api object but not started yet
      UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);
      pcs.lap("prepare-synchro");
      if (!PushUtil.canPush(matrix, person.getName(), computingEnvironment.getName())) {
        logger.warn("User {} is locked by another push request on platform {}", person, computingEnvironment);
      } else {
        logger.debug("User {} is ready for push request", person);
        logger.debug("Begin PUSH");
        userPushRequestSender.start();
      }
    }

    // move licenses owned on the linked environment
    Set<License> linkedLicenses = UserRoleServices.getUserProducts(matrix, previousPerson.getName(),
        hasMembers.getComputingEnvironment().getLinkedEnvironment());
    // Licenses on the linked environment are moved with no existence check, only skipping the main
    // platform license; they are added to the same push record, so this push also carries the
    // platform licenses added above.
    if (linkedLicenses != null && linkedLicenses.size() > 0) {
      for (License license : linkedLicenses) {
        logger.debug("Add License {} for {} from {}", license, computingEnvironment.getLinkedEnvironment(),
            person.getName());
        if (!license.getTrigram().equals(ProductUtil.firstPlatformLicense())) {
          UserRoleServices.grantProduct(matrix, person.getName(), computingEnvironment.getLinkedEnvironment(),
              license);
          pushDataUser.addLicense(matrix, license, computingEnvironment.getLinkedEnvironment());
          logger.debug("Add License WU {} to {}", license, person.getName());
        }
        UserRoleServices.removeProduct(matrix, previousPerson.getName(),
            hasMembers.getComputingEnvironment().getLinkedEnvironment(), license);
        logger.debug("remove License {} from {}", license, previousPerson.getName());
      }
      PushData linkedPushData = new PushData(computingEnvironment.getLinkedEnvironment());
      linkedPushData.add(pushDataUser);
      UserPushRequestSender linkedPushRequestSender = new UserPushRequestSender(matrix, linkedPushData, null);
      // The push lock is checked against the linked environment name, independently of the
      // platform lock above.
      if (!PushUtil.canPush(matrix, person.getName(), computingEnvironment.getLinkedEnvironment())) {
        logger.warn("User {} is locked by another push request on platform {}", person,
            computingEnvironment.getLinkedEnvironment());
      } else {
        logger.debug("User {} is ready for push request", person);
        logger.debug("Begin PUSH");
        linkedPushRequestSender.start();
      }
    }

    logger.debug("disconnect old relation from {}", previousPerson.getName());
    // The previous person's platform relation is disconnected last; their membership on the linked
    // environment is not touched here.
    matrix.disconnect(hasMembers);
  }

  /**
   * Invite email on platform and send the invitation mail
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment computingEnvironment,
      HasMembers.Role role, HasMembers.Visibility visibility, String company, Person invitedByPerson,
      Map<String, Set<License>> products, Locale locale, String text, Assignation assignation, int casual,
      String location) {
    // Delegates with sendMail true.
    return invite(matrix, email, computingEnvironment, role, visibility, company, invitedByPerson, products, locale,
        text, assignation, casual, location, true);
  }

  /**
   * Invite email on platform and grant the given products per environment
   *
   * @param matrix                matrix
   * @param email                 email
   * @param computingEnvironment  computingEnvironment
   * @param role                  role
   * @param visibility            visibility
   * @param company               company
   * @param invitedByPerson       invitedByPerson
   * @param products              products to grant per environment name
   * @param locale                locale
   * @param text                  text
   * @param assignation           licenses already assigned
   * @param casual                casual
   * @param location              location
   * @param sendMail              send the invitation mail
   * @return Success if operation is done without any error
   */
  public static boolean invite(Matrix matrix, String email, ComputingEnvironment computingEnvironment,
      HasMembers.Role role, HasMembers.Visibility visibility, String company, Person invitedByPerson,
      Map<String, Set<License>> products, Locale locale, String text, Assignation assignation, int casual,
      String location, boolean sendMail) {

    logger.debug("Invite email {} on platform {} as {} by manager {} ", email, computingEnvironment, role,
        invitedByPerson);

    PCS pcs = new PCS("invite");
    // Runs in its own read-write transaction; any exception aborts it and returns false, including
    // failures after the commit further down.
    try {

      // begin transaction
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // fetch invited user
      Person person = PersonUtil.fetchByEmail(matrix, email);
      pcs.lap("fetch by email");
      // Same creation path as inviteMember: a person named by the email is created, fetched and
      // given the email attribute so fetchByEmail finds it next time.
      if (person == null) {
        logger.debug("There is no user having email '{}'", email);

        // create user with just the email
        PersonServices.create(matrix, email);
        pcs.lap("create");
        logger.debug("Person {} created", email);

        // fetch newly created person
        person = new Person(email);
        matrix.fetch(person);
        pcs.lap("fetch");
        logger.debug("Fetched person {}", person.dumplight());
        logger.debug("Fetched person  {}", person.dump());

        // update email with email attr to be consistent with user fetched by email
        person.setEmailAddress(email);
        matrix.update(person);
        pcs.lap("update");
        logger.debug("Successfully set email of newly created Person {} to {}", person, email);
      } else {
        logger.debug("Found user {} having email '{}'\n{}", person, email, person.dump());
      }

      // add company from manager into invited user affinity if not empty
      if (company != null && !company.isEmpty()) {
        // The company is stored under "company_" plus the platform name, so a person can hold a
        // different company per platform.
        Affinity affinity = AffinityUtil.fetch(matrix, person);
        affinity.setAffinity("company_" + computingEnvironment.getName(), company);
        AffinityUtil.update(matrix, affinity);
        pcs.lap("company");
      }

      // A person already granted gets only the grant mail again, with the locale picked in the
      // order consumed invitation, argument, English; products in the map are not granted.
      if (PersonUtil.isGranted(matrix, person, computingEnvironment)) {
        logger.debug("User {} is already granted on platform {}", person, computingEnvironment);

        // fetch consumed invitation where locale is specified
        Locale localeConsumedInvit = InvitationUtil.getLocaleFromConsumedInvitation(matrix, person,
            computingEnvironment);
        // priority management
        Locale finalLocale = Locale.ENGLISH;
        if (localeConsumedInvit != null) {
          logger.debug("Using locale retrieved from invitation {}", localeConsumedInvit);
          finalLocale = localeConsumedInvit;
        } else if (locale != null) {
          logger.debug("No locale retrieved from invitation, using locale from web service {}", locale);
          finalLocale = locale;
        } else {
          logger.debug(
              "No locale retrieved from invitation, no locale given through web service, using default locale {}",
              finalLocale);
        }

        // send grant platform (re-invite licensed user)
        HasMembers relation = new HasMembers(person, computingEnvironment);
        matrix.fetch(relation);
        sendGrantPlatform(matrix, finalLocale, person, computingEnvironment, relation.getCasual());
        pcs.lap("sent");

        // end transaction
        pcs.log();
        matrix.commit();

        return true;
      }
      // The person is made a PENDING member with the given role, but grantProduct is false, so the
      // main license comes only from the products map.
      pcs.lap("granted check");

      // Status is always PENDING (Not granted)
      grantPlatform(matrix, person, computingEnvironment, role, HasMembers.State.PENDING, visibility, casual,
          location, false);
      pcs.lap("grant");
      logger.debug("User {} invited to platform {}", person, computingEnvironment);

      // The first platform license and "Operator" go into active roles even though grantPlatform
      // was told not to grant the main product.
      Affinity affinity = AffinityUtil.fetch(matrix, person);
      Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));
      active_roles.add(ProductUtil.firstPlatformLicense());
      active_roles.add("Operator");
      pcs.lap("products to grant");

      // A copy of the trigram set from ProductUtil.solidWorksLicenses(); granting one of these
      // trigrams also makes it the default role.
      Set<String> solidWorksLicenses = new HashSet<>(ProductUtil.solidWorksLicenses());
      // Each key of the products map is an environment name whose licenses are granted there; a
      // null map fails here and ends in the abort-and-false path.
      for (Map.Entry<String, Set<License>> entry : products.entrySet()) {
        ComputingEnvironment environment = new ComputingEnvironment(entry.getKey());
        matrix.fetch(environment);
        Set<License> licensesToGrant = entry.getValue();
        logger.debug("Grant on environment {} to user {} products [{}]", environment, person,
            LicenseUtil.dumpSet(licensesToGrant));
        // Ownership is checked against the caller's Assignation snapshot rather than the database,
        // and licenses already owned are skipped without touching active roles.
        Set<License> ownedLicenses = assignation.getLicenses(person.getName(), environment.getName());
        logger.debug("User {} already owns products [{}] on environment {}", person,
            LicenseUtil.dumpSet(ownedLicenses), environment);
        for (License license : licensesToGrant) {
          logger.debug("Need to grant license {} to user {} on environment {}", license, person, environment);
          if (ownedLicenses.contains(license)) {
            logger.debug("User {} already owns license {} on environment {}", person, license, environment);
            continue;
          }
          // After each grant the trigram joins active roles; when several trigrams from that set
          // are granted, the last one iterated becomes "default_role".
          UserRoleServices.grantProduct(matrix, person.getName(), environment.getName(), license);
          active_roles.add(license.getTrigram());
          if (solidWorksLicenses.contains(license.getTrigram())) {
            affinity.setAffinity("default_role", license.getTrigram());
          }
          logger.debug("Product {} granted to user {} on environment {}", license, person, environment);

          // For a WU the state is ACTIVE if any granted platform of the person links to it,
          // PENDING if none does but a pending one does, and ACTIVE if neither; for example W1
          // linked from granted P1 and pending P2 becomes ACTIVE.
          if (environment.isWU()) {
            // WU state is pending only when linked to a pending platform and to no granted platform
            boolean linkedToGrantedPlatform = false;
            Map<String, ComputingEnvironment> grantedPlatforms = ComputingEnvironmentUtil
                .fetchGrantedPlatforms(matrix, person);
            for (ComputingEnvironment platform : grantedPlatforms.values()) {
              linkedToGrantedPlatform = linkedToGrantedPlatform
                  || platform.getLinkedEnvironment().equals(environment.getName());
            }
            boolean linkedToPendingPlatform = false;
            if (!linkedToGrantedPlatform) {
              Map<String, ComputingEnvironment> pendingPlatforms = ComputingEnvironmentUtil
                  .fetchPendingPlatforms(matrix, person);
              for (ComputingEnvironment platform : pendingPlatforms.values()) {
                linkedToPendingPlatform = linkedToPendingPlatform
                    || platform.getLinkedEnvironment().equals(environment.getName());
              }
            }
            // grantWU runs once per license granted on the WU; on an existing relation it only
            // moves PENDING to ACTIVE, so repeated calls do not downgrade it.
            grantWU(matrix, person, environment,
                linkedToPendingPlatform ? HasMembers.State.PENDING : HasMembers.State.ACTIVE);
          }
        }
      }
      pcs.lap("products to grant done");
      // Active roles and any new default role are written once, after all environments are
      // processed.
      affinity.setAffinity("active_roles", Util.dump(active_roles));
      AffinityUtil.update(matrix, affinity);

      // create invitation
      Invitation invitation = createInvitation(matrix, invitedByPerson, person, computingEnvironment, text,
          locale != null ? locale.toString() : "");
      pcs.lap("invitation");
      if (invitation == null) {
        logger.error("Impossible to fetch or create invitation for email {} by manager {} on platform {}",
            person.getEmailAddress(), invitedByPerson, computingEnvironment);
        // abort transaction
        matrix.abort();
        return false;
      }

      // send invitation
      if (sendMail) {
        // With sendMail false the invitation is still created or refreshed, only the mail is
        // skipped.
        sendInvitation(matrix, new Locale(invitation.getLanguage()), invitedByPerson, person, computingEnvironment,
            invitation, invitation.getText(), casual);
        pcs.lap("sent");
        logger.debug("Invitation successfully created and sent");
      }

      // end transaction
      matrix.commit();
      pcs.lap("commit");
      pcs.log();
      logger.debug("Transaction committed for email {}", email);

      // synchronize services
      PushData pushData = new PushData(computingEnvironment.getName());
      // The push runs after the commit and is keyed by email, since the person is still pending.
      PushDataUser pushDataUser = new PushDataUser(person.getEmailAddress());
      // Only the licenses listed for the invited platform itself are filtered through
      // synchronizable and pushed; licenses on other environments are left out of this push.
      if (products.containsKey(computingEnvironment.getName()) && products.get(computingEnvironment.getName()) != null
          && !products.get(computingEnvironment.getName()).isEmpty()) {
        Set<License> variableLicenses = UserRoleServices.synchronizable(matrix,
            products.get(computingEnvironment.getName()), computingEnvironment, person.getName());
        pcs.lap("synchronizable");
        logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(variableLicenses));
        pushDataUser.addLicense(matrix, variableLicenses);
      }
      pushDataUser.setActive(0);
      pushDataUser.setState(0);
      pushDataUser.setFirstname(person.getFirstName());
      pushDataUser.setLastame(person.getLastName());
      pushDataUser.setEmail(person.getEmailAddress());
      pushDataUser.setRole(role == HasMembers.Role.ADMIN ? 1 : 0);
      pushDataUser.setStatus(visibility.toString().toLowerCase());
      if (company != null && !company.isEmpty()) {
        pushDataUser.setCompany(company);
      }
      if (location != null && !location.isEmpty()) {
        pushDataUser.setLocation(location);
      }
      pushData.add(pushDataUser);
      // prepare synchro with api object but not started yet
      UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);

      pcs.lap("prepare-synchro");
      // A push lock only logs a warning; the invite is already committed and the method still
      // returns true.
      if (!PushUtil.canPush(matrix, person.getName(), computingEnvironment.getName())) {
        logger.warn("User {} is locked by another push request on platform {}", person, computingEnvironment);
      } else {
        logger.debug("User {} is ready for push request", person);
        logger.debug("Begin PUSH");
        userPushRequestSender.start();
      }

      return true;

    } catch (Exception e) {
      logger.error("Exception while inviting email {} on platform {}", email, computingEnvironment);
      logger.error("Exception during invitation", e);
      matrix.abortNoException();
      return false;
    }
  }

  /**
   * Invite an email to replace the manager on the platform
   *
   * @param matrix                matrix
   * @param email                 email
   * @param person                person having the email, or null
   * @param computingEnvironment  computingEnvironment
   * @param company               company
   * @param manager               manager to replace
   * @param locale                locale
   * @param text                  text
   * @return Success if operation is done without any error
   */
  public static boolean replaceMe(Matrix matrix, String email, Person person, ComputingEnvironment computingEnvironment,
      String company, Person manager, Locale locale, String text) {

    logger.debug("Replace manager {} by email {} on platform {}", manager, email, computingEnvironment);

    PCS pcs = new PCS("replace-me");
    // Runs in its own read-write transaction; the caller supplies the person for the email, or
    // null to create one here.
    try {

      // begin transaction
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // A null person is created from the email and fetched back by that name, the same way invite
      // does.
      if (person == null) {
        logger.debug("There is no user having email '{}'", email);

        // create user with just the email
        PersonServices.create(matrix, email);
        pcs.lap("create");
        logger.debug("Person {} created", email);

        // fetch newly created person
        person = new Person(email);
        matrix.fetch(person);
        pcs.lap("fetch");
        logger.debug("Fetched person {}", person.dumplight());
        logger.debug("Fetched person  {}", person.dump());

        // update email with email attr to be consistent with user fetched by email
        person.setEmailAddress(email);
        matrix.update(person);
        pcs.lap("update");
        logger.debug("Successfully set email of newly created Person {} to {}", person, email);
      } else {
        logger.debug("Found user {} having email '{}'\n{}", person, email, person.dump());
      }

      // add company into invited user affinity if not empty
      if (company != null && !company.isEmpty()) {
        Affinity affinity = AffinityUtil.fetch(matrix, person);
        affinity.setAffinity("company_" + computingEnvironment.getName(), company);
        AffinityUtil.update(matrix, affinity);
        pcs.lap("company");
      }

      // create replacement
      Invitation invitation = createInvitation(matrix, manager, person, computingEnvironment, text,
          locale != null ? locale.toString() : "", true);
      // The replacement invitation is keyed by manager and platform, so a previous replacement to
      // another address has been deleted by createInvitation.
      pcs.lap("invitation");
      // On success the mail is sent with casual 0, then the transaction commits; the four caught
      // exception types abort and return false.
      if (invitation == null) {
        logger.error("Impossible to fetch or create invitation for email {} by manager {} on platform {}",
            person.getEmailAddress(), manager, computingEnvironment);
        // abort transaction
        matrix.abort();
        return false;
      }

      // send invitation
      sendInvitation(matrix, new Locale(invitation.getLanguage()), manager, person, computingEnvironment, invitation,
          invitation.getText(), 0);
      pcs.lap("sent");
      logger.debug("Invitation successfully created and sent");

      // end transaction
      matrix.commit();
      pcs.lap("commit");
      pcs.log();
      logger.debug("Transaction committed for email {}", email);

      return true;

    } catch (MatrixException | MQLException | MessagingException | NoSuchAlgorithmException me) {
      logger.error("Exception while inviting email {} on platform {}", email, computingEnvironment);
      logger.error("Exception during invitation", me);
      matrix.abortNoException();
      return false;
    }
  }

  /**
   * Consume hashkey invitation with userid - flag User pending on platform -
   * synchronize variable products with DS services
   *
   * @param matrix           matrix
   * @param invitation       invitation
   * @param userId           userId
   * @param casUserPostField casUserPostField
   * @return
   * 1 - user under push lock
   * 2 - invalid request or technical error
   * 3 - no enough licenses to consume this invitation
   * 4 - no variable product to synchronize
   * 5 - push to DS services or final commit failed
   * 0 - success
   * @throws Exception Exception
   */
  public static int consumeInvitation(Matrix matrix, Invitation invitation, String userId,
      Map<Attribute, String> casUserPostField) throws Exception {

    PCS pcs = new PCS("consume invitation");
    logger.debug("consume invitation {}", invitation);

    // app must notify the userid here
    if (userId == null || userId.isEmpty()) {
      // Reject with userid is null or empty
      logger.error("Consume invitation: userid is required");
      // Rejected before any transaction is opened, so there is nothing to abort.
      return 2;
    }

    // The caller must not hold a transaction, because this method commits midway, pushes, then
    // opens a second one; returning 2 here leaves the caller's transaction untouched.
    if (matrix.isTransactionActive()) {
      logger.error("Matrix transaction must NOT be active when starting invitation consumption");
      return 2;
    }

    matrix.beginTransactionReadWrite();
    pcs.lap("transaction");

    // Any exception from here aborts whichever transaction is open and is rethrown to the caller.
    try {

      // check if invitation has been already used
      if (invitation.isConsumed()) {
        // A consumed invitation is replayable only by its own consumer, which commits and returns
        // 0; any other user gets 2.
        logger.debug("Invitation has already been consumed by user {}", invitation.getConsumer());

        if (invitation.getConsumer().equals(userId)) {
          // if same userid then proceed
          logger.debug("Invitation has already been consumed by the same user, proceed");
          // end transaction
          matrix.commit();
          return 0;
        } else {
          logger.error("Invitation has already been consumed by {} but user {} tries to consume this invitation",
              invitation.getConsumer(), userId);
          // abort transaction
          matrix.abort();
          return 2;
        }
      }
      logger.debug("Invitation has not been consumed yet");

      // fetch user
      Person person = PersonUtil.fetchByEmail(matrix, invitation.getEmail());
      // The invited person is found by the email stored on the invitation, not by userId.
      if (person == null) {
        logger.error("Unable to find user having email {} for invitation\n{}", invitation.getEmail(),
            invitation.dump());
        matrix.abort();
        return 2;
      }
      pcs.lap("user");
      logger.debug("Fetched user {}\n{}", person, person.dump());

      // fetch platform
      String action = invitation.getAction();
      // The platform comes from the invitation action, which createInvitation set to the platform
      // name.
      ComputingEnvironment computingEnvironment = new ComputingEnvironment(action);
      matrix.fetch(computingEnvironment);
      pcs.lap("platform");
      logger.debug("Fetched platform {}", computingEnvironment);

      // fetch user details from cas user post field
      String firstName = casUserPostField.get(Attribute.firstname);
      String lastName = casUserPostField.get(Attribute.lastname);
      String email = casUserPostField.get(Attribute.email);
      // The email sent back at login must equal the invited email ignoring case; a missing email
      // field gives null, which never matches, so the result is 2.
      if (!invitation.getEmail().equalsIgnoreCase(email)) {
        logger.error("Email from invitation is '{}' and email from DSPassport is '{}'", invitation.getEmail(), email);
        matrix.abort();
        return 2;
      }
      logger.debug("Email from invitation ({}) and email fetched from DSPassport ({}) match (ignore case)",
          invitation.getEmail(), email);

      // checking pending relation
      if (!PersonUtil.isPending(matrix, person, computingEnvironment)) {
        // Only a person still pending on the platform can consume; a granted or absent relation
        // returns 2.
        logger.error("User {} is not pending on platform {}", person, computingEnvironment);
        matrix.abort();
        return 2;
      }
      pcs.lap("pending");
      logger.debug("User {} is pending on platform {} as expected", person, computingEnvironment);

      // HasMembers relation
      HasMembers relation = new HasMembers(computingEnvironment, person);
      matrix.fetch(relation);
      pcs.lap("relation");
      logger.debug("Fetched relation {}\n{}", relation, relation.dump());
      // Read once and reused for the user-role renaming and for choosing between the two license
      // checks below.
      boolean onPremises = EnvPropertyUtil.isOnPremisse(matrix.getContext());
      // UserRole -> Update user_id
      if (!onPremises && person.getName().equals(userId)) {
        // Outside on-premises setups, when the person is already named by userId, the user roles
        // stored under the email are moved to userId now; otherwise the move happens after the
        // rename further down.
        Set<License> licenses = UserRoleServices.getUserProducts(matrix, person.getEmailAddress(),
            computingEnvironment.getName());
        UserRoleUtil.updateUserRole(matrix, person.getEmailAddress(), userId, action, licenses);
      }

      // fetch owned products on platform
      Set<License> userLicenses = UserRoleServices.getUserProducts(matrix, person.getName(),
          computingEnvironment.getName());
      logger.debug("Here are the license to consume the invitation for the user {}", person.getName());
      // The owned licenses are completed with product data before the availability and
      // synchronizable checks use them.
      LicenseUtil.hydrate(userLicenses,
          ProductUtil.fetch(matrix, LicenseUtil.toTrigrams(userLicenses), false, false));
      pcs.lap("products");

      logger.debug("User {} owns on platform {} products [{}]", person, computingEnvironment,
          LicenseUtil.dumpSet(userLicenses));

      // Outside on-premises setups, user roles on this tenant and on other tenants are paired so
      // that an unlicensed, unconnected role can use a licensed, unrestricted role with the same
      // role ID and casual hour on the other side.
      if (!onPremises) {
        // UserRole -> Connect locked product
        Set<UserRole> userRolesGranted = UserRoleUtil.getUserRolesOnTenant(matrix,
            computingEnvironment.getName(), person.getName(), UserRoleUtil.getCrossCompanyRoles());
        logger.debug("userRolesGranted [{}] -> size = {}", userRolesGranted, userRolesGranted.size());
        Set<UserRole> allUserRoles = UserRoleUtil.getUserUserRolesOnOtherTenants(matrix, person.getName(),
            computingEnvironment.getName(), UserRoleUtil.getCrossCompanyRoles());
        logger.debug("allUserRoles [{}] -> size = {}", allUserRoles, allUserRoles.size());

        String sameOnlineInstance = "";
        Affinity affinity = AffinityUtil.fetch(matrix, person);
        // Pairs are tried in both directions; once a role is marked connected in memory, later
        // pairs with it fail the unconnected test, so each unlicensed role is paired at most once
        // per call.
        for (UserRole ur : allUserRoles) {
          logger.debug("UserRole find on other tenant{}", ur);
          for (UserRole ug : userRolesGranted) {
            logger.debug("UserRole granted {}", ug);
            // Direction one: the licensed role comes from another tenant and the unlicensed one
            // belongs to this tenant.
            if (!ug.isLicensed() && !ug.isConnected() && ur.isLicensed() && !ur.isRestricted()
                && ug.getRoleID().equals(ur.getRoleID())
                && ug.getCasualhour().equals(ur.getCasualhour())) {
              // An affinity key "onlineinstance_" plus the environment pins one online instance
              // per environment: if set, only a licensed role with that instance is accepted; if
              // empty, the first match sets it.
              sameOnlineInstance = affinity.getAffinity("onlineinstance_" + ug.getComputingEnvironment());
              logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, ug.getComputingEnvironment());
              if ((!sameOnlineInstance.isEmpty() && ur.getOnlineinstance().equals(sameOnlineInstance))
                  || sameOnlineInstance.isEmpty()) {
                logger.debug("Link UserRole {} to environment {} isOwned false", ur, ug.getComputingEnvironment());
                if (sameOnlineInstance.isEmpty()) {
                  affinity.setAffinity("onlineinstance_" + ug.getComputingEnvironment(), ur.getOnlineinstance());
                  AffinityUtil.update(matrix, affinity);
                  logger.debug("Set affinity {} = {}", "onlineinstance_" + ug.getComputingEnvironment(),
                      ur.getOnlineinstance());
                }
                // The licensed role is connected to the unlicensed role's environment with owned
                // false, and the unlicensed role stores the connected flag and the licensed role's
                // online instance.
                ApplicableRoleOn applicableRoleOn = new ApplicableRoleOn(ur, new ComputingEnvironment(ug.getComputingEnvironment()));
                applicableRoleOn.setOwned(false);
                matrix.connect(applicableRoleOn);
                ug.setConnected(true);
                ug.setOnlineinstance(ur.getOnlineinstance());
                matrix.update(ug);
                logger.debug("connected = true for UserRole {}", ug.getName());
              }
            } else if (!ur.isLicensed() && !ur.isConnected() && ug.isLicensed() && !ug.isRestricted()
                && ug.getRoleID().equals(ur.getRoleID())
                && ug.getCasualhour().equals(ur.getCasualhour())) {
              // Direction two mirrors the first with the roles swapped: the licensed role belongs
              // to this tenant and the unlicensed one to another.
              sameOnlineInstance = affinity.getAffinity("onlineinstance_" + ur.getComputingEnvironment());
              logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, ur.getComputingEnvironment());
              if ((!sameOnlineInstance.isEmpty() && ug.getOnlineinstance().equals(sameOnlineInstance))
                  || sameOnlineInstance.isEmpty()) {
                logger.debug("Link UserRole {} to environment {} isOwned false", ug, ur.getComputingEnvironment());
                if (sameOnlineInstance.isEmpty()) {
                  affinity.setAffinity("onlineinstance_" + ur.getComputingEnvironment(), ug.getOnlineinstance());
                  AffinityUtil.update(matrix, affinity);
                  logger.debug("Set affinity {} = {}", "onlineinstance_" + ur.getComputingEnvironment(),
                      ug.getOnlineinstance());
                }
                ApplicableRoleOn applicableRoleOn = new ApplicableRoleOn(ug, new ComputingEnvironment(ur.getComputingEnvironment()));
                applicableRoleOn.setOwned(false);
                matrix.connect(applicableRoleOn);
                ur.setConnected(true);
                ur.setOnlineinstance(ug.getOnlineinstance());
                matrix.update(ur);
                logger.debug("connected = true for UserRole {}", ur.getName());
              }
            }
          }
        }
        pcs.lap("connect-owned-false");

        // first licensed platform role granted on the tenant
        UserRole platformRole = null;
        // The first licensed role whose ID is a platform license trigram decides the seat check;
        // with several, the one found first in set order is used.
        Set<String> platformLicense = ProductUtil.platformLicenseSet();
        for (UserRole ug : userRolesGranted) {
          if (platformLicense.contains(ug.getRoleID()) && ug.isLicensed()) {
            platformRole = ug;
            break;
          }
        }

        if (platformRole != null) {
          String account = invitation.getAction();
          // The casual hour is stored as text and parsed to an int for the License, for example
          // "0" becomes 0.
          License l = new License(platformRole.getRoleID(), platformRole.getOnlineinstance(),
              new Integer(platformRole.getCasualhour()).intValue(), true, platformRole.isLicensed(),
              platformRole.isRestricted());
          l.hydrate(ProductUtil.fetch(matrix, LicenseUtil.toTrigrams(userLicenses), false, false));

          // No availability or no free seat (total minus in use at or below zero, for example 10 -
          // 10 = 0) aborts with 3; without a licensed platform role no seat check is made.
          Availability availability = AvailabilityServices.availability(matrix, account, l);
          if (availability == null) {
            matrix.abort();
            return 3;
          }
          if (availability.getDSLSLicense().getTotal() - availability.getDSLSLicense().getInuse() <= 0) {
            matrix.abort();
            return 3;
          }
        }

      } else {
        // On-premises: only the first owned license whose trigram is a platform license is
        // checked, then the loop stops; a missing availability or no free seat returns 3.
        Set<String> platformLicense = ProductUtil.platformLicenseSet();
        for (License license : userLicenses) {
          if (platformLicense.contains(license.getTrigram())) {
            Availability availability = AvailabilityServices.availability(matrix, invitation.getAction(), license);
            if (availability != null) {
              if (availability.getDSLSLicense().getTotal() - availability.getDSLSLicense().getInuse() <= 0) {
                matrix.abort();
                return 3;
              }
            } else {
              matrix.abort();
              return 3;
            }
            break;
          }
        }
      }

      // create list of variable products
      Set<License> variableLicenses = UserRoleServices.synchronizable(matrix, userLicenses, computingEnvironment,
          person.getName());
      pcs.lap("synchronizable");
      logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(variableLicenses));
      // Nothing synchronizable means nothing to push, so the consumption aborts with 4 and no
      // change is stored.
      if (variableLicenses.isEmpty()) {
        logger.debug("No product to synchronize -> abort");
        matrix.abort();
        return 4;
      }

      // user id
      if (!person.getName().equals(userId)) {
        // The person is renamed to userId; the old name is kept so user roles can be moved from it
        // to the new id.
        String personId = person.getName();
        PersonUtil.updateName(matrix, person, userId);
        pcs.lap("name");
        // UserRole -> Update user_id
        if (!onPremises) {
          UserRoleUtil.updateUserRole(matrix, personId, userId, action, userLicenses);
          pcs.lap("user_id");
        }
      }

      // user details
      person.setFirstName(firstName);
      person.setLastName(lastName);
      person.setEmailAddress(email);
      // First name, last name and email are overwritten with the values returned at login.
      matrix.update(person);
      pcs.lap("update");
      logger.debug("Person {} updated\n{}", person, person.dump());

      PersonServices.updateLastModified(matrix, person);
      pcs.lap("update-person");

      // The company saved per platform when inviting is read back for the push.
      String company = AffinityUtil.fetch(matrix, person).getAffinity("company_" + computingEnvironment.getName());

      // synchronize services
      PushData pushData = new PushData(computingEnvironment.getName());
      // Unlike the invite pushes, this one is keyed by the person's name, which now equals userId,
      // and marks the person active with state 1.
      PushDataUser pushDataUser = new PushDataUser(person.getName());
      pushDataUser.setFirstname(firstName);
      pushDataUser.setLastame(lastName);
      pushDataUser.setEmail(email);
      pushDataUser.setActive(1);
      pushDataUser.setState(1);
      pushDataUser.addLicense(matrix, variableLicenses);
      // Role and visibility come from the pending relation, so an invited admin is pushed as role
      // 1.
      pushDataUser.setRole(relation.isAdmin() ? 1 : 0);
      pushDataUser.setStatus(relation.getVisibility().toString().toLowerCase());
      pushDataUser.setLocation(relation.getLocation());

      if (company != null && !company.isEmpty()) {
        pushDataUser.setCompany(company);
      }

      // Line separators in the address become "<br>" and the address is URL-encoded, for example
      // "Main St\nApt 2" on a "\n" system gives "Main+St%3Cbr%3EApt+2"; the city is also encoded,
      // other fields are copied raw, and missing fields become "".
      pushDataUser.setAddress(
          casUserPostField.containsKey(Attribute.address) ? URLEncoder.encode(
              casUserPostField.get(Attribute.address).replaceAll(System.getProperty("line.separator"), "<br>"),
              "UTF-8") : "");
      pushDataUser.setCity(
          casUserPostField.containsKey(Attribute.city) ? URLEncoder.encode(casUserPostField.get(Attribute.city), "UTF-8")
              : "");
      pushDataUser.setZip(casUserPostField.containsKey(Attribute.zip) ? casUserPostField.get(Attribute.zip) : "");
      pushDataUser.setTelephone(
          casUserPostField.containsKey(Attribute.telephone) ? casUserPostField.get(Attribute.telephone) : "");
      pushDataUser
          .setCountry(casUserPostField.containsKey(Attribute.country) ? casUserPostField.get(Attribute.country) : "");
      pushDataUser.setLanguage(
          casUserPostField.containsKey(Attribute.language) ? casUserPostField.get(Attribute.language) : "");
      pushDataUser.setTitle(casUserPostField.containsKey(Attribute.title) ? casUserPostField.get(Attribute.title) : "");
      pushData.add(pushDataUser);

      // state data sent to services, data to be received by callback if
      // consumption fails
      PushCallbackData callbackData = new PushCallbackData(computingEnvironment.getName());
      // The callback data records an ACTIVE membership with the relation's role, visibility and
      // casual value and is handed to the push sender together with the push data.
      PushCallbackDataUser callbackDataUser = new PushCallbackDataUser(person.getName());
      callbackDataUser.setMembership();
      callbackDataUser.setState(HasMembers.State.ACTIVE);
      callbackDataUser.setRole(relation.getRole());
      callbackDataUser.setVisibility(relation.getVisibility());
      callbackDataUser.setCasual(relation.getCasual());
      callbackData.add(callbackDataUser);

      // prepare synchro with api object but not started yet
      UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, callbackData);
      pcs.lap("prepare");

      // check if push lock set by another user push request is running
      if (!PushUtil.canPush(matrix, person.getName(), computingEnvironment.getName())) {
        // Another push holding the lock aborts the whole consumption with 1, before anything is
        // committed.
        logger.warn("User {} is locked by another push request on platform {}", person, computingEnvironment);
        matrix.abort();
        return 1;
      }
      pcs.lap("can push");
      logger.debug("User {} is ready for push request", person);

      // end transaction and push tenant data to DS services
      if (!matrix.commitWithCheck()) {
        // The data must be committed before the push runs; a failed commit returns 2 without
        // starting it.
        logger.error("Unable to commit transaction before starting user push in invitation consumption");
        return 2;
      }

      pcs.lap("commit");

      logger.debug("Begin PUSH");
      // Start then join makes the push synchronous, so its per-user result can be read right
      // after.
      userPushRequestSender.start();
      userPushRequestSender.join();
      pcs.lap("push");
      logger.debug("Done PUSH");

      // user push should always succeed
      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(person.getName());
      // The result is looked up by person name; anything but SUCCESS returns 5 after the first
      // commit, with the invitation still not marked consumed.
      if (result != UserPushRequestSender.RESULT.SUCCESS) {
        logger.error("Unable to push user {} to services ({})", person, result);
        return 5;
      }
      logger.debug("User has been pushed successfully to services");

      logger.debug("Finish invitation consumption");
      // The refresh runs between the two transactions, after the push succeeded.
      PersonServices.refreshCompassID(matrix, person);
      pcs.lap("compass-refresh");
      // A second read-write transaction marks the invitation consumed and sends the grant mail.
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // mark invitation as consumed
      invitation.setConsumer(person.getName());
      invitation.setConsumed(true);
      matrix.update(invitation);
      pcs.lap("consume");
      logger.debug("Invitation {} updated\n{}", invitation, invitation.dump());

      // send grant platform (user invited then consumes is invitation)
      Locale locale = Locale.ENGLISH;
      // An empty stored language falls back to English for the grant mail.
      if (!invitation.getLanguage().isEmpty()) {
        locale = new Locale(invitation.getLanguage());
      }

      // send mail to user
      sendGrantPlatform(matrix, locale, person, computingEnvironment, relation.getCasual());
      pcs.lap("mail");
      logger.debug("Grant platform email sent to user {} ({}) for platform {}", person, person.getEmailAddress(),
          computingEnvironment);

      // end transaction
      if (!matrix.commitWithCheck()) {
        // A failed final commit returns 5 even though the push already succeeded and the mail
        // thread has started.
        logger.error("Unable to commit transaction to finish invitation consumption");
        return 5;
      }
      pcs.lap("commit");
      pcs.log();
      logger.debug("Invitation {} successfully consumed by user {}", invitation, person);

      return 0;
    } catch (Exception e) {
      // abortIfActive is used because the exception can come from either transaction or from
      // between them, when none is open.
      matrix.abortIfActive();
      throw e;
    }

  }

  /**
   * Consume replacement by grant the consumer on applications on the platform
   * revoke original owner from applications on the platform note: in case of
   * replacement no WU is adjusted
   *
   * @param matrix           matrix
   * @param invitation       invitation
   * @param userId           userId
   * @param casUserPostField casUserPostField
   * @return
   * 0 -> success
   * 1 -> another push request is pending
   * 2 -> technical error or user already part of the platform
   * @throws Exception Exception
   */
  public static int consumeReplacement(Matrix matrix, Invitation invitation, String userId,
      Map<Attribute, String> casUserPostField) throws Exception {

    // Opens its own read-write transaction immediately; every early return below aborts it with
    // abortIfActive.
    PCS pcs = new PCS("consume replacement");

    // begin transaction
    matrix.beginTransactionReadWrite();
    pcs.lap("transaction");

    // fetch platform
    ComputingEnvironment computingEnvironment = new ComputingEnvironment(invitation.getAction());
    matrix.fetch(computingEnvironment);
    pcs.lap("fetch-env");

    // fetch consumer
    Person consumer = PersonUtil.fetchByEmail(matrix, invitation.getEmail());
    pcs.lap("fetch-by-email");

    // The consumer found by the invitation email must exist and must be neither granted nor
    // pending on the platform; otherwise the result is 2.
    if (consumer == null) {
      logger.error("Consumer must not be null");
      matrix.abortIfActive();
      return 2;
    } else {
      if (PersonUtil.isGrantedOrPending(matrix, consumer, computingEnvironment)) {
        logger.error("User {} is already on the platform {}", consumer, computingEnvironment);
        matrix.abortIfActive();
        return 2;
      }
      logger.debug("Consumer {} is not on the platform {}", consumer, computingEnvironment);
    }

    // fetch manager
    Person manager = new Person(invitation.getManager());
    // The manager being replaced is the one stored on the invitation.
    matrix.fetch(manager);
    pcs.lap("fetch-manager");

    // relation between manager and platform
    HasMembers hasMembers = new HasMembers(computingEnvironment, manager);
    matrix.fetch(hasMembers);
    pcs.lap("fetch-relation");

    // A casual manager (casual other than 0) cannot be replaced and gets 2.
    if (hasMembers.getCasual() != 0) {
      logger.error("User {} is casual on platform {}", manager, computingEnvironment);
      matrix.abortIfActive();
      return 2;
    } else {
      logger.debug("Manager is not casual");
    }

    // check union of grant platforms
    Map<String, ComputingEnvironment> grantedPlatforms = ComputingEnvironmentUtil
        .fetchGrantedPlatforms(matrix, manager);
    pcs.lap("fetch-granted-platform-manager");
    // The manager may be granted on at most one platform; two or more returns 2.
    if (grantedPlatforms.size() > 1) {
      logger.error("User {} must be granted on only one platform", manager);
      matrix.abortIfActive();
      return 2;
    } else {
      logger.debug("Manager is granted on only one platform");
    }
    
    // check licenses locked
    DSLSInfosUser usersLicenses = DSLSApi.user(matrix, computingEnvironment.getName(), manager.getName());
    pcs.lap("dsls");
    // Every license the manager holds according to DSLSApi must be releasable; one locked license
    // stops the replacement with 2.
    Map<License, DSLSLicenseUsage> licenses = usersLicenses.map();
    for(Map.Entry<License, DSLSLicenseUsage> entry : licenses.entrySet()) {
      if(!PersonServices.isReleasable(matrix, entry.getValue().getGrant(), manager.getName(), computingEnvironment.getName(), entry.getKey().getTrigram(), true)) {
        logger.error("User {} should not have locked license", manager);
        matrix.abortIfActive();
        return 2;
      }
    }
    
    //check No crosscompany
    Set<UserRole> userRoles = UserRoleUtil.getUserRolesOnTenant(matrix, computingEnvironment.getName(), manager.getName(), null);
    logger.debug("licenses size : {}", userRoles.size());
    for(UserRole ur : userRoles) {
    	logger.debug("license : {}", ur.getRoleID());
    	// Every user role of the manager on this tenant must be both licensed and restricted; any
    	// unlicensed or unrestricted one returns 2.
    	if(!ur.isLicensed() || !ur.isRestricted()) {
    		logger.error("User {} has crossCompany license", manager);
    		matrix.abortIfActive();
    		return 2;
    	}
    }

    // user name
    if (!consumer.getName().equals(userId)) {
      // The consumer is renamed to userId only when the names differ.
      PersonUtil.updateName(matrix, consumer, userId);
      pcs.lap("name");
    }

    // user details
    consumer.setFirstName(casUserPostField.get(Attribute.firstname));
    consumer.setLastName(casUserPostField.get(Attribute.lastname));
    consumer.setEmailAddress(casUserPostField.get(Attribute.email));
    // The consumer's name and email fields are replaced by the values returned at login.
    matrix.update(consumer);
    pcs.lap("update-consumer");
    logger.debug("Person {} updated\n{}", consumer, consumer.dump());

    Set<License> userProducts = UserRoleServices.getUserProducts(matrix, manager.getName(),
        computingEnvironment.getName());
    // The mail and product titles use the invitation language, or English when it is empty.
    Locale locale = Locale.ENGLISH;
    if (!invitation.getLanguage().isEmpty()) {
      locale = new Locale(invitation.getLanguage());
    }
    // The product cache gets titles for that locale and completes the manager's products, which
    // are later granted to the consumer.
    Map productCache = ProductUtil.fetchProductCache(matrix);
    ProductServices.hydrateNLSTitles(productCache.values(), locale);
    LicenseUtil.hydrate(userProducts, productCache);
    pcs.lap("fetch-products");
    // end transaction
    if (!matrix.commitWithCheck()) {
      // The consumer changes are committed before the push, because synchronizeServicesReplaceMe
      // refuses to run inside an open transaction.
      logger.error("Unable to commit transaction to update consumer");
      return 2;
    }
    pcs.lap("commit");
    pcs.log();

    // The consumer is pushed with the manager's synchronizable products, as role 1 with EMPLOYEE
    // status.
    int res = synchronizeServicesReplaceMe(matrix, consumer, computingEnvironment, userProducts, casUserPostField);

    // Only after a successful push does a second transaction give the consumer the manager's role,
    // visibility and location, ACTIVE and casual 0; an ADMIN role is also propagated to the linked
    // WU.
    if (res == 0) {
      logger.debug("Finish invitation consumption");

      // begin transaction
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      // add consumer membership to platform and usable products
      setMembership(matrix, computingEnvironment, consumer, hasMembers.getRole(), HasMembers.State.ACTIVE,
          hasMembers.getVisibility(), 0, hasMembers.getLocation());
      if (logger.isDebugEnabled()) {
        for (License l : userProducts) {
          logger.debug("license to grant {} on {}", l, computingEnvironment);
        }
      }

      // fetch affinity
      Affinity affinity = AffinityUtil.fetch(matrix, consumer);
      Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));
      pcs.lap("fetch-affinity");

      // Every product of the manager is granted to the consumer with no ownership or availability
      // check, and each trigram joins active roles.
      for (License license : userProducts) {
        UserRoleServices.grantProduct(matrix, consumer.getName(), computingEnvironment.getName(),
            license);
        active_roles.add(license.getTrigram());
        logger.debug("Product {} granted to user {} on environment {}", license, consumer, computingEnvironment);
      }
      pcs.lap("granted-products");

      // update compass id and last modified
      PersonServices.refreshCompassID(matrix, consumer);
      PersonServices.updateLastModified(matrix, affinity, false);
      pcs.lap("refresh-compass-lastmodified");
      affinity.setAffinity("active_roles", Util.dump(active_roles));
      // The default role is forced to the first platform license, replacing any previous value.
      affinity.setAffinity("default_role", ProductUtil.firstPlatformLicense());
      AffinityUtil.update(matrix, affinity);
      pcs.lap("update-affinity");

      // mark invitation as consumed
      invitation.setConsumer(consumer.getName());
      invitation.setConsumed(true);
      // The invitation is marked consumed inside the second transaction, so it is stored only if
      // the commit below succeeds.
      matrix.update(invitation);
      pcs.lap("consume");
      logger.debug("Invitation {} updated\n{}", invitation, invitation.dump());
      logger.debug("Invitation {} successfully consumed by user {}", invitation, consumer);
      logger.debug("Invitation consumption success for {}", userId);

      // revoke user
      logger.debug("Ungrant {} from platform {} synchronize MyApps before services", manager, computingEnvironment);
      // The manager is ungranted with removeWU false, keeping their WU membership; if a platform
      // license cannot be released, ungrantPlatform denies them instead.
      PlatformServices.ungrantPlatform(matrix, manager, computingEnvironment, false);
      pcs.lap("delete-manager");
      logger.debug("Delete manager");

      // delete user
      PushData pushData = new PushData(computingEnvironment.getName());
      // The manager is pushed by name with active 0 and state 3, without a push-lock check, and
      // the thread is joined.
      PushDataUser pushDataUserOri = new PushDataUser(manager.getName());
      pushDataUserOri.setActive(0);
      pushDataUserOri.setState(3);
      pushDataUserOri.setFirstname(manager.getFirstName());
      pushDataUserOri.setLastame(manager.getLastName());
      pushDataUserOri.setEmail(manager.getEmailAddress());
      pushData.add(pushDataUserOri);
      UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);
      pcs.lap("prepare");
      userPushRequestSender.start();
      userPushRequestSender.join();
      pcs.lap("synchro");

      // user push should always succeed
      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(manager.getName());
      // A failed manager push aborts the second transaction and returns 2, while the consumer push
      // and the first commit remain.
      if (result != UserPushRequestSender.RESULT.SUCCESS) {
        logger.error("Unable to push user {} to services ({})", manager, res);
        matrix.abortIfActive();
        return 2;
      }
      logger.debug("User has been pushed successfully to services");

      // end transaction
      if (!matrix.commitWithCheck()) {
        logger.error("Unable to commit transaction to finish ungrant manager");
        return 2;
      }
      pcs.lap("commit");
      pcs.log();

      // switch licenses
      try {
        // License transfer happens after the final commit; a failure returns 2 with the membership
        // and product changes already stored.
        DSLSApi.transferLicenses(matrix, manager.getName(), consumer.getName(),
            computingEnvironment.getName(), "");
        pcs.lap("switch-dsls-licenses");
        logger.debug("switch dsls licenses (API)");
      } catch (DSLSException e) {
        logger.error("Exception switch dsls licenses (API): {}", e.getMessage());
        matrix.abortIfActive();
        return 2;
      }

      // The manager is mailed in the locale of their own consumed invitation, and the consumer is
      // mailed with the manager's casual value, which was checked to be 0.
      sendUngrantPlatform(matrix, InvitationUtil.getLocaleFromConsumedInvitation(matrix, manager, computingEnvironment),
          manager, computingEnvironment);
      pcs.lap("send");
      logger.debug("Ungrant platform email sent");

      // send mail to user
      sendGrantPlatform(matrix, locale, consumer, computingEnvironment, hasMembers.getCasual());
      pcs.lap("mail");
      logger.debug("Grant platform email sent to user {} ({}) for platform {}", consumer, consumer.getEmailAddress(),
          computingEnvironment);

      pcs.lap("replacement");
      return 0;
    } else if (res == 1) {
      logger.warn("Another push request is pending for user {}", userId);
      matrix.abortIfActive();
      return 1;
    } else {
      logger.error("Invitation consumption failed for {}", userId);
      matrix.abortIfActive();
      return 2;
    }

  }

  /**
   * Replace me synchronize with services
   *
   * @param matrix           matrix
   * @param consumer         consumer
   * @param computingEnvironment computingEnvironment
   * @param userProducts     userProducts
   * @param casUserPostField casUserPostField
   * @return
   * 0 -> success
   * 1 -> another push request is pending
   * 2 -> transaction already active or push failure
   * @throws Exception Exception
   */
  public static int synchronizeServicesReplaceMe(Matrix matrix, Person consumer, ComputingEnvironment computingEnvironment,
      Set<License> userProducts, Map<Attribute, String> casUserPostField) throws Exception {

    PCS pcs = new PCS("synchronize services");

    // check if current tx is not started
    if (matrix.isTransactionActive()) {
      // Must run outside a transaction: the push reads committed data and the thread is joined
      // here.
      logger.error("Matrix transaction must NOT be active when starting invitation consumption");
      return 2;
    }

    try {
      // create list of variable products
      Set<License> variableLicenses = UserRoleServices.synchronizable(matrix, userProducts, computingEnvironment,
          consumer.getName());
      pcs.lap("synchronizable");
      logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(variableLicenses));

      // The company is read from the consumer's affinity for this platform.
      String company = AffinityUtil.fetch(matrix, consumer).getAffinity("company_" + computingEnvironment.getName());

      // synchronize services
      PushData pushData = new PushData(computingEnvironment.getName());
      PushDataUser pushDataUser = new PushDataUser(consumer.getName());
      pushDataUser.setFirstname(consumer.getFirstName());
      pushDataUser.setLastame(consumer.getLastName());
      pushDataUser.setEmail(consumer.getEmailAddress());
      pushDataUser.setActive(1);
      pushDataUser.setState(1);
      pushDataUser.addLicense(matrix, variableLicenses);
      // The pushed role and status are fixed to 1 and EMPLOYEE rather than taken from the
      // manager's relation.
      pushDataUser.setRole(1);
      pushDataUser.setStatus(HasMembers.Visibility.EMPLOYEE.toString().toLowerCase());

      if (company != null && !company.isEmpty()) {
        pushDataUser.setCompany(company);
      }

      // Same field handling as consumeInvitation: the address has separators turned into "<br>"
      // and is URL-encoded, the city is encoded, other fields are copied raw, and missing fields
      // become "".
      pushDataUser.setAddress(
          casUserPostField.containsKey(Attribute.address) ? URLEncoder.encode(
              casUserPostField.get(Attribute.address).replaceAll(System.getProperty("line.separator"), "<br>"),
              "UTF-8") : "");
      pushDataUser.setCity(
          casUserPostField.containsKey(Attribute.city) ? URLEncoder.encode(casUserPostField.get(Attribute.city), "UTF-8")
              : "");
      pushDataUser.setZip(casUserPostField.containsKey(Attribute.zip) ? casUserPostField.get(Attribute.zip) : "");
      pushDataUser.setTelephone(
          casUserPostField.containsKey(Attribute.telephone) ? casUserPostField.get(Attribute.telephone) : "");
      pushDataUser
          .setCountry(casUserPostField.containsKey(Attribute.country) ? casUserPostField.get(Attribute.country) : "");
      pushDataUser.setLanguage(
          casUserPostField.containsKey(Attribute.language) ? casUserPostField.get(Attribute.language) : "");
      pushDataUser.setTitle(casUserPostField.containsKey(Attribute.title) ? casUserPostField.get(Attribute.title) : "");
      pushData.add(pushDataUser);

      // prepare synchro with api object but not started yet
      UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);
      pcs.lap("prepare");

      // check if push lock set by another user push request is running
      if (!PushUtil.canPush(matrix, consumer.getName(), computingEnvironment.getName())) {
        // A lock held by another push returns 1 before the thread starts; no transaction was
        // opened here, so nothing is aborted.
        logger.warn("User {} is locked by another push request on platform {}", consumer, computingEnvironment);
        return 1;
      }
      pcs.lap("can push");
      logger.debug("User {} is ready for push request", consumer);

      logger.debug("Begin PUSH");
      userPushRequestSender.start();
      userPushRequestSender.join();
      pcs.lap("push");
      logger.debug("Done PUSH");

      // user push should always succeed
      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(consumer.getName());
      // Anything but SUCCESS for the consumer's name returns 2.
      if (result != UserPushRequestSender.RESULT.SUCCESS) {
        logger.error("Unable to push user {} to services ({})", consumer, result);
        return 2;
      }
      logger.debug("User has been pushed successfully to services");
      return 0;

    } catch (Exception e) {
      matrix.abortIfActive();
      throw e;
    }
  }

  /**
   * Update user role on platform and synchronize services
   *
   * @param matrix       matrix
   * @param account      account
   * @param user         user
   * @param userRole     userRole
   * @param visibility   visibility
   * @param nls          nls
   * @throws Exception   Exception
   */
  public static void updateRole(Matrix matrix, ComputingEnvironment account, Person user, UserRight userRole,
      HasMembers.Visibility visibility, NLSCatalog nls) throws Exception {

    // A read-write transaction opens first; a push lock held by another request aborts it and
    // throws.
    matrix.beginTransactionReadWrite();

    // risk reminder: check if push lock set by another user push request is
    // running
    if (!PushUtil.canPush(matrix, user.getName(), account.getName())) {
      matrix.abort();
      logger.warn("Another push request is running for user {} on platform {}", user, account);
      throw new Exception("Another push request is running for user " + user + " on platform " + account);
    }

    PCS pcs = new PCS("update role");

    // The relation is read as it was before the change; its state decides later whether to wait
    // for the push and which mail to send.
    HasMembers hasMembers = new HasMembers(account, user);
    matrix.fetch(hasMembers);

    Affinity affinity = AffinityUtil.fetch(matrix, user);
    pcs.lap("fetch");
    PersonServices.refreshCompassID(matrix, affinity, false);
    PersonServices.updateLastModified(matrix, affinity, false);
    // "Operator" is added to active roles, but the list is written back only when the new role is
    // admin.
    Set<String> active_roles = Util.csvToSet(affinity.getAffinity("active_roles"));
    active_roles.add("Operator");

    UserPushRequestSender userPushRequestSender;
    PushData pushData = new PushData(account.getName());

    pcs.lap("synchronizable");
    // preparePushData throws for a contractor admin or for an unsupported role.
    PushDataUser pushDataUser = preparePushData(user, hasMembers, visibility, userRole);

    // A denied person is pushed with their synchronizable licenses so the services receive them
    // again.
    if (hasMembers.isDenied()) {
      Set<License> userLicenses = UserRoleServices.getUserProducts(matrix, user.getName(), account.getName());
      LicenseUtil.hydrate(userLicenses,
          ProductUtil.fetch(matrix, LicenseUtil.toTrigrams(userLicenses), false, false));
      Set<License> variableLicenses = UserRoleServices.synchronizable(matrix, userLicenses, account, user.getName());
      logger.debug("Synchronizable products are [{}]", LicenseUtil.dumpSet(variableLicenses));
      pushDataUser.addLicense(matrix, variableLicenses);
    }

    if (userRole != null && userRole.isAdmin()) {
      affinity.setAffinity("active_roles", Util.dump(active_roles));
    }

    // An active person becoming admin is pushed before anything is stored; the intended
    // ACTIVE/ADMIN membership is handed to the sender as callback data instead of being written
    // here.
    if (userRole != null && userRole.isAdmin() && hasMembers.isActive()) {
      logger.debug("Update role of user {} to admin on platform {} synchronize services before MyApps", user, account);

      // state data sent to services
      PushCallbackDataUser pushCallbackDataUser = new PushCallbackDataUser(user.getName());
      pushCallbackDataUser.setMembership();
      pushCallbackDataUser.setState(HasMembers.State.ACTIVE);
      pushCallbackDataUser.setRole(HasMembers.Role.ADMIN);
      pushCallbackDataUser.setVisibility(visibility);
      pushCallbackDataUser.setCasual(hasMembers.getCasual());
      PushCallbackData pushCallbackData = new PushCallbackData(account.getName());
      pushCallbackData.add(pushCallbackDataUser);

      // prepare synchro with api object but not started yet
      pushData.add(pushDataUser);
      userPushRequestSender = new UserPushRequestSender(matrix, pushData, pushCallbackData);
    } else {
      // Every other case writes the membership first with the new role (possibly null), the given
      // visibility, null state and casual -1, then pushes; MEMBRE or DENIED also reaches the
      // linked WU through setMembership.
      HasMembers.Role role = null;
      if (userRole != null) {
        role = userRole.getId();
      }
      logger.debug("Update role of user {} to {} - {} on platform {} synchronize MyApps before services", user, userRole,
          visibility, account);

      PlatformServices.setMembership(matrix, account, user, role, null, visibility, -1, null);
      logger.debug("3DCompass updated, push data");
      // prepare synchro with api object but not started yet

      pushData.add(pushDataUser);
      userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);
    }

    pcs.lap("prepare");

    // The affinity update and commit happen before the push thread starts.
    AffinityUtil.update(matrix, affinity);

    matrix.commit();

    pcs.lap("commit");

    userPushRequestSender.start();
    // Only an active relation waits for the push and checks its result; a pending one returns
    // right after starting the thread and sends no mail.
    if (hasMembers.isActive()) {
      userPushRequestSender.join();
      pcs.lap("synchro");

      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(user.getName());
      // Any result but SUCCESS throws with the "user.role.failed" message, even though the
      // transaction was already committed.
      switch (result) {
      case SUCCESS:
        logger.debug("User has been pushed successfully to services");
        break;
      case FAILED_CALLBACK:
      case FAILED_MYAPPS:
      case FAILED_SERVICES:
      case LOCKED:
      case NOT_STARTED:
        logger.debug("Got status {}", userPushRequestSender.getResult().get(user.getName()));
        throw new Exception(nls.getMessage("user.role.failed"));
      }

      if (userRole != null) {
        // A person who was denied and now gets admin or member receives the grant mail, and a
        // person now denied receives the ungrant mail, each inside a short read-only transaction
        // used to find the locale.
        if (hasMembers.isDenied() && (userRole.isAdmin() || userRole.isMember())) {
          matrix.beginTransactionReadOnly();
          Locale locale = InvitationUtil.getLocaleFromConsumedInvitation(matrix, user, account);
          sendGrantPlatform(matrix, locale, user, account, hasMembers.getCasual());
          logger.debug("Grant platform email sent");
          matrix.commit();
        } else if (userRole.isDenied()) {
          matrix.beginTransactionReadOnly();
          Locale locale = InvitationUtil.getLocaleFromConsumedInvitation(matrix, user, account);
          sendUngrantPlatform(matrix, locale, user, account);
          logger.debug("Ungrant platform email sent");
          matrix.commit();
        }
      }
      pcs.stop().log();
    } else {
      // state pending -> no mail
      logger.debug("update role (member -> admin or admin -> member) : relation is pending -> no mail");
    }
  }

  /**
   * Update user location on platform and synchronize services
   *
   * @param matrix       matrix
   * @param account      account
   * @param user         user
   * @param location     location
   * @throws Exception   Exception
   */
  public static void updateLocation(Matrix matrix, ComputingEnvironment account, Person user, String location)
      throws Exception {

    // Same lock check as updateRole, with the transaction aborted before throwing.
    matrix.beginTransactionReadWrite();

    // risk reminder: check if push lock set by another user push request is
    // running
    if (!PushUtil.canPush(matrix, user.getName(), account.getName())) {
      matrix.abort();
      logger.warn("Another push request is running for user {} on platform {}", user, account);
      throw new Exception("Another push request is running for user " + user + " on platform " + account);
    }

    PCS pcs = new PCS("update location");

    HasMembers hasMembers = new HasMembers(account, user);
    matrix.fetch(hasMembers);

    logger.debug("Update location of user {} to {} on platform {} synchronize MyApps before services", user,
        location, account);

    // The location is stored before the push, with no callback data.
    hasMembers.setLocation(location);
    matrix.update(hasMembers);

    logger.debug("3DCompass updated, push data");

    // prepare synchro with api object but not started yet
    PushData pushData = new PushData(account.getName());
    PushDataUser pushDataUser;
    // state pending -> email
    if (hasMembers.isPending()) {
      // A pending person is pushed by email and any other by name.
      pushDataUser = new PushDataUser(user.getEmailAddress());
    } else {
      pushDataUser = new PushDataUser(user.getName());
    }

    pushDataUser.setLocation(hasMembers.getLocation());
    pushDataUser.setFirstname(user.getFirstName());
    pushDataUser.setLastame(user.getLastName());
    pushDataUser.setEmail(user.getEmailAddress());
    pushData.add(pushDataUser);

    UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);

    pcs.lap("update");
    // The push starts after the commit; only an active relation waits for it and throws on a
    // non-success result.
    matrix.commit();
    pcs.lap("commit");
    userPushRequestSender.start();

    if (hasMembers.isActive()) {
      userPushRequestSender.join();
      pcs.lap("synchro");
      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(user.getName());
      switch (result) {
      case SUCCESS:
        logger.debug("User has been pushed successfully to services");
        break;
      case FAILED_CALLBACK:
      case FAILED_MYAPPS:
      case FAILED_SERVICES:
      case LOCKED:
      case NOT_STARTED:
        throw new Exception("Got status " + userPushRequestSender.getResult().get(user.getName()));
      }
    }

  }

  /**
   * Switch a casual user to full licenses on the platform
   *
   * @param matrix       matrix
   * @param account      account
   * @param user         user
   * @throws Exception   Exception
   */
  public static void switchToFull(Matrix matrix, ComputingEnvironment account, Person user) throws Exception {
    // Same lock check as updateRole, with the transaction aborted before throwing.
    matrix.beginTransactionReadWrite();

    // risk reminder: check if push lock set by another user push request is
    // running
    if (!PushUtil.canPush(matrix, user.getName(), account.getName())) {
      matrix.abort();
      logger.warn("Another push request is running for user {} on platform {}", user, account);
      throw new Exception("Another push request is running for user " + user + " on platform " + account);
    }

    PCS pcs = new PCS("switch to full");

    HasMembers hasMembers = new HasMembers(account, user);
    matrix.fetch(hasMembers);

    // case casual is already full
    int casual = hasMembers.getCasual();
    // casual 0 already means full, so the transaction is aborted and nothing is pushed.
    if (casual == 0) {
      logger.debug("User {} is already full on platform {}", user, account);
      matrix.abort();
      return;
    }

    // fetch non variable licenses
    Set<License> userLicenses = UserRoleServices.getUserProducts(matrix, user.getName(), account.getName());
    LicenseUtil.hydrate(userLicenses,
        ProductUtil.fetch(matrix, LicenseUtil.toTrigrams(userLicenses), false, false));

    // remove variable products
    Set<License> nonVariableLicenses = LicenseUtil.hydrated(userLicenses);

    // check availability from tree
    AvailabilityEnvironment availabilityEnvironment = AvailabilityServices.availability(matrix, account.getName());
    // Every non-variable license except custom apps must have an availability entry for its full
    // variant with licenses available; otherwise the switch throws.
    for (License nonVariable : nonVariableLicenses) {
      if (ProductUtil.isCustomApp(nonVariable.getProduct())) {
        // custom apps are not checked
        continue;
      }
      Availability available = availabilityEnvironment.get(LicenseUtil.toFull(nonVariable));
      if (available != null) {
        if (!available.licensesAvailable()) {
          logger.error("License {} is not available, cannot switch user to full", nonVariable);
          throw new Exception("License " + nonVariable + " is not available, cannot switch to full");
        }
      } else {
        logger.error("License {} is not available, cannot switch user to full", nonVariable);
        throw new Exception("License " + nonVariable + " is not available, cannot switch to full");
      }
    }

    // switch to full
    PersonServices.refreshCompassID(matrix, user);
    // Compass ID and last-modified are refreshed before the push data is built.
    PersonServices.updateLastModified(matrix, user);

    // create list of all the variable products
    Set<License> variableLicenses = UserRoleServices.synchronizable(matrix, nonVariableLicenses, account, user.getName());
    // create list of all the full products
    Set<License> fullLicenses = new HashSet<>();
    // The push carries the full variant of each synchronizable license.
    for (License variable : variableLicenses) {
      fullLicenses.add(LicenseUtil.toFull(variable));
    }

    // prepare synchro with api object but not started yet
    PushData pushData = new PushData(account.getName());
    PushDataUser pushDataUser;

    // A pending person is pushed by email and any other by name, with role 1 for an admin
    // relation.
    if (hasMembers.isPending()) {
      pushDataUser = new PushDataUser(user.getEmailAddress());
    } else {
      pushDataUser = new PushDataUser(user.getName());
    }
    pushDataUser.setRole(hasMembers.isAdmin() ? 1 : 0);
    pushDataUser.setFirstname(user.getFirstName());
    pushDataUser.setLastame(user.getLastName());
    pushDataUser.setEmail(user.getEmailAddress());
    pushDataUser.addLicense(matrix, fullLicenses);

    UserPushRequestSender userPushRequestSender;
    // state active -> notify services before MyApps
    if (hasMembers.isActive()) {
      logger.debug("Switch user {} to full on platform {} synchronize services before MyApps", user, account);
      // An active person is pushed first with active and state 1, and the switch is handed to the
      // sender as callback data; licenses and casual are not changed here.
      pushDataUser.setActive(1);
      pushDataUser.setState(1);

      // data sent to services and data sent by callback if synchro fails
      PushCallbackDataUser pushCallbackDataUser = new PushCallbackDataUser(user.getName());
      pushCallbackDataUser.setSwitchToFull();
      PushCallbackData pushCallbackData = new PushCallbackData(account.getName());
      pushCallbackData.add(pushCallbackDataUser);

      // prepare synchro with api object but not started yet
      pushData.add(pushDataUser);
      userPushRequestSender = new UserPushRequestSender(matrix, pushData, pushCallbackData);
    } else {
      // state != active -> replace products by full products directly
      for (License nonVariable : nonVariableLicenses) {
        // A person who is not active gets each non-variable license swapped for its full variant,
        // then casual 0 with a null role, so the linked WU is not touched.
        UserRoleServices.removeProduct(matrix, user.getName(), account.getName(), nonVariable);
        UserRoleServices.grantProduct(matrix, user.getName(), account.getName(), LicenseUtil.toFull(nonVariable));
      }

      setMembership(matrix, account, user, null, null, null, 0, null);
      pcs.lap("membership");

      // prepare synchro with api object but not started yet
      pushDataUser.setActive(0);
      // This push marks the person inactive with state 0 and carries no callback data.
      pushDataUser.setState(0);
      pushData.add(pushDataUser);
      userPushRequestSender = new UserPushRequestSender(matrix, pushData, null);
    }

    pcs.lap("prepare");
    // Commit comes before the push; only an active relation waits for the result and throws when
    // it is not SUCCESS.
    matrix.commit();
    pcs.lap("commit");

    userPushRequestSender.start();
    if (hasMembers.isActive()) {
      userPushRequestSender.join();
      pcs.lap("synchro");

      UserPushRequestSender.RESULT result = (UserPushRequestSender.RESULT) userPushRequestSender.getResult()
          .get(user.getName());
      switch (result) {
      case SUCCESS:
        logger.debug("User has been pushed successfully to services");
        break;
      case FAILED_CALLBACK:
      case FAILED_MYAPPS:
      case FAILED_SERVICES:
      case LOCKED:
      case NOT_STARTED:
        throw new Exception("Got status " + userPushRequestSender.getResult().get(user.getName()));
      }

      pcs.stop().log();
    }
  }

  /**
   * Method to check if environment trigrams have at least 1 available license
   *
   * @param matrix                   matrix
   * @param environment              environment name
   * @param availabilityEnvironments availabilities per environment
   * @param trigrams                 trigrams
   * @param userId                   user id
   * @return true if at least 1 is available or already owned by the user
   * @throws MatrixException matrix
   * @throws DSLSException dsls
   */
  public static boolean isAvailable(Matrix matrix, String environment, AvailabilityEnvironments availabilityEnvironments,
      Set<String> trigrams, String userId)
      throws MatrixException, DSLSException {
    // Returns true as soon as one license of the environment with a listed trigram has a free
    // seat, or has none left but is already held by the user; an empty trigram set gives false.
    boolean isAvail = false;
    Map<License, Availability> account = availabilityEnvironments.get(environment).get();
    for (Map.Entry<License, Availability> license : account.entrySet()) {
      if(trigrams.contains(license.getKey().getTrigram())) {
          Availability availability = license.getValue();
          // No free seat, for example total 5 and in use 5, triggers a per-user lookup through
          // DSLSApi, repeated for each exhausted license checked.
          if (availability.getDSLSLicense().getTotal() - availability.getDSLSLicense().getInuse() <= 0) {
              DSLSInfosUser infoUser = DSLSApi.user(matrix, environment, userId);
              if (infoUser.get(license.getKey()) != null) {
                  isAvail = true;
                  break;
              }
          } else {
              isAvail = true;
              break;
          }
      }
    }
    return isAvail;
  }

  /**
   * Method to prepare data to push to services with right settings to create the
   * right user
   */
  public static PushDataUser preparePushData(Person person, HasMembers hasMembers, HasMembers.Visibility visibility,
      UserRight role) throws Exception {
    PushDataUser pushDataUser;

    // state pending -> email
    if (hasMembers.isPending()) {
      // A pending person is keyed by email and any other by name.
      pushDataUser = new PushDataUser(person.getEmailAddress());
    } else {
      pushDataUser = new PushDataUser(person.getName());
    }

    pushDataUser.setFirstname(person.getFirstName());
    pushDataUser.setLastame(person.getLastName());
    pushDataUser.setEmail(person.getEmailAddress());

    // The contractor-admin combination is rejected before any role or status is set.
    if (visibility != null && role != null && visibility.equals(HasMembers.Visibility.CONTRACTOR) && role.isAdmin()) {
      throw new Exception("Cannot set an admin as contractor");
    }

    if (visibility != null) {
      // A contractor visibility forces the member synchro role; when a member or admin role is
      // also given, it sets the synchro role again below.
      if (visibility.equals(HasMembers.Visibility.CONTRACTOR)) {
        pushDataUser.setRole(UserRights.getById(HasMembers.Role.MEMBRE).getSynchroId());
      }
      pushDataUser.setStatus(visibility.toString().toLowerCase());
    } else {
        // With no visibility given, the relation's visibility is used for the member status below,
        // but no status is set for it here.
        visibility = hasMembers.getVisibility();
    }

    if (role != null) {
      if (role.isAdmin() || role.isMember()) {
        // An admin is always pushed with EMPLOYEE status, overriding the status set from the
        // visibility argument; a member keeps that visibility.
        if (role.isAdmin()) {
          pushDataUser.setStatus(HasMembers.Visibility.EMPLOYEE.toString().toLowerCase());
        } else {
          pushDataUser.setStatus(visibility.toString().toLowerCase());
        }
        // State and active are 1 only when the relation is active; a pending relation gives 0.
        pushDataUser.setState(hasMembers.isActive() ? 1 : 0);
        pushDataUser.setActive(hasMembers.isActive() ? 1 : 0);
        pushDataUser.setRole(role.getSynchroId());
      } else if (role.isDenied()) {
        // A denied role is pushed as inactive with state 2 and no synchro role.
        pushDataUser.setActive(0);
        pushDataUser.setState(2);
      } else {
        // Any other role throws; a null role leaves role, state and active unset.
        throw new Exception("Role must be " + HasMembers.Role.MEMBRE + ", " + HasMembers.Role.DENIED + "or"
            + HasMembers.Role.ADMIN + " here");
      }
    }

    return pushDataUser;
  }
}
