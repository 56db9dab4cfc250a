/*
 * REST endpoints under /notification/process let a user request a product license, let environment
 * administrators list those requests, and let an administrator mark one read, accept it (granting
 * the licenses) or refuse it. Each handler authenticates into a new Matrix context, opens a
 * read-write transaction and resolves the calling Person. On a failed check it returns through
 * RestResponse.abortSevere, which is given that Matrix. Requests are NotificationProduct records
 * whose status moves from NEW, optionally to READ, then to PROCESSED with an acceptance of
 * ACCEPTED or REFUSED: POST creates them, GET renders them and PUT advances them. The private
 * helpers turn a Product's prerequisite tree into AND name sets and OR option maps, which GET uses
 * for rendering and PUT for validation.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.user.UserStatus;
import com.lanvebex.i3dx.appsservices.mail.MailRequestProcess;
import com.lanvebex.i3dx.appsservices.mail.MailRequestProcessAccept;
import com.lanvebex.i3dx.appsservices.mail.MailRequestProcessDeny;
import com.lanvebex.i3dx.appsservices.mail.MailRequestProcessUser;
import com.lanvebex.i3dx.appsservices.mail.MailSender;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRoleDependency;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRoleDependencyElement;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRoleDependencyOR;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRoleElement;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationRolePerson;
import com.lanvebex.i3dx.rest.appsmngttypes.NotificationUpdate;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class whose three handlers share the /notification/process path and differ only by HTTP
 * method; it declares no fields, so all state lives in the per-request Matrix and in local
 * variables, and authenticate comes from RestService.
 */
@Path("/notification")
public class NotificationResource extends RestService {

    /**
     * Records a license request from the calling user for the product named by the process field
     * and mails the administrators. Target environments are chosen in one of three ways: an
     * explicit platform (forced to OnPremise when the context is on premise), otherwise the first
     * granted platform with licenses left for a platform product, otherwise every granted WU with
     * licenses left for a rich-client product. One PENDING/NEW notification is created per chosen
     * environment in a single transaction, and mails go out only after that commit succeeds.
     */
    @Path("/process")
    @POST
    @Produces({"application/ds-json", "application/xml"})
    public Response requestProcess(@Context HttpServletRequest request, @DefaultValue("") @FormParam("platform") String p_platform, @DefaultValue("") @FormParam("process") String p_process, @DefaultValue("") @FormParam("text") String p_text, @DefaultValue("") @FormParam("lang") String p_lang) throws MatrixException {

        // The logger is looked up per call rather than held in a field; every handler in the class
        // does the same.
        Logger logger = LoggerFactory.getLogger(NotificationResource.class);

        // pcs records named laps for each phase and is stopped and logged only when the request
        // reaches the success return.
        PCS pcs = new PCS("POST /notification/process").start();
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        Matrix matrix = new Matrix();
        // An IOException from authenticate yields a bare 401 before any transaction is opened, so
        // there is nothing to abort on this path.
        try {
            matrix.setContext(authenticate(request));
        } catch (IOException ie) {
            logger.error("Authentication exception", ie);
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, matrix));

