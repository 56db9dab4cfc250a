/*
 * Exposes custom applications as a JSON REST resource under /api/custom/applications: listing and
 * reading them, creating, patching and deleting them, reading or changing their platform link, and
 * granting or withdrawing them for users. Handlers addressed to one application resolve it by its
 * path name, expect exactly one AuthorizedAppOn relation tying it to a computing environment, and
 * require the caller to be an admin of that environment. Handlers that write first check a CSRF
 * token when the environment property enables it, validate any JSON body field by field and return
 * a typed error at the first problem found, then make their changes in one read-write transaction
 * that they commit. Responses are documents assembled with APIDocument, APIResource,
 * APIRelationships and APILinks, and the expand parameter only adds links to them. All writers
 * except the two user-relationship handlers start a RefreshCompassAsync for the environment after
 * committing.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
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
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.config.PowerByV5Config;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APILinks;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationship;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationships;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResourceArray;
import com.lanvebex.i3dx.rest.appservices.api.util.APICustomApplication;
import com.lanvebex.i3dx.rest.appservices.api.util.APIEnvironment;
import com.lanvebex.i3dx.rest.appservices.api.util.APIUser;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/custom/applications")
public class APICustomApplications extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(APICustomApplications.class);

    /**
     * Returns one custom application with its platform relationship. The checks run in order and
     * stop at the first failure: 404 when no application object has the path name, 400 when
     * ProductUtil.isCustomApp rejects it, 404 when no AuthorizedAppOn relation exists, 500 when
     * more than one does, and 403 when the caller is not an admin of the linked environment. The
     * platform entry carries a public attribute that is true only for Visibility.Public. Model
     * errors become a 500 carrying the exception message, while an IOException is not caught here
     * and leaves the method.
     */
    @GET
    @Path("/{application}")
    @Produces("application/json")
    public Response getSingle(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application,
            @DefaultValue("") @QueryParam("expand") String expand
    ) throws IOException, MatrixException {
        PCS pcs = new PCS("api-get-custom-applications-single");

        // The context is opened outside the try, so a failure here escapes the method, while every
        // return from inside the try, including the early error responses, passes through the
        // finally that shuts the context down.
        matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix mx = new Matrix(ctx);

        pcs.lap("authenticate");

        try {
            // The person is only resolved, not fetched, and serves the admin check and the 403
            // message.
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            mx.fetch(app);

            // No product is fetched here: a Product is built in memory from the application's name
            // and display name with the dynamic and app flags set, and that object is what
            // isCustomApp is given. getPlatformRelationship and getPlatform fetch the product from
            // the store instead.
            Product product = new Product(app.getName());
            product.setDynamic(true);
            product.setApp(true);
            product.setTitle(app.getDisplayName());
            if (!ProductUtil.isCustomApp(product)) {
                return APIUtil.badRequestSingleError("Application " + app.getName() + " is not a custom application");
            }

            APIResource.Builder appResource = APICustomApplication.application(mx, app);
            // An application handled here must be linked to exactly one environment: zero
            // relations is reported as not found and two or more as an ambiguous declaration, so
            // relations.get(0) below picks the only relation.
            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                logger.error("Application {} is not declared on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            if (relations.size() > 1) {
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            // Authorization is decided on the environment the application is linked to, so an
            // admin of that platform may read any application declared on it.
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");
            // Any non-empty expand value switches on links, whatever its text, so expand=1 and
            // expand=platform behave alike: the relationship gains a self link to its
            // relationships/platform path and a related link to environments/{name}. Without it
            // the relationship carries only its data.
            if (!expand.isEmpty()) {
                appResource.relationships(APIRelationships.builder()
                        .relationship("platform", APIRelationship.builder()
                                .data(APIEnvironment.environmentResource(mx, environment)
                                        .attributes(APIAttributes.builder()
                                                .add("public", relation.getVisibility().equals(AuthorizedAppOn.Visibility.Public))
                                                .build())
                                        .build())
                                .links(APILinks.builder()
                                        .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                "custom/applications/" + app.getName() + "/relationships/platform"))
                                        .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                "environments/" + environment.getName()))
                                        .build())
                                .build())
                        .build());
            } else {
                appResource.relationships(APIRelationships.builder()
                        .relationship("platform", APIRelationship.builder()
                                .data(APIEnvironment.environmentResource(mx, environment)
                                        .attributes(APIAttributes.builder()
                                                .add("public", relation.getVisibility().equals(AuthorizedAppOn.Visibility.Public))
                                                .build())
                                        .build())
                                .build())
                        .build());
            }

            pcs.stop().log();
            // The document-level self link is likewise added only under expand; the resource data
            // is the same in both branches.
            if (!expand.isEmpty()) {
                return Response.ok()
                        .entity(APIDocument.builder()
                                .data(appResource.build())
                                .links(APILinks.builder()
                                        .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                "custom/applications/" + app.getName()))
                                        .build())
                                .build()
                                .toJson())
                        .build();
            } else {
                return Response.ok()
                        .entity(APIDocument.builder()
                                .data(appResource.build())
                                .build()
                                .toJson())
                        .build();
            }
        } catch (MQLException | MatrixException | MalformedURLException e) {
            logger.error("Exception in GET /api/custom/applications/" + application, e);
            return APIUtil.internalServerErrorSingleError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Lists the applications linked to the platforms the caller administers.
     * fetchComputingEnvironments receives the admin role set, the active state set, the platform
     * type set and filter; each relation of each returned environment then yields one entry, so an
     * environment with three relations adds three entries and an application reached through two
     * environments appears twice. Unlike the single-application handlers, no custom-application or
     * ambiguity check is made in this loop.
     */
    @GET
    @Produces("application/json")
    public Response getCollection(
            @Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("expand") String expand) throws IOException, MatrixException {
        PCS pcs = new PCS("api-get-custom-applications");

        matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix mx = new Matrix(ctx);

        pcs.lap("authenticate");

        try {
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            // The person is fetched here before it is passed, with the role, state and type sets,
            // to fetchComputingEnvironments.
            mx.fetch(person);

            Map<String, ComputingEnvironment> environments = ComputingEnvironmentUtil.fetchComputingEnvironments(mx,
                    person,
                    HasMembersUtil.getRoleSetAdmin(),
                    HasMembersUtil.getStateSetActive(),
                    ComputingEnvironmentUtil.getTypeSetPlatform(),
                    filter
            );
            pcs.lap("environments");

            APIResourceArray.Builder applications = APIResourceArray.builder();
            for (Map.Entry<String, ComputingEnvironment> e : environments.entrySet()) {
                ComputingEnvironment environment = e.getValue();
                // A non-empty filter is also applied to the returned map: with filter=P1, any
                // environment whose name is not exactly P1 is skipped even if the fetch returned
                // it, while an empty filter keeps every entry.
                if (!filter.isEmpty() && !environment.getName().equals(filter)) {
                    continue;
                }
                // Each AuthorizedAppOn relation of the environment supplies both the application
                // and its visibility on that platform.
                List<AuthorizedAppOn> relations = ComputingEnvironmentUtil.getAuthorizedAppOnRelations(mx, environment,
                        null, null);
                for (AuthorizedAppOn relation : relations) {
                    Application app = relation.getApplication();
                    APIResource.Builder appResource = APICustomApplication.application(mx, app);

                    if (!expand.isEmpty()) {
                        appResource.relationships(APIRelationships.builder()
                                .relationship("platform", APIRelationship.builder()
                                        .data(APIEnvironment.environmentResource(mx, environment)
                                                .attributes(APIAttributes.builder()
                                                .add("public", relation.getVisibility()
                                                .equals(AuthorizedAppOn.Visibility.Public))
                                                .build())
                                                .build())
                                .links(APILinks.builder()
                                        .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                "custom/applications/" + app.getName() + "/relationships/platform"))
                                        .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                "environments/" + environment.getName())).build())
                                .build())
                        .build());
                        // Under expand each listed application also gets its own self link, added
                        // to the same builder after the relationship and before build().
                        applications.add(appResource.links(APILinks.builder()
                                .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                "custom/applications/" + app.getName()))
                                .build()).build());
                    } else {
                        appResource.relationships(APIRelationships.builder()
                                .relationship("platform", APIRelationship.builder()
                                        .data(APIEnvironment.environmentResource(mx, environment)
                                                .attributes(APIAttributes.builder()
                                                .add("public", relation.getVisibility()
                                                .equals(AuthorizedAppOn.Visibility.Public))
                                                .build()).build())
                                .build())
                        .build());
                        applications.add(appResource.build());
                    }
                }
            }
            pcs.lap("loop").log();

            // The collection's self link points at custom/applications and is present only under
            // expand.
            if (!expand.isEmpty()) {
                return Response.ok().entity(APIDocument.builder()
                        .datas(applications.build())
                        .links(APILinks.builder()
                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                            "custom/applications")).build()
                            )
                        .build().toJson())
                    .build();
            } else {
                return Response.ok().entity(APIDocument.builder()
                        .datas(applications.build())
                        .build().toJson())
                    .build();
            }
        } catch (MQLException | MatrixException | MalformedURLException e) {
            logger.error("Exception in GET /api/custom/applications", e);
            // Here the exception itself, not its message, is handed to the error builder.
            return APIUtil.internalServerErrorSingleError(e);
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Returns the linked environment alone as the relationship resource, with its public
     * attribute, and always includes the self and related links because this handler takes no
     * expand parameter. The checks and their status codes match getSingle, except that the product
     * is looked up by the path name and fetched before ProductUtil.isCustomApp is asked.
     */
    @GET
    @Path("/{application}/relationships/platform")
    @Produces("application/json")
    public Response getPlatformRelationship(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application
    ) throws IOException, MatrixException {
        PCS pcs = new PCS("api-get-custom-applications-single-relationships-platform");

        matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix mx = new Matrix(ctx);

        pcs.lap("authenticate");

        try {
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", application);
            }

            mx.fetch(app);
            Product product = new Product(application);
            product.fetch(mx);
            if (!ProductUtil.isCustomApp(product)) {
                return APIUtil.badRequestSingleError("Application " + app.getName() + " is not a custom application");
            }

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            if (relations.size() > 1) {
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");
            // The environment resource is reused and given a single attribute, public, which is
            // true only when the relation's visibility is Public.
            APIResource.Builder platformResource = APIEnvironment.environmentResource(mx, environment);
            platformResource.attributes(APIAttributes.builder()
                    .add("public", relation.getVisibility().equals(AuthorizedAppOn.Visibility.Public))
                    .build());
            pcs.stop().log();
            return Response.ok().entity(APIDocument.builder()
                    .data(platformResource.build())
                    .links(APILinks.builder()
                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "custom/applications/" + app.getName() + "/relationships/platform"))
                            .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "environments/" + environment.getName()))
                            .build())
                    .build()
                    .toJson())
            .build();
        } catch (MQLException | MatrixException | MalformedURLException e) {
            logger.error("Exception in GET /api/custom/applications/" + application + "/relationships/platform", e);
            return APIUtil.internalServerErrorSingleError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Returns the full description of the application's environment, including its services, after
     * the same existence, custom, single-relation and admin checks as getPlatformRelationship. The
     * self link points at custom/applications/{name}/platform and the related link at the
     * environment itself.
     */
    @GET
    @Path("/{application}/platform")
    @Produces("application/json")
    public Response getPlatform(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application
    ) throws IOException, MatrixException {
        PCS pcs = new PCS("api-get-custom-applications-single-platform");

        matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix mx = new Matrix(ctx);

        pcs.lap("authenticate");

        try {
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", application);
            }

            mx.fetch(app);
            Product product = new Product(application);
            product.fetch(mx);
            if (!ProductUtil.isCustomApp(product)) {
                return APIUtil.badRequestSingleError("Application " + app.getName() + " is not a custom application");
            }

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            if (relations.size() > 1) {
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // Names of the service columns requested from ServiceUtil.fetchServices for this
            // environment; being a set, adding a name twice would not repeat it.
            Set<String> columns = new HashSet<>();
            columns.add("Service CEnv");
            columns.add("Service Name");
            columns.add("Service URL");
            columns.add("Service Version");
            columns.add("Service Credentials");

            // The environment resource combines the environment, the services built from this
            // environment's fetched services together with the tenant-independent ones, and the
            // MyApps URL read from the request.
            APIResource.Builder platform = APIEnvironment.environment(mx,
                    environment,
                    APIEnvironment.services(environment,
                            ServiceUtil.fetchServices(mx, environment.getName(), columns),
                            APIEnvironment.tenantIndependantServices(mx)
                    ),
                    APIUtil.retrieveMyAppsURLFrom(request)
            );

            pcs.stop().log();
            return Response.ok().entity(APIDocument.builder()
                    .data(platform.build())
                    .links(APILinks.builder()
                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "custom/applications/" + app.getName() + "/platform"))
                            .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "environments/" + environment.getName()))
                            .build())
                    .build()
                    .toJson())
            .build();
        } catch (MQLException | MatrixException | MalformedURLException e) {
            logger.error("Exception in GET /api/custom/applications/" + application + "/platform", e);
            return APIUtil.internalServerErrorSingleError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Creates a custom application and links it to one platform. The whole body is validated, and
     * the platform's existence, type and the caller's admin role are verified, before any write;
     * only then is a read-write transaction opened in which the product, the application and the
     * AuthorizedAppOn relation are created, the application cache is cleared and the caller's
     * compass id refreshed. After commit the application is re-read, the asynchronous compass
     * refresh is started, and a 201 is returned with a Location header. Model errors give 500 and
     * a failed CSRF check 403.
     */
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response post(
            @Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("expand") String expand
    ) throws IOException {
        PCS pcs = new PCS("api-post-custom-applications");

        // Stays empty unless the body supplies a valid id; when still empty inside the
        // transaction, a random product name is drawn instead.
        Optional<String> appName = Optional.empty();
        // The context is a resource of this try, so it is closed on every return and on
        // exceptions.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            // The token is read from the X-DS-CSRFTOKEN header and checked only when the property
            // is on; a SecurityError from the check lands in the 403 catch at the end.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");

            JsonObject attrs;
            // JsonParsingException must be caught before JsonException because it is a subclass of
            // it; a data member that is present but not an object makes getJsonObject throw
            // ClassCastException, reported as a type error on data.
            try (JsonReader reader = Json.createReader(request.getInputStream())) {
                JsonObject json = reader.readObject();
                if (!json.containsKey("data")) {
                    return APIUtil.JsonMissingAttributeSingleError("data");
                }

                attrs = json.getJsonObject("data");
            } catch (JsonParsingException e) {
                logger.error("JsonParsingException", e);
                return APIUtil.JsonParsingSingleError(e);
            } catch (JsonException e) {
                logger.error("JsonException", e);
                return APIUtil.JsonSingleError(e);
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            if (!attrs.containsKey("type")) {
                return APIUtil.JsonMissingAttributeSingleError("data.type");
            }
            // getString with a default returns the default when the member is not a string, so a
            // numeric type such as 5 becomes the empty string and is reported as a type conflict,
            // as is any value other than custom/applications after trimming.
            if (!attrs.getString("type", "").trim().equals("custom/applications")) {
                return APIUtil.JsonResourceTypeConflictSingleError("data.type");
            }

            if (attrs.containsKey("id")) {
                String id = attrs.getString("id");
                // A caller-chosen id is accepted only if it is MAP- followed by exactly nine
                // capital letters, so MAP-ABCDEFGHI passes while MAP-ABCDEFGH or MAP-abcdefghi
                // fail, and only if no product of that name exists yet; both failures give the
                // same 400. This existence check runs before the transaction opens.
                if (!id.matches("^MAP-[A-Z]{9}$") || mx.exists(new Product(id))) {
                    return APIUtil.badRequestSingleError("id is not valid");
                } else {
                    appName = Optional.of(id);
                }
            }

            if (!attrs.containsKey("attributes")) {
                return APIUtil.JsonMissingAttributeSingleError("data.attributes");
            }

            JsonObject attributes;
            try {
                attributes = attrs.getJsonObject("attributes");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.attributes");
            }
            // Optional attributes fall back to defaults: type to web and quadrant to north, both
            // lower-cased after reading so Widget becomes widget, and the rest to empty strings. A
            // member given with a non-string value also takes the default, so a numeric name ends
            // up empty and then fails the length check.
            String type = attributes.getString("type", "web").toLowerCase().trim();
            String label = attributes.getString("name", "").trim();
            String icon = attributes.getString("icon", "").trim();
            String url = attributes.getString("launchinfos", "").trim();
            String tooltip = attributes.getString("tooltip", "").trim();
            String description = attributes.getString("description", "").trim();
            String quadrant = attributes.getString("quadrant", "north").toLowerCase().trim();
            String config = attributes.getString("config", "").trim();
            String exe = attributes.getString("exe", "").trim();
            String error = attributes.getString("error", "").trim();

            // The icon is required for every application type.
            if (icon.isEmpty()) {
                return APIUtil.JsonMissingAttributeSingleError("icon");
            }

            Set<String> types = new HashSet<>();
            types.add("web");
            types.add("native");
            types.add("widget");
            // Only web, native and widget are accepted, matched after lower-casing, so Native
            // passes and any other word is refused with 400.
            if (!types.contains(type)) {
                return APIUtil.badRequestSingleError("Application type " + type + " is not allowed");
            }

            // Web and widget applications need launchinfos as their URL; a native one may omit it,
            // since there it is stored as the workbench.
            if ((type.equals("widget") || type.equals("web")) && url.isEmpty()) {
                return APIUtil.JsonMissingAttributeSingleError("data.attributes.launchinfos");
            }

            Set<String> quadrants = new HashSet<>();
            quadrants.add("north");
            quadrants.add("east");
            quadrants.add("south");
            quadrants.add("west");
            quadrants.add("play");
            // The quadrant must be one of the five values in the set, compared after lower-casing,
            // so East passes.
            if (!quadrants.contains(quadrant)) {
                return APIUtil.badRequestSingleError("Application quadrant " + quadrant + " is not allowed");
            }

            // Length is measured after trimming: a two-character name is refused while a
            // three-character one passes.
            if (label.length() < 3) {
                return APIUtil.badRequestSingleError("Application name length must be greater than 3 characters");
            }
            // Over-long texts are cut, not refused: a 50-character name keeps its first 45
            // characters, and tooltip and description keep at most 255.
            if (label.length() > 45) {
                label = label.substring(0, 45);
            }
            if (tooltip.length() > 255) {
                tooltip = tooltip.substring(0, 255);
            }
            if (description.length() > 255) {
                description = description.substring(0, 255);
            }

            // For creation the platform relationship is mandatory, down to data.type equal to
            // environments, data.id and data.attributes.public; each missing level gives an error
            // naming its full path.
            if (!attrs.containsKey("relationships")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships");
            }

            JsonObject relationships;
            try {
                relationships = attrs.getJsonObject("relationships");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships");
            }
            if (!relationships.containsKey("platform")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform");
            }

            JsonObject platform;
            try {
                platform = relationships.getJsonObject("platform");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships.platform");
            }
            if (!platform.containsKey("data")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data");
            }

            JsonObject platformData;
            try {
                platformData = platform.getJsonObject("data");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships.platform.data");
            }
            if (!platformData.containsKey("type")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.type");
            }
            if (!platformData.getString("type", "").trim().equals("environments")) {
                return APIUtil.JsonResourceTypeConflictSingleError("data.relationships.platform.data.type");
            }
            if (!platformData.containsKey("id")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.id");
            }

            String platformName;
            // getString with a default yields the empty string for a non-string id; the id is
            // trimmed before the environment lookup.
            try {
                platformName = platformData.getString("id", "").trim();
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships.platform.data.id");
            }

            if (!platformData.containsKey("attributes")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.attributes");
            }

            JsonObject platformAttrs;
            try {
                platformAttrs = platformData.getJsonObject("attributes");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships.platform.data.attributes");
            }
            if (!platformAttrs.containsKey("public")) {
                return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.attributes.public");
            }
            boolean isPublic;
            try {
                // getBoolean accepts only JSON true or false; a quoted "true" throws
                // ClassCastException and is reported as a type error on the public flag.
                isPublic = platformAttrs.getBoolean("public");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.relationships.platform.data.attributes.public");
            }

            pcs.lap("body");

            // These platform checks come before the transaction and need the fetched environment:
            // it must exist (else 400), be a platform (else 400) and have the caller as admin
            // (else 403).
            ComputingEnvironment environment = new ComputingEnvironment(platformName);
            if (!mx.exists(environment)) {
                return APIUtil.badRequestSingleError("Platform " + environment.getName() + " does not exist");
            }
            mx.fetch(environment);

            // The caller is fetched here; it serves the admin check and later the compass id
            // refresh.
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            mx.fetch(person);
            if (!environment.isPlatform()) {
                return APIUtil.badRequestSingleError("Environment " + environment.getName() + " is not a platform");
            }
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage platform " + environment.getName());
            }
            pcs.lap("authorization");

            // Everything from here on is written in one read-write transaction; the early returns
            // above happen before it exists, so they have nothing to abort.
            mx.beginTransactionReadWrite();

            pcs.lap("transaction");
            if (!appName.isPresent()) {
                // Without an id from the body, a random product name is drawn inside the
                // transaction, and the product and application below share it.
                appName = Optional.of(ProductUtil.randomProductName(mx));
                pcs.lap("random");
            }

            // The product is created first under the application name with the label as title; the
            // GET handlers later look the product up by that same name, and delete removes it by
            // that name.
            Product product = new Product(appName.get());
            product.setTitle(label);
            product.create(mx);
            pcs.lap("product");

            Application application = new Application(appName.get());
            // Every application created here gets the CUSTOM brand. The label becomes the display
            // name while the tooltip is stored through setAppName, which is also where the patch
            // handler writes a new tooltip.
            application.setBrand("CUSTOM");
            application.setDisplayName(label);
            application.setAppName(tooltip);
            application.setIcon(icon);
            application.setQuadrant(quadrant);
            application.setAppType(type);
            application.setDescription(description);

            // The type decides which launch fields are stored: web and widget are marked Static
            // and keep launchinfos as their URL, widget also keeps config, and native keeps
            // launchinfos as its workbench plus exe and error. Fields meant for other types are
            // read but not stored, and type was already limited to these three values, so no
            // default branch is needed.
            switch (type) {
                case "web":
                    application.setState("Static");
                    application.setUrl(url);
                    break;
                case "widget":
                    application.setState("Static");
                    application.setUrl(url);
                    application.setConfig(config);
                    break;
                case "native":
                    application.setWorkbench(url);
                    application.setExe(exe);
                    application.setError(error);
                    break;
            }
            mx.create(application);
            pcs.lap("application");

            // The relation links the application to the platform with public or private visibility
            // taken from the body's public flag.
            AuthorizedAppOn relation = new AuthorizedAppOn(application, environment);
            relation.setVisibility(isPublic ? AuthorizedAppOn.Visibility.Public : AuthorizedAppOn.Visibility.Private);
            mx.connect(relation);
            pcs.lap("relation");

            // The application cache is cleared and the caller's compass id refreshed inside the
            // transaction; the asynchronous refresher is given the environment now but started
            // only after commit, so it runs once the new objects are committed.
            AppsServices.clearApplicationCache(mx);

            RefreshCompassAsync asyncCompass = new RefreshCompassAsync(mx);
            PersonServices.refreshCompassID(mx, person);
            asyncCompass.add(environment);
            pcs.lap("compass");

            mx.commit();

            pcs.lap("commit");

            // Re-reading after commit fills the application fields used to build the response.
            mx.fetch(application);

            pcs.lap("fetch");
            asyncCompass.start();
            pcs.stop().log();

            // Both branches answer 201 with a Location header at custom/applications/{name};
            // expand adds the relationship's self and related links and the resource's self link
            // to the body.
            if (!expand.isEmpty()) {
                return Response.status(Response.Status.CREATED)
                    .entity(APIDocument.builder()
                            .data(APICustomApplication.application(mx, application)
                                    .relationships(APIRelationships.builder()
                                            .relationship("platform", APIRelationship.builder()
                                                    .data(APIEnvironment.environmentResource(mx, environment)
                                                            .attributes(APIAttributes.builder().add("public", isPublic).build())
                                                            .build())
                                                    .links(APILinks.builder()
                                                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                                    "custom/applications/" + application.getName() + "/relationships/platform"))
                                                            .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                                    "environments/" + environment.getName())).build())
                                                    .build())
                                            .build())
                                    .links(APILinks.builder()
                                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                    "custom/applications/" + application.getName()))
                                            .build())
                                    .build()).build().toJson())
                    .header("Location", APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                            "custom/applications/" + application.getName()))
                    .build();
            } else {
                return Response.status(Response.Status.CREATED)
                    .entity(APIDocument.builder()
                            .data(APICustomApplication.application(mx, application)
                                    .relationships(APIRelationships.builder()
                                            .relationship("platform", APIRelationship.builder()
                                                    .data(APIEnvironment.environmentResource(mx, environment)
                                                            .attributes(APIAttributes.builder().add("public", isPublic).build())
                                                            .build())
                                                    .build())
                                            .build())
                                    .build()).build().toJson())
                    .header("Location", APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                            "custom/applications/" + application.getName()))
                    .build();
            }
        } catch (SecurityError e) {
            logger.error("Exception in POST /api/custom/applications", e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        } catch (MatrixException | MQLException e) {
            logger.error("Exception in POST /api/custom/applications", e);
            return APIUtil.internalServerErrorSingleError(e);
        }
    }

    /**
     * Partially updates a custom application: only members present under data.attributes are
     * changed, and data.relationships may change the platform visibility but not the platform
     * itself. Top-level body checks happen before the transaction, while the application lookup,
     * custom check, single-relation check and admin check happen inside it. After updating the
     * application and possibly the relation, the product title is set from the display name, the
     * caller's compass id refreshed, the transaction committed, and the application re-read and
     * returned with 200.
     */
    @PATCH
    @Path("/{application}")
    @Consumes({"application/json", "application/ds-json"})
    @Produces("application/json")
    public Response put(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application,
            @DefaultValue("") @QueryParam("expand") String expand
    ) throws IOException {
        PCS pcs = new PCS("api-patch-custom-applications");

        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)){
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");

            // Body parsing mirrors the create handler: a body without data, malformed JSON or a
            // non-object data member each returns its own error before the transaction starts.
            JsonObject attrs;
            try (JsonReader reader = Json.createReader(request.getInputStream())) {
                JsonObject json = reader.readObject();
                if (!json.containsKey("data")) {
                    return APIUtil.JsonMissingAttributeSingleError("data");
                }

                attrs = json.getJsonObject("data");
            } catch (JsonParsingException e) {
                logger.error("JsonParsingException", e);
                return APIUtil.JsonParsingSingleError(e);
            } catch (JsonException e) {
                logger.error("JsonException", e);
                return APIUtil.JsonSingleError(e);
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            if (!attrs.containsKey("type")) {
                return APIUtil.JsonMissingAttributeSingleError("data.type");
            }
            if (!attrs.getString("type", "").trim().equals("custom/applications")) {
                return APIUtil.JsonResourceTypeConflictSingleError("data.type");
            }

            if (!attrs.containsKey("attributes")) {
                return APIUtil.JsonMissingAttributeSingleError("data.attributes");
            }

            JsonObject attributes;
            try {
                attributes = attrs.getJsonObject("attributes");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.attributes");
            }

            pcs.lap("body");

            // The lookups from here run inside the transaction, which mx.abort() rolls back when a
            // check fails.
            mx.beginTransactionReadWrite();

            pcs.lap("transaction");

            Application app = new Application(application);
            if (!mx.exists(app)) {
                mx.abort();
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            mx.fetch(app);
            // Here the custom test is app.isCustom() on the fetched application, and a non-custom
            // one answers 403 rather than the 400 of the GET handlers.
            if (!app.isCustom()) {
                mx.abort();
                return APIUtil.forbiddenSingleError("Application " + app.getName() + " cannot be patched");
            }

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                mx.abort();
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // The type can never change: its mere presence is refused, even when it equals the
            // stored type.
            if (attributes.containsKey("type")) {
                mx.abort();
                return APIUtil.badRequestSingleError("Application type cannot be updated");
            }

            // Without a default, getString throws ClassCastException for a non-string name,
            // reported as a type error. The length rules match creation: trimmed, shorter than
            // three characters refused, longer than 45 cut to 45.
            if (attributes.containsKey("name")) {
                try {
                    String name = attributes.getString("name").trim();

                    if (name.length() < 3) {
                        return APIUtil.badRequestSingleError("Application name length must be greater than 3 characters");
                    }
                    if (name.length() > 45) {
                        name = name.substring(0, 45);
                    }

                    app.setDisplayName(name);
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.attributes.name");
                }
            }
            // The icon is trimmed and stored as given.
            if (attributes.containsKey("icon")) {
                try {
                    String icon = attributes.getString("icon").trim();
                    app.setIcon(icon);
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.attributes.icon");
                }
            }
            // The tooltip is cut to 255 characters and, as at creation, stored through setAppName.
            if (attributes.containsKey("tooltip")) {
                try {
                    String tooltip = attributes.getString("tooltip").trim();
                    if (tooltip.length() > 255) {
                        tooltip = tooltip.substring(0, 255);
                    }
                    app.setAppName(tooltip.trim());
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.attributes.tooltip");
                }
            }

            // What launchinfos means depends on the stored type: the URL for Web and Widget, the
            // workbench for Native. Only Widget accepts config, exe and error cannot be changed
            // here, and any other type ignores these members.
            switch (app.getAppType()) {
                case Web: {
                    if (attributes.containsKey("launchinfos")) {
                        try {
                            // Url
                            String url = attributes.getString("launchinfos").trim();
                            app.setUrl(url);
                        } catch (ClassCastException e) {
                            mx.abort();
                            return APIUtil.JsonTypeSingleError("data.attributes.launchinfos");
                        }
                    }
                    break;
                }
                case Widget: {
                    if (attributes.containsKey("launchinfos")) {
                        try {
                            // Url
                            String url = attributes.getString("launchinfos").trim();
                            app.setUrl(url);
                        } catch (ClassCastException e) {
                            mx.abort();
                            return APIUtil.JsonTypeSingleError("data.attributes.launchinfos");
                        }
                    }
                    if (attributes.containsKey("config")) {
                        try {
                            // Widget Config
                            String config = attributes.getString("config").trim();
                            app.setConfig(config);
                        } catch (ClassCastException e) {
                            mx.abort();
                            return APIUtil.JsonTypeSingleError("data.attributes.config");
                        }
                    }
                    break;
                }
                case Native: {
                    if (attributes.containsKey("launchinfos")) {
                        try {
                            // Workbench
                            String workbench = attributes.getString("launchinfos").trim();
                            app.setWorkbench(workbench);
                        } catch (ClassCastException e) {
                            mx.abort();
                            return APIUtil.JsonTypeSingleError("data.attributes.launchinfos");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Description follows the creation rule: trimmed and cut to 255 characters.
            if (attributes.containsKey("description")) {
                try {
                    String description = attributes.getString("description").trim();
                    if (description.length() > 255) {
                        description = description.substring(0, 255);
                    }
                    app.setDescription(description.trim());
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.attributes.description");
                }
            }
            // The quadrant is trimmed but not lower-cased here, so north is accepted while North
            // is refused, unlike at creation.
            if (attributes.containsKey("quadrant")) {
                try {
                    String quadrant = attributes.getString("quadrant").trim();
                    Set<String> quadrants = new HashSet<>();
                    quadrants.add("north");
                    quadrants.add("east");
                    quadrants.add("south");
                    quadrants.add("west");
                    quadrants.add("play");
                    if (!quadrants.contains(quadrant)) {
                        mx.abort();
                        return APIUtil.badRequestSingleError("Application quadrant " + quadrant + " is not allowed");
                    }
                    app.setQuadrant(quadrant);
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.attributes.quadrant");
                }
            }

            // The attribute changes are written before the relationship is examined; both happen
            // in the same transaction.
            mx.update(app);

            pcs.lap("application");

            // The relationship block is optional. When a platform member is present, its data must
            // name an existing environment the caller administers, and that environment must be
            // the one already linked: for an application on P1, naming P2 gives 400 even when P2
            // exists and the caller administers it. Only the public flag is then applied to the
            // existing relation.
            if (attrs.containsKey("relationships")) {
                JsonObject relationships;
                try {
                    relationships = attrs.getJsonObject("relationships");
                } catch (ClassCastException e) {
                    mx.abort();
                    return APIUtil.JsonTypeSingleError("data.relationships");
                }
                if (relationships.containsKey("platform")) {
                    JsonObject platform;
                    try {
                        platform = relationships.getJsonObject("platform");
                    } catch (ClassCastException e) {
                        mx.abort();
                        return APIUtil.JsonTypeSingleError("data.relationships.platform");
                    }
                    if (!platform.containsKey("data")) {
                        mx.abort();
                        return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data");
                    }

                    JsonObject data;
                    try {
                        data = platform.getJsonObject("data");
                    } catch (ClassCastException e) {
                        mx.abort();
                        return APIUtil.JsonTypeSingleError("data.relationships.platform.data");
                    }
                    if (!data.containsKey("type")) {
                        mx.abort();
                        return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.type");
                    }
                    if (!data.getString("type", "").trim().equals("environments")) {
                        mx.abort();
                        return APIUtil.JsonResourceTypeConflictSingleError("data.relationships.platform.data.type");
                    }
                    if (!data.containsKey("id")) {
                        mx.abort();
                        return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.id");
                    }

                    String platformName;
                    try {
                        platformName = data.getString("id", "").trim();
                    } catch (ClassCastException e) {
                        mx.abort();
                        return APIUtil.JsonTypeSingleError("data.relationships.platform.data.id");
                    }

                    // Existence and admin checks on the named platform come before the comparison
                    // with the linked one, so a missing platform gives 400 and a platform the
                    // caller does not administer gives 403 before any mismatch is reported.
                    ComputingEnvironment environment2 = new ComputingEnvironment(platformName);
                    if (!mx.exists(environment2)) {
                        mx.abort();
                        return APIUtil.badRequestSingleError("Platform "  + platformName + " does not exist");
                    }
                    if (!PersonUtil.isAdmin(mx, person, environment2)) {
                        mx.abort();
                        return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage platform " + environment2.getName());
                    }
                    if (!platformName.equals(environment.getName())) {
                        mx.abort();
                        return APIUtil.badRequestSingleError("Application has no 'platform' relationship with environment " + platformName);
                    }

                    if (!data.containsKey("attributes")) {
                        mx.abort();
                        return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.attributes");
                    }

                    JsonObject platformAttrs;
                    try {
                        platformAttrs = data.getJsonObject("attributes");
                    } catch (ClassCastException e) {
                        mx.abort();
                        return APIUtil.JsonTypeSingleError("data.relationships.platform.data.attributes");
                    }
                    if (!platformAttrs.containsKey("public")) {
                        mx.abort();
                        return APIUtil.JsonMissingAttributeSingleError("data.relationships.platform.data.attributes.public");
                    }

                    // getBoolean throws ClassCastException for a non-boolean public value, so the
                    // visibility is set and the relation updated only for true or false.
                    try {
                        relation.setVisibility(platformAttrs.getBoolean("public") ? AuthorizedAppOn.Visibility.Public : AuthorizedAppOn.Visibility.Private);
                        mx.update(relation);
                    } catch (ClassCastException e) {
                        mx.abort();
                        return APIUtil.JsonTypeSingleError("data.relationships.platform.data.attributes.public");
                    }
                }
            }
            pcs.lap("relation");

            // The product title is overwritten with the display name on every successful patch,
            // whether or not the name changed, keeping the two in step.
            Product product = new Product(app.getName());
            product.fetch(mx);
            product.setTitle(app.getDisplayName());
            product.update(mx);
            pcs.lap("product");

            // Only the caller's compass id is refreshed here; the environment-wide refresh is
            // started after commit.
            PersonServices.refreshCompassID(mx, person);

            RefreshCompassAsync asyncCompass = new RefreshCompassAsync(mx);
            asyncCompass.add(environment);
            pcs.lap("compass");

            mx.commit();

            pcs.lap("commit");

            // The application is re-read after commit so the response shows the stored values.
            mx.fetch(app);

            asyncCompass.start();
            pcs.stop().log();

            // The public attribute comes from relation.isPublic(), so it reflects any visibility
            // change made above.
            if (!expand.isEmpty()) {
                return Response.status(Response.Status.OK)
                        .entity(APIDocument.builder()
                                .data(APICustomApplication.application(mx, app)
                                        .relationships(APIRelationships.builder()
                                                .relationship("platform", APIRelationship.builder()
                                                        .data(APIEnvironment.environmentResource(mx, environment)
                                                                .attributes(APIAttributes.builder().add("public", relation.isPublic()).build())
                                                                .build())
                                                        .links(APILinks.builder()
                                                                .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                                        "custom/applications/" + app.getName() + "/relationships/platform"))
                                                                .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                                        "environments/" + environment.getName())).build())
                                                        .build())
                                                .build())
                                        .links(APILinks.builder()
                                                .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                                        "custom/applications/" + app.getName())).build())
                                        .build()).build().toJson()).build();
            } else {
                return Response.status(Response.Status.OK)
                        .entity(APIDocument.builder()
                                .data(APICustomApplication.application(mx, app)
                                        .relationships(APIRelationships.builder()
                                                .relationship("platform", APIRelationship.builder()
                                                        .data(APIEnvironment.environmentResource(mx, environment)
                                                                .attributes(APIAttributes.builder().add("public", relation.isPublic()).build())
                                                                .build())
                                                        .build())
                                                .build())
                                        .build()).build().toJson()).build();
            }
        } catch (MatrixException | MQLException e) {
            // Model failures give 500; the context still closes through try-with-resources.
            logger.error("Exception in PATCH /api/custom/applications", e);
            return APIUtil.internalServerErrorSingleError(e);
        } catch (SecurityError e) {
            logger.error("Exception in PATCH /api/custom/applications", e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        }
    }

    /**
     * Changes only the visibility of the application's existing platform link. The body is a
     * single environment identifier, data.type equal to environments, data.id naming the linked
     * platform and data.attributes.public as a JSON boolean, read from the body parameter. An id
     * naming any platform other than the linked one gives 400. After commit the environment is
     * returned with its public attribute and its self and related links.
     */
    @PATCH
    @Path("/{application}/relationships/platform")
    @Consumes({"application/x-www-form-urlencoded", "application/json", "application/ds-json"})
    @Produces("application/json")
    public Response putPlatformRelationship(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application,
            InputStream body // Jersey's entity: the request body, JSON under each accepted type
    ) throws IOException {
        PCS pcs = new PCS("api-patch-custom-applications-relationships-platform");

        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)){
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");

            JsonObject attrs;
            try (JsonReader reader = Json.createReader(body)) {
                JsonObject json = reader.readObject();
                if (!json.containsKey("data")) {
                    return APIUtil.JsonMissingAttributeSingleError("data");
                }

                attrs = json.getJsonObject("data");
            } catch (JsonParsingException e) {
                logger.error("JsonParsingException", e);
                return APIUtil.JsonParsingSingleError(e);
            } catch (JsonException e) {
                logger.error("JsonException", e);
                return APIUtil.JsonSingleError(e);
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            if (!attrs.containsKey("id")) {
                return APIUtil.JsonMissingAttributeSingleError("data.id");
            }

            String platform;
            try {
                // The id is compared untrimmed below, so an id with a leading space does not match
                // the linked platform's name.
                platform = attrs.getString("id");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.id");
            }
            // The type check runs after the id has been read, so a body lacking both id and type
            // reports the missing id.
            if (!attrs.containsKey("type")) {
                return APIUtil.JsonMissingAttributeSingleError("data.type");
            }
            if (!attrs.getString("type", "").trim().equals("environments")) {
                return APIUtil.JsonResourceTypeConflictSingleError("data.type");
            }

            if (!attrs.containsKey("attributes")) {
                return APIUtil.JsonMissingAttributeSingleError("data.attributes");
            }

            JsonObject attributes;
            try {
                attributes = attrs.getJsonObject("attributes");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.attributes");
            }
            if (!attributes.containsKey("public")) {
                return APIUtil.JsonMissingAttributeSingleError("data.attributes.public");
            }
            boolean visibility;
            try {
                // Only JSON true or false is accepted for public; a string such as "true" is a
                // type error.
                visibility = attributes.getBoolean("public");
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data.attributes.public");
            }

            pcs.lap("body");

            // All body checks above run before the transaction; from here the lookups run inside
            // it and each failure aborts it.
            mx.beginTransactionReadWrite();

            pcs.lap("transaction");

            Application app = new Application(application);
            if (!mx.exists(app)) {
                mx.abort();
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            mx.fetch(app);
            if (!app.isCustom()) {
                mx.abort();
                return APIUtil.forbiddenSingleError("Application " + app.getName() + " cannot be patched");
            }

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", application);
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            // The platform in the body must equal the linked environment's name; this check
            // precedes the admin check, so a mismatch answers 400 even for a caller who is not an
            // admin.
            if (!environment.getName().equals(platform)) {
                mx.abort();
                return APIUtil.badRequestSingleError("Application is not declared on platform " + platform);
            }

            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                mx.abort();
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // The visibility is set on the fetched relation and written; the same in-memory
            // relation then drives the response.
            relation.setVisibility(visibility ? AuthorizedAppOn.Visibility.Public : AuthorizedAppOn.Visibility.Private);
            mx.update(relation);

            pcs.lap("relation");

            PersonServices.refreshCompassID(mx, person);

            RefreshCompassAsync asyncCompass = new RefreshCompassAsync(mx);
            asyncCompass.add(environment);
            pcs.lap("compass");

            mx.commit();

            pcs.lap("commit");
            // The asynchronous refresh for the environment starts only after commit.
            asyncCompass.start();

            APIResource.Builder end = APIEnvironment.environmentResource(mx, environment);
            end.attributes(APIAttributes.builder()
                    .add("public", relation.getVisibility().equals(AuthorizedAppOn.Visibility.Public))
                    .build());
            pcs.stop().log();
            return Response.ok().entity(APIDocument.builder()
                    .data(end.build())
                    .links(APILinks.builder()
                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "custom/applications/" + app.getName() + "/relationships/platform"))
                            .related(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "environments/" + environment.getName()))
                            .build())
                    .build()
                    .toJson())
            .build();
        } catch (SecurityError e) {
            logger.error("Exception in PATCH /api/custom/applications/" + application + "/relationships/platform", e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        } catch (MatrixException | MQLException e) {
            logger.error("Exception in PATCH /api/custom/applications/" + application + "/relationships/platform", e);
            return APIUtil.internalServerErrorSingleError(e);
        }
    }

    /**
     * Deletes a custom application after the existence, custom, single-relation and admin checks.
     * Roles on the environment whose application list is exactly this application block the
     * deletion with 400; roles that list it among others have it removed from their list. Then the
     * platform relation is disconnected, the application deleted, the product of the same name
     * deleted when present, the application cache cleared and the caller's compass id refreshed,
     * all in one transaction, and a 204 with no body is returned.
     */
    @DELETE
    @Path("/{application}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response delete(@Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application) {
        PCS pcs = new PCS("api-delete-custom-applications");

        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");
            // The transaction opens before the application lookup, so the checks below run inside
            // it.
            mx.beginTransactionReadWrite();

            pcs.lap("transaction");

            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            mx.fetch(app);
            if (!app.isCustom()) {
                mx.abort();
                return APIUtil.forbiddenSingleError("Application " + app.getName() + " cannot be deleted");
            }

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not declared on any platform", app);
                return APIUtil.notFoundSingleError("custom/application", app.getName());
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is declared on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());

            if (!PersonUtil.isAdmin(mx, person, environment)) {
                mx.abort();
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // Every AuthorizedRoleOn relation of the environment is examined; getRoleApps gives
            // the role's application names as one string that is split on commas below.
            List<AuthorizedRoleOn> roleOns = RoleUtil.getAuthorizedRoleOnRelations(mx, environment);
            int nbAppLied = 0;
            for (AuthorizedRoleOn ar : roleOns) {
                String appsbanned = ar.getRole().getRoleApps();
                // A role whose list is exactly this application's name stops the deletion: the
                // counter has just been raised to at least 1, so the condition below is false, the
                // transaction is aborted and a 400 is returned.
                if (appsbanned.equals(app.getName())) {
                    nbAppLied++;
                    logger.debug("number of custom roles = {}", nbAppLied);
                    if (nbAppLied < 1 && !PowerByV5Config.isPowerBy(application)) {
                        continue;
                    }
                    mx.abort();
                    return APIUtil.badRequestSingleError("User can not delete " + app.getName() + " because it is used for one or several custom role.");
                }
                // Otherwise the list is split on commas, and when it contains the application it
                // is rebuilt without it and the role updated. For A,MAP-X,B with application MAP-X
                // the new list holds A and B; collecting into a HashSet drops duplicates and does
                // not keep the original order.
                List<String> apps = StringUtil.stringParser(appsbanned, ",");
                if (apps.contains(app.getName())) {
                    // Remove this application from the role's application list
                    Set<String> tab = new HashSet<>();
                    List<String> applications = StringUtil.stringParser(appsbanned, ",");
                    for (String appp : applications) {
                        if (!appp.equals(app.getName())) {
                            tab.add(appp);
                        }
                    }
                    ar.getRole().setRoleApps(StringUtil.dumpSet(tab, ","));
                    mx.update(ar.getRole());
                }
            }

            // The relation is disconnected before the application is deleted, and the product is
            // deleted only when one of the same name exists.
            mx.disconnect(relation);

            pcs.lap("relation");

            mx.delete(app);

            pcs.lap("application");

            Product product = new Product(app.getName());
            if (product.exists(mx)) {
                product.delete(mx);
            }

            pcs.lap("product");
            // Cache clearing and the caller's compass refresh happen inside the transaction; the
            // environment refresh starts after commit.
            AppsServices.clearApplicationCache(mx);

            PersonServices.refreshCompassID(mx, person);

            RefreshCompassAsync asyncCompass = new RefreshCompassAsync(mx);
            asyncCompass.add(environment);
            pcs.lap("compass");

            mx.commit();

            pcs.lap("commit");
            asyncCompass.start();
            pcs.stop().log();

            return Response.status(Response.Status.NO_CONTENT)
                .build();
        } catch (MatrixException | MQLException e) {
            // Model failures answer 500 and a failed CSRF check 403, and the context closes
            // through try-with-resources in both cases.
            logger.error("Exception in DELETE /api/custom/applications/" + application, e);
            return APIUtil.internalServerErrorSingleError(e);
        } catch (SecurityError e) {
            logger.error("Exception in DELETE /api/custom/applications/" + application, e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        }
    }

    /**
     * Lists the platform users who hold this application. The application must exist and have
     * exactly one platform link, and the caller must administer that platform. The granted
     * usernames come from UserRoleUtil.getProducts for the application and platform names, and
     * only those that are also members of the platform are returned: with granted u1 and u2 and
     * members u1 and u3, only u1 appears.
     */
    @GET
    @Path("/{application}/relationships/users")
    @Produces("application/json")
    public Response getUsers(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application
    ) throws IOException, MatrixException {
        PCS pcs = new PCS("api-get-custom-applications-relationships-users");

        matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix mx = new Matrix(ctx);

        pcs.lap("authenticate");

        try {
            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/application", app.getName());
            }
            mx.fetch(app);

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/application", app.getName());
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            Map<String, Person> members = new HashMap<>();
            // The feature check decides which membership query builds the map; either way the map
            // is looked up by username below.
            if (FeatureRepositoryImpl.isPassportUuidActivated(mx)) {
                members = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPersonUID(mx, environment));
            } else {
                members = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPerson(mx, environment));
            }

            pcs.lap("all-users");

            Set<String> usernames = UserRoleUtil.getProducts(mx, app.getName(), environment.getName()).getUsers();

            pcs.lap("users");

            APIResourceArray.Builder users = APIResourceArray.builder();
            // A granted username with no entry in the members map is left out of the response.
            for (String username : usernames) {
                BusinessObjectFactory.getInstance().getPerson(username);
                if (members.containsKey(username)) {
                    users.add(APIUser.userResource(mx, members.get(username)).build());
                }
            }

            pcs.stop().log();
            return Response.ok().entity(APIDocument.builder()
                    .datas(users.build())
                    .links(APILinks.builder()
                            .self(APIUtil.getApiPath(mx, APIUtil.retrieveMyAppsURLFrom(request),
                                    "custom/applications/" + app.getName() + "/relationships/users"))
                            .build())
                    .build().toJson())
            .build();
        } catch (MQLException | MatrixException | MalformedURLException e) {
            logger.error("Exception in GET /api/custom/applications/" + application + "/relationships/users", e);
            return APIUtil.internalServerErrorSingleError(e);
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Grants this application to users named by login. The body's data is an array of objects with
     * type users and a login as id; logins are trimmed and gathered in a set, so repeats count
     * once. Inside one transaction each login is resolved on the application's platform, and a
     * login that resolves to nobody or to a user who already holds the application is skipped
     * without error. The answer is 204 with no body, also when nothing changed.
     */
    @POST
    @Path("/{application}/relationships/users")
    @Produces("application/json")
    public Response postUsers(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application
    ) throws IOException {
        PCS pcs = new PCS("api-post-custom-applications-relationships-users");

        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");

            JsonArray jsonArray;
            try (JsonReader reader = Json.createReader(request.getInputStream())) {
                JsonObject json = reader.readObject();
                if (!json.containsKey("data")) {
                    return APIUtil.JsonMissingAttributeSingleError("data");
                }

                // data must be an array; an object or string there causes a ClassCastException and
                // a type error.
                jsonArray = json.getJsonArray("data");
            } catch (JsonParsingException e) {
                logger.error("JsonParsingException", e);
                return APIUtil.JsonParsingSingleError(e);
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            Set<String> logins = new HashSet<>();
            try {
                // An empty array adds no logins, so the request still runs the application checks
                // and ends with 204 without granting anything.
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // A non-object element throws ClassCastException, reported as a type error
                        // on data.
                        JsonObject attrs = jsonArray.getJsonObject(i);
                        if (!attrs.containsKey("type")) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].type");
                        }
                        if (!attrs.getString("type", "").trim().equals("users")) {
                            return APIUtil.JsonResourceTypeConflictSingleError("data[].type");
                        }
                        if (!attrs.containsKey("id")) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].id");
                        }
                        // The id is trimmed, so an id of only spaces counts as missing.
                        String userId = attrs.getString("id", "").trim();
                        if (userId.isEmpty()) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].id");
                        }
                        logins.add(userId);
                    }
                }
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            pcs.lap("body");

            // The transaction opens only after the whole body is validated.
            mx.beginTransactionReadWrite();

            pcs.lap("transaction");

            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            mx.fetch(app);

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                mx.abort();
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // The already-granted set holds person names, so each login is compared only after
            // being resolved to a Person below.
            Set<String> users = UserRoleUtil.getProducts(mx, app.getName(), environment.getName()).getUsers();

            logger.debug("Application {} has on platform {} granted users [{}]", app.getName(), environment.getName(), Util.dump(users));
            logger.debug("Need to add users [{}]", Util.dump(logins));

            for (String login : logins) {
                // The login is resolved within this platform; a null result skips it.
                Person user = PersonServices.fetchByLoginAndByPlatform(mx, login, environment);

                if (user != null && !users.contains(user.getName())) {
                    logger.debug("Handle user {} -> {}", login, user.getName());

                    // Each newly granted user gets the application's license on the platform, a
                    // compass id refresh, and updated last-modified values through the affinity
                    // record and updateStartupLastModified.
                    ProductServices.grantProduct(mx, user, environment.getName(), new License(app.getName()));

                    PersonServices.refreshCompassID(mx, user);
                    PersonServices.updateLastModified(mx, AffinityUtil.fetch(mx, user));
                    pcs.lap("refresh-compass-lastmodified");

                    PersonUtil.updateStartupLastModified(mx, user.getName());
                }
            }

            pcs.lap("users");

            // All grants are committed together in this single commit.
            mx.commit();

            pcs.lap("commit").log();

            return Response
                    .status(Response.Status.NO_CONTENT)
                    .build();
        } catch (SecurityError e) {
            logger.error("Exception in POST /api/custom/applications/" + application + "/relationships/users", e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        } catch (Exception e) {
            logger.error("Exception in POST /api/custom/applications/" + application + "/relationships/users", e);
            return APIUtil.internalServerErrorSingleError(e);
        }
    }

    /**
     * Withdraws this application from users named by login. The body has the same shape and checks
     * as for granting; after the application, single-relation and admin checks, each login
     * resolved on the platform whose person currently holds the application loses the license and
     * has its compass id refreshed. Unknown logins and users without the application are skipped,
     * and the answer is 204 with no body.
     */
    @DELETE
    @Path("/{application}/relationships/users")
    @Produces("application/json")
    public Response deleteUsers(
            @Context HttpServletRequest request,
            @DefaultValue("") @PathParam("application") String application
    ) throws IOException {
        PCS pcs = new PCS("api-delete-custom-applications-relationships-users");

        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            Matrix mx = new Matrix(ctx);

            pcs.lap("authenticate");

            JsonArray jsonArray;
            try (JsonReader reader = Json.createReader(request.getInputStream())) {
                JsonObject json = reader.readObject();
                if (!json.containsKey("data")) {
                    return APIUtil.JsonMissingAttributeSingleError("data");
                }

                jsonArray = json.getJsonArray("data");
            } catch (JsonParsingException e) {
                logger.error("JsonParsingException", e);
                return APIUtil.JsonParsingSingleError(e);
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            Set<String> logins = new HashSet<>();
            try {
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject attrs = jsonArray.getJsonObject(i);
                        if (!attrs.containsKey("type")) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].type");
                        }
                        if (!attrs.getString("type", "").trim().equals("users")) {
                            return APIUtil.JsonResourceTypeConflictSingleError("data[].type");
                        }
                        if (!attrs.containsKey("id")) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].id");
                        }
                        String userId = attrs.getString("id", "").trim();
                        if (userId.isEmpty()) {
                            return APIUtil.JsonMissingAttributeSingleError("data[].id");
                        }
                        logins.add(userId);
                    }
                }
            } catch (ClassCastException e) {
                return APIUtil.JsonTypeSingleError("data");
            }

            pcs.lap("body");

            mx.beginTransactionReadWrite();

            pcs.lap("transaction");

            Application app = new Application(application);
            if (!mx.exists(app)) {
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            mx.fetch(app);

            List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(mx, app, null, null);
            if (relations.isEmpty()) {
                mx.abort();
                logger.error("Application {} is not decalred on any platform", app);
                return APIUtil.notFoundSingleError("custom/applications", app.getName());
            }
            if (relations.size() > 1) {
                mx.abort();
                logger.error("Application {} is decalred on several platform", app);
                return APIUtil.internalServerErrorSingleError("Application " + app.getName() + " has ambiguous declaration");
            }

            AuthorizedAppOn relation = relations.get(0);
            ComputingEnvironment environment = relation.getComputingEnvironment();
            Person person = BusinessObjectFactory.getInstance().getPerson(mx.getUser());
            if (!PersonUtil.isAdmin(mx, person, environment)) {
                mx.abort();
                return APIUtil.forbiddenSingleError("User " + person.getName() + " cannot manage application " + app.getName() + " (platform " + environment.getName() + ")");
            }

            pcs.lap("authorization");

            // Granted users are known by person name, so each login is resolved before the
            // comparison.
            Set<String> users = UserRoleUtil.getProducts(mx, app.getName(), environment.getName()).getUsers();

            logger.debug("Application {} has on platform {} granted users [{}]", app.getName(), environment.getName(), Util.dump(users));
            logger.debug("Need to remove users [{}]", Util.dump(logins));

            for (String login : logins) {
                Person p = PersonServices.fetchByLoginAndByPlatform(mx, login, environment);
                if (p != null && users.contains(p.getName())) {
                    // The license is removed by person name and platform name, inside the open
                    // transaction.
                    UserRoleUtil.removeProduct(mx, p.getName(), environment.getName(), new License(app.getName()));
                    PersonServices.refreshCompassID(mx, p);
                }
            }

            pcs.lap("users");

            // All removals are committed together in this single commit.
            mx.commit();

            pcs.lap("commit").log();

            return Response
                    .status(Response.Status.NO_CONTENT)
                    .build();
        } catch (MQLException | MatrixException e) {
            // Model failures answer 500 and a failed CSRF check 403.
            logger.error("Exception in DELETE /api/custom/applications/" + application + "/relationships/users", e);
            return APIUtil.internalServerErrorSingleError(e);
        } catch (SecurityError e) {
            logger.error("Exception in DELETE /api/custom/applications/" + application + "/relationships/users", e);
            return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
        }
    }
}
