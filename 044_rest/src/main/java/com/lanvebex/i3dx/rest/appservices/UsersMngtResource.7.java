package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosProduct;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseStartup;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.InvitationServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.mail.MailThread;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.NotificationServices;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;
import com.lanvebex.i3dx.appsservices.util.StartupLog;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.Startup;
import com.lanvebex.i3dx.rest.appsmngttypes.StartupRoles;
import com.lanvebex.i3dx.rest.appsmngttypes.StartupRolesEntry;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class UsersMngtResource extends RestService
{
    private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

    @GET
    @Path("/startup")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response startup(
        @Context final HttpServletRequest request,
        @DefaultValue("") @QueryParam("platform") final String platform,
        @QueryParam("roles") final boolean displayroles,
        @DefaultValue("FALSE") @QueryParam("PMP") final String publicMarketplace,
        @DefaultValue("false") @QueryParam("cors") final boolean cors,
        @DefaultValue("") @HeaderParam("Last-Modified") final String lastModified)
        throws MatrixException
    {
        final long beginTime = System.nanoTime();
        final boolean pmpPushPlatform = ("true".equalsIgnoreCase(publicMarketplace)) ? true : false;

        final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        final AuditLog log = new AuditLog(request, platform);
        log.addInput("platform", platform);
        log.addInput("roles", "" + displayroles);

        final StartupLog startupLog = new StartupLog();

        final PCS pcs = new PCS("startup");

        final Map<String, Object> casInfos = RestCASUtil.getUserInfos(request);

        pcs.lap("passport");
        log.addCasInfo(casInfos);

        String managerName = null;
        Matrix factory = null;
        matrix.db.Context _context = null;
        try
        {
            _context = getAuthenticatedContext(request, false);
            log.setContext(_context);
            factory = new Matrix(_context);
            managerName = factory.getUser();
            logger.debug("managerName = {}", managerName);
        } catch (final Exception e)
        {
            logger.debug("Exception for getAuthenticatedContext {}", e.getMessage());

            factory = new Matrix();
            factory.authenticateAsDBAdmin();

            managerName = PassportServices.getPassportId(factory, casInfos);
            logger.debug("managerName = {}", managerName);
        }
        pcs.lap("authenticate");

        try
        {
            logger.info(RestUtil.dump(request, factory));

            factory.beginTransactionReadWrite();

            // The startup cache key is per user. Its RFC 1123 timestamp drives conditional
            // responses and is created on first use.
            final CacheManagerRepository cacheRepo = FactoryRepository.getInstance()
                    .getCacheManagerRepository(factory);
            final CacheManager cache = cacheRepo
                    .getCacheManager("last-modified-startup-" + managerName);

            if (!factory.existsAndFetch(cache))
            {
                cache.setValue(DateUtil.getRFC1123DateFormat().format(new Date()));
                cacheRepo.create(cache);
            }

            factory.commitWithCheck();

            // RFC 1123 has second precision, so the client header matches only when it equals the
            // stored value to the second.
            final Date lastModifiedDate = DateUtil.getRFC1123DateFormat().parse(cache.getValue());

            if (!lastModified.isEmpty())
            {
                try
                {
                    final Date clientLastModified = DateUtil.getRFC1123DateFormat()
                            .parse(lastModified);
                    if (clientLastModified.equals(lastModifiedDate))
                    {
                        // With cors, 204 is returned instead of 304 for an unchanged resource.
                        return (cors) ? Response.status(Response.Status.NO_CONTENT).build()
                                : Response.status(Response.Status.NOT_MODIFIED).build();
                    }
                } catch (final ParseException e)
                {
                    logger.warn("Cannot parse client Last-Modified header, ignore value", e);
                }
            }

            final boolean cloud = EnvPropertyUtil.isCloud(factory.getContext());

            final Startup startup = new Startup();

            startup.setSuccess(true);
            startup.setCode(0);
            startup.setAdmin(false);
            startup.setPending(false);
            startup.setKo(false);
            // coachmark shown unless the user opted out
            startup.setShowCoachmark(true);

            Person person = BusinessObjectFactory.getInstance().getPerson(managerName);
            logger.debug("Connected user is {}", person.getName());

            // On cloud an unknown user name is final. On premise the person is looked up again by
            // the passport email before giving up.
            if (!factory.existsAndFetch(person))
            {
                if (cloud)
                {
                    logger.debug("The user {} does not exists", managerName);
                    log.addInput("message", "invitation.not.invited");
                    log.saveLog(AuditEventType.LOGIN, false);
                    final String message = nls.getMessage("invitation.not.invited");

                    startupLog.saveLog(managerName, "ko", message);
                    return RestResponse.warningMessage(message);
                }
                else
                {
                    person = PersonUtil.fetchByEmailLegacy(factory,
                            PersonServices.getEmailFromPassportWithGoodCase(factory, casInfos));
                    if (person == null)
                    {
                        logger.debug("The user {} does not exists", managerName);
                        log.addInput("message", "invitation.not.invited");
                        log.saveLog(AuditEventType.LOGIN, false);
                        final String message = nls.getMessage("invitation.not.invited");

                        startupLog.saveLog(managerName, "ko", message);
                        return RestResponse.warningMessage(message);
                    }
                }
            }
            pcs.lap("fetch-user");

            String dnsa = AffinityUtil.fetch(factory, person).getAffinity("dnsa");
            logger.debug("dnsa: {}", dnsa);
            pcs.lap("fetch-dnsa");

            if (!dnsa.isEmpty())
            {
                // The dnsa affinity hides the coachmark when it equals "true", ignoring case. An
                // empty value keeps the default of showing it.
                startup.setShowCoachmark(!dnsa.equalsIgnoreCase("true"));
            }

            // expired roles to auto remove, by tenant then by environment
            final Map<String, Map<String, Set<License>>> licensesToRemove = new HashMap<>();

            boolean success = false;
            if (!platform.isEmpty())
            {
                factory.beginTransactionReadWrite();
                final ComputingEnvironment environment = new ComputingEnvironment(platform);
                factory.fetch(environment);
                pcs.lap("fetch-CE");

                // Collecting relation attributes
                final List<String> hasMembersAttributes = new ArrayList<String>();
                hasMembersAttributes.add("CEnv User Role");
                hasMembersAttributes.add("CEnv Cookies Acceptance Date");
                hasMembersAttributes.add("CEnv User Visibility");
                hasMembersAttributes.add("CEnv DP Acceptance");
                hasMembersAttributes.add("CEnv User State");
                hasMembersAttributes.add("User Casual");
                hasMembersAttributes.add("CEnv TOS Acceptance");
                hasMembersAttributes.add("CEnv Cookies Acceptance");

                // Collecting environment attributes
                final List<String> attributes = new ArrayList<String>();
                attributes.add("Cookies Message");
                attributes.add("Cookies Language");
                attributes.add("Cookies Validity");
                attributes.add("Privacy Language");
                attributes.add("Cookies Notify");
                attributes.add("Privacy Message");
                attributes.add("Environment TOS");
                attributes.add("Footer Display");
                attributes.add("Environment Type");
                attributes.add("Environment DP");
                attributes.add("Legal Infos");
                attributes.add("Environment Cookies");
                attributes.add("Environment Name");
                attributes.add("AUTO_REMOVE_EXPIRED_ROLE");
                attributes.add("Linked Environment");

                final List<HasMembers> allHasMembers = PersonUtil.getHasMembersRelations(factory, person,
                        hasMembersAttributes, attributes);
                pcs.lap("fetch-relationsNEW");

                // pending PMP platforms to consume
                final Set<ComputingEnvironment> allPendingEnvironment = new HashSet<ComputingEnvironment>();

                HasMembers hasMember = null;
                for (final HasMembers hasMembers : allHasMembers)
                {
                    // On a non-public platform the scan stops at the matching relation. Pending
                    // PMP platforms are then collected only from the relations before it.
                    if (hasMembers.getComputingEnvironment().getName().equals(environment.getName()))
                    {
                        hasMember = hasMembers;
                        // on a public platform keep scanning to collect pending PMP platforms
                        if (!ComputingEnvironmentUtil.isPublic(environment))
                        {
                            break;
                        }
                    }
                    if (hasMembers.isPending() && BusinessMngtServices
                            .isPMPPushedPlatform(factory, hasMembers.getComputingEnvironment().getName()))
                    {
                        allPendingEnvironment.add(hasMembers.getComputingEnvironment());
                    }
                }

                if (hasMember == null)
                {
                    // no relation on this platform: only a pending replacement can grant access
                    final Invitation invitation = InvitationUtil.fetchNonConsumedForUser(factory, person, environment, true);
                    if (invitation != null && !invitation.isConsumed()
                            && invitation.getInvitationType().equals(Invitation.InvitationType.REPLACEMENT))
                    {
                        logger.debug("Consume replacement {} for user {}", invitation.getInvitationID(), person.getName());
                        // Consumption code 0 is success, 1 is another pending push, and any other
                        // value is a failure. The request goes on in every case, with no relation.
                        final int consumption = PlatformServices.consumeReplacement(factory, invitation, casInfos);
                        if (consumption == 0)
                        {
                            logger.debug("Replacement consumption success for {}", managerName);
                            success = true;
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                        }
                        else
                        {
                            logger.error("Replacement consumption failed for {}", managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                    }
                    else
                    {
                        factory.abort();
                        log.addInput("message", "user.noaccess.platform");
                        log.saveLog(AuditEventType.LOGIN, false);

                        final int errorCode = 4;
                        startupLog.saveLog(person.getName(), "ko",
                                "code " + errorCode + " : user.noaccess.platform");
                        return RestResponse.returnError(errorCode, nls, "user.noaccess.platform", person.getLogin(factory));
                    }
                }
                else
                {
                    DSLSInfosUserEnvironments environments = new DSLSInfosUserEnvironments(person.getName());
                    DSLSInfosEnvironments environmentslicenses = new DSLSInfosEnvironments();

                    // A relation that is not granted returns error code 5. A missing relation
                    // without a usable replacement returns error code 4.
                    if (hasMember.isGranted()) // no connection or consumption without a granted relation
                    {
                        if (hasMember.isAdmin())
                        {
                            startup.setAdmin(true);
                        }

                        if (hasMember.isPending())
                        {
                            final Map<String, Object> notification = new HashMap<String, Object>();
                            InvitationServices.consumeInvitation(factory, person, platform, casInfos, log, notification, nls,
                                    environments, environmentslicenses);

                            logger.debug("Consumption for platform {} debug : {}", platform, notification);
                            if (notification.containsKey("error"))
                            {
                                final String errorMessage = (String) notification.get("error");
                                startupLog.saveLog(person.getName(), "ko", errorMessage);
                                return RestResponse.warningMessage(errorMessage);
                            }
                            else
                            {
                                if (notification.containsKey("pending"))
                                {
                                    startup.setPending((Boolean) notification.get("pending"));
                                }
                                else if (notification.containsKey("consumption") &&
                                        (((Integer) notification.get("consumption") == 0) ||
                                                ((Integer) notification.get("consumption") == 5)))
                                {
                                    person = BusinessObjectFactory.getInstance().getPerson(managerName);
                                }

                            }
                        }

                        // consume pending PMP platforms
                        for (final ComputingEnvironment pmpPlatform : allPendingEnvironment)
                        {
                            final Map<String, Object> notification = new HashMap<String, Object>();
                            InvitationServices.consumeInvitation(factory, person, pmpPlatform.getName(), casInfos, log,
                                    notification, nls, environments, environmentslicenses);

                            logger.debug("Consumption for PMP {} debug : {}", pmpPlatform.getName(), notification);
                            // A failed PMP consumption is only logged and does not stop startup.
                            if (notification.containsKey("error"))
                            {
                                logger.error("PMP {} consumption failed", pmpPlatform.getName());
                            }
                        }

                        final UserRole userrole = FactoryRepository.getInstance().getUserRoleRepository(factory)
                                .getUserRole(ProductUtil.firstPlatformLicense(), person.getName(),
                                        hasMember.getComputingEnvironment().getName());

                        if (FactoryRepository.getInstance().getUserRoleRepository(factory).exists(userrole))
                        {
                            FactoryRepository.getInstance().getUserRoleRepository(factory).fetch(userrole);
                            // The same legal rule applies as in the platform-less branch: a
                            // licensed or connected role, or no role record at all.
                            if (userrole.isLicensed() || (!userrole.isLicensed() && userrole.isConnected()))
                            {
                                startupProcessLegal(startup, environment, hasMember, request.getLocale());
                            }
                        }
                        else
                        {
                            startupProcessLegal(startup, environment, hasMember, request.getLocale());
                        }

                        if (cloud)
                        {
                            Map<String, ComputingEnvironment> platforms = new HashMap<String, ComputingEnvironment>();
                            platforms.put(environment.getName(), environment);

                            startupServicesCloud(startup, factory, platforms, person.getName());
                        }
                        else
                        {
                            startupServicesOnPremise(startup, factory, request);
                        }

                        if (displayroles)
                        {
                            // The linked environment, when set, is used alongside the requested
                            // one for products, licenses and DSLS lookups. Otherwise both are the
                            // same environment.
                            final ComputingEnvironment wucepf =
                                    (environment.getLinkedEnvironment() != null && !environment.getLinkedEnvironment().isEmpty()) ?
                                            new ComputingEnvironment(environment.getLinkedEnvironment()) :
                                            environment;

                            if (cloud)
                            {
                                factory.fetch(wucepf);
                            }

                            final Assignation assignation = UserRoleUtil.getUserProducts(factory, person.getName(),
                                    new HashSet<String>(Arrays.asList(environment.getName(), wucepf.getName())));
                            final Set<License> licenses = Stream.concat(
                                    assignation.getLicenses(person.getName(), environment.getName()).stream(),
                                    assignation.getLicenses(person.getName(), wucepf.getName()).stream()).collect(Collectors.toSet());

                            final Map<ComputingEnvironment, Set<Product>> wucepfsproducts = new PackagingServices()
                                    .prerequisite(
                                            factory, Arrays.asList(environment, wucepf));
                            pcs.lap("fetch-product");
                            LicenseUtil.hydrate(licenses, wucepfsproducts);
                            final Set<License> licensesHydrated = LicenseUtil.hydrated(licenses);
                            pcs.lap("hydrate-product-license");

                            String operatorRole = AffinityUtil.fetch(factory, person).getAffinity("default_role");
                            pcs.lap("fetch-DefaultRole");

                            // A stored default role of CSV is treated as IFW.
                            if (operatorRole.equals("CSV"))
                            {
                                operatorRole = "IFW";
                            }
                            final StartupRoles startupRoles = new StartupRoles();
                            startup.getRoles().add(startupRoles);
                            startupRoles.setPlatform(environment.getName());

                            final List<StartupRolesEntry> entries = new ArrayList<StartupRolesEntry>();
                            boolean defaultFound = false;
                            if (startup.getDefaultRole() == null || startup.getDefaultRole().isEmpty())
                            {
                                startup.setDefaultRole(ProductUtil.firstPlatformLicense());
                            }

                            // DSLS data is fetched only if consumption did not already fill it for
                            // this environment.
                            if (environments.get(environment.getName()).map().isEmpty())
                            {
                                environments = DSLSApi.user(factory,
                                        new HashSet<String>(
                                                Arrays.asList(environment.getName(),
                                                        wucepf.getName())),
                                        person.getLogin(factory));
                            }
                            pcs.lap("DSLSApi-user");

                            if (environmentslicenses.get(environment).map().isEmpty())
                            {
                                environmentslicenses = DSLSApi.environment(factory,
                                        new HashSet<String>(
                                                Arrays.asList(environment.getName(),
                                                        wucepf.getName())));
                            }
                            pcs.lap("DSLSApi-environment");

                            // autogranting licenses to a user
                            final Map<String, Set<License>> licenseFromAutoGrant = new HashMap<>();

                            if (cloud)
                            {
                                final DSLSInfosEnvironments dslsEnv = environmentslicenses;
                                final Set<String> myProductsTrg = licensesHydrated.stream()
                                        .map(License::getTrigram)
                                        .collect(Collectors.toSet());

                                try
                                {
                                    logger.debug("Check auto-grant for platform {}/{}",
                                            environment.getName(), wucepf.getName());
                                    final Map<String, ComputingEnvironment> instanceOfWuFromO =
                                            ComputingEnvironmentUtil
                                                    .instanceOFSCESeveralsEnv(
                                                            factory, (Set<String>) new HashSet<String>(
                                                                    Arrays.asList(environment.getName(),
                                                                            wucepf.getName())));

                                    if (instanceOfWuFromO != null)
                                    {
                                        final Supplier<Stream<Map<String, DSLSInfosProduct>>> supplier =
                                                () -> instanceOfWuFromO
                                                        .values()
                                                        .stream()
                                                        .map(dslsEnv::get)
                                                        .map(DSLSInfosEnvironment::map);

                                        // Auto-grant applies only when no DSLS product on either
                                        // tenant has a total above 1.
                                        final boolean withoutUnicity = supplier.get()
                                                .flatMap(map -> map.values()
                                                        .stream())
                                                .filter(dslsLic -> dslsLic.getTotal() > 1)
                                                .findAny()
                                                .isPresent();

                                        // every DSLS license of both tenants is unique
                                        if (!withoutUnicity)
                                        {
                                            logger.info(
                                                    "DSLS for tenant {} contains only unique licenses",
                                                    environment.getName());

                                            final UserRepository userrep =
                                                    new UserRepository(factory.getContext());
                                            final int counterOf = userrep
                                                    .countOn(platform);
                                            // only for a user alone on the tenant
                                            if (counterOf == 1)
                                            {
                                                logger.info("User {} is unique on tenant {} and own : {}",
                                                        person.getName(), environment.getName(),
                                                        myProductsTrg);

                                                // grant every tenant license the user does not own yet

                                                final Map<String, Set<License>> toBeAdded =
                                                        new HashMap<>();
                                                final Map<String, String> instances =
                                                        new HashMap<>();
                                                instances.put(
                                                        instanceOfWuFromO.get(
                                                                environment.getName())
                                                                .getOnlineInstance(),
                                                        environment.getName());
                                                instances.put(
                                                        instanceOfWuFromO.get(
                                                                wucepf.getName())
                                                                .getOnlineInstance(),
                                                        wucepf.getName());

                                                supplier.get()
                                                        .flatMap(map -> map.values()
                                                                .stream())
                                                        .filter(dslsLic -> !myProductsTrg
                                                                .contains(
                                                                        dslsLic.getTrigram()))
                                                        .forEach(dslsLic -> {
                                                            final String tenantForAutoGrant =
                                                                    instances.get(
                                                                            dslsLic.onlineInstance());
                                                            if (!toBeAdded
                                                                    .containsKey(
                                                                            tenantForAutoGrant))
                                                            {
                                                                toBeAdded.put(
                                                                        tenantForAutoGrant,
                                                                        new HashSet<>());
                                                            }
                                                            try
                                                            {
                                                                toBeAdded.get(
                                                                        tenantForAutoGrant)
                                                                        .add(License
                                                                                .fromUid(dslsLic
                                                                                        .getTrigram(),
                                                                                        dslsLic.onlineInstance(), true, true));
                                                            }
                                                            catch (final Exception e)
                                                            {
                                                                logger.error(
                                                                        "add license failed for tenant {} :",
                                                                        tenantForAutoGrant, e);
                                                            }
                                                        });

                                                if (!toBeAdded.isEmpty())
                                                {
                                                    logger.info(
                                                            "licenses {} need to be auto-granted",
                                                            toBeAdded);
                                                    try
                                                    {
                                                        logger.info("autogrant products: {}",
                                                                toBeAdded);
                                                        final GrantLicense updatedUsers =
                                                                LicensesServices.grantLicenses(
                                                                        factory, Arrays.asList(
                                                                                person),
                                                                        toBeAdded, environment.getName(),
                                                                        Locale.ENGLISH);

                                                        final String twoUser =
                                                                person.getName();
                                                        final Set<String> granted =
                                                                updatedUsers
                                                                        .getStatus()
                                                                        .stream()
                                                                        .flatMap(tentantStatuses -> tentantStatuses
                                                                                .getUsers()
                                                                                .stream()
                                                                                .filter(statusUser -> twoUser
                                                                                        .equalsIgnoreCase(statusUser.getId()))
                                                                                .flatMap(statusUser -> statusUser
                                                                                        .getOk()
                                                                                        .stream()))
                                                                        .collect(Collectors.toSet());

                                                        logger.debug("[AUTO-GRANT] licenses granted: {}", granted);
                                                        // Only trigrams that the grant status reports as OK
                                                        // for this user, matched ignoring case, are added as
                                                        // auto-granted roles.
                                                        toBeAdded.forEach((tenantForAutoGrant, product) -> {
                                                                    product.stream().filter(license -> granted.contains(license.getTrigram()))
                                                                            .forEach(license -> {
                                                                                if (!licenseFromAutoGrant.containsKey(tenantForAutoGrant))
                                                                                {
                                                                                    licenseFromAutoGrant.put(tenantForAutoGrant, new HashSet<>());
                                                                                }
                                                                                logger.debug("[AUTO-GRANT] Add role {} to licensesAutoGranted", license.getTrigram());
                                                                                licenseFromAutoGrant.get(tenantForAutoGrant)
                                                                                        .add(new LicenseStartup(license.getTrigram(),
                                                                                                license.getOnlineinstance(),
                                                                                                license.getCasual(), true, true,
                                                                                                true, ""));
                                                                            });

                                                                    if (licenseFromAutoGrant.containsKey(tenantForAutoGrant))
                                                                    {
                                                                        LicenseUtil.hydrate(
                                                                                licenseFromAutoGrant.get(tenantForAutoGrant),
                                                                                wucepfsproducts);
                                                                    }
                                                                });
                                                    }
                                                    catch (final Exception e)
                                                    {
                                                        logger.error("grant license failed :", e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (MatrixException | MQLException e)
                                {
                                    logger.error("issue with instance of CE : ", e);
                                }
                            }

                            // keep only the licenses that are not expired
                            for (final License license : licensesHydrated)
                            {
                                // rich client licenses are checked on the linked environment
                                final ComputingEnvironment ce = (license.getProduct() != null && license.getProduct().isRichClient()) ?
                                        wucepf :
                                        environment;

                                if (LicensesServices.isExpired(factory, license.getCasual(), license.getTrigram(), person, ce,
                                        environmentslicenses.get(ce), environments.get(ce.getName())) && !ProductUtil.isCustomRole(license.getProduct()))
                                {
                                    if (environment.isAutoRemoveExpiredRole() &&
                                            !ProductUtil.isCustomApp(license.getProduct()) &&
                                            !"ifw".equalsIgnoreCase(license.getTrigram()) &&
                                            license.isLicensed())
                                    {
                                        // Removals are grouped by the requested environment as the
                                        // outer key and by the checked environment as the inner
                                        // key.
                                        if (!licensesToRemove.containsKey(environment.getName()))
                                        {
                                            final Map<String, Set<License>> li = new HashMap<>();
                                            li.put(environment.getName(), new HashSet<>());
                                            licensesToRemove.put(environment.getName(), li);
                                        }
                                        final Map<String, Set<License>> li = licensesToRemove.get(environment.getName());
                                        if (!li.containsKey(ce.getName()))
                                        {
                                            li.put(ce.getName(), new HashSet<>());
                                        }
                                        li.get(ce.getName()).add(License.fromUid(license.getUid(), ce.getOnlineInstance(),
                                                license.isLicensed(), license.isRestricted()));

                                        logger.info(String.format("auto remove role %s from tenant %s and user %s",
                                                license.getTrigram(), ce.getName(), person.getName()));
                                    }
                                    continue;
                                }

                                logger.debug("the license {} is available for user {}", license.getTrigram(), person.getName());

                                boolean isConnected = false;

                                if (!license.isLicensed())
                                {
                                    final Set<UserRole> set = FactoryRepository.getInstance().getUserRoleRepository(factory)
                                            .getUserRoleOnTenant(license.getTrigram(),
                                                    person.getName(), ce.getName(), false, true,
                                                    Integer.toString(license.getCasual()));

                                    if (set.size() == 1)
                                    {
                                        for (final UserRole userRole : set)
                                        {
                                            if (userRole.isConnected())
                                            {
                                                isConnected = true;
                                                logger.debug("connected for UserRole {}", userRole);
                                            }
                                        }
                                    }
                                }

                                if (license.isLicensed() || isConnected)
                                {
                                    final StartupRolesEntry entry = new StartupRolesEntry();
                                    entry.setId(license.getTrigram());
                                    entry.setName(license.getProduct().getTitle());
                                    entry.setDefault(license.getTrigram().equals(operatorRole));
                                    if (license.getTrigram().equals(operatorRole))
                                    {
                                        defaultFound = true;
                                    }
                                    entries.add(entry);
                                }
                            }
                            if (environment.isPlatform() && hasMember.isAdmin())
                            {
                                final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                operatorEntry.setId("Operator");
                                operatorEntry.setName("Platform Manager");
                                operatorEntry.setDefault("Operator".equals(operatorRole));

                                if ("Operator".equals(operatorRole))
                                {
                                    defaultFound = true;
                                }
                                entries.add(operatorEntry);
                            }

                            // If the stored default role is not among the entries, the first entry
                            // becomes the default before sorting.
                            if (!defaultFound && !entries.isEmpty())
                            {
                                entries.get(0).setDefault(true);
                            }

                            // Order entries so default role appear first
                            Collections.sort(entries, new Comparator<StartupRolesEntry>() {
                                @Override
                                public int compare(final StartupRolesEntry c1, final StartupRolesEntry c2)
                                {
                                    return (c1.isDefault()) ? -1 : (c2.isDefault() ? 1 : 0);
                                }
                            });

                            startupRoles.getRoles().addAll(entries);

                            if (!licenseFromAutoGrant.isEmpty())
                            {
                                final Map<String, List<StartupRolesEntry>> rolesByEnv = startup.getRoles().stream()
                                        .map(role -> new AbstractMap.SimpleEntry<>(role.getPlatform(), role.getRoles()))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                                licenseFromAutoGrant.forEach((tenantForAutoGrant, product) -> {
                                    // All auto-granted roles are added to the requested platform's
                                    // block, whichever tenant granted them.
                                    final List<StartupRolesEntry> rolesForTenant =
                                            rolesByEnv.get(environment.getName());

                                    product.forEach(license -> {
                                        logger.debug("[AUTO-GRANT] Add role {} to startup for tenant {}", license.getTrigram(),
                                                tenantForAutoGrant);

                                        final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                        operatorEntry.setId(license.getTrigram());
                                        operatorEntry.setName(license.getProduct().getTitle());
                                        operatorEntry.setDefault(false);
                                        rolesForTenant.add(operatorEntry);
                                    });
                                });
                            }

                            final Set<String> allIDs = new HashSet<>();
                            String operatorRoleId = null;

                            for (final StartupRoles sr : startup.getRoles())
                            {
                                for (final StartupRolesEntry sre : sr.getRoles())
                                {
                                    allIDs.add(sre.getId());

                                    if (sre.isDefault())
                                    {
                                        operatorRoleId = sre.getId();
                                        startup.setDefaultRole(operatorRoleId);
                                    }
                                }
                            }

                            final String priorityRole = PersonServices.priorityRole(allIDs);
                            if (!priorityRole.isEmpty())
                            {
                                operatorRoleId = priorityRole;
                                startup.setDefaultRole(operatorRoleId);

                                for (final StartupRoles sr : startup.getRoles())
                                {
                                    for (final StartupRolesEntry sre : sr.getRoles())
                                    {
                                        if (sre.getId().equals(operatorRoleId))
                                        {
                                            sre.setDefault(true);
                                        }
                                        else
                                        {
                                            sre.setDefault(false);
                                        }
                                    }
                                }
                            }
                            pcs.lap("Display-Role");
                        }
                    }
                    else
                    {
                        factory.abort();
                        log.addInput("message", "user.noaccess.platform");
                        log.saveLog(AuditEventType.LOGIN, false);

                        final int errorCode = 5;
                        startupLog.saveLog(person.getName(), "ko",
                                "code " + errorCode + " : user.noaccess.platform");
                        return RestResponse.returnError(errorCode, nls, "user.noaccess.platform", person.getLogin(factory));
                    }
                }
            }
            else
            {

                logger.debug("platformid is Empty");

                final List<String> attributes = new ArrayList<String>();
                attributes.add("Cookies Message");
                attributes.add("Cookies Language");
                attributes.add("Cookies Validity");
                attributes.add("Privacy Language");
                attributes.add("Cookies Notify");
                attributes.add("Privacy Message");
                attributes.add("Environment TOS");
                attributes.add("Footer Display");
                attributes.add("Environment Type");
                attributes.add("Environment DP");
                attributes.add("Legal Infos");
                attributes.add("Environment Cookies");
                attributes.add("Environment Name");
                attributes.add("CrossCompany");
                attributes.add("AUTO_REMOVE_EXPIRED_ROLE");
                attributes.add("Linked Environment");

                List<HasMembers> allHasMembers = PersonUtil.getHasMembersRelationsPCS(factory, person, attributes);
                pcs.lap("fetch-relations");

                final List<HasMembers> allGrantedRelations = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetPending(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                // denied relations
                final List<HasMembers> linkdLicWU = HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetDenied(),
                        null, null, ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allGrantedRelationsByCE = HasMembersUtil.mapByComputingEnvironmentName(allGrantedRelations);

                logger.debug("value of cloud {}", cloud);

                final Set<Invitation> invitations = InvitationUtil.fetchAllInvitationsWithManagerPCS1(factory, person,
                        false);

                final StringBuilder errorMessage = new StringBuilder();

                final Map<ComputingEnvironment, Integer> tenantDataForMail = new HashMap<>();
                boolean forbiddenTenant = false;
                boolean noProductToSync = false;
                boolean expiredTenant = false;
                boolean allActiveTenantExpired = false;
                boolean allPendingTenantExpired = false;
                boolean deletedTenant = false;
                final StringBuilder forbiddenTenantList = new StringBuilder();
                final StringBuilder expiredTenantList = new StringBuilder();
                final StringBuilder deletedTenantList = new StringBuilder();
                final StringBuilder successfullTenantList = new StringBuilder();
                final List<String> failNoProductTenantList = new ArrayList<>();

                boolean atLeastOneInvitation = false;

                for (final Map.Entry<String, HasMembers> entry : allGrantedRelationsByCE.entrySet())
                {
                    // Pending granted relations are consumed before the invitations loop, and
                    // atLeastOneInvitation forces a reload of the relations afterwards.
                    final ComputingEnvironment env = new ComputingEnvironment(entry.getKey());
                    FirstManagerServices.consumePlatform(factory, env, casInfos, null, 3, 3000, false, person);
                    atLeastOneInvitation = true;
                }

                // Any transaction left open by the consumption calls is aborted, so invitation
                // consumption starts without one.
                factory.abortIfActive();
                pcs.lap("auto-consumption");

                for (final Invitation invitation : invitations)
                {
                    // An invitation is consumed only if it is unconsumed, of type INVITATION, and
                    // its action names a platform with a pending admin or member relation.
                    // Replacements are consumed whatever relations exist.
                    if (!invitation.isConsumed() && allGrantedRelationsByCE.containsKey(invitation.getAction())
                            && invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION))
                    {
                        logger.debug("Consume invitation {} for user {}", invitation.getInvitationID(), managerName);
                        log.setPlatform(invitation.getAction());
                        log.saveLog(AuditEventType.INVITE_ACCEPT, true);
                        final int consumption = PlatformServices.consumeInvitation(factory, invitation, managerName, casInfos);
                        atLeastOneInvitation = true;

                        logger.debug("RESULT OF CONSUMPTION IS:{}", consumption);
                        if (consumption == 0)
                        {
                            logger.debug("Invitation consumption success for {}", managerName);
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            success = true;
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                            successfullTenantList.append(invitation.getAction()).append("\n");

                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                            log.addInput("message", "Invitation consumption failed with code: " + consumption);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                        }

                        else if (consumption == 3)
                        {
                            logger.error("No license platform found in DSLS while consuming invitation");
                            log.addInput("message", "No license platform found in DSLS while consuming invitation");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                            failNoProductTenantList.add(invitation.getAction());
                        }

                        else if (consumption == 4)
                        {
                            logger.error("No product to synchronize while consuming invitation for {} on platform {}", managerName,
                                    invitation.getAction());
                            noProductToSync = true;
                        }

                        else if (consumption == 5)
                        {
                            logger.debug("user {} has been updated to trigram", managerName);
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            logger.error("Invitation consumption failed for {}", managerName);
                            // A tenant is reported as forbidden only once and never after it
                            // succeeded. The check is a substring test on newline-joined names, so
                            // a name contained in another name also matches.
                            if (!forbiddenTenantList.toString().contains(invitation.getAction()) &&
                                    !successfullTenantList.toString().contains(invitation.getAction()))
                            {
                                forbiddenTenant = true;
                                log.addInput("message", "Invitation consumption failed for " + managerName);
                                log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                                forbiddenTenantList.append(invitation.getAction()).append("\n");
                            }
                        }

                        else
                        {
                            logger.error("Invitation consumption failed for {}", managerName);
                            if (!forbiddenTenantList.toString().contains(invitation.getAction()) &&
                                    !successfullTenantList.toString().contains(invitation.getAction()))
                            {
                                forbiddenTenant = true;
                                log.addInput("message", "Invitation consumption failed for " + managerName);
                                log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                                forbiddenTenantList.append(invitation.getAction()).append("\n");
                            }
                        }
                    }
                    else if (!invitation.isConsumed()
                            && invitation.getInvitationType().equals(Invitation.InvitationType.REPLACEMENT))
                    {
                        logger.debug("Consume replacement {} for user {}", invitation.getInvitationID(), person.getName());
                        final int consumption = PlatformServices.consumeReplacement(factory, invitation, casInfos);
                        atLeastOneInvitation = true;
                        if (consumption == 0)
                        {
                            logger.debug("Replacement consumption success for {}", managerName);
                            success = true;
                            person = BusinessObjectFactory.getInstance().getPerson(managerName);
                            log.saveLog(AuditEventType.LOGIN_INVITATION, success);
                        }
                        else if (consumption == 1)
                        {
                            logger.warn("Another push request is pending for user {}", managerName);
                            startup.setPending(true);
                        }
                        else
                        {
                            logger.error("Replacement consumption failed for {}", managerName);
                            forbiddenTenant = true;
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                            forbiddenTenantList.append(invitation.getAction()).append("\n");
                        }
                    }
                }

                pcs.lap("consume");
                // refresh list because user could have consume new platform relation
                if (atLeastOneInvitation)
                {
                    allHasMembers = PersonUtil.getHasMembersRelationsPCS(factory, person, attributes);
                    logger.debug(
                            "HasMembersRelations is now Updated with the new consumed Tenants");
                }

                final List<HasMembers> allGrantedRelationsActive = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                logger.debug("value of allGrantedRelations : {}", allGrantedRelationsActive);

                pcs.lap("fetch-Granted-relations");

                factory.beginTransactionReadWrite();
                pcs.lap("transaction");

                if (forbiddenTenant)
                {
                    errorMessage.append(nls.getMessage("invitation.not.consumed")).append("\n");
                    errorMessage.append(forbiddenTenantList);
                    pcs.lap("fail-consumption");
                }

                if (!failNoProductTenantList.isEmpty())
                {
                    errorMessage.append(nls.getMessage("invitation.platform.licences.missing")).append("\n");
                    errorMessage.append(String.join("\n", failNoProductTenantList)).append("\n");
                }

                if (!linkdLicWU.isEmpty())
                {
                    logger.debug("denied relation exists");
                    errorMessage.append(nls.getMessage("user.removedplatform.tenants"));
                    errorMessage.append("\n");

                    for (final HasMembers hasMember : linkdLicWU)
                    {

                        errorMessage.append(hasMember.getComputingEnvironment().getDisplayName())
                                .append("\n");
                        // Mail states are 1 for denied, 2 for deleted and 3 for expired. These
                        // numbers are compared with the values stored in the notification
                        // affinity.
                        tenantDataForMail.put(hasMember.getComputingEnvironment(), 1);
                    }

                    pcs.lap("denied-builder");
                }

                final Map<String, HasMembers> allRelByCE = HasMembersUtil.mapByComputingEnvironmentName(allHasMembers);
                pcs.lap("fetch-Hrelations");

                // Verify no invitation on deleted platform
                logger.debug("checking if user has deleted platform");
                for (final Invitation invitation : invitations)
                {
                    // An invitation whose platform has no relation but still exists is reported as
                    // a deleted tenant, with mail state 2. A platform that no longer exists is
                    // only logged.
                    if (!allRelByCE.containsKey(invitation.getAction()))
                    {
                        final ComputingEnvironment environment = new ComputingEnvironment(invitation.getAction());

                        if (factory.exists(environment))
                        {
                            factory.fetch(environment);
                            deletedTenant = true;
                            deletedTenantList.append(environment.getDisplayName()).append("\n");

                            tenantDataForMail.put(environment, 2);
                        }
                        logger.debug("Found deleted platform {}", invitation.getAction());
                    }
                }
                if (deletedTenant)
                {
                    errorMessage.append((nls.getMessage("user.deletedplatform.tenants")));
                    errorMessage.append("\n");
                    errorMessage.append(deletedTenantList);
                    pcs.lap("delete-builder");
                }

                final List<HasMembers> activePlatformRelations = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allGrantedRelationsActiveByCE = HasMembersUtil.mapByComputingEnvironmentName(activePlatformRelations);

                final List<HasMembers> allPendingRelation = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetPending(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatform());

                final Map<String, HasMembers> allRelationsPendingByCE = HasMembersUtil.mapByComputingEnvironmentName(allPendingRelation);

                final DSLSInfosEnvironments allPendingRelationsTenantContent = DSLSApi.environment(factory,
                        allRelationsPendingByCE.keySet());
                pcs.lap("fetch-DSLS");

                final DSLSInfosUserEnvironments userLicensePending = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                        allRelationsPendingByCE.keySet(), person.getLogin(factory));

                // Check Pending relation is valid
                logger.debug("Check expired tenant Pending");
                final Set<String> removedPendingTenants = new HashSet<>();
                final Set<String> platformAlreadyRemoved = new HashSet<>();

                for (final Map.Entry<String, HasMembers> entry : allRelationsPendingByCE.entrySet())
                {
                    final String env = entry.getKey();
                    final HasMembers pendingRelation = entry.getValue();

                    final DSLSInfosEnvironment pendingDSLSEnvironment = allPendingRelationsTenantContent.get(factory, env);
                    final int casual = allRelationsPendingByCE.get(env).getCasual();

                    boolean pmp = false;
                    // A pending tenant counts as expired only when both the first platform license
                    // and MPU are expired for the user. One valid license of the two keeps the
                    // tenant.
                    if (LicensesServices.isExpired(factory, casual, ProductUtil.firstPlatformLicense(),
                            person, pendingRelation.getComputingEnvironment(), pendingDSLSEnvironment,
                            userLicensePending.get(env))
                            &&
                            LicensesServices.isExpired(factory, casual, "MPU",
                                    person, pendingRelation.getComputingEnvironment(), pendingDSLSEnvironment,
                                    userLicensePending.get(env)))
                    {

                        pmp = BusinessMngtServices.isPMPPushedPlatform(factory, env);
                        logger.debug("PMP={}", pmp);
                        if (!pmp)
                        {
                            logger.debug("No platform IFW or MPU license found in DSLS for env {}", env);
                            removedPendingTenants.add(env);
                        }
                    }

                    // Only the plain PMP flag is checked here, whether or not the licenses
                    // expired. When the request is not a PMP push, a PMP-pushed tenant is recorded
                    // so it is left out of both relation maps and of the roles and legal steps
                    // further down.
                    if (!pmpPushPlatform && pmp)
                    {
                        platformAlreadyRemoved.add(env);
                    }
                }
                pcs.lap("pmpRemoval");

                if (!removedPendingTenants.isEmpty())
                {
                    logger.debug("Found expired tenants, remove tenants [{}]",
                            Util.dump(removedPendingTenants));
                    final Iterator<HasMembers> iterator = allHasMembers.iterator();
                    while (iterator.hasNext())
                    {
                        final HasMembers relPending = iterator.next();
                        if (removedPendingTenants.contains(relPending.getComputingEnvironment().getName()))
                        {
                            expiredTenant = true;
                            logger.debug("Expired tenant exists");
                            expiredTenantList.append(relPending.getComputingEnvironment().getName())
                                    .append("\n");
                            tenantDataForMail.put(relPending.getComputingEnvironment(), 3);
                            iterator.remove();
                        }
                    }

                    for (final String removedTenant : removedPendingTenants)
                    {
                        allRelationsPendingByCE.remove(removedTenant);
                    }

                    if (allRelationsPendingByCE.isEmpty())
                    {
                        allPendingTenantExpired = true;
                        logger.debug("All platforms Pending are expired");
                    }
                }
                pcs.lap("expiredPending");

                final List<HasMembers> allRelationsActive = HasMembersUtil.filter(allHasMembers,
                        HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                        ComputingEnvironmentUtil.getTypeSetPlatformAndWU());
                final Map<String, ComputingEnvironment> allPlatforms = HasMembersUtil.toComputingEnvironmentMap(allRelationsActive);

                // fetch tenant level for active
                pcs.lap("fetch-DSLS-active-tenant-begin");
                final DSLSInfosEnvironments allRelationsTenantContent = DSLSApi.environment(factory, allPlatforms.keySet());
                pcs.lap("fetch-DSLS-active-tenant-end");

                logger.debug("Check expired tenant Active");
                final Set<String> removedActiveTenants = new HashSet<>();
                final Set<String> activePmpTenants = new HashSet<>();
                final DSLSInfosUserEnvironments userLicense = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                        allGrantedRelationsActiveByCE.keySet(), person.getLogin(factory));
                logger.debug("value of allGrantedRelationsActiveByCE : {}", allGrantedRelationsActiveByCE.keySet());
                logger.debug("value of allGrantedRelationsPendingByCE : {}", allRelationsPendingByCE.keySet());

                for (final Map.Entry<String, HasMembers> entry : allGrantedRelationsActiveByCE.entrySet())
                {
                    final String env = entry.getKey();
                    final HasMembers activeRelation = entry.getValue();

                    final DSLSInfosEnvironment activeDSLSEnvironment = allRelationsTenantContent.get(factory, env);

                    // An empty user-license entry for an active tenant is filled from the active
                    // lookup. This lets the expiry check below reuse userLicensePending for
                    // tenants that are not pending.
                    if (userLicensePending.get(env).map().isEmpty())
                    {
                        pcs.lap("DSLSApi.user#1");
                        pcs.lap("fetch-DSLS-active-tenant-in-if-condition");
                        userLicensePending.add(userLicense.get(env));
                        pcs.lap("DSLSApi.user#2");
                    }

                    final int casual = allGrantedRelationsActiveByCE.get(env).getCasual();

                    boolean pmp = false;
                    logger.debug("PMP={}", pmp);
                    pcs.lap("DSLSApi.user#3");
                    // The same two-license rule applies here: both must be expired. Expired
                    // PMP-pushed tenants are kept as activePmpTenants and passed to the
                    // notification thread; they are not removed.
                    if (LicensesServices.isExpired(factory, casual, ProductUtil.firstPlatformLicense(), person,
                            activeRelation.getComputingEnvironment(), activeDSLSEnvironment, userLicensePending.get(env))
                            &&
                            LicensesServices.isExpired(factory, casual, "MPU",
                                    person, activeRelation.getComputingEnvironment(), activeDSLSEnvironment,
                                    userLicensePending.get(env)))
                    {
                        pmp = BusinessMngtServices.isPMPPushedPlatform(factory, env);
                        logger.debug("PMP={}", pmp);

                        if (!pmp)
                        {
                            logger.debug("No platform license IFW or MPU found in DSLS for env {}", env);
                            removedActiveTenants.add(env);
                        }
                        else
                        {
                            logger.debug("{} is an active PMP", env);
                            activePmpTenants.add(env);
                        }
                    }
                    pcs.lap("DSLSApi.user#4");

                    if (!pmpPushPlatform && pmp)
                    {
                        platformAlreadyRemoved.add(env);
                    }
                }
                // This has to run after both expiry loops. Those loops add to
                // platformAlreadyRemoved, and removing entries earlier would change what they
                // iterate over.
                for (final String p : platformAlreadyRemoved)
                {
                    allRelationsPendingByCE.remove(p);
                    allGrantedRelationsActiveByCE.remove(p);
                }
                pcs.lap("check-expired-tenant");

                if (!removedActiveTenants.isEmpty())
                {
                    logger.debug("Found expired tenants, remove tenants [{}]",
                            Util.dump(removedActiveTenants));
                    final Iterator<HasMembers> iterator = allHasMembers.iterator();
                    while (iterator.hasNext())
                    {
                        final HasMembers relActive = iterator.next();
                        if (removedActiveTenants.contains(relActive.getComputingEnvironment().getName()))
                        {
                            expiredTenant = true;
                            logger.debug("Expired tenant exists");
                            expiredTenantList.append(relActive.getComputingEnvironment().getDisplayName())
                                    .append("\n");
                            tenantDataForMail.put(relActive.getComputingEnvironment(), 3);
                            iterator.remove();
                        }
                    }

                    for (final String removedTenant : removedActiveTenants)
                    {
                        allGrantedRelationsActiveByCE.remove(removedTenant);
                    }

                    if (allGrantedRelationsActiveByCE.isEmpty())
                    {
                        allActiveTenantExpired = true;
                        logger.debug("All platforms Active are expired");
                    }
                }

                if (expiredTenant)
                {
                    errorMessage.append((nls.getMessage("user.licencesexpired.tenants")));
                    errorMessage.append("\n");
                    errorMessage.append(expiredTenantList).append("\n");
                    pcs.lap("expired-builder");
                }

                // Manager mails are considered only when no active and no pending relation is left
                // after the expiry and PMP filtering.
                if (allGrantedRelationsActiveByCE.isEmpty() && allRelationsPendingByCE.isEmpty())
                {
                    final Set<Invitation> allInvitations = new HashSet<Invitation>(
                            InvitationUtil.fetchAllInvitationsWithManagerPCS1(factory, person, false));

                    pcs.lap("fetch-invitations");

                    final Set<String> removedId = removedActiveTenants;
                    for (final Invitation invitation : allInvitations)
                    {
                        final Person manager = BusinessObjectFactory.getInstance().getPerson(invitation.getManager());
                        if (factory.existsAndFetch(manager))
                        {
                            final String CEnvId = invitation.getAction();

                            if (removedId.contains(CEnvId))
                            { // at most one mail every 24 hours to the inviting manager
                                final ComputingEnvironment ce = new ComputingEnvironment(CEnvId);
                                if (!factory.existsAndFetch(ce))
                                {
                                    logger.debug("the computing environment {} does not exist", CEnvId);
                                    continue;
                                }

                                try
                                {
                                    // This fetch only checks that the manager has a HasMembers
                                    // relation on the platform. If that fails with an
                                    // MQLException, the manager is skipped and gets no mail.
                                    final HasMembers ceToCEAdmin = new HasMembers(ce, manager);

                                    final List<String> HasMembersRelationAttributes = new ArrayList<>();
                                    HasMembersRelationAttributes.add("CEnv User State");

                                    factory.fetchHasMembersAttributes(ceToCEAdmin, HasMembersRelationAttributes);

                                } catch (final MQLException e)
                                {
                                    logger.debug("Error when trying to fetch hasMembers relation -> {}",
                                            e.getMessage());
                                    continue;
                                }
                                factory.fetch(person);

                                final MailThread.MailErrorToAdminThread persond =
                                        new MailThread.MailErrorToAdminThread(factory, new InternetAddress(manager.getEmailAddress()),
                                                request.getLocale(),
                                                manager, person, ce,
                                                6);

                                // Save the time at which the invitation was sent and update it.

                                if (invitation.getSentTime().isEmpty())
                                {
                                    // The mail thread starts before the sent time is saved and
                                    // committed, so the mail still goes out if the update or
                                    // commit fails.
                                    persond.start();
                                    invitation.setSentTime(String.valueOf(System.currentTimeMillis()));
                                    factory.update(invitation);
                                    factory.commit();
                                }
                                else
                                {
                                    // The sent time is stored as epoch milliseconds in a string
                                    // written by this method. A value that is not numeric makes
                                    // parseLong throw, which ends in the server-error response.
                                    final long invitationTime = Long.parseLong(invitation.getSentTime());
                                    final long currentTime = System.currentTimeMillis();

                                    // send again only when more than 24 hours have passed since the last mail
                                    if (currentTime - invitationTime > 86400000L)
                                    {
                                        persond.start();
                                        invitation.setSentTime(String.valueOf(System.currentTimeMillis()));
                                        factory.update(invitation);
                                        factory.commit();
                                    }
                                }
                                pcs.lap("Sent-mail");
                            }
                        }
                    }
                    logger.debug("All platforms are expired");
                    pcs.lap("check-CE-MailExpired");
                }

                final Affinity affinity = AffinityUtil.fetch(factory, person);
                final Map<String, Integer> currentNotif =
                        affinity.getNotification();
                final Map<String, Integer> resetNotif =
                        new HashMap<>(currentNotif);
                final Map<String, Integer> toDisplay = new HashMap<>();
                final Map<String, Integer> notifToSend = new HashMap<>();
                final Map<String, String> displayNames = new HashMap<>();

                final Set<String> oldTenants = new HashSet<>();
                final Set<String> notifTenants = new HashSet<>();
                // tenants reported in this call
                for (final ComputingEnvironment ce : tenantDataForMail.keySet())
                {
                    oldTenants.add(ce.getName());
                }

                // A stored notification for a tenant that was not reported in this call is dropped
                // from the stored map. If that tenant is still active, it is sent once with state
                // 0 so the client can clear it.
                for (final Map.Entry<String, Integer> entry : resetNotif.entrySet())
                {
                    if (!oldTenants.contains(entry.getKey()))
                    {
                        notifTenants.add(entry.getKey());
                        if (allPlatforms.containsKey(entry.getKey()))
                        {
                            toDisplay.put(allPlatforms.get(entry.getKey()).getName(), 0);
                            displayNames.put(allPlatforms.get(entry.getKey()).getName(),
                                    allPlatforms.get(entry.getKey()).getDisplayName());
                        }
                    }
                }

                for (final String notif : notifTenants)
                {
                    resetNotif.remove(notif);
                }
                final Set<ComputingEnvironment> toRemoveFromTenantData = new HashSet<>();
                // A tenant whose stored state equals the new state is not sent again. A new or
                // changed state is stored and sent. For example, stored {A=3} with a new A=3 sends
                // nothing, while a new A=1 stores and sends A=1.
                for (final Map.Entry<ComputingEnvironment, Integer> entry : tenantDataForMail.entrySet())
                {
                    logger.debug("PJH1: tenant to check {} | {}", entry.getKey(),
                            entry.getValue());

                    // tenantDataForMail values:
                    // - denied => 1
                    // - deleted => 2
                    // - licenses expired => 3

                    if (currentNotif.containsKey(entry.getKey().getName()))
                    {
                        if (currentNotif.get(entry.getKey().getName())
                                .equals(entry.getValue()))
                        {
                            toRemoveFromTenantData.add(entry.getKey());
                            logger.debug("PJH1: tenant to remove {} | {}", entry.getKey(),
                                    entry.getValue());
                        }
                        else
                        {
                            // replace old value by new value
                            resetNotif.put(entry.getKey().getName(), entry.getValue());
                        }
                    }
                    else
                    {
                        resetNotif.put(entry.getKey().getName(), entry.getValue());
                    }
                }

                for (final ComputingEnvironment ce : toRemoveFromTenantData)
                {
                    tenantDataForMail.remove(ce);
                }
                if (!tenantDataForMail.isEmpty())
                {
                    for (final Map.Entry<ComputingEnvironment, Integer> entry : tenantDataForMail.entrySet())
                    {
                        notifToSend.put(entry.getKey().getName(), entry.getValue());
                        displayNames.put(entry.getKey().getName(), entry.getKey().getDisplayName());
                    }
                }

                notifToSend.putAll(toDisplay);
                final String notificationValue = affinity.setNotification(resetNotif);
                // The affinity is rewritten and committed only when the map changed. A new
                // read-write transaction is opened right away because the rest of the flow expects
                // one to be active.
                if (resetNotif.keySet().size() != currentNotif.keySet().size() ||
                        !resetNotif.keySet().containsAll(currentNotif.keySet()) ||
                        !resetNotif.equals(currentNotif))
                {
                    AffinityUtil.setAffinity(factory, person, "notification", notificationValue);
                    factory.commit();
                    factory.beginTransactionReadWrite();
                    logger.debug("AFFINITY UPDATED");
                }

                if (allGrantedRelationsActive.isEmpty() || allActiveTenantExpired)
                {
                    // The call fails only if no active relation is left and it is not the case
                    // that an invitation succeeded while some pending tenant is still valid.
                    if (!(success && !allPendingTenantExpired))
                    {
                        // If there is no error text and nothing is missing for synchronisation,
                        // the user was never invited and gets the generic not-invited message.
                        if (errorMessage.toString().isEmpty() && !noProductToSync)
                        {
                            factory.commit();
                            logger.debug("RETURN: user {} has no invitations", person);
                            log.addInput("message", "invitation.not.invited");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                            final String message = nls.getMessage("invitation.not.invited");
                            startupLog.saveLog(person.getName(), "ko", message);
                            return RestResponse.warningMessage(message);
                        }

                        if (factory.isTransactionActive())
                        {
                            factory.commit();
                        }

                        // A missing-product case is reported on its own only when no consumption
                        // was forbidden. Otherwise the collected error text is returned.
                        if (noProductToSync && forbiddenTenant == false)
                        {
                            logger.debug("RETURN: user {} has no license true for invitation", person);
                            log.addInput("message", "invitation.not.assigned");
                            log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                            final String message = nls.getMessage("invitation.not.assigned");
                            startupLog.saveLog(person.getName(), "ko", message);
                            return RestResponse.warningMessage(message);
                        }

                        logger.debug("RETURN: user {} has no access see message displayed", person);
                        log.addInput("message", errorMessage.toString());
                        log.saveLog(AuditEventType.LOGIN_INVITATION, false);
                        final String message = errorMessage.toString();
                        startupLog.saveLog(person.getName(), "ko", message);
                        return RestResponse.warningMessage(message);
                    }
                }
                logger.debug("The user is granted: allGrantedRelations.size({}) || allPlatformActiveExpired({}) || invitationSuccess({}) ||  allPlatformPendingExpired({})",
                        allGrantedRelationsActive.size(), allActiveTenantExpired, success, allPendingTenantExpired);

                NotificationServices.sendStates(factory, notifToSend, displayNames, managerName);

                if (cloud)
                {

                    logger
                            .debug("------------------------connect attempt from : {} ----------------------------------------",
                                    person.getName());

                    final NotificationThread.NotificationThreadSendStartup notifyThread =
                            new NotificationThread.NotificationThreadSendStartup(factory, person, removedActiveTenants,
                                    allHasMembers, allRelationsTenantContent, activePmpTenants);
                    notifyThread.setName("3DCompass-startup-NotificationThreadSendStartup-"
                            + person.getName());
                    notifyThread.start();

                    pcs.lap("Notification");
                }

                pcs.lap("Final-Startup-Message");

                if (!HasMembersUtil
                        .filter(allHasMembers, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatform())
                        .isEmpty())
                {
                    startup.setAdmin(true);
                }

                final Map<String, ComputingEnvironment> allGrantedPlatforms = HasMembersUtil.toComputingEnvironmentMap(
                        HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatform()));

                final Map<String, ComputingEnvironment> adminPlatforms = HasMembersUtil.toComputingEnvironmentMap(
                        HasMembersUtil.filter(allHasMembers, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), null,
                                ComputingEnvironmentUtil.getTypeSetPlatformAndWU()));

                final UserRole userrole = FactoryRepository.getInstance().getUserRoleRepository(factory).getUserRole();
                final List<String> utils = new ArrayList<>();
                utils.add(userrole.getAttrLicensed());
                utils.add(userrole.getAttrConnected());

                final Set<String> envids = new HashSet<>();
                final Map<String, Set<ComputingEnvironment>> wuToWa = allGrantedPlatforms.values()
                        .stream()
                        .filter(ComputingEnvironment::isPlatform)
                        .filter(ce -> ce.getLinkedEnvironment() != null && !ce.getLinkedEnvironment().isEmpty())
                        .collect(Collectors.groupingBy(ComputingEnvironment::getLinkedEnvironment,
                                Collectors.mapping(Function.identity(), Collectors.toSet())));
                logger.debug("wuToWa : {}", wuToWa);
                for (final String envrole : allGrantedPlatforms.keySet())
                {
                    if (platformAlreadyRemoved.contains(envrole))
                    {
                        continue;
                    }

                    envids.add(envrole);
                }
                logger.debug("Value of envids : {}", envids);

                final UserRoleRepository userrolerepo = FactoryRepository.getInstance().getUserRoleRepository(factory);
                final List<UserRole> listUserRoles = userrolerepo.getUserRolesPCS(ProductUtil.firstPlatformLicense(), person.getName(),
                        envids, utils);

                logger.trace("value of listUserRoles : {}", listUserRoles);
                for (final String envrole : allGrantedPlatforms.keySet())
                {
                    if (platformAlreadyRemoved.contains(envrole))
                    {
                        continue;
                    }

                    // allGrantedPlatforms and allGrantedRelationsActiveByCE are built from the
                    // same active platform filter. The second one only had expired and
                    // already-removed tenants taken out, and both of those are skipped or no
                    // longer present here, so rel is expected to be non-null.
                    final HasMembers rel = allGrantedRelationsActiveByCE.get(envrole);
                    final int cookiesValidity = allGrantedPlatforms.get(rel.getComputingEnvironment().getName()).getCookiesValidity();
                    final Date cookieAcceptedDate = rel.getCookieAcceptedDate();
                    if (rel.isCookiesAccepted() != false)
                    {
                        if (cookieAcceptedDate != null)
                        {
                            // cookie acceptance is no longer valid
                            if (DateUtil.addMonths(cookieAcceptedDate, cookiesValidity).compareTo(new Date()) < 0)
                            {
                                rel.setCookiesAccepted(false);
                                factory.update(rel);
                            }
                        }
                    }

                    final UserRole ur = userrolerepo.getUserRole(ProductUtil.firstPlatformLicense(), person.getName(), rel.getComputingEnvironment().getName());
                    logger.debug("ur : {}", ur);
                    // Legal data is processed when the platform role is licensed or connected, or
                    // when no platform role exists at all. A role that exists but is neither
                    // licensed nor connected gets no legal data.
                    if (listUserRoles.contains(ur))
                    {
                        final UserRole urLicensed = listUserRoles.get(listUserRoles.indexOf(ur));
                        if (urLicensed.isLicensed() ||
                                (!urLicensed.isLicensed() && urLicensed.isConnected()))
                        {
                            startupProcessLegal(startup, rel.getComputingEnvironment(), rel, request.getLocale());
                        }
                    }
                    else
                    {
                        startupProcessLegal(startup, rel.getComputingEnvironment(), rel, request.getLocale());
                    }
                }

                pcs.lap("Process-Legal");

                // Role Section
                if (displayroles)
                {

                    final Map<ComputingEnvironment, Set<Product>> wucepfsproducts = new PackagingServices().prerequisite(factory,
                            allGrantedPlatforms.values());
                    pcs.lap("fetch-product-cache");

                    /*** Autogranting part ***/
                    // for autogranting licenses
                    final Map<String, Set<License>> licensesAutoGranted = new HashMap<>();

                    String operatorRole = affinity.getAffinity("default_role");

                    pcs.lap("fetch-defaultRole");

                    if (operatorRole.equals("CSV"))
                    {
                        operatorRole = "IFW";
                    }

                    boolean firstConnection = false;
                    boolean defaultFound = false;

                    pcs.lap("before-assignation");

                    final Assignation assignation = UserRoleUtil.getUserProductsStartup(factory, person.getName(),
                            allPlatforms.keySet());
                    pcs.lap("end-assignation");

                    LicenseUtil.hydrate(assignation.getLicenses(), wucepfsproducts);

                    pcs.lap("products");

                    final DSLSInfosUserEnvironments userenv = DSLSApi.dslsInfosUserEnvironmentsPCS(factory,
                            allPlatforms.keySet().stream().filter(p -> (allGrantedRelationsActiveByCE.containsKey(p))).collect(Collectors.toSet()),
                            person.getLogin(factory));

                    for (final Map.Entry<String, ComputingEnvironment> entry : allPlatforms.entrySet())
                    {
                        final String envrole = entry.getKey();
                        final ComputingEnvironment envToCheck = entry.getValue();

                        logger.debug("Granted env : {}", envrole);
                        final DSLSInfosEnvironment environment = allRelationsTenantContent.get(factory, envrole);
                        if (userLicensePending.get(envrole).map().isEmpty())
                        {
                            userLicensePending.add(userenv.get(envrole));
                        }

                        final StartupRoles tmp = new StartupRoles();
                        tmp.setPlatform(envrole);
                        final List<StartupRolesEntry> entries = new ArrayList<StartupRolesEntry>();

                        if (startup.getDefaultRole() == null || startup.getDefaultRole().isEmpty())
                        {
                            startup.setDefaultRole(ProductUtil.firstPlatformLicense());
                        }
                        pcs.lap("get-product-" + person.getName() + "-" + envrole);
                        final Set<License> setLicenses = assignation.getLicenses(person.getName(), envrole);

                        // # AUTO-GRANT autogranting a product

                        logger.trace("value of setLicenses : {}", setLicenses);
                        logger.trace("size of setLicenses : {}", setLicenses.size());

                        if (cloud && envToCheck.isPlatform() &&
                                envToCheck.getLinkedEnvironment() != null
                                && !envToCheck.getLinkedEnvironment().isEmpty())
                        {
                            final ComputingEnvironment ce = envToCheck;

                            final Set<License> ceAndWUProduct = Stream.concat(
                                    setLicenses.stream(),
                                    assignation.getLicenses(person.getName(), ce.getLinkedEnvironment()).stream())
                                    .collect(Collectors.toSet());
                            final Set<String> myProductsTrg = ceAndWUProduct.stream()
                                    .map(License::getTrigram)
                                    .collect(Collectors.toSet());

                            try
                            {
                                logger.debug("Check auto-grant for platform {}/{}", ce.getName(),
                                        ce.getLinkedEnvironment());
                                final Map<String, ComputingEnvironment> instanceOfWuFromO =
                                        ComputingEnvironmentUtil
                                                .instanceOFSCESeveralsEnv(
                                                        factory, (Set<String>) new HashSet<String>(
                                                                Arrays.asList(ce.getName(),
                                                                        ce.getLinkedEnvironment())));

                                if (instanceOfWuFromO != null)
                                {

                                    final Supplier<Stream<Map<String, DSLSInfosProduct>>> supplier =
                                            () -> instanceOfWuFromO
                                                    .values()
                                                    .stream()
                                                    .map(allRelationsTenantContent::get)
                                                    .map(DSLSInfosEnvironment::map);

                                    final boolean withoutUnicity = supplier.get()
                                            .flatMap(map -> map.values()
                                                    .stream())
                                            .filter(dslsLic -> dslsLic.getTotal() > 1)
                                            .findAny()
                                            .isPresent();

                                    // every DSLS license of both tenants is unique
                                    if (!withoutUnicity)
                                    {
                                        logger.info(
                                                "DSLS for tenant {} contains only unique licenses",
                                                envrole);

                                        final UserRepository userrep =
                                                new UserRepository(factory.getContext());
                                        final int counterOf = userrep
                                                .countOn(envrole);

                                        // only for a user alone on the tenant
                                        if (counterOf == 1)
                                        {
                                            logger.info("User {} is unique on tenant {} and own : {}",
                                                    person.getName(), envrole, myProductsTrg);

                                            // grant every tenant license the user does not own yet

                                            final Map<String, Set<License>> toBeAdded =
                                                    new HashMap<>();
                                            final Map<String, String> instances =
                                                    new HashMap<>();
                                            instances.put(
                                                    instanceOfWuFromO.get(
                                                            ce.getName())
                                                            .getOnlineInstance(),
                                                    ce.getName());
                                            instances.put(
                                                    instanceOfWuFromO.get(
                                                            ce.getLinkedEnvironment())
                                                            .getOnlineInstance(),
                                                    ce.getLinkedEnvironment());

                                            supplier.get()
                                                    .flatMap(map -> map.values()
                                                            .stream())
                                                    .filter(dslsLic -> !myProductsTrg
                                                            .contains(
                                                                    dslsLic.getTrigram()))
                                                    .forEach(dslsLic -> {
                                                        final String tenantForAutoGrant =
                                                                instances.get(
                                                                        dslsLic.onlineInstance());
                                                        if (!toBeAdded
                                                                .containsKey(
                                                                        tenantForAutoGrant))
                                                        {
                                                            toBeAdded.put(
                                                                    tenantForAutoGrant,
                                                                    new HashSet<>());
                                                        }
                                                        try
                                                        {
                                                            toBeAdded.get(
                                                                    tenantForAutoGrant)
                                                                    .add(License
                                                                            .fromUid(dslsLic
                                                                                    .getTrigram(),
                                                                                    dslsLic.onlineInstance(), true, true));
                                                        }
                                                        catch (final Exception e)
                                                        {
                                                            logger.error(
                                                                    "add license failed for tenant {} :",
                                                                    tenantForAutoGrant, e);
                                                        }
                                                    });

                                            if (!toBeAdded.isEmpty())
                                            {
                                                logger.info(
                                                        "licenses {} need to be auto-granted",
                                                        toBeAdded);
                                                try
                                                {
                                                    logger.info("autogrant products: {}",
                                                            toBeAdded);
                                                    final GrantLicense updatedUsers =
                                                            LicensesServices.grantLicenses(
                                                                    factory, Arrays.asList(
                                                                            person),
                                                                    toBeAdded, ce.getName(),
                                                                    Locale.ENGLISH);

                                                    final String twoUser =
                                                            person.getName();
                                                    final Set<String> granted =
                                                            updatedUsers
                                                                    .getStatus()
                                                                    .stream()
                                                                    .flatMap(tentantStatuses -> tentantStatuses
                                                                            .getUsers()
                                                                            .stream()
                                                                            .filter(statusUser -> twoUser
                                                                                    .equalsIgnoreCase(statusUser.getId()))
                                                                            .flatMap(statusUser -> statusUser
                                                                                    .getOk()
                                                                                    .stream()))
                                                                    .collect(Collectors.toSet());

                                                    logger.debug("[AUTO-GRANT] licenses granted: {}", granted);
                                                    toBeAdded.forEach((tenantForAutoGrant, product) -> {
                                                                product.stream().filter(license -> granted.contains(license.getTrigram()))
                                                                        .forEach(license -> {
                                                                            if (!licensesAutoGranted.containsKey(tenantForAutoGrant))
                                                                            {
                                                                                licensesAutoGranted.put(tenantForAutoGrant, new HashSet<>());
                                                                            }
                                                                            logger.debug("[AUTO-GRANT] Add role {} to licensesAutoGranted", license.getTrigram());
                                                                            licensesAutoGranted.get(tenantForAutoGrant)
                                                                                    .add(new LicenseStartup(license.getTrigram(),
                                                                                            license.getOnlineinstance(),
                                                                                            license.getCasual(), true, true,
                                                                                            true, ""));
                                                                        });

                                                                if (licensesAutoGranted.containsKey(tenantForAutoGrant))
                                                                {
                                                                    LicenseUtil.hydrate(
                                                                            licensesAutoGranted.get(tenantForAutoGrant),
                                                                            wucepfsproducts);
                                                                }
                                                            });
                                                }
                                                catch (final Exception e)
                                                {
                                                    logger.error("grant license failed :", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (MatrixException | MQLException e)
                            {
                                logger.error("issue with instance of CE : ", e);
                            }
                        }

                        boolean atLeastOneRole = false;
                        for (final License license : setLicenses)
                        {
                            final Product product = license.getProduct();

                            logger.trace("value of product : {}", product);

                            final boolean pmpLicense = MarketPlaceServiceConfig.isPMPAndPublic(license.getTrigram());

                            // Licenses without a resolved product are skipped, except PMP public
                            // licenses. Those are still listed below by trigram when the request
                            // is a PMP push.
                            if (product == null && !pmpLicense)
                            {
                                continue;
                            }

                            // Custom roles and, on a PMP push, PMP licenses are kept even if
                            // expired. Any other expired license goes to the auto-remove branch.
                            if (!(LicensesServices.isExpired(factory, license.getCasual(), license.getTrigram(), person, envToCheck,
                                    environment, userLicensePending.get(envrole)))
                                    || (pmpPushPlatform && pmpLicense) || ProductUtil.isCustomRole(product))
                            {
                                logger.debug("the license {} is available for user {}", license.getTrigram(), person.getName());

                                logger.debug("Granted env {} and license {}", envrole,
                                        license.getTrigram());

                                boolean isConnected = false;

                                // A license that is not licensed only shows a role when exactly
                                // one connected user role exists for it on the tenant. Zero or
                                // several matches show nothing.
                                if (!license.isLicensed()) // to manage non licensed products
                                {
                                    Set<UserRole> set = userrolerepo.getUserRoleOnTenant(license.getTrigram(),
                                            person.getName(), envrole, false, true, Integer.toString(license.getCasual()));

                                    if (set.size() == 1)
                                    {
                                        for (final UserRole userRole : set)
                                        {
                                            if (userRole.isConnected())
                                            {
                                                isConnected = true;
                                                logger.debug("connected for UserRole {}", userRole);
                                            }
                                        }
                                    }
                                }

                                boolean entryAdded = false;
                                if (license.isLicensed() || isConnected)
                                {
                                    final StartupRolesEntry entry1 = new StartupRolesEntry();
                                    entry1.setId(license.getTrigram());
                                    // This runs only for licenses with a non-null product. A PMP
                                    // license without a product has no licensed or connected role
                                    // here, or it would reach this line with a null product.
                                    entry1.setName(license.getProduct().getTitle());
                                    entry1.setDefault(license.getTrigram().equals(operatorRole));

                                    if (license.getTrigram().equals(operatorRole))
                                    {
                                        defaultFound = true;
                                    }

                                    if (!ProductUtil.isCustomRole(product))
                                    { // discard if only custom role
                                        atLeastOneRole = true;
                                    }
                                    entries.add(entry1);
                                    entryAdded = true;
                                    logger.debug("Add StartupRolesEntry for license {}", license.getTrigram());
                                }

                                if (pmpPushPlatform && pmpLicense && !entryAdded)
                                { // PMP license listed even without a role
                                    final StartupRolesEntry entry1 = new StartupRolesEntry();
                                    entry1.setId(license.getTrigram());
                                    entry1.setName(license.getTrigram());
                                    entry1.setDefault(false);
                                    entries.add(entry1);
                                    atLeastOneRole = true;
                                    logger.debug("Add StartupRolesEntry for PMP license {}", license.getTrigram());
                                }
                            }
                            else
                            {
                                // An expired license on a platform is marked for removal on every
                                // environment that links to it (wuToWa), or on the platform itself
                                // if none does. The outer key is the linking environment and the
                                // inner key is the tenant holding the license.
                                for (final ComputingEnvironment ceWE : (wuToWa.containsKey(envToCheck.getName())) ?
                                        wuToWa.get(envToCheck.getName()) :
                                        new HashSet<>(Arrays.asList(envToCheck)))
                                {
                                    // IFW, custom apps and unlicensed roles are never
                                    // auto-removed. The environment must also allow
                                    // AUTO_REMOVE_EXPIRED_ROLE.
                                    if (ceWE.isAutoRemoveExpiredRole() &&
                                            !ProductUtil.isCustomApp(product) &&
                                            !"ifw".equalsIgnoreCase(license.getTrigram()) && license.isLicensed())
                                    {
                                        if (!licensesToRemove.containsKey(ceWE.getName()))
                                        {
                                            final Map<String, Set<License>> li = new HashMap<>();
                                            li.put(ceWE.getName(), new HashSet<>());
                                            licensesToRemove.put(ceWE.getName(), li);
                                        }
                                        final Map<String, Set<License>> li = licensesToRemove.get(ceWE.getName());
                                        if (!li.containsKey(envToCheck.getName()))
                                        {
                                            li.put(envToCheck.getName(), new HashSet<>());
                                        }
                                        li.get(envToCheck.getName()).add(License.fromUid(license.getUid(), envToCheck.getOnlineInstance(),
                                                license.isLicensed(), license.isRestricted()));
                                        logger.info(String.format("auto remove role %s from tenant %s and user %s",
                                                license.getTrigram(), envToCheck.getName(), person.getName()));
                                    }
                                }
                            }
                        }

                        // A tenant with only custom roles contributes no StartupRoles and does not
                        // count as a first connection. If every tenant is like that, the call ends
                        // with error code 6.
                        if (atLeastOneRole) // discard tenants holding only custom roles
                        {

                            firstConnection = true; // at least one role for a granted tenant

                            startup.getRoles().add(tmp);

                            // platform admins also get the operator role
                            final ComputingEnvironment ce = adminPlatforms.get(envrole);

                            if (ce != null && ce.isPlatform())
                            {
                                final StartupRolesEntry operatorEntry = new StartupRolesEntry();
                                operatorEntry.setId("Operator");
                                operatorEntry.setName("Platform Manager");
                                operatorEntry.setDefault("Operator".equals(operatorRole));

                                if ("Operator".equals(operatorRole))
                                {
                                    defaultFound = true;
                                }

                                entries.add(operatorEntry);
                            }
                            logger.trace("value of entries before collections sort : {}", entries);
                            logger.trace("value of size entries before collections sort : {}", entries.size());
                            // Order entries so default role appear first
                            Collections.sort(entries, new Comparator<StartupRolesEntry>() {
                                @Override
                                public int compare(final StartupRolesEntry c1, final StartupRolesEntry c2)
                                {
                                    return (c1.isDefault()) ? -1 : (c2.isDefault() ? 1 : 0);
                                }
                            });

                            tmp.getRoles().addAll(entries);
                        }
                    }

                    if (!licensesAutoGranted.isEmpty())
                    {
                        // The roles map keys by platform and keeps only platforms that received
                        // auto-grants. Duplicate platform keys would make toMap throw, so each
                        // platform must appear at most once in startup.getRoles().
                        final Map<String, List<StartupRolesEntry>> rolesByEnv = startup.getRoles().stream()
                                .filter(role -> licensesAutoGranted.containsKey(role.getPlatform()))
                                .map(role -> new AbstractMap.SimpleEntry<>(role.getPlatform(), role.getRoles()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                        licensesAutoGranted.forEach((tenantForAutoGrant, product) -> {
                            final List<StartupRolesEntry> rolesForTenant;

                            // An auto-grant for a linked environment that has no roles entry yet
                            // gets its own StartupRoles block.
                            if (!rolesByEnv.containsKey(tenantForAutoGrant))
                            {
                                logger.debug("[AUTO-GRANT] Add Entry for tenant WU : {}", tenantForAutoGrant);
                                final StartupRoles tmp = new StartupRoles();
                                tmp.setPlatform(tenantForAutoGrant);
                                startup.getRoles().add(tmp);
                                rolesForTenant = tmp.getRoles();
                            }
                            else
                            {
                                rolesForTenant = rolesByEnv.get(tenantForAutoGrant);
                            }
                            product.forEach(license -> {
                                logger.debug("[AUTO-GRANT] Add role {} to startup for tenant {}", license.getTrigram(), tenantForAutoGrant);
                                final StartupRolesEntry entry = new StartupRolesEntry();
                                entry.setId(license.getTrigram());
                                entry.setName(license.getProduct().getTitle());
                                entry.setDefault(false);
                                rolesForTenant.add(entry);
                            });
                        });
                    }

                    // With no stored default among the entries, the first entry of the first
                    // non-empty block becomes the default.
                    if (!defaultFound)
                    {
                        for (int i = 0; i < startup.getRoles().size(); i++)
                        {
                            final List<StartupRolesEntry> entries = startup.getRoles().get(i).getRoles();
                            if (!entries.isEmpty())
                            {
                                entries.get(0).setDefault(true);
                                break;
                            }
                        }
                    }

                    if (!firstConnection)
                    {
                        log.addInput("message", "invitation.not.assigned");
                        log.saveLog(AuditEventType.LOGIN_INVITATION, false);

                        final int errorCode = 6;
                        final String message = "code " + errorCode + " : invitation.not.assigned";
                        startupLog.saveLog(person.getName(), "ko", message);
                        return RestResponse.returnError(errorCode, nls, "invitation.not.assigned");
                    }
                    final Set<String> allIDs2 = new HashSet<>();
                    String operatorRoleId = null;
                    for (final StartupRoles sr : startup.getRoles())
                    {
                        for (final StartupRolesEntry sre : sr.getRoles())
                        {
                            allIDs2.add(sre.getId());
                            if (sre.isDefault())
                            {
                                operatorRoleId = sre.getId();
                                startup.setDefaultRole(operatorRoleId);
                            }
                        }
                    }

                    String priorityRole = null;
                    if (cloud)
                    {
                        priorityRole = PersonServices.priorityRole(allIDs2);
                    }
                    else
                    {
                        priorityRole = PersonServices.priorityRoleOnPremise(allIDs2);
                    }

                    // A non-empty priority role overrides every default flag: it becomes the only
                    // default across all blocks. The cloud and on-premise rules are chosen
                    // separately.
                    if (!priorityRole.isEmpty())
                    {
                        operatorRoleId = priorityRole;
                        startup.setDefaultRole(operatorRoleId);

                        for (final StartupRoles sr : startup.getRoles())
                        {
                            for (final StartupRolesEntry sre : sr.getRoles())
                            {
                                if (sre.getId().equals(operatorRoleId))
                                {
                                    sre.setDefault(true);
                                }
                                else
                                {
                                    sre.setDefault(false);
                                }
                            }
                        }
                    }
                    pcs.lap("Display-Role");
                }
                // End Role Section

                // Services section
                if (cloud)
                {
                    startupServicesCloud(startup, factory, allGrantedPlatforms, person.getName());
                }
                else
                {
                    startupServicesOnPremise(startup, factory, request);
                }
                pcs.lap("startupServicesCloud");
            }
            pcs.lap("data");

            if (!licensesToRemove.isEmpty())
            {

                logger.debug("Auto Ungrant : {}", licensesToRemove);

                for (final Map.Entry<String, Map<String, Set<License>>> entry : licensesToRemove.entrySet())
                {
                    final String toungrant = entry.getKey();
                    final Map<String, Set<License>> licenseFromEnvironment = entry.getValue();

                    logger.debug("product to remove : {}", licenseFromEnvironment);
                    // Auto-ungrant runs once per outer key. Each resulting audit entry uses that
                    // key as its platform, and an empty OK list is logged as a failure.
                    final GrantLicense status = LicensesServices.autoUnGrantLicenses(factory, person, licenseFromEnvironment,
                            "", Locale.ENGLISH);

                    final String twoUser = person.getName();

                    log.setContext(factory.getContext());
                    final Map<String, Set<String>> ungrantuser = status
                            .getStatus()
                            .stream()
                            .flatMap(tentantStatuses -> tentantStatuses
                                    .getUsers()
                                    .stream()
                                    .filter(statusUser -> twoUser.equalsIgnoreCase(statusUser.getId()))
                                    .flatMap(statusUser -> statusUser
                                            .getOk()
                                            .stream())
                                    .map(trg -> new AbstractMap.SimpleEntry<>(toungrant,
                                            trg)))
                            .collect(Collectors
                                    .groupingBy(Map.Entry::getKey,
                                            Collectors.mapping(entry1 -> entry1.getValue(),
                                                    Collectors.toSet())));

                    ungrantuser.entrySet().stream().forEach(e -> {
                        log.setPlatform(e.getKey());
                        log.addInput("userID", twoUser);
                        final String ungrantedRoles = e.getValue().stream().collect(Collectors.joining(","));

                        log.addInput("rolesList", ungrantedRoles);
                        if (!ungrantedRoles.isEmpty())
                        {
                            log.saveLog(AuditEventType.AUTO_REMOVE_EXPIRED_ROLE, true);
                        }
                        else
                        {
                            log.saveLog(AuditEventType.AUTO_REMOVE_EXPIRED_ROLE, false);
                        }
                    });
                }
            }

            try
            {
                // A failure on the final commit is only logged. The response is still successful.
                factory.commitWithCheck();
            } catch (final MatrixException e)
            {
                logger.error("Exception in GET /startup", e);
            }
            pcs.lap("commitWithCheck").log();

            log.saveLog(AuditEventType.LOGIN, true);
            startupLog.saveLog(person.getName(), "ok", "");

            updatePCSStartup(managerName, ((System.nanoTime() - beginTime) / 1000000L));

            return RestResponse.success(startup, request, pcs, lastModifiedDate, RestUtil.noCache()).build();

        } catch (final Exception e)
        {
            logger.error("Exception in GET /startup", e);
            try
            {
                // Any open transaction is aborted before the error response. The finally block
                // shuts the context down on every path.
                factory.abortIfActive();
            } catch (final MatrixException e1)
            {
                logger.error("Exception in GET /startup", e);
            }
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            log.addInput("message", sw.toString());
            log.saveLog(AuditEventType.LOGIN, false);

            final String errorMsg = e.getMessage();
            if (errorMsg != null)
            {
                startupLog.saveLog("callStartupFailed", "ko", errorMsg);
            }

            updatePCSStartup(managerName, ((System.nanoTime() - beginTime) / 1000000L));

            return RestResponse.serverError(errorMsg);
        } finally
        {
            factory.getContext().shutdown();
        }
    }

}
