/*
 * Builds the list of role requests that an administrator of a computing environment sees, with
 * each request's requester, acceptee, status, license counts and prerequisite tree.
 * retrieveRoleRequests opens a read-write transaction, checks that the caller manages the
 * environment, and fetches either a page of displayable notifications or one notification by name.
 * Only the single-notification case loads assignation, per-environment availability and license
 * associations. roleRequestListBuilder turns each notification into a RoleRequest through
 * buildRequestRole, which fills requester and acceptee details and calls the recursive
 * handleRoleRequestPrereq. That method builds one ProcessPrereq per level and returns false when a
 * required prerequisite has no availability.
 */
package com.lanvebex.i3dx.appsservices.roles;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductDTO;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductDTO.Request;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.ProcessPrereq;
import com.lanvebex.i3dx.appsservices.dto.RoleRequest;
import com.lanvebex.i3dx.appsservices.dto.RoleRequestList;
import com.lanvebex.i3dx.appsservices.dto.User;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class holds no instance state beyond the static logger, so each call works only on its
 * arguments; the person cache is created per call in roleRequestListBuilder.
 */
public class RoleRequestServices {
    private static final Logger _LOG = LoggerFactory.getLogger(RoleRequestServices.class);

    /**
     * Build a list of pending role request on an environment.
     * 
     * @param matrix: phased transaction
     * @param environmentName: name of the current environment
     * @param start: which role request to start with
     * @param limit: how many role request
     * @param state: state of the role request
     * @param searchText: filtering on role request
     * @param notifName: name of the request to be retrieved
     * @param httpRequest: {@see HttpServletRequest} current request
     * @param dateFormatter: used to handle various date format
     * @param msg: error messages in right localized language
     * @return {@see RoleRequestList}
     * @throws MatrixException
     * @throws MQLException
     * @throws DSLSException
     * @throws IOException 
     */
    public RoleRequestList retrieveRoleRequests(Matrix matrix, String environmentName, String notifName, int start, int limit,
            String state, String searchText, HttpServletRequest httpRequest, DateFormatter dateFormatter, NLSCatalog msg)throws MatrixException, MQLException, DSLSException, IOException{

        // Each pcs.lap call below marks the end of a named stage, and the chain ends with
        // lap(...).log() just before the normal return.
        PCS pcs = new PCS("get-role-request-services");
        // The transaction is opened before any fetch, so every read below runs inside it; the
        // commit comes only after the whole list has been built.
        matrix.beginTransactionReadWrite();
        pcs.lap("transaction");
        Person me = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
        ComputingEnvironment environment = new ComputingEnvironment(environmentName);
        matrix.fetch(environment);
        matrix.fetch(me);
        // allEnv is keyed by environment name and holds the environments the caller manages;
        // platforms and wus are the subsets of it with type Platform and WU.
        Map<String, ComputingEnvironment> allEnv = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, me);
        Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.filter(allEnv, ComputingEnvironment.Type.Platform);
        Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.filter(allEnv, ComputingEnvironment.Type.WU);
        pcs.lap("fetch");

        // Throws AccessDeniedException before any notification or product is read when the
        // requested environment is not among the managed ones.
        checkPermissions(environment, allEnv, me.getId());
        pcs.lap("permissions");

        // The environments whose notifications are listed: the requested one, plus its linked WU
        // when it is a platform and that WU is managed by the caller.
        Set<String> associatedEnv = fetchEnvironments(environment, wus);

        // Product lookups below build a fresh Product from a name and use it as the key, so this
        // map is queried by product name.
        Map<Product, Product> allProducts = new PackagingServices().prerequisite(matrix, allEnv.values());
        // Titles are localized with the request locale; they become process names and drive the
        // title sort of the ProductComparator.
        ProductServices.hydrateNLSTitles(allProducts.values(), httpRequest.getLocale());

        // Do we have to fetch many notifications ?
        NotificationProductDTO notifications = null;
        // An empty notifName selects the paged listing filtered by state and searchText; any other
        // value fetches that single notification on the requested environment. A null notifName
        // throws NullPointerException here, so callers must pass an empty string.
        if(notifName.isEmpty()){
            notifications = NotificationProductUtil.fetchDisplayableV3(matrix, associatedEnv, start, limit, state, allProducts, searchText);
        } else {
            notifications = NotificationProductUtil.fetchSingle(matrix, notifName, environment);
        }
        pcs.lap("fetch-NotficationProducts");
        _LOG.debug("Found {} notification(s)", notifications.getListOfRequests().size());
        // With nothing to show, only the counts are returned and the data list stays empty.
        if(notifications.getListOfRequests().isEmpty()){
            RoleRequestList result = new RoleRequestList();
            result.setCount(notifications.getCount());
            result.setUnread(notifications.getUnread());
            return result;
        }

