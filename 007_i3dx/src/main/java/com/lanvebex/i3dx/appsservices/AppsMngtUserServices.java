/*
 * Manages platform users and their access to computing environments. It creates, renames, deletes
 * and updates person records, gives or removes environment membership with a role, assigns
 * products and affinities, and syncs profile data and invitations with the DSPassport SOAP
 * service. Every method is static, and the only shared state is the read-only attribute mapping.
 * Membership changes go through setUserMembership and removeUserMembership, which the grant
 * methods and the denied-user cleanup build on; grantPlatform adds product and mail steps on top
 * of grantMember. Many methods log a failure and return false, while others let exceptions reach
 * the caller.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.AppsLicenses;
import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.AppsUsersAffinities;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsmodel.Invitation2;
import com.lanvebex.i3dx.appsmodel.MemberRelationship;
import com.lanvebex.i3dx.appsmodel.MemberRelationship.Role;
import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.Profiler;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.util.MailUtil;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsMngtUserServices {

    /**
     * Opens the person found by alias and overwrites its "Email Address" attribute; a lookup or
     * write failure surfaces as a MatrixException rather than as a return value.
     */
    public static void updateUserEmail(final Context context, final String userAlias, final String email)
            throws MatrixException {
        final Person p = Person.getPerson(context, userAlias);
        p.open(context);
        p.setAttributeValue(context, "Email Address", email);
    }

    /**
     * Writes the email like the three-argument overload and also sets "First Name" and "Last Name"
     * to a single space each on every call.
     */
    public static void updateUserEmail(
            final Context context,
            final String userAlias,
            final String email,
            final boolean clear)
            throws MatrixException {
        final Person p = Person.getPerson(context, userAlias);
        p.open(context);
        p.setAttributeValue(context, "Email Address", email);
        p.setAttributeValue(context, "First Name", " ");
        p.setAttributeValue(context, "Last Name", " ");
    }

    /**
     * Renames the person found by alias; consumeInvitation relies on this to turn an email-named
     * person into the chosen user name, and a failure propagates as MatrixException.
     */
    public static void updateUserName(final Context context, final String alias, final String name)
            throws MatrixException {
        final Person p = Person.getPerson(context, alias);
        p.open(context);
        p.setName(context, name);
    }

    /**
     * Renames a person by running an MQL command built by MatrixMQLPattern with the arguments
     * Person, alias, "-", "name" and name; a failure is detected through getError rather than
     * through an exception.
     */
    @SuppressWarnings("unused")
    public static boolean updateName(final Context context, final String alias, final String name)
            throws MatrixException {
        final boolean ok = true;
        final MatrixMQLPattern cmd = new MatrixMQLPattern();
        cmd.modBus().addCouple();
        final List<String> args = new ArrayList<String>();
        args.add("Person");
        args.add(alias);
        args.add("-");
        args.add("name");
        args.add(name);
        final MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, cmd.pattern(), args);
        final String mqlerror = mql.getError();
        // A non-empty error string means the command failed: it is trimmed, logged on the
        // "mqlerror" logger and reported as false, while null or empty means success.
        if ((mqlerror != null) && !mqlerror.isEmpty()) {
            final Logger log = LoggerFactory.getLogger("mqlerror");
            log.error(mqlerror.trim());
            return false;
        }
        return ok;
    }

    /**
     * Creates a person named alias in the "eService Production" vault, then runs a second MQL
     * command with alias, "business" and "system" as arguments; it returns true only if both steps
     * succeed, and any exception is logged and turned into false.
     */
    public static boolean createUser2(final Context context, final String alias) {
        try {
            final String system_vault = "eService Production";
            Person.createPersonInCompanyVault(context, alias, alias, "", "", system_vault);

            final MatrixMQLPattern cmd = new MatrixMQLPattern();
            cmd.modPerson().type().addCSV(2);

            final MQLCommand mql = new MQLCommand();
            mql.executeCommand(context, cmd.pattern(), new String[] { alias, "business", "system" });
            // As in updateName, a non-empty error text from the command marks failure even though
            // no exception was thrown.
            final String mqlerror = mql.getError();
            if ((mqlerror != null) && !mqlerror.isEmpty()) {
                final Logger log = LoggerFactory.getLogger("mqlerror");
                log.error(mqlerror.trim());
                return false;
            }
            return true;

        } catch (final Exception e) {
            LoggerFactory.getLogger(AppsMngtUserServices.class).error("Exception while creating user", e);
            return false;
        }
    }

    /**
     * Opens and deletes the person found by alias; unlike the update methods, any exception is
     * logged and turned into false instead of propagating.
     */
    public static boolean delete(final Context context, final String alias) {
        try {
            final Person p = Person.getPerson(context, alias);
            p.open(context);
            p.deleteObject(context);

            return true;
        } catch (final Exception e) {
            LoggerFactory.getLogger(AppsMngtUserServices.class).error("Exception while deleting user", e);
            return false;
        }
    }

    /**
     * Makes the user ADMIN on env and, when wuEnv is given, on wuEnv too, then sets the project
     * leader affinity for an active user. Steps run in that order and stop at the first failure
     * with false, and the steps already done stay applied.
     */
    public static boolean grantAdmin(
            final Context context,
            final AppsMngtUser user,
            final ComputingEnvironment2 env,
            final ComputingEnvironment2 wuEnv)
            throws MatrixException, Exception {
        final boolean ok = true;

        if (!AppsMngtUserServices.setUserMembership(context, env, user, Role.ADMIN)) {
            LoggerFactory.getLogger(AppsMngtUserServices.class)
                    .error("Unable to grant {} as ADMIN on env {}", user, env);
            return false;
        }
        if (wuEnv != null) {
            if (!AppsMngtUserServices.setUserMembership(context, wuEnv, user, Role.ADMIN)) {
                LoggerFactory.getLogger(AppsMngtUserServices.class)
                        .error("Unable to grant {} as ADMIN on env {}", user, wuEnv);
                return false;
            }
        }
        // The affinity target is the environment name plus "_SC", so env "E1" gives "E1_SC";
        // inactive users skip this step and still get true.
        if (user.isActive()
                && !AppsUsersAffinities.setUserAffinities(
                        context, user.getName(), (env.getName() + "_SC"), "VPLMProjectLeader.Company Name.Common Space")) {
            LoggerFactory.getLogger(AppsMngtUserServices.class)
                    .error("Unable to set SC affinity for user {} for env {}", user, env);
            return false;
        }
        return ok;
    }

    /**
     * Makes the user MEMBRE on env, brings their wuEnv membership in line with the products they
     * hold there, and sets the creator affinity for an active user; it returns false at the first
     * failing step.
     */
    public static boolean grantMember(
            final Context context,
            final AppsMngtUser user,
            final ComputingEnvironment2 env,
            final ComputingEnvironment2 wuEnv)
            throws MatrixException, Exception {
        final boolean ok = true;

        if (user.getFirstname() == null || user.getFirstname().isEmpty()) {
            user.setFirstname("");
        }
        if (user.getLastname() == null || user.getLastname().isEmpty()) {
            user.setLastname("");
        }

        // setUserMembership replaces the role of an existing relationship, so a user who was ADMIN
        // on env ends up MEMBRE after this call.
        if (!AppsMngtUserServices.setUserMembership(context, env, user, Role.MEMBRE)) {
            LoggerFactory.getLogger(AppsMngtUserServices.class)
                    .error("Unable to grant {} as MEMBER on env {}", user, env);
            return false;
        }
        if (wuEnv != null) {
            // Scans every environment the user manages as a platform; one whose linked environment
            // name equals wuEnv's name sets the flag, and later entries cannot clear it.
            boolean alreadyGrantedForPlatform = false;
            final Map<String, ComputingEnvironment2> managedEnvs =
                    AppsMngtUserServices.fetchManagedPlatformEnvironments(context, user);
            for (final Map.Entry<String, ComputingEnvironment2> envEntry : managedEnvs.entrySet()) {
                final String linkedTo = envEntry.getValue().getLinkedEnvironment();
                if ((linkedTo != null) && linkedTo.equals(wuEnv.getName())) {
                    alreadyGrantedForPlatform = true;
                }
            }
            // WU membership is left untouched when the user manages a platform linked to it
            if (!alreadyGrantedForPlatform) {
                final java.util.Set<String> wuLICP =
                        AppsMngtUser.getProducts(context, user.getName(), wuEnv.getName());
                // With no products on wuEnv the user is taken off it, for example once their last
                // product there is gone; with at least one product they are set to MEMBRE.
                if (wuLICP.isEmpty()) {
                    // Makes sure user is no longer a member
                    if (!AppsMngtUserServices.removeUserMembership(context, wuEnv, user)) {
                        LoggerFactory.getLogger(AppsMngtUserServices.class)
                                .error("Unable to remove {} from env {}", user, wuEnv);
                        return false;
                    }
                } else {
                    if (!AppsMngtUserServices.setUserMembership(context, wuEnv, user, Role.MEMBRE)) {
                        LoggerFactory.getLogger(AppsMngtUserServices.class)
                                .error("Unable to grant {} as MEMBER on env {}", user, wuEnv);
                        return false;
                    }
                }
            }
        }
        // Same "_SC" rule as grantAdmin but with the creator affinity string; inactive users skip
        // it.
        if (user.isActive()
                && !AppsUsersAffinities.setUserAffinities(
                        context, user.getName(), (env.getName() + "_SC"), "VPLMCreator.Company Name.Common Space")) {
            LoggerFactory.getLogger(AppsMngtUserServices.class)
                    .error("Unable to set SC affinity for user {} for env {}", user, env);
            return false;
        }
        return ok;
    }

    /**
     * Runs grantMember, then makes sure the user holds the "IFW" product on env, and can mail an
     * active user. Membership must succeed first, so a failed grant returns before any product is
     * assigned.
     */
    public static boolean grantPlatform(
            final Context context,
            final AppsMngtUser user,
            final ComputingEnvironment2 env,
            final ComputingEnvironment2 wuEnv,
            final boolean ifPassport)
            throws MatrixException, Exception {
        if (!AppsMngtUserServices.grantMember(context, user, env, wuEnv)) {
            return false;
        }

        // Products are read after grantMember, so the env membership is already in place when
        // "IFW" is checked.
        final java.util.Set<String> envLICP = AppsMngtUser.getProducts(context, user.getName(), env.getName());
        // grantProduct is called only when "IFW" is missing, so repeated calls do not grant it
        // again; a failed grant returns false.
        if (!envLICP.contains("IFW") && !user.grantProduct(context, env, "IFW")) {
            return false;
        }
        // The mail is sent only when the user is active and ifPassport is true; its outcome is
        // only logged and never changes the true result.
        if (user.isActive() && ifPassport) {
            LoggerFactory.getLogger(AppsMngtUserServices.class)
                    .info("A mail is sent to user {} for env {} to email {}", user, env, user.getEmail());
            final MailUtil mailUtil = new MailUtil(context);
            if (mailUtil.sendGrantPlatformMail(user, env.getName())) {
                LoggerFactory.getLogger(AppsMngtUserServices.class)
                        .info(
                                "Mail successfully sent to user {} for grant platform {} to email {}",
                                user,
                                env,
                                user.getEmail());
            } else {
                LoggerFactory.getLogger(AppsMngtUserServices.class)
                        .info(
                                "Failed to send mail to user {} for grant platform {} to email {}",
                                user,
                                env,
                                user.getEmail());
            }
        }

        return true;
    }

    /**
     * Turns an invitation into an active user: it renames the person named by the email to
     * newUserName, marks the invitation consumed under that name, promotes the user if inactive,
     * then writes first name, last name and email. The rename must come first because every later
     * step addresses the user by newUserName.
     */
    public static boolean consumeInvitation(
            final Context ctx,
            final Invitation2 invitation,
            final String email,
            final String newUserName,
            final String firstName,
            final String lastName)
            throws MatrixException {

        // A rename failure throws MatrixException, while the later steps report failure by
        // returning false.
        updateUserName(ctx, email, newUserName);
        if (!invitation.updateConsumed(ctx, newUserName)) {
            return false;
        }
        final AppsMngtUser user = new AppsMngtUser(newUserName);
        // An already active user skips promote; if promote fails, the method stops before any
        // attribute is written.
        if (!user.isActive()) {
            if (!user.promote(ctx)) {
                return false;
            }
        }
        // The keys use the "first_name", "last_name" and "email" spellings, which
        // mappingAttributesPassportMatrix turns into person attribute names inside updatePerson.
        final Map<String, String> userAttributes = new HashMap<String, String>();
        userAttributes.put("first_name", firstName);
        userAttributes.put("last_name", lastName);
        userAttributes.put("email", email);
        if (!updatePerson(ctx, newUserName, userAttributes)) {
            return false;
        }
        return true;
    }

    /**
     * Creates or updates the membership between env and user: an existing relationship is reloaded
     * with LOAD_NAMES and its role replaced, otherwise a new one is given the role and connected.
     * The result is that of update or connect.
     */
    public static boolean setUserMembership(
            Context context, ComputingEnvironment2 env, AppsMngtUser user, Role role)
            throws MatrixException, Exception {
        // When a connection already exists, this instance only serves the existence check; the
        // fetched copy is the one updated.
        final MemberRelationship rel = new MemberRelationship(env, user);
        if (rel.connected(context)) {
            final MemberRelationship found =
                    MemberRelationship.fetchOne(context, env, user, MemberRelationship.Load.LOAD_NAMES);
            found.setRole(role);
            return found.update(context);
        } else {
            rel.setRole(role);
            return rel.connect(context);
        }
    }

    /**
     * Removes the membership if present and treats an absent one as success, so a second call also
     * returns true unless the disconnect itself fails.
     */
    public static boolean removeUserMembership(
            Context context, ComputingEnvironment2 env, AppsMngtUser user) throws MatrixException, Exception {
        final MemberRelationship rel = new MemberRelationship(env, user);
        if (rel.connected(context)) {
            return rel.disconnect(context);
        } else {
            // already disconnected, nothing else to do. OK.
            return true;
        }
    }

    /**
     * Cleans up users with the DENIED role on env. A denied user who still owns "IFW" there first
     * has the license released and then the membership removed; one without it only loses the
     * membership. A failure for one user is logged and the loop moves on, while an exception ends
     * the whole pass and is only logged.
     */
    public static void removeDeniedUsersFromPlatform(final Context context, final String env) {
        final String license = "IFW";
        final Logger log = LoggerFactory.getLogger(AppsMngtUserServices.class);

        log.debug("Find all denied users that still own {} license", license);

        try {
            // The owners are read once before the loop, so each denied user costs only a set
            // lookup.
            final java.util.Set<String> ownersLicense =
                    AppsMngtUser.getUsersThatOwnProduct(context, env, license);

            final Set<String> DeniedUsers = new HashSet<String>();
            final Set<String> oneEnv = new HashSet<String>();
            oneEnv.add(env);
            final Set<Role> roles = new HashSet<Role>();
            roles.add(Role.DENIED);
            // fetchByEnv takes sets, so the single env and the single role are each wrapped in
            // one; LOAD_BOTH is used because the user name is read from each relationship.
            final Set<MemberRelationship> relationships = MemberRelationship.fetchByEnv(
                    context, oneEnv, roles, MemberRelationship.Load.LOAD_BOTH);
            for (final MemberRelationship r : relationships) {
                DeniedUsers.add(r.getUser().getName());
            }
            log.debug("List of denied users on env {}: [{}]", env, Util.dump(DeniedUsers));

            // One environment object built from the name is reused for every release and removal
            // in the loop.
            final ComputingEnvironment2 envObj = new ComputingEnvironment2(env);
            for (final String user : DeniedUsers) {
                if (ownersLicense.contains(user)) {
                    log.debug("Found user {} who is denied AND still owns {}", user, license);
                    // we remove also the license
                    final boolean removeOK = AppsLicenses.releaseLicense(context, new AppsMngtUser(user), envObj, license);
                    // If the license cannot be released the membership is kept, so a later call
                    // finds the same user again and tries once more.
                    if (!removeOK) {
                        // let's continue with the next user
                        log.warn(
                                "Still impossible to remove license {} from user {} on env {}",
                                license,
                                user,
                                env);
                        continue;
                    }
                    log.debug("License {} has been removed from user {} on env {}", license, user, env);
                    if (AppsMngtUserServices.removeUserMembership(context, envObj, new AppsMngtUser(user))) {
                        log.debug("User {} has been removed from env {}", user, env);
                    } else {
                        log.warn("Impossible to remove user {} from env {}", user, env);
                        continue;
                    }
                } else {
                    log.debug("Found user {} who is denied but does NOT own {}", user, license);
                    if (AppsMngtUserServices.removeUserMembership(context, envObj, new AppsMngtUser(user))) {
                        log.debug("User {} has been removed from env {}", user, env);
                    } else {
                        log.warn("Impossible to remove user {} from env {}", user, env);
                    }
                }
            }
        } catch (final MatrixException ex) {
            log.error("MatrixException while removing denied users from env " + env, ex);
        } catch (final Exception ex) {
            log.error("Exception while removing denied users from env " + env, ex);
        }
    }

    /**
     * Returns the role on the user's relationship with env, or Role.NONE when there is none; each
     * check below calls this and makes its own lookup.
     */
    public static MemberRelationship.Role getUserRole(Context context, ComputingEnvironment2 env, AppsMngtUser user)
            throws MatrixException, Exception {
        final MemberRelationship rel = new MemberRelationship(env, user);

        if (rel.connected(context)) {
            final MemberRelationship found =
                    MemberRelationship.fetchOne(context, env, user, MemberRelationship.Load.LOAD_NAMES);
            return found.getRole();
        } else {
            return MemberRelationship.Role.NONE;
        }
    }

    public static boolean isAdmin(Context context, ComputingEnvironment2 env, AppsMngtUser user)
            throws MatrixException, Exception {
        return getUserRole(context, env, user).equals(Role.ADMIN);
    }

    public static boolean isMember(Context context, ComputingEnvironment2 env, AppsMngtUser user)
            throws MatrixException, Exception {
        return getUserRole(context, env, user).equals(Role.MEMBRE);
    }

    /**
     * Granted means MEMBRE or ADMIN; DENIED and NONE both give false.
     */
    public static boolean isGranted(Context context, ComputingEnvironment2 env, AppsMngtUser user)
            throws MatrixException, Exception {
        final Role role = getUserRole(context, env, user);
        return role.equals(Role.MEMBRE) || role.equals(Role.ADMIN);
    }

    public static boolean isDenied(Context context, ComputingEnvironment2 env, AppsMngtUser user)
            throws MatrixException, Exception {
        return getUserRole(context, env, user).equals(Role.DENIED);
    }

    /**
     * Loads the user's relationships filtered by roles with LOAD_CE_ONLY, collects their
     * environments and keys them with ComputingEnvironment2.toMap; the two helpers that follow
     * differ only in the final step, toPlatformMap or toWUMap.
     */
    private static Map<String, ComputingEnvironment2> fetchEnvironments(
            Context ctx, AppsMngtUser user, java.util.Set<Role> roles) throws MatrixException, Exception {
        final MemberRelationship.Load load = MemberRelationship.Load.LOAD_CE_ONLY;

        // A relationship built from the user alone is the source that fetchByUser queries from.
        final MemberRelationship comboRel = new MemberRelationship(user);

        final Set<MemberRelationship> relList = comboRel.fetchByUser(ctx, roles, load);
        final java.util.Set<ComputingEnvironment2> envSet = MemberRelationship.toEnvSet(relList);
        return ComputingEnvironment2.toMap(envSet);
    }

    private static Map<String, ComputingEnvironment2> fetchPlatformEnvironments(
            Context ctx, AppsMngtUser user, java.util.Set<Role> roles) throws MatrixException, Exception {
        final MemberRelationship.Load load = MemberRelationship.Load.LOAD_CE_ONLY;

        final MemberRelationship comboRel = new MemberRelationship(user);

        final Set<MemberRelationship> relList = comboRel.fetchByUser(ctx, roles, load);
        final java.util.Set<ComputingEnvironment2> envSet = MemberRelationship.toEnvSet(relList);
        return ComputingEnvironment2.toPlatformMap(envSet);
    }

    private static Map<String, ComputingEnvironment2> fetchWUEnvironments(
            Context ctx, AppsMngtUser user, java.util.Set<Role> roles) throws MatrixException, Exception {
        final MemberRelationship.Load load = MemberRelationship.Load.LOAD_CE_ONLY;

        final MemberRelationship comboRel = new MemberRelationship(user);

        final Set<MemberRelationship> relList = comboRel.fetchByUser(ctx, roles, load);
        final java.util.Set<ComputingEnvironment2> envSet = MemberRelationship.toEnvSet(relList);
        return ComputingEnvironment2.toWUMap(envSet);
    }

    /**
     * Passes null as the role set and leaves its meaning to fetchByUser; the Managed and Granted
     * variants pass buildAdminSet or buildMemberOrAdminSet instead, and the same three variants
     * repeat for the platform and WU maps.
     */
    public static Map<String, ComputingEnvironment2> fetchEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchEnvironments(ctx, user, null);
    }

    public static Map<String, ComputingEnvironment2> fetchManagedEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchEnvironments(ctx, user, MemberRelationship.buildAdminSet());
    }

    public static Map<String, ComputingEnvironment2> fetchGrantedEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchEnvironments(ctx, user, MemberRelationship.buildMemberOrAdminSet());
    }

    public static Map<String, ComputingEnvironment2> fetchdPlatformEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchPlatformEnvironments(ctx, user, null);
    }

    public static Map<String, ComputingEnvironment2> fetchManagedPlatformEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchPlatformEnvironments(ctx, user, MemberRelationship.buildAdminSet());
    }

    public static Map<String, ComputingEnvironment2> fetchGrantedPlatformEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchPlatformEnvironments(ctx, user, MemberRelationship.buildMemberOrAdminSet());
    }

    public static Map<String, ComputingEnvironment2> fetchdWUEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchWUEnvironments(ctx, user, null);
    }

    public static Map<String, ComputingEnvironment2> fetchManagedWUEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchWUEnvironments(ctx, user, MemberRelationship.buildAdminSet());
    }

    public static Map<String, ComputingEnvironment2> fetchGrantedWUEnvironments(Context ctx, AppsMngtUser user)
            throws MatrixException, Exception {
        return fetchWUEnvironments(ctx, user, MemberRelationship.buildMemberOrAdminSet());
    }

    /**
     * Maps profile keys to person attribute names: four spellings each lead to "First Name" and to
     * "Last Name", and "email" leads to "Email Address". The static block wraps it unmodifiable,
     * so callers cannot change this public map.
     */
    public static final Map<String, String> mappingAttributesPassportMatrix;
    static {
        final Map<String, String> mappings = new HashMap<String, String>();
        mappings.put("first_name", "First Name");
        mappings.put("firstName", "First Name");
        mappings.put("FirstName", "First Name");
        mappings.put("last_name", "Last Name");
        mappings.put("lastName", "Last Name");
        mappings.put("LastName", "Last Name");
        mappings.put("firstname", "First Name");
        mappings.put("lastname", "Last Name");
        mappings.put("email", "Email Address");
        mappingAttributesPassportMatrix = Collections.unmodifiableMap(mappings);
    }

    /**
     * Copies only the keys listed in the mapping, renamed to attribute names, and writes them in
     * one setAttributeValues call; for example {"firstName":"A","phone":"1"} becomes {"First
     * Name":"A"}. If several spellings of one attribute are present, the value kept depends on the
     * mapping's iteration order.
     */
    private static void setPersonAttributes(
            final Context context, final Person p, final Map<String, String> attributes)
            throws FrameworkException {
        final Map<String, String> mxAttributes = new HashMap<String, String>();
        for (final Map.Entry<String, String> entry : mappingAttributesPassportMatrix.entrySet()) {
            if (attributes.containsKey(entry.getKey())) {
                mxAttributes.put(entry.getValue(), attributes.get(entry.getKey()));
            }
        }
        p.setAttributeValues(context, mxAttributes);
    }

    /**
     * A null or empty name returns false without contacting the service; otherwise the call goes
     * on with a one-element set.
     */
    public static boolean syncUserWithDSPassport(final Context ctx, final String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        final Set<String> users = new HashSet<String>();
        users.add(name);
        return syncUsersWithDSPassport(ctx, users);
    }

    /**
     * Fetches each user's details from DSPassport, keys them by the name() of each detail key, and
     * writes them through updatePerson. A failed update does not stop the loop but makes the
     * result false; an exception skips the remaining names and returns false.
     */
    public static boolean syncUsersWithDSPassport(final Context ctx, final Set<String> names) {
        if (names == null || names.isEmpty()) {
            return false;
        }
        boolean ok = true;
        try {
            final DSPassportServicesSOAP dsp = new DSPassportServicesSOAP(ctx);
            for (final String user : names) {
                final Map<String, String> profile = new HashMap<String, String>();
                dsp.getUserDetails(user).forEach((k, v) -> profile.put(k.name(), v));
                final boolean done = updatePerson(ctx, user, profile);
                // With three names where only the second update fails, all three are attempted and
                // the method returns false.
                ok = ok && done;
            }
        } catch (final Exception ex) {
            LoggerFactory.getLogger(AppsMngtUserServices.class).error("Failed to sync Persons with DSPassport", ex);
            return false;
        }
        return ok;
    }

    /**
     * Looks the person up by name, opens it and applies the mapped attributes; any exception is
     * logged and returned as false, and keys that match no mapping are dropped.
     */
    public static boolean updatePerson(final Context ctx, final String name, final Map<String, String> profile) {
        try {
            final Person p = Person.getPerson(ctx, name);
            p.open(ctx);
            setPersonAttributes(ctx, p, profile);
            return true;
        } catch (final Exception ex) {
            LoggerFactory.getLogger(AppsMngtUserServices.class).error("Failed to update Person", ex);
            return false;
        }
    }

    /**
     * Asks DSPassport to send an invitation from the manager to the invited user's email, then
     * records it as an Invitation2 keyed by the returned hashkey. An active invited user gets
     * false and no request is made; exceptions are logged and returned as false.
     */
    public static boolean sendInvitation(
            final Context context, final AppsMngtUser userManager, final AppsMngtUser invitedUser) {
        final Logger log = LoggerFactory.getLogger(AppsMngtUserServices.class);
        final Profiler profiler = new Profiler("AppsMngtUserServices sendInvitation");
        try {
            if (invitedUser.isActive()) {
                // user already has a real account, cannot send an invitation
                log.debug("User {} is already active, cannot send an invitation", invitedUser);
                return false;
            } else {
                profiler.checkpoint("before send SOAP query");
                final DSPassportServicesSOAP dsp = new DSPassportServicesSOAP(context);
                final Map<String, Object> response = dsp.sendInvitation(
                        context, userManager.getName(), invitedUser.getEmail());
                profiler.checkpoint("SOAP response OK");
                // The hashkey is the only field read from the response; a missing or empty value
                // counts as failure, and no invitation object is created.
                final String id = (String) response.get("hashkey");
                if (id == null || id.isEmpty()) {
                    log.error("DSPassport failed to send invitation: id is null");
                    return false;
                }
                log.debug("Invitation sent to {} by DSPassport: hashkey is {}", invitedUser.getEmail(), id);

                // The hashkey is both the constructor key and the stored id; the invitation starts
                // unconsumed, and consumeInvitation later marks it consumed.
                final Invitation2 invitation = new Invitation2(id);

                invitation.setId(id);
                invitation.setEmail(invitedUser.getEmail());
                invitation.setConsumed(false);
                invitation.setManager(userManager.getName());
                if (!invitation.create(context)) {
                    log.error("Impossible to create invitation object");
                    return false;
                }
                profiler.checkpoint("Invitation created");
                log.debug("Invitation created {}", invitation.dump());
                // Profiler timings are logged only after the invitation is created; early returns
                // skip them.
                profiler.log();
            }
            return true;
        } catch (final Exception e) {
            log.error("Exception in sendInvitation", e);
            return false;
        }
    }

    /**
     * Decides whether a license may be released: a null grant date allows it, a grant younger than
     * the threshold refuses it, and otherwise LicenseUtil.isLicenseReleasable decides.
     */
    public static boolean isRemovable(
            Context context, Date grantDate, AppsMngtUser user, ComputingEnvironment2 env, String license) {
        final Logger log = LoggerFactory.getLogger(AppsMngtUserServices.class);
        // The admin argument is the environment name followed by "@@MyAppsAdminOID".
        final String admin = env.getName() + "@@MyAppsAdminOID";
        log.debug(
                "Checking whether license "
                        + license
                        + " is releasable for user "
                        + user
                        + " on env "
                        + env
                        + " with grant date "
                        + grantDate);
        if (grantDate != null) {
            log.debug("Grant date is not null");
            Date currentDate = Calendar.getInstance().getTime();
            long diff = Util.daysBetween(grantDate, currentDate);
            // diff must exceed 29, so with the day count from Util.daysBetween a grant 30 days old
            // goes on to the check and one 29 days old returns false.
            if (diff > 29) {
                log.debug("License has been granted for more than 30 days");
                try {
                    log.debug(
                            "Calling LicenseUtil.isLicenseReleasable(context, "
                                    + user.getName()
                                    + ", "
                                    + admin
                                    + ", new String[]{"
                                    + license
                                    + "}, null);");
                    // Finishing without a MatrixException counts as releasable; a MatrixException
                    // counts as not releasable.
                    LicenseUtil.isLicenseReleasable(
                            context, user.getName(), admin, new String[] { license }, null);
                    log.debug("No response, we assume license is releasable");
                    return true;
                } catch (MatrixException e) {
                    log.debug("LicenseUtil.isLicenseReleasable raised an exception", e);
                    return false;
                }
            } else {
                log.debug("License has been granted for only " + diff + " days");
                return false;
            }
        } else {
            log.debug("Grant date is null");
            return true;
        }
    }

}
