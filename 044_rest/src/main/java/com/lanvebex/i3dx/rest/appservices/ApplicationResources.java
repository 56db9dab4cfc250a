/*
 * Exposes REST endpoints under /app for platform administrators to list, create, update and delete
 * custom applications, and to read or change which users hold an application's license. It also
 * serves the icon ZIP for a user's applications. Each endpoint follows the same sequence. It opens
 * an authenticated context from RestService and wraps it in a Matrix object, checks the CSRF
 * header on writes when protection is on, and starts a transaction. It then checks
 * PersonUtil.isAdmin (or support access) on the target platforms before touching data. Writes
 * clear the application cache, save audit entries and commit. Only after the commit does a
 * RefreshCompassAsync start for the platforms it collected, so the background refresh runs against
 * data that is already committed.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuthorizedAppOnUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Paginator;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.config.PowerByV5Config;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDNameString;
import com.lanvebex.i3dx.rest.appsmngttypes.CustomApplication2;
import com.lanvebex.i3dx.rest.appsmngttypes.CustomApplicationUI2;
import com.lanvebex.i3dx.rest.appsmngttypes.Process;
import com.lanvebex.i3dx.rest.appsmngttypes.ProcessList;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.appsmngttypes.RawCustomApplication;
import com.lanvebex.i3dx.rest.appsmngttypes.RawCustomApplications;
import com.lanvebex.i3dx.rest.util.IconZipStreamingOutput;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state in fields, only the static logger, so each method below builds its
 * own context, Matrix wrapper, timing object and message catalog for the request it serves.
 */
@Path("/app")
public class ApplicationResources extends RestService {

    /**
     * Response bean that createCustomApplication returns in the cloud branch. It carries a result
     * code (set to 0 there), the localized success message, and the generated product id, which is
     * also the new application's name.
     */
    static class CreatedApplication {

        protected int code;
        protected String message;
        protected String id;

        public CreatedApplication() {
            super();
        }

        /**
         * @return the code
         */
        public int getCode() {
            return this.code;
        }

        /**
         * @param code the code to set
         */
        public void setCode(int code) {
            this.code = code;
        }

        /**
         * @return the message
         */
        public String getMessage() {
            return this.message;
        }

        /**
         * @param message the message to set
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * @return the id
         */
        public String getId() {
            return this.id;
        }

        /**
         * @param id the id to set
         */
        public void setId(String id) {
            this.id = id;
        }

    }

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger(ApplicationResources.class);