        try {
            // Everything up to commitWithCheck runs in one read-write transaction; every early
            // return below goes through abortSevere with this Matrix rather than returning a
            // response directly.
            matrix.beginTransactionReadWrite();
            pcs.lap("beginTransactionRW");

            // The caller is resolved from the authenticated context user; a context user with no
            // Person record is answered as a server error, not as a 401.
            Person user = new Person(matrix.getUser());
            if (matrix.existsAndFetch(user) == false) {
                logger.error("Unable to fetch user {}", user);
                return RestResponse.abortSevere(matrix, catalog);
            }

            // The product is fetched without an existence check; its isRichClient flag decides
            // below whether the request targets one platform or every eligible WU.
            Product process = new Product(p_process);
            process.fetch(matrix);

            // On premise the platform name is overwritten with OnPremise, so the explicit-platform
            // branch below is the one taken there, whatever the client sent.
            if ((EnvPropertyUtil.isOnPremisse(matrix.getContext())) == true) {
                p_platform = "OnPremise";
            }

            // eligible collects the environments that will each get a notification;
            // eligibleAvailability keeps the Availability already found for each, by environment
            // name, so the creation loop does not query availability again.
            Set<ComputingEnvironment> eligible = new HashSet<>();
            Map<String, Availability> eligibleAvailability = new HashMap<>();

            // With an explicit platform the caller must be granted on it and the product must have
            // an availability record there; whether licenses are left is checked only later, in
            // the creation loop.
            if (p_platform.isEmpty() == false) {
                ComputingEnvironment platform = new ComputingEnvironment(p_platform);
                if (matrix.existsAndFetch(platform) == false) {
                    logger.error("Unable to fetch platform {}", platform);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // A caller not granted on the named platform gets the same severe error as a
                // missing platform, not a 403.
                if (PersonUtil.isGranted(matrix, user, platform) == false) {
                    logger.error("Person {} is not granted on environment {}", user, platform);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // Compound process
                eligible.add(platform);

                // The License is built from the fetched Product; a null result means the product
                // is not offered on that environment at all.
                Availability availability = AvailabilityServices.availability(matrix, platform.getName(), new License(process));
                if (availability == null) {
                    logger.error("Unable to find product {} availability on environment {}", process, platform);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                eligibleAvailability.put(platform.getName(), availability);

            } else { // p_platform.isEmpty() == true

                // A platform product is requested on a single platform: the loop stops at the
                // first granted platform, in the map's iteration order, whose availability reports
                // licenses left.
                if (process.isRichClient() == false) { // Product is declared on a platform

                    // All user granted platforms
                    Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, user);

                    // User has to be granted to at least one platform
                    if (platforms.isEmpty() == true) {
                        logger.error("User {} should be granted on at least one platform", user);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // Checks that the process is available on at least one platform of the user with licenses left
                    for (Map.Entry<String, ComputingEnvironment> platformEntry : platforms.entrySet()) {
                        // Example: granted platforms P1 (no availability record), P2 (no licenses
                        // left) and P3 (licenses left), iterated in that order: P1 is skipped
                        // silently, P2 is logged and skipped, P3 becomes the single eligible
                        // platform and the loop breaks.
                        ComputingEnvironment environment = platformEntry.getValue();

                        Availability availability = AvailabilityServices.availability(matrix, environment.getName(), new License(process));
                        if (availability == null) {
                            continue;
                        }

                        // Only a platform that has licenses left is recorded, so
                        // eligibleAvailability holds only entries whose licensesAvailable was true
                        // at selection time.
                        if (availability.licensesAvailable() == true) {
                            // Found a valid platform
                            eligible.add(environment);
                            eligibleAvailability.put(environment.getName(), availability);
                            logger.debug("Found product {} decalred on environment {}", process, environment);
                            break;
                        } else {
                            // Next env
                            logger.debug("Found product {} decalred on environment {} but there are no more licenses available", process, environment);
                        }
                    } // for all environments granted to user

                    // No valid platform found -> abort
                    if (eligible.isEmpty() == true) {
                        // An empty set here means no granted platform had both an availability
                        // record and licenses left; the log lists every granted platform name that
                        // was examined.
                        logger.error("Product {} is not declared on any of the following environments {}", process, platforms.keySet());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    if (eligible.size() > 1) {
                        logger.error("Product {} is declared on more than one environment ({})", process, eligible.size());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                } else { // Product is declared on a Work Unit

                    // All user granted wu
                    Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.fetchGrantedWUs(matrix, user);

                    if ((EnvPropertyUtil.isOnPremisse(matrix.getContext())) == true) {
                        ComputingEnvironment platform = new ComputingEnvironment(p_platform);
                        if (matrix.existsAndFetch(platform) == false) {
                            logger.error("Unable to fetch platform {}", platform);
                            return RestResponse.abortSevere(matrix, catalog);
                        }
                        wus.put(platform.getName(), platform);
                    }

                    // User has to be granted to at least 1 or 0 (On Premisse)
                    if (wus.isEmpty() == true && !(EnvPropertyUtil.isOnPremisse(matrix.getContext()))) {
                        logger.error("User {} should be granted on at least one wu", user);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // Checks that the process is available on at least one platform
                    for (Map.Entry<String, ComputingEnvironment> wuEntry : wus.entrySet()) {
                        ComputingEnvironment environment = wuEntry.getValue();

                        // Unlike the platform loop there is no break: every granted WU with
                        // licenses left becomes eligible, so WUs W1 and W2 both having free
                        // licenses produce two notifications for one request.
                        Availability availability = AvailabilityServices.availability(matrix, environment.getName(), new License(process));
                        if (availability == null) {
                            continue;
                        }

                        if (availability.licensesAvailable()) {
                            // Found a valid availability
                            eligible.add(environment);
                            eligibleAvailability.put(environment.getName(), availability);
                            logger.debug("Found product {} decalred on environment {}", process, environment);
                        } else { // No license available
                            logger.debug("Found product {} decalred on environment {} but there are no more licenses available", process, environment);
                        }
                    } // for all wu environments granted to user

                    // No valid environment found
                    if (eligible.isEmpty() == true) {
                        // Reaching this with an empty set means none of the granted WUs offers the
                        // product with licenses left; the log lists the WU names checked.
                        logger.error("Product {} is not declared on any of the following environments {}", process, wus.keySet());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                }    // Product is declared on a Work Unit
            }    // p_platform not empty

            // admins keeps each eligible environment's administrators, keyed by environment, for
            // the mail phase that follows the commit; it is filled in the same loop that validates
            // and creates the notifications.
            Map<ComputingEnvironment, Map<String, Person>> admins = new HashMap<>();
            for (ComputingEnvironment environment : eligible) {
                Availability availability = eligibleAvailability.get(environment.getName());
                if (availability == null) {
                    logger.error("Unable to get product {} availability on environment {}", process, environment);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // For the explicit-platform branch this is the first licensesAvailable check; for
                // the other two branches it repeats the check made during selection.
                if (availability.licensesAvailable() == false) {
                    logger.error("There are no more licenses available for product {} on environment {}", process, environment);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // The user's current products on the environment are reduced with
                // LicenseUtil.toTrigrams and compared with the requested product name; a match
                // aborts the whole request, and none of the notifications created for earlier
                // environments in this loop has been committed at that point.
                Set<String> products = LicenseUtil.toTrigrams(PersonUtil.getProducts(matrix, user.getName(), environment.getName()));
                if (products.contains(process.getName()) == true) {
                    logger.error("User {} already owns product {} on environment {}", user, process, environment);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // Administrators are fetched per environment before the notification is created,
                // so an environment whose administrators cannot be fetched raises before anything
                // is created for it.
                Map<String, Person> envAdmins = ComputingEnvironmentUtil.fetchAdmins(matrix, environment);

                admins.put(environment, envAdmins);

                // Check there is no pre-existing notification
                NotificationProduct notification = NotificationProductUtil.fetchPending(matrix, environment, process, user);
                // A pending notification that fetchPending finds for the same environment, product
                // and user stops the request instead of creating a second one.
                if (notification != null) {
                    logger.error("A pending notification already exists {}", notification);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // The name comes from HashUtil.sha1Timestamp; on a clash the next candidate is
                // derived from the clashing name and the loop repeats until matrix.exists reports
                // the name free. NoSuchAlgorithmException from the hash is caught together with
                // the model exceptions at the end.
                notification = new NotificationProduct(HashUtil.sha1Timestamp());
                while (matrix.exists(notification) == true) {
                    logger.warn("Notification role name collision detected ({}), generate another name", notification.getName());
                    notification.setName(HashUtil.sha1Timestamp(notification.getName()));
                }

                // New requests start with acceptance PENDING and status NEW; GET shows them as new
                // and PUT moves them on. The creator stored here is the person PUT later fetches
                // as the requester.
                notification.setAcceptance(Notification.Acceptance.PENDING);
                notification.setStatus(Notification.Status.NEW);
                notification.setEnvironment(environment.getName());
                notification.setProduct(process.getName());
                notification.setCreator(user.getName());
                matrix.create(notification);
            }

            // If commitWithCheck reports failure the request ends through abortSevere; mails are
            // sent only after a successful commit, so a mail failure cannot undo the created
            // notifications.
            if (matrix.commitWithCheck() == false) {
                logger.error("Unable to commit transaction");
                return RestResponse.abortSevere(matrix, catalog);
            }
            pcs.lap("commit");

            {
                // The URL from EnvPropertyUtil.getIFWEURL is read once and passed into every mail
                // below.
                String ifweURL = EnvPropertyUtil.getIFWEURL(matrix.getContext());

                // One MailSender is reused: each mail is prepared and handed to sendNonBlocking
                // before the next one is prepared.
                MailSender mailSender = new MailSender(matrix);

                // adminsContacted deduplicates by person name across environments, so an
                // administrator of two eligible WUs gets one mail, naming the first environment
                // iterated. A name is added only after the send call returns, so an admin whose
                // mail failed for one environment is tried again for the next.
                Set<String> adminsContacted = new HashSet<>();
                for (Map.Entry<ComputingEnvironment, Map<String, Person>> adminEntry : admins.entrySet()) {
                    ComputingEnvironment environment = adminEntry.getKey();
                    Map<String, Person> envAdmins = adminEntry.getValue();

                    for (Map.Entry<String, Person> admin : envAdmins.entrySet()) {
                        Person person = admin.getValue();

                        if (adminsContacted.contains(person.getName()) == true) {
                            continue;
                        }

                        logger.debug("Send request process mail to {} {}", person, person.getEmailAddress());
                        // A MessagingException, such as the one InternetAddress throws for a
                        // malformed address, is logged and skipped so the remaining administrators
                        // and the requester still get their mails.
                        try {
                            MailRequestProcess mail = new MailRequestProcess(new InternetAddress(person.getEmailAddress()), Locale.ENGLISH, user, "", person, environment, process, ifweURL);
                            mailSender.prepare(mail);
                            mailSender.sendNonBlocking();
                            adminsContacted.add(person.getName());
                        } catch (MessagingException e) {
                            logger.error("Impossible to prepare request process admin mail to {} ({})", person, person.getEmailAddress());
                            logger.error("Impossible to prepare mail", e);
                        }
                    }
                }

                // The break at the end of the body means the requester gets a single confirmation
                // mail, for whichever eligible environment the set yields first, even when several
                // WU notifications were created.
                for (ComputingEnvironment environment : eligible) {
                    try {
                        MailRequestProcessUser mail = new MailRequestProcessUser(new InternetAddress(user.getEmailAddress()), Locale.ENGLISH, user, environment, process, ifweURL);
                        mailSender.prepare(mail);
                        mailSender.sendNonBlocking();
                    } catch (MessagingException e) {
                        logger.error("Impossible to prepare request process user mail to {} ({})", user, user.getEmailAddress());
                        logger.error("Impossible to prepare mail", e);
                    }

                    break;
                }
            }

            // The success message is taken from the catalog in the request locale, while the mails
            // above were built with Locale.ENGLISH.
            pcs.lap("done").stop().log();
            return RestResponse.success(catalog.getMessage("user.request.role.request"));
        } catch (MatrixException | MQLException | DSLSException | NoSuchAlgorithmException e) {
            logger.error("Exception in POST /notification/process", e);
            return RestResponse.abortSevere(matrix, catalog);
        }
    }

    /**
     * Lists notifications for an administrator of the given platform: either a page of all
     * notifications on that platform and on every WU the caller manages, or only the notification
     * named by the notification parameter. Each entry carries the requester, the requester's role
     * on the platform, license counts and expiry, and the product's prerequisite tree with
     * availability, all computed from one availability pass over the products and environments
     * involved.
     */
    @Path("/process")
    @GET
    @Produces({"application/ds-json", "application/xml"})
    public Response getRequestedProcesses(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("platform") String p_platform, @DefaultValue("") @QueryParam("limit") String p_limit, @DefaultValue("") @QueryParam("offset") String p_offset, @DefaultValue("") @QueryParam("notification") String p_notification) throws MatrixException {

        Logger logger = LoggerFactory.getLogger(NotificationResource.class);

        PCS pcs = new PCS("GET /notification/process").start();
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        Matrix matrix = new Matrix();
        try {
            matrix.setContext(authenticate(request));
        } catch (IOException ie) {
            logger.error("Authentication exception", ie);
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        pcs.lap("authenticate");
        // The request dump is logged at info level once authentication has succeeded, before any
        // validation.
        logger.info(RestUtil.dump(request, matrix));

        // utcOffset and utcFormat drive every date in the response: each stored date has the
        // offset removed by DateUtil.remove and is then formatted for the request locale.
        int utcOffset = RestUtil.getUTCOffset(request);
        DateFormat utcFormat = DateUtil.getDateFormat(request.getLocale());
        // An empty limit means no cap (Integer.MAX_VALUE) and an empty offset means 0; for example
        // limit=20 and offset=40 ask fetchDisplayable for the third page of 20. These parses run
        // before the try block, so a non-numeric value throws NumberFormatException out of the
        // method before any transaction is opened.
        int limit = p_limit.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(p_limit);
        int offset = p_offset.isEmpty() ? 0 : Integer.parseInt(p_offset);

        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("beginTransactionRW");

            Person user = new Person(matrix.getUser());
            if (matrix.existsAndFetch(user) == false) {
                logger.error("Unable to fetch user {}", user);
                return RestResponse.abortSevere(matrix, catalog);
            }

            // The platform must exist: it is the target of the admin check, the place where the
            // requester's role is read, and the environment where platform-type prerequisites are
            // looked up.
            ComputingEnvironment platform = new ComputingEnvironment(p_platform);
            if (matrix.existsAndFetch(platform) == false) {
                logger.error("Unable to fetch platform {}", platform);
                return RestResponse.abortSevere(matrix, catalog);
            }

            // Check that user is an admin of the platform
            Map<String, ComputingEnvironment> admins = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, user);
            // admins holds every environment the caller manages and wus is its WU subset, so a
            // platform administrator also sees notifications of all the WUs they manage, not only
            // those of the named platform.
            Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.filter(admins, ComputingEnvironment.Type.WU);
            // Not being an administrator of the named platform returns 403 after abortIfActive,
            // whereas the other failed checks return abortSevere.
            if (admins.containsKey(platform.getName()) == false) {
                logger.error("Person {} is not admin on environment {}", user, platform);
                matrix.abortIfActive(); return RestResponse.forbidden();
            }

            // eligible is the platform plus the managed WUs; for example platform P1 with managed
            // WUs W1 and W2 gives {P1, W1, W2}, which scopes both the listing and the product
            // lookup.
            Set<String> eligible = new HashSet<>();
            eligible.add(platform.getName());
            eligible.addAll(wus.keySet());

            // Either all notifications of the eligible environments or the requested one
            List<NotificationProduct> notifications;
            int notificationCount;
            int notificationUnread;
            // Without a notification id the page, the total and the unread count come from
            // NotificationProductUtil; count is called with the Matrix alone, while
            // fetchDisplayable and unread are given eligible.
            if (p_notification.isEmpty() == true) {
                notifications = NotificationProductUtil.fetchDisplayable(matrix, eligible, limit, offset);
                notificationCount = NotificationProductUtil.count(matrix);
                notificationUnread = NotificationProductUtil.unread(matrix, eligible);
            } else {
                // With an id the list holds exactly that notification, which must belong to the
                // named platform or to one of the caller's managed WUs.
                NotificationProduct notification = new NotificationProduct(p_notification);
                if (matrix.existsAndFetch(notification) == false) {
                    logger.error("Unable to fetch notification {}", notification);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // Check that user can see the notification
                if ((notification.getEnvironment().equals(platform.getName()) == false) && (wus.containsKey(notification.getEnvironment()) == false)) {
                    logger.error("Notification {} is on environment {} but can only show notifications on platform {} or wus {}", notification, notification.getEnvironment(), platform, wus.keySet());
                    return RestResponse.abortSevere(matrix, catalog);
                }

                notifications = new ArrayList<>();
                notifications.add(notification);
                notificationCount = 1;
                // For a single notification count is 1, and unread is 1 only while its status is
                // NEW.
                notificationUnread = notification.getStatus().equals(Notification.Status.NEW) == true ? 1 : 0;
            }

            logger.debug("Found {} notification(s)", notifications.size());

            // Get all Products
            Map<String, Product> products = byName(new PackagingServices().prerequisite());
            // products maps each name to its packaging prerequisite Product through byName, and
            // titles are localized for the request locale before anything is rendered or sorted.
            ProductServices.hydrateNLSTitles(products.values(), request.getLocale());

            // selected gathers each notification's product, its AND names and every OR option with
            // that option's AND names; for example product X with OR options A requiring B and D
            // requiring nothing adds X, A, B and D. One getProducts call and one availability call
            // then cover every lookup made while rendering.
            Set<String> selected = new HashSet<>();
            for (NotificationProduct notification : notifications) {
                Product product = products.get(notification.getProduct());
                if (product == null) {
                    logger.error("Unable to find product {}", notification.getProduct());
                    return RestResponse.abortSevere(matrix, catalog);
                }

                selected.add(product.getName());
                selected.addAll(andDependencies(product));
                for (Map.Entry<String, Set<String>> dependencies : orDependency(product).entrySet()) {
                    selected.add(dependencies.getKey());
                    selected.addAll(dependencies.getValue());
                }
            }
            // The Assignation is restricted to the selected product names on the eligible
            // environments and feeds the single availability computation below.
            Assignation productSet = ProductUtil.getProducts(matrix, selected, eligible);

            // Compute availability of all environments in one pass
            Set<String> envs = new HashSet<>();
            // envs holds the same names as eligible; the result has one availability map per
            // environment name, read below by notification environment for rich-client items and
            // by the named platform for platform items.
            envs.add(platform.getName());
            envs.addAll(wus.keySet());
            AvailabilityEnvironments environments = AvailabilityServices.availability(matrix, envs, productSet);
            pcs.lap("availability");

            // Product comparator
            ProductComparator nls = new ProductComparator(request.getLocale(), true);

            // Store users as we encounter them
            Map<String, Person> users = new HashMap<>();

            // The response reports the count and unread figures computed above rather than the
            // number of elements added, which can be smaller because notifications with an
            // unavailable AND dependency are skipped.
            NotificationRoleList notificationRoleList = new NotificationRoleList();
            notificationRoleList.setCount(notificationCount);
            notificationRoleList.setUnread(notificationUnread);

            for (NotificationProduct notification : notifications) {
                // Needed data :
                //   - product availability
                //   - product dependencies
                Product process = products.get(notification.getProduct());
                // A product missing from the packaging map was already rejected while building
                // selected, so this check only repeats that guarantee for the rendering loop.
                if (process == null) {
                    logger.error("Unable to find product {}", notification.getProduct());
                    return RestResponse.abortSevere(matrix, catalog);
                }

                NotificationRoleElement notificationProcess = new NotificationRoleElement();

                notificationProcess.setProcess(process.getName());
                notificationProcess.setName(process.getTitle());

                // Product availability
                Availability availability = environments.get(notification.getEnvironment()).get(new License(process.getName()));
                // The product's own availability is read on the notification's environment; a
                // missing record aborts the whole response instead of skipping this notification.
                if (availability == null) {
                    logger.error("Unable to find availability for product {} on {}", process, notification.getEnvironment());
                    return RestResponse.abortSevere(matrix, catalog);
                }

                notificationProcess.setTotal(availability.getTotal());
                notificationProcess.setFree(availability.getFree());
                // Total, free and expiry all come from the same Availability; the expiry is read
                // through getDSLSLicense().getExpire() and shifted by the caller's offset.
                notificationProcess.setExpire(utcFormat.format(DateUtil.remove(availability.getDSLSLicense().getExpire(), utcOffset)));

                // Requester
                Person requester = users.get(notification.getCreator());
                // users caches Person records by name across notifications, so a requester or
                // manager who appears on many notifications is fetched once; an unknown name
                // aborts the whole listing.
                if (requester == null) {
                    requester = new Person(notification.getCreator());
                    if (matrix.existsAndFetch(requester) == false) {
                        logger.error("Unable to fetch requester {}", requester);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    users.put(requester.getName(), requester);
                }

                NotificationRolePerson notificationPerson = new NotificationRolePerson();
                notificationProcess.setUser(notificationPerson);

                notificationPerson.setId(requester.getName());
                notificationPerson.setFirstname(requester.getFirstName());
                notificationPerson.setLastname(requester.getLastName());
                notificationPerson.setEmail(requester.getEmailAddress());

                // Check requester grants on platform
                HasMembers role = new HasMembers(requester, platform);
                // Membership is checked against the named platform, not the notification's
                // environment. Without a HasMembers link the requester gets role code 3 and the
                // entry is disabled; otherwise MEMBRE gives 0, ADMIN 1 and DENIED 2, and the entry
                // is enabled.
                if (matrix.exists(role) == false) {
                    logger.debug("User {} is not granted on environment {}", requester, platform);
                    notificationPerson.setRole("3");
                    notificationProcess.setDisabled(true);
                } else {
                    matrix.fetch(role);
                    notificationProcess.setDisabled(false);
                    switch (role.getRole()) {
                        case MEMBRE:
                            notificationPerson.setRole("0");
                            break;
                        case ADMIN:
                            notificationPerson.setRole("1");
                            break;
                        case DENIED:
                            notificationPerson.setRole("2");
                            break;
                        default:
                            throw new AssertionError(role.getRole().name());
                    }

                    // Visibility maps EMPLOYEE to agreement 0 and CONTRACTOR to 1; INTERN, PARTNER
                    // and any other value throw AssertionError, which is an Error and so passes
                    // through the catch clause of this method.
                    switch (role.getVisibility()) {
                        case EMPLOYEE:
                            notificationPerson.setAgreement("0");
                            break;
                        case INTERN:
                            throw new AssertionError(role.getVisibility().name());
                        case CONTRACTOR:
                            notificationPerson.setAgreement("1");
                            break;
                        case PARTNER:
                            throw new AssertionError(role.getVisibility().name());
                        default:
                            throw new AssertionError(role.getVisibility().name());
                    }
                }

                // If role accepted or refused
                if (notification.getAcceptee().isEmpty() == false) {
                    // An acceptee is written both when a notification is read and when it is
                    // decided, so the manager block appears for read, accepted and refused entries
                    // and is absent while the acceptee is empty.
                    Person manager = users.get(notification.getAcceptee());
                    if (manager == null) {
                        manager = new Person(notification.getAcceptee());
                        if (matrix.existsAndFetch(manager) == false) {
                            logger.error("Unable to fetch manager {}", manager);
                            return RestResponse.abortSevere(matrix, catalog);
                        }

                        users.put(manager.getName(), manager);
                    }

                    NotificationRolePerson notificationManager = new NotificationRolePerson();
                    notificationProcess.setManager(notificationManager);

                    notificationManager.setId(manager.getName());
                    notificationManager.setFirstname(manager.getFirstName());
                    notificationManager.setLastname(manager.getLastName());
                    notificationManager.setEmail(manager.getEmailAddress());
                }

                // The id is the notification name, which PUT takes back as its notification
                // parameter; the uid joins environment and product, so W1 and ABC give W1:ABC, the
                // same form used for dependency uids below.
                notificationProcess.setId(notification.getName());
                notificationProcess.setUid(notification.getEnvironment() + ":" + notification.getProduct());

                // Created and modified dates are shifted by the caller's offset exactly like the
                // license expiry dates.
                notificationProcess.setCreated(utcFormat.format(DateUtil.remove(notification.getCreated(), utcOffset)));
                notificationProcess.setModified(utcFormat.format(DateUtil.remove(notification.getModified(), utcOffset)));

                // Display status: NEW gives new, READ gives read, and PROCESSED gives accepted or
                // refused according to acceptance; a PROCESSED notification still marked PENDING
                // is logged and shown as read rather than failing the response.
                switch (notification.getStatus()) {
                    case NEW:
                        notificationProcess.setStatus("new");
                        break;
                    case READ:
                        notificationProcess.setStatus("read");
                        break;
                    case PROCESSED:
                        switch (notification.getAcceptance()) {
                            case PENDING:
                                // This can not happen
                                logger.error("A notification should not have acceptance set to PENDING is status is PROCESSED");
                                notificationProcess.setStatus("read");
                                break;
                            case ACCEPTED:
                                notificationProcess.setStatus("accepted");
                                break;
                            case REFUSED:
                                notificationProcess.setStatus("refused");
                                break;
                            default:
                                throw new AssertionError(notification.getAcceptance().name());
                        }
                        break;
                    default:
                        throw new AssertionError(notification.getStatus().name());
                }

                // Dependency
                NotificationRoleDependency prereq = new NotificationRoleDependency();
                // prereq starts empty and is marked non-empty only when an OR or AND list is
                // actually built, so a product without prerequisites is rendered as an empty
                // dependency of type and.
                notificationProcess.setPrereq(prereq);
                prereq.setEmpty(true);
                // The OR rendering is used only for a disjunction with at least one option;
                // orDependency rebuilds its map on every call, including the repeated calls inside
                // the loops below.
                if (process.getPrereq().isDisjunction() == true && orDependency(process).isEmpty() == false) { // dependencyOR
                    prereq.setType("or");
                    prereq.setEmpty(false);

                    Map<Product, List<Product>> rendering = new LinkedHashMap<>();

                    // An OR option is listed only if it has an availability record on the
                    // notification's environment; options without one are logged and dropped, and
                    // the kept ones are sorted by localized title with the ProductComparator.
                    List<Product> selection = new ArrayList<>();
                    for (String name : orDependency(process).keySet()) { // OR dependency
                        Product ordependency = products.get(name);
                        if (ordependency == null) {
                            logger.error("Product {} has dependency {} (OR) which is not found in database", process, name);
                            return RestResponse.abortSevere(matrix, catalog);
                        }

                        Availability available = environments.get(notification.getEnvironment()).get(new License(name));
                        if (available == null) {
                            logger.warn("Product {} has dependency {} ({}) (OR) which is not in DSLS", process, name, notification.getEnvironment());
                            continue;
                        }

                        selection.add(ordependency);
                    } // OR Dependency
                    Collections.sort(selection, nls);

                    // For each kept option its AND products are checked, rich-client ones on the
                    // notification's environment and platform ones on the named platform; those
                    // without a record are dropped from the sub list while the option itself
                    // stays. rendering is a LinkedHashMap so the sorted option order survives into
                    // the response.
                    for (Product orproduct : selection) {
                        List<Product> sub = new ArrayList<>();

                        boolean removed = false;
                        for (String name : orDependency(process).get(orproduct.getName())) {
                            Product subprocess = products.get(name);
                            if (subprocess == null) {
                                logger.error("Product {} has dependency {} (OR) which has dependency {} (AND) which is not found in database", process, orproduct, name);
                                return RestResponse.abortSevere(matrix, catalog);
                            }

                            // Is it rich client ?
                            if (subprocess.isRichClient() == true) {
                                Availability available = environments.get(notification.getEnvironment()).get(new License(subprocess.getName()));
                                if (available == null) {
                                    logger.warn("Product {} has dependency {} (OR) which has dependency {} (AND) ({}) which is not in DSLS", process, orproduct, subprocess, notification.getEnvironment());
                                    continue;
                                }
                            } else { // Platform product is checked on the platform
                                Availability available = environments.get(platform.getName()).get(new License(subprocess));
                                if (available == null) {
                                    logger.warn("Product {} has dependency {} (OR) which has dependency {} (AND) ({}) which is not in DSLS", process, orproduct, subprocess, platform);
                                    continue;
                                }
                            }

                            sub.add(subprocess);
                        } // AND Dependency

                        if (removed == true) {
                            logger.error("Dependency {} (OR) of product {} is skipped because of wrong AND dependencies", orproduct, process);
                            continue;
                        }

                        Collections.sort(sub, nls);
                        rendering.put(orproduct, sub);
                    } // foreach product

                    // Each option becomes a dependencyOR whose platform, uid and availability come
                    // from the notification's environment when it is rich-client and from the
                    // named platform otherwise; for example platform P1 and a platform option ABC
                    // give uid P1:ABC.
                    for (Map.Entry<Product, List<Product>> entry : rendering.entrySet()) {
                        Product orproduct = entry.getKey();
                        List<Product> sub = entry.getValue();

                        NotificationRoleDependencyOR dependencyOR = new NotificationRoleDependencyOR();
                        dependencyOR.setId(orproduct.getName());
                        dependencyOR.setName(orproduct.getTitle());

                        Availability orAvailability = null;
                        if (orproduct.isRichClient() == true) {
                            dependencyOR.setPlatform(notification.getEnvironment());
                            dependencyOR.setUid(notification.getEnvironment() + ":" + orproduct.getName());
                            orAvailability = environments.get(notification.getEnvironment()).get(new License(orproduct.getName()));
                        } else {
                            dependencyOR.setPlatform(platform.getName());
                            dependencyOR.setUid(platform.getName() + ":" + orproduct.getName());
                            orAvailability = environments.get(platform.getName()).get(new License(orproduct));
                        }

                        dependencyOR.setTotal(orAvailability.getTotal());
                        dependencyOR.setFree(orAvailability.getFree());
                        dependencyOR.setExpire(utcFormat.format(DateUtil.remove(orAvailability.getDSLSLicense().getExpire(), utcOffset)));

                        prereq.getOr().add(dependencyOR);
                        // Each AND product of an option is added with its own AND products one
                        // level further down, using the same rich-client versus platform rule for
                        // environment, uid and availability.
                        for (Product subprod : sub) {
                            NotificationRoleDependencyElement subright = new NotificationRoleDependencyElement();
                            subright.setId(subprod.getName());
                            subright.setName(subprod.getTitle());

                            Availability subavaible = null;
                            if (subprod.isRichClient() == true) {
                                subright.setPlatform(notification.getEnvironment());
                                subright.setUid(notification.getEnvironment() + ":" + subprod.getName());
                                subavaible = environments.get(notification.getEnvironment()).get(new License(subprod.getName()));
                            } else {
                                subright.setPlatform(platform.getName());
                                subright.setUid(platform.getName() + ":" + subprod.getName());
                                subavaible = environments.get(platform.getName()).get(new License(subprod));
                            }

                            subright.setTotal(subavaible.getTotal());
                            subright.setFree(subavaible.getFree());
                            subright.setExpire(utcFormat.format(DateUtil.remove(subavaible.getDSLSLicense().getExpire(), utcOffset)));

                            dependencyOR.getPrereq().add(subright);

                            // The third level is best effort: names missing from products or
                            // without availability are left out instead of aborting.
                            for (String name : andDependencies(subprod)) {
                                Product subsubprocess = products.get(name);
                                if (subsubprocess == null) {
                                    logger.debug("Recursive product {} not found", name);
                                    continue;
                                }

                                NotificationRoleDependencyElement element = new NotificationRoleDependencyElement();
                                element.setId(subsubprocess.getName());
                                element.setName(subsubprocess.getTitle());

                                Availability available = null;
                                if (subsubprocess.isRichClient() == true) {
                                    element.setPlatform(notification.getEnvironment());
                                    element.setUid(notification.getEnvironment() + ":" + subsubprocess.getName());
                                    available = environments.get(notification.getEnvironment()).get(new License(subsubprocess.getName()));
                                } else {
                                    element.setPlatform(platform.getName());
                                    element.setUid(platform.getName() + ":" + subsubprocess.getName());
                                    available = environments.get(platform.getName()).get(new License(subsubprocess));
                                }
                                if (available == null) {
                                    continue;
                                }

                                element.setFree(available.getFree());
                                element.setTotal(available.getTotal());
                                element.setExpire(utcFormat.format(DateUtil.remove(available.getDSLSLicense().getExpire(), utcOffset)));
                                subright.getPrereq().add(element);
                            }
                        }
                    }
                } else { // Dependency AND
                    // The AND rendering is also used for a disjunction without options, so the
                    // type is and even when the list stays empty.
                    prereq.setType("and");

                    if (andDependencies(process).isEmpty() == false) {
                        prereq.setEmpty(false);

                        // Detected that a child product is not in DSLS so drop everything
                        List<Product> selection = new ArrayList<>();
                        // removed records that some AND dependency has no availability record on
                        // its environment; when it is set, the continue after the loop skips this
                        // notification entirely, so it is absent from the response although the
                        // counts computed earlier still include it.
                        boolean removed = false;
                        for (String name : andDependencies(process)) {
                            Product andDependency = products.get(name);
                            // A dependency name missing from the packaging map aborts the whole
                            // response, whereas a missing availability only skips this
                            // notification.
                            if (andDependency == null) {
                                logger.error("Product {} has dependency {} (AND) which is not found in database", process, name);
                                return RestResponse.abortSevere(matrix, catalog);
                            }

                            // Is it rich client ?
                            if (andDependency.isRichClient() == true) {
                                Availability available = environments.get(notification.getEnvironment()).get(new License(andDependency.getName()));
                                if (available == null) {
                                    logger.warn("Product {} has dependency {} ({}) (AND) which is not in DSLS", process, andDependency, notification.getEnvironment());
                                    removed = true;
                                    continue;
                                }
                            } else { // Platform product is checked on the platform
                                Availability available = environments.get(platform.getName()).get(new License(andDependency));
                                if (available == null) {
                                    logger.warn("Product {} has dependency {} ({}) (AND) which is not in DSLS", process, andDependency, platform.getName());
                                    removed = true;
                                    continue;
                                }
                            }

                            selection.add(andDependency);
                        }

                        if (removed == true) {
                            logger.error("Product {} is skipped because of wrong AND dependencies", process);
                            continue;
                        }

                        // Kept dependencies are sorted by localized title and each is written with
                        // availability from the notification's environment when rich-client or
                        // from the named platform otherwise, followed by its own AND products one
                        // level down.
                        Collections.sort(selection, nls);
                        for (Product andDependency : selection) {
                            NotificationRoleDependencyElement element = new NotificationRoleDependencyElement();
                            element.setId(andDependency.getName());
                            element.setName(andDependency.getTitle());

                            Availability andAvailability = null;
                            if (andDependency.isRichClient() == true) {
                                element.setPlatform(notification.getEnvironment());
                                element.setUid(notification.getEnvironment() + ":" + andDependency.getName());
                                andAvailability = environments.get(notification.getEnvironment()).get(new License(andDependency.getName()));
                            } else {
                                element.setPlatform(platform.getName());
                                element.setUid(platform.getName() + ":" + andDependency.getName());
                                andAvailability = environments.get(platform.getName()).get(new License(andDependency));
                            }

                            element.setTotal(andAvailability.getTotal());
                            element.setFree(andAvailability.getFree());
                            element.setExpire(utcFormat.format(DateUtil.remove(andAvailability.getDSLSLicense().getExpire(), utcOffset)));

                            prereq.getAnd().add(element);

                            // The second level is best effort: names missing from products or
                            // without availability are left out silently and do not set removed.
                            for (String name : andDependencies(andDependency)) {
                                Product subproduct = products.get(name);
                                if (subproduct == null) {
                                    logger.debug("Recursive product {} not found", name);
                                    continue;
                                }

                                NotificationRoleDependencyElement recursive = new NotificationRoleDependencyElement();
                                recursive.setId(subproduct.getName());
                                recursive.setName(subproduct.getTitle());

                                Availability subavailability = null;
                                if (subproduct.isRichClient() == true) {
                                    recursive.setPlatform(notification.getEnvironment());
                                    recursive.setUid(notification.getEnvironment() + ":" + subproduct.getName());
                                    subavailability = environments.get(notification.getEnvironment()).get(new License(subproduct.getName()));
                                } else {
                                    recursive.setPlatform(platform.getName());
                                    recursive.setUid(platform.getName() + ":" + subproduct.getName());
                                    subavailability = environments.get(platform.getName()).get(new License(subproduct));
                                }
                                if (subavailability == null) {
                                    continue;
                                }

                                recursive.setFree(subavailability.getFree());
                                recursive.setTotal(subavailability.getTotal());
                                recursive.setExpire(utcFormat.format(DateUtil.remove(subavailability.getDSLSLicense().getExpire(), utcOffset)));
                                element.getPrereq().add(recursive);
                            }
                        }
                    }
                }

                // Only entries that passed every check reach the list; an abort anywhere above
                // returns an error for the whole request instead of a partial list.
                notificationRoleList.getNotifications().add(notificationProcess);
            }

            // The read-write transaction opened at the start is committed before the list is
            // returned.
            matrix.commit();
            pcs.lap("commit").stop().log();
            return Response.ok(notificationRoleList).build();
        } catch (MatrixException | MQLException | DSLSException e) {
            logger.error("Exception in GET /notification/process", e);
            return RestResponse.abortSevere(matrix, catalog);
        }
    }

    /**
     * Changes a notification on behalf of an administrator of its environment. status=read marks a
     * NEW notification READ; status=accepted checks the licenses field against the product
     * prerequisites, grants the licenses on the WU and/or platform, then marks the notification
     * PROCESSED and ACCEPTED; status=refused marks it PROCESSED and REFUSED. Every success reply
     * carries the stored modified date and the acting administrator as manager, and the status
     * value is compared case-insensitively.
     */
    @Path("/process")
    @PUT
    @Produces({"application/ds-json", "application/xml"})
    public Response updateRequest(@Context HttpServletRequest request, @DefaultValue("") @FormParam("notification") String p_notification, @DefaultValue("") @FormParam("status") String p_status, @DefaultValue("") @FormParam("licenses") String p_licenses) throws MatrixException {

        Logger logger = LoggerFactory.getLogger(NotificationResource.class);

        PCS pcs = new PCS("PUT /notification/process").start();
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        Matrix matrix = new Matrix();
        try {
            matrix.setContext(authenticate(request));
        } catch (IOException ie) {
            logger.error("Authentication exception", ie);
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, matrix));

        // Offset and date format are computed once for the modified date returned by each success
        // branch.
        int utcOffset = RestUtil.getUTCOffset(request);
        DateFormat utcFormat = DateUtil.getDateFormat(request.getLocale());
        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("beginTransactionRW");

            Person user = new Person(matrix.getUser());
            if (matrix.existsAndFetch(user) == false) {
                logger.error("Unable to fetch user {}", user);
                return RestResponse.abortSevere(matrix, catalog);
            }

            // The notification parameter is the name generated by POST; the environment stored on
            // the record, not a request field, decides whose admin rights are checked.
            NotificationProduct notification = new NotificationProduct(p_notification);
            if (matrix.existsAndFetch(notification) == false) {
                logger.error("Unable to fetch notification role {}", notification);
                return RestResponse.abortSevere(matrix, catalog);
            }

            ComputingEnvironment existing = new ComputingEnvironment(notification.getEnvironment());
            if (matrix.existsAndFetch(existing) == false) {
                logger.error("Unable to fetch environment {}", existing);
                return RestResponse.abortSevere(matrix, catalog);
            }

            // Check that user has the right
            if (PersonUtil.isAdmin(matrix, user, existing) == false) {
                logger.error("Person {} is not admin on environment {}", user, existing);
                matrix.abortIfActive(); return RestResponse.forbidden();
            }

            // Only a NEW notification changes: its status becomes READ and the reader is recorded
            // as acceptee.
            if (p_status.equalsIgnoreCase("read") == true) {
                if (notification.getStatus().equals(Notification.Status.NEW) == true) {
                    // Update status to read if the notification is new
                    notification.setStatus(Notification.Status.READ);
                    notification.setAcceptee(user.getName());

                    matrix.update(notification);
                    // The refetch after update reloads the record, so the modified date returned
                    // below is the stored one rather than the value held before the update.
                    if (matrix.existsAndFetch(notification) == false) {
                        logger.error("Unable to fetch notification role {}", notification);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    matrix.commit();
                    pcs.lap("commit").stop().log();

                    NotificationUpdate update = new NotificationUpdate();
                    update.setCode(0);
                    update.setMessage(catalog.getMessage("success"));
                    update.setModified(utcFormat.format(DateUtil.remove(notification.getModified(), utcOffset)));

                    NotificationRolePerson m = new NotificationRolePerson();
                    update.setManager(m);

                    m.setId(user.getName());
                    m.setFirstname(user.getFirstName());
                    m.setLastname(user.getLastName());
                    m.setEmail(user.getEmailAddress());

                    return Response.ok(update).build();
                } else {
                    // An already read or processed notification is left unchanged, yet the reply
                    // still has code 0 and the current caller as manager, so repeating a read
                    // request does not fail.
                    logger.debug("Notification {} has already been read (status {})", notification, notification.getStatus());
                    matrix.commit();
                    pcs.lap("commit").stop().log();

                    NotificationUpdate update = new NotificationUpdate();
                    update.setCode(0);
                    update.setMessage(catalog.getMessage("success"));
                    update.setModified(utcFormat.format(DateUtil.remove(notification.getModified(), utcOffset)));

                    NotificationRolePerson m = new NotificationRolePerson();
                    update.setManager(m);

                    m.setId(user.getName());
                    m.setFirstname(user.getFirstName());
                    m.setLastname(user.getLastName());
                    m.setEmail(user.getEmailAddress());

                    return Response.ok(update).build();
                }
            } else if (p_status.equalsIgnoreCase("accepted") || p_status.equalsIgnoreCase("refused") == true) {
                // accept is true only for accepted and false for refused. A PROCESSED notification
                // cannot be decided again, while NEW and READ ones can.
                boolean accept = p_status.equalsIgnoreCase("accepted");

                if (notification.getStatus().equals(Notification.Status.PROCESSED) == true) {
                    logger.error("Notification {} has already been processed", notification);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // The requester is the creator stored by POST; grants and mails below target this
                // person, not the calling administrator.
                Person requester = new Person(notification.getCreator());
                if (matrix.existsAndFetch(requester) == false) {
                    logger.error("Unable to fetch user {}", requester);
                    return RestResponse.abortSevere(matrix, catalog);
                }

                // The product is fetched here; on acceptance it is later hydrated from the
                // packaging prerequisites, and on refusal it is used only for the mail.
                Product process = new Product(notification.getProduct());
                process.fetch(matrix);

                if (accept == true) { // ACCEPT

                    Map<String, Set<String>> licenses = new HashMap<>();
                    // licenses maps environment names to product names: LicenseUtil.parseLicenses
                    // reads the licenses field and each set is reduced with
                    // LicenseUtil.toTrigrams.
                    LicenseUtil.parseLicenses(p_licenses).forEach((env, set) -> licenses.put(env, LicenseUtil.toTrigrams(set)));

                    // At most two environments are accepted, and only one when the notification is
                    // on a platform; for example {W1, P1} passes for a WU notification but is
                    // rejected for a platform notification.
                    if (licenses.keySet().size() > 2) {
                        logger.error("Licenses input contains more that two environments {}", licenses.keySet());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    if (existing.isPlatform() == true && licenses.keySet().size() > 1) {
                        logger.error("Licenses input can only contain environment {}, contains {}", existing, licenses.keySet());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // User should be admin of all environments he is granting on
                    Map<String, ComputingEnvironment> admins = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, user);
                    // Missing admin rights on a target environment return 403, while a requester
                    // not granted on one returns a server error just below.
                    if (admins.keySet().containsAll(licenses.keySet()) == false) {
                        logger.debug("User {} must be admin on {} but is only admin on {}", user, licenses.keySet(), admins.keySet());
                        matrix.abortIfActive(); return RestResponse.forbidden();
                    }

                    // Requester should be granted on platform/wu he is having grants on
                    Map<String, ComputingEnvironment> environments = ComputingEnvironmentUtil.fetchGrantedEnvironments(matrix, requester);
                    // The requester must already be granted on every environment named in the
                    // licenses field; acceptance grants licenses but does not add environment
                    // membership.
                    if (environments.keySet().containsAll(licenses.keySet()) == false) {
                        logger.debug("User {} must be granted on {} but is only granted on {}", requester, licenses.keySet(), environments.keySet());
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // cache maps product names to packaging prerequisite products and process is
                    // hydrated from it; every name found in licenses must be in cache, otherwise
                    // the checks and grants below abort.
                    Map<String, Product> cache = byName(new PackagingServices().prerequisite());
                    process.hydrate(cache.get(process.getName()));
                    // For each product granted on a platform:
                    //      OR dependencies are only allowed on premise, then check that grants are consistent OR + AND
                    //      otherwise check that grants are consistent AND
                    // For each product granted on a wu:
                    //      if product has OR dependencies, check that grants are consistent OR + AND
                    //      otherwise check that grants are consistent AND

                    logger.debug("The following products need to be granted {}", Util.dumpMapSet(licenses, true));

                    // Check availability
                    Assignation products = ProductUtil.getProductsForEnvironment(matrix, licenses.keySet());
                    // Licenses already held on the target environments are loaded as an
                    // Assignation and availability is computed for those environments in one call;
                    // both are reused by the grant calls after the commit.
                    AvailabilityEnvironments availabilities = AvailabilityServices.availability(matrix, licenses.keySet(), products);

                    // Get wu/platform
                    ComputingEnvironment platform = null;
                    ComputingEnvironment wu = null;

                    // platform <-> product
                    // wu <-> product
                    if (existing.isPlatform() == false) {
                        // For a WU notification the WU is the notification's environment and any
                        // other key in licenses is taken as the platform, which must exist: keys
                        // {W1, P1} on WU W1 give platform P1, while {W1} alone leaves platform
                        // null. For a platform notification the platform is the notification's
                        // environment and wu stays null.
                        wu = existing;
                        for (String name : licenses.keySet()) {
                            if (wu.getName().equals(name) == false) {
                                platform = new ComputingEnvironment(name);
                                if (matrix.existsAndFetch(platform) == false) {
                                    logger.error("Unable to fetch platform {}", platform);
                                    return RestResponse.abortSevere(matrix, catalog);
                                }
                            }
                        }
                    } else {
                        platform = existing;
                    }

                    // Policy checker
                    if (existing.isPlatform() == true) { // Policy checker on platform

                        // On a platform notification only the products requested for that platform
                        // are checked, and a licenses field that lists nothing for it passes the
                        // policy check unchanged.
                        Set<String> products4wu = licenses.get(existing.getName());
                        if (products4wu != null) {
                            for (String name : products4wu) {
                                Product product = cache.get(name);
                                if (product == null) {
                                    logger.error("Unable to find product {}", name);
                                    return RestResponse.abortSevere(matrix, catalog);
                                }

                                // OR prerequisites on a platform product are accepted only on
                                // premise. There at least one OR option must be in the requested
                                // set and, for every requested option, all its AND products must
                                // be requested too: rich-client ones in the same set, platform
                                // ones in the platform set, which here is that same environment's
                                // set.
                                if (product.getPrereq().isDisjunction() == true) {
                                    if ((EnvPropertyUtil.isOnPremisse(matrix.getContext())) == true) {
                                        // For an OR dependency one dependency has to be grant and for the selected product all and dependencies have to be grant

                                        boolean ordependencyok = false;
                                        for (Map.Entry<String, Set<String>> dependencies : orDependency(product).entrySet()) {
                                            String requirement1 = dependencies.getKey();
                                            Set<String> requirement2 = dependencies.getValue();

                                            // Check the dependency exists
                                            Product ordep = cache.get(requirement1);
                                            if (ordep == null) {
                                                logger.error("Unable to find product {}", requirement1);
                                                return RestResponse.abortSevere(matrix, catalog);
                                            }

                                            // Example: product X with options A requiring B and D
                                            // requiring nothing; requesting {X, D} passes, {X, A}
                                            // fails for the missing B, and {X} fails because no
                                            // option is requested.
                                            if (products4wu.contains(requirement1) == true) {
                                                ordependencyok = true;

                                                // Look for all AND of this dependency
                                                for (String name2 : requirement2) {
                                                    Product subprod = cache.get(name2);
                                                    if (subprod == null) {
                                                        logger.error("Unable to find product {}", name2);
                                                        return RestResponse.abortSevere(matrix, catalog);
                                                    }

                                                    if (subprod.isRichClient() == true) {
                                                        if (products4wu.contains(name2) == false) { // Rich client product must be granted too
                                                            logger.error("Should grant on environment {} product {} (AND dep of {} which is OR dep of {}) but only grants {}", wu, subprod, requirement1, product, products4wu);
                                                            return RestResponse.abortSevere(matrix, catalog);
                                                        }
                                                    } else { // Platform product must be granted on the platform
                                                        if (platform == null) {
                                                            logger.error("Should grant on platform product {} (AND dep of {} which is OR dep of {}) but grants nothing", subprod, requirement1, product);
                                                            return RestResponse.abortSevere(matrix, catalog);
                                                        }

                                                        Set<String> plat = licenses.get(platform.getName());
                                                        if (plat == null) {
                                                            logger.error("Should grant on platform {} product {} (AND dep of {} which is OR dep of {}) but grants nothing", platform, subprod, requirement1, product);
                                                            return RestResponse.abortSevere(matrix, catalog);
                                                        }

                                                        if (plat.contains(name2) == false) {
                                                            logger.error("Should grant on platform {} product {} (AND dep of {} which is OR dep of {}) but only grants {}", platform, subprod, requirement1, product, plat);
                                                            return RestResponse.abortSevere(matrix, catalog);
                                                        }
                                                    }
                                                } // check depdencies are there
                                            } // OR dependency there
                                        } // Foreach dependency

                                        if (ordependencyok == false) {
                                            logger.error("Should grant on environment {} at least one OR dep of product {} but only grants {}", wu, product, products4wu);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }

                                    } else {
                                        // An OR dependency can not be declared on a PlatForm
                                        logger.error("Platform product {} should NOT have OR dependency", product);
                                        return RestResponse.abortSevere(matrix, catalog);
                                    }
                                } else { // No OR dependency
                                    // Without OR prerequisites every AND product must be requested
                                    // in the same set, whether it is rich-client or a platform
                                    // product.
                                    if (andDependencies(product).isEmpty() == false) { // AND dependencies
                                        if (products4wu.containsAll(andDependencies(product)) == false) {
                                            logger.error("Should grant on environment {} products {} but only grants {}", existing, andDependencies(product), products4wu);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }
                                    } else { // No AND dependencies
                                        logger.debug("Product {} has no dependencies", product);
                                    }
                                }
                            }
                        }

                    } else if (wu != null) { // Policy checker on wu

                        // For a WU notification each product requested on the WU is checked; OR
                        // prerequisites are allowed here regardless of premise, and AND products
                        // are split by kind: rich-client ones must be requested on the WU,
                        // platform ones on the platform entry.
                        Set<String> products4wu = licenses.get(wu.getName());
                        for (String name : products4wu) {
                            Product product = cache.get(name);
                            if (product == null) {
                                logger.error("Unable to find product {}", name);
                                return RestResponse.abortSevere(matrix, catalog);
                            }

                            if (product.getPrereq().isDisjunction() == true) { // OR dependencies
                                // For an OR dependency one dependency has to be grant and all AND dependencies of the selected product
                                boolean ordependencyok = false;
                                for (Map.Entry<String, Set<String>> dependencies : orDependency(product).entrySet()) {
                                    String requirement1 = dependencies.getKey();
                                    Set<String> requirement2 = dependencies.getValue();

                                    // Check the dependency exists
                                    Product ordep = cache.get(requirement1);
                                    if (ordep == null) {
                                        logger.error("Unable to find product {}", requirement1);
                                        return RestResponse.abortSevere(matrix, catalog);
                                    }

                                    if (products4wu.contains(requirement1) == true) {
                                        ordependencyok = true;

                                        // Look for all AND of this dependency
                                        for (String name2 : requirement2) {
                                            Product subprod = cache.get(name2);
                                            if (subprod == null) {
                                                logger.error("Unable to find product {}", name2);
                                                return RestResponse.abortSevere(matrix, catalog);
                                            }

                                            if (subprod.isRichClient() == true) {
                                                if (products4wu.contains(name2) == false) { // Rich client product must be granted on the wu
                                                    logger.error("Should grant on environment {} product {} (AND dep of {} which is OR dep of {}) but only grants {}", wu, subprod, requirement1, product, products4wu);
                                                    return RestResponse.abortSevere(matrix, catalog);
                                                }
                                            } else { // Platform product must be granted on the platform
                                                if (platform == null) {
                                                    logger.error("Should grant on platform product {} (AND dep of {} which is OR dep of {}) but grants nothing", subprod, requirement1, product);
                                                    return RestResponse.abortSevere(matrix, catalog);
                                                }

                                                Set<String> plat = licenses.get(platform.getName());
                                                if (plat == null) {
                                                    logger.error("Should grant on platform {} product {} (AND dep of {} which is OR dep of {}) but grants nothing", platform, subprod, requirement1, product);
                                                    return RestResponse.abortSevere(matrix, catalog);
                                                }

                                                if (plat.contains(name2) == false) {
                                                    logger.error("Should grant on platform {} product {} (AND dep of {} which is OR dep of {}) but only grants {}", platform, subprod, requirement1, product, plat);
                                                    return RestResponse.abortSevere(matrix, catalog);
                                                }
                                            }
                                        }
                                    }
                                }

                                // ordependencyok stays false when none of the product's OR options
                                // is in the WU set, including a disjunction whose option map is
                                // empty.
                                if (ordependencyok == false) {
                                    logger.error("Should grant on environment {} at least one OR dep of product {} but only grants {}", wu, product, products4wu);
                                    return RestResponse.abortSevere(matrix, catalog);
                                }
                            } else { // AND dependencies
                                // Example: WU W1 and product X with AND products R (rich client)
                                // and P (platform): licenses {W1: {X, R}, P1: {P}} passes, while
                                // {W1: {X, R}} fails because no platform was given.
                                for (String name2 : andDependencies(product)) {
                                    Product subprod = cache.get(name2);
                                    if (subprod == null) {
                                        logger.error("Unable to find product {}", name2);
                                        return RestResponse.abortSevere(matrix, catalog);
                                    }

                                    if (subprod.isRichClient() == true) {
                                        if (products4wu.contains(name2) == false) { // Rich client product must be granted on the wu
                                            logger.error("Should grant on environment {} product {} (AND dep of {}) but only grants {}", wu, subprod, product, products4wu);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }
                                    } else { // Platform product must be granted on the platform
                                        if (platform == null) {
                                            logger.error("Should grant on platform product {} (AND dep of {}) but grants nothing", subprod, product);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }

                                        Set<String> plat = licenses.get(platform.getName());
                                        if (plat == null) {
                                            logger.error("Should grant on platform {} product {} (AND dep of {}) but grants nothing", platform, subprod, product);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }

                                        if (plat.contains(name2) == false) {
                                            logger.error("Should grant on platform {} product {} (AND dep of {}) but only grants {}", platform, subprod, product, plat);
                                            return RestResponse.abortSevere(matrix, catalog);
                                        }
                                    }
                                }
                            }
                        } // for products
                    } // After policy checker

                    // The checking transaction is committed before any grant; from here until the
                    // next beginTransactionReadWrite, failures return RestResponse.returnSevere,
                    // which is not given the Matrix.
                    if (matrix.commitWithCheck() == false) {
                        logger.error("Impossible to commit transaction on accept role request");
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // WU grants turn each requested name into a License from the cached Product
                    // and pass the requester's existing licenses on the WU, that WU's availability
                    // and its cross-company flag to LicensesServices.grantProcessesOnWU; each
                    // per-license status must have code 0 or 1.
                    if (wu != null) {
                        Set<License> workunitProducts = new HashSet<>();
                        Set<String> workunitGrants = licenses.get(wu.getName());
                        for (String name : workunitGrants) {
                            Product prod = cache.get(name);
                            if (prod == null) {
                                logger.error("Unable to find product {}", name);
                                return RestResponse.returnSevere(catalog);
                            }
                            workunitProducts.add(new License(prod));
                        }

                        Set<License> existingProducts = products.getLicenses(requester.getName(), wu.getName());
                        Map<License, LicensesServices.LicensesGrantStatus> wuGrants = LicensesServices.grantProcessesOnWU(matrix, requester, wu, workunitProducts, existingProducts, availabilities.get(wu.getName()), wu.isCrossCompany()).getStatus();

                        for (Map.Entry<License, LicensesServices.LicensesGrantStatus> entry : wuGrants.entrySet()) {
                            License nls = entry.getKey();
                            LicensesServices.LicensesGrantStatus status = entry.getValue();

                            if (status.code != 0 && status.code != 1) { // Neither granted nor already granted, something is wrong
                                logger.error("Unable to grant license {} on {}", nls, wu);
                                return RestResponse.returnSevere(catalog);
                            }
                        }
                    }

                    // Platform grants run after the WU grants and go through
                    // LicensesServices.grantProcessesOnPlatform with a one-element person list, so
                    // the result map is read back by the requester's name; each per-license status
                    // must again have code 0 or 1.
                    if (platform != null) {
                        Set<License> platformProducts = new HashSet<>();
                        Set<String> platformGrants = licenses.get(platform.getName());
                        for (String name : platformGrants) {
                            Product prod = cache.get(name);
                            if (prod == null) {
                                logger.error("Unable to find product {}", name);
                                return RestResponse.returnSevere(catalog);
                            }
                            platformProducts.add(new License(prod));
                        }

                        List<Person> userPerson = new ArrayList<>();
                        userPerson.add(requester);
                        Map<String, UserStatus> platformGrantsSoftBSH = LicensesServices.grantProcessesOnPlatform(matrix, userPerson, platform, platformProducts, products, availabilities.get(platform.getName()));

                        Map<License, LicensesServices.LicensesGrantStatus> platformGrantsSoftBSHStatus4p = platformGrantsSoftBSH.get(requester.getName()).getStatus();
                        for (Map.Entry<License, LicensesServices.LicensesGrantStatus> entry : platformGrantsSoftBSHStatus4p.entrySet()) {
                            License nls = entry.getKey();
                            LicensesServices.LicensesGrantStatus status = entry.getValue();

                            if (status.code != 0 && status.code != 1) { // Neither granted nor already granted, something is wrong
                                logger.error("Unable to grant license {} on {}", nls, platform);
                                return RestResponse.returnSevere(catalog);
                            }
                        }
                    }

                    // A new read-write transaction records the decision after the grants; if a
                    // grant check fails first, the notification keeps its previous status and can
                    // be accepted again.
                    matrix.beginTransactionReadWrite();
                    // Set role to accepted
                    notification.setStatus(Notification.Status.PROCESSED);
                    notification.setAcceptance(Notification.Acceptance.ACCEPTED);
                    notification.setAcceptee(user.getName());

                    matrix.update(notification);
                    if (matrix.existsAndFetch(notification) == false) {
                        logger.error("Unable to fetch notification role {}", notification);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // Send mail to the requester
                    {
                        // The acceptance mail is prepared and sent inside this transaction, before
                        // the commit below; a MessagingException is only logged, so the
                        // notification is still marked accepted.
                        try {
                            MailSender mailSender = new MailSender(matrix);
                            MailRequestProcessAccept mail = new MailRequestProcessAccept(new InternetAddress(requester.getEmailAddress()), Locale.ENGLISH, requester, "", user, existing, process, EnvPropertyUtil.getIFWEURL(matrix.getContext()));
                            mailSender.prepare(mail);
                            mailSender.sendNonBlocking();
                        } catch (MessagingException e) {
                            logger.error("Impossible to prepare request process accept mail to {} ({})", requester, requester.getEmailAddress());
                            logger.error("Impossible to prepare mail", e);
                        }
                    }
                    pcs.lap("mail");

                    // This commit stores the PROCESSED/ACCEPTED state; the reply then reports the
                    // modified date refetched inside this transaction.
                    matrix.commit();
                    pcs.lap("commit").stop().log();

                    NotificationUpdate update = new NotificationUpdate();
                    update.setCode(0);
                    update.setMessage(catalog.getMessage("user.request.role.accept"));
                    update.setModified(utcFormat.format(DateUtil.remove(notification.getModified(), utcOffset)));

                    NotificationRolePerson m = new NotificationRolePerson();
                    update.setManager(m);

                    m.setId(user.getName());
                    m.setFirstname(user.getFirstName());
                    m.setLastname(user.getLastName());
                    m.setEmail(user.getEmailAddress());

                    return Response.ok(update).build();
                } else { // Refuse

                    // Set role to refused
                    notification.setStatus(Notification.Status.PROCESSED);
                    // Refusal grants nothing and never reads the licenses field: the notification
                    // is marked PROCESSED and REFUSED with the caller as acceptee and refetched
                    // for its modified date.
                    notification.setAcceptance(Notification.Acceptance.REFUSED);
                    notification.setAcceptee(user.getName());

                    matrix.update(notification);
                    if (matrix.existsAndFetch(notification) == false) {
                        logger.error("Unable to fetch notification role {}", notification);
                        return RestResponse.abortSevere(matrix, catalog);
                    }

                    // Check whether the requester is granted on the environment
                    PersonServices.refreshCompassID(matrix, new Person(notification.getCreator()));
                    // refreshCompassID runs for the creator first, then isGranted decides whether
                    // the requester is told; a requester with no grant on the notification's
                    // environment gets no refusal mail.
                    boolean granted = PersonUtil.isGranted(matrix, requester, existing);

                    // Here the commit comes before the mail, so a mail problem cannot affect the
                    // stored refusal.
                    matrix.commit();
                    pcs.lap("commit");

                    if (granted == true) {
                        // Send email to notify the request has been denied
                        try {
                            MailSender mailSender = new MailSender(matrix);
                            MailRequestProcessDeny mail = new MailRequestProcessDeny(new InternetAddress(requester.getEmailAddress()), Locale.ENGLISH, requester, "", user, existing, process);
                            mailSender.prepare(mail);
                            mailSender.sendNonBlocking();
                        } catch (MessagingException e) {
                            logger.error("Impossible to prepare request process denied mail to {} ({})", requester, requester.getEmailAddress());
                            logger.error("Impossible to prepare mail", e);
                        }

                        pcs.lap("mail");
                    }

                    pcs.lap("done").stop().log();

                    NotificationUpdate update = new NotificationUpdate();
                    update.setCode(0);
                    update.setMessage(catalog.getMessage("user.request.role.refuse"));
                    update.setModified(utcFormat.format(DateUtil.remove(notification.getModified(), utcOffset)));

                    NotificationRolePerson m = new NotificationRolePerson();
                    update.setManager(m);

                    m.setId(user.getName());
                    m.setFirstname(user.getFirstName());
                    m.setLastname(user.getLastName());
                    m.setEmail(user.getEmailAddress());

                    return Response.ok(update).build();
                }
            } else {
                // Any status other than read, accepted or refused, including an empty one, aborts
                // without changing the notification.
                return RestResponse.abortSevere(matrix, catalog);
            }
        } catch (Exception e) {
            // This handler catches every Exception, so unchecked failures also end in abortSevere
            // instead of escaping the method.
            logger.error("Exception in PUT /notification/process", e);
            return RestResponse.abortSevere(matrix, catalog);
        }
    }

    // The old Product API listed AND dependencies by name, and OR options by name each with its
    // own AND list; both are read here from the current prerequisite tree (Product.getPrereq()).
    private static Set<String> andDependencies(Product product) {
        // A conjunction prerequisite yields the names of its children through ProductUtil.toNames,
        // so AND(B, C) gives {B, C}; any other prerequisite, a disjunction included, yields a new
        // empty set, which lets callers iterate or call isEmpty without null checks.
        return product.getPrereq().isConjunction() ? ProductUtil.toNames(product.getPrereq().get()) : new HashSet<>();
    }

    /**
     * Builds a new map from each OR option's name to that option's own AND names, so OR(A
     * requiring B, D requiring nothing) gives {A: {B}, D: {}}; a prerequisite that is not a
     * disjunction gives an empty map. Nothing is cached, so each call walks the prerequisite tree
     * again.
     */
    private static Map<String, Set<String>> orDependency(Product product) {
        Map<String, Set<String>> or = new HashMap<>();
        if (product.getPrereq().isDisjunction()) {
            product.getPrereq().get().forEach(option -> or.put(option.getName(), andDependencies(option)));
        }
        return or;
    }

    // The packaging prerequisites by product name.
    private static Map<String, Product> byName(Map<Product, Product> packaging) {
        // The packaging map's keys are ignored and its values are indexed by name; if two values
        // share a name, the one iterated last wins.
        Map<String, Product> products = new HashMap<>();
        packaging.values().forEach(product -> products.put(product.getName(), product));
        return products;
    }
}