        // Collects the names of the requested products and their prerequisites; these names narrow
        // the assignation lookup below.
        Set<String> prereqProducts = gatherProduct(allProducts, notifications);
        pcs.lap("fetch-products");

        Assignation assignation = new Assignation();
        AvailabilityEnvironments availability = new AvailabilityEnvironments();
        Map<License, Set<String>> associations = new HashMap<>();

        // Assignation, availability and associations are only fetched for a single role request
        if(!notifName.isEmpty()){
            // Assignation is looked up for the creators of the fetched requests only, collected
            // into a set so that each creator appears once.
            assignation = UserRoleUtil.getProductsWithAllParam(matrix, prereqProducts, associatedEnv, notifications.getListOfRequests().stream().map(n -> n.getCreator()).collect(Collectors.toSet()));
            pcs.lap("assignation");

            // Availability is loaded for every managed environment, because prerequisite licenses
            // may be counted on a linked environment and not only on the requested one.
            availability = AvailabilityServices.availabilityPerTenant(matrix, allEnv.keySet());
            pcs.lap("availability");

            associations = associations(availability, allProducts, environment);
            pcs.lap("associations");
        }

        // The comparator gives every prerequisite list a stable title order for the current
        // locale.
        RoleRequestList result = roleRequestListBuilder(matrix, httpRequest, notifications, allProducts, environment, dateFormatter, msg, availability, assignation, me, allEnv, 
                platforms, new ProductComparator(httpRequest.getLocale(), true), associations);

