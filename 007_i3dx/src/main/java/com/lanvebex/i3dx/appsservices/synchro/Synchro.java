/*
 * Runs one batch of user synchronization for a platform on its own thread. Each requested user is
 * resolved by email or by ID, then sorted into invitations or existing members. Members are
 * granted licenses, stripped of licenses or ungranted, and every outcome is stored as a status in
 * the result map under the key the caller sent. synchro drives the whole flow: getProductToGrant
 * computes license sets per tenant, getSynchro builds a one-user push request, removeRole handles
 * license removal and setResult turns a push outcome into a status. Ungranted users are queued and
 * pushed at the end in waves, and handleGDPR then works on the trigrams list that synchro filled.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.TriMap;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Site;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.SiteUtil;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuthorizedAppOnUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseEnv;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseUser;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender.RESULT;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Thread so that start() runs run() on a separate thread, and callers read getResult()
 * once it ends. The result map is created once in the constructor and is never cleared, so
 * statuses written by every call to run accumulate in it. Several statuses can be written for one
 * key during a run; the last put wins, which is why many failure paths only add a generic status
 * when none is present yet.
 */
public class Synchro extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(Synchro.class);

    PackagingServices packagingServices = new PackagingServices();

    /**
     * Context used for every database call of this object. The constructor builds it from a clone
     * of the caller's context, so the transactions this thread begins, commits and aborts run on
     * its own Matrix object rather than on the caller's.
     */
    protected Matrix m;

    /** Data to synchronize. */
    protected SynchroData data;

    /** Synchronization result. */
    protected Map<String, com.lanvebex.i3dx.appsservices.synchro.SynchroStatus> result;
    /**
     * Starts as null in the constructor. When it holds a non-empty value, it is copied onto every
     * UserPushRequestSender built by getSynchro and by the final wave push; when null or empty, no
     * sender gets one.
     */
    protected String massiveSynchroID;
    /**
     * maxTries and retryDelay are forwarded unchanged to every sender, to its
     * UserPushRequestRetryHandler and to its UserPushRequestServiceUnavailableRetryStrategy. The
     * short constructor uses 3 tries and a delay of 3000.
     */
    private int maxTries;
    private int retryDelay;
    /**
     * Number of queued users sent per push request in the final wave loop of synchro. With 5
     * queued users and a wave size of 2 there are ceil(5 / 2) = 3 requests; the short constructor
     * uses 1, so each user gets its own request.
     */
    protected int waveSize;
    /**
     * Entries that resolved to a user already linked to the platform, or to a removable user with
     * an IsRemoved relation. synchro replaces this list on each run, and handleGDPR iterates it
     * afterwards, so handleGDPR has to run after synchro has filled it.
     */
    private List<SynchroUserData> trigrams;

    /**
     * Returns a read-only view backed by result, not a copy: statuses that the running thread puts
     * later show through it. Read before the thread has finished, it can therefore hold only part
     * of the batch.
     */
    public Map<String, com.lanvebex.i3dx.appsservices.synchro.SynchroStatus> getResult() {
        return Collections.unmodifiableMap(result);
    }

    /**
     * Clones the given context before anything else so this thread gets its own Matrix. If cloning
     * fails, the error is logged and rethrown, so no object is built. The result map starts empty
     * and massiveSynchroID starts as null; the other arguments are stored as they are.
     */
    public Synchro(Matrix m, SynchroData data, int maxTries, int retryDelay, int waveSize) throws MatrixException {
        try {
            this.m = new Matrix(m.cloneContext());
        } catch (MatrixException ex) {
            LoggerFactory.getLogger(Synchro.class).error("Cannot get frame context to build Synchro", ex);
            throw ex;
        }
        this.data = data;
        this.maxTries = maxTries;
        this.retryDelay = retryDelay;
        this.waveSize = waveSize;
        this.result = new HashMap<>();
        this.massiveSynchroID = null;
    }

    /**
     * Convenience constructor with 3 tries, a retry delay of 3000 and a wave size of 1, so the
     * final push sends one user per request.
     */
    public Synchro(Matrix m, SynchroData data) throws MatrixException {
        this(m, data, 3, 3000, 1);
    }

    /**
     * Runs synchro and then handleGDPR in a single try block. If synchro throws, handleGDPR is
     * skipped. Any exception from either is logged and swallowed, so the thread ends normally, and
     * the result map keeps whatever statuses were written before the failure.
     */
    @Override
    public void run() {
        logger.debug("Run synchro thread");

        try {
            this.synchro();
            // implementation GDPR license
            this.handleGDPR();
        } catch (Exception e) {
            logger.error("Exception during syncho thread", e);
        }

        logger.debug("Done synchro thread");
    }

    /**
     * For each entry in trigrams, pseudonymizes the user on the platform when the entry asks for
     * it. Only in that case, and only when the entry is also marked deleted, the anonymized data
     * is then deleted. Entries without pseudonymization still pass through the transaction
     * handling and the commit, but change nothing here.
     */
    protected void handleGDPR() throws Exception {
        for (SynchroUserData suData : this.trigrams) {
            // A read-write transaction is begun only when none is active. This matters after a
            // failed anonymize: that iteration skips its commit, so the transaction it used is
            // still open and is reused by the next entry.
            if (!m.isTransactionActive()) {
                m.beginTransactionReadWrite();
            }
            logger.debug("remove is {} => pseudonymise ? {}    delete ? {}", suData.getRemove(), suData.isPseudonymize(), suData.isDeleted());
            if (suData.isPseudonymize()) {
                // The services take a list, so the single id is wrapped. The id is the one synchro
                // stored on the entry when adding it to trigrams: a trigram or the ID given by the
                // caller, not necessarily the caller's original text.
                List<String> log = Arrays.asList(suData.getId());
                try {
                    UsersMngtServices.anonymize(m, data.getPlatform(), log);
                } catch (Exception e1) {
                    logger.error("anonymize failed!");
                    // Skips both the deletion and the commit below for this entry, so nothing else
                    // is done for a user whose anonymization threw.
                    continue;
                }

                // Deletion is only reached after a successful anonymization; an entry marked
                // deleted but not pseudonymized is never deleted here.
                if (suData.isDeleted()) {
                    UsersMngtServices.deleteAnonimized(m, log, data.getPlatform());
                }
            }
            // The commit result is not checked here; a failed commit does not stop the loop or
            // write any status.
            m.commitWithCheck();
        }
    }

    /**
     * Works in stages, each timed by a PCS lap. First it reads the platform, its linked
     * environment and the manager in a read-only transaction. Then it sorts every requested user
     * into invites or trigrams, writing a failure status for entries that cannot be resolved, and
     * loads current assignments and availability. Next it processes invitations, reloads
     * assignments when anyone was invited, and processes existing users. Finally it pushes all
     * queued ungrants in waves. An exception thrown midway ends the method, and users not yet
     * reached get no status.
     */
    protected void synchro() throws Exception {
        logger.debug("Synchronize user data");

        PCS pcs = new PCS("synchro");

        m.beginTransactionReadOnly();
        pcs.lap("transaction");

        // Names of the environments whose licenses matter: the platform itself, plus its linked
        // environment when one is set. The set is used for every assignment and availability
        // lookup below.
        Set<String> tenants = new HashSet<>();

        // Get computing environments
        ComputingEnvironment platform = new ComputingEnvironment(data.getPlatform());
        m.fetch(platform);
        logger.debug("Fetched environment {}", platform);

        // Only an environment flagged as a platform can be synchronized. Anything else ends the
        // run with an exception, which run logs, before any user status has been written.
        if (!platform.isPlatform()) {
            logger.error("Environment {} is not a platform", platform);
            throw new Exception("Environment " + platform.getName() + " is not a platform");
        }

        tenants.add(platform.getName());

        ComputingEnvironment wu = null;

        // wu stays null when no linked environment name is set. A null wu means there is no
        // separate rich client tenant: off premise, getProductToGrant and removeRole then refuse
        // rich client products with status 2/26.
        if (platform.getLinkedEnvironment() != null && !platform.getLinkedEnvironment().isEmpty()) {
            logger.debug("Platform {} has linked wu {}", platform, platform.getLinkedEnvironment());
            wu = new ComputingEnvironment(platform.getLinkedEnvironment());
            m.fetch(wu);
            logger.debug("Fetched wu {}", wu);
            tenants.add(wu.getName());
        } else {
            logger.debug("Platform {} has no linked wu", platform);
        }

        // Get manager
        Person manager = null;

        // manager stays non-null even when existsAndFetch finds no such person, because only the
        // lookup result is logged. It stays null only when no manager name was given. In that case
        // the invitation block further down is skipped, and the ungrant falls back to the context
        // user.
        if (data.getManager() != null && !data.getManager().isEmpty()) {
            manager = BusinessObjectFactory.getInstance().getPerson(data.getManager());

            if (m.existsAndFetch(manager)) {
                logger.debug("Fetched manager {}", manager);
            }
        }

        pcs.lap("fetch");

        // Built once per run and passed to every LicenseUtil.hydrate and hydrateDeep call below,
        // so the licenses of all users are resolved against the same product map.
        Map<Product, Product> prerequisites = new PackagingServices().prerequisite(m, platform);

        pcs.lap("products");

        // The read-only transaction ends here because the ID branch of the user loop below begins
        // its own read-write transaction for each entry.
        m.abort();

        pcs.lap("abort");

        // Create push data and callback data with tenant
        PushData data = new PushData(platform.getName());
        // Callback payload handed to every wave sender at the end; no user is added to it in this
        // method.
        PushCallbackData callbackData = new PushCallbackData(platform.getName());

        // Build status list
        logger.debug("Process users");

        // invites collects entries that need an invitation, and trigrams collects entries already
        // linked to the platform. emailByUser maps a trigram back to the email the caller sent,
        // and userIdByEmail maps an email back to the ID the caller sent, so statuses can be
        // reported under the caller's key. persons records, per key, the Person and its HasMembers
        // relation, with a null relation when there is none.
        List<SynchroUserData> invites = new ArrayList<>();
        this.trigrams = new ArrayList<>();
        Map<String, String> emailByUser = new HashMap<>();
        Map<String, String> userIdByEmail = new HashMap<>();
        TriMap<String, Person, HasMembers> persons = new TriMap<>();

        // check on premise

        Set<String> personNames = new HashSet<>();
        // onPremisse is later passed down as the giab flag. It decides how assignments and
        // availability are loaded, whether the ID is lowercased, and whether rich client licenses
        // go to the platform tenant instead of the linked one.
        boolean onPremisse = EnvPropertyUtil.isOnPremisse(m.getContext());
        DSPassportServicesREST dsPassport_REST = new DSPassportServicesREST(m, platform);

        pcs.lap("passportREST");

        Map<String, Map<Attribute, String>> passportDetails = new HashMap<>();
        // Classifies each requested user. The checks run in this order: empty id, admin as
        // contractor, id format, entry validity, then resolution by email or by ID. The first
        // failing check writes a status under the current id and moves on to the next entry, so
        // each rejected entry gets exactly one status from this loop.
        for (SynchroUserData userData : this.data.getUsers()) {
            if (userData.getId().isEmpty()) {
                logger.error("SynchroUserData has empty id");
                continue;
            }

            // This combination is refused before the id format is even checked, so a malformed id
            // that also asks for an admin contractor reports 2/20, not 4.
            if (userData.getRole().equals(HasMembers.Role.ADMIN) && userData.getVisibility().equals(HasMembers.Visibility.CONTRACTOR)) {
                logger.error("Cannot set an admin as contractor");

                result.put(userData.getId(), new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(userData.getId(), false, "2/20", "3DCompass error " + "admin cannot be contractor"));

                continue;
            }

            // An id that passes both the email and the ID test takes the email path, because the
            // email test comes first in the branch below.
            if (StringUtil.isValidEmail(userData.getId()) || CASUtil.isValidID(userData.getId())) {
                Map<Attribute, String> passportUser;

                if (userData.isValid()) {

                    /*
                     * check if one of the license to add / remove are WU or HyperShape license versions. We need the prerequisite map to
                     * check them. They dont have custom locale, custom version.
                     */

                    LicenseUtil.hydrate(userData.getLicensesToAdd(), prerequisites);
                    // Hydrating both lists here lets later code rely on isHydrated:
                    // getProductToGrant and removeRole reject any license that is still not
                    // hydrated with status 2/p/3.
                    LicenseUtil.hydrate(userData.getLicensesToRemove(), prerequisites);

                    if (StringUtil.isValidEmail(userData.getId())) {

                        // Email path. It only reads data and never begins a transaction. A person
                        // is looked up by email on this platform, and the passport is only used to
                        // decide which key an existing member is filed under.
                        String email = userData.getId();

                        logger.debug("{} is a valid email", email);

                        /*
                         * Check if the email belongs to an existing person, not yet granted to the platform
                         */
                        passportUser = dsPassport_REST.getUserDetails(email, DSPassportServicesREST.SearchType.email);

                        // Search for the person on the targeted platform
                        Person person = PersonServices.fetchByEmailAndByPlatform(m, email, platform);
                        // A person found by email is either already linked through HasMembers, and
                        // then handled as an existing member, or only stored, and then invited
                        // with a null relation kept under the email.
                        if (person != null) {
                            personNames.add(person.getName());

                            HasMembers hasMembers = new HasMembers(person, platform);

                            // we need to check the HasMembers relationship for the user / platform
                            // - if it still exists, we add the user to the "email already exist" warning
                            // - if it does not exist, the user is invited
                            if (m.exists(hasMembers)) {
                                // The key becomes the person's login when the passport answered
                                // with a non-empty id, and the stored person name otherwise. The
                                // entry's id is rewritten to that key, and emailByUser keeps the
                                // way back to the email so the status still reports the email.
                                m.fetch(hasMembers);
                                // Add as trigram
                                String trigram = passportUser.containsKey(Attribute.id) && !passportUser.get(Attribute.id).isEmpty() ? person.getLogin(m) : person.getName();
                                userData.setId(trigram);
                                this.trigrams.add(userData);

                                // User has access to the platform, just forward it to
                                // force role modification
                                emailByUser.put(trigram, person.getEmailAddress());

                                // Filed under the rewritten key, which is the key the
                                // existing-user loop later uses for its persons lookups.
                                persons.add(userData.getId(), person, hasMembers);
                            } else {
                                logger.debug("User {} is not yet granted on platform {}", person, platform);

                                // User does not have access to the platform, send him an invitation
                                invites.add(userData);
                                // Filed under the email, which is the key the invitation loop uses
                                // to find this person again.
                                persons.add(email, person, null);
                            }
                        } else {
                            // User does not exist at all and it is an invite
                            if (!userData.isRemove()) {
                                // An unknown email is always an invitation unless it asks for
                                // removal. persons gets no record for it, so the invitation loop
                                // treats it as a brand-new user.
                                invites.add(userData);
                            } else {
                                logger.error("User {} does not exist and remove = {} -> continue", email, userData.getRemove());

                                // Removing a user that no stored person matches is refused with
                                // 4/4 under the email.
                                result.put(email, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(email, false, "4/4", "3DCompass error " + "invalid entry remove"));
                            }
                        }
                    } else if (CASUtil.isValidID(userData.getId())) {
                        logger.debug("{} is a valid ID", userData.getId());

                        // Off premise, the UID is looked up in lower case
                        String id = onPremisse ? userData.getId() : userData.getId().toLowerCase();
                        // Off premise the ID is lowercased before lookup, so a request for 'AbC'
                        // is searched as 'abc'. Every status for this entry is then keyed by 'abc'
                        // rather than by the text the caller sent, and userIdByEmail stores 'abc'
                        // as well.
                        passportUser = dsPassport_REST.getUserDetails(id, DSPassportServicesREST.SearchType.username);

                        // Use record to grant this user
                        String trigram = PassportServices.getPassportId(m, passportUser);

                        // Everything from here to the commit at the end of this branch runs in one
                        // read-write transaction. Each rejection aborts it before continue, so no
                        // rename or email change made for a rejected entry is kept.
                        m.beginTransactionReadWrite();

                        Person compassUser = BusinessObjectFactory.getInstance().getPerson(trigram);
                        // trigramExist, together with the email lookup below, selects the case:
                        // neither person exists (invitation), only the email person exists, only
                        // the passport id person exists, or both exist as different records.
                        boolean trigramExist = m.existsAndFetch(compassUser);

                        if (trigram != null && !trigram.isEmpty()) {
                            logger.debug("Fetched data of user {} ({}) from DSPassport", id, trigram);

                            // Only the manager's own entry is blocked, and only when it would
                            // leave the admin role or remove the user. An admin entry for the
                            // manager without removal passes.
                            if (trigram.equals(this.data.getManager()) && (!userData.getRole().equals(HasMembers.Role.ADMIN) || userData.isRemove())) {
                                logger.error("Admin {} cannot downgrade or remove himself", id);

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/16", "3DCompass error " + "an admin cannot downgrade or remove himself"));

                                m.abort();
                                continue;
                            }

                            String firstName = passportUser.get(Attribute.firstname);
                            String lastName = passportUser.get(Attribute.lastname);
                            String uid = PassportServices.getPassportLogin(m, passportUser);
                            String email = PersonServices.getEmailFromPassportWithGoodCase(m, passportUser);

                            // uid may be empty but not null, while first name, last name and email
                            // must all be non-empty. Otherwise the entry fails with 3/2.
                            if (firstName == null || firstName.isEmpty() || //
                                    lastName == null || lastName.isEmpty() || //
                                    email == null || email.isEmpty() || uid == null) {
                                logger.error("Data fetched from passport for user {} has missing firstname, lastname, uuid or email", id);

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "3/2", "3DPassport error"));

                                m.abort();
                                continue;
                            }

                            Person person = PersonServices.fetchByEmailAndByPlatform(m, email, platform);

                            // No person found by email and none by passport id: this is a new
                            // user. The entry's id becomes the email so the invitation loop can
                            // key on it, and userIdByEmail keeps the ID for the status.
                            if (person == null && !trigramExist) {
                                // User does not exist at all and it is an invite

                                if (!userData.isRemove()) {
                                    logger.warn("Add user {} to valid emails list with {}", id, email);

                                    // Use email instead of id
                                    userData.setId(email);

                                    userIdByEmail.put(email, id);

                                    invites.add(userData);
                                } else {
                                    logger.error("User {} does not exist but user is remove true", id);

                                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/4",
                                            "3DCompass error " + "invalid entry remove"));

                                    m.abort();
                                    continue;
                                }
                            } else {
                                if (person != null) {
                                    logger.debug("User {} already exists in 3DCompass with email {}", person, email);
                                    // Same email but a stored name other than the passport id. If
                                    // a person named by the passport id also exists, the two
                                    // records conflict and the entry fails with 3/4. Otherwise the
                                    // email person is renamed to the passport id, which
                                    // PersonUtil.updateName may refuse, giving 3/3.
                                    if (!person.getName().equals(trigram)) {
                                        logger.debug("Data fetched from passport for user {} is different from compassUser {}", id, person);

                                        if (trigramExist) {
                                            logger.error("Users {} with email {} and {} with email {} already exist in 3DCompass", compassUser, compassUser.getEmailAddress(), person, person.getEmailAddress());

                                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "3/4", "3DPassport error"));

                                            m.abort();
                                            continue;
                                        }
                                        // Person with given email exists but with a different user
                                        if (PersonUtil.updateName(m, "", person, trigram, uid)) {
                                            person.setFirstName(firstName);
                                            person.setLastName(lastName);
                                            person.setEmailAddress(email);

                                            m.update(person);

                                            logger.debug("User {} updated", person);
                                        } else {
                                            logger.error("User {} is active on the platform hence is name cannot be changed to {}", person, id);

                                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "3/3", "3DPassport error"));

                                            m.abort();
                                            continue;
                                        }

                                    }
                                    // compassUser now points to the email person, possibly
                                    // renamed, so the HasMembers check below uses that record
                                    // instead of the one looked up by passport id.
                                    compassUser = person;
                                } else {
                                    // Only the passport id person exists: its stored email is
                                    // replaced by the one from the passport, and the HasMembers
                                    // check below then uses it.
                                    logger.debug("User with Passport email {} does not exist but user {} exists with email {} -> update email", email, compassUser, compassUser.getEmailAddress());

                                    compassUser.setEmailAddress(email);
                                    m.update(compassUser);
                                }

                                // A linked user becomes a trigram entry under the ID. An unlinked
                                // one is invited under its email, unless it asks for removal.
                                HasMembers hasMembers = new HasMembers(platform, compassUser);

                                if (m.exists(hasMembers)) {
                                    m.fetch(hasMembers);
                                    userData.setId(id);

                                    this.trigrams.add(userData);
                                    persons.add(id, compassUser, hasMembers);
                                } else {
                                    if (userData.isRemove() == false) {
                                        logger.warn("Add user {} to valid emails list with {}", id, email);

                                        userData.setId(email);

                                        userIdByEmail.put(email, id);

                                        invites.add(userData);

                                        persons.add(email, compassUser, null);
                                    } else {
                                        // A removal request for someone who is not a member is
                                        // accepted only through an existing IsRemoved relation,
                                        // and then only when remove is "3", or is "2" and the
                                        // relation is not yet anonymized. Such entries join
                                        // trigrams with a null HasMembers; the others fail with
                                        // 4/4.
                                        logger.warn("Hasmembers relation does not exist and user {} is remove true -> check IsRemoved relation", id);

                                        IsRemoved isRemoved = new IsRemoved(compassUser, platform);

                                        if (m.exists(isRemoved)) {
                                            m.fetch(isRemoved);

                                            String remove = userData.getRemove();
                                            if (((remove.equals("2") && !isRemoved.isAnonymized()) || remove.equals("3"))) {
                                                userData.setId(id);

                                                this.trigrams.add(userData);

                                                persons.add(id, compassUser, null);
                                            } else {
                                                logger.error("User {} is not granted on platform {}, anonymized {} and remove {} -> continue", compassUser, platform, isRemoved.isAnonymized(), remove);

                                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/4", "3DCompass error invalid entry remove"));

                                                m.abort();
                                                continue;
                                            }
                                        } else {
                                            logger.error("User {} is not granted on platform {} and IsRemoved relation does not exist -> continue", compassUser, platform);

                                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/4", "3DCompass error invalid entry remove"));

                                            m.abort();
                                            continue;
                                        }
                                    }
                                }
                                // personNames feeds the off-premise assignment query, so only
                                // users resolved to a stored person get their current licenses
                                // loaded before the invitation loop.
                                personNames.add(compassUser.getName());
                            }

                            // Passport details are stored under the entry's current id: the email
                            // for invitations and the ID otherwise. putIfAbsent keeps the first
                            // record when two entries end up with the same key. getSynchro later
                            // reads this map to build push data.
                            passportDetails.putIfAbsent(userData.getId(), passportUser);
                        } else {
                            // Without a passport id, a grant fails with 3/1. A removal goes on
                            // only when trigramExist holds, through the same HasMembers and
                            // IsRemoved checks as above, and such an entry gets no passport
                            // details stored.
                            if (!userData.isRemove()) {
                                logger.error("Unable to fetch user {} from DSPassport", id);

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "3/1", "3DPassport error"));

                                m.abort();
                                continue;
                            } else if (trigramExist) {
                                logger.warn("Unable to fetch user {} from DSPassport", id);

                                HasMembers hasMembers = new HasMembers(platform, compassUser);

                                if (m.exists(hasMembers)) {
                                    m.fetch(hasMembers);
                                    userData.setId(id);

                                    this.trigrams.add(userData);

                                    persons.add(id, compassUser, hasMembers);
                                } else {
                                    logger.warn("Hasmembers relation does not exist and user {} is remove true -> check IsRemoved relation", id);

                                    IsRemoved isRemoved = new IsRemoved(compassUser, platform);

                                    if (m.exists(isRemoved)) {
                                        m.fetch(isRemoved);

                                        String remove = userData.getRemove();
                                        if (((remove.equals("2") && !isRemoved.isAnonymized()) || remove.equals("3"))) {
                                            userData.setId(id);

                                            this.trigrams.add(userData);

                                            persons.add(id, compassUser, null);
                                        } else {
                                            logger.error("User {} is not granted on platform {}, anonymized {} and remove {} -> continue", compassUser, platform, isRemoved.isAnonymized(), remove);

                                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/4", "3DCompass error invalid entry remove"));

                                            m.abort();
                                            continue;
                                        }
                                    } else {
                                        logger.error("User {} is not granted on platform {} and IsRemoved relation does not exist -> continue", compassUser, platform);

                                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/4", "3DCompass error invalid entry remove no Passport"));

                                        m.abort();
                                        continue;
                                    }
                                }
                            }
                        }

                        // Reached only by entries that were not rejected; commits any rename or
                        // email update made above in this entry's transaction.
                        m.commit();
                    }
                } else {
                    logger.warn("ID {} is invalid", userData.getId());

                    // The entry's own error value is appended to the code, so an error value E
                    // gives status "4/E".
                    result.put(userData.getId(), new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(userData.getId(), false, "4/" +userData.getError() , "3DCompass error " + "invalid entry error " + userData.getError()));
                }
            } else {
                logger.warn("ID {} is neither a valid email address nor a DSPassport valid trigram", userData.getId());

                // Ids that are neither an email nor a valid ID fail with code 4, and validity and
                // licenses are never looked at for them.
                result.put(userData.getId(), new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(userData.getId(), false, "4", "3DCompass error " + "invalid user id"));
            }
        }

        pcs.lap("sort_users");

        // Current license assignments and per-tenant availability. On premise, the assignments of
        // the whole environment are loaded. Off premise, only those of personNames are loaded, and
        // when no stored person was resolved the empty Assignation created here is kept without a
        // query.
        Assignation assignment = new Assignation();
        AvailabilityEnvironments availability;

        if (onPremisse) {
            assignment = ProductUtil.getProductsForEnvironment(m, tenants);
            pcs.lap("assignation");
            availability = AvailabilityServices.availability(m, tenants, assignment);
        } else {
            // Availability off premise is computed per tenant even when personNames is empty,
            // since invitations still need it in getProductToGrant.
            if (!personNames.isEmpty()) {
                assignment = FactoryRepository.getInstance().getUserRoleRepository(m).getUserProducts(personNames, tenants, false);
            }
            pcs.lap("assignation");
            availability = AvailabilityServices.availabilityPerTenant(m, tenants);
        }

        pcs.lap("availability");

        Map<String, Set<License>> trigramGroups = new HashMap<>();

        // Invitations for users not yet on the platform
        for (SynchroUserData userData : invites) {
            // The key here is the email the sorting loop stored on the entry. id is what the
            // status is reported under: the caller's ID via userIdByEmail when the entry came from
            // an ID, else the email itself.
            String email = userData.getId();

            Person person = null;
            if (persons.getYbyX(email) != null && persons.getYbyX(email).iterator().hasNext()) {
                person = persons.getYbyX(email).iterator().next();
            }

            logger.debug("Invite email {}", email);

            String id = email;

            if (userIdByEmail.containsKey(email)) {
                id = userIdByEmail.get(email);
                logger.debug("userData id {} become {} for result", email, id);
            }

            // The condition holds only when no license is to be added and at least one is to be
            // removed. Such entries get 2/8 before any transaction is begun.
            if (userData.getLicensesToAdd().isEmpty() && (!userData.getLicensesToAdd().isEmpty() || !userData.getLicensesToRemove().isEmpty())) {
                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass " + "invitation error"));

                continue;
            }

            // This transaction covers product computation and the subtraction of owned licenses.
            // It is committed before the invite call, which therefore runs outside it.
            m.beginTransactionReadWrite();

            // Get products
            Map<String, Set<License>> products = getProductToGrant(m, userData, userIdByEmail, platform, wu, assignment, availability, prerequisites, onPremisse);

            // An empty map means getProductToGrant refused the request, and it has usually written
            // a more precise status already. The generic 2/8 is written only if no status exists
            // for the id.
            if (products.isEmpty()) {
                m.abort();

                if (!result.containsKey(id)) {
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass " + //
                            "invitation error"));
                }

                continue;
            }

            // Can have known or unknown email !!!
            if (person != null) {
                logger.debug("Found user {} having email '{}'\n{}", person, email, person.dump());
                HasMembers hasMembers = null;
                if (persons.getZbyX(email) != null && persons.getZbyX(email).iterator().hasNext()) {
                    hasMembers = persons.getZbyX(email).iterator().next();
                }

                // A known person linked to the platform is only invited when the relation is not
                // active, or is neither denied nor granted, and when its casual flag matches the
                // request. The other cases end with warning 0/1 or 0/2, written with the success
                // flag set.
                if (hasMembers != null) {
                    if (hasMembers.isActive() && (hasMembers.isDenied() || hasMembers.isGranted())) {
                        // User is granted
                        logger.debug("This user {} is already granted or denied on platform {}", person, platform);

                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/1", "Warning: " + "email address belongs to an active (or denied) user, you must use user's id"));

                        m.abort();
                        continue;
                    } else {
                        // if user exists on platform but with a different usage type (casual)
                        if (hasMembers.getCasual() != userData.getCasual()) {
                            logger.debug("This user {} is already granted or denied on "
                                    + "platform {} with casual {}", person, platform, hasMembers.getCasual());

                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/2", "Warning: " + "email address belongs to an existing user, you must use this user's usage type"));

                            m.abort();
                            continue;
                        } else {
                            logger.debug("User {} is not yet active on platform {}", person, platform);
                        }
                    }
                } else {
                    logger.debug("User {} is not yet active on platform {}", person, platform);
                }

                logger.debug("Need to grant to person {} on platform {} products [{}]", person, platform, LicenseUtil.dumpSet(products.get(platform.getName())));

                Set<License> currentProducts = assignment.getLicenses(person.getName(), platform.getName());
                logger.debug("Person {} on platform {} already owns products [{}]", person, platform, LicenseUtil.dumpSet(currentProducts));

                // Licenses the person already owns are removed from what will be granted, tenant
                // by tenant: requesting {A, B} while owning A leaves {B}. A non-empty map from
                // getProductToGrant always has the platform key and, when wu is set, the wu key,
                // so these get calls find a set.
                products.get(platform.getName()).removeAll(currentProducts);
                logger.debug("Need to grant to person {} on platform {} only products [{}]", person, platform, LicenseUtil.dumpSet(products.get(platform.getName())));

                if (wu != null) {
                    logger.debug("Need to grant to person {} on platform {} products [{}]", person, wu, LicenseUtil.dumpSet(products.get(wu.getName())));

                    currentProducts = assignment.getLicenses(person.getName(), wu.getName());
                    logger.debug("Person {} on platform {} already owns products [{}]", person, wu, LicenseUtil.dumpSet(currentProducts));

                    products.get(wu.getName()).removeAll(currentProducts);
                    logger.debug("Need to grant to person {} on platform {} only products [{}]", person, wu, LicenseUtil.dumpSet(products.get(wu.getName())));
                }
            } else {
                logger.debug("User {} does not exist, grant all products", email);
            }

            m.commit();

            // Invitations are sent only when a manager name was given. Without one, products are
            // computed and the transaction committed, but no invite call is made and no status is
            // written for the entry here.
            if (manager != null) {

                String location = null;

                LicenseUtil.hydrateDeep(products.values(), prerequisites);

                UserPushRequestSender synchro = null;

                // Entries that came from an ID have passport data, so a push sender is built
                // through getSynchro, which also validates the location. A null sender means
                // getSynchro refused and usually wrote the status, so 2/8 is added only if none
                // exists.
                if (userIdByEmail.containsKey(email)) {
                    synchro = this.getSynchro(m, userData, userIdByEmail, platform, products, persons, passportDetails, true);

                    if (synchro == null) {
                        if (!result.containsKey(id)) {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DComapss " + //
                                    "invitation error"));
                        }
                        continue;
                    }

                    Map<Attribute, String> det_passportUser = passportDetails.get(email);
                    String trigram = PassportServices.getPassportId(m, det_passportUser);
                    // The push body is looked up under the passport id, falling back to the
                    // caller's ID when that is empty, and its already validated location is used
                    // for the invite.
                    PushDataUser bodyRequest = synchro.getData().get().get(trigram.isEmpty() ? id : trigram);

                    location = bodyRequest.getLocation();

                } else {
                    // Email invitations check the location here, with the same rules as
                    // getSynchro. With an administered location list, the request must name a
                    // listed site, 'default' or the platform geo, compared ignoring case.
                    // Otherwise 4/5 followed by the location is written and the user is skipped.
                    if (null != userData.getLocation()) {

                        if (platform.isAdministrateLocationListEnabled()) {

                            List<String> sites_name = new ArrayList<String>();
                            if (null != platform.getAdministeredLocationList() && !platform.getAdministeredLocationList().trim().isEmpty()) {
                                // The administered list is split on '#', so 'EU#NA' gives EU and
                                // NA. When no list is set, each site name is cut at its first
                                // underscore, trimmed and uppercased, so 'paris_01' yields
                                // 'PARIS'.
                                sites_name = new ArrayList<String>(Arrays.asList(platform.getAdministeredLocationList().split("#")));
                            } else {
                                // Get the sites available in the database
                                List<Site> siteList = SiteUtil.getSites(m);
                                logger.debug("list of sites available : {}", siteList);
                                for (Site site : siteList) {
                                    // keep the part of the site name before the first underscore
                                    sites_name.add(site.getName().split("_")[0].trim().toUpperCase());
                                }
                            }
                            // Entries are trimmed, lowercased and dropped when blank, so the
                            // membership test below compares lowercase names: 'EU# #NA' yields eu
                            // and na.
                            List<String> site_lowerCase = sites_name.stream().map(location_item -> location_item.trim().toLowerCase()).filter(location_item -> !location_item.trim().isEmpty()).collect(Collectors.toList());

                            logger.debug("Location list available : {} and env geo : {}", site_lowerCase, platform.getGeo());
                            if (!site_lowerCase.contains(userData.getLocation().toLowerCase()) && !userData.getLocation().equalsIgnoreCase("default") && !userData.getLocation().equalsIgnoreCase(platform.getGeo())) {
                                logger.debug("Location not authorized : {}", userData.getLocation());

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/5" + ' ' + userData.getLocation(), "The location chosen in the csv file is not available"));

                                continue;
                            } else {
                                logger.debug("Location authorized : {}", userData.getLocation());
                                location = userData.getLocation();
                            }
                        } else {
                            location = userData.getLocation();
                        }
                    } else if (null != this.data.getLocation()) {
                        location = this.data.getLocation();
                    }
                    // 'default' in any case becomes the empty string, and anything else is
                    // uppercased, so 'na' is sent as 'NA'. A null location stays null.
                    if (location != null) {
                        location = location.equalsIgnoreCase("default") ? "" : location.toUpperCase();
                    }

                    logger.debug("Synchro emails : location = {}", location);

                }
                // Invite users
                if (PlatformServices.invite(m, userData, platform, manager, products, assignment.getLicensesByUser(person != null ? person.getName() : email), location, dsPassport_REST, //
                        availability, userData.getBusinessExperiencesToAdd(), synchro)) {
                    // The invite call above receives the person's current licenses, looked up by
                    // person name or, for a new user, by email, together with the sender built for
                    // ID entries (null for email entries). Its boolean decides between status 0
                    // and 2/8.
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "user invited"));
                } else {
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass invitation error"));

                }
            }
        }

        pcs.lap("emails");

        // License set handed to every wave sender. It takes the current platform licenses of each
        // user ungranted below, each ungrant replacing the previous value. In the wave loop it is
        // created empty when it is still null.
        Set<License> logs_beforePush_toSynchronizeSize = null;
        // Existing members are processed only after all invitations, and only if there are any.
        // Assignments and availability are reloaded first when invitations ran, so
        // getProductToGrant sees the state after those invitations.
        if (!this.trigrams.isEmpty()) {
            if (!invites.isEmpty()) {
                logger.debug("Refresh product availability");

                m.beginTransactionReadOnly();
                pcs.lap("transaction");
                if (onPremisse) {
                    assignment = ProductUtil.getProductsForEnvironment(m, tenants);
                    pcs.lap("assignation2");
                    availability = AvailabilityServices.availability(m, tenants, assignment);
                } else {
                    // Off premise the reload covers the ids of the trigram entries, while the
                    // first query used stored person names.
                    Set<String> trigramList = new HashSet<String>();
                    for (SynchroUserData userData : this.trigrams) {
                        trigramList.add(userData.getId());
                    }
                    assignment = FactoryRepository.getInstance().getUserRoleRepository(m).getUserProducts(trigramList, tenants, false);

                    pcs.lap("assignation2");
                    availability = AvailabilityServices.availabilityPerTenant(m, tenants);
                }

                pcs.lap("availability2");
                logger.debug("Availability computed");

                m.abort();
                pcs.lap("abort");
            }
            // Already existing users
            for (SynchroUserData userData : this.trigrams) {
                // Despite its name, email holds the entry's key, a trigram or an ID. emailByUser
                // maps it back to the email the caller sent when the entry came from an email, and
                // that email is then the key of every status written.
                String email = userData.getId();
                logger.debug("Handle user {}", email);

                String id = email;

                if (emailByUser.containsKey(email)) {
                    id = emailByUser.get(email);
                    logger.debug("userData id {} become {} for result", email, id);
                }

                if (!userData.isRemove()) {
                    // Get person's info
                    HasMembers hasMembers = null;
                    if (persons.getZbyX(email) != null && persons.getZbyX(email).iterator().hasNext()) {
                        hasMembers = persons.getZbyX(email).iterator().next();
                    }

                    if (hasMembers != null) {
                        // An entry that came from an email must not address an active member by
                        // email: that gives warning 0/1 and the entry is skipped, while ID entries
                        // go on. A casual mismatch gives 0/2, and a denied member without force
                        // gives 0/4.
                        if (emailByUser.containsKey(email) && hasMembers.isActive()) {
                            logger.debug("This user {} is already active on platform {}", email, platform);

                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/1", "Warning: " + "email address belongs to an active user, you must use user's id"));

                            continue;
                        } else {
                            // if user exists on platform but with a different usage type
                            if (hasMembers.getCasual() != userData.getCasual()) {
                                logger.debug("This user {} is already granted on " + "platform {} with casual {}", email, platform, hasMembers.getCasual());

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/2", "Warning: " + "username belongs to an existing user, you must use this user's usage type"));

                                continue;
                            }

                            if (hasMembers.isDenied()) {
                                logger.debug("This user {} is denied on platform {}", email, platform);

                                if (!userData.isForce()) {
                                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/4", "Warning: " + "username belongs to a denied "
                                            + "user on the platform"));

                                    continue;
                                } else {
                                    logger.debug("force = true -> update user");
                                }
                            }
                        }
                    } else {
                        logger.debug("User {} is not yet active on platform {}", email, platform);
                    }

                    boolean userLicensed = false;
                    boolean wuSynchro = false;
                    boolean emailUser = emailByUser.containsKey(userData.getId());
                    // Upgrade Roles
                    if (!userData.getLicensesToAdd().isEmpty() || (userData.getLicensesToAdd().isEmpty() && userData.getLicensesToRemove().isEmpty())) {

                        // Reached when licenses are to be added or when both lists are empty, so a
                        // bare entry still re-synchronizes the user. An entry that only removes
                        // licenses skips this step and goes straight to the removal check below.
                        m.beginTransactionReadWrite();

                        wuSynchro = true;

                        Map<String, Set<License>> productToGrant = new HashMap<>();

                        // A denied member with force set skips product computation. productToGrant
                        // then stays empty, so updateProducts is false and the forced branch below
                        // re-pushes the licenses the user already holds.
                        if (!hasMembers.isDenied() || !userData.isForce()) {
                            productToGrant = getProductToGrant(m, userData, emailByUser, platform, wu, assignment, availability, prerequisites, onPremisse);
                            if (productToGrant.isEmpty()) {
                                m.abort();
                                if (!result.containsKey(id)) {
                                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass " + //
                                            "invitation error"));
                                }
                                continue;
                            }

                            logger.debug("Need to grant to person {} on platform {} products [{}]", email, platform, LicenseUtil.dumpSet(productToGrant.get(platform.getName())));

                            Set<License> currentProducts = assignment.getLicenses(email, platform.getName());

                            logger.debug("Person {} on platform {} already owns products [{}]", email, platform, LicenseUtil.dumpSet(currentProducts));

                            productToGrant.get(platform.getName()).removeAll(currentProducts);

                            logger.debug("Need to grant to person {} on platform {} only products [{}]", email, platform, LicenseUtil.dumpSet(productToGrant.get(platform.getName())));

                            if (wu != null) {
                                logger.debug("Need to grant to person {} on platform {} products [{}]", email, wu, LicenseUtil.dumpSet(productToGrant.get(wu.getName())));

                                currentProducts = assignment.getLicenses(email, wu.getName());

                                logger.debug("Person {} on platform {} already owns products [{}]", email, wu, LicenseUtil.dumpSet(currentProducts));

                                productToGrant.get(wu.getName()).removeAll(currentProducts);

                                logger.debug("Need to grant to person {} on platform {} only products [{}]", email, wu, LicenseUtil.dumpSet(productToGrant.get(wu.getName())));

                                // An empty linked-tenant set is dropped, so it is not passed on to
                                // getSynchro or grantLicenses.
                                if (productToGrant.get(wu.getName()).isEmpty()) {
                                    productToGrant.remove(wu.getName());
                                }
                            }
                        }

                        // True only when at least one tenant set is non-empty: each set is mapped
                        // to isEmpty, the values are ANDed and the result negated. For {platform:
                        // {}, wu: {X}} that gives not (true and false) = true. The Optional from
                        // reduce holds a value because an empty map stops the check first.
                        boolean updateProducts = (!productToGrant.isEmpty()) && !productToGrant.entrySet().stream().map(entry -> entry.getValue().isEmpty()).reduce(Boolean::logicalAnd).get();

                        // The condition amounts to updateProducts or force. Nothing to grant and
                        // no force ends in the else branch with a plain success.
                        if (updateProducts || (!updateProducts && userData.isForce())) {

                            // The last argument is true for ID entries, which makes getSynchro key
                            // its HasMembers lookup on the person's login and mark the callback
                            // state active.
                            UserPushRequestSender sender = getSynchro(m, userData, emailByUser, platform, productToGrant, persons, passportDetails, !emailUser);
                            if (sender == null) {
                                m.abort();
                                if (!result.containsKey(id)) {
                                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(email, false, "2/8", "3DComapss invitation error"));
                                }
                                continue;
                            }

                            m.commit();

                            Person person = null;
                            if (persons.getYbyX(email) != null && persons.getYbyX(email).iterator().hasNext()) {
                                person = persons.getYbyX(email).iterator().next();
                            }

                            if (person == null) {
                                logger.error("User {} does not exist", email);

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/36", "3DCompass error"));

                                continue;
                            }

                            // Forced re-push with nothing new. The licenses the user already holds
                            // on the platform are loaded, hydrated and added as roles to the
                            // pushed user, whose entry in the sender is keyed by person name.
                            if (!updateProducts) {
                                Set<License> productsAlreadySynchro = UserRoleUtil.getUserProducts(m, email, platform.getName());
                                LicenseUtil.hydrate(productsAlreadySynchro, prerequisites);
                                PushDataUser user = sender.getData().get().get(person.getName());

                                user.addRoles(email, platform, productsAlreadySynchro);

                                pcs.lap("synchronizable");

                                logger.debug("Begin PUSH");
                                // start followed by join makes the push synchronous, so
                                // sender.getResult is complete when it is read just below.
                                sender.start();
                                sender.join();
                                logger.debug("Done PUSH");

                                logger.debug("Checking callback result on platform {} for user {}", platform, email);

                                logger.debug("sender.getResult() {}", sender.getResult());

                                // setResult returns true only for SUCCESS; that value later
                                // decides whether license removal may follow.
                                userLicensed = setResult(id, sender.getResult().get(person.getName()));

                            } else {
                                // grantLicenses receives the sender to push through, and its
                                // status is read per tenant and per user. Results other than
                                // WU_SYNCHRO go through setResult. On success, a new transaction
                                // runs the IsGuest disconnection, which happens only on cloud
                                // environments. A failed commit there throws and ends the whole
                                // run.
                                GrantLicense grantLicense = LicensesServices.grantLicenses(m, Arrays.asList(person), productToGrant, platform.getName(), userData.getLocale(), sender, manager);

                                for (GrantLicenseEnv grantLicenseEnv : grantLicense.getStatus()) {
                                    for (GrantLicenseUser grantLicenseUser : grantLicenseEnv.getUsers()) {
                                        logger.debug("Tenant {} : {} -> {}", grantLicenseEnv.getId(), grantLicenseUser.getId(), grantLicenseUser);

                                        if (grantLicenseUser.getSynchro() != RESULT.WU_SYNCHRO) {
                                            userLicensed = setResult(id, grantLicenseUser.getSynchro());

                                            if (userLicensed) {
                                                m.beginTransactionReadWrite();

                                                pcs.lap("transaction3");
                                                logger.trace("isCloud --> {}", EnvPropertyUtil.isCloud(m.getContext()));
                                                if (EnvPropertyUtil.isCloud(m.getContext())) {
                                                    PlatformServices.disconnectIsGuestRelationshipWithHasMembersActive(email, platform, m);
                                                }

                                                boolean committed = m.commitWithCheck();

                                                if (!committed) {
                                                    logger.error("Unable to commit transaction with Is Guest relationship creation");
                                                    throw new Exception("Unable to commit transaction" + " with Is Guest relationship creation");
                                                }
                                            }

                                        } else if (grantLicense.getStatus().size() == 1 && productToGrant.get(grantLicenseEnv.getId()) != null) {
                                            // A WU_SYNCHRO outcome is judged only when
                                            // grantLicense reports a single tenant that had
                                            // products to grant. It is a success when every
                                            // requested license came back ok or none came back ko,
                                            // and 2/51 otherwise. With several users or tenants,
                                            // the last one read decides the entry's status.
                                            logger.debug("There are only WU roles to grant");

                                            if (productToGrant.get(grantLicenseEnv.getId()).size() == grantLicenseUser.getOk().size() || grantLicenseUser.getKo().isEmpty()) {
                                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "success"));
                                            } else {
                                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/51", "3DCompass error " + //
                                                        "synchro failed"));
                                            }
                                        }

                                    }
                                }
                            }
                        } else {
                            // Nothing new to grant and no force: nothing is pushed, and the entry
                            // counts as a success.
                            m.abort();

                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "success"));
                        }
                    }

                    // Removal runs only for current members with licenses to remove and, when the
                    // grant step ran, only if that step licensed the user. removeRole gets
                    // !userLicensed as its wuSynchro flag: with no grant step, userLicensed is
                    // false and removeRole builds its own sender, while after a successful grant
                    // no second sender is built.
                    if (hasMembers != null && (!wuSynchro || (wuSynchro && userLicensed)) && !userData.getLicensesToRemove().isEmpty()) {
                        removeRole(m, userData, platform, wu, persons, passportDetails, onPremisse, !userLicensed, !emailUser, manager, emailByUser);
                    }

                    // Business experiences are granted in a separate transaction, after grant and
                    // removal, and only when a person is recorded for the key.
                    if (!userData.getBusinessExperiencesToAdd().isEmpty()) {
                        if (persons.getYbyX(email) != null && persons.getYbyX(email).iterator().hasNext()) {
                            m.beginTransactionReadWrite();

                            Person person = persons.getYbyX(email).iterator().next();

                            BusinessExperienceServices.grantBE(m, platform, Arrays.asList(person), userData.getBusinessExperiencesToAdd());

                            pcs.lap("grant-business-experience");

                            m.commit();
                        }
                    }

                } else {
                    // A removal entry without a recorded person ends here without any status being
                    // written for it.
                    Person person = null;
                    if (persons.getYbyX(email) != null && persons.getYbyX(email).iterator().hasNext()) {
                        person = persons.getYbyX(email).iterator().next();
                    }

                    if (person == null) {
                        continue;
                    }

                    HasMembers hasMembers = null;
                    if (persons.getZbyX(email) != null && persons.getZbyX(email).iterator().hasNext()) {
                        hasMembers = persons.getZbyX(email).iterator().next();
                    }
                    if (hasMembers != null) {
                        logger.debug("User {} is granted or pending or denied on platform {}", person, platform);

                        // As in the grant branch, an active member addressed by email gets warning
                        // 0/1 and is left untouched.
                        if (emailByUser.containsKey(email)) {
                            if (hasMembers.isActive()) {
                                logger.debug("This user {} is already active on platform {}", email, platform);

                                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/1", "Warning: " + "email address belongs to an active user, you must use user's id"));

                                continue;
                            }
                        }

                        m.beginTransactionReadWrite();

                        // The user is pushed with active 0 and state 3, and it joins the queue in
                        // data only after the ungrant commit succeeds. A failed commit reports
                        // 2/36 and nothing is pushed for that user. A failure while filling login
                        // and names is logged and does not stop the ungrant.
                        PushDataUser user = new PushDataUser(m, person, platform.getName());
                        try {
                            user.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
                        } catch (Exception e) {
                            logger.error("Passport Error : ", e);
                        }
                        logs_beforePush_toSynchronizeSize = assignment.getLicenses(person.getName(), platform.getName());

                        logger.debug("User {} needs to be ungranted from platform {}", person, platform);

                        user.setActive(0);
                        user.setState(3);

                        // The ungrant is recorded under the manager's name, or under the context
                        // user when no manager name was given.
                        PlatformServices.ungrantPlatform(m,
                                person,
                                manager != null ? manager.getName() : m.getUser(),
                                platform);

                        logger.debug("User {} ungranted from platform {}", person, platform);

                        if (userData.isMail()) {
                            PlatformServices.sendUngrantPlatform(m, Locale.ENGLISH, person, platform);
                        }

                        if (m.commitWithCheck()) {
                            data.add(user);
                        } else {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/36", "3DCompass error"));
                        }
                    } else {
                        logger.debug("User {} is not granted on platform {}", person, platform);
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "success"));

                    }
                }

                logger.debug("Done user {}", email);
            }
        }

        pcs.lap("users");

        // Push users data only Once!

        if (!data.isEmpty() == true) {
            logger.debug("There is data to push");

            // The queued users are copied into a list so they can be sliced into waves by index.
            ArrayList<PushDataUser> bulkToPush = new ArrayList<>();

            for (Entry<String, PushDataUser> entry : data.get().entrySet()) {
                bulkToPush.add(entry.getValue());
            }

            int totalSize = bulkToPush.size();
            // Number of waves, rounded up: with 5 users and a wave size of 2, ceil(2.5) = 3.
            int request_count = (int) Math.ceil((double) totalSize / (double) this.waveSize);

            logger.debug("There are {} user(s) to synchronize with {} user(s) by wave thus a total of {} wave(s)", totalSize, waveSize, request_count);

            for (int runCount = 0; runCount < request_count; runCount++) {
                int begin_user = runCount * waveSize;
                // end_user is inclusive and clipped to the last index. With 5 users and a wave
                // size of 2, wave 0 covers 0..1, wave 1 covers 2..3 and wave 2 covers only 4.
                int end_user = Math.min(waveSize * (runCount + 1) - 1, totalSize - 1);

                logger.debug("Wave {} for users [{};{}]", runCount, begin_user, end_user);
                PushData localData = new PushData(data.getPlatform());
                for (int user = begin_user; user <= end_user; user++) {
                    logger.debug("Add user data {}", user);
                    localData.add(bulkToPush.get(user));

                    // The license set is created once, then grows across waves with any
                    // trigramGroups entries for the users added, and the same object is passed to
                    // every wave's sender.
                    if (logs_beforePush_toSynchronizeSize == null) {
                        logs_beforePush_toSynchronizeSize = new HashSet<>();
                    }

                    if (trigramGroups.containsKey(bulkToPush.get(user).getId())) {
                        logs_beforePush_toSynchronizeSize.addAll(trigramGroups.get(bulkToPush.get(user).getId()));
                    }
                }

                // The read-only transaction only surrounds building the sender from a cloned
                // context and is committed before the push starts. A failed commit throws, ending
                // the run before this wave is pushed.
                m.beginTransactionReadOnly();

                UserPushRequestSender sender = new UserPushRequestSender(new Matrix(m.cloneContext()), localData, logs_beforePush_toSynchronizeSize, callbackData, new UserPushRequestRetryHandler( //
                        this.maxTries), new UserPushRequestServiceUnavailableRetryStrategy(this.retryDelay, this.maxTries), this.maxTries, this.retryDelay, false, false, false);

                if (massiveSynchroID != null && !massiveSynchroID.isEmpty()) {
                    sender.setMassiveSynchroID(massiveSynchroID);
                }

                boolean committed = m.commitWithCheck();

                if (!committed) {
                    logger.error("Unable to commit transaction before starting user synchronization");
                    throw new Exception("Unable to commit transaction before" + " starting user synchroization for run " + runCount);
                }

                logger.debug("Begin PUSH");
                // start and join make each wave synchronous: the next wave begins only after this
                // sender has finished and its results have been read.
                sender.start();
                sender.join();
                logger.debug("Done PUSH");

                /**
                 * Get the callback result here, then update status
                 */

                for (Entry<String, RESULT> entry : sender.getResult().entrySet()) {
                    // Result keys come back as trigrams or emails. They are mapped to the caller's
                    // email via emailByUser, else to the caller's ID via userIdByEmail, and are
                    // otherwise kept as they are.
                    String id = entry.getKey();

                    if (emailByUser.containsKey(id)) {
                        id = emailByUser.get(id);
                    } else if (userIdByEmail.containsKey(id)) {
                        id = userIdByEmail.get(id);
                    }

                    RESULT synchroResult = entry.getValue();

                    switch (synchroResult) {
                        // Success also triggers, on cloud environments only, the disconnection of
                        // the IsGuest relationship for the reported id. A failed commit there
                        // throws and skips the remaining waves.
                        case SUCCESS: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "success"));

                            m.beginTransactionReadWrite();

                            pcs.lap("transaction4");
                            logger.trace("isCloud --> {}", EnvPropertyUtil.isCloud(m.getContext()));

                            if (EnvPropertyUtil.isCloud(m.getContext())) {
                                PlatformServices.disconnectIsGuestRelationshipWithHasMembersActive(id, platform, m);
                            }

                            committed = m.commitWithCheck();

                            if (!committed) {
                                logger.error("Unable to commit transaction with Is Guest relationship creation");
                                throw new Exception("Unable to commit transaction with Is Guest relationship creation");
                            }
                            break;
                        }
                        case LOCKED: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/53", "3DCompass error user is locked"));
                            break;
                        }
                        case FAILED_SERVICES: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "1", "3DCompass error " + //
                                    "synchro service failed"));
                            break;
                        }
                        case FAILED_CALLBACK: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/52", "3DCompass error synchro callback failed"));
                            break;
                        }
                        case FAILED_MYAPPS: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/51", "3DCompass error " + //
                                    "synchro failed"));
                            break;
                        }
                        case NOT_STARTED: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/50", "3DCompass error " + //
                                    "synchro not started"));
                            break;
                        }
                        default: {
                            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/54", "3DCompass error " + //
                                    "synchro unknown"));
                            break;
                        }
                    }
                }
                logger.debug("Done run {} for users [{};{}]", runCount, begin_user, end_user);
            }

            pcs.lap("push");
        }

        pcs.lap("synchro-stop").stop().log();
    }

    /**
     * Builds, without starting it, a sender that pushes one user and its callback data. The user
     * comes from persons or, failing that, is assembled from stored passport details. With
     * neither, 2/8 is written and null returned. Each null return follows a status write under the
     * caller's id, which is why callers add a generic status only when none is present.
     */
    private UserPushRequestSender getSynchro(Matrix m, SynchroUserData userData, Map<String, String> userIdByEmail, ComputingEnvironment platform, Map<String, Set<License>> products, TriMap<String, Person, HasMembers> persons, Map<String, Map<Attribute, String>> passportDetails, boolean ketrigram) throws Exception {

        String email = userData.getId();
        String id = email;

        if (userIdByEmail.containsKey(email)) {
            id = userIdByEmail.get(email);
            logger.debug("getSynchro(): {} become {} for result", email, id);
        }

        PushData localPushData = new PushData(platform.getName());
        PushCallbackData localCallbackPushData = new PushCallbackData(platform.getName());

        // Get person
        Person person = null;
        if (persons.getYbyX(email) != null && persons.getYbyX(email).iterator().hasNext()) {
            person = persons.getYbyX(email).iterator().next();
        }
        Map<Attribute, String> passportUser = passportDetails.get(email);
        if (person == null) {
            if (passportUser != null) {
                // This Person is filled from passport data, and this method makes no database
                // update with it.
                person = BusinessObjectFactory.getInstance().getPerson(PassportServices.getPassportId(m, passportUser));
                person.setFirstName(passportUser.get(Attribute.firstname));
                person.setLastName(passportUser.get(Attribute.lastname));
                person.setUID(PassportServices.getPassportLogin(m, passportUser));
                person.setEmailAddress(PersonServices.getEmailFromPassportWithGoodCase(m, passportUser));
            } else {
                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DComapss invitation error"));
                return null;
            }
        }

        // For ID-based calls, the key switches to the person's login, so the HasMembers lookup
        // further down searches persons under that login rather than under the entry's id.
        if (ketrigram) {
            email = person.getLogin(m);;
        }

        PushDataUser localPushDataUser = new PushDataUser(m, person, platform.getName());

        localPushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(person, passportUser);

        PushCallbackDataUser localCallbackPushUser = new PushCallbackDataUser(person);

        if (ketrigram) {
            // The callback state is set to active only for ID-based calls; invitations leave it
            // unset here.
            localCallbackPushUser.setState(HasMembers.State.ACTIVE);
        }
        // add company into query
        String companyName = userData.getCompany();
        if (companyName != null && !companyName.isEmpty()) {
            localPushDataUser.setCompany(companyName);
        }

        // add the data fetched from DSPassport
        if (passportUser != null) {
            localPushDataUser.setUserInformation(passportUser);
        }

        // add location into query
        String siteOID = null;

        // Same location rules as the email invitation path in synchro: a refused location writes
        // 4/5 plus the location and returns null, and an accepted one is normalized just below.
        if (null != userData.getLocation()) {
            if (platform.isAdministrateLocationListEnabled()) {

                List<String> sites_name = new ArrayList<String>();
                if (null != platform.getAdministeredLocationList() && !platform.getAdministeredLocationList().trim().isEmpty()) {
                    sites_name = new ArrayList<String>(Arrays.asList(platform.getAdministeredLocationList().split("#")));
                } else {
                    // Get the sites available in the database
                    List<Site> siteList = SiteUtil.getSites(m);
                    logger.debug("list of sites available : {}", siteList);
                    for (Site site : siteList) {
                        // keep the part of the site name before the first underscore
                        sites_name.add(site.getName().split("_")[0].trim().toUpperCase());
                    }
                }
                List<String> site_lowerCase = sites_name.stream().map(location_item -> location_item.trim().toLowerCase()).filter(location_item -> !location_item.trim().isEmpty()).collect(Collectors.toList());

                logger.debug("Location list available : {} and env geo : {}", site_lowerCase, platform.getGeo());
                if (!site_lowerCase.contains(userData.getLocation().toLowerCase()) && !userData.getLocation().equalsIgnoreCase("default") && !userData.getLocation().equalsIgnoreCase(platform.getGeo())) {
                    logger.debug("Location not authorized : {}", userData.getLocation());

                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "4/5" + ' ' +userData.getLocation(), "The location chosen in the csv file is not available"));

                    return null;
                } else {
                    logger.debug("Location authorized : {}", userData.getLocation());
                    siteOID = userData.getLocation();
                }
            } else {
                siteOID = userData.getLocation();
            }
        } else if (null != data.getLocation()) {
            siteOID = data.getLocation();
        }
        if (siteOID != null) {
            siteOID = siteOID.equalsIgnoreCase("default") ? "" : siteOID.toUpperCase();
        }
        logger.debug("Synchro trigram : location = {}", siteOID);

        logger.debug("User {} needs to be granted on platform {}", person, platform);

        // Defaults to an active member in state 1. Only the invitation case for a granted but
        // inactive member lowers both to 0 below.
        localPushDataUser.setActive(1);
        localPushDataUser.setState(1);

        HasMembers hasMembers = null;
        if (persons.getZbyX(email) != null && persons.getZbyX(email).iterator().hasNext()) {
            hasMembers = persons.getZbyX(email).iterator().next();
        }
        if (hasMembers != null) {
            logger.debug("Relation between platform {} and user {} already exists", platform, person);

            // A granted member must keep its casual flag, otherwise 2/70 is written and null
            // returned. Role, visibility and location are then compared one by one: a difference
            // forces the push and goes on the callback, while equal values are re-sent only when
            // the entry has force set.
            if (hasMembers.isGranted()) {
                logger.debug("User {} is already granted on platform {} with role {}", person, platform, hasMembers.getRole());
                // if user exists on platform but with a different usage type
                if (hasMembers.getCasual() != userData.getCasual()) {
                    logger.error("User {} is already casual {} on platform {} cannot " + "grant with casual {}", email, hasMembers.getCasual(), platform, userData.getCasual());
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/70", "Full/casual error"));
                    return null;
                }
                // An inactive granted member is reactivated in full for ID-based calls. For an
                // invitation it is pushed inactive, with active and state set to 0.
                if (!hasMembers.isActive()) {
                    if (ketrigram) {
                        logger.debug("User {} is not active on platform {}", person, platform);
                        localPushDataUser.setForce(true);

                        localCallbackPushUser.setMembershipWithoutGiveLicense();
                        localCallbackPushUser.setRole(userData.getRole());
                        localCallbackPushUser.setCasual(userData.getCasual());
                        localCallbackPushUser.setVisibility(userData.getVisibility());

                        if (siteOID != null) {
                            localCallbackPushUser.setLocation(siteOID);
                        }

                        // The role is pushed as 1 for ADMIN and 0 for any other role. Visibility
                        // becomes the status text 'contractor' or 'employee', and any other
                        // visibility leaves the status unset.
                        localPushDataUser.setRole(userData.getRole().equals(HasMembers.Role.ADMIN) ? 1 : 0);

                        // re-add location
                        localPushDataUser.setLocation(siteOID);

                        switch (userData.getVisibility()) {
                        case CONTRACTOR:
                            localPushDataUser.setStatus("contractor");
                            break;
                        case EMPLOYEE:
                            localPushDataUser.setStatus("employee");
                            break;
                        default:
                            break;
                        }
                        logger.debug("User {} is now active on platform {}", person, platform);
                    } else { // case invite
                        localPushDataUser.setActive(0);
                        localPushDataUser.setState(0);
                    }
                }

                if (userData.getRole().equals(hasMembers.getRole())) {
                    logger.debug("User {} already has role {} on platform {}", person, hasMembers.getRole(), platform);

                    if (userData.isForce()) {
                        logger.debug("Force user {} synchronization on platform {}", person, platform);

                        localPushDataUser.setForce(true);
                        localPushDataUser.setRole(hasMembers.getRole().equals(HasMembers.Role.ADMIN) ? 1 : 0);
                    }
                } else {
                    logger.debug("User {} has role {} on platform {} " + "but synchronized role is {}", person, hasMembers.getRole(), platform, userData.getRole());

                    logger.debug("Update role of user {} on platform {} to {}", person, platform, userData.getRole());

                    localCallbackPushUser.setMembershipWithoutGiveLicense();
                    localCallbackPushUser.setRole(userData.getRole());

                    localPushDataUser.setForce(true);
                    localPushDataUser.setRole(userData.getRole().equals(HasMembers.Role.ADMIN) ? 1 : 0);
                }

                if (userData.getVisibility().equals(hasMembers.getVisibility())) {
                    logger.debug("User {} already has visibility {} on platform {}", person, hasMembers.getVisibility(), platform);

                    if (userData.isForce()) {
                        logger.debug("Force user {} synchronization on platform {}", person, platform);

                        localPushDataUser.setForce(true);
                        switch (hasMembers.getVisibility()) {
                        case CONTRACTOR:
                            localPushDataUser.setStatus("contractor");
                            break;
                        case EMPLOYEE:
                            localPushDataUser.setStatus("employee");
                            break;
                        default:
                            break;
                        }

                    }
                } else {
                    logger.debug("User {} has visibility {} on platform " + "but synchronized visibility is {}", person, hasMembers.getVisibility(), platform, userData.getVisibility());

                    logger.debug("Update visibility of user {} on platform {} to {}", person, platform, userData.getVisibility());

                    localCallbackPushUser.setMembershipWithoutGiveLicense();
                    localCallbackPushUser.setVisibility(userData.getVisibility());

                    localPushDataUser.setForce(true);
                    switch (userData.getVisibility()) {
                    case CONTRACTOR:
                        localPushDataUser.setStatus("contractor");
                        break;
                    case EMPLOYEE:
                        localPushDataUser.setStatus("employee");
                        break;
                    default:
                        break;
                    }
                }
                // A null siteOID leaves the location untouched. A matching one is re-sent only
                // when forced, and a different one is pushed and put on the callback.
                if (siteOID != null && siteOID.equals(hasMembers.getLocation())) {
                    logger.debug("User {} already has location {} on platform {}", person, hasMembers.getLocation(), platform);

                    if (userData.isForce()) {
                        logger.debug("Force user {} synchronization on platform {}", person, platform);

                        localPushDataUser.setForce(true);
                        localPushDataUser.setLocation(hasMembers.getLocation());
                    }
                } else if (siteOID != null) {
                    logger.debug("User {} has location {} on platform {} " + "but synchronized location is {}", person, hasMembers.getLocation(), platform, siteOID);

                    logger.debug("Update location of user {} on platform {} to {}", person, platform, siteOID);

                    localCallbackPushUser.setMembershipWithoutGiveLicense();
                    localCallbackPushUser.setLocation(siteOID);

                    localPushDataUser.setForce(true);
                    localPushDataUser.setLocation(siteOID);
                }
            } else {
                // The callback carries the requested role and casual flag, while the pushed role
                // flag and status come from the existing relation's role and visibility.
                logger.debug("User {} is not granted on platform {} (role {})", person, platform, hasMembers.getRole());

                logger.debug("Grant user {} on platform {} (role {} and visibility {})", person, platform, userData.getRole(), userData.getVisibility());

                localCallbackPushUser.setMembershipWithoutGiveLicense();
                localCallbackPushUser.setRole(userData.getRole());
                localCallbackPushUser.setCasual(userData.getCasual());
                if (siteOID != null) {
                    localCallbackPushUser.setLocation(siteOID);
                }
                localPushDataUser.setForce(true);
                localPushDataUser.setRole(hasMembers.getRole().equals(HasMembers.Role.ADMIN) ? 1 : 0);
                localPushDataUser.setLocation(siteOID);
                switch (hasMembers.getVisibility()) {
                case CONTRACTOR:
                    localPushDataUser.setStatus("contractor");
                    break;
                case EMPLOYEE:
                    localPushDataUser.setStatus("employee");
                    break;
                default:
                    break;
                }
            }
        } else {
            // A brand-new member: the push is forced, and the callback gets role, visibility,
            // casual flag and location, plus a mail request in the entry locale when isMail is
            // set.
            logger.debug("User {} is not granted on platform {}", person, platform);
            localPushDataUser.setForce(true);
            localCallbackPushUser.setMembershipWithoutGiveLicense();
            localCallbackPushUser.setRole(userData.getRole());
            localCallbackPushUser.setVisibility(userData.getVisibility());
            localCallbackPushUser.setCasual(userData.getCasual()); // Usage Type
            if (siteOID != null) {
                localCallbackPushUser.setLocation(siteOID);
            }

            if (userData.isMail()) {
                localCallbackPushUser.setSendmail(userData.getLocale());
                logger.trace("setSendMail for user {}", person);
            }
            localPushDataUser.setLocation(siteOID);
            localPushDataUser.setRole(userData.getRole().equals(HasMembers.Role.ADMIN) ? 1 : 0);
            switch (userData.getVisibility()) {
            case CONTRACTOR:
                localPushDataUser.setStatus("contractor");
                break;
            case EMPLOYEE:
                localPushDataUser.setStatus("employee");
                break;
            default:
                break;
            }
        }
        // Only platform-tenant licenses that are not custom apps are handed to the sender. The
        // value stays null when the platform set is missing or empty.
        Set<License> localCacheListOfRepresentLicenses = null;
        if (products.get(platform.getName()) != null && !products.get(platform.getName()).isEmpty()) {
            localCacheListOfRepresentLicenses = products.get(platform.getName()).stream().
                    filter(p -> !ProductUtil.isCustomApp(p.getProduct())).
                    collect(Collectors.toSet());
        }
        // Build push data
        localPushData.add(localPushDataUser);
        // Build callback data
        localCallbackPushData.add(localCallbackPushUser);

        // Create push service and add it to sender
        UserPushRequestSender synchro = new UserPushRequestSender(new Matrix(m.cloneContext()), localPushData, localCacheListOfRepresentLicenses, localCallbackPushData, new UserPushRequestRetryHandler( //
                this.maxTries), new UserPushRequestServiceUnavailableRetryStrategy(this.retryDelay, this.maxTries), this.maxTries, this.retryDelay, false, false, false);

        // As with the wave senders, the identifier is copied only when it holds a non-empty value.
        if (massiveSynchroID != null && !massiveSynchroID.isEmpty()) {
            synchro.setMassiveSynchroID(massiveSynchroID);
        }
        return synchro;
    }

    /**
     * Returns the licenses to grant per tenant name, with keys for the platform and, when present,
     * the linked environment. It starts from the entry's wizard licenses for those two tenants,
     * adds each license to add after checking it, and makes sure a platform license is either
     * requested, already owned or the single one available. On any refusal it writes a status and
     * returns an empty map. giab is the on-premise flag from synchro.
     */
    private Map<String, Set<License>> getProductToGrant(Matrix m, SynchroUserData userData, Map<String, String> email, ComputingEnvironment platform, ComputingEnvironment wu, Assignation assignment, AvailabilityEnvironments availability, Map<Product, Product> prerequisites, boolean giab) throws MQLException, MatrixException {
        String userDataId = userData.getId();
        String id = userDataId;

        if (email.containsKey(userDataId)) {
            id = email.get(userDataId);
            logger.debug("getProductToGrant(): {} become {} for result", userDataId, id);
        }

        // Get wizard licenses
        Map<String, Set<License>> products = new HashMap<>();

        for (Map.Entry<String, Set<License>> entry : userData.getWizardLicenses().entrySet()) {
            String tenant = entry.getKey();
            // The wizard set is copied into a new HashSet, so hydration and the later removeAll
            // calls in synchro change only this copy's membership; the License objects themselves
            // are shared.
            HashSet<License> licenses = new HashSet<>(entry.getValue());

            LicenseUtil.hydrate(licenses, prerequisites);

            logger.debug("Wizard licenses {} for user {} on tenant {}", licenses, userDataId, tenant);

            // Wizard licenses for any other tenant are dropped.
            if (tenant.equals(platform.getName())) {
                products.put(tenant, licenses);
            } else if (wu != null && tenant.equals(wu.getName())) {
                products.put(wu.getName(), licenses);
            }
        }

        // Initialize sets if it was not done previously
        if (!products.containsKey(platform.getName())) {
            products.put(platform.getName(), new HashSet<License>());
        }

        if (wu != null && !products.containsKey(wu.getName())) {
            products.put(wu.getName(), new HashSet<License>());
        }

        // Licenses the entry's id already owns on the platform, according to the assignment loaded
        // by synchro; they are used for the cross-company flags and the platform license check.
        Set<License> currentProducts = assignment.getLicenses(userDataId, platform.getName());

        // Off premise, cross company licenses keep the licensed and restricted flags of the platform license already owned
        boolean keep = true;
        // Both flags default to true. Off premise they are copied from the first owned license
        // whose trigram is ProductUtil.firstPlatformLicense with the same casual flag, and are
        // later stamped onto cross-company licenses as their licensed and restricted flags.
        boolean forceLicense = true;
        if (!giab) {
            Optional<License> samePlatformObject = currentProducts.stream().
                    filter(p -> p.getTrigram().equals(ProductUtil.firstPlatformLicense()) && //
                            p.getCasual() == userData.getCasual()).findFirst();
            if (samePlatformObject.isPresent()) {
                keep = samePlatformObject.get().isLicensed();
                forceLicense = samePlatformObject.get().isRestricted();
                logger.debug("User {} owns {} on {}: licensed {} and restricted {}", userDataId, ProductUtil.firstPlatformLicense(), platform.getName(), keep, forceLicense);

            }

        }

        boolean errorLicense = false;
        for (License license : userData.getLicensesToAdd()) {
            logger.debug("Process product to grant {}", license);

            // A license still not hydrated after synchro's hydration stops the loop; the break
            // means later licenses of the entry are not checked.
            if (!license.isHydrated()) {
                logger.error("License {} cannot be found in MyApps", license);

                // Send a not found error
                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/p/3", "3DCompass " + "error product " + license.getTrigram() + " not found"));

                errorLicense = true;
                break;
            }

            // A custom application is accepted only if one of its AuthorizedAppOn relations,
            // filtered with the private and active sets, points at this platform. It is added to
            // the platform tenant only. Failure gives 2/25, or 2/p/3 when the application does not
            // exist.
            if (ProductUtil.isTrueCustomApp(license.getProduct())) {
                logger.debug("Product {} is a custom application", license);

                Application application = new Application(license.getTrigram());
                if (m.existsAndFetch(application)) {
                    logger.debug("Fetched application {}", application);

                    List<AuthorizedAppOn> authorizedApps = ApplicationUtil.getAuthorizedAppOnRelations(m, application, AuthorizedAppOnUtil.getPrivateSet(), AuthorizedAppOnUtil.getActiveSet());
                    boolean granted = false;

                    for (AuthorizedAppOn authorizedApp : authorizedApps) {
                        logger.debug("Application {} is authorized on environment {}", application, authorizedApp.getComputingEnvironment());

                        if (authorizedApp.getComputingEnvironment().equals(platform)) {
                            logger.debug("Application {} is authorized on the environment on which the user needs to be synchronized", application);

                            products.get(platform.getName()).add(license);
                            granted = true;
                            break;
                        }
                    }

                    if (!granted) {
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/25", "3DCompass error product " + application.getName() + //
                                " is not private/active"));

                        errorLicense = true;
                        break;
                    }
                } else {
                    logger.error("License {} cannot be found in MyApps", license);

                    // Send a not found error
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/p/3", "3DCompass error product " + license.getTrigram() + //
                            " not found"));

                    errorLicense = true;
                    break;
                }
            } else if (ProductUtil.isCustomRole(license.getProduct())) {
                // Same pattern as custom applications, but the AuthorizedRoleOn relations are not
                // filtered. An unauthorized role gives 2/27, and a missing one gives 2/p/3.
                logger.debug("Product {} is a custom role", license);

                Role role = new Role(license.getTrigram());
                if (m.existsAndFetch(role)) {
                    logger.debug("Fetched role {}", role);

                    List<AuthorizedRoleOn> authorizedRoles = RoleUtil.getAuthorizedRoleOnRelations(m, role);
                    boolean granted = false;

                    for (AuthorizedRoleOn authorizedRole : authorizedRoles) {
                        logger.debug("Role {} is authorized on environment {}", role, authorizedRole.getComputingEnvironment());

                        if (authorizedRole.getComputingEnvironment().equals(platform)) {
                            logger.debug("Role {} is authorized on the environment on which the user needs to be synchronized", role);

                            products.get(platform.getName()).add(license);
                            granted = true;
                            break;
                        }
                    }

                    if (!granted) {
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/27", "3DCompass error product " + role.getName() + " is not authorized"));

                        errorLicense = true;
                        break;
                    }
                } else {
                    logger.error("License {} cannot be found in MyApps", license);

                    // Send a not found error
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/p/3", "3DCompass error product " + license.getTrigram() + //
                            " not found"));

                    errorLicense = true;
                    break;
                }
            } else {
                // Rich client products and the product named InternalDS go to the linked tenant,
                // or to the platform tenant on premise. Off premise without a linked environment
                // they are refused with 2/26.
                if (license.getProduct().isRichClient() || license.getProduct().getName().equals("InternalDS")) {
                    logger.debug("Product {} is a rich client (wu) product", license);

                    if (wu == null && !giab) {
                        logger.error("Try to grant wu product {} but no linked wu was found", license);

                        // Send a not found error
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/26", "3DCompass " + //
                                "error no linked WU found to grant product " + license.getTrigram()));

                        errorLicense = true;
                        break;
                    }

                    products.get(giab ? platform.getName() : wu.getName()).add(license);
                }

                // wa
                if (license.getProduct().isRichClient() == false || license.getProduct().getName().equals("InternalDS")) {
                    // Products that are not rich client go to the platform tenant. InternalDS
                    // passes both tests, so it is placed in both tenants, or added twice to the
                    // platform set on premise, where the set keeps it once.
                    logger.debug("Product {} is a platform (wa) product", license);

                    if (!giab && UserRoleServices.isCrossCompany(license.getTrigram())) {
                        // The flags are set on the License object taken from the entry's list, so
                        // the change is visible wherever that object is used afterwards.
                        license.setLicensed(keep);
                        license.setRestricted(forceLicense);
                    }
                    products.get(platform.getName()).add(license);
                }
            }
        }

        // Any refusal in the loop ends with an empty map, which callers read as failure.
        if (errorLicense) {
            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "0/l/p", "3DCompass " + //
                    "error licenses issue"));

            return new HashMap<>();
        }

        // Check whether a platform license is requested or already owned
        boolean doNotAddPlatform = false;

        // A platform license is needed unless one of the platform-set trigrams is already among
        // the requested platform licenses or among the licenses already owned.
        for (License lc : products.get(platform.getName())) {
            if (ProductUtil.platformLicenseSet().contains(lc.getTrigram())) {
                doNotAddPlatform = true;
                break;
            }
        }

        Set<String> possibleXl = ProductUtil.platformLicenseSet();
        if (doNotAddPlatform == false) {
            if (currentProducts.stream().anyMatch(p -> possibleXl.contains(p.getTrigram())) == true) {
                logger.debug("user {} already own a platform license", userData.getId());
                doNotAddPlatform = true;
            }
        }

        if (doNotAddPlatform == false) {
            Set<License> platformCone = new HashSet<>();

            // One candidate is built per platform-license trigram. For example, with trigrams X
            // and Y where only X has licenses left, only X becomes a candidate.
            Map<License, Availability> availabilityMap = availability.get(platform.getName()).get();
            for (String platformName : possibleXl) {
                // Each candidate is built for the online instance name when the platform has one,
                // else for the platform name, with the entry's casual flag. It is kept only if
                // availability knows it and reports licenses left.
                License currentPlatform = new License(platformName, !platform.getOnlineInstance().isEmpty() ? platform.getOnlineInstance() : platform.getName(),
                        userData.getCasual(), true);
                if (availabilityMap.get(currentPlatform) != null) {
                    if (availabilityMap.get(currentPlatform).licensesAvailable() == true) {
                        platformCone.add(currentPlatform);
                        logger.debug("add platformLicense = {}", currentPlatform);
                    }
                }
            }

            // Exactly one candidate is picked automatically and hydrated. With X and Y both
            // available nothing is picked, since the choice would be ambiguous.
            if (platformCone.size() == 1) {
                LicenseUtil.hydrate(platformCone, prerequisites);
                products.get(platform.getName()).add(platformCone.iterator().next());
                doNotAddPlatform = true;
            }

            // Zero candidates and several candidates both give warning 0/3 with the success flag
            // set, but the empty map still makes callers skip the user.
            if (doNotAddPlatform == false) {
                // No platform license available, or several available and none chosen
                if (platformCone.isEmpty() == true) {
                    logger.error("No more license Platform available for {} on platform {}", userDataId, platform.getName());

                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/3", "Warning: 3DCompass error no more license platform available"));

                } else {
                    logger.error("No license Platform is choosen for {} on platform {}", userDataId, platform.getName());

                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0/3", "Warning: 3DCompass error no license platform chosen"));

                }
                return new HashMap<>();
            }
        }

        return products;
    }

    /**
     * Removes the entry's licenses to remove, split by tenant the way getProductToGrant splits
     * grants. When wuSynchro is true, a sender is first built through getSynchro. Every exit
     * writes a status under the caller's id, except when there is nothing to remove, which leaves
     * the status from the grant step.
     */
    private void removeRole(Matrix m, SynchroUserData userData, ComputingEnvironment platform, ComputingEnvironment wu, TriMap<String, Person, HasMembers> persons, Map<String, Map<Attribute, String>> passportDetails, boolean giab, boolean wuSynchro, boolean ketrigram, Person manager, Map<String, String> email) throws Exception {
        String userId = userData.getId();
        logger.debug("Remove role for user {}", userId);

        String id = userId;

        if (email.containsKey(userId)) {
            id = email.get(userId);
            logger.debug("removeRole(): userData id {} become {} for result", userId, id);
        }

        boolean platformError = false;

        Map<String, Set<License>> products = new HashMap<>();

        // The map is fresh, so both tenant keys are always added; the isEmpty test further down
        // therefore depends only on the licenses placed in them.
        if (!products.containsKey(platform.getName())) {
            products.put(platform.getName(), new HashSet<License>());
        }

        if (wu != null && !products.containsKey(wu.getName())) {
            products.put(wu.getName(), new HashSet<License>());
        }

        for (License license : userData.getLicensesToRemove()) {
            logger.debug("Process product to remove {}", license);

            if (!license.isHydrated()) {
                logger.error("License {} cannot be found is 3DCompass", license);

                // Send a not found error
                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/p/3", "3DCompass " + "error product " + license.getTrigram() + " not found"));

                platformError = true;
                break;
            }

            // InternalDS goes only to the linked tenant here (or the platform on premise), while
            // getProductToGrant also adds it to the platform tenant.
            if (license.getProduct().isRichClient() == false && (!license.getProduct().getName().equals("InternalDS"))) {
                logger.debug("Product {} is a platform (wa) product", license);

                products.get(platform.getName()).add(license);
            } else {
                logger.debug("Product {} is a rich client (wu) product", license);

                if (wu == null && !giab) {
                    logger.error("Try to grant wu product {} but no linked wu was found", license);

                    // Send a not found error
                    result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/26", "3DCompass error " + "no linked WU found to grant product " + license.getTrigram()));

                    platformError = true;
                    break;
                }

                products.get(giab ? platform.getName() : wu.getName()).add(license);
            }
        }

        // Like getProductToGrant, any refusal ends with a generic 0/l/p status for the entry.
        if (platformError) {
            result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "0/l/p", "3DCompass error licenses issue for " + userId));

            return;
        }
        // Same test as in synchro: true only when some tenant set is non-empty, and reduce holds a
        // value because the map was checked non-empty first.
        boolean updateProducts = (!products.isEmpty()) && !products.entrySet().stream().map(entry -> entry.getValue().isEmpty()).reduce(Boolean::logicalAnd).get();

        if (updateProducts) {
            UserPushRequestSender sender = null;

            // Without wuSynchro no sender is built, and null is passed to unGrantLicenses as the
            // sender.
            if (wuSynchro) {
                sender = getSynchro(m, userData, email, platform, products, persons, passportDetails, ketrigram);

                if (sender == null) {
                    if (!result.containsKey(id)) {
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass " + "invitation error"));
                    }
                    return;
                }
            }

            Person person = null;

            if (persons.getYbyX(userId) != null && persons.getYbyX(userId).iterator().hasNext()) {
                person = persons.getYbyX(userId).iterator().next();
            }

            if (person == null) {
                logger.error("User {} does not exist", userId);

                result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/36", "3DCompass error"));

                return;
            }

            // Each user's outcome is read per tenant. No KO and an overall code of 0 or 2 give
            // success, anything else 2/8. With several tenants the last one read decides, since
            // each put replaces the previous status.
            GrantLicense grantLicense = LicensesServices.unGrantLicenses(m, person, products, "", userData.getLocale(), "", sender, manager);

            for (GrantLicenseEnv grantLicenseEnv : grantLicense.getStatus()) {
                for (GrantLicenseUser grantLicenseUser : grantLicenseEnv.getUsers()) {
                    logger.debug("Tenant {} : {} -> {}", grantLicenseEnv.getId(), grantLicenseUser.getId(), grantLicenseUser);

                    if (grantLicenseUser.getKo().isEmpty() && (grantLicense.getCode() == 0 || grantLicense.getCode() == 2)) {
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, true, "0", "success"));
                    } else {
                        result.put(id, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(id, false, "2/8", "3DCompass " + "invitation error"));
                    }
                }
            }

        }

    }

    /**
     * Writes the status that matches a push outcome under the given key. It returns true only for
     * SUCCESS, which callers use as 'user licensed'. WU_SYNCHRO writes nothing and returns false,
     * leaving any earlier status in place.
     */
    private boolean setResult(String trigram, RESULT synchroResult) {
        boolean wuSynchro = false;

        switch (synchroResult) {
        case SUCCESS: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, true, "0", "success"));

            wuSynchro = true;
            break;
        }
        case LOCKED: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "2/53", "3DCompass error user is locked"));
            break;
        }
        case FAILED_SERVICES: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "1", "3DCompass error synchro service failed"));

            break;
        }
        case FAILED_CALLBACK: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "2/52", "3DCompass error synchro callback failed"));
            break;
        }
        case FAILED_MYAPPS: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "2/51", "3DCompass error synchro failed"));
            break;
        }
        case NOT_STARTED: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "2/50", "3DCompass error synchro not started"));
            break;
        }
        // No status for WU_SYNCHRO: the grant loop in synchro judges that outcome itself from the
        // per-license ok and ko lists.
        case WU_SYNCHRO:
            break;
        default: {
            result.put(trigram, new com.lanvebex.i3dx.appsservices.synchro.SynchroStatus(trigram, false, "2/54", "3DCompass error synchro unknown"));
            break;
        }
        }
        return wuSynchro;
    }
}