    /**
     * Runs in three modes. With ui=true and no platform or id, it returns only the form choices
     * (types and quadrants). With a platform and an id, it returns one Process carrying granted
     * and removable flags. With a platform only, it returns a sorted, filtered and paged
     * ProcessList. Every mode except the first needs a platform and platform admin rights; ui=true
     * with a platform but no id falls through to the list, and the list response carries no ui
     * block.
     */
    @GET
    @Path("/custom")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response getCustomApplications(@Context HttpServletRequest iRequest,
            @DefaultValue("") @QueryParam("id") String appId, @QueryParam("ui") boolean withUI,
            @DefaultValue("") @QueryParam("platform") String restrictPlatform,
            @DefaultValue("asc") @QueryParam("sort_direction") String direction,
            @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("10") @QueryParam("limit") int limit,
            @DefaultValue("") @QueryParam("query") String query)
            throws MatrixException, IOException {

        PCS pcs = new PCS("get-app-custom");
        // Resolves localized labels in the request's locale; the type, quadrant and help messages
        // in every response come from this catalog.
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", iRequest.getLocale());

        // Try-with-resources closes the context on every exit path, including the early
        // bad-request and forbidden returns below.
        try (matrix.db.Context c = getAuthenticatedContext(iRequest, false)) {
            Matrix mx = new Matrix(c);
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(iRequest, mx));

            // The ui block is built before any argument or permission check because the bare-ui
            // response below needs it and the single-app response reuses it.
            CustomApplicationUI2 ui = new CustomApplicationUI2();
            for (Application.Type type : ApplicationUtil.getSupportedCustomType()) {
                CoupleIDNameString coupleIDNameString = new CoupleIDNameString();
                coupleIDNameString.setId(type.getType());
                coupleIDNameString.setName(catalog.getMessage(type.getDisplayName()));
                ui.getType().add(coupleIDNameString);
            }

            // PLAY and OTHER are not offered as choices. The label key is built from the
            // lowercased enum text: a quadrant whose toString is NORTH reads the key
            // compass.north.title.
            for (Quadrant quadrant : Quadrant.values()) {
                if (quadrant != Quadrant.PLAY && quadrant != Quadrant.OTHER) {
                    CoupleIDNameString coupleIDNameString = new CoupleIDNameString();
                    coupleIDNameString.setId(quadrant.toString());
                    coupleIDNameString
                            .setName(catalog.getMessage("compass." + quadrant.toString().toLowerCase() + ".title"));
                    ui.getQuadrant().add(coupleIDNameString);
                }
            }

            // Only this exact combination skips the platform requirement; ui=true with an id but
            // no platform still gets the 400 below.
            if (withUI && restrictPlatform.isEmpty() && appId.isEmpty()) {
                CustomApplication2 udata = new CustomApplication2();
                udata.setUi(ui);
                return Response.ok(udata).cacheControl(RestUtil.noCache()).build();
            }

            // From here on every mode works on a single platform, so a missing platform is
            // rejected before any transaction is opened.
            if (restrictPlatform.isEmpty()) {
                return RestResponse.badRequest("argument platform is required");
            }

            // Only "desc", in any letter case, gives descending order; any other value, including
            // an unknown one, sorts ascending.
            boolean ascending = true;
            if (direction.equalsIgnoreCase("desc")) {
                ascending = false;
            }

            // Read from the raw id before any fetch. It matters only in the single-app branch,
            // where it locks removal and editing when no custom role blocks removal.
            boolean bypass = PowerByV5Config.isPowerBy(appId);

            // Nothing is written in this method, so every exit after this point ends the
            // transaction with abort instead of commit.
            mx.beginTransactionReadOnly();
            pcs.lap("transaction");

            Person creator = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            ComputingEnvironment platform = new ComputingEnvironment(restrictPlatform);
            mx.fetch(platform);

            // The caller must administer the requested platform, otherwise the transaction is
            // aborted and a 403 is returned before any application data is read.
            if (!PersonUtil.isAdmin(mx, creator, platform)) {
                mx.abort();
                return RestResponse.forbidden();
            }

            // Single-application branch: the app and its link to this platform are fetched so the
            // link's visibility and status can fill the private and active flags.
            if (!appId.isEmpty()) {
                Application app = new Application(appId);
                mx.fetch(app);
                AuthorizedAppOn rel = new AuthorizedAppOn(app, platform);
                mx.fetch(rel);

                // Supplies the base URL that app.getIcon combines with the stored icon value.
                AppsServices a = new AppsServices(iRequest, mx);
                String iconURL = a.getMyappsIconURL();

                Process process = new Process();
                // The uid joins platform and app names with a colon, so platform P1 and app A give
                // "P1:A".
                process.setUid(platform.getName() + ":" + app.getName());
                process.setId(app.getName());
                // Display name, tooltip, description and icon are stored as entered by
                // administrators and are escaped before they go into the response.
                process.setName(StringUtil.escape(app.getDisplayName()));
                process.setTooltip(StringUtil.escape(app.getAppName()));
                process.setDescription(StringUtil.escape(app.getDescription()));
                process.setType(catalog.getMessage(app.getAppType().getDisplayName()));
                process.setTypeId(app.getAppType().getType());
                process.setPlatform(platform.getName());
                process.setPlatformName(platform.getDisplayName());
                process.setIcon(StringUtil.escape(app.getIcon(iconURL)));
                process.setPrivate(rel.getVisibility().equals(AuthorizedAppOn.Visibility.Private));
                process.setActive(rel.getStatus().equals(AuthorizedAppOn.Status.Active));
                process.setQuadrant(getXSDQuadrant(app.getQuadrant()));
                process.setCustom(true);
                process.setError(app.getError());

                // Check if anyone on the platform owns the app license
                boolean grantFlag = false;
                if (EnvPropertyUtil.isCloud(mx.getContext())) {
                    grantFlag = FactoryRepository.getInstance()
                            .getUserRoleRepository(mx)
                            .getCountPerLicense(platform.getName(), new License(app.getName())) > 0;
                } else {
                    Map<String, Person> people = UserRoleUtil.getPersonsThatOwn(mx, new License(app.getName()),
                            platform.getName());
                    grantFlag = !people.isEmpty();
                }
                process.setGranted(grantFlag);

                // Launch info depends on the stored type: Web gives the URL, Native gives the
                // workbench plus the exe, Widget gives the URL plus the config. Any other type
                // leaves both unset.
                if (app.getAppType() == Application.Type.Web) {
                    process.setLaunchinfos(app.getUrl());
                } else if (app.getAppType() == Application.Type.Native) {
                    process.setLaunchinfos(app.getWorkbench());
                    process.setExe(app.getExe());
                } else if (app.getAppType() == Application.Type.Widget) {
                    process.setLaunchinfos(app.getUrl());
                    process.setConfig(app.getConfig());
                }

                // Custom-role relations are read while the transaction is still open; the loop
                // below works on the returned list after the abort.
                List<AuthorizedRoleOn> roleOnApps = RoleUtil.getAuthorizedRoleOnRelations(mx, platform);

                mx.abort();

                int countRole = 0;
                String roleName = "";
                String roleApp = "";
                // A custom role made only of this application prevents its removal
                process.setRemove(true);
                for (AuthorizedRoleOn roleOnApp : roleOnApps) {
                    if (roleOnApp.getRole().getRoleApps().equals(app.getName())) {
                        roleName = roleOnApp.getRole().getRoleName();
                        roleApp = roleOnApp.getRole().getRoleApps();
                        countRole++;
                        logger.debug("number of custom roles = {}", countRole);
                        if (countRole > 1) {
                            break;
                        }
                    }
                }
                // Outcomes: one single-app role gives not removable, with help naming that role.
                // Several give not removable, with the generic help. None on a PowerBy app gives
                // neither removable nor editable. Otherwise the default of removable stays. DELETE
                // /custom refuses the same single-app-role case.
                if (countRole == 1) {
                    logger.error("Custom role '{}' contains only one TPA '{}' -> set remove false", roleName, roleApp);
                    process.setRemove(false);
                    process.setHelpMessage(catalog.getMessage("app.delete.issue", new Object[] { roleName }));
                } else if (countRole > 1) {
                    logger.error("Set remove false -> '{}' is used for several custom role", app.getName());
                    process.setRemove(false);
                    process.setHelpMessage(catalog.getMessage("app.delete.issue.several"));
                } else if (bypass) {
                    process.setRemove(false);
                    process.setEditable(false);
                }

                // Compatibility is stored as CSV and returned as a list; an empty value leaves the
                // list empty.
                List<String> compatibility = Util.csvToList(app.getCompatibility());
                if (!compatibility.isEmpty()) {
                    for (String val : compatibility) {
                        process.getCompatibility().add(val);
                    }
                }

                if (withUI) {
                    CustomApplication2 udata = new CustomApplication2();
                    udata.setApp(process);
                    udata.setUi(ui);
                    return Response.ok(udata).cacheControl(RestUtil.noCache()).build();
                }
                return Response.ok(process).cacheControl(RestUtil.noCache()).build();
            }
            // List all applications linked to this platform

            ProcessList list = new ProcessList();
            List<Application> applications = new ArrayList<>();

            Map<String, AuthorizedAppOn.Visibility> mapv = new HashMap<>();
            Map<String, AuthorizedAppOn.Status> maps = new HashMap<>();

            // Build the list of apps linked to that platform...
            List<AuthorizedAppOn> links = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(mx, platform,
                    AuthorizedAppOnUtil.getPrivateAndPublicSet(),
                    AuthorizedAppOnUtil.getActiveAndInactiveSet());
            pcs.lap("fetch");

            mx.abort();
            pcs.lap("abort");

            // The contains check keeps one entry per application even if several links return it.
            // The maps are filled for every link, so a later link for the same name overwrites the
            // earlier visibility and status.
            for (AuthorizedAppOn link : links) {
                Application candidate = link.getApplication();
                if (!applications.contains(candidate)) {
                    applications.add(candidate);
                }
                mapv.put(candidate.getName(), link.getVisibility());
                maps.put(candidate.getName(), link.getStatus());
            }
            // Sorting happens before filtering and paging, so a given offset always points into
            // the same locale-aware order.
            Collections.sort(applications, new ApplicationComparator(iRequest.getLocale(), ascending));

            pcs.lap("sort");
            // Filter applications with the query
            List<Application> filtered = applications;
            // An empty query keeps the whole sorted list.
            if (!query.isEmpty()) {
                filtered = ApplicationUtil.filter(applications, query);
            }
            pcs.lap("filter");

            // The count is the filtered total before paging, not the size of the returned page.
            list.setCount(filtered.size());

            // Paginate
            Paginator paginator = new Paginator(limit).offset(offset);
            for (Application app : filtered) {
                if (paginator.skip()) {
                    continue;
                }
                if (paginator.done()) {
                    break;
                }
                paginator.item();

                // The icon base URL is recomputed for each emitted item, after the transaction has
                // been aborted.
                AppsServices a = new AppsServices(iRequest, mx);
                String iconURL = a.getMyappsIconURL();

                Process process = new Process();
                process.setUid(platform.getName() + ":" + app.getName());
                process.setId(app.getName());
                process.setName(StringUtil.escape(app.getDisplayName()));
                process.setTooltip(StringUtil.escape(app.getAppName()));
                process.setDescription(StringUtil.escape(app.getDescription()));
                process.setType(catalog.getMessage(app.getAppType().getDisplayName()));
                process.setTypeId(app.getAppType().getType());
                process.setPlatform(platform.getName());
                process.setPlatformName(platform.getDisplayName());
                process.setIcon(StringUtil.escape(app.getIcon(iconURL)));
                // Both lookups always find an entry, because every application in the list was
                // added in the same loop that filled mapv and maps.
                process.setPrivate(mapv.get(app.getName()).equals(AuthorizedAppOn.Visibility.Private));
                process.setActive(maps.get(app.getName()).equals(AuthorizedAppOn.Status.Active));
                process.setQuadrant(getXSDQuadrant(app.getQuadrant()));
                process.setCustom(true);

                // Unlike the single-app branch, the list sets only the workbench for Native apps
                // and leaves exe and error unset.
                if (app.getAppType() == Application.Type.Web) {
                    process.setLaunchinfos(app.getUrl());
                } else if (app.getAppType() == Application.Type.Native) {
                    process.setLaunchinfos(app.getWorkbench());
                } else if (app.getAppType() == Application.Type.Widget) {
                    process.setLaunchinfos(app.getUrl());
                    process.setConfig(app.getConfig());
                }

                List<String> compatibility = Util.csvToList(app.getCompatibility());
                if (!compatibility.isEmpty()) {
                    for (String val : compatibility) {
                        process.getCompatibility().add(val);
                    }
                }

                list.getData().add(process);
            }
            pcs.lap("process").log();

            return Response.ok(list).cacheControl(RestUtil.noCache()).build();

        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in GET /app/custom", exception);
            return RestResponse.serverError(exception.getMessage());
        }
    }

    /**
     * Creates one custom application linked to every platform in the CSV platforms field. The
     * caller must administer all of those platforms. A random free product id becomes the name of
     * both the new Application and a matching Product, which is how update and delete later find
     * the product from the app id. Every change runs in one read-write transaction, and the
     * compass refresh starts only after the commit.
     */
    @POST
    @Path("/custom")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response createCustomApplication(@Context HttpServletRequest iRequest,
            @DefaultValue("") @FormParam("displayname") String displayName,
            @DefaultValue("") @FormParam("icon") String icon,
            @DefaultValue("") @FormParam("launchinfos") String launchinfos,
            @DefaultValue("") @FormParam("tooltip") String tooltip,
            @DefaultValue("") @FormParam("description") String description,
            @DefaultValue("Web") @FormParam("type") String type,
            @DefaultValue("North") @FormParam("quadrant") String quadrant,
            @DefaultValue("Public") @FormParam("visibility") String visibility,
            @DefaultValue("") @FormParam("config") String config, @DefaultValue("") @FormParam("exe") String exe,
            @DefaultValue("") @FormParam("error") String error,
            @DefaultValue("") @FormParam("platforms") String platforms,
            @DefaultValue("") @FormParam("compatibility") String compatibility)
            throws IOException {

        PCS pcs = new PCS("post-app-custom");
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", iRequest.getLocale());

        try (matrix.db.Context c = getAuthenticatedContext(iRequest, false)) {
            Matrix mx = new Matrix(c);
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(iRequest, mx));

            // The CSRF check runs only when protection is activated for this context. A failure
            // throws SecurityError, which the last catch turns into a 403.
            if (EnvPropertyUtil.isCsrfProtectionActivated(c)) {
                SecurityCSRF.checkTokenCSRF(iRequest, iRequest.getHeader("X-DS-CSRFTOKEN"));
            }

            // Type, quadrant and visibility are checked case-insensitively before any transaction
            // is opened, so an invalid value costs no database work. The raw string, with its
            // original case, is what gets stored.
            if (!type.equalsIgnoreCase("Web") && !type.equalsIgnoreCase("Native") && !type.equalsIgnoreCase("Widget")) {
                logger.warn("Invalid arguments, type should be Web, Native or Widget, got {}", type);
                return RestResponse.badRequest("argument type must be Web, Native or Widget");
            }

            if (!quadrant.equalsIgnoreCase("North") && !quadrant.equalsIgnoreCase("East")
                    && !quadrant.equalsIgnoreCase("South") &&
                    !quadrant.equalsIgnoreCase("West") && !quadrant.equalsIgnoreCase("Play")) {
                logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
                return RestResponse.badRequest("argument quadrant must be North, East, South, West or Play");
            }

            if (!visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Public.toString())
                    && !visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Private.toString())) {
                logger.warn("Invalid arguments, visibility should be {} or {}, got {}",
                        AuthorizedAppOn.Visibility.Public.toString(), AuthorizedAppOn.Visibility.Private.toString(),
                        visibility);
                return RestResponse.badRequest("argument visibility must be Public or Private");
            }

            // From here on every early return aborts first, so a rejected request leaves nothing
            // behind.
            mx.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Check that user has admin access
            Set<String> platforms2Check = Util.csvToSet(platforms);

            if (platforms2Check.isEmpty()) {
                mx.abort();
                return RestResponse.badRequest("Attribute platforms is required");
            }

            Person creator = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            // All or nothing: a single platform the caller does not administer rejects the whole
            // request before the application or product is created.
            for (String platformAsString : platforms2Check) {
                ComputingEnvironment environment = new ComputingEnvironment(platformAsString);
                if (!PersonUtil.isAdmin(mx, creator, environment)) {
                    logger.warn("User {} is not manager of platform {} so he cannot create custom applications",
                            creator, environment);
                    mx.abort();
                    return RestResponse.forbidden();
                }
            }
            pcs.lap("permission");

            // The display name has newlines cleaned, is trimmed, and is cut to its first 45
            // characters (a 50-character name keeps characters 1 to 45). Tooltip and description
            // are trimmed and cut to 255 characters. Empty values are accepted unchanged.
            displayName = StringUtil.cleanNl(displayName.trim());
            if (displayName.length() > 45) {// Maxlen 45
                logger.debug("displayname length is more than 45 ({})", displayName.length());
                displayName = displayName.substring(0, 45);
                logger.debug("displayname is now '{}'", displayName);
            }

            tooltip = tooltip.trim();
            if (tooltip.length() > 255) {
                logger.debug("tooltip length is more than 255 ({})", tooltip.length());
                tooltip = tooltip.substring(0, 255);
                logger.debug("tooltip is now '{}'", tooltip);
            }

            description = description.trim();
            if (description.length() > 255) {
                logger.debug("description length is more than 255 ({})", description.length());
                description = description.substring(0, 255);
                logger.debug("description is now '{}'", description);
            }

            pcs.lap("check");

            // Find a random available Product
            String productId = ProductUtil.randomProductName(mx);
            pcs.lap("random");

            logger.debug("Generated random product id {}", productId);

            // Build then create the Product
            Product product = new Product(productId);
            product.setTitle(displayName);
            logger.debug("Build product\n{}", product.dump());

            Application application = new Application(productId);
            application.setBrand("CUSTOM");
            application.setDisplayName(displayName);
            application.setAppName(tooltip);
            application.setIcon(icon);
            application.setQuadrant(quadrant);
            application.setAppType(type);
            application.setDescription(description);
            application.setError(error);

            // Type-specific fields are chosen by comparing the submitted type to each Type's
            // getType value, ignoring case. Web and Widget are also given state Static.
            if (type.equalsIgnoreCase(Application.Type.Web.getType())) {
                logger.debug("Type of the 3thr party app : {} / {}", type, Application.Type.Web.getType());
                application.setState("Static");
                application.setUrl(launchinfos);
            }

            if (type.equalsIgnoreCase(Application.Type.Native.getType())) {
                logger.debug("Type of the 3thr party app : {} / {}", type, Application.Type.Native.getType());
                application.setWorkbench(launchinfos);
                application.setExe(exe);
            }

            if (type.equalsIgnoreCase(Application.Type.Widget.getType())) {
                logger.debug("Type of the 3thr party app : {} / {}", type, Application.Type.Widget.getType());
                application.setState("Static");
                application.setUrl(launchinfos);
                application.setConfig(config);
            }

            // One space on either side of a comma is removed: "Web , Native" becomes "Web, Native"
            // after the first replace and "Web,Native" after the second. An empty field leaves
            // compatibility unset.
            if (!compatibility.isEmpty()) {
                // Sanitize string (beware of spaces but ok with anything else (Native, web))
                compatibility = compatibility.replace(" ,", ",").replace(", ", ",");
                application.setCompatibility(compatibility);
            }

            // The application must exist before the AuthorizedAppOn relations below can connect it
            // to platforms.
            mx.create(application);
            pcs.lap("app");

            // Platforms are queued on this object inside the loop, and it is started only after
            // the commit.
            RefreshCompassAsync async = new RefreshCompassAsync(mx);

            for (String platformName : platforms2Check) {
                ComputingEnvironment platform = new ComputingEnvironment(platformName);

                // For public visibility a ProductServices.AsynchMet thread is started for each
                // platform right away, inside the loop and before the commit.
                if (visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Public.toString())) {
                    ProductServices.AsynchMet thread = new ProductServices.AsynchMet(mx, productId, platform);
                    thread.start();
                }

                // Both branches set the visibility; the update case fetches the existing relation
                // first, and both cases then go through the same connect call.
                AuthorizedAppOn relation = new AuthorizedAppOn(application, platform);
                if (mx.exists(relation)) {
                    mx.fetch(relation);
                    // Update
                    relation.setVisibility(visibility);
                } else {
                    // Add one relation
                    relation.setVisibility(visibility);
                }

                mx.connect(relation);

                // Refresh the compass id of the creator
                PersonServices.refreshCompassID(mx, creator);

                // Need to refresh after the commit
                async.add(platform);
            }
            pcs.lap("link");

            // Cleared after the links change and before the commit, so cached application lists
            // are rebuilt on a later read.
            AppsServices.clearApplicationCache(mx);

            product.create(mx);
            pcs.lap("product");

            // save creation of additional app
            for (String platformAsString : platforms2Check) {
                AuditLog log = new AuditLog(iRequest, platformAsString);
                log.setContext(c);
                log.addCasInfo(RestCASUtil.getUserInfos(iRequest));
                log.addInput("additionalAppName", application.getDisplayName());
                log.saveLog(AuditEventType.CREATE_ADDITIONAL_APP, true);
            }

            mx.commit();
            pcs.lap("commit").log();

            // Refresh Compass in background
            async.start();

            // Cloud callers get a CreatedApplication with code 0 and the id as a separate field.
            // Others get the success message with the id appended in parentheses, as in "<message>
            // (<id>)".
            if (EnvPropertyUtil.isCloud(mx.getContext())) {
                CreatedApplication createdApplication = new CreatedApplication();
                createdApplication.setCode(0);
                createdApplication.setMessage(catalog.getMessage("app.create.success"));
                createdApplication.setId(productId);

                return Response.status(Response.Status.OK.getStatusCode())
                        .entity(createdApplication)
                        .cacheControl(RestUtil.noCache())
                        .build();
            } else {
                return RestResponse.success(catalog.getMessage("app.create.success") + " (" + productId + ")");
            }

        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in POST /app/custom", exception);
            return RestResponse.serverError(exception.getMessage());
        } catch (SecurityError exception) {
            logger.error("Exception in POST /app/custom", exception);
            return RestResponse.error(403, exception.getMessage(), "Access forbidden");
        }
    }

    /**
     * Updates a custom application's fields (PowerBy apps excepted) and brings its platform links
     * in line with the platforms list: missing platforms that the caller manages are disconnected,
     * existing ones get their visibility updated, new ones are connected.
     */
    @PUT
    @Path("/custom")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response updateCustomApplication(@Context HttpServletRequest iRequest,
            @DefaultValue("") @FormParam("id") String appId,
            @DefaultValue("") @FormParam("displayname") String displayName,
            @DefaultValue("") @FormParam("icon") String icon,
            @DefaultValue("") @FormParam("launchinfos") String launchinfos,
            @DefaultValue("") @FormParam("tooltip") String tooltip,
            @DefaultValue("") @FormParam("description") String description,
            @DefaultValue("North") @FormParam("quadrant") String quadrant,
            @DefaultValue("Public") @FormParam("visibility") String visibility,
            @DefaultValue("") @FormParam("config") String config, @DefaultValue("") @FormParam("exe") String exe,
            @DefaultValue("") @FormParam("error") String error,
            @DefaultValue("") @FormParam("platforms") String platforms,
            @DefaultValue("") @FormParam("compatibility") String compatibility)
            throws IOException {

        // Try-with-resources closes the context on every return, including the validation failures
        // below.
        try (matrix.db.Context c = getAuthenticatedContext(iRequest, false)) {

            PCS pcs = new PCS("put-app-custom");
            Matrix mx = new Matrix(c);
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(iRequest, mx));

            if (EnvPropertyUtil.isCsrfProtectionActivated(c)) {
                SecurityCSRF.checkTokenCSRF(iRequest, iRequest.getHeader("X-DS-CSRFTOKEN"));
            }

            NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", iRequest.getLocale());

            // There is no type parameter. The type set at creation stays, and the launch fields
            // below follow the stored type.
            if (!quadrant.equalsIgnoreCase("North") && !quadrant.equalsIgnoreCase("East")
                    && !quadrant.equalsIgnoreCase("South") &&
                    !quadrant.equalsIgnoreCase("West") && !quadrant.equalsIgnoreCase("Play")) {
                logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
                return RestResponse.badRequest("argument quadrant must be North, East, South, West or Play");
            }

            // Unlike creation, this comparison is case-sensitive, so only the exact enum texts are
            // accepted here.
            if (!visibility.equals(AuthorizedAppOn.Visibility.Public.toString())
                    && !visibility.equals(AuthorizedAppOn.Visibility.Private.toString())) {
                logger.warn("Invalid arguments, visibility should be {} or {}, got {}",
                        AuthorizedAppOn.Visibility.Public.toString(), AuthorizedAppOn.Visibility.Private.toString(),
                        visibility);
                return RestResponse.badRequest("argument visibility must be Public or Private");
            }

            mx.beginTransactionReadWrite();
            pcs.lap("transaction");
            // Check that user has admin access

            Set<String> platforms2Check = Util.csvToSet(platforms);
            // An empty list is rejected before any admin check, since the link synchronization
            // below treats the set as the full list of platforms the app should be on.
            if (platforms2Check.isEmpty()) {
                mx.abort();
                return RestResponse.badRequest("Attribute platforms is required");
            }
            Person creator = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            // Each platform is checked in turn. For public visibility the AsynchMet thread for a
            // platform starts in the same pass, right after its check passes, and before the
            // application is fetched or the commit runs.
            for (String platformAsString : platforms2Check) {

                ComputingEnvironment environment = new ComputingEnvironment(platformAsString);
                if (!PersonUtil.isAdmin(mx, creator, environment)) {
                    logger.warn("User {} is not manager of platform {} so he cannot update custom applications",
                            creator, environment);
                    mx.abort();
                    return RestResponse.forbidden();
                }

                if (visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Public.toString())) {
                    ProductServices.AsynchMet thread = new ProductServices.AsynchMet(mx, appId, environment);
                    thread.start();
                }

            }
            pcs.lap("permission");

            // The display name is read before any change so that the audit below can record old
            // and new values.
            Application application = new Application(appId);
            mx.fetch(application);
            // app name for further use
            String appName = application.getDisplayName();
            pcs.lap("fetch");

            // PowerBy applications are not updated
            if (!PowerByV5Config.isPowerBy(appId)) {
                // Same cleaning and length limits as creation: newlines removed, trim, 45
                // characters for the display name, 255 for tooltip and description.
                displayName = StringUtil.cleanNl(displayName.trim());
                if (displayName.length() > 45) { // Maxlen 45
                    logger.debug("displayname length is more than 45 ({})", displayName.length());
                    displayName = displayName.substring(0, 45);
                    logger.debug("displayname is now '{}'", displayName);
                }

                tooltip = tooltip.trim();
                if (tooltip.length() > 255) {
                    logger.debug("tooltip length is more than 255 ({})", tooltip.length());
                    tooltip = tooltip.substring(0, 255);
                    logger.debug("tooltip is now '{}'", tooltip);
                }

                description = description.trim();
                if (description.length() > 255) {
                    logger.debug("description length is more than 255 ({})", description.length());
                    description = description.substring(0, 255);
                    logger.debug("description is now '{}'", description);
                }

                pcs.lap("check");

                application.setDisplayName(displayName);
                application.setAppName(tooltip);
                application.setIcon(icon);
                application.setQuadrant(quadrant);
                application.setDescription(description);
                application.setError(error);

                // sync product
                Product product = new Product(appId);
                product.fetch(mx);
                product.setTitle(application.getDisplayName());
                product.update(mx);
                pcs.lap("product");

                // Branches on the stored type. Web and Widget are set back to state Static each
                // time.
                if (application.getAppType() == Application.Type.Web) {
                    application.setState("Static");
                    application.setUrl(launchinfos);
                }
                if (application.getAppType() == Application.Type.Native) {
                    application.setWorkbench(launchinfos);
                    application.setExe(exe);
                }
                if (application.getAppType() == Application.Type.Widget) {
                    application.setState("Static");
                    application.setUrl(launchinfos);
                    application.setConfig(config);
                }
                // An empty compatibility field leaves the stored value unchanged instead of
                // clearing it; a non-empty one gets the same space removal as creation.
                if (!compatibility.isEmpty()) {
                    // Sanitize string (beware of spaces but ok with anything else (Native, web))
                    compatibility = compatibility.replace(" ,", ",").replace(", ", ",");
                    application.setCompatibility(compatibility);
                }

                // Only reached for non-PowerBy apps; every field set above is written in this
                // single update.
                mx.update(application);
                pcs.lap("update");
            }

            // Get done with the links
            List<AuthorizedAppOn> links = ApplicationUtil.getAuthorizedAppOnRelations(mx, application,
                    AuthorizedAppOnUtil.getPrivateAndPublicSet(),
                    AuthorizedAppOnUtil.getActiveAndInactiveSet());
            pcs.lap("relations");

            RefreshCompassAsync async = new RefreshCompassAsync(mx);

            // Every linked platform is queued for refresh, including those disconnected in this
            // pass.
            for (AuthorizedAppOn link : links) {
                logger.debug("Check relation with platform {}", link.getComputingEnvironment().getName());
                // A link to a platform outside the list that the caller manages is dropped, except
                // for PowerBy apps. A link inside the list is updated only when its visibility
                // differs, ignoring case.
                if (!platforms2Check.contains(link.getComputingEnvironment().getName())
                        && !PowerByV5Config.isPowerBy(appId)
                        && PersonUtil.isAdmin(mx, creator, link.getComputingEnvironment())) {
                    // No more connected to that one
                    mx.disconnect(link);
                    logger.debug("Disconnect relation");
                } else if (platforms2Check.contains(link.getComputingEnvironment().getName())) {
                    // Still connected but maybe need an update
                    if (!link.getVisibility().toString().equalsIgnoreCase(visibility)) {
                        link.setVisibility(visibility);
                        mx.update(link);
                        logger.debug("Update relation");
                    }
                }
                // Need to refresh after the commit
                async.add(link.getComputingEnvironment());
            }
            pcs.lap("unlink");

            // Built from the links fetched before the loop, so a platform is connected below only
            // when it had no link at all at the start.
            List<String> linkedPlatforms = AuthorizedAppOnUtil.getComputingEnvironmentNames(links);

            for (String platformAsString : platforms2Check) {
                if (!linkedPlatforms.contains(platformAsString)) {
                    ComputingEnvironment platform = new ComputingEnvironment(platformAsString);
                    // Create a new relation
                    AuthorizedAppOn relation = new AuthorizedAppOn(application, platform);
                    // A relation found here despite being absent from the fetched links ends the
                    // request with a 500.
                    if (!mx.exists(relation)) {
                        relation.setVisibility(visibility);
                        mx.connect(relation);
                        logger.debug("Connect relation with platform {}", platformAsString);
                        // Refresh the compass id of the creator
                        PersonServices.refreshCompassID(mx, creator);
                        // Need to refresh after the commit
                        async.add(platform);
                    } else {
                        logger.error("Relation {} already exists but was not found previously", relation);
                        return RestResponse.serverError();
                    }
                }
            }
            pcs.lap("link");

            // Cleared after all link changes and before the audit and commit, matching the order
            // used at creation.
            AppsServices.clearApplicationCache(mx);

            // save the update of additional app
            if ((null != appName) && (!appName.equals(application.getDisplayName()))) {
                for (String platformAsString : platforms2Check) {
                    AuditLog log = new AuditLog(iRequest, platformAsString);
                    log.setContext(c);
                    log.addCasInfo(RestCASUtil.getUserInfos(iRequest));
                    log.addInput("previousAdditionalAppName", appName);
                    log.addInput("newAdditionalAppName", application.getDisplayName());
                    log.saveLog(AuditEventType.UPDATE_ADDITIONAL_APP, true);
                }
            }

            // The creator's compass id is refreshed again after the commit, on top of the refresh
            // for each newly connected platform, and then the queued platforms are refreshed in
            // the background.
            mx.commit();
            pcs.lap("commit").log();

            // Refresh Compass ID
            PersonServices.refreshCompassID(mx, creator);

            // Refresh Compass asynchronously
            async.start();

            return RestResponse.success(catalog.getMessage("app.update.success"));
        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in PUT /app/custom", exception);
            return RestResponse.serverError(exception.getMessage());
        } catch (SecurityError exception) {
            logger.error("Exception in POST /app/custom", exception);
            return RestResponse.error(403, exception.getMessage(), "Access forbidden");
        }
    }

    /**
     * Route variant that takes the id from the path and delegates to the form-parameter variant,
     * so both routes share one implementation.
     */
    @DELETE
    @Path("/custom/{appid}")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response deleteCustomApplication0(@Context HttpServletRequest iRequest,
            @DefaultValue("") @PathParam("appid") String appId) throws MatrixException {
        logger.info("-----------First delete method ------------" + appId);
        return deleteCustomApplication(iRequest, appId);
    }

    /**
     * Deletes a custom application. The caller must administer at least one platform the app is
     * linked to. User roles for the app and group roles are removed only on those managed
     * platforms. Multi-app custom roles lose this app, while a custom role made of this app alone
     * blocks the whole deletion. The application and its same-id product are then deleted, and all
     * of this commits in one transaction.
     */
    @DELETE
    @Path("/custom")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response deleteCustomApplication(@Context HttpServletRequest iRequest,
            @DefaultValue("") @FormParam("id") String appId) throws MatrixException {

        PCS pcs = new PCS("delete-app-custom");
        NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", iRequest.getLocale());

        // Not opened in a try-with-resources; the finally block at the end shuts the context down
        // on every path.
        matrix.db.Context c = getAuthenticatedContext(iRequest, false);
        Matrix mx = new Matrix(c);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(iRequest, mx));

        try {
            if (EnvPropertyUtil.isCsrfProtectionActivated(c)) {
                SecurityCSRF.checkTokenCSRF(iRequest, iRequest.getHeader("X-DS-CSRFTOKEN"));
            }

            mx.beginTransactionReadWrite();
            pcs.lap("transaction");

            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());

            Application application = new Application(appId);
            logger.debug("Try to delete custom application {}", application);

            RefreshCompassAsync async = new RefreshCompassAsync(mx);

            // Fetched before the custom check; a non-custom application is logged with its full
            // dump and refused with a 403 after an abort.
            mx.fetch(application);
            pcs.lap("fetch");

            if (!application.isCustom()) {
                logger.error("User {} tried to delete app {} which has brand {}", person, application,
                        application.getBrand());
                logger.error(application.dump());
                mx.abort();
                return RestResponse.forbidden();
            }

            // Check current user has manage right on environment
            boolean detected = false;

            // Only the platforms the caller manages are kept in managedPlatformNames. User roles,
            // group roles and audit entries are handled for these platforms alone.
            Map<String, ComputingEnvironment> managed = ComputingEnvironmentUtil.fetchManagedPlatforms(mx, person);

            List<AuthorizedAppOn> links = ApplicationUtil.getAuthorizedAppOnRelations(mx, application,
                    AuthorizedAppOnUtil.getPrivateAndPublicSet(),
                    AuthorizedAppOnUtil.getActiveAndInactiveSet());

            Set<String> managedPlatformNames = new HashSet<>();

            // A platform counts when it is both linked to the app and present in the caller's
            // managed map, keyed by platform name.
            for (AuthorizedAppOn link : links) {
                if (managed.containsKey(link.getComputingEnvironment().getName())) {
                    detected = true;
                    managedPlatformNames.add(link.getComputingEnvironment().getName());
                }
            }

            if (!detected) {
                logger.error(
                        "User {} wants to delete custom application {} but he is not manager on any environments to which the application is linked",
                        person, application);
                mx.abort();
                return RestResponse.forbidden();
            }
            pcs.lap("authorized");

            // Delete user roles related with the application to delete on environments
            List<AuthorizedRoleOn> roleOnApps = new ArrayList<>();
            // User roles are deleted here, before the custom-role check below. When that check
            // refuses, the abort rolls these deletions back along with everything else.
            for (String platformName : managedPlatformNames) {
                logger.debug("Environment {} contains App {}", platformName, application);
                roleOnApps.addAll(RoleUtil.getAuthorizedRoleOnRelations(mx, new ComputingEnvironment(platformName)));

                Set<UserRole> userRoles = FactoryRepository.getInstance().getUserRoleRepository(mx)
                        .getUserRoleOnTenant(platformName, application.getName());

                for (UserRole u : userRoles) {
                    logger.debug("Delete user role {}", u.getName());
                    FactoryRepository.getInstance().getUserRoleRepository(mx).delete(u);
                }
            }
            pcs.lap("delete-userRoles");

            // Roles come only from the managed platforms. A role whose app list is exactly this
            // app refuses the deletion, which is the same case GET /custom reports as not
            // removable.
            for (AuthorizedRoleOn roleOnApp : roleOnApps) {
                String roleName = roleOnApp.getRole().getRoleName();
                String roleApp = roleOnApp.getRole().getRoleApps();
                logger.debug("Role '{}' contains Apps {}", roleName, roleApp);
                if (roleApp.equals(application.getName())) {
                    logger.error(
                            "User {} wants to delete custom application '{}' but custom role '{}' contains only one app",
                            person, roleApp, roleName);
                    mx.abort();
                    return RestResponse.forbidden();
                }
                // Update custom roles that still have other Applications after deleting the
                // application
                if (StringUtil.stringParser(roleApp, ",").contains(application.getName())) {
                    Set<String> output = new HashSet<>();
                    List<String> roleApps = StringUtil.stringParser(roleApp, ",");
                    // Re-created the role by filtring the Application to delete
                    for (String app : roleApps) {
                        if (!app.equals(application.getName())) {
                            output.add(app);
                        }
                    }
                    // Update the custom role
                    roleOnApp.getRole().setRoleApps(StringUtil.dumpSet(output, ","));
                    mx.update(roleOnApp.getRole());
                }
            }
            pcs.lap("linked-custom-role");

            // Refresh Compass after deleting all relations
            for (AuthorizedAppOn link : links) {
                async.add(link.getComputingEnvironment());
            }

            pcs.lap("compass");

            // Deletes the application object itself, not just the managed links.
            mx.delete(application);
            pcs.lap("delete-app");

            // sync product (should be a dynamic product with same id than app)
            Product product = new Product(appId);

            // A missing product is skipped. A product that exists but is not a custom app aborts
            // the whole transaction, which restores the application deleted just before.
            if (product.exists(mx)) {
                product.fetch(mx);
                if (!ProductUtil.isCustomApp(product)) {
                    logger.error("User {} wants to delete product {} which is not app nor dynamic:\n{}", person,
                            product, product.dump());
                    mx.abort();
                    return RestResponse.forbidden();
                }
                // delete product if exists
                product.delete(mx);
            }
            pcs.lap("delete-product");

            // remove role on group
            for (String platformName : managedPlatformNames) {
                UsersGroupServices.removeUsersGroupRole(mx, platformName, appId);
                pcs.lap("removeUsersGroupRole");
            }

            AppsServices.clearApplicationCache(mx);

            // save the removal of additional app
            try {
                for (String platformName : managedPlatformNames) {
                    AuditLog log = new AuditLog(iRequest, platformName);
                    log.setContext(c);
                    log.addCasInfo(RestCASUtil.getUserInfos(iRequest));
                    log.addInput("additionalAppName", application.getDisplayName());
                    log.saveLog(AuditEventType.REMOVE_ADDITIONAL_APP, true);
                }
            } catch (Exception e) {
                logger.error(
                        "Failed to save audite event log for the event of type: remove additional role causing by, ", e);
            }

            mx.commit();
            pcs.lap("commit").log();

            // The background refresh starts only after the commit succeeded.
            async.start();

            return RestResponse.success(catalog.getMessage("app.delete.success"));

        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in DELETE /app/custom", exception);
            return RestResponse.serverError(exception.getMessage());
        } catch (SecurityError exception) {
            logger.error("Exception in POST /app/custom", exception);
            return RestResponse.error(403, exception.getMessage(), "Access forbidden");
        } finally {
            // Runs on every path, including the early forbidden returns, which only abort.
            c.shutdown();
        }

    }

    /**
     * The path allows an optional slash and id: /api/custom/P1 gives an empty id and lists every
     * app linked to P1, while /api/custom/P1/A returns only A, together with its license holders.
     * Callers need support access or admin rights on the platform.
     */
    @GET
    @Path("/api/custom/{platform}{slash : /?}{id : [^/]*}")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response getCustomApplicationAPI(@Context HttpServletRequest iRequest,
            @DefaultValue("") @PathParam("id") String appId, @DefaultValue("") @PathParam("platform") String platformId)
            throws IOException, MatrixException {

        PCS pcs = new PCS("get-app-api-custom");
        matrix.db.Context c = getAuthenticatedContext(iRequest, false);
        Matrix mx = new Matrix(c);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(iRequest, mx));

        try {
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            // Support access is looked up before the transaction opens and, when granted, skips
            // the admin check.
            boolean supportAccess = AccessControls.hasAuthorizationSupportAccess(mx, person.getName());

            mx.beginTransactionReadOnly();
            pcs.lap("transaction");

            ComputingEnvironment platform = new ComputingEnvironment(platformId);
            mx.fetch(platform);
            pcs.lap("platform");

            if (!supportAccess && !PersonUtil.isAdmin(mx, person, platform)) {
                logger.warn("User {} is not manager of platform {} so he cannot get custom applications", person,
                        platform);
                mx.abort();
                return RestResponse.forbidden();
            }
            pcs.lap("permission");

            // Set response object
            RawCustomApplications response = new RawCustomApplications();
            response.setCode(0);
            response.setMessage("success");

            List<AuthorizedAppOn> links = new ArrayList<>();

            // Passes null for both the visibility and the status sets, where GET /custom passes
            // explicit sets for all values.
            if (appId.isEmpty()) {
                // get all connected apps on this platform
                links = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(mx, platform, null,
                        null);
            } else {

                Application app = new Application(appId);
                // An unknown id gives a 404 with no body, after the read transaction is aborted.
                if (!mx.exists(app)) {
                    logger.error("Application {} does not exist", app);
                    mx.abort();
                    return Response.status(Response.Status.NOT_FOUND)
                            .cacheControl(RestUtil.noCache())
                            .build();
                }

                AuthorizedAppOn link = new AuthorizedAppOn(app, platform);
                // The link for the given app and platform is fetched, and errors from it go to the
                // catch below.
                mx.fetch(link);
                links.add(link);
            }

            pcs.lap("fetch");

            for (AuthorizedAppOn link : links) {

                RawCustomApplication application = new RawCustomApplication();
                application.setId(link.getApplication().getName());
                application.setShortname(link.getApplication().getDisplayName());
                application.setLongname(link.getApplication().getAppName());
                application.setType(link.getApplication().getAppType().getType());
                application.setQuadrant(link.getApplication().getQuadrant().toString());
                application.setVisibility(link.getVisibility().toString());
                // The icon is built with an empty base, unlike GET /custom, which uses the URL
                // from AppsServices.
                application.setIcon(link.getApplication().getIcon(""));
                application.setPlatform(platform.getName());

                // Same launch-info rules as GET /custom. Any other type hits the default and
                // leaves launchinfos unset.
                switch (link.getApplication().getAppType()) {
                case Web:
                    application.setLaunchinfos(link.getApplication().getUrl());
                    break;
                case Native:
                    application.setLaunchinfos(link.getApplication().getWorkbench());
                    break;
                case Widget:
                    application.setLaunchinfos(link.getApplication().getUrl());
                    application.setConfig(link.getApplication().getConfig());
                    break;
                default:
                    break;
                }
                // License holders are looked up only for a single-app request, which keeps the
                // full listing from running one user query per app.
                if (!appId.isEmpty()) {
                    Set<String> users = UserRoleUtil.getProducts(mx, link.getApplication().getName(),
                            platform.getName()).getUsers(platform.getName(),
                            new License(link.getApplication().getName()));
                    for (String login : users) {
                        application.getUsers().add(login);
                    }
                    pcs.lap("users");
                }

                response.getApps().add(application);
            }
            pcs.lap("process");

            mx.commit();
            pcs.lap("commit").log();

            return Response.ok(response)
                    .cacheControl(RestUtil.noCache())
                    .build();

        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in GET /apps/api/custom/{platform]/{id}", exception);
            mx.abortNoException();
            return Response.serverError()
                    .entity(Json.createObjectBuilder().add("error", exception.getMessage()).build().toString())
                    .cacheControl(RestUtil.noCache())
                    .build();

        } finally {
            c.shutdown();
        }
    }

    /**
     * Returns the logins holding the app's license on the platform, as JSON text, to callers with
     * support access or platform admin rights.
     */
    @GET
    @Path("/api/custom/users/{platform}/{id}")
    @Produces({ "text/plain", "application/json" })
    public Response getCustomApplicationUsersAPI(@Context HttpServletRequest iRequest,
            @DefaultValue("") @PathParam("id") String appId, @DefaultValue("") @PathParam("platform") String platformId)
            throws IOException, MatrixException {

        PCS pcs = new PCS("get-app-api-custom-users");
        matrix.db.Context c = getAuthenticatedContext(iRequest, false);
        Matrix mx = new Matrix(c);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(iRequest, mx));

        try {

            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            boolean supportAccess = AccessControls.hasAuthorizationSupportAccess(mx, person.getName());

            mx.beginTransactionReadWrite();
            pcs.lap("transaction");

            ComputingEnvironment platform = new ComputingEnvironment(platformId);
            mx.fetch(platform);
            pcs.lap("platform");

            if (!supportAccess && !PersonUtil.isAdmin(mx, person, platform)) {
                logger.warn("User {} is not manager of platform {} so he cannot get custom applications", person,
                        platform);
                mx.abort();
                return RestResponse.forbidden();
            }
            pcs.lap("permission");

            // This endpoint has no existence check for the application, unlike the one above; a
            // missing app shows up through the link fetch and the catch.
            Application app = new Application(appId);

            AuthorizedAppOn link = new AuthorizedAppOn(app, platform);
            mx.fetch(link);

            pcs.lap("fetch");

            JsonArrayBuilder users = Json.createArrayBuilder();
            // License holders come from the products the user-role utility returns for this app
            // and platform, filtered by the app's license.
            Set<String> logins = UserRoleUtil.getProducts(mx, link.getApplication().getName(), platform.getName())
                    .getUsers(platform.getName(), new License(link.getApplication().getName()));
            for (String user : logins) {
                users.add(user);
            }
            pcs.lap("users");

            mx.commit();
            pcs.lap("commit").log();

            // The body is a JSON string such as
            // {"platform":"P1","application":"A","users":["u1","u2"]}.
            return Response.ok(
                    Json.createObjectBuilder()
                            .add("platform", platform.getName())
                            .add("application", app.getName())
                            .add("users", users)
                            .build().toString())
                    .cacheControl(RestUtil.noCache())
                    .build();

        } catch (MatrixException | com.lanvebex.i3dx.appsmodel.matrix.MQLException exception) {
            logger.error("Exception in GET /api/custom/users/{platform}/{id}", exception);
            mx.abortNoException();
            return Response.serverError()
                    .entity(Json.createObjectBuilder().add("error", exception.getMessage()).build().toString())
                    .cacheControl(RestUtil.noCache())
                    .build();
        } finally {
            c.shutdown();
        }
    }

    /**
     * Grants or removes the app's license for each login in the users CSV. Only an action equal to
     * "grant", in exactly that case, grants; any other value, "Grant" included, is handled as a
     * removal. The response reports one result per requested login.
     */
    @POST
    @Path("/api/custom/{action}/{platform}/{product}")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({ "application/ds-json", "application/json" })
    public Response grantCustomApplicationAPI(@Context HttpServletRequest iRequest,
            @DefaultValue("") @PathParam("action") String action,
            @DefaultValue("") @PathParam("platform") String platformId,
            @DefaultValue("") @PathParam("product") String productId,
            @DefaultValue("") @FormParam("users") String usersCSV) throws MatrixException {

        PCS pcs = new PCS("post-licenses-custom");

        // The audit entry collects the raw inputs before authentication. It is saved as failed
        // when the app is missing, and as successful with the changed user lists after the commit.
        AuditLog log = new AuditLog(iRequest, platformId);
        log.addInput("action", action);
        log.addInput("platform", platformId);
        log.addInput("product", productId);
        log.addInput("users", usersCSV);
        matrix.db.Context c = getAuthenticatedContext(iRequest, false);
        Matrix mx = new Matrix(c);
        pcs.lap("authenticate");

        log.setContext(c);
        log.addCasInfo(RestCASUtil.getUserInfos(iRequest));

        if (logger.isInfoEnabled()) {
            logger.info(RestUtil.dump(iRequest, mx));
        }

        try {
            if (EnvPropertyUtil.isCsrfProtectionActivated(c)) {
                SecurityCSRF.checkTokenCSRF(iRequest, iRequest.getHeader("X-DS-CSRFTOKEN"));
            }
            boolean toGrant = action.equals("grant");
            List<String> users = Util.csvToList(usersCSV);
            // An empty users field is rejected before any transaction opens.
            if (users.isEmpty()) {
                return RestResponse.badRequest("argument users cannot be empty");
            }
            pcs.lap("check");

            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            boolean supportAccess = AccessControls.hasAuthorizationSupportAccess(mx, person.getName());
            pcs.lap("bypass");

            mx.beginTransactionReadWrite();
            pcs.lap("transaction");

            ComputingEnvironment platform = new ComputingEnvironment(platformId);
            mx.fetch(platform);
            pcs.lap("platform");

            if (!supportAccess && !PersonUtil.isAdmin(mx, person, platform)) {
                return RestResponse.forbidden();
            }
            pcs.lap("permission");

            Application app = new Application(productId);
            // A missing application is audited as a failed GRANT_ROLE_APP event, whatever the
            // action, and answered with a 404.
            if (!mx.exists(app)) {
                logger.error("Application {} does not exist", app);
                mx.abort();
                log.saveLog(AuditEventType.GRANT_ROLE_APP, false);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            pcs.lap("application");

            AuthorizedAppOn relation = new AuthorizedAppOn(app, platform);
            mx.fetch(relation);
            pcs.lap("relation");

            // The owner set is read once before the loop and not updated while users are
            // processed.
            Set<String> owners = UserRoleUtil.getProducts(mx, app.getName(), platform.getName())
                    .getUsers(platform.getName(), new License(app.getName()));
            pcs.lap("owners");

            JsonArrayBuilder results = Json.createArrayBuilder();
            List<String> userGranded = new ArrayList<>();
            List<String> userUnGranded = new ArrayList<>();
            JsonObjectBuilder user;
            // Each login gets its own result object. An unknown person gives ok false. A person
            // already in the requested state gives ok true and no change. Otherwise the license is
            // granted or removed. For u1 who already owns the app, a grant yields
            // {"id":"u1","ok":true,"owns":true,"msg":"User already owns application"}.
            for (String iduser : users) {
                Person candidate = PersonServices.fetchByLoginAndByPlatform(mx, iduser, platform);

                user = Json.createObjectBuilder();
                user.add("id", iduser);
                // Check candidate
                if (candidate == null) {
                    logger.error("Person {} does not exist", iduser);
                    user.add("ok", false);
                    user.add("msg", "User " + iduser + " does not exist");
                    results.add(user);
                    continue;
                }

                // Ownership is tested with the fetched person's name, not the login string from
                // the request.
                boolean owns = owners.contains(candidate.getName());
                if ((toGrant && owns) || (!toGrant && !owns)) {
                    user.add("ok", true);
                    user.add("owns", owns);
                    user.add("msg", "User " + (toGrant ? "already owns" : "does not own") + " application");
                    results.add(user);
                    continue;
                }
                if (toGrant && !owns) {
                    ProductServices.grantProduct(mx, candidate, platform.getName(), new License(app.getName()));
                    user.add("ok", true);
                    user.add("owns", true);
                    user.add("msg", "Application granted to user");
                    try {
                        userGranded.add(candidate.getName());
                    } catch (Exception ex) {
                        logger.error("Failed to extract uid from the user with id : {}, on platform {}", iduser,
                                platform);
                    }
                } else if (!toGrant && owns) {
                    UserRoleUtil.removeProduct(mx, candidate.getName(), platform.getName(), new License(app.getName()));
                    user.add("ok", true);
                    user.add("owns", false);
                    user.add("msg", "Application removed from user");

                    try {
                        userUnGranded.add(candidate.getName());
                    } catch (Exception ex) {
                        logger.error("Failed to extract uid from the user with id : {}, on platform {}", iduser,
                                platform);
                    }
                }
                // Update Compass last modified id for that person
                PersonServices.refreshCompassID(mx, candidate);

                PersonServices.updateLastModified(mx, AffinityUtil.fetch(mx, candidate));
                PersonUtil.updateStartupLastModified(mx, candidate.getName());
                pcs.lap("refresh-compass-lastmodified");

                results.add(user);
            }

            // The audit is saved after the commit and lists only the users whose license actually
            // changed.
            mx.commit();
            pcs.lap("commit").log();

            if (!userGranded.isEmpty()) {
                log.addInput("userIdsGranded", userGranded);
            }
            if (!userUnGranded.isEmpty()) {
                log.addInput("userIdsUnGranded", userUnGranded);
            }
            if (toGrant) {
                log.saveLog(AuditEventType.GRANT_ROLE_APP, true);
            } else {
                log.saveLog(AuditEventType.REMOVE_ROLE_APP, true);
            }

            return Response.ok(
                    Json.createObjectBuilder()
                            .add("platform", platform.getName())
                            .add("application", app.getName())
                            .add("action", toGrant ? "grant" : "remove")
                            .add("results", results)
                            .build().toString())
                    .build();

        } catch (SecurityError exception) {
            logger.error("Exception in POST /app/custom", exception);
            return RestResponse.error(403, exception.getMessage(), "Access forbidden");
        } catch (Exception exception) {
            logger.error("Exception in POST /api/custom/{action}/{platform}/{product}", exception);
            mx.abortNoException();
            return Response.serverError()
                    .entity(Json.createObjectBuilder().add("error", exception.getMessage()).build().toString())
                    .build();
        } finally {
            // Shuts down the same context through the Matrix wrapper on every path.
            mx.getContext().shutdown();
        }
    }

    /**
     * Maps the model quadrant to the response enum. None, and any value not listed, gives null;
     * OTHER is never produced.
     */
    private static Quadrant getXSDQuadrant(Application.Quadrant quadrant) {
        switch (quadrant) {
            case North:
                return Quadrant.NORTH;
            case East:
                return Quadrant.EAST;
            case South:
                return Quadrant.SOUTH;
            case West:
                return Quadrant.WEST;
            case Play:
                return Quadrant.PLAY;
            case None:
                return null;
        }
        return null;
    }

    /**
     * With id "all" it streams the full icon set without opening a transaction. Otherwise the id
     * is checked against the user's compass id: when PersonServices.compassChanged reports no
     * change the answer is 304 with no body, and when it does the answer is a ZIP of the two role
     * icons plus the icon of each of the user's applications.
     */
    @GET
    @Path("/icon{slash : /?}{id : [^/]*}")
    @Produces("application/octet-stream")
    public Response getIcons(@Context HttpServletRequest iRequest,
            @DefaultValue("") @QueryParam("processes") String processes,
            @DefaultValue("") @PathParam("id") String id) throws MatrixException {
        PCS pcs = new PCS("get-app-icon");
        matrix.db.Context c = getAuthenticatedContext(iRequest, false);
        Matrix mx = new Matrix(c);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(iRequest, mx));

        try {
            // Fixed files
            IconZipStreamingOutput ziplets = new IconZipStreamingOutput();

            if (id.equals("all")) {
                pcs.comment("return all icons");
                ziplets.all();
                pcs.lap("stream").log();
            } else {
                mx.beginTransactionReadOnly();
                pcs.lap("transaction");
                Person owner = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
                mx.fetch(owner);

                // Nothing was written, so the read-only transaction is committed before the 304 is
                // returned.
                if (!PersonServices.compassChanged(mx, owner, id)) {
                    logger.info("Compass id has not changed ({}), return {} status", id,
                            Response.Status.NOT_MODIFIED);
                    mx.commit();
                    return Response.status(Response.Status.NOT_MODIFIED)
                            .cacheControl(RestUtil.noCache())
                            .build();
                }

                logger.debug("Compass id has changed for user {} (from '{}'), build new icon ZIP", owner, id);
                pcs.lap("changed");

                // The deployment URL and the on-premise flag select the cached, filtered
                // application list that icon lookups are made against.
                String restrictTo = EnvPropertyUtil.getIFWEURL(mx.getContext());
                boolean onPremise = EnvPropertyUtil.isOnPremisse(mx.getContext());
                Map<String, ComputingEnvironment> environments = ComputingEnvironmentUtil.fetchGrantedEnvironments(mx,
                        owner);
                logger.debug("User {} has granted environments [{}]", owner, Util.dump(environments.keySet()));

                List<Application> list = AppsServices.getFilteredApplicationsCached(mx, onPremise, false, restrictTo,
                        "", true);

                // Return a map of application by name for fast search
                Map<String, Application> ref = ApplicationUtil.toMap(list);
                pcs.lap("applications");

                // The CSV processes value becomes a set passed with the user's granted platform
                // names to collect the user's application names.
                UserApplications userApplications = PersonServices.getApplications(mx, owner.getName(),
                        environments.keySet(), Util.csvToSet(processes));
                pcs.lap("user_applications");

                // Committed before the ZIP entries are added; the loop below uses only the lists
                // already read.
                mx.commit();
                pcs.lap("commit");

                // The two role icons are added first, ahead of any application icon.
                ziplets.add("ROLE_64_granted.png");
                ziplets.add("ROLE_64_notgranted.png");

                for (String name : userApplications.getApplications()) {
                    // Names missing from the filtered application map are skipped with a trace
                    // log, so they add no icon.
                    Application candidate = ref.get(name);
                    if (candidate != null) {
                        logger.trace("Handle application {}", candidate.getName());
                        ziplets.add(candidate.getIcon(""));
                    } else {
                        logger.trace("Application {} not found in 3DCompass", name);
                    }
                }
                pcs.lap("stream").log();
            }
            // Sent as an attachment named icons.zip, with caching turned off.
            return Response.ok(ziplets)
                    .header("Content-Disposition", "attachment; filename=\"" + "icons.zip" + "\"")
                    .cacheControl(RestUtil.noCache())
                    .build();
        } catch (Exception exception) {
            logger.error("Exception in GET /app/icon", exception);
            // abortIfActive also covers the "all" branch, which opens no transaction.
            mx.abortIfActive();
            return RestResponse.serverError(exception.getMessage());
        } finally {
            c.shutdown();

        }
    }
}