        // Committing only after the builder has finished keeps every fetch the builder makes
        // inside the same transaction.
        matrix.commit();
        pcs.lap("build-role-request-list-and-commit").log();
        return result;
    }

    /**
     * Converts each fetched notification into a RoleRequest and adjusts the counts for the ones it
     * drops. Requests not flagged displayable are skipped without changing the counts. A request
     * whose creator no longer exists, or whose product is known while the creator is no longer a
     * member, lowers count by one, and also lowers unread when its status is NEW. Example: count
     * 10 and unread 3 with one NEW request from a deleted creator gives 9 and 2.
     */
    private RoleRequestList roleRequestListBuilder(Matrix matrix, HttpServletRequest httpRequest, NotificationProductDTO notifications,
            Map<Product, Product> allProducts, ComputingEnvironment environment, DateFormatter dateFormatter, NLSCatalog msg, AvailabilityEnvironments availability,
            Assignation assignation, Person me, Map<String, ComputingEnvironment> allEnv, Map<String, ComputingEnvironment> platforms, ProductComparator byTitle, 
            Map<License, Set<String>> associations) throws MQLException{

        // Keyed by person name and shared with setManager, so a person who appears in several
        // requests, as creator or acceptee, is resolved once; a cache hit skips the existence
        // check below.
        Map<String, Person> cachePerson = new HashMap<>();
        RoleRequestList result = new RoleRequestList();
        result.setCount(notifications.getCount());
        result.setUnread(notifications.getUnread());

        for (Request rr : notifications.getListOfRequests()) {
            if(!rr.isDisplay()){
                _LOG.error("Notification {} is not displayable, it should not have been fetched", rr);
                continue;
            }
            Person creator = cachePerson.get(rr.getCreator());
            if(creator == null){
                creator = BusinessObjectFactory.getInstance().getPerson(rr.getCreator());

                // existsAndFetch both tests and loads the creator; a creator who no longer exists
                // makes the request undisplayable.
                if(!matrix.existsAndFetch(creator)){
                    _LOG.error("Notification {} is not displayable, it should not have been fetched", rr);
                    result.setCount(result.getCount()-1);
                    if(rr.getStatus().equals(Notification.Status.NEW)) {
                        result.setUnread(result.getUnread()-1);
                    }
                    continue;
                }
                cachePerson.put(creator.getName(), creator);
            }

            // product is null when the requested product is no longer among the prerequisite
            // products; such a request is still built, but disabled.
            Product product = allProducts.get(new Product(rr.getProductName()));

            // This check applies only when the product is known; when it is null the membership
            // test runs later in buildRequestRole instead.
            if(product != null && ! matrix.exists(new HasMembers(creator, environment))){
                _LOG.error("Notification {} is not displayable, it should not have been fetched", rr);
                result.setCount(result.getCount()-1);
                if(rr.getStatus().equals(Notification.Status.NEW)) {
                    result.setUnread(result.getUnread()-1);
                }
                continue;
            }

            RoleRequest request = buildRequestRole(cachePerson, rr, matrix, creator, product, environment, dateFormatter, httpRequest, msg, availability, assignation, me, associations, 
                    byTitle, allEnv, platforms);
            result.getData().add(request);

        }
        return result;
    }

    /**
     * Fills one RoleRequest: dates, requester, acceptee, status and a Process for the requested
     * product. License counts and the prerequisite tree are added only when the product exists and
     * the creator is still a member of the environment; otherwise the Process keeps only its
     * identity fields.
     */
    private RoleRequest buildRequestRole(Map<String, Person> cachePerson, Request rr, Matrix matrix, Person creator, Product product, ComputingEnvironment environment, DateFormatter dateFormatter, HttpServletRequest httpRequest, NLSCatalog msg, 
            AvailabilityEnvironments availability, Assignation assignation, Person me, Map<License, Set<String>> associations, ProductComparator byTitle, Map<String, ComputingEnvironment> allEnv, Map<String, ComputingEnvironment> platforms) throws MQLException {

        RoleRequest requestRole = new RoleRequest();
        requestRole.setSelfexp(rr.isSelfExp());
        requestRole.setId(rr.getName());

        // dates
        requestRole.setCreated(dateFormatter.getLong(rr.getCreated()));
        requestRole.setModified(dateFormatter.getLong(rr.getModified()));

        User user = new User();
        // The requester id is the creator's login, while the acceptee id set in setManager is the
        // person name.
        user.setId(creator.getLogin(matrix));
        user.setFirstname(creator.getFirstName());
        user.setLastname(creator.getLastName());
        user.setEmail(creator.getEmailAddress());
        user.setCity(creator.getCity());
        // The locale is passed as its toString form; for Locale.FRANCE that is "fr_FR".
        user.setCountry(creator.getCountryFullName(httpRequest.getLocale().toString()));
        requestRole.setUser(user);

        // May add the acceptee to cachePerson, so a later request from that same person takes the
        // cached entry.
        setManager(matrix, requestRole, rr, cachePerson, environment);

        setStatus(rr, requestRole);

        // The name is fully qualified because the simple name Process would resolve to
        // java.lang.Process, which every file imports implicitly.
        com.lanvebex.i3dx.appsservices.dto.Process process = new com.lanvebex.i3dx.appsservices.dto.Process();
        process.setSelfexp(rr.isSelfExp());
        process.setCustom(false);
        process.setPlatform(environment.getName());
        requestRole.setRole(process);

        if(product == null){ // the requested product no longer exists
            _LOG.error("Notification {} is not displayable -> unable to find product {}", rr.getName(), rr.getProductName());
            // With no product to read from, the id, trigram and name all fall back to the raw
            // product name stored on the notification.
            process.setId(rr.getProductName());
            process.setTrigram(rr.getProductName());
            process.setName(rr.getProductName());
            requestRole.setDisabled(true);
            requestRole.setMessage(msg.getMessage("user.request.role.deprecated.product"));
        } else {
            _LOG.debug("Handle role request {} for role {} on environment {}", rr.getName(), rr.getProductName(), rr.getEnvironment());
            process.setId(product.getName());
            process.setTrigram(product.getName());
            process.setName(product.getTitle());

            // The membership link between the creator and the environment carries the creator's
            // casual flag, role, visibility and active state, which the code reads below.
            HasMembers hasMember = new HasMembers(creator, environment);

            // Only members of the environment get license and prerequisite details
            if(matrix.exists(hasMember)){
                matrix.fetch(hasMember);
                // The license takes its casual value from the membership, so the counts below
                // refer to the creator's kind of license.
                License license = new License(product.getName(), hasMember.getCasual(), product);
                process.setCasual(license.getCasual());
                if (ProductUtil.platformLicenseSet().contains(license.getTrigram())){
                    process.setIsPlatform(true);
                } else {
                    process.setIsPlatform(false);
                }
                // Self-exp requests and custom roles report one total and one free seat with no
                // expiry, and skip the availability lookup entirely.
                if(rr.isSelfExp()|| ProductUtil.isCustomRole(product)){
                    process.setTotal(1);
                    process.setFree(1);
                    process.setExpire("");
                } else {
                    // Availability is read for the request's own environment, which can be the
                    // linked WU and not the environment being listed.
                    Availability license_av = availability.get(rr.getEnvironment()).get(license);
                    // A license that is missing from availability is shown with zero seats and no
                    // expiry, and the request is not disabled.
                    if (license_av == null){
                        _LOG.warn("Unable to find availability for product {} on {}", product, rr.getEnvironment());
                        process.setTotal(0);
                        process.setFree(0);
                        process.setExpire("");
                    } else {
                        _LOG.trace("{} stats => free : {}, total : {}", process.getName(), license_av.getFree(), license_av.getTotal());
                        process.setTotal(license_av.getTotal());
                        process.setFree(license_av.getFree());
                        process.setExpire(dateFormatter.getShort(license_av.getDSLSLicense().getExpire()));
                        process.setExpireLong(dateFormatter.getLong(license_av.getDSLSLicense().getExpire()));
                    }
                }

                // user part
                user.setRole(HasMembersUtil.getRoleInteger(hasMember.getRole()));
                user.setAgreement(HasMembersUtil.getAgreementInteger(hasMember.getVisibility()));
                user.setCasual(hasMember.getCasual());
                user.setActive(hasMember.isActive());

                // request part
                requestRole.setUid(rr.getEnvironment()+":"+license.getUid());
                requestRole.setDisabled(false);
                // The uid just set combines the request environment with the license uid, for
                // example "ENV:uid" for a request on an environment named ENV.
                _LOG.debug("Handle Role Resquest Prereq starts for license : {}", license);
                // rr.getEnvironment() must be a key of allEnv, because the callee dereferences
                // look4LicenseEnv on its first line. The boolean result is only logged: the
                // prerequisite tree it builds is attached to the process either way, and the
                // request stays enabled.
                if(handleRoleRequestPrereq(matrix, me, process, license, allEnv.get(rr.getEnvironment()), environment, byTitle, associations, assignation, availability, new HashMap<String, Application>(), "", httpRequest.getLocale(), platforms.keySet(), dateFormatter, msg)){
                    _LOG.debug("Prerequisite is OK for {} on {}", license.getTrigram(), rr.getEnvironment());
                } else {
                    _LOG.error("Prerequisite is KO for {} on {}",license.getTrigram(), rr.getEnvironment());
                }
            }
        }
        return requestRole;
    }

    /**
     * Maps NEW and READ directly; PROCESSED takes its label from the acceptance, and a PENDING
     * acceptance is shown as read. Any other enum value throws AssertionError.
     */
    private void setStatus(Request rr, RoleRequest requestRole) {
        switch (rr.getStatus()) {
        case NEW:
            requestRole.setStatus("new");
            break;
        case READ:
            requestRole.setStatus("read");
            break;
        case PROCESSED:{
            switch (rr.getAcceptance()) {
            case PENDING:
                _LOG.error("A notification should not have acceptance set to PENDING is status is PROCESSED");
                requestRole.setStatus("read");
                break;
            case ACCEPTED:
                requestRole.setStatus("accepted");
                break;
            case REFUSED:
                requestRole.setStatus("refused");
                break;
            default:
                throw new AssertionError(rr.getAcceptance().name());
            }
            break;
        }
        default:
            throw new AssertionError(rr.getStatus().name());
        }
    }

    /**
     * Sets a manager only when the notification names an acceptee. The identity is resolved in
     * this order: a removal record on the environment leads to an anonymised or a fully fetched
     * person, depending on its anonymized flag; a current membership leads to a full fetch;
     * anything else leads to anonymisation. The result is cached under the person name.
     */
    private void setManager(Matrix matrix, RoleRequest requestRole, Request rr, Map<String, Person> cachePerson, ComputingEnvironment environment) throws MQLException {
        // manager part
        if(!rr.getAcceptee().isEmpty()){
            Person manager = cachePerson.get(rr.getAcceptee());
            if(manager == null){
                manager = BusinessObjectFactory.getInstance().getPerson(rr.getAcceptee());

                IsRemoved removed = new IsRemoved(manager, environment);
                if(matrix.exists(removed)){ // the manager has been removed from the environment
                    matrix.fetch(removed);
                    // The removal record decides whether the former member's identity may still be
                    // shown.
                    if(removed.isAnonymized()){
                        manager.anonymise();
                    } else {
                        matrix.fetch(manager);
                    }
                } else {
                    if(matrix.exists(new HasMembers(manager, environment))){
                        matrix.fetch(manager);
                    } else {
                        // neither member nor removed: hide the manager's identity
                        manager.anonymise();
                    }
                }
                // Later requests with the same acceptee reuse this resolved entry without querying
                // the removal or membership links again.
                cachePerson.put(manager.getName(), manager);
            }
            User requestManager = new User();
            requestRole.setManager(requestManager);
            // Only name, first and last name and email are copied, so an anonymised manager
            // exposes whatever anonymise left in these fields.
            requestManager.setId(manager.getName());
            requestManager.setFirstname(manager.getFirstName());
            requestManager.setLastname(manager.getLastName());
            requestManager.setEmail(manager.getEmailAddress());
        }
    }

    /**
     * Inverts availability into a map from each license to the names of the environments that
     * declare it. Licenses whose trigram matches no known product are skipped, and the matching
     * Product is set on the license object held inside the availability map. Example: a license
     * present under environments A and B, with entries that compare equal, maps to {A, B}.
     */
    private Map<License, Set<String>> associations(AvailabilityEnvironments availability, Map<Product, Product> allProducts, ComputingEnvironment environment){
        Map<License, Set<String>> associations = new HashMap<>();
        for (Map.Entry<String, AvailabilityEnvironment> avEntry : availability.map().entrySet()) {
            for (License l : avEntry.getValue().get().keySet()) {
                Product product = allProducts.get(new Product(l.getTrigram()));
                if(product == null){
                    _LOG.trace("License {} is declared in DSLS for environment {} but does not exist in kernel", l.getTrigram(), environment);
                } else {
                    l.setProduct(product);
                    Set<String> environments = associations.get(l);
                    if(environments == null){
                        environments = new HashSet<>();
                        associations.put(l, environments);
                    }
                    environments.add(avEntry.getKey());
                }
            }
        }
        return associations;
    }

    /**
     * Returns the names of the displayable requested products, each one's direct prerequisites,
     * and, when a product's prerequisites form a disjunction, one more level below each of them.
     * Example: A with OR prerequisites B and C, where B needs D, gives {A, B, C, D}; with AND it
     * gives {A, B, C}.
     */
    private Set<String> gatherProduct(Map<Product, Product> allProducts, NotificationProductDTO notifications) {
        Set<String> prereqProducts = new HashSet<>(); // Set of product different => avoid to have same product multiple times
        for (Request rr : notifications.getListOfRequests()) {
            if(!rr.isDisplay()){ 
                continue;
            }

            Product product = allProducts.get(new Product(rr.getProductName()));
            if(product == null){
                // the product no longer exists
                continue;
            }
            prereqProducts.add(product.getName());
            for(Product prereq: product.getPrereq().get()) {
                prereqProducts.add(prereq.getName());
                if(product.getPrereq().isDisjunction()) {
                    for(Product nested_prereq: prereq.getPrereq().get()) {
                        prereqProducts.add(nested_prereq.getName());
                    }
                }
            }
        }
        return prereqProducts;
    }

    /**
     * Gives the same result as getAssociatedEnvironments: the environment's own name, plus its
     * linked environment when all three conditions hold.
     */
    private Set<String> fetchEnvironments(ComputingEnvironment environment, Map<String, ComputingEnvironment> wus) {
        Set<String> associatedEnv = new HashSet<>();
        associatedEnv.add(environment.getName());
        if(environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty() && wus.containsKey(environment.getLinkedEnvironment())){
            associatedEnv.add(environment.getLinkedEnvironment());
        }
        return associatedEnv;
    }

    /**
     * Membership in allEnv stands for admin rights here; the message carries the caller's id and
     * the environment name.
     */
    private void checkPermissions(ComputingEnvironment environment, Map<String, ComputingEnvironment> allEnv, String me) throws MatrixException,  AccessDeniedException{
        if(!allEnv.containsKey(environment.getName())){ // User has not permission on this environment
            throw new AccessDeniedException(String.format("User %s is not admin of the environment %s", me, environment.getName()));
        }
    }

    /**
     * Recursively fills process with a ProcessPrereq describing the license's prerequisites and
     * reports whether they hold. Rich-client prerequisites are counted on look4LicenseEnv and all
     * others on managedEnvironment. Only prerequisites with availability whose own check passes
     * are added. It returns false when a conjunction prerequisite has no availability, when any
     * nested check fails, or when a disjunction ends up with no accepted prerequisite.
     */
    private boolean handleRoleRequestPrereq(Matrix matrix, Person me, com.lanvebex.i3dx.appsservices.dto.Process process, License license, ComputingEnvironment look4LicenseEnv, ComputingEnvironment managedEnvironment, ProductComparator byTitle
            , Map<License, Set<String>> associations, Assignation assignation, AvailabilityEnvironments availability, Map<String, Application> mapProducts, String comment, Locale locale, Set<String> platformEnvironments, DateFormatter dateFormatter, NLSCatalog msg){
        _LOG.debug("Handle role request prereq for license {} on environment {}", license.getTrigram(), look4LicenseEnv.getName());

        // process part
        ProcessPrereq p_type = new ProcessPrereq();
        // Any prerequisite set that is not a conjunction is labelled "or" and takes the OR branch
        // below.
        p_type.setType(license.getProduct().getPrereq().isConjunction() ? "and": "or");
        process.setPrereq(p_type);
        _LOG.debug("the process type is set to {}", p_type.getType());

        // The AND branch keeps a single prerequisite: the one that has the most prerequisites
        // itself, taking the earliest by title on ties. Non-rich-client candidates are skipped on
        // a WU. The first sorted entry is the starting choice and stays chosen, even if it would
        // be skipped, when no candidate has any prerequisite. Example: B(0), C(2), D(2) gives C.
        if(!p_type.getType().equals("or")){

            if(!license.getProduct().getPrereq().isEmpty()) {
                // keep the prereq which has the most prereqs itself
                int nbPrereq = 0; 
                Product prereq = license.getProduct().getPrereq().getSorted(byTitle).first();
                for(Product p_prereq: license.getProduct().getPrereq().getSorted(byTitle)) {
                    if((!p_prereq.isRichClient() && managedEnvironment.isWU())) {
                        continue;
                    }

                    if(p_prereq.getPrereq().get().size() > nbPrereq) {
                        nbPrereq = p_prereq.getPrereq().get().size();
                        prereq = p_prereq;
                    }
                }

                License license_prereq = new License(prereq.getName(), license.getCasual(), prereq);
                com.lanvebex.i3dx.appsservices.dto.Process prereq_process = new com.lanvebex.i3dx.appsservices.dto.Process();

                prereq_process.setId(prereq.getName());
                prereq_process.setTrigram(prereq.getName());
                prereq_process.setName(prereq.getTitle());
                prereq_process.setCasual(license_prereq.getCasual());
                if (ProductUtil.platformLicenseSet().contains(license_prereq.getTrigram())){
                    prereq_process.setIsPlatform(true);
                } else {
                    prereq_process.setIsPlatform(false);
                }
                // Rich-client prerequisites are checked on the environment that holds the
                // licenses, and all others on the environment being managed.
                ComputingEnvironment env4License = prereq.isRichClient() ? look4LicenseEnv : managedEnvironment;
                prereq_process.setUid(env4License.getName()+":"+license_prereq.getUid());

                Availability license_av = availability.get(env4License.getName()).get(license_prereq);
                // In this branch the product is a conjunction, so missing availability always ends
                // the check with false.
                if(license_av == null){
                    _LOG.trace("License {} does not exist in DSLS, hide license", prereq.getName());
                    if(license.getProduct().getPrereq().isConjunction()) { 
                        return false;// requested role has at least one invalid prereq.
                    }
                } else {
                    prereq_process.setTotal(license_av.getTotal());
                    prereq_process.setFree(license_av.getFree());
                    prereq_process.setExpire(dateFormatter.getShort(license_av.getDSLSLicense().getExpire()));
                    prereq_process.setExpireLong(dateFormatter.getLong(license_av.getDSLSLicense().getExpire()));
                    // The recursion fills prereq_process with its own subtree; a failure below
                    // returns false for this level too.
                    if(handleRoleRequestPrereq(matrix, me, prereq_process, license_prereq, env4License, managedEnvironment, byTitle, associations, assignation, availability, mapProducts, comment, locale, platformEnvironments, dateFormatter, msg)){
                        _LOG.debug("Prereq {} for license {} has valid prereq", prereq.getName(), license.getTrigram());
                        p_type.getProcess().add(prereq_process);
                    } else {
                        _LOG.error("Prereq {} for license {} has invalid prereq", prereq.getName(), license.getTrigram());
                        return false;
                    }
                }
            }

        } else { // OR
            // Copying the sorted list into a HashSet means the alternatives are visited, and
            // added, in hash order rather than title order.
            Set<Product> set_prereq = new HashSet<>();

            set_prereq.addAll(license.getProduct().getPrereq().getSorted(byTitle));

            for(Product p: set_prereq){
                _LOG.debug("Dealing with prereq {} of license {}", p.getName(), license.getTrigram());
                // On a WU, alternatives that are not rich clients are not offered at all.
                if(!p.isRichClient() && managedEnvironment.isWU()) {
                    continue;
                }
                License license_prereq = new License(p.getName(), license.getCasual(), p);
                com.lanvebex.i3dx.appsservices.dto.Process prereq_process = new com.lanvebex.i3dx.appsservices.dto.Process();
                prereq_process.setId(p.getName());
                prereq_process.setTrigram(p.getName());
                prereq_process.setName(p.getTitle());
                prereq_process.setCasual(license_prereq.getCasual());

                if (ProductUtil.platformLicenseSet().contains(license_prereq.getTrigram())){
                    prereq_process.setIsPlatform(true);
                } else {
                    prereq_process.setIsPlatform(false);
                }

                ComputingEnvironment env4License;
                env4License = p.isRichClient() ? look4LicenseEnv : managedEnvironment;
                prereq_process.setUid(env4License.getName()+":"+license_prereq.getUid());

                Availability license_av = availability.get(env4License.getName()).get(license_prereq);
                // For an OR set the conjunction test is false, so an alternative with no
                // availability is simply left out.
                if(license_av == null){
                    _LOG.trace("License {} does not exist in DSLS, hide license", p.getName());
                    if(license.getProduct().getPrereq().isConjunction()) {
                        return false;// requested role has at least one invalid prereq.
                    }
                } else { 
                    prereq_process.setTotal(license_av.getTotal());
                    prereq_process.setFree(license_av.getFree());

                    prereq_process.setExpire(dateFormatter.getShort(license_av.getDSLSLicense().getExpire()));
                    prereq_process.setExpireLong(dateFormatter.getLong(license_av.getDSLSLicense().getExpire()));

                    // A failing nested check returns false at once, even when other alternatives
                    // could still be valid.
                    if(handleRoleRequestPrereq(matrix, me, prereq_process, license_prereq, env4License, managedEnvironment, byTitle, associations, assignation, availability, mapProducts, comment, locale, platformEnvironments, dateFormatter, msg)){
                        _LOG.debug("Prereq {} for license {} has valid prereq", p.getName(), license.getTrigram());
                        p_type.getProcess().add(prereq_process);
                    } else {
                        _LOG.error("Prereq {} for license {} has invalid prereq", p.getName(), license.getTrigram());
                        return false;
                    }
                }
            }
        }

        // a disjunction role needs at least one valid prereq

        if(license.getProduct().getPrereq().isDisjunction()) {
            // A disjunction passes only if at least one alternative survived the checks above; no
            // alternative means the role cannot be granted.
            if(p_type.getProcess().isEmpty()) { 
                _LOG.error("Disjunction role {} has no valid prerequisite", license.getUid());
                return false;
            }
        }

        // Results so far
        p_type.setEmpty(p_type.getProcess().isEmpty());
        // true means every conjunction prerequisite was found and checked, or that a disjunction
        // kept at least one alternative.
        return true;

    }

    /**
     * Example: platform P linked to WU W gives {P, W} when W is in wus and {P} otherwise; a
     * non-platform environment gives only its own name.
     */
    public Set<String> getAssociatedEnvironments(ComputingEnvironment environment, Map<String, ComputingEnvironment> wus) {
        Set<String> associatedEnv = new HashSet<>();
        associatedEnv.add(environment.getName());
        if(environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty() && wus.containsKey(environment.getLinkedEnvironment())){
            associatedEnv.add(environment.getLinkedEnvironment());
        }
        return associatedEnv;
    }
}
