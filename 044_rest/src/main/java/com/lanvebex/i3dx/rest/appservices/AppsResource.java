/*
 * Serves the /apps REST endpoints. Write endpoints create, update and delete custom applications:
 * each one authenticates, opens a read-write transaction, checks that the caller administers the
 * platforms involved, links the application to those platforms, clears the application cache, and
 * only after a successful commit starts an asynchronous compass refresh for the touched platforms.
 * Read endpoints build the compass (authenticated JSON, public, and a rich XML variant), a
 * licenses view and single-app launch data. They all share the private launch-info helpers, which
 * return maps keyed by strings such as appURL, addApp, appSecurity and launchInfos, and the
 * role-section builder. Every endpoint ends by committing or aborting and then shutting down the
 * database context it obtained.
 */
package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuthorizedAppOnUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.JsonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.WidgetApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.NativeAppsServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.config.PowerByV5Config;
import com.lanvebex.i3dx.rest.appservices.api.APIUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnv;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnvDetails;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnvPreferences;
import com.lanvebex.i3dx.rest.appsmngttypes.Compass;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassApp;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppLicenses;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppPlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppRemoteit;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassFavoriteApps;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassPreferences;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSection;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSuggestions;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassWrapper;
import com.lanvebex.i3dx.rest.appsmngttypes.Config;
import com.lanvebex.i3dx.rest.appsmngttypes.PowerBy;
import com.lanvebex.i3dx.rest.appsmngttypes.PowerByItem;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.appsmngttypes.Scripts;
import com.lanvebex.i3dx.rest.appsmngttypes.URLperTenant;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRich;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRichApp;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRichAppPlatform;
import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicenses;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesAbout;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesEntry;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassLicensesEnv;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassService;
import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;
import java.net.URLDecoder;
import java.net.URLEncoder;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.config.PackagingExtension;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRole;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRolePlatform;
import jakarta.json.JsonValue;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import java.net.HttpURLConnection;
import java.util.Comparator;

/**
 * REST API for the Apps Management application.
 * Used for adding, removing, updating and retrieving information about applications.
 */
@Path("/apps")
public class AppsResource extends RestService {

	/**
	 * Shared logger; the compass builders also pass it to the launch-info helpers as their LOG or
	 * logger parameter, so helper messages appear under this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);
	/**
	 * One PackagingServices per resource instance, built with no arguments; getApplication,
	 * getCompass and getCompassLicenses read products and prerequisites through it, while
	 * getPackaging and getCompassRich build their own local instances instead.
	 */
	private final PackagingServices packagingServices = new PackagingServices();


	/**
	 * Return from the database the json with all packaging information for a product name.
	 * 
	 * @param request
	 * @param productName
	 * @return all packaging data for the given <code>productName</code> in json format
	 */
	@GET
	@Path("/productInfos")
	@Produces({"application/json", "application/ds-json"})
	public Response getPackaging(@Context HttpServletRequest request, @DefaultValue("IFW")@QueryParam("productName") String productName) {
		// Timing probe for this call; it is logged after the context block closes and is also
		// handed to RestResponse.success.
		PCS pcs = new PCS("GET /productInfos");
		JsonObjectBuilder result = JsonServices.jsonFactory.createObjectBuilder();
		// The try-with-resources closes the authenticated context when the block is left; there is
		// no catch, so exceptions raised inside propagate to the caller.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// A context-bound PackagingServices, separate from the instance field, so prerequisite
			// and packaging data are read with the caller's authentication.
			PackagingServices ps = new PackagingServices(context);
			// Map keyed by Product; the lookup below builds a fresh Product from the name, so
			// finding the entry depends on how Product defines equality.
			Map packaging = ps.prerequisite();
			JsonObject product = ps.getProduct(productName);
			// A missing product is written as JSON null, so the "product" key is present in every
			// response; "productPackagingCached" is added only when the prerequisite map has the
			// product.
			result.add("product", product != null ? product : JsonValue.NULL);
			if (packaging.containsKey(new Product(productName))) {
					result.add("productPackagingCached", ((Product) packaging.get(new Product(productName))).dump());
				}
			result.add("packaging", ps.packaging());
		}
		pcs.log();
		// The body is the serialized JSON object; RestUtil.noCache() keeps clients from caching
		// packaging data.
		return RestResponse.success(result.build().toString(), request, pcs, RestUtil.noCache()).build();
	}
    
	
	/**
	 * Create a custom application declared on all selected platforms. 
	 * The requestor must be administrator of every selected platform.
	 * 
	 * @param request
	 * @param displayname the title of the application in the compass
	 * @param icon the url to the icon
	 * @param launchinfos the url for Web and Widget applications, the workbench for Native applications
	 * @param tooltip custom name of the application (optional)
	 * @param description description of the application (optional)
	 * @param type Web, Native or Widget
	 * @param quadrant North, East, South, West or Play
	 * @param visibility Public or Private
	 * @param config possible json configuration for Widget
	 * @param platforms list of comma separated platform names
	 * @return success string on success
	 * @throws MatrixException
	 */
	@POST
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response createApplication(@Context HttpServletRequest request,
			@DefaultValue("")@FormParam(value = "displayname") String displayname,
			@DefaultValue("")@FormParam(value = "icon") String icon,
			@DefaultValue("")@FormParam(value = "launchinfos") String launchinfos,
			@DefaultValue("")@FormParam(value = "tooltip") String tooltip,
			@DefaultValue("")@FormParam(value = "description") String description,
			@DefaultValue("Web")@FormParam(value = "type") String type,
			@DefaultValue("North")@FormParam(value = "quadrant") String quadrant,
			@DefaultValue("Public")@FormParam(value = "visibility") String visibility,
			@DefaultValue("")@FormParam(value = "config") String config,
			@DefaultValue("")@FormParam(value = "platforms") String platforms) throws MatrixException {
		// PCS label used in the timing log; laps are recorded after each phase and the probe is
		// logged only on successful commit.
		PCS pcs = new PCS("POST /apps");
		// Localized messages come from the i3DXAppsMngt catalog in the request locale; error
		// responses below pass this catalog to RestResponse.
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// Argument checking
		if (! ((type.equalsIgnoreCase("Web")) ||
				(type.equalsIgnoreCase("Native")) ||
				(type.equalsIgnoreCase("Widget")) ) ) {
			// Type is checked case-insensitively against Web, Native and Widget before any
			// database access, so an invalid value costs no authentication or transaction.
			logger.warn("Invalid arguments, type should be Web, Native or Widget, got {}", type);
			return RestResponse.serverError(catalog);
		}
		if (! (quadrant.equalsIgnoreCase("North") || quadrant.equalsIgnoreCase("East") || quadrant.equalsIgnoreCase("South") || quadrant.equalsIgnoreCase("West")|| quadrant.equalsIgnoreCase("Play"))) {
			// Quadrant must be one of five names, compared ignoring case; "north" is accepted and
			// stored exactly as sent.
			logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
			return RestResponse.serverError(catalog);
		}
		if (! (visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Public.toString()) || visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Private.toString()))) {
			// Visibility is compared ignoring case against the two AuthorizedAppOn.Visibility
			// names, so "public" passes here while the PUT endpoint compares case-sensitively.
			logger.warn("Invalid arguments, visibility should be {} or {}, got {}", new Object[] {AuthorizedAppOn.Visibility.Public.toString(), AuthorizedAppOn.Visibility.Private.toString(), visibility});
			return RestResponse.serverError(catalog);
		}
		// Initialization
		Matrix matrix = new Matrix();
		// The outer try exists only for its finally, which shuts down the context on every exit,
		// including the 401 return after a failed authentication.
		try {
			// Authentication
			try {
				matrix.setContext(authenticate(request));
			} catch (IOException e) {
				logger.error("Authentication exception", e);
				// An IOException from authenticate becomes a bare 401 with no body.
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			try {
				// The requestor is resolved before the transaction opens; it is used for the admin
				// checks and for refreshCompassID below.
				Person requestor = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				// From here on every early return either calls matrix.abort() or goes through
				// RestResponse.abortSevere(matrix, ...), so the write transaction is never left
				// open.
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				// Read once up front; it only decides the response shape after commit (plain
				// string on cloud, Error object otherwise).
				boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
				// Platform names are collected into a set, so a name repeated in the CSV is linked
				// only once.
				Set<String> platformsSet = Util.csvToSet(platforms); // this is a set of ComputingEnvironment.name
				if (platformsSet.isEmpty()) {
					matrix.abort();
					// An empty platforms field is rejected with 400 after aborting; an application
					// linked to no platform is never created.
					return RestResponse.badRequest("Attribute platforms is required");
				} else {
					// Every listed platform must be administered by the requestor; the first one
					// that is not aborts the whole creation with 403, before anything is written.
					for (String platformName : platformsSet) {
						ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
						if (! PersonUtil.isAdmin(matrix, requestor, computingEnvironment)) {
							logger.warn("User {} is not manager of platform {} so he cannot create custom applications", requestor, computingEnvironment);
							matrix.abort();
							return RestResponse.forbidden();
						}
					}
				}
				pcs.lap("permission");
				// Truncate the attributes to their maximum length
				String finalDisplayname = displayname.trim();
				// Display name is trimmed and cut to 45 characters; a 50-character title keeps its
				// first 45 characters, and the same truncated value becomes the product title.
				if (finalDisplayname.length() > 45) {
					logger.debug("displayname length is more than 45 ({})", finalDisplayname.length());
					finalDisplayname = finalDisplayname.substring(0, 45);
					logger.debug("displayname is now '{}'", finalDisplayname);
				}
				String finalTooltip = tooltip.trim();
				// Tooltip (stored as the application's app name) is trimmed and cut to 255
				// characters.
				if (finalTooltip.length() > 255) {
					logger.debug("tooltip length is more than 255 ({})", finalTooltip.length());
					finalTooltip = finalTooltip.substring(0, 255);
					logger.debug("tooltip is now '{}'", finalTooltip);
				}
				String finalDescription = description.trim();
				// Description is trimmed and cut to 255 characters; shorter values pass unchanged.
				if (finalDescription.length() > 255) {
					logger.debug("description length is more than 255 ({})", finalDescription.length());
					finalDescription = finalDescription.substring(0, 255);
					logger.debug("description is now '{}'", finalDescription);
				}
				pcs.lap("check");
				// Application and product share the same generated name
				String id = ProductUtil.randomProductName(matrix);
				pcs.lap("random");
				logger.debug("Generated random product id {}", id);
				// Product and Application share the generated id; the product is saved only after
				// all relations exist, and DELETE and PUT find the product again by this same id.
				Product product = new Product(id);
				// Database attributes
				product.setTitle(finalDisplayname);
				logger.debug("Build product\n{}", product.dump());
				// Same id as the product; removeApp and updateApplication rely on this shared
				// name.
				Application application = new Application(id);
				// Database attributes
				application.setBrand("CUSTOM");
				// Tooltip goes into the app name attribute, not into the display name.
				application.setDisplayName(finalDisplayname);
				application.setAppName(finalTooltip);
				application.setIcon(icon);
				application.setQuadrant(quadrant);
				application.setAppType(type);
				application.setDescription(finalDescription);
				// Specific to the application type
				if (type.equalsIgnoreCase("Web")) {
					// State "Static" makes getApplication and getLaunchInfos use the stored URL as
					// it is instead of building it from service URLs.
					application.setState("Static");
					application.setUrl(launchinfos);
				}
				if (type.equalsIgnoreCase("Native")) {
					// For Native apps launchinfos is the workbench; no URL and no state are set.
					application.setWorkbench(launchinfos);
				}
				if (type.equalsIgnoreCase("Widget")) {
					// Widgets get the same Static state and URL handling as Web apps plus the
					// config; the config form field is ignored for the other types.
					application.setState("Static");
					application.setUrl(launchinfos);
					application.setConfig(config);
				}
				logger.debug("Build application\n{}", application.dump());
				// Connect objects one by one
				matrix.create(application);
				// The application object exists now; relations and the product follow in the same
				// transaction, so a later failure rolls all of them back.
				pcs.lap("app");
				logger.debug("Created application {}", application);
				// refresh cache in compass application for all users
				RefreshCompassAsync refreshCompassAsync = new RefreshCompassAsync(matrix);
				// Links the new application to each requested platform and queues each platform
				// for the asynchronous compass refresh, which does not run until after commit.
				for (String platformName : platformsSet) {
					ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
					logger.debug("Need to link application {} to environment {}", application, computingEnvironment);
					AuthorizedAppOn authorizedAppOn = new AuthorizedAppOn(application, computingEnvironment);
					// A relation found here is fetched first so its other stored attributes are
					// kept when visibility is overwritten; both branches then set visibility and
					// connect.
					if (matrix.exists(authorizedAppOn)) {
						// Read the existing relationship attributes before updating it
						logger.debug("Relation {} already exists", authorizedAppOn);
						matrix.fetch(authorizedAppOn);
						logger.debug("Fetched relation {}", authorizedAppOn);
						// Update some attributes of the relationship
						authorizedAppOn.setVisibility(visibility);
					} else {
						authorizedAppOn.setVisibility(visibility);
					}
					matrix.connect(authorizedAppOn);
					// The requestor's compass id is refreshed once per platform in the loop, so
					// their next compass call sees a changed id and rebuilds.
					PersonServices.refreshCompassID(matrix, requestor);
					refreshCompassAsync.add(computingEnvironment);
				}
				pcs.lap("link");
				// The product is created last
				product.create(matrix);
				// Product creation comes after all links; its title is the truncated display name.
				pcs.lap("product");
				logger.debug("Created product {}", product);
				// clear all server caches
				AppsServices.clearApplicationCache(matrix);
				// If commitWithCheck reports false, the async refresh is never started, so compass
				// caches are refreshed only for data that was committed.
				if (matrix.commitWithCheck()) {
					pcs.lap("commit").log();
					// now we can refresh the cache in compass application for all users
					refreshCompassAsync.start();
					
					// web services return values
					if (isCloud) { // plain string message in cloud
						// Cloud callers receive only the localized success text.
						return RestResponse.success(catalog.getMessage("app.create.success"));
					} else { // json otherwise
						// On premises the success reply reuses the Error type with code 0, and the
						// message carries the generated id, for example "<success text> (<id>)",
						// so the caller can learn the new id.
						com.lanvebex.i3dx.rest.appsmngttypes.Error error = new com.lanvebex.i3dx.rest.appsmngttypes.Error();
						error.setCode(0);
						error.setMessage(catalog.getMessage("app.create.success") + " (" + id + ")");
						return RestResponse.success(error, request, pcs, RestUtil.noCache()).build();
					}
				} else {
					logger.error("POST /apps commit FAILED when it should have worked. Please check mql errors and java exceptions.");
					return RestResponse.serverError(catalog);
				}
			} catch (MatrixException | MQLException e) {
				// Database exceptions are logged and handed to abortSevere together with the
				// matrix that holds the open transaction.
				logger.error("Exception in POST /apps", e);
				return RestResponse.abortSevere(matrix, catalog);
			}
		} finally {
			// Runs on every path, including the 401 return taken before a context could be set.
			matrix.getContext().shutdown();
		}
	}


	/**
	 * Update a custom application information.
	 * 
	 * @param request
	 * @param id the id of the custom application, multiple ids not supported
	 * @param displayname the title of the application in the compass
	 * @param icon the url to the icon
	 * @param launchinfos the url for Web and Widget applications, the workbench for Native applications
	 * @param tooltip custom name of the application (optional)
	 * @param description description of the application (optional)
	 * @param quadrant North, East, South, West or Play
	 * @param visibility Public or Private
	 * @param config possible json configuration for Widget
	 * @param platforms list of comma separated platform names
	 * @return success string on success
	 * @throws MatrixException
	 */
	@PUT
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response updateApplication(@Context HttpServletRequest request,
			@DefaultValue("")@FormParam(value = "id") String id,
			@DefaultValue("")@FormParam(value = "displayname") String displayname,
			@DefaultValue("")@FormParam(value = "icon") String icon,
			@DefaultValue("")@FormParam(value = "launchinfos") String launchinfos,
			@DefaultValue("")@FormParam(value = "tooltip") String tooltip,
			@DefaultValue("")@FormParam(value = "description") String description,
			@DefaultValue("North")@FormParam(value = "quadrant") String quadrant,
			@DefaultValue("Public")@FormParam(value = "visibility") String visibility,
			@DefaultValue("")@FormParam(value = "config") String config,
			@DefaultValue("")@FormParam(value = "platforms") String platforms) throws MatrixException {
		// PCS label for timing; the probe is logged only after a successful commit.
		PCS pcs = new PCS("PUT /apps");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// There is no type parameter on update; the type is read from the stored application and
		// decides where launchinfos goes.
		if (! (quadrant.equalsIgnoreCase("North") || quadrant.equalsIgnoreCase("East") || quadrant.equalsIgnoreCase("South") || quadrant.equalsIgnoreCase("West")|| quadrant.equalsIgnoreCase("Play"))) {
			logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
			return RestResponse.serverError(catalog);
		}
		// Visibility must match the enum names exactly here; a lowercase "public" is rejected with
		// a server error although POST accepts it.
		if (! (visibility.equals(AuthorizedAppOn.Visibility.Public.toString()) || visibility.equals(AuthorizedAppOn.Visibility.Private.toString()))) {
			logger.warn("Invalid arguments, visibility should be {} or {}, got {}", new Object[] {AuthorizedAppOn.Visibility.Public.toString(), AuthorizedAppOn.Visibility.Private.toString(), visibility});
			return RestResponse.serverError(catalog);
		}
		// Initialization
		Matrix matrix = new Matrix();
		try {
			try {
				matrix.setContext(authenticate(request));
			} catch (IOException e) {
				logger.error("Authentication exception", e);
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			try {
				Person requestor = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				// Compute list of platforms passed in the update operation
				Set<String> platformsSet = Util.csvToSet(platforms); // this is a set of ComputingEnvironment.name
				// Every platform named in the request must be administered by the requestor. An
				// empty platforms field passes this check and later disconnects the application
				// from every platform it is on, because none of them is in the requested set.
				for (String platformName : platformsSet) {
					ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
					if (! PersonUtil.isAdmin(matrix, requestor, computingEnvironment)) {
						logger.warn("User {} is not manager of platform {} so he cannot update custom applications", requestor, computingEnvironment);
						matrix.abort();
						return RestResponse.forbidden();
					}
				}
				pcs.lap("permission");
				// Truncate the attributes to their maximum length
				String finalDisplayname = displayname.trim();
				// Same truncation rules as creation: 45 characters for the display name, 255 for
				// tooltip and description.
				if (finalDisplayname.length() > 45) {
					logger.debug("displayname length is more than 45 ({})", finalDisplayname.length());
					finalDisplayname = finalDisplayname.substring(0, 45);
					logger.debug("displayname is now '{}'", finalDisplayname);
				}
				String finalTooltip = tooltip.trim();
				if (finalTooltip.length() > 255) {
					logger.debug("tooltip length is more than 255 ({})", finalTooltip.length());
					finalTooltip = finalTooltip.substring(0, 255);
					logger.debug("tooltip is now '{}'", finalTooltip);
				}
				String finalDescription = description.trim();
				if (finalDescription.length() > 255) {
					logger.debug("description length is more than 255 ({})", finalDescription.length());
					finalDescription = finalDescription.substring(0, 255);
					logger.debug("description is now '{}'", finalDescription);
				}
				pcs.lap("check");
				// The fetch loads the stored attributes, including the type that the branches
				// below use to decide whether launchinfos is a URL or a workbench.
				Application application = new Application(id);
				// Load previous application type otherwise it won't reconnect launchinfos to the right attribute
				matrix.fetch(application);
				pcs.lap("fetch");
				logger.debug("Fetched application {}", application);
				// For each AuthorizedAppOn connection for the application, which is App with Env
				List<AuthorizedAppOn> platformRelationships = ApplicationUtil.getAuthorizedAppOnRelations(matrix, application, AuthorizedAppOnUtil.getPrivateAndPublicSet(), AuthorizedAppOnUtil.getActiveAndInactiveSet());
				pcs.lap("relations");
				// The requestor must also manage every platform the application is currently declared on
				for (AuthorizedAppOn existingAuthorizedAppOn : platformRelationships) {
					// The requestor must also administer every platform the application is on now;
					// this stops an admin of one platform from removing the app from a platform
					// they do not manage.
					ComputingEnvironment existingEnvironment = existingAuthorizedAppOn.getComputingEnvironment();
					if (! PersonUtil.isAdmin(matrix, requestor, existingEnvironment)) {
						logger.warn("User {} is not manager of platform {} so he cannot update custom applications", requestor, existingEnvironment);
						matrix.abort();
						return RestResponse.forbidden();
					}
				}
				// Update database attributes only
				application.setDisplayName(finalDisplayname);
				application.setAppName(finalTooltip);
				application.setIcon(icon);
				application.setQuadrant(quadrant);
				application.setDescription(finalDescription);
				// Specific to the application type
				if (application.getAppType() == Application.Type.Web) {
					application.setState("Static");
					application.setUrl(launchinfos);
				}
				if (application.getAppType() == Application.Type.Native) {
					application.setWorkbench(launchinfos);
				}
				if (application.getAppType() == Application.Type.Widget) {
					application.setState("Static");
					application.setUrl(launchinfos);
					application.setConfig(config);
				}
				logger.debug("Updated application to\n{}", application.dump());
				// Only the attribute values set above are written; relations are handled
				// separately below.
				matrix.update(application);
				pcs.lap("update");
				logger.debug("Updated application {}", application);
				RefreshCompassAsync refreshCompassAsync = new RefreshCompassAsync(matrix);
				// Every existing platform is queued for refresh, including platforms the
				// application is being removed from, so users losing it also get a refreshed
				// compass.
				for (AuthorizedAppOn authorizedAppOn : platformRelationships) {
					logger.debug("Application {} is declared on environment {}", application, authorizedAppOn.getComputingEnvironment());
					// same platforms will get their cache refreshed so that the new application information is present for all users
					PersonServices.refreshCompassID(matrix, requestor);
					refreshCompassAsync.add(authorizedAppOn.getComputingEnvironment());
					// A platform not named in the request loses its relation; the comparison is on
					// the environment name.
					if (! platformsSet.contains(authorizedAppOn.getComputingEnvironment().getName())) { // disconnect the application from this platform
						logger.debug("Need to remove application from environment {}", authorizedAppOn.getComputingEnvironment());
						matrix.disconnect(authorizedAppOn);
						logger.debug("Disconnected relation {}", authorizedAppOn);
					} else { // the application stays declared, only visibility could change
						logger.debug("Application needs to stay declared on environment {}", authorizedAppOn.getComputingEnvironment());
						// Update visibility if the filled visibility is not the same as the existing one
						if (! authorizedAppOn.getVisibility().toString().equalsIgnoreCase(visibility)) {
							logger.debug("Need to update visibility of application {} on environment {}", application, authorizedAppOn.getComputingEnvironment());
							authorizedAppOn.setVisibility(visibility);
							matrix.update(authorizedAppOn);
							logger.debug("Updated relation {}", authorizedAppOn);
						}
					}
				}
				pcs.lap("unlink");
				// Now add the application to the new platforms
				List<String> allAssignedPlatformIdsList = AuthorizedAppOnUtil.getComputingEnvironmentNames(platformRelationships);
				// Iterate over all desired platforms. If they are not yet connected, we add a new connection between the app and the env
				// If they already exists nothing is done.
				for (String platformName : platformsSet) {
					// Platforms requested but not yet linked get a new relation with the requested
					// visibility.
					if (! allAssignedPlatformIdsList.contains(platformName)) {
						logger.debug("Need to declare application {} on new environment {}", application, platformName);
						ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
						AuthorizedAppOn newAuthorizedAppOn = new AuthorizedAppOn(application, computingEnvironment);
						// A relation that exists but was not in the list read above means the
						// database changed under this call; the whole update is aborted as severe.
						if (! matrix.exists(newAuthorizedAppOn)) {
							newAuthorizedAppOn.setVisibility(visibility);
							matrix.connect(newAuthorizedAppOn);
							logger.debug("Created relation {}", newAuthorizedAppOn);
							refreshCompassAsync.add(computingEnvironment);
							PersonServices.refreshCompassID(matrix, requestor);
						} else {
							logger.error("Relation {} already exists but was not found previously", newAuthorizedAppOn);
							return RestResponse.abortSevere(matrix, catalog);
						}
					}
				}
				pcs.lap("link");
				// Update the product name
				Product product = new Product(id);
				// The product sharing the application id must exist; an application without it
				// cannot be updated and the transaction is aborted.
				if (! matrix.exists(product)) {
					logger.error("Product {} does not exist but should", product);
					return RestResponse.abortSevere(matrix, catalog);
				}
				// The product title mirrors the application's display name after truncation.
				product.setTitle(application.getDisplayName());
				product.update(matrix);
				pcs.lap("product");
				logger.debug("Updated product {}", product);
				// clear all server caches
				AppsServices.clearApplicationCache(matrix);
				// Success returns only the localized text; the async refresh starts only when the
				// commit succeeded.
				if (matrix.commitWithCheck()) {
					pcs.lap("commit").log();
					// now we can refresh the cache in compass application for all users
					refreshCompassAsync.start();
					// web services return values
					return RestResponse.success(catalog.getMessage("app.update.success"));
				} else {
					logger.error("PUT /apps commit FAILED when it should have worked. Please check mql errors and java exceptions.");
					return RestResponse.serverError(catalog);
				}
			} catch (MatrixException | MQLException e) {
				logger.error("Exception in PUT /apps", e);
				return RestResponse.abortSevere(matrix, catalog);
			}
		} finally {
			matrix.getContext().shutdown();
		}
	}
	
	/**
	 * Path-style variant of DELETE: the appid path segment is passed as the id of the form-based
	 * removeApp, so both forms share the same checks, transaction and responses.
	 */
	@DELETE
	@Path("/{appid}")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response removeApp0(@Context HttpServletRequest request, @DefaultValue("")@PathParam("appid") String appid) throws MatrixException {
		// Logs the requested id at info level before delegating.
		logger.info("-----------First delete method ------------"+appid);
		
		return removeApp(request,appid);
	}


    /**
     * Removes a custom app
     *
     * @param request the http request
     * @param id the app id
     * @throws MatrixException if an infrastructure exception occurs
     */
    @DELETE
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    public Response removeApp(@Context HttpServletRequest request, @DefaultValue("") @FormParam ("id") String id)
            throws MatrixException {
         // PCS label for the delete timing; laps mark existence, fetch, permission and deletion
         // phases.
         PCS pcs = new PCS("DELETE /apps");
         NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
         Matrix matrix = new Matrix();
         try {
             try {
                 matrix.setContext(authenticate(request));
             } catch (IOException e) {
                 logger.error("Authentication exception", e);
                 return Response.status(Response.Status.UNAUTHORIZED).build();
             }
             pcs.lap("authenticate");
             logger.info(RestUtil.dump(request, matrix));
             try {
                 // get user and open a transaction immediately
                 Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
                 matrix.beginTransactionReadWrite();
                 pcs.lap("transaction");
                 // declare app and compass async call
                 Application application = new Application(id);
                 // The refresher is created early but started only after a successful commit.
                 RefreshCompassAsync async = new RefreshCompassAsync(matrix);
                 // check if exists
                 if (!matrix.exists(application)) {
                     // A missing application is reported through abortSevere rather than a 404.
                     logger.error("Unable to delete application {} because it does not exist", application);
                     return RestResponse.abortSevere(matrix, catalog);
                 }
                 pcs.lap("exists");
                 logger.debug("Application {} exists", application);
                 // fetch it
                 matrix.fetch(application);
                 pcs.lap("fetch");
                 logger.debug("Fetched application {}", application);
                 // check brand
                 if (!application.isCustom()) {
                     // Only applications whose isCustom() is true may be deleted; others are
                     // refused with 403 after aborting.
                     logger.error("User {} tried to delete app {} which has brand {}", person, application,
                             application.getBrand());
                     logger.debug(application.dump());
                     matrix.abort();
                     return RestResponse.forbidden();
                 }
                 logger.debug("This application has brand CUSTOM so it can be deleted");
                 // check rights
                 boolean manager = false;
                 // the current user must be a manager of at least one environment to which the application is linked
                 Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, person);
                 // All relations, whatever their visibility or state, take part in the permission
                 // check and in the refresh list.
                 List<AuthorizedAppOn> relations = ApplicationUtil.getAuthorizedAppOnRelations(matrix, application, AuthorizedAppOnUtil.getPrivateAndPublicSet(),
                         AuthorizedAppOnUtil.getActiveAndInactiveSet());
                 // Managing one linked platform is enough: an app on platforms A and B can be
                 // deleted by an admin of B alone, unlike PUT, which requires every platform.
                 for (AuthorizedAppOn relation : relations) {
                     logger.debug("Application {} is linked to environment {}", application, relation.getComputingEnvironment());
                     if (platforms.containsKey(relation.getComputingEnvironment().getName())) {
                         logger.debug("User {} is manager of environment {} so he is allowed to delete app", person, relation.getComputingEnvironment());
                         manager = true;
                     } else {
                         logger.debug("User {} is not manager of environment {}", person, relation.getComputingEnvironment());
                     }
                 }
                 // An application with no relations at all also lands here, because manager stays
                 // false.
                 if (!manager) {
                     logger.warn("User {} wants to delete custom application {} but he is not manager on any environments to which the application is linked", person, application);
                     matrix.abort();
                     return RestResponse.forbidden();
                 }
                 pcs.lap("authorized");
                 // compass async call
                 for (AuthorizedAppOn authorizedAppOn : relations) {
                     // Every linked platform is queued so its users lose the app from their
                     // compass after commit.
                     async.add(authorizedAppOn.getComputingEnvironment());
                 }
                 pcs.lap("compass");
                 // delete the app
                 matrix.delete(application);
                 pcs.lap("delete");
                 logger.debug("Application {} deleted", application);
                 // delete the product only if it is a custom app or a dynamic app
                 Product product = new Product(id);
                 // The product is optional; when it is missing only a debug message is written and
                 // the deletion continues.
                 if (product.exists(matrix)) {
                     pcs.lap("pexist");
                     logger.debug("Product {} exists", product);
                     product.fetch(matrix);
                     pcs.lap("pfetch");
                     logger.debug("Fetched product {}", product);
                     // A product with this id that is not a custom app aborts everything,
                     // including the application deletion already issued in this transaction.
                     if (!ProductUtil.isCustomApp(product)) {
                         logger.error("User {} wants to delete product {} which is not app nor dynamic:\n{}", person,
                                 product, product.dump());
                         matrix.abort();
                         return RestResponse.forbidden();
                     }
                     product.delete(matrix);
                     pcs.lap("pdelete");
                     logger.debug("Product {} deleted", product);
                 } else {
                     logger.debug("Product {} does not exist", product);
                 }
                 // commit after cleaning cache
                 AppsServices.clearApplicationCache(matrix);
                 // The application cache is cleared before commit; on failure the caller gets a
                 // server error and no refresh runs.
                 if (matrix.commitWithCheck()) {
                     pcs.lap("commit").log();
                     async.start();
                     return RestResponse.success(catalog.getMessage("app.delete.success"));
                 }
                 logger.error("DELETE /apps commit FAILED when it should have worked. Please check mql errors and java exceptions.");
                 return RestResponse.serverError(catalog);
             } catch (MatrixException | MQLException e) {
                 logger.error("Exception in DELETE /apps", e);
                 return RestResponse.abortSevere(matrix, catalog);
             }
        } finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     * Get an application
     *
     * @param request the http request
     * @param id the app id
     * @throws MatrixException if an infrastructure exception occurs
     * @throws IOException if a stream problem occurs
     */
    @GET
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    public Response getApplication(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("id") String id)
            throws MatrixException, IOException {
        PCS pcs = new PCS("get-apps");
        // The context is obtained outside the try; the finally shuts it down for every path that
        // enters the try.
        matrix.db.Context authenticatedContext = getAuthenticatedContext(request,false);
        Matrix matrix = new Matrix(authenticatedContext);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, matrix));
        // An empty id is rejected before any transaction is opened.
        if (id.isEmpty()) {
            return RestResponse.badRequest("id cannot be empty");
        }
        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");
            // Supplies the IFWE URL, icon URL and the on-premises flag used below.
            AppsServices appsServices = new AppsServices(request, matrix);

            Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Application application = new Application(id);
            // An unknown id is answered with 403, the same as an unauthorized one, so callers
            // cannot tell a missing app from a forbidden one.
            if(matrix.exists(application)) {
                matrix.fetch(application);
            } else {
                return RestResponse.forbidden();
            }
            pcs.lap("fetch");
            // strip the leading slash from url and config
            if(application.getUrl().startsWith("/")) {
                application.setUrl(application.getUrl().substring(1));
            }
            if(application.getConfig().startsWith("/")) {
                application.setConfig(application.getConfig().substring(1));
            }
            // Relation attributes and environment attributes to read with the memberships; the
            // loop below uses activity, grant, admin flag and platform type.
            List<String> resourceParams = new ArrayList<>();
            resourceParams.add("CEnv User Role");
            resourceParams.add("CEnv User State");
            resourceParams.add("CEnv User Visibility");
            List<String> platformspParams = new ArrayList<>();
            platformspParams.add("Environment Name");
            platformspParams.add("Environment Type");
            platformspParams.add("Linked Environment");
            List<HasMembers> hasMembers = PersonUtil.getHasMembersRelations(matrix,person,resourceParams,platformspParams);
            Map<String, ComputingEnvironment> accessibleResources = HasMembersUtil.toComputingEnvironmentMap(hasMembers);
            Map<String, ComputingEnvironment> platforms = new HashMap<>();
            boolean isAdminOnAPlatform = false;
            // Keeps only active, granted platform memberships; isAdminOnAPlatform becomes true if
            // any one of them is an admin membership.
            for (HasMembers item : hasMembers) {
                if(item.isActive() && item.isGranted() && item.getComputingEnvironment().isPlatform()) {
                    if(item.isAdmin()) {
                        isAdminOnAPlatform = true;
                    }
                    platforms.put(item.getComputingEnvironment().getName(), item.getComputingEnvironment());
                }
            }

            // Custom apps are checked against their platform relations; other apps are checked
            // against the filtered application catalog.
            if(application.isCustom()) {
                // compute accessibility
                boolean isAccessibleTmp = false;

                // check by role
                List<AuthorizedAppOn> authorizedAppOnRelations =
                        ApplicationUtil.getAuthorizedAppOnRelations(matrix, application, null, null);
                // A public relation on any of the user's granted platforms makes the custom app
                // accessible.
                for (AuthorizedAppOn authorizedAppOnRelation : authorizedAppOnRelations) {
                    if (authorizedAppOnRelation.isPublic() && platforms.get(authorizedAppOnRelation.getComputingEnvironment().getName()) != null) {
                        isAccessibleTmp = true;
                    }
                }

                // check by ownership
                if(!isAccessibleTmp && !PersonServices.getApplications(matrix, person.getName(),
                        accessibleResources.keySet()).getApplications().contains(application.getName())) {
                    // Otherwise the app has to be in the user's own application list for the
                    // accessible environments, or the call ends with 403.
                    logger.error("User {} does not own application {}", person.getName(), application.getName());
                    return RestResponse.forbidden();
                }
            } else {
                // compute accessibility
                boolean isAccessibleTmp = false;
                // The cached, filtered catalog is the set of apps visible in this environment;
                // whether the user administers a platform is passed along to that filter.
                List<Application> existingAppsInEnvironment = AppsServices.getFilteredApplicationsCached(matrix, appsServices.isOnPremises(),
                        false, appsServices.getIfweURL(), "", isAdminOnAPlatform);
                Map<String, Application> visibleAppsMap = ApplicationUtil.toMap(existingAppsInEnvironment);
                if (visibleAppsMap.containsKey(application.getName())) {
                    UserApplications userAppsResult = PersonServices.getApplications(matrix, person.getName(),
                            accessibleResources.keySet());
                    // A direct grant makes the app accessible at once.
                    if (userAppsResult.getApplications().contains(application.getName())) {
                        isAccessibleTmp = true;
                    } else {
                        // check derivative
                        for (String userAppName : userAppsResult.getApplications()) {
                            // Otherwise an aggregate app the user holds whose product lists this
                            // app as a derivative also grants access.
                            Application userApp = visibleAppsMap.get(userAppName);
                            if (userApp != null && userApp.getAppType().equals(Application.Type.Aggregate)) {
                                Product aggregate = packagingServices.product(userAppName);
                                if (aggregate != null && aggregate.getDerivative().contains(application.getName())) {
                                    isAccessibleTmp = true;
                                }
                            }
                        }

                    }
                }
                // the app is visible but not in user apps nor in aggregate apps
                if (!isAccessibleTmp &&
                        !"none".equalsIgnoreCase(application.getQuadrant().toString()) &&
                        !"NETFEOP_AP".equalsIgnoreCase(application.getName()) &&
                        !"X3DGRAF_AP".equalsIgnoreCase(application.getName()) &&
                        !"NETMIOP_AP".equalsIgnoreCase(application.getName())) {
                    // Reached when the app is still not accessible; apps with quadrant "none" and
                    // three named ids are exempt and fall through to the response.
                    logger.error("User {} does not own application {}", person.getName(), application.getName());
                    return RestResponse.forbidden();
                }
            }

            // The response object is filled in the same way for all access paths.
            WidgetApp appResult = new WidgetApp();
            boolean onCloud = EnvPropertyUtil.isCloud(matrix.getContext());
            appResult.setIcon(application.getIcon(appsServices.getMyappsIconURL()));
            appResult.setId(application.getName());
            // An empty display name falls back to the id; titles of non-custom apps are passed
            // through StringUtil.unescape, custom titles are returned raw.
            String title = application.getDisplayName().isEmpty() ? application.getName() : application.getDisplayName();
            appResult.setTitle(application.isCustom() ? title : StringUtil.unescape(title));

            // Static or custom apps return their stored URL and, when present, their config, with
            // no service resolution.
            if(application.getState().equalsIgnoreCase("Static") || application.isCustom()) {
                logger.debug("Application {} is a static or custom application", application);
                appResult.setLaunchInfos(application.getUrl());
                if(null != application.getConfig() && !application.getConfig().isEmpty()) {
                    appResult.setConfig(application.getConfig());
                }
            } else {
                logger.debug("Application {} is NOT a static or custom application", application);
                logger.debug("Application {} has service {}", application, application.getService());
                // Admin-tagged apps are returned only to users who administer at least one
                // platform.
                if(application.getTags().equals("admin") && !isAdminOnAPlatform) {
                    logger.warn("User is not manager of platform a platform so he cannot get app");
                    matrix.abort();
                    return RestResponse.forbidden();
                }
                // IFWE apps get URL and config prefixed by the IFWE URL after
                // URLUtil.addSlashIfNeeded; only the checksum is taken from getLaunchInfos.
                if (application.getService().equals(Application.Service.IFWE)) {
                    String ifweURL = URLUtil.addSlashIfNeeded(appsServices.getIfweURL());
                    appResult.setLaunchInfos(ifweURL+application.getUrl());
                    if(!application.getConfig().isEmpty()) {
                        appResult.setConfig(ifweURL+application.getConfig());
                    }
                    Map<String, Object> wapLaunchInfos = getLaunchInfos(logger, appsServices, application);
                    appResult.setChecksum((String) wapLaunchInfos.get("appSecurity"));
                } else {
                    logger.debug("Platforms [{}]", Util.dump(platforms.keySet()));
                    Map<String, Service> servicesMap = new HashMap<>();
                    // Services are fetched only off premises; on premises the map stays empty and
                    // the widget helper resolves URLs without it.
                    if (!appsServices.isOnPremises()) {
                        Set<String> serviceParams = new HashSet<>();
                        serviceParams.add("Service CEnv");
                        serviceParams.add("Service Name");
                        serviceParams.add("Service URL");
                        serviceParams.add("Service Version");
                        serviceParams.add("Service Credentials");
                        Set<Service> services = ServiceUtil.fetchServices(matrix, platforms.keySet(), serviceParams);
                        servicesMap = ServiceUtil.toMap(services);
                        logger.debug("Fetched services [{}]", Util.dump(servicesMap.keySet()));
                    }
                    // stop at the first environment on which the app can be added
                    for (Map.Entry<String, ComputingEnvironment> entry : platforms.entrySet()) {
                        ComputingEnvironment environment = entry.getValue();
                        Map serviceUrls = URLServices.getServiceURL(matrix, environment.getName(), onCloud);
                        Map<String, Object> appLaunchInfos = getWidgetLaunchInfos(
                                logger,
                                appsServices,
                                application,
                                environment.getName(),
                                servicesMap,
                                "",
                                null,
                                "",
                                "",
                                serviceUrls,
                                onCloud);
                        appResult.setConfig((String) appLaunchInfos.get("appConfig"));
                        appResult.setChecksum((String) appLaunchInfos.get("appSecurity"));
                        appResult.setLaunchInfos((String) appLaunchInfos.get("appURL"));
                        boolean addApp = (boolean) appLaunchInfos.get("addApp");
                        if (addApp) {
                            break;
                        }
                    }
                }
            }
            // Every returned app is marked trusted and carries its own isolation level.
            appResult.setTrusted(true);
            appResult.setIsolationLevel(application.getIsolationLevel());
            matrix.commit();
            pcs.lap("commit").log();
            return RestResponse.success(appResult, request, pcs, RestUtil.noCache()).build();
        } catch (Exception e) {
            // Any exception rolls back with abortIfActive and returns the exception message as a
            // server error.
            logger.error("Exception in GET /apps", e);
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            // Context shutdown for every path that entered the try.
            authenticatedContext.shutdown();
        }
    }

    /**
     * Get application launch infos
     *
     * @param request the http request
     * @param id the app id
     * @param os the user os
     * @param objectId the object id for param
     * @param contextId the context id or empty for a native app
     * @param envId the environment id
     * @throws MatrixException if an infrastructure exception occurs
     * @throws IOException if a stream problem occurs
     */
    @GET
    @Path ("/launch")
    @Produces ("text/plain")
    public Response getApplicationLaunchInfos(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("id") String id,
                                              @DefaultValue("") @QueryParam ("os") String os, @DefaultValue("") @QueryParam ("objid") String objectId, @DefaultValue("") @QueryParam ("contextid") String contextId,
                                              @DefaultValue("") @QueryParam ("envid") String envId)
            throws MatrixException, IOException {
        PCS pcs = new PCS("get-apps-launch");
        // The context closes when the block ends, including after the early 400 returns.
        try (matrix.db.Context authenticatedContext = getAuthenticatedContext(request,false)) {
            Matrix matrix = new Matrix(authenticatedContext);
            pcs.lap("authenticate");
            logger.info(RestUtil.dump(request, matrix));
            // check id
            if (id.isEmpty()) {
                // The id and envid checks happen before the transaction is opened.
                return RestResponse.badRequest("id is required");
            }
            // check envid
            if (envId.isEmpty()) {
                return RestResponse.badRequest("envid is required");
            }
            try {
                // start a transaction
                matrix.beginTransactionReadWrite();
                pcs.lap("transaction");
                // declare
                Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
                // Loads the person so getLogin can be used in the native launch arguments.
                matrix.existsAndFetch(person);
                AppsServices appsServices = new AppsServices(request, matrix);
                Application application = new Application(id);
                matrix.fetch(application);
                // declare the compute launchinfos environment
                ComputingEnvironment computingEnvironment = new ComputingEnvironment(envId);
                matrix.fetch(computingEnvironment);
                pcs.lap("fetch");
                // check if it is a WU
                if (computingEnvironment.isWU()) {
                    // Launch data is not computed for a WU environment; the request is aborted
                    // with 400.
                    logger.error("Cannot compute launch infos on a WU {}", computingEnvironment);
                    matrix.abort();
                    return RestResponse.badRequest("launchinfos cannot be computed on a WU");
                }
                String launchInfos;
                // Static and custom apps return their URL directly; all other apps are launched
                // through the native command line built below.
                if(application.getState().equalsIgnoreCase("Static") || application.isCustom()) {
                    launchInfos = application.getUrl();
                } else {
                    // Affinity carries the support-mode flag and the stored session URL that the
                    // native helper reads.
                    Affinity affinity = AffinityUtil.fetch(matrix, person);
                    Set<String> environments = new HashSet<>();
                    environments.add(envId);
                    Set<String> services = new HashSet<>();
                    services.add("Service CEnv");
                    services.add("Service Name");
                    services.add("Service URL");
                    services.add("Service Version");
                    services.add("Service Credentials");
                    Set<Service> servicesList = ServiceUtil.fetchServices(matrix, environments, services);
                    Map<String, Service> servicesMap = ServiceUtil.toMap(servicesList);
                    logger.debug("Fetched services [{}]", Util.dump(servicesMap.keySet()));
                    // Remote session is off and the remote app is null, so the remote branch of
                    // the helper is never taken; with dynamicURL null the myapps URL comes from
                    // URLServices.
                    Map<String, Object> nativeAppLaunchInfosResult = getNativeAppLaunchInfos(
                            logger,
                            matrix,
                            appsServices,
                            application,
                            null,
                            os,
                            objectId,
                            affinity,
                            computingEnvironment,
                            servicesMap,
                            false,
                            contextId,
                            person,
                            null);
                    String appLaunchInfos = (String) nativeAppLaunchInfosResult.get("launchInfos");
                    String appExe = application.getExe();
                    // ".exe" is appended when missing, so exe "launcher" with arguments "-Url=U
                    // ..." gives "launcher.exe -Url=U ...".
                    if (!application.getExe().endsWith(".exe")) {
                        appExe = appExe + ".exe";
                    }
                    launchInfos = appExe +  " " + appLaunchInfos ;
                }
                pcs.lap("launchinfos");
                // commit
                matrix.commit();
                pcs.lap("commit").log();
                return RestResponse.success(launchInfos, request, pcs, RestUtil.noCache()).build();
            } catch (MatrixException | MQLException e) {
                // Only database exceptions are caught here; their message becomes the server error
                // body.
                logger.error("Exception in GET /apps/launch", e);
                return RestResponse.serverError(e.getMessage());
            }
        }
    }

    /**
     * Check if this app is updated when following a tenant change
     *
     * @param application the application object
     * @return true if it is updated, false otherwise
     */
    private boolean isTenantAware(Application application) {
        boolean result = true;
        // False for Static apps and for IFWE apps that are not tenant dependant, true otherwise;
        // an IFWE app with isTenantDependant() true counts as tenant aware. Only the aggregate
        // branch of getCompass uses it.
        if (application.getState().equalsIgnoreCase("Static") || (application.getService().equals(Application.Service.IFWE) && !application.isTenantDependant())) {
            result = false;
        }
        return result;
    }



	/**
	 * Builds the compass of the authenticated user: preferences, favorites, platforms configuration,
	 * roles, applications per quadrant and services.
	 */
	@GET
	@Path("/compass")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getCompass(
		@Context HttpServletRequest request,
		@DefaultValue("") @QueryParam("envid") String envid,
		@DefaultValue("") @QueryParam("objid") String objid,
		@DefaultValue("") @QueryParam("objtype") String objtype,
		@DefaultValue("") @QueryParam("contextid") String contextid,
		@DefaultValue("") @QueryParam("webonly") String webonly,
		@DefaultValue("") @QueryParam("os") String os,
		@DefaultValue("") @QueryParam("id") String compassId,
		@DefaultValue("") @QueryParam("processes") String processes,
		@DefaultValue("") @QueryParam("platformId") String platformId) throws MatrixException, IOException
	{
		// Start time for updatePCSCompass; the elapsed milliseconds are recorded on the full
		// success path and in the catch, not on the early returns.
		long startTimer = System.nanoTime();
		// Logging
		String userId = "dummy";
		// Two probes: timing covers the full build, timingCS is logged only on the "compass
		// unchanged" shortcut.
		PCS timing   = new PCS("get-apps-compass");
		PCS timingCS = new PCS("get-apps-compass-cached");

		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		// MQL Class
		com.lanvebex.i3dx.appsmodel.matrix.Matrix mql = new com.lanvebex.i3dx.appsmodel.matrix.Matrix();

		// mql starts as a context-less instance so the catch can still call abortIfActive if
		// getAuthenticatedContext throws; inside the block it is replaced by one bound to ctx.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false))
		{
			mql = new com.lanvebex.i3dx.appsmodel.matrix.Matrix(ctx);
			timing.lap("authenticate");
			// Display information about the request
			if (logger.isInfoEnabled())
				logger.info(RestUtil.dump(request, mql));
			mql.beginTransactionReadWrite();
			timing.lap("transaction");
			// userId switches from "dummy" to the real name here; that name is the key later
			// written by updatePCSCompass.
			Person actor = BusinessObjectFactory.getInstance().getPerson(mql.getUser());
			userId = actor.getName();
			timing.comment("Compass for user " + actor.getName());
			// The affinity object holds the per-user settings read throughout: compass settings,
			// section state, favorites, preferred install, catEnv preferences and per-app
			// preferred platforms.
			Affinity affinity = AffinityUtil.fetch(mql, actor);
			timing.lap("affinities");

			Compass compass = new Compass();
			compass.setCode(0);
			// Set Preferences
			JsonObject prefJson = getJSONPreference(affinity);
			CompassPreferences compassPreferences = new CompassPreferences();
			// Only viewStyle and forceSelectTenant are copied; getString throws if the stored
			// value is not a JSON string, which ends in the catch and abortSevere.
			if(prefJson.containsKey("viewStyle"))
				compassPreferences.setViewStyle(prefJson.getString("viewStyle"));
			if(prefJson.containsKey("forceSelectTenant"))
				compassPreferences.setForceSelectTenant(prefJson.getString("forceSelectTenant"));
			compass.setPreferences(compassPreferences);
			// Check if Compass hadn't Changed
			if (!PersonServices.compassChanged(mql, affinity, compassId) && processes.isEmpty())
			{
				// An unchanged compass id with no processes returns only code, preferences and the
				// same id; the transaction is aborted since nothing was written. A non-empty
				// processes value always forces a full rebuild.
				compass.setId(compassId);
				logger.debug("Compass ID has not changed for user {}", actor);
				mql.abort();
				timingCS.lap("get-apps-compass-no-change").log();
				return RestResponse.success(compass, request, timing, RestUtil.noCache()).build();
			}

			logger.debug("Compass ID has changed for user {}", actor);
			// Starts false; any granted platform with content installation on the environment or
			// the membership turns it on below.
			compass.setContentInstallation(false);

			timing.lap("changed");
			mql.fetch(actor);
			timing.lap("user");
			CompassServices compassServices = new CompassServices();
			// XCompany supplies platformsByRole (app name to platform names) and the licensed map;
			// platformsByRole is then extended below with custom apps and custom-role apps.
			CompassServices.XCompany xComp = compassServices.getXCompPlatform(mql, actor);
			Map<String, Set<String>> platformsByRole = xComp.getPlatformsByRole();
			Map<String, Boolean> liscensedPlatforms = xComp.getLiscensedPlatforms();
			logger.trace("CMP1 platformsByRole - init : {}", platformsByRole);
			timing.lap("getXCompPlatform");
			// Compute closed section
			JsonObject sectionState = getJSONSectionState(affinity);
			// isVPC adds extra apps; isCloud gates role-based filtering. The compass "cloud" flag
			// instead comes from !isOnPremises().
			boolean isVPC = EnvPropertyUtil.isVPC(mql);
			boolean isCloud = EnvPropertyUtil.isCloud(mql.getContext());
			// Filled through PersonUtil.getApplications and then read by isA2xAppEnabled.
			Set<String> grantedA2xAppsIds = new HashSet<>();
			// Native A2X apps keyed by id; they are kept out of the sections and attached later to
			// the same-id entries through setNativeInformation.
			Map<String, CompassApp> nativeApps = new HashMap<>();
			com.lanvebex.i3dx.appsservices.AppsServices appsServices = new com.lanvebex.i3dx.appsservices.AppsServices(request, mql);
			timing.lap("appsServices");
			compass.setCloud(!appsServices.isOnPremises());
			// Create Section Suggestions
			CompassSuggestions suggestions = new CompassSuggestions();
			suggestions.setTitle(catalog.getMessage("compass.suggestions.title"));
			// Suggestions default to closed unless the stored section state says otherwise.
			suggestions.setClosed(isSectionClosed(sectionState, "suggestions", true));
			compass.setSuggestions(suggestions);
			// Update last object accessed
			String swymId = "";

			// Do this only if the objid has been set
			if (!objid.isEmpty())
			{

				// The last-object entry keeps the original objid and context even when objid is
				// cleared just below.
				Map<String, String> lastObject = new HashMap<>();
				lastObject.put("ctx", contextid);
				lastObject.put("id", objid);
				lastObject.put("env", envid);
				// If context = swym, the id is the swym id and not the object id
				if (contextid.equalsIgnoreCase("Swym"))
				{
					// For the Swym context the object id is really a Swym id: it moves to swymId
					// and objid becomes empty, so the launch helpers do not add it as an object
					// parameter.
					swymId = objid;
					objid = "";
				}
				else
				{
					// If environment if not set - you cannot build the link
					if (!appsServices.isOnPremises() && envid.isEmpty())
					{
						// Off premises, an object without an environment cannot be linked; the
						// call returns abortSevere without recording the timing.
						logger.error("compass called with envid NULL while object id is {}", objid);
						return RestResponse.abortSevere(mql, catalog);
					}
				}

				// update the last list
				AffinityUtil.pushLastObjectList(mql, actor, lastObject);
			}

			timing.lap("object");
			String ifweUrl = appsServices.getIfweURL();
			String myappsIconUrl = appsServices.getMyappsIconURL();
			timing.lap("urls");

			// Read favorite
			String affinity_favorite = "";
			if (!platformId.trim().isEmpty())
			{
				// A platform-specific favorites key is tried first, for example platformId " p1 "
				// reads "favorite_apps_P1"; a null result falls back to the global
				// "favorite_apps".
				affinity_favorite = affinity.getAffinity2("favorite_apps_" + platformId.trim().toUpperCase());
				if (affinity_favorite == null)
				{
					affinity_favorite = affinity.getAffinity("favorite_apps");
				}
			}
			else
			{
				affinity_favorite = affinity.getAffinity("favorite_apps");
			}

			CompassFavoriteApps compassFavoriteApps = new CompassFavoriteApps();
			compassFavoriteApps.setTitle(catalog.getMessage("compass.favorite.title"));
			compassFavoriteApps.setClosed(isSectionClosed(sectionState, "favorite", true));
			compassFavoriteApps.setNoapps(catalog.getMessage("compass.favorite.noapps"));
			// Stored favorites are semicolon separated and are sent comma separated, "A;B"
			// becoming "A,B"; a null affinity gives "".
			if (affinity_favorite != null)
				compassFavoriteApps.setApps(affinity_favorite.replaceAll(";", ","));
			else
				compassFavoriteApps.setApps("");

			compass.setFavorite(compassFavoriteApps);

			// Install URL, build id and cluster id are copied from environment properties and
			// PODUtil unchanged.
			compass.setInstall(EnvPropertyUtil.getOnlineInstallURL(mql.getContext()));
			compass.setBuild(PODUtil.getBuildTransactionID());
			compass.setClusterId(EnvPropertyUtil.getClusterID(mql.getContext()));

			timing.lap("favorite");
			// Preferred Install at root level
			final String installationType = affinity.getAffinity("preferred_Install");
			timing.lap("preferred-install");

			// Membership attributes and environment attributes loaded with each relation; the
			// platform loop below reads the flags, launcher URL, catEnv lists and native script
			// text from them.
			List<String> affinitiesList = new ArrayList<>();
			affinitiesList.add("CEnv User Role");
			affinitiesList.add("CEnv User State");
			affinitiesList.add("CEnv User Visibility");
			affinitiesList.add("User Casual");
			affinitiesList.add("User CatEnv");
			affinitiesList.add("User Content Installation");

			List<String> attributesList = new ArrayList<>();
			attributesList.add("Environment Name");
			attributesList.add("Environment Type");
			attributesList.add("Linked Environment");
			attributesList.add("RoleRequest");
			attributesList.add("SelfExperience");
			attributesList.add("SelfExperienceApproval");
			attributesList.add("Launcher Url");
			attributesList.add("Environment Public");
			attributesList.add("Environment Geo");
			attributesList.add("Environment Content Installation");
			attributesList.add("Environment Lock Installation");
			attributesList.add("Environment Lock Installation Update");
			attributesList.add("Environment Lock Uninstallation");
			attributesList.add("CATENV_LIST");
			attributesList.add("CATENV_LINUX_LIST");
			attributesList.add("NATIVE_APPS_SCRIPTS");

			List<HasMembers> relations = PersonUtil.getHasMembersRelations(mql, actor, affinitiesList, attributesList);
			timing.lap("has-members-relations");

			// Keep only the requested platform and its linked environments
			if (!platformId.isEmpty())
			{
				// With platformId set, only the matching platform (case-insensitive) and the
				// environment linked to it stay, for example platform P linked to W keeps the
				// relations of P and W; when no relation matches, nothing is filtered.
				Optional<HasMembers> firstRelation = relations.stream().filter(r -> platformId.equalsIgnoreCase(r.getComputingEnvironment().getName())).findFirst();
				if (firstRelation.isPresent())
				{
					relations = relations.stream().filter(r -> {
						String currentEnvName = r.getComputingEnvironment().getName();
						HasMembers firstRel = firstRelation.get();
						return firstRel.getComputingEnvironment().getName().equalsIgnoreCase(currentEnvName) || firstRel.getComputingEnvironment().getLinkedEnvironment().equalsIgnoreCase(currentEnvName);
					}).collect(Collectors.toList());
				}
			}

			// Extract environment
			Set<String> environmentNames = new HashSet<>();
			for (HasMembers relation : relations)
			{
				environmentNames.add(relation.getComputingEnvironment().getName());
			}
			// License availability for every environment the user belongs to, reused both for the
			// expiry check and by the role section.
			AvailabilityEnvironments availabilityEnvironments = AvailabilityServices.availabilityDSLS(mql, environmentNames);
			timing.lap("availability-dsls");

			// granted holds every non-expired granted environment, managed the admin ones,
			// grantedPlatforms the platforms and grantedOtherEnvironments the rest; these maps
			// feed all later eligibility choices.
			Map<String, ComputingEnvironment> grantedEnvironments = new HashMap<>();
			Map<String, ComputingEnvironment> managedPlatforms = new HashMap<>();
			Map<String, ComputingEnvironment> grantedPlatforms = new HashMap<>();
			// Granted environments that are not platforms
			Map<String, ComputingEnvironment> grantedOtherEnvironments = new HashMap<>();
			String linkedEnvironment = "";

			Config config = new Config();
			// An empty REGISTRY_URL property makes the registry URL MYAPPS_URL plus
			// "resources/AppsMngtRegistry/"; otherwise the property is used as it is.
			if (EnvPropertyUtil.getProperty(ctx, "REGISTRY_URL").isEmpty())
			{
				config.setRegistryUrl(URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(ctx, "MYAPPS_URL")) + "resources/AppsMngtRegistry/");
			}
			else
			{
				config.setRegistryUrl(EnvPropertyUtil.getProperty(ctx, "REGISTRY_URL"));
			}
			compass.setConfig(config);
			// Lock flags start true and role request starts false; each granted platform can only
			// clear a lock or set role request, so a lock stays on only when every granted
			// platform sets it.
			compass.setLockInstallation(true);
			compass.setLockInstallationUpdate(true);
			compass.setLockUninstallation(true);
			compass.setRequestRole(false);
			for (HasMembers relation : relations)
			{
				ComputingEnvironment computingEnvironment = relation.getComputingEnvironment();
				// Inactive or ungranted memberships are ignored for all maps and configuration.
				if (relation.isActive() && relation.isGranted())
				{
					if (computingEnvironment.isPlatform())
					{
						// Check expiration platform
						Map<License, Availability> listByProduct = availabilityEnvironments.get(computingEnvironment.getName()).get();

						boolean notFoundPlatform = true;
						for (Map.Entry<License, Availability> license : listByProduct.entrySet())
						{
							License productLicense = license.getKey();
							Availability productCount = license.getValue();

							if (ProductUtil.platformLicenseSetFirstManager().contains(productLicense.getTrigram()))
							{
								if (productCount.getTotal() > 0)
								{
									notFoundPlatform = false;
								}
							}

							if (!notFoundPlatform)
								break;
						}

						if (notFoundPlatform)
						{
							// License has expired for this entitlement
							logger.info("Could not find any main license for platform {}, consider platform as expired", computingEnvironment);
							continue;
						}
					}

					// Find admin
					if (relation.isAdmin())
					{
						managedPlatforms.put(computingEnvironment.getName(), computingEnvironment);
					}

					grantedEnvironments.put(computingEnvironment.getName(), computingEnvironment);

					if (computingEnvironment.isPlatform())
					{
						logger.trace("------++++++grantedPlatforms add  : {} ", grantedPlatforms);
						// Content installation is taken from the environment first, then from the
						// membership, and once true is never reset.
						if (!compass.isContentInstallation())
						{
							if (computingEnvironment.isContentInstallation())
							{
								compass.setContentInstallation(computingEnvironment.isContentInstallation());
							}
							else if (relation.isContentInstallation())
							{
								compass.setContentInstallation(relation.isContentInstallation());
							}
						}

						// Each of the three lock flags is cleared by the first platform that does
						// not set it.
						if (compass.isLockInstallation() && !computingEnvironment.isLockInstallation())
						{
							compass.setLockInstallation(false);
						}

						if (compass.isLockInstallationUpdate() && !computingEnvironment.isLockInstallationUpdate())
						{
							compass.setLockInstallationUpdate(false);
						}

						if (compass.isLockUninstallation() && !computingEnvironment.isLockUninstallation())
						{
							compass.setLockUninstallation(false);
						}

						if (!compass.isRequestRole() && computingEnvironment.isRoleRequest())
						{
							compass.setRequestRole(true);
						}

						grantedPlatforms.put(computingEnvironment.getName(), computingEnvironment);

						// Default launcher url
						String defaultLauncherUrl = FactoryRepository.getInstance().getFeatureRepository(mql).getDefaultLauncherUrlHttp();
						if (!defaultLauncherUrl.isEmpty())
						{
							URLperTenant urlpt = new URLperTenant();
							urlpt.setId(computingEnvironment.getName());
							urlpt.setUrl(defaultLauncherUrl);
							config.getLauncherUrl().add(urlpt);
							compass.setConfig(config);
						}

						// Launcher url
						if (appsServices.isOnPremises() && !computingEnvironment.getLauncherUrl().isEmpty())
						{
							logger.debug("Launcher URL = {}", computingEnvironment.getLauncherUrl());
							URLperTenant urlpt = new URLperTenant();
							urlpt.setId(computingEnvironment.getName());
							urlpt.setUrl(computingEnvironment.getLauncherUrl());
							config.getLauncherUrl().add(urlpt);
							compass.setConfig(config);
							logger.debug("Set launcher url configuration for platform {}", computingEnvironment.getName());
						}

						// CATENV
						String uCatEnvList = os.equalsIgnoreCase("linux") ? relation.getCatEnvLinux() : relation.getCatEnv();
						// The membership's own catEnv list wins; an empty one falls back to the
						// environment list, using the Linux variants when os is "linux".
						if (uCatEnvList.isEmpty())
						{
							uCatEnvList = os.equalsIgnoreCase("linux") ? computingEnvironment.getCatEnvLinuxList() : computingEnvironment.getCatEnvList();
							logger.debug("User catEnv List is not set, then cat Env List retrieved from computing environment: {}", uCatEnvList);
						}
						if (!uCatEnvList.trim().isEmpty())
						{
							// Entries are separated by semicolons; each entry is parsed on its
							// own.
							String[] catEnvArr = uCatEnvList.split(";");
							// direnv captures everything before the last slash or backslash and
							// env the final segment, so "C:\path\env" gives direnv "C:\path" and
							// env "env"; an entry with no separator does not match and is skipped.
							Pattern p = Pattern.compile("^(?<direnv>.+)((/|\\\\)(?<env>[^/\\\\]+))$");
							for (int envIndex = 0; envIndex < catEnvArr.length; envIndex++)
							{
								logger.debug("catEnv = {}", catEnvArr[envIndex]);
								String catEnvName = "";
								String trimStr = "";
								// parsing configuration template, ex: [NAME] C:\path\env
								if (catEnvArr[envIndex].contains("]"))
								{
									String trimmedEntry = catEnvArr[envIndex].trim();
									// The name is taken from the second character up to the first
									// ']', so the entry is expected to start with '['; the rest is
									// not trimmed, and "[NAME] C:\path\env" yields name "NAME" and
									// text " C:\path\env", whose direnv keeps the leading space.
									catEnvName = trimmedEntry.substring(1, trimmedEntry.indexOf(']'));
									trimStr = trimmedEntry.substring(trimmedEntry.indexOf(']') + 1);
								}
								else
								{
									trimStr = catEnvArr[envIndex].trim();
								}
								Matcher matcher = p.matcher(trimStr);
								if (matcher.matches())
								{
									// No configuration template
									if (catEnvName.isEmpty())
									{
										// Without a bracketed name the last path segment becomes
										// the name.
										catEnvName = matcher.group("env");
									}
									// check CatEnv list for the tenant
									boolean canCreate = true;
									// Details are appended to an existing CatEnv of the same
									// platform; a new CatEnv is created only when none exists, so
									// each platform has at most one entry.
									for (int tenantIndex = 0; tenantIndex < config.getCatEnv().size(); tenantIndex++)
									{
										String tenantId = config.getCatEnv().get(tenantIndex).getPlatformId();
										if (computingEnvironment.getName().equalsIgnoreCase(tenantId))
										{
											logger.debug("CatEnv found for the tenant : {}", computingEnvironment.getName());
											canCreate = false;
											// add 1 catEnvDetails
											CatEnvDetails catEnvDtl = new CatEnvDetails();
											catEnvDtl.setEnv(matcher.group("env"));
											logger.debug("-env={}", catEnvDtl.getEnv());
											catEnvDtl.setDirenv(matcher.group("direnv"));
											logger.debug("-dirEnv={}", catEnvDtl.getDirenv());
											catEnvDtl.setName(catEnvName);
											logger.debug("-name={}", catEnvName);
											if (!catEnvDtl.getEnv().isEmpty() && !catEnvDtl.getDirenv().isEmpty() && !catEnvDtl.getName().isEmpty())
											{
												config.getCatEnv().get(tenantIndex).getCatEnvDetails().add(catEnvDtl);
											}
										}
									}
									// create a CatEnv for the tenant
									if (canCreate)
									{
										logger.debug("Create CatEnv DTO for the tenant : {}", computingEnvironment.getName());
										CatEnv catEnv = new CatEnv();
										catEnv.setPlatformId(computingEnvironment.getName());
										CatEnvDetails catEnvDetails = new CatEnvDetails();
										catEnvDetails.setEnv(matcher.group("env"));
										logger.debug("-env={}", catEnvDetails.getEnv());
										catEnvDetails.setDirenv(matcher.group("direnv"));
										logger.debug("-dirEnv={}", catEnvDetails.getDirenv());
										catEnvDetails.setName(catEnvName);
										logger.debug("-name={}", catEnvName);
										if (!catEnvDetails.getEnv().isEmpty() && !catEnvDetails.getDirenv().isEmpty() && !catEnvDetails.getName().isEmpty())
										{
											catEnv.getCatEnvDetails().add(catEnvDetails);
											// A new CatEnv is registered only together with a
											// complete detail, so a platform whose entries are all
											// incomplete gets no CatEnv.
											config.getCatEnv().add(catEnv);
										}
									}
								}
							}
							compass.setConfig(config);
							logger.debug("Set configuration for platform {}", computingEnvironment.getName());
						}

						// Native Apps Scripts
						if (null != computingEnvironment.getNativeAppsScripts() && !computingEnvironment.getNativeAppsScripts().trim().isEmpty())
						{
							// Script keys depend on os: "linux" (any case) reads the LINUX keys, a
							// value containing "windows" reads the plain keys, and any other os
							// reads none.
							JsonObject scripts = NativeAppsServices.serializeJsonString(computingEnvironment.getNativeAppsScripts());
							Scripts myscripts = new Scripts();
							myscripts.setId(computingEnvironment.getName());

							boolean canSet = false;
							if (os.equalsIgnoreCase("linux"))
							{
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())).trim().isEmpty())
								{
									myscripts.setBeforeLaunch(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())).trim().isEmpty())
								{
									myscripts.setBeforeInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())).trim().isEmpty())
								{
									myscripts.setAfterInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())));
									canSet = true;
								}
							}
							else if (os.contains("windows"))
							{
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())).trim().isEmpty())
								{
									myscripts.setBeforeLaunch(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())).trim().isEmpty())
								{
									myscripts.setBeforeInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())).trim().isEmpty())
								{
									myscripts.setAfterInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())));
									canSet = true;
								}
							}
							// A Scripts entry is added only if at least one non-blank script was
							// found.
							if (canSet)
							{
								config.getScripts().add(myscripts);
								compass.setConfig(config);
								logger.debug("Set native apps scripts for platform {}", computingEnvironment.getName());
							}
						}
						// Platforms stop here; only non-platform granted environments reach
						// grantedOtherEnvironments.
						continue;
					}
					grantedOtherEnvironments.put(computingEnvironment.getName(), computingEnvironment);
				}
			}

			// affinities catEnv Preferences
			String catEnvPref = affinity.getAffinity("catEnvPreferences");

			// The preference is a JSON object keyed by app id whose value is an object with one
			// tenant-to-name entry: {"APP":{"T1":"Conf"}} gives app APP, platform T1, name Conf.
			if (null != catEnvPref && !catEnvPref.trim().isEmpty())
			{
				JsonReader jsonReader = Json.createReader(new StringReader(catEnvPref));
				logger.debug("Try to parse affinity: {}", catEnvPref);
				JsonObject serializeCatEnv = jsonReader.readObject();
				serializeCatEnv.keySet().forEach(appid -> {
					CatEnvPreferences catEnvPreferences = new CatEnvPreferences();
					// Only the first entry of each inner object is read; an empty inner object
					// throws here and the whole compass ends in abortSevere.
					String tenantId = serializeCatEnv.getJsonObject(appid).entrySet().iterator().next().getKey();
					String catEnvName = serializeCatEnv.getJsonObject(appid).entrySet().iterator().next().getValue().toString().trim();
					// toString() of a JSON string includes its quotes, so the first and last
					// characters are removed.
					catEnvName = catEnvName.substring(1, catEnvName.length() - 1);
					catEnvPreferences.setAppId(appid);
					catEnvPreferences.setPlatformId(tenantId);
					catEnvPreferences.setCatEnvName(catEnvName);
					// A preference is kept only when the platform's CatEnv has a detail with that
					// name, ignoring case, so preferences for configurations no longer offered are
					// dropped.
					boolean canAdd = false;
					// check if the catEnv is available in the granted CatEnv
					for (CatEnv catEnvObj : config.getCatEnv())
					{
						if (catEnvObj.getPlatformId().equalsIgnoreCase(tenantId))
						{
							for (CatEnvDetails catDtl : catEnvObj.getCatEnvDetails())
							{
								if (catDtl.getName().equalsIgnoreCase(catEnvName))
									canAdd = true;
							}
						}
					}
					logger.debug("setCatEnvPreferences for app with id {}, with confName {} and on the platform {} : {}", appid, catEnvName, tenantId, canAdd);
					if (null != catEnvPreferences.getAppId() && !catEnvPreferences.getAppId().isEmpty() && null != catEnvPreferences.getPlatformId() && !catEnvPreferences.getPlatformId().isEmpty() && null != catEnvPreferences.getCatEnvName() && !catEnvPreferences.getCatEnvName().isEmpty() && canAdd)
					{
						config.getCatEnvPreferences().add(catEnvPreferences);
					}
					else
					{
						logger.debug("setCatEnvPreferences Does not meet the conditon : app id, {} platform, {} conf, {} ", appid, tenantId, catEnvName);
					}
				});
			}
			logger.debug("{} preference has been added", config.getCatEnvPreferences().size());
			config.getCatEnvPreferences().forEach(p -> {
				logger.debug("CatEnvPref added : app id, {} platform, {} conf, {}", p.getAppId(), p.getPlatformId(), p.getCatEnvName());
			});

			logger.trace("CMP1 grantedPlatforms 1 : {}, managedPlateform : {}", grantedPlatforms, managedPlatforms);

			timing.lap("expired-environments");
			// The cached catalog filtered for this deployment and os; the last argument tells
			// whether the user manages any platform.
			List<Application> applicationList = AppsServices.getFilteredApplicationsCached(mql, appsServices.isOnPremises(), false, ifweUrl, os, !managedPlatforms.isEmpty());

			if (isVPC)
			{
				// Off-cloud VPC deployments add two fixed apps, fetched directly and placed in the
				// East quadrant.
				Set<String> importantApp = new HashSet<>();
				importantApp.add("NETFEOP_AP");
				importantApp.add("NETMIOP_AP");
				List<Application> impApp = ApplicationUtil.fetchMultiple(mql, importantApp);
				// place these apps in the east quadrant
				for (Application a : impApp)
				{
					a.setQuadrant(Application.Quadrant.East);
				}
				applicationList.addAll(impApp);

			}

			// Name-indexed view of every candidate app, used to resolve aggregate derivatives.
			Map<String, Application> allApps = ApplicationUtil.toMap(applicationList);
			timing.lap("applications");

			// Prerequisites are limited to the granted platforms, and their titles are localized
			// for the request locale before role titles use them.
			Map<Product, Product> products = packagingServices.prerequisite(mql, grantedPlatforms.values());
			ProductServices.hydrateNLSTitles(products.values(), request.getLocale());
			timing.lap("prerequesite");

			Set<String> procList = null;
			// Process filtering applies only off cloud; on cloud procList stays null.
			if (!isCloud && processes != null)
			{
				procList = Util.csvToSet(processes);
			}

			UserApplications userApplications = PersonUtil.getApplications(mql, actor.getName(), grantedEnvironments.keySet(), procList, products, platformsByRole, liscensedPlatforms, grantedA2xAppsIds);

			logger.debug("grantedA2xAppsIds: {}", grantedA2xAppsIds);
			// On duplicate names the later app wins. Entries are removed from this map as apps are
			// placed in quadrant sections, and whatever remains is listed in the OTHER section.
			Map<String, Application> appsByName = applicationList.stream().collect(Collectors.toMap(BusinessObject::getName, app -> app, (existing, replacement) -> replacement));
			// Maps each product name to the Application objects of its derivatives; built before
			// appsByName is trimmed and passed to the role section as roleApps for not-granted
			// roles.
			Map<String, Set<Application>> NGA = products.entrySet().stream().map(e -> {
				Product p = e.getValue();

				Set<Application> appsInProduct = toApps(appsByName, p.getDerivative());
				return new AbstractMap.SimpleEntry<>(p.getName(), appsInProduct);
			}).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (o1, o2) -> o2));

			logger.trace("CMP1 - NGA : {} ", NGA);
			timing.lap("user-applications");

			// get Custom Apps
			for (Map.Entry<String, ComputingEnvironment> entry : grantedPlatforms.entrySet())
			{
				// Public active custom apps of each granted platform are granted under the
				// pseudo-product CUSTOM_APP_PUBLIC and recorded in platformsByRole, so the cloud
				// role filter admits them.
				ComputingEnvironment env = entry.getValue();
				final List<String> CustomTypeAttributes = new ArrayList<>();
				CustomTypeAttributes.add("App Brand");
				CustomTypeAttributes.add("App Config");
				CustomTypeAttributes.add("App Deployment");
				CustomTypeAttributes.add("App Display Name");
				CustomTypeAttributes.add("App Error");
				CustomTypeAttributes.add("App Exe");
				CustomTypeAttributes.add("App Icon");
				CustomTypeAttributes.add("App Installation");
				CustomTypeAttributes.add("App Launcher");
				CustomTypeAttributes.add("App Name");
				CustomTypeAttributes.add("App Supported OS");
				CustomTypeAttributes.add("App Quadrant");
				CustomTypeAttributes.add("App Section");
				CustomTypeAttributes.add("App Service");
				CustomTypeAttributes.add("App Source");
				CustomTypeAttributes.add("App State");
				CustomTypeAttributes.add("App Tags");
				CustomTypeAttributes.add("App Type");
				CustomTypeAttributes.add("App URL");
				CustomTypeAttributes.add("App Workbench");
				List<AuthorizedAppOn> customAppRels = ComputingEnvironmentUtil.getPublicActiveCustomApps(mql, env, CustomTypeAttributes);
				for (AuthorizedAppOn customAppRel : customAppRels)
				{
					userApplications.add(customAppRel.getApplication().getName(), env.getName(), "CUSTOM_APP_PUBLIC");

					if (!platformsByRole.containsKey(customAppRel.getApplication().getName()))
					{
						platformsByRole.put(customAppRel.getApplication().getName(), new HashSet<>());
					}
					platformsByRole.get(customAppRel.getApplication().getName()).add(env.getName());
				}
			}
			timing.lap("custom-apps");
			// get Custom Roles
			Map<String, Map<String, Role>> customRoles = new HashMap<>();
			logger.trace("------++++++grantedPlatforms : {} ", grantedPlatforms);
			// customRoles maps each granted platform to its role name to Role map; a platform
			// without roles still gets an empty map.
			for (ComputingEnvironment platform : grantedPlatforms.values())
			{

				Map<String, Role> roles = new HashMap<>();
				logger.trace("------++++++platform : {} ", platform);
				customRoles.put(platform.getName(), roles);

				logger.trace("------++++++customRoles-- : {} ", customRoles);
				final List<String> CustomTypeAttributes = new ArrayList<>();
				CustomTypeAttributes.add("Role Apps");
				CustomTypeAttributes.add("Role Description");
				CustomTypeAttributes.add("Role Display Name");
				CustomTypeAttributes.add("Role Icon");
				CustomTypeAttributes.add("Role Icon Disabled");
				CustomTypeAttributes.add("Role Name");

				List<AuthorizedRoleOn> relations2 = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(mql, platform, null, CustomTypeAttributes);

				logger.trace("------++++++relations-- : {} ", relations2);
				for (AuthorizedRoleOn authorizedRoleOn : relations2)
				{
					logger.trace("------++++++relation-- : {} ", authorizedRoleOn);
					roles.put(authorizedRoleOn.getRole().getName(), authorizedRoleOn.getRole());
					logger.trace("------++++++rolesnn-- : {} ", roles);
					// register the platform for each app of the role
					String[] appToAdd = authorizedRoleOn.getRole().getRoleApps().split(",");

					// Role Apps is split on commas and each app gets this platform recorded in
					// platformsByRole.
					for (String currentApp : appToAdd)
					{
						if (!platformsByRole.containsKey(currentApp))
						{
							platformsByRole.put(currentApp, new HashSet<>());
						}
						platformsByRole.get(currentApp).add(platform.getName());
					}
				}

			}
			timing.lap("custom-roles");
			logger.trace("CMP1 platformsByRole - apps : {}", platformsByRole);
			// Services are needed for every environment that grants an app plus every granted
			// platform.
			Set<String> envToProcess = new HashSet<>();
			envToProcess.addAll(userApplications.getEnvironments());
			envToProcess.addAll(grantedPlatforms.keySet());
			timing.lap("extract");

			// get rule on services
			Set<String> attributes = new HashSet<>();
			attributes.add("Service CEnv");
			attributes.add("Service Name");
			attributes.add("Service URL");
			attributes.add("Service Version");
			attributes.add("Service Credentials");
			Map<String, Service> srvcs = ServiceUtil.toMap(ServiceUtil.fetchServices(mql, envToProcess, attributes));
			if (logger.isDebugEnabled())
			{
				logger.debug("Fetched services   test   [{}]", Util.dump(srvcs.keySet()));
			}
			timing.lap("services");
			Set<Application> installedLMA = new HashSet<>();

			Set<String> allInstalledApplications = userApplications.getApplications();
			// For each environment with custom roles, the apps of every granted custom role are
			// added to userApplications under that role; the CUSTOM_APP_PUBLIC pseudo-product is
			// skipped.
			for (Map.Entry<String, HashSet<String>> entry : userApplications.getEnvironmentsProducts().entrySet())
			{
				String key = entry.getKey();
				HashSet<String> value = entry.getValue();
				Map<String, Role> roles = customRoles.get(key);

				logger.trace("------++++++customRoles 00 : {} ", customRoles);
				logger.trace("------++++++roles 00 : {} ", roles);

				if (roles == null || roles.isEmpty())
				{
					continue;
				}
				// Add the apps of the custom roles of each env.
				for (String roleName : value)
				{
					if (roleName.equals("CUSTOM_APP_PUBLIC"))
					{
						continue;
					}

					if (roles.containsKey(roleName))
					{
						for (String appName : Util.csvToSet(roles.get(roleName).getRoleApps()))
						{
							userApplications.add(appName, key, roleName);
						}
					}
				}
			}

			// Keep only granted applications
			List<Application> localApps = new ArrayList<>();
			// The special application to add if needed
			Application enouswtApp = null;
			// LMA apps are collected whether granted or not; only granted apps reach localApps.
			for (Application application : applicationList)
			{
				boolean granted = allInstalledApplications.contains(application.getName());

				if (application.getSection().equalsIgnoreCase("lma"))
				{
					installedLMA.add(application);
				}

				if (granted)
				{

					// Special processing for ENOUSWT
					if (application.getName().equals("ENOUSWT_AP"))
					{
						// ENOUSWT_AP is not shown as its own app; it is kept to build the extended
						// power-by entry.
						enouswtApp = application;
						continue;
					}
					localApps.add(application);
					// A2X Apps
					if (isA2xAppEnabled(application, grantedA2xAppsIds))
					{
						// A2X-enabled apps appear twice: once with their own type and once as an
						// a2x copy.
						Application a2xApp = new Application(application);
						a2xApp.setAppType(Application.Type.a2x);
						localApps.add(a2xApp);
					}
				}
			}
			timing.lap("prepare");
			// Sorting happens before placement, so each quadrant lists its apps in this
			// locale-aware order.
			Collections.sort(localApps, new ApplicationComparator(request.getLocale()));
			timing.lap("sort");

			// Map of quadrant
			EnumMap<Quadrant, CompassSection> compassSection = new EnumMap<>(Quadrant.class);
			// One section per quadrant; PLAY uses its title as its empty text, the others read
			// keys such as "compass.north.title" and "compass.north.noapps".
			for (Quadrant quadrant : Quadrant.values())
			{
				CompassSection section = new CompassSection();
				section.setQuadrant(quadrant);
				if (quadrant.equals(Quadrant.PLAY))
				{
					String title = catalog.getMessage("compass.play.title");
					section.setTitle(title);
					section.setNoapps(title);
				}
				else
				{
					section.setTitle(catalog.getMessage("compass." + quadrant.toString().toLowerCase() + ".title"));
					section.setNoapps(catalog.getMessage("compass." + quadrant.toString().toLowerCase() + ".noapps"));
				}

				// All quadrant sections share the "apps" state key and are open by default.
				section.setClosed(isSectionClosed(sectionState, "apps", false));
				compassSection.put(quadrant, section);
			}

			// Get the configuration
			String laUrl = EnvPropertyUtil.getCompassLA(mql.getContext());
			// Validate the url
			boolean laMode = false;
			// A configured LA URL switches on laMode, which later prefers standalone URLs and
			// reports the child type as Widget.
			if (!(laUrl == null || laUrl.equals("")))
			{
				laMode = true;
			}

			timing.lap("la-mode");
			// REMOTE APPS
			// Is remoteit enabled
			boolean remoteitEnabled = userApplications.getProducts().contains("RGA") || userApplications.getProducts().contains("InternalDS");
			// RemoteitApp
			Application aRemoteitApp = new Application("X3DRGAC_AP");
			// The remote app is fetched only when RGA or InternalDS is among the user's products;
			// otherwise it holds only its name and its attributes are never read.
			if (remoteitEnabled)
			{
				mql.fetch(aRemoteitApp);
			}
			timing.lap("remoteit");
			// All role that should be present regardless if they contain apps
			Set<String> rolesNoApps = new HashSet<>();
			// ROLE SECTION
			compass.setRoles(getCompassRoleSection(mql, catalog, request.getLocale(), actor, relations, grantedOtherEnvironments.keySet(), grantedPlatforms.keySet(), availabilityEnvironments, userApplications, applicationList, grantedEnvironments, myappsIconUrl, affinity, true,
				rolesNoApps, managedPlatforms, products, customRoles, false, sectionState, liscensedPlatforms, platformsByRole, NGA, appsServices.getMyappsResourceURL()));

			// getCompassRoleSection filled rolesNoApps with granted rich-client roles that have no
			// apps; the native branch adds them as licenses.
			timing.lap("roles-section");
			logger.debug("Roles without apps are {}", rolesNoApps);
			// APPS CODE
			String forwardedTenant = APIUtil.getPlatformFromReq(request);
			logger.trace("forwardedTenant is {}", forwardedTenant);
			Map<String, Map<String, String>> urlsByServices = new HashMap<>();

			// Service URLs are resolved once per granted platform and reused by every app below.
			for (Map.Entry<String, ComputingEnvironment> entry : grantedPlatforms.entrySet())
			{
				if (!urlsByServices.containsKey(entry.getKey()))
					urlsByServices.put(entry.getKey(), compassServices.getServiceURL(mql, entry.getKey(), isCloud));
			}

			// BUSINESS EXPERIENCE CODE
			compass.setBers(platformId.isEmpty() ? BusinessExperienceServices.getBusinessExperienceForUser(mql) : BusinessExperienceServices.getBusinessExperienceForUserAndPlatform(mql, new ComputingEnvironment(platformId)));
			// Family grouping entries keyed by family name, so one family tile is created per
			// family.
			Map<String, CompassApp> familyApps = new HashMap<>();
			// Loop on all apps create app, add in section
			for (Application app : localApps)
			{
				// Looks up whether this granted app is A2X-enabled; native A2X entries are
				// diverted to nativeApps instead of a section.
				boolean isA2X = isA2xAppEnabled(app, grantedA2xAppsIds);
				List<CompassApp> sApps = compassSection.get(getXSDQuadrant(app.getQuadrant())).getApps();

				// addApp starts true only for aggregates; every other app needs a launch-info
				// helper to report true before it is listed.
				boolean addApp = app.getAppType().equals(Application.Type.Aggregate);
				// Specific variable for single platform
				boolean singlePlatform = false;
				// The child* values remember the last platform processed and are copied to the app
				// itself only when it ends up on a single platform.
				String childLaunchUrl = "";
				String childType = "";
				String chilPlatformId = "";
				String childChecksum = "";
				String childLaunchInfos = "";
				String childConfig = "";
				String childEnvInfos = "";
				String childLaunchShortcutInfos = "";
				CompassAppRemoteit childRemoteInfos = null;

				// Skip apps outside the MyApps section and the power-by apps not usable on premises
				if ((!isCloud && (app.getName().equals("MAP-CATCDVEAP") || (enouswtApp == null && app.getName().equals("MAP-AAAPBYSWX")))) || (!app.getSection().equals("MyApps") && !app.getSection().isEmpty()))
				{
					// Reached off cloud for MAP-CATCDVEAP, and for MAP-AAAPBYSWX when ENOUSWT_AP
					// is not granted; on every deployment apps whose section is neither MyApps nor
					// empty are skipped.
					continue;
				}

				CompassApp compassApp = new CompassApp();

				// The app's own CSV addin list wins; an empty one falls back to the CompassConfig
				// defaults.
				List<String> addinList = new ArrayList<>();
				if (!app.getAddin().isEmpty())
				{
					addinList.addAll(Util.csvToList(app.getAddin()));
				}
				else
				{
					addinList.addAll(CompassConfig.getAddin(app.getName()));
				}

				compassApp.getAddin().addAll(addinList);

				// PowerBy
				if (app.getName().equals("MAP-CATCDVEAP"))
				{
					// Fixed base app for MAP-CATCDVEAP, which only reaches this point on cloud.
					PowerBy powerByUsed = new PowerBy();
					PowerByItem baseApp = new PowerByItem();
					baseApp.setId("CAT3DV5_AP");
					baseApp.setExe("CAT3DDriveV5Launcher.exe");
					baseApp.setExtraInstall("OW5_RP");
					powerByUsed.setBaseApp(baseApp);
					compassApp.setPowerBy(powerByUsed);
				}
				else if (app.getName().equals("MAP-AAAPBYSWX") && (isCloud || (!isCloud && enouswtApp != null)))
				{
					// MAP-AAAPBYSWX gets a fixed base app and, when ENOUSWT_AP is granted, an
					// extended app carrying that app's exe, installation and compatibility list.
					PowerBy powerByUsed = new PowerBy();
					PowerByItem baseApp = new PowerByItem();
					baseApp.setId("SWXALAU_AP");
					baseApp.setExe("SWXAppLauncher.exe");
					baseApp.setExtraInstall("WXX_RP");
					powerByUsed.setBaseApp(baseApp);
					if (enouswtApp != null)
					{
						PowerByItem extendedApp = new PowerByItem();
						extendedApp.setId("ENOUSWT_AP");
						// ".exe" is appended only when missing, "tool" becoming "tool.exe" while
						// "tool.exe" stays unchanged.
						extendedApp.setExe(enouswtApp.getExe() + (enouswtApp.getExe().endsWith(".exe") ? "" : ".exe"));
						extendedApp.setExtraInstall(enouswtApp.getInstallation());
						powerByUsed.setExtendedApp(extendedApp);
						compassApp.setExeName(enouswtApp.getExe() + (enouswtApp.getExe().endsWith(".exe") ? "" : ".exe"));
						List<String> compatibilityList = Util.csvToList(enouswtApp.getCompatibility());
						if (!compatibilityList.isEmpty())
						{
							for (String compatibilityApp : compatibilityList)
							{
								compassApp.getCompatibility().add(compatibilityApp);
							}
						}
					}
					compassApp.setPowerBy(powerByUsed);
				}

				compassApp.setId(app.getName());
				// Custom titles are shown raw, others are unescaped; tooltip and error are
				// escaped.
				compassApp.setTitle(app.isCustom() ? app.getDisplayName() : StringUtil.unescape(app.getDisplayName()));
				compassApp.setTooltip(StringUtil.escape(app.getAppName()));
				compassApp.setType(app.getAppType().getType());
				compassApp.setTrusted(true);
				// The platform id starts empty and is set only by a preferred platform or when the
				// app ends up on a single platform.
				compassApp.setPlatformId("");
				compassApp.setError(StringUtil.escape(app.getError()));

				// a2x copies always use the transition flag.
				compassApp.setTransition(app.useTransition() || app.getAppType() == Application.Type.a2x);
				List<String> compatibilityList = Util.csvToList(app.getCompatibility());
				if (!compatibilityList.isEmpty())
				{
					for (String compatibilityApp : compatibilityList)
					{
						compassApp.getCompatibility().add(compatibilityApp);
					}
				}

				CompassServices appCompassServices = new CompassServices();
				// Util.nvl turns a null service into "" before it is mapped to a service name.
				String serviceName = appCompassServices.getServiceName(Util.nvl(app.getSService(), ""));
				Service service = new Service(serviceName);
				service.setServiceName(serviceName);
				compassApp.setServiceId(service.getServiceDisplayName());

				// Maps the service enum to the numeric codes the client expects; Unknown and any
				// value not listed map to 0.
				switch (app.getService())
				{
					case IFWE:
						compassApp.setService(3);
						break;
					case CollaborativePlatform:
						compassApp.setService(1);
						break;
					case Swym:
						compassApp.setService(2);
						break;
					case RemoteApps:
						compassApp.setService(5);
						break;
					case OnePart:
						compassApp.setService(4);
						break;
					case Search:
						compassApp.setService(6);
						break;
					case GEOService:
						compassApp.setService(7);
						break;
					case Unknown:
						compassApp.setService(0);
						break;
					default:
						compassApp.setService(0);
						break;
				}
				compassApp.setIcon(app.getIcon(myappsIconUrl, appsServices.getMyappsResourceURL()));
				// Custom apps not listed by PowerByV5Config are marked third party.
				compassApp.setThirdParty(app.isCustom() && !PowerByV5Config.isPowerBy(app.getName()));

				if (app.getAppType().equals(Application.Type.Aggregate))
				{
					// Aggregates take their tenant awareness from isTenantAware.
					compassApp.setTenantAware(isTenantAware(app));

					// Without its product an aggregate is skipped entirely and no entry is
					// emitted.
					Product currentProduct = packagingServices.product(app.getName());
					if (currentProduct == null)
					{
						logger.error("Unable to retrieve aggregate product {}", app.getName());
						continue;
					}
					compassApp.setLaunchInfos("");
					// The aggregate's checksum covers its name and an empty URL until a
					// single-widget derivative replaces it below.
					compassApp.setChecksum(HashUtil.widgetSecurity(app.getName(), "", "1"));

					// Platforms are computed only when the user holds the aggregate in some
					// environment; otherwise the tile keeps empty launch data.
					if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
					{

						// retain only ENV with right for current aggregate
						Set<String> elgibleEnv = managedPlatforms.keySet();
						if (!app.getTags().equalsIgnoreCase("admin"))
						{
							elgibleEnv = grantedPlatforms.keySet();
						}

						// Admin-tagged aggregates use managed platforms and others granted
						// platforms; on cloud this is intersected with platformsByRole, so granted
						// {P1,P2} and role platforms {P2,P3} leave {P2}.
						if (isCloud && platformsByRole.containsKey(app.getName()))
						{
							elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
							logger.trace("CMP1 - 1 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
						}

						// A single eligible platform makes the aggregate copy child values and
						// stop after that platform.
						singlePlatform = elgibleEnv.size() == 1 ? true : false;
						// Aggregates are always presented as widgets.
						compassApp.setType(Application.Type.Widget.name());
						// classify the derivative apps
						final List<Application> webProductApps = new ArrayList<>();
						final List<Application> widgetProductApps = new ArrayList<>();
						final List<Application> nativeProductApps = new ArrayList<>();

						// Derivatives are sorted by type; Search-quadrant apps and names missing
						// from allApps are ignored.
						for (String productDerivative : currentProduct.getDerivative())
						{
							if (allApps.containsKey(productDerivative))
							{
								Application nativeApp = allApps.get(productDerivative);
								if (nativeApp.getAppType().equals(Application.Type.Native) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									nativeProductApps.add(nativeApp);
								}
								if (nativeApp.getAppType().equals(Application.Type.Web) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									webProductApps.add(nativeApp);
								}
								if (nativeApp.getAppType().equals(Application.Type.Widget) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									widgetProductApps.add(nativeApp);
								}
							}
						}

						// Case when there is neither derivative Web/Native that are customer facing
						if (nativeProductApps.size() == 0 && webProductApps.size() == 0)
						{
							// Widget-only aggregates take the first eligible platform in set order
							// to build their child widgets and standalone URL.
							String currentPlatform = null;
							for (String env : elgibleEnv)
							{
								currentPlatform = env;
								break;
							}
							if (currentPlatform != null)
							{
								Map<String, String> lcs = urlsByServices.get(currentPlatform);
								// Adds one WidgetApp per widget derivative, with the service URLs
								// of that first platform.
								compassApp = addWidgetApps(compassApp, widgetProductApps, logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								// Only the standalone URL of the aggregate's own launch info is
								// used, as its launch URL.
								Map<String, Object> info = getWidgetLaunchInfos(logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								if (null != info.get("appStandalone") && !((String) info.get("appStandalone")).isEmpty())
								{
									compassApp.setLaunchUrl((String) info.get("appStandalone"));
								}
							}

							// Each eligible platform becomes a platform entry unless hidden by
							// hidePublicPlatform.
							for (String env : elgibleEnv)
							{
								Map<String, String> lcs = urlsByServices.get(env);

								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								// Only X3DSEAR_AP is ever hidden, on public or unknown platforms.
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}
								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									// The preferred platform is stored in the affinity under the
									// app name; a match sets the app's platform id.
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
									}
								}

								chilPlatformId = env;

								// With one eligible platform it is added without the role check
								// and the loop stops.
								if (singlePlatform)
								{
									compassApp.getPlatforms().add(appPlatform);
									break;
								}

								// With several platforms only those recorded for this app in
								// platformsByRole are listed, and each child widget gets that
								// platform's launch data.
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env))
								{
									compassApp.getPlatforms().add(appPlatform);
									for (WidgetApp wApp : compassApp.getApps())
									{
										if (allApps.containsKey(wApp.getId()))
											addPlatformWidgetApps(platform, wApp, logger, appsServices, allApps.get(wApp.getId()), srvcs, swymId, affinity, swymId, contextid, lcs, isVPC);
									}
								}

							}
							// Keeps an earlier true, otherwise becomes true when exactly one
							// platform was listed.
							singlePlatform = singlePlatform ? singlePlatform : compassApp.getPlatforms().size() == 1;

						}

						if (webProductApps.size() == 1 || nativeProductApps.size() == 1)
						{
							// Aggregates with exactly one web or one native derivative; counts
							// such as two web and no native match neither branch and produce no
							// platforms.
							String currentPlatform = null;
							for (String env : elgibleEnv)
							{
								currentPlatform = env;
								break;
							}
							if (currentPlatform != null)
							{

								// Child widgets are added when there are several widget
								// derivatives or exactly one native derivative.
								if (widgetProductApps.size() > 1 || nativeProductApps.size() == 1)
								{
									Map<String, String> lcs = urlsByServices.get(currentPlatform);
									compassApp = addWidgetApps(compassApp, widgetProductApps, logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								}
								// if set there is one widget app in the derivatives
								if (widgetProductApps.size() == 1 && nativeProductApps.isEmpty())
								{
									// One widget and no native derivative: the aggregate launches
									// that widget, and its checksum is recomputed over the
									// aggregate name and the widget URL.
									Map<String, String> lcs = urlsByServices.get(currentPlatform);
									Map<String, Object> info = getWidgetLaunchInfos(logger, appsServices, widgetProductApps.get(0), currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);

									compassApp.setLaunchInfos((String) info.get("appURL"));
									compassApp.setChecksum(HashUtil.widgetSecurity(app.getName(), (String) info.get("appURL"), "1"));
									if (null != info.get("appConfig") && !((String) info.get("appConfig")).isEmpty())
									{
										compassApp.setConfig((String) info.get("appConfig"));
									}
								}
							}

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, Object> results = null;
								Map<String, String> lcs = urlsByServices.get(env);
								// A single native derivative takes precedence over a web one for
								// the per-platform launch data.
								if (nativeProductApps.size() == 1)
								{
									results = getNativeAppLaunchInfos(logger, mql, appsServices, nativeProductApps.get(0), aRemoteitApp, os, objid, affinity, new ComputingEnvironment(env), srvcs, false, contextid, actor, lcs);
								}
								else
								{
									results = getWebAppLaunchInfos(logger, appsServices, webProductApps.get(0), env, srvcs, swymId, affinity, objid, laMode, contextid, lcs);
								}

								// The aggregate is listed if any platform reports the app as
								// launchable.
								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;

								// Is this the preferred
								if (!onPremise && platform != null)
								{
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										appPlatform.setPreferred(true);
										compassApp.setPlatformId(platform.getName());
										compassApp.setLaunchUrl((String) results.get("appURL"));
									}
								}
								// Set the launch URL
								if (widgetProductApps.size() == 1)
									appPlatform.setLaunchInfos(compassApp.getLaunchInfos());
								// The launch URL and checksum of each platform come from the
								// chosen derivative's launch data.
								appPlatform.setLaunchUrl((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));

								childLaunchUrl = (String) results.get("appURL");
								chilPlatformId = env;
								// In laMode the child type becomes Widget and the standalone URL,
								// when present, replaces the child launch URL.
								if (laMode)
								{
									childType = "Widget";
									if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									{
										childLaunchUrl = (String) results.get("appStandalone");
									}
									childChecksum = (String) results.get("appSecurity");
								}
								if (singlePlatform)
								{
									compassApp.getPlatforms().add(appPlatform);
									break;
								}
								// On multiple platforms an entry is listed only when the role map
								// grants it and that platform can launch it.
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									for (WidgetApp wApp : compassApp.getApps())
									{
										if (allApps.containsKey(wApp.getId()))
											addPlatformWidgetApps(platform, wApp, logger, appsServices, allApps.get(wApp.getId()), srvcs, swymId, affinity, swymId, contextid, lcs, isVPC);
									}
								}
							}

							// A single listed platform also becomes the app's platform id.
							singlePlatform = singlePlatform ? singlePlatform : (compassApp.getPlatforms().size() == 1);
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
				}
				else if (!app.getState().equalsIgnoreCase("Static") && !CompassConfig.isTenantAgnostic(app.getName()) || app.isTenantDependant())
				{
					// Reached by non-static apps that are not tenant agnostic, and by any
					// tenant-dependant app, since the && binds before the ||.
					compassApp.setTenantAware(true);
					if (app.getAppType().equals(Application.Type.Web))
					{
						if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
						{

							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (!app.getTags().equalsIgnoreCase("admin"))
							{
								elgibleEnv = grantedPlatforms.keySet();
							}
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 2 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							// Single-environment status is decided before hidden platforms are
							// skipped.
							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();
								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(env);
								// Web launch data per platform, using that platform's service URLs
								// and laMode.
								Map<String, Object> results = getWebAppLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, laMode, contextid, lcs);

								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									// The preferred platform supplies the app-level launch info,
									// checksum, config and standalone URL.
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) results.get("appURL"));
										compassApp.setChecksum((String) results.get("appSecurity"));
										if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
											compassApp.setConfig((String) results.get("appConfig"));
										if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) results.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) results.get("appStandalone"));

								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								// Child values are overwritten on each pass, so with several
								// platforms the last one processed wins.
								chilPlatformId = env;
								childChecksum = (String) results.get("appSecurity");
								childLaunchInfos = (String) results.get("appURL");
								if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
									childConfig = (String) results.get("appConfig");
								if (laMode)
								{
									childType = "Widget";
									if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
										childLaunchUrl = (String) results.get("appStandalone");
								}
								// Lists the platform only when the role map grants it and the
								// helper reports it launchable; that platform then carries the
								// config gathered so far.
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}

							}

							// The app is single-platform when one environment was eligible or
							// exactly one was listed.
							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
					// Native Applications
					else if (!app.getAppType().equals(Application.Type.Widget) && !app.getAppType().equals(Application.Type.a2x))
					{
						// Native apps carry the user's preferred install type.
						compassApp.setInstall(installationType);
						String exe = app.getExe();
						// ".exe" is appended to non-custom exe names only; custom exe names are
						// kept as stored.
						if (!app.getExe().endsWith(".exe") && !app.isCustom())
						{
							exe = exe + ".exe";
						}
						// An exe name already set by the power-by handling is kept.
						if (compassApp.getExeName() == null || compassApp.getExeName().isEmpty())
							compassApp.setExeName(exe);

						compassApp.setLauncher(app.getLauncher());

						if (!appsServices.isOnPremises())
						{
							// Add all granted licence on top
							for (Map.Entry<String, HashSet<String>> entry : userApplications.getEnvironmentsProducts(app.getName()).entrySet())
							{
								// Licenses come only from WU environments; null, hidden or non-WU
								// entries are skipped.
								String env = entry.getKey();
								ComputingEnvironment theEnv = grantedEnvironments.get(env);

								if (hidePublicPlatform(theEnv, app) || theEnv == null || !theEnv.isWU())
								{
									continue;
								}

								// Collect the required licenses
								for (String product : entry.getValue())
								{
									// Every granted product except OW5 becomes a license for that
									// environment.
									if (!product.equals("OW5"))
									{
										final CompassAppLicenses license = new CompassAppLicenses();
										license.setId(product);
										license.setEnv(env);
										compassApp.getLicenses().add(license);
									}
								}
								// Add the licenses of the roles without apps
								for (String role : rolesNoApps)
								{
									// Roles without apps are also required, except RGA and OW5.
									if (!role.equals("RGA") && !role.equals("OW5"))
									{
										final CompassAppLicenses license = new CompassAppLicenses();
										license.setId(role);
										license.setEnv(env);
										compassApp.getLicenses().add(license);
									}
								}
							}

							// The extended power-by app's extra install takes priority; otherwise
							// the app's own installation key is the license.
							if (compassApp.getPowerBy() != null && compassApp.getPowerBy().getExtendedApp() != null && !compassApp.getPowerBy().getExtendedApp().getExtraInstall().isEmpty())
							{
								final CompassAppLicenses license = new CompassAppLicenses();
								license.setId(compassApp.getPowerBy().getExtendedApp().getExtraInstall());
								compassApp.getLicenses().add(license);
							}
							// software installation
							else if (!app.getInstallation().isEmpty())
							{
								// Native Application installation key
								final CompassAppLicenses license = new CompassAppLicenses();
								license.setId(app.getInstallation());
								compassApp.getLicenses().add(license);
							}

							// Native apps are offered on every granted platform, not only managed
							// ones, intersected with platformsByRole on cloud.
							Set<String> elgibleEnv = grantedPlatforms.keySet();
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 4 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								ComputingEnvironment currentEnv = grantedPlatforms.get(env);

								if (hidePublicPlatform(currentEnv, app))
								{
									continue;
								}

								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								// currentEnv comes from grantedPlatforms keys, so it is present
								// here.
								appPlatform.setId(currentEnv.getName());
								appPlatform.setName(currentEnv.getDisplayName());
								appPlatform.setVersion(currentEnv.getLevel());

								// Per-platform native command line, with the remote session
								// enabled when remoteitEnabled is true.
								Map<String, Object> results = getNativeAppLaunchInfos(logger, mql, appsServices, app, aRemoteitApp, os, objid, affinity, currentEnv, srvcs, remoteitEnabled, contextid, actor, urlsByServices.get(currentEnv.getName()));

								String preferred = affinity.getAffinity(app.getName());
								appPlatform.setPreferred(false);

								// Remote launch data is built per platform and attached to the app
								// only in the cases below.
								CompassAppRemoteit remoteInfos = new CompassAppRemoteit();
								if (remoteitEnabled)
								{
									remoteInfos.setExeName((String) results.get("remoteExe"));
									final CompassAppLicenses license = new CompassAppLicenses();
									license.setId(aRemoteitApp.getInstallation());
									remoteInfos.getLicenses().add(license);
									remoteInfos.setLauncher("None");
									remoteInfos.setRemoteAppId("X3DRGAC_AP");
									remoteInfos.setTitle(aRemoteitApp.getDisplayName());
								}

								// The preferred platform supplies app-level launch, environment
								// and shortcut data.
								if (!preferred.isEmpty() && preferred.equals(currentEnv.getName()))
								{
									appPlatform.setPreferred(true);

									compassApp.setLaunchInfos((String) results.get("launchInfos"));
									compassApp.setEnvInfos((String) results.get("envInfos"));
									compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
									if (remoteitEnabled)
									{
										remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
										compassApp.setRemoteInfos(remoteInfos);
									}
								}

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								appPlatform.setLaunchInfos((String) results.get("launchInfos"));
								appPlatform.setEnvInfos((String) results.get("envInfos"));
								appPlatform.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
								appPlatform.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));

								childLaunchInfos = (String) results.get("launchInfos");
								childEnvInfos = (String) results.get("envInfos");
								childLaunchShortcutInfos = (String) results.get("shortcutLaunchInfos");
								if (remoteitEnabled)
								{
									remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
									childRemoteInfos = remoteInfos;
								}

								// With one environment, or for X3DDRVN_AP, app-level data is
								// overwritten on each pass, so with several environments the last
								// one wins.
								if (singleEnv || app.getName().equals("X3DDRVN_AP"))
								{
									compassApp.setLaunchInfos((String) results.get("launchInfos"));
									compassApp.setEnvInfos((String) results.get("envInfos"));
									compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
									if (remoteitEnabled)
									{
										remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
										compassApp.setRemoteInfos(remoteInfos);
									}
								}

								// Without a preference on several environments, remote launch data
								// is still attached so the remote session can start.
								if (!singleEnv && preferred.isEmpty() && remoteitEnabled)
								{
									compassApp.setRemoteInfos(remoteInfos);
								}

								// Native platforms need the role grant and a launchable result to
								// be listed.
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(currentEnv.getName()) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
								}

								// A support exe reported by the helper replaces the app's
								// support-mode exe name.
								if (!((String) results.get("supportExe")).isEmpty())
									compassApp.setSupportModeExeName((String) results.get("supportExe"));

								// first is needed
								if (singleEnv)
									break;
							}
							// Same single-platform rule as the web branch.
							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;

							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();
						}
						else
						{
							// On premises a single "onpremise" platform is built from an unnamed
							// environment and no service URL map.
							Map<String, Object> results = getNativeAppLaunchInfos(logger, mql, appsServices, app, aRemoteitApp, os, objid, affinity, new ComputingEnvironment(""), srvcs, false, contextid, actor, null);
							compassApp.setLaunchInfos((String) results.get("launchInfos"));
							compassApp.setEnvInfos((String) results.get("envInfos"));
							compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
							final CompassAppPlatform appPlatform = new CompassAppPlatform();
							appPlatform.setId("onpremise");
							appPlatform.setName("onpremise");
							appPlatform.setVersion("");
							appPlatform.setLaunchInfos((String) results.get("launchInfos"));
							appPlatform.setEnvInfos((String) results.get("envInfos"));
							appPlatform.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
							compassApp.getPlatforms().add(appPlatform);
							if (!((String) results.get("supportExe")).isEmpty())
								compassApp.setSupportModeExeName((String) results.get("supportExe"));
							boolean platformAddApp = (Boolean) results.get("addApp");
							addApp = addApp || platformAddApp;
						}
					}
					// Widget applications
					else if (!ifweUrl.isEmpty() || !app.getStandalone().isEmpty())
					{
						// Widgets and a2x apps reach this branch only when an IFWE URL exists or
						// the app has a standalone path.
						Set<String> environments = userApplications.getEnvironmentsByApplication(app.getName());
						logger.debug("application PREVIEW: {} ", app.getName());
						logger.debug("application PREVIEW: {} ", app.getPreviewMethod());

						compassApp.setDefaultPage(app.getDefaultPage());
						compassApp.setPreviewMethod(app.getPreviewMethod());
						compassApp.setPersistent(app.isPersistent());

						if (environments != null)
						{

							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (!app.getTags().equalsIgnoreCase("admin"))
							{
								elgibleEnv = grantedPlatforms.keySet();
							}

							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								logger.trace("env to process before : {} ", elgibleEnv);
								logger.trace("platformsByRole before : {} ", platformsByRole.get(app.getName()));
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("env to process after : {} ", elgibleEnv);
								logger.trace("CMP1 - 3 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							// Single-environment status is taken before hidden platforms are
							// skipped.
							boolean singleEnv = elgibleEnv.size() == 1;
							for (String env : elgibleEnv)
							{

								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();
								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);

								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(env);
								Map<String, Object> results = getWidgetLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) results.get("appURL"));
										compassApp.setChecksum((String) results.get("appSecurity"));
										if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
											compassApp.setConfig((String) results.get("appConfig"));
										// The platform receives the app config as it stands after
										// the preferred values were applied.
										appPlatform.setConfig(compassApp.getConfig());
										if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) results.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) results.get("appStandalone"));

								compassApp.setTransition(app.useTransition() || app.getAppType() == Application.Type.a2x);
								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());
								// a2x copies always run at isolation level 0.
								if (app.getAppType() == Application.Type.a2x)
								{
									compassApp.setIsolationLevel(0);
								}

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								chilPlatformId = env;
								childChecksum = (String) results.get("appSecurity");
								// Launch info and config are taken only from platforms that can
								// launch the app, while the checksum comes from every platform.
								if (platformAddApp)
								{
									childLaunchInfos = (String) results.get("appURL");
									if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
										childConfig = (String) results.get("appConfig");
								}
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									childLaunchUrl = (String) results.get("appStandalone");

								// Off cloud every launchable platform is listed; on cloud the role
								// grant is also needed.
								if ((platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env) || !isCloud) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}
							}
							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;

							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();
						}
					}
				}
				else
				{
					// Static, tenant-agnostic apps that are not tenant dependant land here and
					// share one launch result across platforms.
					Application tempApp = null;
					// X3DPLAW_AP is served from a tenant that offers the SPACE service.
					if (app.getName().equals("X3DPLAW_AP") && userApplications.getEnvironmentsByApplication(app.getName()) != null)
					{
						// retain only ENV with rights for current app
						Set<String> elgibleEnv = managedPlatforms.keySet();
						if (!app.getTags().equalsIgnoreCase("admin"))
						{
							elgibleEnv = grantedPlatforms.keySet();
						}

						// Prefer the forwarded tenant, otherwise the first tenant providing the SPACE service
						Map<String, String> lcs = null;
						// The forwarded tenant is tried first: if its map has SPACE it wins on the
						// first pass; otherwise each eligible tenant is tried in set order.
						if (elgibleEnv.contains(forwardedTenant))
						{
							lcs = urlsByServices.get(forwardedTenant);
						}
						String spaceTenant = null;
						for (String currentEnv : elgibleEnv)
						{
							if (lcs != null && lcs.containsKey("SPACE"))
							{
								spaceTenant = forwardedTenant;
								break;
							}
							lcs = urlsByServices.get(currentEnv);
							if (lcs != null && lcs.containsKey("SPACE"))
							{
								spaceTenant = currentEnv;
								break;
							}
						}

						if (spaceTenant != null)
						{
							String spaceURL = "";
							// The URL comes from the tenant's service map when it has the mapped
							// name, otherwise from the generic service lookup.
							String spaceServiceName = compassServices.getServiceName("SPACE");

							logger.trace("Apps {} served by {} on tenant {}", app.getAppName(), spaceServiceName, spaceTenant);
							logger.trace("Url by services : {} serviceName : {}", lcs, spaceServiceName);
							// Use service URL to build the SPACE url
							if (lcs != null && lcs.containsKey(spaceServiceName))
							{
								spaceURL = URLUtil.addSlashIfNeeded2(lcs.get(spaceServiceName));
								logger.trace("DynURL : {}", spaceURL);
							}
							else
							{
								spaceURL = URLUtil.addSlashIfNeeded2(appsServices.getURLForService(app.getService(), srvcs, spaceTenant));
								logger.trace("Standard URL : {} serviceName :{}", spaceURL, spaceServiceName);
							}

							// The copy is treated as a CollaborativePlatform app so getLaunchInfos
							// returns its URL unchanged.
							tempApp = new Application(app);
							tempApp.setService(Application.Service.CollaborativePlatform);
							// The "resources/1/en/" segment is removed, "/resources/1/en/x.html"
							// becoming "/x.html" before stripFirstSlash, and the SPACE URL is
							// prefixed.
							tempApp.setUrl(spaceURL + URLUtil.stripFirstSlash(tempApp.getUrl().replace("resources/1/en/", "")));
							if (!tempApp.getConfig().isEmpty())
								tempApp.setConfig(spaceURL + URLUtil.stripFirstSlash(tempApp.getConfig().replace("resources/1/en/", "")));
						}
					}

					// With no granted platform addApp stays false and the app is not listed,
					// except through the InternalDS rule.
					Map<String, Object> results = new HashMap<>();
					results.put("addApp", false);

					if (grantedPlatforms != null && !grantedPlatforms.isEmpty())
					{

						// Take the first tenant as a default
						String defaultTenant = grantedPlatforms.keySet().iterator().next();
						if (grantedPlatforms.containsKey(forwardedTenant))
						{
							defaultTenant = forwardedTenant;
						}
						logger.debug("defaultTenant is {}", defaultTenant);

						// Tenant-agnostic apps other than X3DPLAW_AP use the first granted
						// platform whose service map has the app's service; if none has it, addApp
						// stays false.
						if (CompassConfig.isTenantAgnostic(app.getName()) && !app.getName().equals("X3DPLAW_AP"))
						{
							results.put("addApp", false);

							String needService = appCompassServices.getServiceName(Util.nvl(app.getSService(), ""));

							// Search the first tenant that has this service
							Optional<Map<String, String>> serviceUrls = grantedPlatforms.keySet().stream().map(env -> urlsByServices.get(env)).filter(s -> s.containsKey(needService)).findFirst();
							if (serviceUrls.isPresent())
							{
								try
								{
									// standAloneMode receives isVPC and the tenant argument is the
									// X-Forwarded-Host header; if an encoding exception is thrown,
									// results keeps its addApp false default.
									results = getLaunchInfos(logger, appsServices, app, isVPC, request.getHeader("X-Forwarded-Host"), serviceUrls.get(), false);
								}
								catch (UnsupportedEncodingException e)
								{
								}
							}
						}
						else
						{
							// Other static apps use the default tenant's service URLs, with the
							// IFWE override enabled only when the forwarded tenant is granted.
							results = getLaunchInfos(logger, appsServices, tempApp != null ? tempApp : app, isVPC, request.getHeader("X-Forwarded-Host"), urlsByServices.get(defaultTenant),
								grantedPlatforms.containsKey(forwardedTenant));
						}
					}

					// The app is listed only if the launch helper allows it.
					boolean platformAddApp = (Boolean) results.get("addApp");
					addApp = addApp || platformAddApp;

					// Set the launch URL
					if (null != results.get("launchInfos") && !((String) results.get("launchInfos")).isEmpty())
						compassApp.setLaunchInfos((String) results.get("launchInfos"));
					if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
						compassApp.setConfig((String) results.get("appConfig"));
					if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
						compassApp.setLaunchUrl((String) results.get("appStandalone"));
					compassApp.setChecksum((String) results.get("appSecurity"));
					compassApp.setTrusted(true);
					compassApp.setIsolationLevel(app.getIsolationLevel());
					// Static apps are not tenant aware.
					compassApp.setTenantAware(false);

					// Custom apps list the platforms where they are granted publicly, then those
					// granting a role named after the app, then any environment holding the app.
					if (ApplicationUtil.isCustomApp(app))
					{
						Set<String> customAppEnv = new HashSet<>();
						// Public grants are gathered first; the fallbacks apply only when this set
						// is empty.
						customAppEnv.addAll(userApplications.getEnvironments(app.getName(), "CUSTOM_APP_PUBLIC"));

						Set<String> customAppRequireRole = new HashSet<>();
						customAppRequireRole.addAll(userApplications.getEnvironments(app.getName(),app.getName()));

						Set<String> allEnvs = new HashSet<>();
						allEnvs.addAll(userApplications.getEnvironmentsByApplication(app.getName()));

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(customAppRequireRole);
						}

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(customAppRequireRole);
						}

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(allEnvs);
						}

						// Only "OnPremise" or granted platforms of type platform are kept.
						Set<String> validEnv = new HashSet<>();

						for (String env : customAppEnv)
						{
							if (env.equals("OnPremise"))
							{
								validEnv.add(env);
							}
							else
							{
								// Validate that the environment is a granted platform
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								if (platform != null && platform.isPlatform())
								{
									validEnv.add(env);
								}
							}
						}

						// Every valid platform shares the same launch result; the app's platform
						// id ends up as the last one iterated.
						for (String env : validEnv)
						{
							// Create the app platform
							final CompassAppPlatform appPlatform = new CompassAppPlatform();

							ComputingEnvironment platform = grantedPlatforms.get(env);

							if (hidePublicPlatform(platform, app))
							{
								continue;
							}

							appPlatform.setId(env);
							compassApp.setPlatformId(env);
							if (null != platform)
							{
								appPlatform.setName(platform.getDisplayName());
								appPlatform.setVersion(platform.getLevel());
							}
							if (null != results.get("launchInfos") && !((String) results.get("launchInfos")).isEmpty())
								appPlatform.setLaunchInfos((String) results.get("launchInfos"));
							if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
								appPlatform.setConfig((String) results.get("appConfig"));
							if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
								appPlatform.setLaunchUrl((String) results.get("appStandalone"));
							appPlatform.setChecksum((String) results.get("appSecurity"));

							compassApp.getPlatforms().add(appPlatform);
						}
					}
					else if (app.getTags().equalsIgnoreCase("admin"))
					{
						// Static admin apps are tenant aware and get per-platform widget data on
						// managed platforms.
						compassApp.setTenantAware(true);
						if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
						{
							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 5 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								// The environment is read from managedPlatforms, matching the
								// eligible set.
								ComputingEnvironment platform = managedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (null != platform)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(env);
								Map<String, Object> widgetResults = getWidgetLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);

								// Is this the preferred
								if (!onPremise && platform != null)
								{
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) widgetResults.get("appURL"));
										compassApp.setChecksum((String) widgetResults.get("appSecurity"));
										if (null != widgetResults.get("appConfig") && !((String) widgetResults.get("appConfig")).isEmpty())
											compassApp.setConfig((String) widgetResults.get("appConfig"));
										if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) widgetResults.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) widgetResults.get("appURL"));
								appPlatform.setChecksum((String) widgetResults.get("appSecurity"));

								appPlatform.setConfig(compassApp.getConfig());
								if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) widgetResults.get("appStandalone"));

								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());

								boolean adminAddApp = (Boolean) widgetResults.get("addApp");
								addApp = addApp || adminAddApp;
								chilPlatformId = env;
								childChecksum = (String) widgetResults.get("appSecurity");
								childLaunchInfos = (String) widgetResults.get("appURL");
								if (null != widgetResults.get("appConfig") && !((String) widgetResults.get("appConfig")).isEmpty())
									childConfig = (String) widgetResults.get("appConfig");
								if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
									childLaunchUrl = (String) widgetResults.get("appStandalone");

								// Off cloud any launchable managed platform is listed; on cloud
								// the role grant is also required.
								if ((platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(platform.getName()) || !isCloud) && adminAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}

							}

							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
				}

				// For any app
				logger.trace("CMP1 AP_ID {} addApp {}", compassApp.getId(), addApp);
				// Brand, Swym integration and business method are copied for every app.
				compassApp.setBrand(app.getBrand());
				compassApp.setSwymIntegration(app.getSwymIntegration());
				compassApp.setBusinessMethod(app.getBusinessMethod());

				// Single-platform apps take their launch data, checksum, type, config and platform
				// id from the last platform processed, but only non-empty values.
				if (singlePlatform)
				{
					if (childLaunchUrl != null && !childLaunchUrl.isEmpty())
						compassApp.setLaunchUrl(childLaunchUrl);

					if (childChecksum != null && !childChecksum.isEmpty())
						compassApp.setChecksum(childChecksum);

					if (chilPlatformId != null && !chilPlatformId.isEmpty())
						compassApp.setPlatformId(chilPlatformId);

					if (childType != null && !childType.isEmpty())
						compassApp.setType(childType);

					if (childConfig != null && !childConfig.isEmpty())
						compassApp.setConfig(childConfig);

					if (childLaunchInfos != null && !childLaunchInfos.isEmpty())
						compassApp.setLaunchInfos(childLaunchInfos);

					if (childEnvInfos != null && !childEnvInfos.isEmpty())
						compassApp.setEnvInfos(childEnvInfos);

					if (childRemoteInfos != null && childRemoteInfos != null)
						compassApp.setRemoteInfos(childRemoteInfos);

					if (childLaunchShortcutInfos != null && !childLaunchShortcutInfos.isEmpty())
						compassApp.setShortcutLaunchInfos(childLaunchShortcutInfos);

				}

				// Add the app only if it has a role
				if ((isCloud && addApp && platformsByRole.containsKey(compassApp.getId())) || (!isCloud && addApp) || userApplications.getProducts().contains("InternalDS"))
				{
					// Reached when the app is launchable and, on cloud, role-granted, or whenever
					// the user has InternalDS. With families activated, the first member creates a
					// Family tile carrying its title and icon in the same section, and each member
					// is added to it as a child.
					if (FeatureRepositoryImpl.isAppFamilyActivated(mql) && !app.getFamily().isEmpty())
					{
						compassApp.setIsFamily(true);
						if (!familyApps.containsKey(app.getFamily()))
						{
							CompassApp compassAppFamily = new CompassApp();
							compassAppFamily.setId(app.getFamily());
							compassAppFamily.setTitle(compassApp.getTitle());
							compassAppFamily.setIcon(compassApp.getIcon());
							compassAppFamily.setType("Family");
							familyApps.put(app.getFamily(), compassAppFamily);
							sApps.add(compassAppFamily);
						}

						// Add the app to its family
						CompassApp compassAppFamily = familyApps.get(app.getFamily());
						WidgetApp wApp = new WidgetApp();
						wApp.setId(compassApp.getId());
						compassAppFamily.getApps().add(wApp);

					}

					// BUSINESS EXPERIENCE CODE
					if (compassApp.getId().equalsIgnoreCase("X3DBECC_AP"))
					{
						// X3DBECC_AP is also placed in NORTH when the business-experience check
						// allows it, on top of its own quadrant list.
						boolean isGranted = false;
						if (!platformId.isEmpty())
						{
							isGranted = BusinessExperienceServices.displayBEControlCenterApp(actor, platformId, mql);
						}
						else
						{
							if (grantedPlatforms != null && !grantedPlatforms.isEmpty())
							{
								logger.debug("Check authorization to display BE control center app on all granted plaform : {}", grantedPlatforms.keySet().toString());
								isGranted = BusinessExperienceServices.displayBEControlCenterAppAllPlatforms(actor, grantedPlatforms.keySet(), mql);
							}
						}
						if (isGranted)
						{
							compassSection.get(Quadrant.NORTH).getApps().add(compassApp);
							logger.debug("----------------------cmp5 : append X3DBECC_AP app into : {}", Quadrant.NORTH.name());
						}
					}

					// Native A2X apps are attached to their widget later
					if (isA2X && app.getAppType().equals(Application.Type.Native))
					{
						// Native A2X apps are kept out of the sections and merged into the same-id
						// entry later.
						nativeApps.put(compassApp.getId(), compassApp);
					}
					else
					{
						// Removing the id keeps a placed app out of the OTHER section.
						sApps.add(compassApp);
						// Remaining apps are listed in the OTHER section
						appsByName.remove(compassApp.getId());
					}

				}

			}
			// Leftover catalog apps, meaning not granted or not listed, go to OTHER with minimal
			// data, except LMA apps and custom apps without a product.
			for (Application localApp : appsByName.values())
			{
				// LMA application
				if (localApp.getSection().equalsIgnoreCase("lma"))
				{
					continue;
				}

				// validApp keeps non-custom apps and custom apps whose product exists.
				if (!validApp(products, localApp))
				{
					continue;
				}

				CompassApp qApp = new CompassApp();
				qApp.setId(localApp.getName());
				qApp.setBrand(localApp.getBrand());
				qApp.setIcon(localApp.getIcon(myappsIconUrl, appsServices.getMyappsResourceURL()));
				qApp.setTitle(StringUtil.unescape(localApp.getDisplayName()));
				qApp.setType(localApp.getAppType().getType());
				if (localApp.getAppType().equals(Application.Type.Widget))
				{
					// Widgets in OTHER are framed.
					qApp.setIsolationLevel(Application.ISOLATION_LEVEL_FRAMED);
				}
				compassSection.get(Quadrant.OTHER).getApps().add(qApp);
			}

			// Native information is merged into the same-id entries before each quadrant section
			// is appended to its compass list.
			for (Map.Entry<Quadrant, CompassSection> entry : compassSection.entrySet())
			{
				Quadrant quad = entry.getKey();
				CompassSection section = entry.getValue();
				if (!nativeApps.isEmpty())
				{
					List<CompassApp> apps = section.getApps();
					apps.forEach(app -> {
						String id = app.getId();
						if (nativeApps.containsKey(id))
							app.setNativeInformation(nativeApps.get(id));
					});
				}
				getSection(quad, compass).add(section);
			}
			timing.lap("loop");

			// RESTRICTED SECTION
			final ComputingEnvironment aPlatform = grantedPlatforms.size() == 1 ? grantedPlatforms.values().iterator().next() : null;
			// isAutorized passes when there is no single granted platform, when that platform is
			// named onpremise, or when the geo check allows it.
			if (isAutorized(mql, aPlatform))
			{
				// LMA sections use the "lma" state key and default to closed.
				EnumMap<Quadrant, CompassSection> lmaSection = new EnumMap<Quadrant, CompassSection>(Quadrant.class);
				// Create all section and combine them
				for (Quadrant quadrant : Quadrant.values())
				{
					CompassSection section = new CompassSection();
					section.setQuadrant(quadrant);
					section.setTitle(catalog.getMessage("compass.lma"));
					section.setClosed(isSectionClosed(sectionState, "lma", true));
					lmaSection.put(quadrant, section);
				}
				for (Application lmaApp : installedLMA)
				{
					if (lmaApp.getQuadrant() == Application.Quadrant.None)
						continue;

					List<CompassApp> apps = lmaSection.get(getXSDQuadrant(lmaApp.getQuadrant())).getApps();

					CompassApp qApp = new CompassApp();
					qApp.setIcon(lmaApp.getIcon(myappsIconUrl));
					qApp.setId(lmaApp.getName());
					qApp.setLaunchInfos(lmaApp.getUrl());
					qApp.setTitle("");
					qApp.setType(lmaApp.getAppType().name());
					apps.add(qApp);
				}
				for (Map.Entry<Quadrant, CompassSection> entry : lmaSection.entrySet())
				{
					Quadrant quad = entry.getKey();
					CompassSection section = entry.getValue();
					// Only non-empty LMA sections are appended.
					if (!section.getApps().isEmpty())
						getSection(quad, compass).add(section);
				}

				if (isCloud)
				{
					ComputingEnvironment latestPFEnv = null;
					// A granted forwarded tenant whose name starts with "devops" supplies the
					// services; otherwise the latest public platform does.
					if (grantedPlatforms.containsKey(forwardedTenant) && forwardedTenant.toLowerCase().startsWith("devops"))
					{
						latestPFEnv = grantedPlatforms.get(forwardedTenant);
					}
					else
					{
						latestPFEnv = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(mql);
					}

					if (null != latestPFEnv)
					{
						// The services list is cached per tenant, while the e-services below are
						// recomputed on each call.
						com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServices2 = getCompassServicesCached(mql, sectionState, catalog, myappsIconUrl, ifweUrl, latestPFEnv.getName(), true);
						if (null != compassServices2)
						{
							compass.setServices(compassServices2);
						}

						timing.lap("public-services");

						com.lanvebex.i3dx.rest.appsmngttypes.CompassServices otherCompassServices = getCompassEServices(mql, sectionState, catalog, myappsIconUrl, ifweUrl, latestPFEnv.getName(), actor.getName());
						if (null != otherCompassServices)
						{
							compass.setEservices(otherCompassServices);
						}
						timing.lap("pmp");

					}
				}
				else
				{
					// On premises the services are cached under "OnPremisePublic" with
					// publicServices false.
					com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServices2 = getCompassServicesCached(mql, sectionState, catalog, myappsIconUrl, ifweUrl, "OnPremisePublic", false);
					if (null != compassServices2)
					{
						compass.setServices(compassServices2);
					}
				}

			}

			CompassWrapper compassWrapperR = new CompassWrapper();
			compassWrapperR.setTitle(catalog.getMessage("compass.wrapper.roles"));
			compassWrapperR.setClosed(isSectionClosed(sectionState, "wrapperRole", false));
			compass.setWrapperRole(compassWrapperR);

			CompassWrapper compassWrapperM = new CompassWrapper();
			compassWrapperM.setTitle(catalog.getMessage("compass.wrapper.mp"));
			compassWrapperM.setClosed(isSectionClosed(sectionState, "wrapperMP", false));
			compass.setWrapperMP(compassWrapperM);

			// Storing the new compass id lets the next call that sends it take the unchanged
			// shortcut.
			compass.setId(PersonServices.getCompassID(mql, affinity));
			timing.lap("compass-id");

			// Commits the writes made by this call, such as the last-object list update.
			mql.commit();

			timing.lap("commit").log();
			Response.ResponseBuilder rb = RestResponse.success(compass, request, timing, RestUtil.noCache());
			// Clients asking for application/ds-json receive Content-Type application/json.
			if ((null != request.getHeader("Accept")) && (request.getHeader("Accept").equals("application/ds-json")))
			{
				rb.header("Content-Type", "application/json");
			}

			// Elapsed nanoseconds converted to milliseconds.
			long estimatedTiming = System.nanoTime() - startTimer;
			updatePCSCompass(userId, estimatedTiming / 1000000L);

			return rb.build();

		}
		catch (Exception e)
		{
			// Any failure rolls back, clears the affinity cache and records the elapsed time
			// before the severe response.
			mql.abortIfActive();
			AffinityUtil.clearCache();
			logger.error("Exception in /apps/compass", e);
			e.printStackTrace();
			long estimatedTiming = System.nanoTime() - startTimer;
			updatePCSCompass(userId, estimatedTiming / 1000000L);
			return RestResponse.abortSevere(mql, catalog);
		}
	}





	/**
	 * RESTful webservice to get a Compass (public compass).
	 * @param  req request
	 * @return     Response in JSON format
	 * @throws MatrixException
	 * @throws IOException
	 */
	@GET
	@Path("/public/compass")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getCompassNotAuthenticated(@Context HttpServletRequest req) throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-compass-public");
		NLSCatalog cat = new NLSCatalog("i3DXAppsMngt", req.getLocale());
		Matrix matrix = new Matrix();
		try {
			// Authenticate as DBAdmin
			matrix.authenticateAsDBAdmin();
			// No user is involved: the context belongs to the database administrator.
			boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
			logger.info(RestUtil.dump(req, matrix));
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Compass compass = new Compass();
			compass.setCode(0);
			AppsServices services = new AppsServices(req, matrix);
			// The cloud flag is the inverse of isOnPremises.
			compass.setCloud(services.isOnPremises() ? false : true);
			// The role list has only titles, since there is no user to grant roles.
			CompassRoleList role = new CompassRoleList();
			role.setTitle(cat.getMessage("compass.role.title"));
			role.setClosed(false);
			role.setNoroles(cat.getMessage("compass.role.norole"));
			compass.setRoles(role);
			CompassSuggestions suggestion = new CompassSuggestions();
			suggestion.setTitle(cat.getMessage("compass.suggestions.title"));
			suggestion.setClosed(true);
			compass.setSuggestions(suggestion);
			// Every quadrant section is present and open, but empty.
			EnumMap<Quadrant, CompassSection> quadrants = new EnumMap<>(Quadrant.class);
			for (Quadrant quadrant : Quadrant.values()) {
				CompassSection section = new CompassSection();
				section.setQuadrant(quadrant);
				if (quadrant.equals(Quadrant.PLAY)) {
					String roadAheadTitle = cat.getMessage("compass.play.title");
					section.setTitle(roadAheadTitle);
					section.setNoapps(roadAheadTitle);
				} else {
					section.setTitle(cat.getMessage("compass." + quadrant.toString().toLowerCase() + ".title"));
					section.setNoapps(cat.getMessage("compass." + quadrant.toString().toLowerCase() + ".noapps"));
				}
				section.setClosed(false);
				quadrants.put(quadrant, section);
			}
			for (Map.Entry<Quadrant, CompassSection> entry : quadrants.entrySet()) {
				Quadrant quadrant = entry.getKey();
				CompassSection section = entry.getValue();
				List<CompassSection> sections = getSection(quadrant, compass);
				sections.add(section);
			}
			// Only LMA apps are shown; fillLMASection appends one section per quadrant that has
			// some.
			List<Application> applications = AppsServices.getLMAApplicationsCached(matrix, services.isOnPremises());
			logger.debug("Applications {} ", applications);
			compass = fillLMASection(compass, applications, cat, services.getMyappsIconURL());
			logger.debug("Applications {} ", applications);
			pcs.lap("urls");
			CompassFavoriteApps favT = new CompassFavoriteApps();
			favT.setTitle(cat.getMessage("compass.favorite.title"));
			favT.setClosed(true);
			favT.setNoapps(cat.getMessage("compass.favorite.noapps"));
			favT.setApps("");
			compass.setFavorite(favT);
			compass.setBuild(PODUtil.getBuildTransactionID());
			Collections.sort(applications, new ApplicationComparator(req.getLocale()));
			pcs.lap("sort");
			String iFWEnodeURL = services.getIfweURL();
			String myApp3DSpaceURL = services.getMyappsIconURL();
			// Services come from the latest public platform; none found means no services section.
			ComputingEnvironment env = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(matrix);
			if (env != null) {
				// A null section state makes the services open.
				com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServicesCached = getCompassServicesCached(matrix, null, cat,myApp3DSpaceURL, iFWEnodeURL, env.getName(), isCloud);
				if (compassServicesCached != null)
					compass.setServices(compassServicesCached);
			}
			CompassWrapper roles = new CompassWrapper();
			roles.setTitle(cat.getMessage("compass.wrapper.roles"));
			roles.setClosed(false);
			compass.setWrapperRole(roles);
			CompassWrapper mp = new CompassWrapper();
			mp.setTitle(cat.getMessage("compass.wrapper.mp"));
			mp.setClosed(false);
			compass.setWrapperMP(mp);
			pcs.lap("lma");
			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(compass, req, pcs, RestUtil.noCache()).build();
		} catch (Exception e) {
			logger.error("Exception in /apps/public/compass", e);
			matrix.abortIfActive();
			return RestResponse.abortSevere(matrix, cat);
		} finally {
			// The admin context is shut down on every path.
			matrix.getContext().shutdown();
		}
	}

	/**
	 * True only when the app is A2X and its name is in the granted A2X id set.
	 */
	private boolean isA2xAppEnabled(Application app, Set<String> a2xappNames) {
		return app.isA2x() && a2xappNames.contains(app.getName());
	}
	/*
	 * Return True If :
	 *   - an application is custom and is associated to a product
	 *   -or an application is not custom
	 */
	private boolean validApp(Map<Product, Product> products, Application app) {
		// && binds first: custom apps need a matching product, non-custom apps always pass.
		return app.isCustom() && products.containsKey(new Product(app.getName())) || !app.isCustom();
	}


	/**
	 * Names without an application are dropped; the result is a set, so order is lost.
	 */
	private Set<Application> toApps(Map<String, Application> applications, Set<String> key) {
		return key.stream().filter(applications::containsKey)
		.map(applications::get).collect(Collectors.toSet());
	}

	// Records the timestamp for the given key in the "compass" performance cache
	private void updatePCSCompass(String key, long timestamp) {
		// The "compass" entry of Cache.pcs has to exist already; getCompass stores elapsed
		// milliseconds under the user name, or "dummy" if it failed before the user was known.
		Map compass = (Map) Cache.pcs.get("compass");
		compass.put(key, timestamp);
	}
	/**
	 * A null environment counts as authorized, which covers the case of zero or several granted
	 * platforms in the callers.
	 */
	private boolean isAutorized(Matrix matrix, ComputingEnvironment env) {
		return env == null || "onpremise".equalsIgnoreCase(env.getName()) ||  AccessControls.hasAuthorizationGeoExternaResources(matrix, env.getGeo());
	}



	/**
	 * Rich-client compass in XML; it mirrors getCompass with simpler platform rules, and zip
	 * leaves the icon URL prefix out.
	 */
	@GET
	@Path("/compassrich")
	@Produces({"application/xml"})
	public Response getCompassRich(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("envid") String envid, @DefaultValue("") @QueryParam("objid") String objid,
	        @DefaultValue("") @QueryParam("objtype") String objtype, @DefaultValue("") @QueryParam("contextid") String contextidargin, @DefaultValue("") @QueryParam("webonly") String webonlyargin,
	        @DefaultValue("") @QueryParam("os") String os, @DefaultValue("") @QueryParam("processes") String processes, @DefaultValue("") @QueryParam("id") String locid,
	        @QueryParam("zip") boolean zip)
	        throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-compassrich");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		// The context is shut down in the finally of the try that starts below.
		matrix.db.Context ctx = getAuthenticatedContext(req, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");
		boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
		// Passed as isRequestRoleEnabled, so the rich compass never builds not-granted role
		// entries.
		boolean isMotorizedPayment = false;

		logger.info(RestUtil.dump(req, matrix));

		String launchInfos = "";
		String appConfig = "";
		// webonly is true for "true" in any case or for "1".
		boolean webonly = webonlyargin.equalsIgnoreCase("true") || webonlyargin.equals("1");
		try {

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person p = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(p);
			// get appSection affinity
			Affinity a = AffinityUtil.fetch(matrix, p);
			JsonObject jsonSectionState = getJSONSectionState(a);
			pcs.lap("user");

			CompassRich out = new CompassRich();
			// An unchanged compass id returns only the id.
			if (!PersonServices.compassChanged(matrix, a, locid)) {
				logger.debug("Compass id is {}", locid);
				out.setId(locid);
				logger.debug("Compass ID has not changed for user {}", p);
				return RestResponse.success(out, req, pcs, RestUtil.noCache()).build();
			}
			logger.debug("Compass ID has changed for user {}", p);

			pcs.lap("changed");

			CompassServices ls = new CompassServices();
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices eservices = null;
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = null;

			// Same role and license maps as getCompass; platformsByRole is extended below with
			// custom apps and roles.
			CompassServices.XCompany lXcomp = ls.getXCompPlatform(matrix, p);
			Map<String, Set<String>> platformsByRole = lXcomp.getPlatformsByRole();
			Map<String, Boolean> rolesLicensed = lXcomp.getLiscensedPlatforms();
			pcs.lap("getXCompPlatform");

			logger.trace("YGD1 platformsByRole - init : {}", platformsByRole);
			logger.trace("YGD1 rolesLicensed : {}", rolesLicensed);

			AppsServices as = new AppsServices(req, matrix);
			pcs.lap("appsServices");
			boolean isInternalOrVPC = EnvPropertyUtil.isVPC(matrix);
			boolean isOnPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());

			String contextid = "";
			// The Swym context moves the object id into contextid and clears objid; otherwise an
			// object needs on-premises mode or an envid.
			if (!objid.isEmpty()) {
				if (contextidargin.equalsIgnoreCase("Swym")) {
					contextid = objid;
					objid = "";
				} else if (isOnPremise || !envid.isEmpty()) {
					contextid = "";
				} else {
					logger.error("compassrich called with envid NULL while object id is {}", objid);
					return RestResponse.abortSevere(matrix, nls);
				}

			}
			pcs.lap("object");

			String ifwe = as.getIfweURL();
			String iconurl = as.getMyappsIconURL();

			pcs.lap("urls");

			// get favorite apps
			String fav = a.getAffinity("favorite_apps");
			// Favorites are sent comma separated, with "" when unset.
			if (fav != null) {
				out.setFavorite(fav.replaceAll(";", ","));
			} else
				out.setFavorite("");
			pcs.lap("favorite");

			String preferredInstall = a.getAffinity("preferred_Install");

			pcs.lap("preferred-install");

			// Fewer attributes than getCompass; only activity, admin flag, type, public flag and
			// geo are needed here.
			List<String> selCarolTypes = new ArrayList<String>();
			selCarolTypes.add("CEnv User Role");
			selCarolTypes.add("CEnv User State");

			List<String> selCarolPF = new ArrayList<String>();
			selCarolPF.add("Environment Name");
			selCarolPF.add("Environment Type");
			selCarolPF.add("Environment Public");
			selCarolPF.add("Environment Geo");

			List<HasMembers> members = PersonUtil.getHasMembersRelations(matrix, p, selCarolTypes, selCarolPF);
			pcs.lap("has-members-relations");

			Set<String> listEnv = new HashSet<String>();
			for (HasMembers m : members) {
				listEnv.add(m.getComputingEnvironment().getName());
			}
			AvailabilityEnvironments availabilities = AvailabilityServices.availabilityDSLS(matrix, listEnv);
			pcs.lap("availability-dsls");

			Map<String, ComputingEnvironment> nonExpiredEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredAdminEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredPlatformEnv = new HashMap<String, ComputingEnvironment>();
			Map<String, ComputingEnvironment> nonExpiredNonPlatformEnv = new HashMap<String, ComputingEnvironment>();

			// Only activity is checked, not the granted flag as in getCompass.
			for (HasMembers m : members) {
				if (!m.isActive())
					continue;

				// this code prevents being "logged in" to an expired Platform
                           if (m.getComputingEnvironment().isPlatform()){
                                   // we do now check the platform license for main license
                                   boolean expired = true;
                                   // Expiry uses platformLicenseSet, a different set from the one
                                   // getCompass uses.
                                   for (Map.Entry<License, Availability> pElem : availabilities.get(m.getComputingEnvironment().getName()).get().entrySet()){
                                           License lic = pElem.getKey();
                                           if ( ProductUtil.platformLicenseSet().contains(lic.getTrigram()) && pElem.getValue().getTotal() > 0 ){
                                                   expired = false;
                                                   break;
                                           }
                                   }
                                   if (expired) {
                                           logger.info("Could not find any main license for platform {}, consider platform as expired",m.getComputingEnvironment());
                                           continue;
                                   }
                           }

				if (m.isAdmin()) {
					nonExpiredAdminEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				}
				nonExpiredEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				if (m.getComputingEnvironment().isPlatform()) {
					nonExpiredPlatformEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				} else {
					nonExpiredNonPlatformEnv.put(m.getComputingEnvironment().getName(), m.getComputingEnvironment());
				}
			}
			pcs.lap("expired-environments");

			// Differs from getCompass by its third argument, true here.
			List<Application> applications = AppsServices.getFilteredApplicationsCached(matrix, isOnPremise, true, ifwe, os, !nonExpiredAdminEnv.isEmpty());
			pcs.lap("applications");
			// VPC server appends NETFEOP_AP and X3DGRAF_AP application to the list after applying the filter from cache.
			if (isInternalOrVPC) {
				// VPC adds NETFEOP_AP and X3DGRAF_AP without changing their quadrant.
				Application nata = new Application("NETFEOP_AP");
				matrix.fetch(nata);
				applications.add(nata);

				Application x3dgra = new Application("X3DGRAF_AP");
				matrix.fetch(x3dgra);
				applications.add(x3dgra);
			}
			Map<String, Application> mapApps = ApplicationUtil.toMap(applications);

			// A local PackagingServices shadows the field; prerequisite() here is not limited to
			// granted platforms.
			PackagingServices packagingServices = new PackagingServices();
			Map<Product, Product> prerequisite = packagingServices.prerequisite();
			ProductServices.hydrateNLSTitles(prerequisite.values(), req.getLocale());
			pcs.lap("prerequesite");

			UserApplications ua;
			// On premises the processes filter applies; on cloud the role maps are passed instead.
			if (isOnPremise) {
				ua = PersonUtil.getApplications(matrix, p.getName(), nonExpiredEnv.keySet(), Util.csvToSet(processes), prerequisite);
			} else {
				ua = PersonUtil.getApplications(matrix, p.getName(), nonExpiredEnv.keySet(), null, prerequisite, platformsByRole, rolesLicensed);
			}
			pcs.lap("user-applications");

			// For custom apps, they are not part of the product BOM
			// they as associated to custom role through role apps attribute
			// plus custom app can be given to a platform environment directly
			for (Map.Entry<String, ComputingEnvironment> entrySet : nonExpiredPlatformEnv.entrySet()) {
				// Public custom apps of each platform are granted under CUSTOM_APP_PUBLIC and
				// registered in platformsByRole, as in getCompass.
				ComputingEnvironment cenv = entrySet.getValue();

				List<String> selCarolApps = new ArrayList<String>();
				selCarolApps.add("App Brand");
				selCarolApps.add("App Config");
				selCarolApps.add("App Deployment");
				selCarolApps.add("App Display Name");
				selCarolApps.add("App Exe");
				selCarolApps.add("App Error");
				selCarolApps.add("App Icon");
				selCarolApps.add("App Installation");
				selCarolApps.add("App Launcher");
				selCarolApps.add("App Name");
				selCarolApps.add("App Supported OS");
				selCarolApps.add("App Quadrant");
				selCarolApps.add("App Section");
				selCarolApps.add("App Service");
				selCarolApps.add("App Source");
				selCarolApps.add("App State");
				selCarolApps.add("App Tags");
				selCarolApps.add("App Type");
				selCarolApps.add("App URL");
				selCarolApps.add("App Workbench");
				List<AuthorizedAppOn> aao = ComputingEnvironmentUtil.getPublicActiveCustomApps(matrix, cenv, selCarolApps);
				for (AuthorizedAppOn a2 : aao) {
					ua.add(a2.getApplication().getName(), cenv.getName(), "CUSTOM_APP_PUBLIC");
					if (!platformsByRole.containsKey(a2.getApplication().getName())) {
						platformsByRole.put(a2.getApplication().getName(), new HashSet<String>());
					}
					platformsByRole.get(a2.getApplication().getName()).add(cenv.getName());
				}
			}
			pcs.lap("custom-apps");
			// Map to keeps track of the role/apps relationships per environment
			Map<String, Map<String, Role>> roleAppByCenv = new HashMap<String, Map<String, Role>>();

			// Role apps of each platform are registered in platformsByRole and kept per platform
			// for the pass below.
			for (ComputingEnvironment cenv : nonExpiredPlatformEnv.values()) {

				Map<String, Role> rolesMap = new HashMap<String, Role>();
				roleAppByCenv.put(cenv.getName(), rolesMap);
				List<String> selCarolRole = new ArrayList<String>();
				selCarolRole.add("Role Apps");
				selCarolRole.add("Role Description");
				selCarolRole.add("Role Display Name");
				selCarolRole.add("Role Icon");
				selCarolRole.add("Role Icon Disabled");
				selCarolRole.add("Role Name");

				// get role/apps relationship for the current environment
				List<AuthorizedRoleOn> roles = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(matrix, cenv, null, selCarolRole);

				for (AuthorizedRoleOn r : roles) {
					rolesMap.put(r.getRole().getName(), r.getRole());
					// Map role/apps to the application
					for (String ra : r.getRole().getRoleApps().split(",")) {
						if (!platformsByRole.containsKey(ra)) {
							platformsByRole.put(ra, new HashSet<String>());
						}
						// Add platform name to the set of platforms granting
						// that role application
						platformsByRole.get(ra).add(cenv.getName());
					}
				}
			}
			pcs.lap("custom-roles");
			logger.trace("YGD1 platformsByRole - apps : {}", platformsByRole);

			// extract environment name set from the application names/icons list
			Set<String> envSet = new HashSet<String>();

			// Services are fetched for every environment holding apps plus every platform.
			envSet.addAll(ua.getEnvironments());

			// add the attaching env names for custom roles that do not contains
			// apps and also the custom apps
			envSet.addAll(nonExpiredPlatformEnv.keySet());
			pcs.lap("extract");
			// fetch service
			Set<String> serviceSelect = new HashSet<String>();
			serviceSelect.add("Service CEnv");
			serviceSelect.add("Service Name");
			serviceSelect.add("Service URL");
			serviceSelect.add("Service Version");
			serviceSelect.add("Service Credentials");

			Set<Service> serviceSet = ServiceUtil.fetchServices(matrix, envSet, serviceSelect);

			Map<String, Service> mapService = ServiceUtil.toMap(serviceSet);

			logger.trace("Fetched services [{}]", Util.dump(mapService.keySet()));
			pcs.lap("services");
			Set<Application> lmaApps = new HashSet<Application>();

			Set<String> appSet = ua.getApplications();

			// Add the apps of the custom roles granted on each environment
			for (Map.Entry<String, HashSet<String>> ea : ua.getEnvironmentsProducts().entrySet()) {
				// Adds the apps of granted custom roles per environment; environments without
				// roles are skipped.
				String cenv = ea.getKey();

				HashSet<String> apps = ea.getValue();

				Map<String, Role> rolesMap = roleAppByCenv.get(cenv);
				// Skip environments without roles
				if (rolesMap == null || rolesMap.isEmpty())
					continue;

				for (String p1 : apps) {

					// Skip custom apps
					if (p1.equals("CUSTOM_APP_PUBLIC")) {
						continue;
					}
					// Unlike getCompass, the role is found through its prerequisite product, which
					// has to be a custom role.
					Product product = prerequisite.get(new Product(p1));
					// Found a product with a custom role
					if (ProductUtil.isCustomRole(product)) {
						Role r = rolesMap.get(product.getName());
						// split role apps
						Set<String> rolesSet = Util.csvToSet(r.getRoleApps());

						// Update the UserApplication instance with the new apps
						// linked to the current role
						for (String ra : rolesSet) {
							ua.add(ra, cenv, product.getName());
						}
					}
				}
			}

			Map<String, String> appNames = new HashMap<String, String>();

			List<Application> richApps = new ArrayList<Application>();
			// Only granted apps are processed for the rich list; LMA apps are gathered regardless.
			for (Application app : applications) {

				logger.debug("Applications from cache {}", app.getName());
				boolean isInApps = appSet.contains(app.getName());
				if (app.isCustom() && isInApps) {
					appNames.put(app.getName(), app.getAppName());
				}

				if (app.getSection().equalsIgnoreCase("lma")) {
					lmaApps.add(app);
				}
				if (isInApps) {
					richApps.add(app);
				}
			}

			pcs.lap("prepare");
			Collections.sort(richApps, new ApplicationComparator(req.getLocale()));
			pcs.lap("sort");

			HashSet<String> dlsRoleWithoutApp = new HashSet<String>();
			// roleApps is null here, and zip is passed as absoluteimagepath, so role icons lose
			// the context-root prefix.
			out.setRoles(getCompassRoleSection(matrix, nls, req.getLocale(), p, members, nonExpiredNonPlatformEnv.keySet(), nonExpiredPlatformEnv.keySet(), availabilities,
			                ua, applications, nonExpiredEnv, iconurl, a, isMotorizedPayment, dlsRoleWithoutApp, nonExpiredAdminEnv, prerequisite, roleAppByCenv, zip,
			                jsonSectionState, rolesLicensed, platformsByRole, null, as.getMyappsResourceURL()));
			logger.debug("Roles without apps are {}", dlsRoleWithoutApp);
			pcs.lap("process");
			// Process the filtered application list
			for (Application app : richApps) {
				// For node aggregata specific treatment
				boolean addApp = app.getAppType().equals(Application.Type.Aggregate);
				// Per-app launch values are reset so nothing carries over from the previous app.
				launchInfos = "";
				appConfig = "";
				String envInfos = "";
				String shortcutLaunchInfos = "";
				boolean appPresent = false;
				String apptype = "";
				CompassRichApp richApp = new CompassRichApp();
				richApp.setSwymIntegration(app.getSwymIntegration());
				// An explicit open command wins over the CompassConfig default.
				if (app.getOpenCommand() != null)
					richApp.setOpenCommand(app.getOpenCommand());
				else {
					String o = CompassConfig.getOpenCommand(app.getName());
					if (o != null)
						richApp.setOpenCommand(o);
				}

				if (!app.getAddin().isEmpty())
					richApp.getAddin().addAll(Util.csvToList(app.getAddin()));
				else {
					richApp.getAddin().addAll(CompassConfig.getAddin(app.getName()));
				}
				richApp.setId(app.getName());
				richApp.setQuadrant(getXSDQuadrant(app.getQuadrant()));
				richApp.setTitle(app.getDisplayName());

				String appTooltip = app.getAppName();
				// An empty tooltip falls back to the display name.
				if (appTooltip.isEmpty()) {
					appTooltip = app.getDisplayName();
				}
				richApp.setTooltip(appTooltip);

				// if zip, leave the icon url out
				richApp.setIcon(app.getIcon(zip ? "" : iconurl));

				// Brand is copied as it is.
				richApp.setBrand(app.getBrand());

				
				String section;
				
				if (app.getAppType().equals(Application.Type.Aggregate)) {
					// Aggregates go to the MYA section with an empty launch value.
					section = "MYA";
					Product product = new Product(app.getName());
					product = packagingServices.product(app.getName());
					if (product == null) {
						logger.error("Unable to retrieve aggregate product {}", app.getName());
						continue;
					}
					richApp.setSection(section);
					richApp.setLaunchInfos("");

					// Platforms are computed only when the user holds the aggregate somewhere.
					if (ua.getEnvironmentsByApplication(app.getName()) != null) {
						Set<String> listOfEnv = null;
						if (app.getTags().equalsIgnoreCase("admin")) {
							listOfEnv = nonExpiredAdminEnv.keySet();
						} else {
							listOfEnv = nonExpiredPlatformEnv.keySet();
						}

						if (isCloud) {
							listOfEnv = Util.intersect(platformsByRole.get(app.getName()), listOfEnv);
							logger.trace("YGD1 - 1 App : {} platformsByRolesize = {}", app.getName(), listOfEnv.size());
						}

						// Aggregates are shown as widgets.
						richApp.setType(Application.Type.Widget.name());

						// check if aggregata associated with spinoff offers or with widget
						List<Application> webItems = new ArrayList<Application>();
						List<Application> nativeItems = new ArrayList<Application>();
						List<Application> widgetItems = new ArrayList<Application>();
						for (String appProd : product.getDerivative()) {
							if (mapApps.containsKey(appProd)) {
								Application derivativeApp = mapApps.get(appProd);
								if (derivativeApp.getAppType().equals(Application.Type.Native) && !derivativeApp.getQuadrant().equals(Application.Quadrant.Search))
									nativeItems.add(derivativeApp);
								if (derivativeApp.getAppType().equals(Application.Type.Web) && !derivativeApp.getQuadrant().equals(Application.Quadrant.Search))
									webItems.add(derivativeApp);
								if (derivativeApp.getAppType().equals(Application.Type.Widget) && !derivativeApp.getQuadrant().equals(Application.Quadrant.Search))
									widgetItems.add(derivativeApp);
							}
						}

						boolean addApp1 = true;

						// Only widget-only aggregates get platforms here; the first platform
						// computes the standalone URL and the addApp value reused for all later
						// platforms.
						if (nativeItems.size() == 0 && webItems.size() == 0) {
							boolean first = true;

							for (String cenv : listOfEnv) {
								if (first) {
									// first call to compute standalone url.
									Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);
									Map<String, Object> m = getWidgetLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, contextidargin, surl, isInternalOrVPC);
									addApp1 = (Boolean) m.get("addApp");
									addApp = addApp || addApp1;
									if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty())
										richApp.setLaunchInfos((String) m.get("appStandalone"));
									first = false;
								}

								CompassRichAppPlatform platform = new CompassRichAppPlatform();
								boolean public_platform = cenv.equals("OnPremise");
								ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);
								if (hidePublicPlatform(env, app))
									continue;

								platform.setId(cenv);
								if (env != null) {
									platform.setName(env.getDisplayName());
								}
								if (!public_platform && env != null) {
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (!preferredPlatform.isEmpty() && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
									}
								}
								// Platforms are listed when role-granted and the first launch
								// result allowed the app.
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
									richApp.getPlatforms().add(platform);
								}
							}
						}
					}

				} else if (((section = app.getSection()).equals("MyApps") || section.isEmpty())
				    && (app.getQuadrant().equals(Application.Quadrant.East) || app.getQuadrant().equals(Application.Quadrant.North) || app.getQuadrant().equals(Application.Quadrant.South)
				                    || app.getQuadrant().equals(Application.Quadrant.West) || app.getQuadrant().equals(Application.Quadrant.Play))) {
					// MyApps or unsectioned apps in the five main quadrants; all others are
					// skipped at the end.
					richApp.setType(app.getAppType().getType());
					section = "MYA";
					richApp.setSection(section);
					// Static and IFWE apps use getLaunchInfos with no tenant, so URLs come from
					// the IFWE URL.
					if (app.getState().equalsIgnoreCase("Static") || app.getService().equals(Application.Service.IFWE)) {

						// Widgets prefer the standalone URL; other types use launchInfos when
						// non-empty.
						Map<String, Object> m = getLaunchInfos(logger, as, app);
						addApp = addApp || (Boolean) m.get("addApp");
						if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty() && app.getAppType().equals(Application.Type.Widget))
							richApp.setLaunchInfos((String) m.get("appStandalone"));
						else
						if (!((String) m.get("launchInfos")).isEmpty())
							richApp.setLaunchInfos((String) m.get("launchInfos"));
						if (!((String) m.get("appConfig")).isEmpty())
							richApp.setConfig((String) m.get("appConfig"));
						logger.trace("YGD1 - XX App : {}", app.getName());

					} else if (app.getAppType().equals(Application.Type.Web)) {

						// Apps the user does not hold in any environment are skipped.
						Set<String> listOfEnv = ua.getEnvironmentsByApplication(app.getName());

						if (listOfEnv == null) {
							continue;
						}

						Set<String> listOfEnv2 = new HashSet<String>();
						for (String cenv : listOfEnv) {
							// "OnPremise" is kept; hidden, unknown or non-platform environments
							// are dropped.
							if (cenv.equals("OnPremise")) {
								listOfEnv2.add(cenv);
								continue;
							}
							ComputingEnvironment env = nonExpiredEnv.get(cenv);
							// Skip hidden platforms
							if (hidePublicPlatform(env, app))
								continue;
							if (env != null) {
								// Skip non platfom
								if (!env.isPlatform())
									continue;
								listOfEnv2.add(cenv);
							}
						}

						if (isCloud) {
							listOfEnv2 = Util.intersect(platformsByRole.get(app.getName()), listOfEnv2);
							logger.trace("YGD1 - 2 App : {} platformsByRolesize = {}", app.getName(), listOfEnv2.size());
						}

						// One environment breaks after the first pass without listing it and marks
						// the app present, so it inherits that pass's values.
						boolean public_platform = listOfEnv2.size() == 1 ? true : false;

						for (String cenv : listOfEnv2) {

							CompassRichAppPlatform platform = new CompassRichAppPlatform();
							boolean public_platform2 = cenv.equals("OnPremise");
							ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);

							if (hidePublicPlatform(env, app))
								continue;

							platform.setId(cenv);
							if (env != null) {
								platform.setName(env.getDisplayName());
							}
							Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);

							// The widget flag is false, so CollaborativePlatform apps keep their
							// web login URL.
							Map<String, Object> m = getWebAppLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, false, contextidargin, surl);

							boolean addApp1 = (Boolean) m.get("addApp");
							addApp = addApp || addApp1;
							if (!public_platform2 && env != null) {
								String preferredPlatform = a.getAffinity(app.getName());
								platform.setPreferred(false);
								if (preferredPlatform != null && preferredPlatform.equals(env.getName())) {
									platform.setPreferred(true);
									launchInfos = (String) m.get("appURL");
									richApp.setLaunchInfos(launchInfos);
								}
							}
							// The last platform's URL is what the app inherits when present.
							launchInfos = (String) m.get("appURL");
							platform.setLaunchInfos(launchInfos);
							if (public_platform) {
								break;
							}
							if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
								richApp.getPlatforms().add(platform);
							}
						}
						appPresent = public_platform || richApp.getPlatforms().size() == 1;

					} else if (app.getAppType().equals(Application.Type.Widget)) {

						// retrieve environment containing the app
						if (!ifwe.isEmpty()) {
							// Widgets are processed only with an IFWE URL; otherwise addApp stays
							// false and the app is omitted.
							Set<String> listOfEnv = ua.getEnvironmentsByApplication(app.getName());
							Set<String> listOfEnv2 = null;

							if (listOfEnv == null) {
								continue;
							}

							if (app.getTags().equalsIgnoreCase("admin")) {
								listOfEnv2 = nonExpiredAdminEnv.keySet();
							} else {
								listOfEnv2 = nonExpiredPlatformEnv.keySet();
							}

							if (isCloud) {
								listOfEnv2 = Util.intersect(platformsByRole.get(app.getName()), listOfEnv2);
								logger.trace("YGD1 - 3 App : {} platformsByRolesize = {}", app.getName(), listOfEnv2.size());
							}
							boolean public_platform = listOfEnv2.size() == 1 ? true : false;

							for (String cenv : listOfEnv2) {

								CompassRichAppPlatform platform = new CompassRichAppPlatform();
								boolean public_platform2 = cenv.equals("OnPremise");
								ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);

								// Skip hidden platforms
								if (hidePublicPlatform(env, app))
									continue;

								platform.setId(cenv);
								if (env != null) {
									platform.setName(env.getDisplayName());
								}

								Map<String, String> surl = ls.getServiceURL(matrix, cenv, isCloud);

								// Widget launch data per platform, with the VPC flag as
								// netVibesCheck.
								Map<String, Object> m = getWidgetLaunchInfos(logger, as, app, cenv, mapService, contextid, a, objid, contextidargin, surl, isInternalOrVPC);
								if (!public_platform2 && env != null) {
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (!preferredPlatform.isEmpty() && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
										launchInfos = (String) m.get("appURL");
										richApp.setLaunchInfos(launchInfos);

										if (null != m.get("appConfig") && !((String) m.get("appConfig")).isEmpty()) {
											appConfig = (String) m.get("appConfig");
											richApp.setConfig(appConfig);
										}
									}
								}
								boolean addApp1 = (Boolean) m.get("addApp");
								addApp = addApp || addApp1;

								launchInfos = (String) m.get("appURL");
								platform.setLaunchInfos(launchInfos);

								// The platform prefers the standalone URL when there is one.
								if (null != m.get("appStandalone") && !((String) m.get("appStandalone")).isEmpty()) {
									launchInfos = (String) m.get("appStandalone");
									platform.setLaunchInfos(launchInfos);
								}
								// The app-level value finally carried is the standalone URL.
								launchInfos = (String) m.get("appStandalone");

								if (null != m.get("appConfig") && !((String) m.get("appConfig")).isEmpty()) {
									appConfig = (String) m.get("appConfig");
								}
								if (public_platform) {
									break;
								}
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(cenv) && addApp1) {
									richApp.getPlatforms().add(platform);
								}
							}

							appPresent = public_platform || richApp.getPlatforms().size() == 1;
						}
					} else if (app.getAppType().equals(Application.Type.Native)) {
						// Native apps are dropped entirely in webonly mode.
						if (!webonly) {
							richApp.setInstall(preferredInstall);
							richApp.setExeName(app.getExe());
							richApp.setWorkbench(app.getWorkbench());
							if (!isOnPremise) {
								Set<String> listOfEnv = new HashSet<String>();
								for (Map.Entry<String, ComputingEnvironment> e1 : nonExpiredPlatformEnv.entrySet()) {
									listOfEnv.add(e1.getValue().getName());
								}

								if (isCloud) {
									listOfEnv = Util.intersect(platformsByRole.get(app.getName()), listOfEnv);
									logger.trace("YGD1 - 4 App : {} platformsByRolesize = {}", app.getName(), listOfEnv.size());
								}

								// Single-platform status counts all non-expired platforms, not the
								// filtered list.
								boolean public_platform = nonExpiredPlatformEnv.size() == 1 ? true : false;

								for (String cenv : listOfEnv) {
									ComputingEnvironment env = nonExpiredPlatformEnv.get(cenv);
									if (hidePublicPlatform(env, app))
										continue;
									CompassRichAppPlatform platform = new CompassRichAppPlatform();

									platform.setId(env.getName());
									platform.setName(env.getDisplayName());

									// No remote session is computed in the rich compass.
									Map<String, Object> m = getNativeAppLaunchInfos(logger, matrix, as, app, null, os, objid, a, env, mapService, false, contextidargin, p, null);

									boolean addApp1 = (Boolean) m.get("addApp");
									addApp = addApp || addApp1;
									String preferredPlatform = a.getAffinity(app.getName());
									platform.setPreferred(false);
									if (preferredPlatform != null && preferredPlatform.equals(env.getName())) {
										platform.setPreferred(true);
										launchInfos = (String) m.get("launchInfos");
										richApp.setLaunchInfos(launchInfos);
										richApp.setEnvInfos((String) m.get("envInfos"));
										richApp.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));
									}

									launchInfos = (String) m.get("launchInfos");
									platform.setLaunchInfos(launchInfos);
									envInfos = (String) m.get("envInfos");
									platform.setEnvInfos(envInfos);
									shortcutLaunchInfos = (String) m.get("shortcutLaunchInfos");
									platform.setShortcutLaunchInfos(shortcutLaunchInfos);
									// only one platform: add it and stop
									if (public_platform) {
										richApp.getPlatforms().add(platform);
										break;
									}
									// add the platform when it grants the app
									if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env.getName()) && addApp1) {
										richApp.getPlatforms().add(platform);
									}
								}

								appPresent = public_platform || richApp.getPlatforms().size() == 1;
							} else {
								// On premises one "OnPremise" platform is built from an unnamed
								// environment.
								Map<String, Object> m = getNativeAppLaunchInfos(logger, matrix, as, app, null, os, objid, a, new ComputingEnvironment(""), mapService, false, contextidargin, p, null);

								richApp.setLaunchInfos((String) m.get("launchInfos"));
								richApp.setEnvInfos((String) m.get("envInfos"));

								richApp.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));
								boolean addApp1 = (Boolean) m.get("addApp");
								addApp = addApp || addApp1;

								CompassRichAppPlatform platform = new CompassRichAppPlatform();

								platform.setId("OnPremise");
								platform.setName("OnPremise");
								platform.setLaunchInfos((String) m.get("launchInfos"));
								platform.setEnvInfos((String) m.get("envInfos"));

								platform.setShortcutLaunchInfos((String) m.get("shortcutLaunchInfos"));

								richApp.getPlatforms().add(platform);
							}
						} else {
							// Native apps under webonly are skipped.
							addApp = false;
							continue;
						}
					} else {
						addApp = false;
						continue;
					}
				} else {
					addApp = false;
					continue;
				}
				// A present app copies the last non-empty launch values to its top level.
				if (appPresent == true) {
					if (apptype != null && !apptype.isEmpty())
						richApp.setType(apptype);

					if (appConfig != null && !appConfig.isEmpty())
						richApp.setConfig(appConfig);
					if (launchInfos != null && !launchInfos.isEmpty())
						richApp.setLaunchInfos(launchInfos);

					if (envInfos != null && !envInfos.isEmpty())
						richApp.setEnvInfos(envInfos);
					if (shortcutLaunchInfos != null && !shortcutLaunchInfos.isEmpty())
						richApp.setShortcutLaunchInfos(shortcutLaunchInfos);
				}
				// The app is emitted only when some launch computation allowed it.
				if (addApp == true)
					out.getApp().add(richApp);

			}
			pcs.lap("processDone");
			// lma apps: every app except those with quadrant None is listed,
			// it only gets a launch url when the user is authorized

			ComputingEnvironment anyPublic = null;
			logger.trace("[COMPASS RICH] : granted platforms {}", nonExpiredPlatformEnv.keySet());

			// A single platform is used for the LMA and services authorization check.
			if (nonExpiredPlatformEnv.size() == 1) {
				anyPublic = nonExpiredPlatformEnv.values().iterator().next();
				logger.trace("[COMPASS RICH] : only platform {}, only Platform geo {}", anyPublic.getName(), anyPublic.getGeo());

			}

			for (Application app : lmaApps) {
				if (app.getQuadrant() == Application.Quadrant.None)
					continue;
				CompassRichApp richApp = new CompassRichApp();
				// Without zip the icon URL is prepended and also passed to getIcon; with zip only
				// getIcon's result is used.
				richApp.setIcon((zip ? "" : iconurl) + app.getIcon(iconurl));
				richApp.setId(app.getName());
				String lmalaunch = "";
				// The launch URL is filled only for authorized users; the entry is listed either
				// way.
				if (isAutorized(matrix, anyPublic)) {
					lmalaunch = app.getUrl();
				}
				richApp.setLaunchInfos(lmalaunch);
				richApp.setTitle("");
				richApp.setType(app.getAppType().name());
				richApp.setQuadrant(getXSDQuadrant(app.getQuadrant()));
				richApp.setSection("LMA");
				out.getApp().add(richApp);
			}
			pcs.lap("lma");
			// Add eservice field
			if (isAutorized(matrix, anyPublic)) {

				if (isCloud) {
					// anyPublic is replaced by the latest public platform to pick the services
					// tenant.
					anyPublic = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(matrix);
					if (anyPublic != null) {
						services = getCompassServicesCached(matrix, jsonSectionState, nls, iconurl, ifwe, anyPublic.getName(), true);
						if (services != null) {
							out.setServices(services);
						}
						// The user name is passed as the allowed domain for e-services.
						eservices = getCompassEServices(matrix, jsonSectionState, nls, iconurl, ifwe, anyPublic.getName(), p.getName());
						if (eservices != null) {
							out.setEservices(eservices);
						}
					}
				} else {
					services = getCompassServicesCached(matrix, jsonSectionState, nls, iconurl, ifwe, "OnPremisePublic", false);
					if (services != null) {
						out.setServices(services);
					}
				}
			}
			CompassWrapper wrapperRole = new CompassWrapper();
			wrapperRole.setTitle(nls.getMessage("compass.wrapper.roles"));
			wrapperRole.setClosed(isSectionClosed(jsonSectionState, "wrapperRole", false));
			out.setWrapperRole(wrapperRole);

			CompassWrapper wrapperMP = new CompassWrapper();
			wrapperMP.setTitle(nls.getMessage("compass.wrapper.mp"));
			wrapperMP.setClosed(isSectionClosed(jsonSectionState, "wrapperMP", false));
			out.setWrapperMP(wrapperMP);
			// The new compass id lets the next call take the unchanged shortcut.
			String id = PersonServices.getCompassID(matrix, a);
			logger.debug("Compass id is {}", id);

			out.setId(id);

			matrix.commit();
			pcs.lap("commit").log();

			return RestResponse.success(out, req, pcs, RestUtil.noCache()).build();
		} catch (Exception x) {
			logger.error("Exception in /apps/compassrich", x);
			// Failures roll back and clear the affinity cache.
			matrix.abortIfActive();
			AffinityUtil.clearCache();
			return RestResponse.abortSevere(matrix, nls);
		} finally {
			// unregister the context
			ctx.shutdown();
		}
	}



	@GET
	@Path("/licenses")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getCompassLicenses(
		@Context HttpServletRequest request,
		@DefaultValue("") @QueryParam("os") String os
	) throws MatrixException, IOException {
		PCS pcs = new PCS("get-apps-licenses");
		NLSCatalog catalogs = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// The context is shut down in the finally.
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));
		try {
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			pcs.lap("user");
			CompassLicenses licenses = new CompassLicenses();
			// The cloud flag is the inverse of on premises.
			licenses.setCloud(!EnvPropertyUtil.isOnPremisse(matrix.getContext()));
			// Envs
			Map<String, ComputingEnvironment> allEnvs = ComputingEnvironmentUtil.fetchGrantedEnvironments(matrix, user);
			// WU and platform environments are handled separately below.
			Map<String, ComputingEnvironment> wuEnvs = ComputingEnvironmentUtil.filter(allEnvs, ComputingEnvironment.Type.WU);
			Map<String, ComputingEnvironment> waEnvs = ComputingEnvironmentUtil.filter(allEnvs, ComputingEnvironment.Type.Platform);
			pcs.lap("environments");
			// Installation paths come from platforms; os must equal "linux" exactly to use the
			// Linux folder.
			for (ComputingEnvironment e : waEnvs.values()) {
				if (os.equals("linux")) {
					if (!e.getFolderLinux().isEmpty()) {
						licenses.getInstallationPaths().add(e.getFolderLinux());
					}
				} else {
					if (!e.getFolder().isEmpty()) {
						licenses.getInstallationPaths().add(e.getFolder());
					}
				}
			}
			// Apps
			UserApplications wuApps = PersonServices.getApplications(matrix, user.getName(), wuEnvs.keySet());
			pcs.lap("applications_wu");
			// Apps held on platform environments.
			UserApplications waApps = PersonServices.getApplications(matrix, user.getName(), waEnvs.keySet());
			pcs.lap("applications_wa");
			// Licences databases
			Map<Product, Product> prerequsites = this.packagingServices.prerequisite();
			// Prerequisites come from the field instance, unfiltered.
			pcs.lap("ProductUtil.fetchCached");
			// All apps, used to resolve app names.
			List<Application> allApps = ApplicationUtil.fetchAllCached(matrix);
			Map<String, Application> allAppMap = ApplicationUtil.toMap(allApps);
			pcs.lap("applications_all");
			// inventionsApps groups apps by installation key; allAppsTitleMap indexes only apps
			// that have one.
			Map<String, List<Application>> inventionsApps = new HashMap<>();
			Map<String, Application> allAppsTitleMap = new HashMap<>();
			for (Application app : allApps) {
				if (!app.getInstallation().isEmpty()) {
					List<Application> installationApps = inventionsApps.get(app.getInstallation());
					if (installationApps == null) {
						installationApps = new ArrayList<>();
					}
					installationApps.add(app);
					inventionsApps.put(app.getInstallation(), installationApps);
					allAppsTitleMap.put(app.getName(), app);
				}
			}
			pcs.lap("applications_infos");
			// WU licenses
			for (String installPath : wuApps.getEnvironments()) {
				// Each WU environment first groups its installed apps with installation keys by
				// key; every group becomes a license titled from the product of the same name, or
				// "".
				MultiMap<String, String> licencesApps = wuApps.getProductsApplications(installPath);
				CompassLicensesEnv licencesEnv = new CompassLicensesEnv();
				licencesEnv.setId(installPath);
				boolean atLeastOne = false;
				Set<String> installedProduct = wuApps.getApplicationsByEnvironment(installPath);
				Set<String> invKeys = allAppsTitleMap.keySet();
				Map<String, Set<String>> productsMapApps = new HashMap<>();
				for (String app : installedProduct) {
					if (invKeys.contains(app)) {// is an invention app
						if (productsMapApps.keySet().contains(allAppsTitleMap.get(app).getInstallation())) {
							Set<String> appsSet = productsMapApps.get(allAppsTitleMap.get(app).getInstallation());
							appsSet.add(app);
						} else {
							Set<String> appsSet = new HashSet<>();
							appsSet.add(app);
							productsMapApps.put(allAppsTitleMap.get(app).getInstallation(), appsSet);
						}
						atLeastOne = true;
					}
				}
				// One license entry per installation key.
				for (String installation : productsMapApps.keySet()) {
					CompassLicensesEntry licence = new CompassLicensesEntry();
					licence.setId(installation);
					if (prerequsites.containsKey(new Product(installation))) {
						Product product = prerequsites.get(new Product(installation)); 
						licence.setTitle(product.getTitle());
					} else {
						licence.setTitle("");
					}
					for (String appInstalled : productsMapApps.get(installation)) {
						// Apps are listed by their app name attribute.
						licence.getApps().add(allAppMap.get(appInstalled).getAppName());
					}
					licencesEnv.getLicenses().add(licence);
				}
				Set<String> igProducts = new HashSet<>();
				// A product gets a full entry when at least one of its apps is a known app that is
				// not itself an installation key; otherwise it goes to igProducts and is later
				// listed bare.
				for (Map.Entry<String, HashSet<String>> productEntry : licencesApps.entrySet()) {
					String key = productEntry.getKey();
					boolean found = true;
					Set<String> apps = productEntry.getValue();
					for (String app : apps) {
						if (!inventionsApps.keySet().contains(app)) {
							if (allAppMap.containsKey(app)) {
								found = false;
							}
						}
					}
					if (found == false) {
						atLeastOne = true;
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(key);
						if (prerequsites.containsKey(new Product(key))) {
							Product product = prerequsites.get(new Product(key)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String app : apps) {
							if (allAppMap.containsKey(app)) {
								licence.getApps().add(allAppMap.get(app).getAppName());
							}
						}
						licencesEnv.getLicenses().add(licence);
					} else {
						logger.debug("Product" + key);
						igProducts.add(key);
					}
					// RGA needs additional App_X3DRGAC_AP
					if (key.equals("RGA")) {
						// RGA adds an entry keyed by the remote app's installation, listing RGA's
						// apps plus the remote app.
						atLeastOne = true;
						Application rgacApp = new Application("X3DRGAC_AP"); // App_X3DRGAC_AP
						matrix.fetch(rgacApp);
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(rgacApp.getInstallation());
						if (prerequsites.containsKey(new Product(key))) {
							Product product = prerequsites.get(new Product(key)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String app : apps) {
							if (allAppMap.containsKey(app)) {
								licence.getApps().add(allAppMap.get(app).getAppName());
							}
						}
						licence.getApps().add(rgacApp.getAppName());
						licencesEnv.getLicenses().add(licence);
					}
				}
				// Ignored products are still listed, with an empty title.
				for (String installation : igProducts) {
					atLeastOne = true;
					CompassLicensesEntry licence2 = new CompassLicensesEntry();
					licence2.setId(installation);
					licence2.setTitle("");
					licencesEnv.getLicenses().add(licence2);
				}
				// Environments without any entry are omitted.
				if (atLeastOne) {
					licenses.getEnv().add(licencesEnv);
				}
			}
			pcs.lap("wu");
			// WA licenses
			for (String installPath : waApps.getEnvironments()) {
				// Platform environments list only installation-key groups.
				CompassLicensesEnv licencesEnv = new CompassLicensesEnv();
				licencesEnv.setId(installPath);
				Set<String> installedProduct = waApps.getApplicationsByEnvironment(installPath);
				Set<String> invKeys = allAppsTitleMap.keySet();
				Map<String, Set<String>> productsMapApps = new HashMap<>();
				boolean atLeastOne = false;
				for (String app : installedProduct) {
					if (invKeys.contains(app)) {// is an invention app
						if (productsMapApps.keySet().contains(allAppsTitleMap.get(app).getInstallation())) {
							Set<String> appsSet = productsMapApps.get(allAppsTitleMap.get(app).getInstallation());
							appsSet.add(app);
						} else {
							Set<String> appsSet = new HashSet<>();
							appsSet.add(app);
							productsMapApps.put(allAppsTitleMap.get(app).getInstallation(), appsSet);
						}
						atLeastOne = true;
					}
				}
				// When there is any group, the environment is added along with two fixed entries,
				// OW5_RP and WXX_RP.
				if (atLeastOne) {
					for (String installation : productsMapApps.keySet()) {
						CompassLicensesEntry licence = new CompassLicensesEntry();
						licence.setId(installation);
						if (prerequsites.containsKey(new Product(installation))) {
							Product product = prerequsites.get(new Product(installation)); 
							licence.setTitle(product.getTitle());
						} else {
							licence.setTitle("");
						}
						for (String appInstalled : productsMapApps.get(installation)) {
							licence.getApps().add(allAppMap.get(appInstalled).getAppName());
						}
						licencesEnv.getLicenses().add(licence);
					}
					licenses.getEnv().add(licencesEnv);
					CompassLicensesEntry licence = new CompassLicensesEntry();
					licence.setId("OW5_RP");
					licence.setTitle("");
					licencesEnv.getLicenses().add(licence);
					CompassLicensesEntry licence2 = new CompassLicensesEntry();
					licence2.setId("WXX_RP");
					licence2.setTitle("");
					licencesEnv.getLicenses().add(licence2);
				}
			}
			pcs.lap("wa");
			// About
			Map<String, String> flagfile = PODUtil.about();
			for (Map.Entry<String, String> entry : flagfile.entrySet()) {
				CompassLicensesAbout about = new CompassLicensesAbout();
				about.setKey(entry.getKey());
				about.setValue(entry.getValue());
				licenses.getAbout().add(about);
			}
			pcs.lap("file");
			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(licenses, request, pcs, RestUtil.noCache()).build();
		} catch (Exception e) {
			// Any exception ends in abortSevere; the context is still shut down.
			logger.error("Exception in GET /apps/licenses", e);
			return RestResponse.abortSevere(matrix, catalogs);
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Cache accessor: returns the cached services of the tenant, computing and caching them when missing.
	 */
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassServicesCached(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, boolean publicServices) throws MatrixException, MQLException {
		PCS pcs = new PCS("services-cached");
		// The cache key is "<tenant>-public-services"; publicServices and meta are not part of it,
		// so the first computed result, including its closed state, is reused for that tenant.
		String id = tenant + "-" + "public-services";
		pcs.lap("id");
		pcs.comment(id);
		// Cache.spread lookup with the current matrix.
		com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = (com.lanvebex.i3dx.rest.appsmngttypes.CompassServices) Cache.spread.get(id, matrix);
		pcs.lap("get-cached");
		// getCompassServices returns null when the list is empty; that null is returned as is
		// and is not cached.
		if (services == null) {
			services = getCompassServices(matrix, meta, catalogs, imagePrefix, reqSpecials, tenant, publicServices);
			pcs.lap("compute");
			if (services == null) {
				pcs.lap("done").log();
				return null;
			}
			Cache.spread.put(id, services);
			pcs.lap("put-cache");
		}
		pcs.lap("done").log();
		// The title is set on every return from the caller's catalog, changing the cached object.
		services.setTitle(catalogs.getMessage("compass.services.title"));
		return services;
	}

	/**
	 * Loader: list the available services
	 * 
	 * @param matrix - DB context
	 * @param meta   - metadata, if any
	 * @return the computed list of services, or null when there is none
	 */
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassServices(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, boolean publicServices) throws MatrixException, MQLException {
		CompassServices eUtil = new CompassServices();
		// Raw service rows from CompassServices; an empty list yields null.
		List<Map<String, String>> list = eUtil.getCompassServices(matrix, publicServices);
		if (!list.isEmpty()) {
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = new com.lanvebex.i3dx.rest.appsmngttypes.CompassServices();
			// A null meta keeps the section open.
			services.setClosed(meta == null ? false : isSectionClosed(meta, "services", false));
			for (Map<String, String> m : list) {
				CompassService service = new CompassService();
				// An empty App OpenCommand falls back to the CompassConfig default.
				String openCommand = m.get("App OpenCommand").isEmpty() ? CompassConfig.getOpenCommand(m.get("name")) : m.get("App OpenCommand");
				if (openCommand != null) {					
					service.setOpenCommand(openCommand);
				}
				String icon = m.get("name");
				// The icon is the prefix plus the id plus "_AppIcon.svg", so prefix "p/" and id
				// "X" give "p/X_AppIcon.svg".
				String launchIcon = imagePrefix + icon + "_AppIcon.svg";
				String service2 = m.get("App Service");
				String title = m.get("App Display Name");
				service.setIcon(launchIcon);
				service.setId(icon);
				String base = "";
				logger.debug("getCompassServices : service {}, tenant {} ", service2, tenant);
				// The base comes from the tenant's service URLs via getServiceURLOLD.
				if (service2 != null && !service2.isEmpty() && tenant != null && !tenant.isEmpty()) {
					Map<String, String> urlByServices = URLServices.getServiceURLOLD(matrix, tenant, true);
					String serviceName = eUtil.getServiceName(service2);
					logger.trace("getCompassServices : Url by services  : {}", urlByServices);
					if (urlByServices.containsKey(serviceName)) {
						base = urlByServices.get(serviceName);
					}
				}
				// Skip services without a base URL
				if (!base.isEmpty()) {
					String url = m.get("App URL");
					// On cloud, "?connect" is added: base "s/" and url "app" give url
					// "s/app?connect" and launch URL "s/?connect"; a url already ending in
					// "?connect" leaves the launch URL as the bare base.
					if (EnvPropertyUtil.isCloud(matrix.getContext()) && (!url.endsWith("?connect"))) {
						url += "?connect";
						service.setLaunchUrl(base + "?connect");
					} else {
						service.setLaunchUrl(base);
					}
					String launchUrl = base + url;
					logger.debug("getCompassServices : Url for service {}[{}] => {} on tenant {}, icon => {}", icon, title, launchUrl, tenant, launchIcon);
					service.setUrl(launchUrl);
					service.setTitle(title);
					service.setType(m.get("App Type"));
					// Widgets get a checksum; if widgetSecurity throws, the checksum stays null.
					if (m.get("App Type").equalsIgnoreCase("widget")) {
						String security = null;
						try {
							security = HashUtil.widgetSecurity(icon, launchUrl, "1");
						} catch (Exception e) {
						}
						service.setLaunchInfos(launchUrl);
						service.setChecksum(security);
						service.setTrusted(true);
						service.setIsolationLevel(1);
						service.setTenantAware(false);
					}
					services.getData().add(service);
				}
			}
			return services;
		}
		return null;
	}
	
	/**
	 * E-services come from getPMPApp with allowedDomain; nothing is cached, and entries without a
	 * base URL are still listed with a relative URL.
	 */
	private com.lanvebex.i3dx.rest.appsmngttypes.CompassServices getCompassEServices(Matrix matrix, JsonObject meta, NLSCatalog catalogs, String imagePrefix, String reqSpecials, String tenant, String allowedDomain) throws MatrixException, MQLException, IOException {
		CompassServices eUtil = new CompassServices();
		List<Map<String, String>> list = BusinessMngtServices.getPMPApp(matrix, allowedDomain);
		if (!list.isEmpty()) {
			com.lanvebex.i3dx.rest.appsmngttypes.CompassServices services = new com.lanvebex.i3dx.rest.appsmngttypes.CompassServices();
			services.setTitle(catalogs.getMessage("compass.eservices.title"));
			services.setClosed(meta == null ? false : isSectionClosed(meta, "eservices", false));
			for (Map<String, String> m : list) {
				CompassService service = new CompassService();
				String icon = m.get("name");
				String launchIcon = m.get("App Icon");
				String appTags = m.get("App Tags");
				// A missing icon falls back to a model icon chosen by tags.
				if (launchIcon == null || launchIcon.isEmpty()) {
					launchIcon = imagePrefix + getAppModel(appTags) + "_AppIcon.svg";
				}
				String service2 = m.get("App Service");
				String title = m.get("App Display Name");
				service.setIcon(launchIcon);
				service.setId(icon);
				String base = "";
				logger.debug("getCompassServices : service {}, tenant {} ", service2, tenant);
				if (service2 != null && !service2.isEmpty() && tenant != null && !tenant.isEmpty()) {
					// Uses getServiceURL, not the OLD variant used for services.
					Map<String, String> urlByServices = eUtil.getServiceURL(matrix, tenant, true);
					String serviceName = eUtil.getServiceName(service2);
					logger.trace("getCompassServices : Url by services  : {}", urlByServices);
					if (urlByServices.containsKey(serviceName)) {
						base = urlByServices.get(serviceName);
					}
				}
				// The base may be empty, giving the bare App URL.
				String url = base + m.get("App URL");
				logger.debug("getCompassServices : Url for service {}[{}] => {} on tenant{}, icon => {}", icon, title, url, tenant, launchIcon);
				service.setUrl(url);
				service.setTitle(title);
				services.getData().add(service);
			}
			return services;
		}
		return null;
	}
	
	/**
	 * "EPA" maps to X3DPSLY_AP, anything else to X3DPRIN_AP; a null tag makes the switch throw.
	 */
	private String getAppModel(String appTags) {
		switch(appTags) {
		case "EPA" : return "X3DPSLY_AP";
		default : return "X3DPRIN_AP";
		}
	}

	/**
	 * Search and MultiWidget map to OTHER and None to null; callers skip None before looking up a
	 * section.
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
		case Search:
			return Quadrant.OTHER;
		case MultiWidget:
			return Quadrant.OTHER;
		case None:
			return null;
		}
		return null;
	}

	/**
	 * Returns the compass list for the quadrant; a null quadrant makes the switch throw.
	 */
	private static List<CompassSection> getSection(Quadrant quadrant, Compass compass) {
		switch (quadrant) {
		case NORTH:
			return compass.getNorth();
		case EAST:
			return compass.getEast();
		case SOUTH:
			return compass.getSouth();
		case WEST:
			return compass.getWest();
		case PLAY:
			return compass.getPlay();
		case OTHER:
			return compass.getOther();
		}
		return null;
	}

	/**
	 * No tenant, no service map, netVibesCheck true; the IFWE URL is used as it is.
	 */
	private Map<String, Object> getLaunchInfos(Logger logger, AppsServices services, Application app) throws UnsupportedEncodingException {
		return getLaunchInfos(logger, services, app, false, (String) null);
	}

	/**
	 * widgetOnly is not passed on; standAloneMode is always false.
	 */
	private Map<String, Object> getLaunchInfos(Logger logger, AppsServices services, Application app, boolean widgetOnly, String base) throws UnsupportedEncodingException {
		return getLaunchInfos(logger, services, app, false, base, null, true);
	}



	/**
	 * Computes the launch information of an application served through the IFWE URL.
	 */
	@SuppressWarnings("unused")
	private Map<String, Object> getLaunchInfos(Logger LOG, AppsServices as, Application app, boolean standAloneMode, String tenant, Map<String, String> dynamicURL, boolean netVibesCheck) throws UnsupportedEncodingException {
		// Apps matching none of the branches below keep empty launch data with addApp true.
		Map<String, Object> response = new HashMap<>();
		// Initialization
		StringBuilder launchinfos = new StringBuilder();
		StringBuilder envinfos = new StringBuilder();
		StringBuilder configinfos = new StringBuilder();
		// Stays true unless the on-premises IFWE URL is missing.
		boolean addApp = true;
		CompassServices cs = new CompassServices();
		// Defaults to the IFWE URL of this deployment.
		String swymUrl = as.getIfweURL();
		if (!as.isOnPremises() && tenant != null && !tenant.isEmpty()) {
			swymUrl = "https://" + tenant.replace("-apps", "-ifwe");
			String name = cs.getServiceName(AppsMngtConstants.ServiceName.IFWE.toString());
			if ( netVibesCheck && dynamicURL != null && dynamicURL.containsKey(name) ) {
		        swymUrl = dynamicURL.get(name);
		    }
		}
		// Static and custom apps keep their own URL and config.
		if (app.getState().equalsIgnoreCase("Static") || app.isCustom()) {
			launchinfos.append(app.getUrl());
			if (!app.getConfig().isEmpty()) {
				configinfos.append(app.getConfig());
			}
		} else if (app.getService().equals(Application.Service.CollaborativePlatform) && app.getName().equals("X3DPLAW_AP")) {
			// The X3DPLAW_AP copy already holds full URLs.
			launchinfos.append(app.getUrl());
			configinfos.append(app.getConfig());
		} else if (app.getService().equals(Application.Service.IFWE)) {
			// On premises without an IFWE URL the app is suppressed.
			if (as.isOnPremises() && as.getIfweURL().isEmpty()) {
				LOG.warn("OnPremise: IFWE URL is empty, 3DDASH app is not displayed");
				addApp = false;
			}
			else {
				// IFWE apps get the IFWE base plus their path with the first slash stripped.
				launchinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getUrl()));
				if (!app.getConfig().isEmpty()) {
					configinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getConfig()));
				}
			}
		} else if ( CompassConfig.isTenantAgnostic(app.getName()) ) {
			// Tenant-agnostic apps prefer the dynamic service URL and otherwise fall back to the
			// IFWE base.
			String name = cs.getServiceName(Util.nvl(app.getSService(), ""));
			LOG.trace("serviceURL is null ? {}", dynamicURL == null);
			if (dynamicURL != null && dynamicURL.containsKey(name)) {
				launchinfos.append(URLUtil.addSlashIfNeeded2(dynamicURL.get(name))).append(URLUtil.stripFirstSlash(app.getUrl()));
				if (!app.getConfig().isEmpty()) {
					configinfos.append(URLUtil.addSlashIfNeeded(dynamicURL.get(name))).append(URLUtil.stripFirstSlash(app.getConfig()));
				}
				LOG.debug("DynURL : {}", launchinfos);
			} else {
				if (as.isOnPremises() && as.getIfweURL().isEmpty()) {
					LOG.warn("OnPremise: IFWE URL is empty, 3DDASH app is not displayed");
					addApp = false;
				}
				else {
					launchinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getUrl()));
					if (!app.getConfig().isEmpty()) {
						configinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getConfig()));
					}
				}
				LOG.debug("Standard URL : {} serviceName :{}", launchinfos, name);
			}
		}
		String standalone = URLUtil.addSlashIfNeeded(swymUrl) + "#app:" + app.getName();

		String appSecurity = null;
		try {
			// The checksum covers the id and the launch URL with "1"; a failure gives "".
			appSecurity = HashUtil.widgetSecurity(app.getName(), launchinfos.toString(), "1");
		} catch (Exception e) {
			appSecurity = "";
		}
		// Callers read appSecurity, launchInfos, addApp, appStandalone and appConfig; envInfos is
		// always "" here.
		response.put("appSecurity", appSecurity);
		response.put("launchInfos", launchinfos.toString());
		response.put("envInfos", envinfos.toString());
		response.put("addApp", addApp);
		response.put("appStandalone", standalone);
		response.put("appConfig", configinfos.toString());
		return response;
	}

	/**
	 * This method is dedicated to compute the Web Application activation url
 	 */
	private Map<String, Object> getWebAppLaunchInfos(Logger LOG, AppsServices as, Application app, String env, Map<String, Service> serviceForEnv, String swymObjectID, Affinity dictionary, String xid, boolean widget, String securityContext, Map<String, String> dynamicURL) throws UnsupportedEncodingException, FrameworkException {
		// The result has only appURL and addApp, unless the widget delegation below returns first.
		Map<String, Object> response = new HashMap<>();
		// Stays false unless a non-empty prefix is found.
		boolean addApp = false;
		String UrlPrefix = "";
		String appURL = "";
		// Swym apps use the Swym URL for the environment.
		if (app.getService().equals(Application.Service.Swym)) {
			UrlPrefix = as.getSwymURL(serviceForEnv, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			appURL = UrlPrefix;
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
			if (swymObjectID.isEmpty()) {
				if (UrlPrefix.isEmpty()) {
					LOG.warn("OnPremise: SWYM URL is empty, {} app is not displayed", app);
					addApp = false;
				}
			}
			else {
				LOG.debug("swymObjectID is not empty");
				// A Swym object id becomes the URL after URL decoding, "a%2Fb" giving "a/b".
				appURL = URLDecoder.decode(swymObjectID, "UTF-8");
			}
			LOG.trace("SWYM ADDAPP : {}, {}", addApp, appURL);
		}
		else if (app.getService().equals(Application.Service.CollaborativePlatform)) {
			// Collaborative apps use the login page with a query string.
			UrlPrefix = as.getEnoviaURL(serviceForEnv, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
			// With xid, prefix "e/", id N, xid X and context "a b", the result is
			// "e/emxLogin.jsp?SecurityContext=a+b&appName=N&objectId=X", plus "&tenant=<env>" off
			// premises.
			appURL = UrlPrefix + "emxLogin.jsp";

			//Managing x-id
			if (!xid.isEmpty()) {
				appURL += "?SecurityContext="+ URLEncoder.encode(securityContext, "UTF-8") + "&";
			}
			else {
				// xid is empty we do not use it
				appURL += "?";
			}

			//Setting application name
			appURL += "appName="+app.getName();

			//Setting Object
			if (! xid.isEmpty() ) {
				appURL+= "&objectId="+xid;
			}
			//Setting tenant
			if (!as.isOnPremises()) {
				appURL += "&tenant="+env;
			}

			// Widget mode discards the URL built above and returns the widget helper's map.
			if (widget) {
				return getWidgetLaunchInfos(LOG, as, app, env, serviceForEnv, swymObjectID, dictionary, xid, securityContext);
			}
		}
		else {
			// Standalone apps use the dynamic or standard prefix; "NONE" means the bare prefix.
			if (!app.getStandalone().isEmpty()) {
				String name = new CompassServices().getServiceName(app.getSService());
				if (dynamicURL != null && dynamicURL.containsKey(name)) {
					UrlPrefix = dynamicURL.get(name);
					appURL = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("DynURL : {}", appURL);
				}
				else {
					UrlPrefix = as.getURLForService(app.getService(), serviceForEnv, env);
					appURL = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("Standard URL : {} serviceName :{}", appURL, name);
				}
				addApp = (appURL != null && !appURL.isEmpty());
				// Other standalone values are appended with the first slash stripped.
				if (!app.getStandalone().equals("NONE")) {
					appURL += URLUtil.stripFirstSlash(app.getStandalone());
				}
			}
			else {
				// Regular apps get prefix + URL path.
				String name = new CompassServices().getServiceName(app.getSService());
				LOG.trace("Apps {} served by {} on tenant {}", app.getAppName(), name, env);
				LOG.trace("Url by services: {}, serviceName :{}", dynamicURL, name);
				if (dynamicURL != null && dynamicURL.containsKey(name)) {
					UrlPrefix = dynamicURL.get(name);
					UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("DynURL : {}", UrlPrefix);
				} else {
					UrlPrefix = as.getURLForService(app.getService(), serviceForEnv, env);
					UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("Standard URL : {} serviceName :{}", UrlPrefix, name);
				}
				addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
				appURL = UrlPrefix + URLUtil.stripFirstSlash(app.getUrl());
			}
		}
		LOG.trace("SWYM ADDAPP2 : {}, {}", addApp, appURL);
		// Only appURL and addApp are returned.
		response.put("appURL", appURL);
		response.put("addApp", addApp);
		return response;
	}

	/**
	 * Computes the launch information of an application displayed as a widget.
	 */
	private Map<String, Object> getWidgetLaunchInfos(Logger LOG, AppsServices as, Application app, String env,
			Map<String, Service> services_per_env, String swymObjectId, Affinity dict, String xid, String securityContext) throws UnsupportedEncodingException, FrameworkException {
		// No dynamic service map and netVibesCheck off.
		return getWidgetLaunchInfos(LOG, as, app, env, services_per_env, swymObjectId, dict, xid, securityContext, null, false);
	}

	/**
	 * A2X apps are served from this fixed service and container URL instead of their own.
	 */
	public static class A2X {
		public static final String SERVICE = "3DDESIGNLINUX";
		public static final String URL = "3DDesignLinux/webapps/WAfrContainerAsWidget/container.html";
	}
	/**
	 * Computes the launch information of an application displayed as a widget.
	 */
	private Map<String, Object> getWidgetLaunchInfos(Logger LOG, AppsServices as, Application app, String env,
			Map<String, Service> services_per_env, String swymObjectId, Affinity dict, String xid, String securityContext, Map<String, String> dynamicURL, boolean netVibesCheck) throws UnsupportedEncodingException, FrameworkException {
		// Returns appSecurity, appURL, appConfig, appStandalone and addApp.
		Map<String, Object> response = new HashMap<>();
		String UrlPrefix = "";
		String appURL = "";
		String configURL = "";
		String appStandAlone = "";
		CompassServices cs = new CompassServices();
		// a2x apps use the A2X service and URL.
		String serviceName = app.getAppType().equals(Application.Type.a2x)?A2X.SERVICE:cs.getServiceName(app.getSService());
		String url = app.getAppType().equals(Application.Type.a2x)?A2X.URL:app.getUrl();
		LOG.trace("Apps {} served by {} on tenant {}", app.getAppName(), serviceName, env);
		LOG.trace("Url by services : {} serviceName : {}", dynamicURL, serviceName);
		// The dynamic service URL wins over the standard lookup.
		if (dynamicURL != null && dynamicURL.containsKey(serviceName) ) {
			UrlPrefix = dynamicURL.get(serviceName);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			LOG.trace("DynURL : {}", UrlPrefix);
		} else {
			UrlPrefix = as.getURLForService(app.getService(), services_per_env, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			LOG.trace("Standard URL : {} serviceName :{}", UrlPrefix, serviceName);
		}
		// With netVibesCheck, an app whose SService matches the excluded name is not launchable.
		Boolean addApp = (UrlPrefix != null && !UrlPrefix.isEmpty()) && ((netVibesCheck && !app.getSService().equalsIgnoreCase("netvibes")) || !netVibesCheck); // netvibes apps are left out when netVibesCheck is set
		appURL = UrlPrefix + URLUtil.stripFirstSlash(url);

		// Config shares the same prefix.
		if (!app.getConfig().isEmpty()) {
			configURL = UrlPrefix + URLUtil.stripFirstSlash(app.getConfig());
		}

		// The checksum uses the URL before object parameters, so it does not change with the
		// object.
		String siURL = appURL;

		// Collaborative platform apps opened on an object get the security context, the object and the tenant
		if (app.getService().equals(Application.Service.CollaborativePlatform) && !xid.isEmpty()) {
			// "?" or "&" is chosen from the URL, so "w.html?x=1" gets "&SecurityContext=...".
			if (!appURL.contains("?"))
				appURL += "?";
			else
				appURL += "&";

			appURL += "SecurityContext=" + URLEncoder.encode(securityContext, "UTF-8");
			appURL += "&objectId=" + xid;
			appURL += "&tenant=" + env;
		}
		// When application is used in standalone mode, we need to compute another URL
		if (!app.getStandalone().isEmpty()) {
			// Standalone apps take their standalone URL from the web helper, and addApp is
			// recomputed from the prefix only.
			appStandAlone = (String) getWebAppLaunchInfos(LOG, as, app, env, services_per_env, swymObjectId, dict, xid, false, securityContext, dynamicURL).get("appURL");
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
		}
		else {
			// for standard application, widget URL is wrapped in the IFWE URL
			UrlPrefix = as.getURLForService(Application.Service.IFWE, services_per_env, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			// Other widgets open inside IFWE via "#app:" + id.
			appStandAlone = UrlPrefix + "#app:" + app.getName();
		}

		String appSecurity = null;
		try {
			// X3DSEAR_AP is signed with "0", every other app with "1".
			if (app.getName().equals("X3DSEAR_AP"))
				appSecurity = HashUtil.widgetSecurity(app.getName(), siURL, "0");
			else
				appSecurity = HashUtil.widgetSecurity(app.getName(), siURL, "1");
		} catch (Exception e) {
			appSecurity = "";
		}
		response.put("appSecurity", appSecurity);
		response.put("appURL", appURL);
		response.put("appConfig", configURL);
		response.put("appStandalone", appStandAlone);
		response.put("addApp", addApp);
		return response;
	}

	/**
	 * This method will handle Native Rich Client Apps
	 */
	private Map<String, Object> getNativeAppLaunchInfos(Logger LOG, Matrix mx, AppsServices as, Application app,
			Application remoteApp, String os, String xid, Affinity affinity, ComputingEnvironment env, Map<String, Service> services_per_env, boolean withRemoteSession, String context, Person person, Map<String, String> dynamicURL) throws MQLException, MatrixException {
		// Returns addApp, launchInfos, envInfos, supportExe, shortcutLaunchInfos, remoteExe and
		// remoteLaunchInfos.
		Map<String, Object> response = new HashMap<>();
		boolean onMobile = false;
		StringBuilder launchinfos = new StringBuilder();
		StringBuilder envinfos = new StringBuilder();
		StringBuilder slk = new StringBuilder();
		StringBuilder remoteLaunchinfos = new StringBuilder();
		StringBuilder exe = new StringBuilder();
		String url = "";
		String supportExeInfo = "";
		boolean addApp = true;

		CompassServices cs = new CompassServices();
		// The myapps URL comes from the dynamic map or from URLServices; null becomes "".
		String myappsURL = dynamicURL != null ? dynamicURL.get(cs.getServiceName("myapps")) : URLServices.getURLForService(mx, env.getName(), cs.getServiceName("myapps"));
		if (myappsURL == null) {
			myappsURL = "";
		}
		if (!myappsURL.endsWith("/")) {
			myappsURL = myappsURL + '/';
		}
		myappsURL = myappsURL + "resources/AppsMngt";

		// Support mode applies to apps with an empty exe or the one default exe name checked.
		String supportMode = affinity.getAffinity("supportMode");
		if (supportMode != null && supportMode.equalsIgnoreCase("true") && (app.getExe().isEmpty() || app.getExe().equalsIgnoreCase("3DEXPERIENCE.exe")) ) {
			supportExeInfo = "V6ForSupport.exe";
		}


		if (as.isOnPremises()) {
			// ios, macos and android count as mobile here and get only the URL.
			if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("android")) {
				onMobile = true;
				url = as.getEnoviaURL(null, "");


			} else if (!app.getOS().equalsIgnoreCase("windows10")) {
				// Without an object and with workbench WB the arguments read "-Url=U -MyAppsURL=M
				// -tenant=OnPremise -Prfctx  -workbench "WB" -monoapp  -username=L".
				url = as.getEnoviaURL(null, "");
				launchinfos.append("-Url=").append(url);
				launchinfos.append(" -MyAppsURL=").append(myappsURL);
				launchinfos.append(" -tenant=").append("OnPremise");
				if (!xid.isEmpty()) {
					launchinfos.append(" -Ctx \"").append(context).append("\"");
					launchinfos.append(" --AppName=\"").append(app.getWorkbench()).append("\"");
					launchinfos.append(" -object ").append(xid);
					launchinfos.append(" -e CATUNILoadFromWebCmdHdr Open");
				} else {
					launchinfos.append(" -Prfctx ");
					if (app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					} else {
						launchinfos.append(" -workbench \"").append(app.getWorkbench()).append("\"");
					}
					launchinfos.append(" -monoapp ");
				}
				// The person's login is appended last.
				launchinfos.append(" -username=").append(person.getLogin(mx));
				// Shortcut arguments omit the profile, object and username flags.
				slk.append("-Url=").append(url);
				String wb = app.getWorkbench();
				if (!wb.isEmpty()) {
					slk.append(" -workbench ").append(wb);
				} else {
					slk.append(" --AppName=\"").append(app.getName()).append("\"");
				}
				slk.append(" -MyAppsURL=").append(myappsURL);
				slk.append(" -tenant=").append("OnPremise");
				slk.append(" -monoapp ");
			}
		} else {
			// Off premises the URL comes from the environment's services; a missing one is only
			// logged.
			url = as.getEnoviaURL(services_per_env, env.getName());
			if (url.isEmpty()) LoggerFactory.getLogger(AppsResource.class).warn("Service CollaborativeStorage for env {} cannot be found", env);
			if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("android")) {
				onMobile = true;

			} else if (app.getOS().equalsIgnoreCase("windows10")) {

			} else {
				// With an object the context, app name, object and open command are added;
				// otherwise the profile flag with app name or workbench.
				launchinfos.append("-Url=").append(url);
				if (!xid.isEmpty()) {
					launchinfos.append(" -Ctx \"").append(context).append("\"");
					if(app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					}
					else {
						launchinfos.append(" --AppName=\"").append(app.getWorkbench()).append("\"");
					}
					launchinfos.append(" -object ").append(xid);
					launchinfos.append(" -e CATUNILoadFromWebCmdHdr Open");
				} else {
					launchinfos.append(" -Prfctx ");
					if (app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					} else {
						launchinfos.append(" -workbench \"").append(app.getWorkbench()).append("\"");
					}
				}

				// MyApps URL, tenant, username and -monoapp follow.
				launchinfos.append(" -MyAppsURL=").append(myappsURL);
				launchinfos.append(" -tenant=").append(env);
				launchinfos.append(" -username=").append(person.getLogin(mx));
				launchinfos.append(" -monoapp ");

				slk.append("-Url=").append(url);
				String wb = app.getWorkbench();
				if (!wb.isEmpty()) {
					slk.append(" -workbench ").append(wb);
				} else {
					slk.append(" --AppName=\"").append(app.getName()).append("\"");
				}
				slk.append(" -MyAppsURL=").append(myappsURL);
				slk.append(" -tenant=").append(env);
				slk.append(" -monoapp ");

				Map<String, String> envInfos = new HashMap<>();
				String separator = "|";
				for (Map.Entry<String, String> entry : envInfos.entrySet()) {
					envinfos.append(entry.getKey()).append("=");
					envinfos.append(entry.getValue());
					envinfos.append(separator);
				}
				if (envinfos.lastIndexOf(separator) > 0) {
					envinfos.setLength(envinfos.lastIndexOf(separator));
				}
				// A remote session applies only to apps with an empty exe or the default exe name.
				if (withRemoteSession) {
					if (app.getExe().isEmpty() || app.getExe().equalsIgnoreCase("3dexperience.exe")) {
						String sessionManageURL = "";
						// The services map key "<env>_RemoteApps" wins; otherwise the stored
						// session_url affinity is used.
						String keyAutoSet = env.getName() + "_RemoteApps";
						if (services_per_env.containsKey(keyAutoSet)) {
							sessionManageURL = services_per_env.get(keyAutoSet).getUrl();
						} else {
							sessionManageURL = affinity.getAffinity("session_url");
							if (sessionManageURL == null || sessionManageURL.isEmpty()) {
								// derived from the collaborative platform URL and kept in the user's affinities
								sessionManageURL = URLUtil.enoviaToSessionManager(url);
								// A derived session URL is saved in the affinity within the
								// caller's transaction.
								AffinityUtil.setAffinity(mx, BusinessObjectFactory.getInstance().getPerson(mx.getUser()), "session_url", sessionManageURL);
							}

						}

						// The remote exe name gets ".exe" added.
						exe.append(remoteApp.getExe()).append(".exe");
						remoteLaunchinfos.append("-SessionManagerURL ");
						remoteLaunchinfos.append(sessionManageURL);
						remoteLaunchinfos.append(" -LaunchInfos ");
						remoteLaunchinfos.append(app.getExe());
						remoteLaunchinfos.append(" ");
						remoteLaunchinfos.append(launchinfos.toString());
					}
				}
			}
		}
		// A desktop os not in the list suppresses apps that declare an OS.
		if (!onMobile && !os.equalsIgnoreCase("android") && !os.equals("windows10") && !os.equals("windows") && !os.equals("linux")) {
			if (!app.getOS().isEmpty()) {
				addApp = false;
			}
		} else if ((onMobile && app.getOS().equalsIgnoreCase("ios")) || (os.equalsIgnoreCase("android") && app.getOS().equalsIgnoreCase("android")) || (os.equals("windows10") && app.getOS().equalsIgnoreCase("windows10"))) {
			// Matching mobile or windows10 apps get a deep link built from the URL.
			launchinfos.append("threedshare://?-Url=").append(url);
			String passportURL = "";
			// Passport URL from "<env>_3DPASSPORT", otherwise from the PASSPORT_URL property; a
			// failure leaves it empty.
			String passportURLKey = env.getName() + "_3DPASSPORT";
			if (services_per_env.containsKey(passportURLKey)) {
				passportURL = services_per_env.get(passportURLKey).getUrl();
			}
			if (passportURL.equals("")) {
				try {
					passportURL = PropertyUtil.getEnvironmentProperty(mx.getContext(), "PASSPORT_URL");
				} catch (MatrixException e) {
					LOG.error("MatrixException: {}", e.getMessages());
				}
			}
			launchinfos.append("&-passportURL=").append(passportURL);
			if (!xid.isEmpty()) {
				launchinfos.append("&--AppName=\"").append(app.getWorkbench()).append("\"");
				launchinfos.append("&-object=").append(xid);
				launchinfos.append("&-Ctx&\"").append(context).append("\"");
			} else {
				launchinfos.append("&-workbench&\"").append(app.getWorkbench()).append("\"");
				launchinfos.append("&-Prfctx");
			}
			launchinfos.append("&-backURL=").append(as.getIfweURL());

			// Tenant and MyApps are added only for a named environment.
			if(!env.getName().isEmpty()){
				launchinfos.append("&-tenant=").append(env);
				launchinfos.append("&-MyAppsURL=").append(myappsURL);
			}
			addApp = true;
		} else if (os.equalsIgnoreCase("macos")) {
			// macOS with a non-ios app is allowed with empty launch data.
			addApp = true;
		} else if (onMobile) {
			// Other mobile cases suppress the app.
			addApp = false;
		}

		// Callers cast addApp to Boolean and the rest to String.
		response.put("addApp", addApp);
		response.put("launchInfos", launchinfos.toString());
		response.put("envInfos", envinfos.toString());
		response.put("supportExe", supportExeInfo);
		response.put("shortcutLaunchInfos", slk.toString());
		response.put("remoteExe", exe.toString());
		response.put("remoteLaunchInfos", remoteLaunchinfos.toString());
		return response;
	}



	/*
	 * For options, recurse down the prerequisites to the first products that are not options
	 */
	private Set<String> getFirstNonOption(final Product option, final Map<Product, Product> products) {
		// Collects first-level non-option product names.
		final Set<String> result = new HashSet<>();

		logger.trace("[OPTION PROCESS] : option {}", option.getName());

		// Each prerequisite that is an option is recursed into; others are added under their
		// mapped name.
		option.getPrereq().get().stream().forEach(p -> {

			String name = p.getName();

			logger.trace("[OPTION PROCESS] : option prereq {}", name);

			// Rich part names are mapped back before they are added.
			if (PackagingExtension.RICH_PART.values().contains(name)) {
				name = PackagingExtension.getFromRichPart(name);
			}
			if (ProductUtil.isOption(p)) {
				result.addAll(getFirstNonOption(p, products));
			} else {
				result.add(name);
			}
		});

		return result;
	}

	/**
	 * Builds the role list. At the getCompass call site environmentsFilter receives non-platform
	 * environments, commerceTypes granted platforms, richClientProducts is filled as output,
	 * cloudApps is platformsByRole and roleApps is the product-to-derivatives map.
	 */
	private CompassRoleList getCompassRoleSection(
			final Matrix matrix,
			final NLSCatalog nls,
			final Locale locale,
			final Person person,
			List<HasMembers> memberships,
			final Set<String> environmentsFilter,
			Set<String> commerceTypes,
			final AvailabilityEnvironments allAvailable,
			final UserApplications applications,
			final List<Application> allApps,
			final Map<String, ComputingEnvironment> envs,
			final String contextRoot,
			final Affinity affinity,
			final boolean isRequestRoleEnabled,
			final Set<String> richClientProducts,
			final Map<String, ComputingEnvironment> platformEnvironments,
			final Map<Product, Product> products,
			final Map<String, Map<String, Role>> customRoles,
			final boolean absoluteimagepath,
			final JsonObject attributes,
			final Map<String, Boolean> allowMaps,
			final Map<String, Set<String>> cloudApps,
			final Map<String, Set<Application>> roleApps,
			String servicePath) throws Exception {

		/*
		 * First, check if all apps are casual : either zero or full
		 */
		int casual = 0;
		// casual is 0 only if every active granted membership has casual <= 0; one positive value
		// fixes it at 1.
		Map<String, HasMembers> membersMap = HasMembersUtil.mapByComputingEnvironmentName(memberships);

		final boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());

		for (HasMembers m : membersMap.values()) {
			if (m.isActive() && m.isGranted()) {
				casual = (casual == 0 && m.getCasual() <= 0) ? 0 : 1;
			}
		}
		// Any managed platform adds the Operator role.
		boolean containsPlatformManager = false;
		Map<String, Application> appsMap = ApplicationUtil.toMap(allApps);
		// Map wu environment names to found wa environments
		Map environmentsWaByEnvironmentWu = new HashMap<>();

		// Pending notifications, indexed by product and environment.
		List<NotificationProduct> notifications = NotificationProductUtil.fetchPending(matrix, person);

		Map<String, Map<String, NotificationProduct>> notificationMap = new HashMap<>();

		for (NotificationProduct n : notifications) {
			Map<String, NotificationProduct> mapProd = notificationMap.get(n.getProduct());
			if (mapProd == null) {
				mapProd = new HashMap<>();
				notificationMap.put(n.getProduct(), mapProd);
			}
			mapProd.put(n.getEnvironment(), n);
		}
		// Check if an Operator is needed and display it
		if (null != platformEnvironments && !platformEnvironments.isEmpty()) {
			containsPlatformManager = true;
		}
		CompassRoleList compass = new CompassRoleList();
		compass.setTitle(nls.getMessage("compass.role.title"));
		compass.setClosed(isSectionClosed(attributes, "roles", false));
		compass.setNoroles(nls.getMessage("compass.role.norole"));

		// On premises with no platforms the commerce type is "OnPremise".
		if (commerceTypes.isEmpty() && EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			commerceTypes = new HashSet<>();
			commerceTypes.add("OnPremise");
		}

		List<Product> applicativeProducts = new ArrayList<>();
		Map<String, Map<String, Availability>> mapAllAvailable = new HashMap<>();
		Map<String, Map<String, Boolean>> mapGranted = new HashMap<>();

		/*
		 * We need to know which product / environment should be displayed
		 *
		 * A) We display products that are granted within an environment :
		 * available is not useful here
		 *
		 * B) We display products that are not granted but have a valid
		 * availability : available is true, and the role is not granted in
		 * the environment for the product
		 */
		for (Map.Entry<String, AvailabilityEnvironment> pair : allAvailable.map().entrySet()) {
			// Records availability per license and environment, and a first granted status.
			String envName = pair.getKey();
			AvailabilityEnvironment environmentAvailableLicenses = pair.getValue();
			Set<String> productOnEnv = applications.getProductsByEnvironment(envName);

			for (Map.Entry<License, Availability> product : environmentAvailableLicenses.get().entrySet()) {
				License l = product.getKey();
				Availability a = product.getValue();

				// Availability check for maps
				boolean isAvailable = true;
				// MAPS are available (display dashboard)
				if (null != allowMaps && allowMaps.containsKey(l.getTrigram()) && isCloud) {
					// On cloud the licensed map can veto a license.
					isAvailable = allowMaps.get(l.getTrigram());
				}

				// check available licenses in the environment
				Map<String, Availability> licenseEnvironmentAvailable = mapAllAvailable.get(l.getTrigram());
				if (licenseEnvironmentAvailable == null) {
					licenseEnvironmentAvailable = new HashMap<>();
					mapAllAvailable.put(l.getTrigram(), licenseEnvironmentAvailable);
				}
				// add licenses to map
				licenseEnvironmentAvailable.put(envName, a);

				Map<String, Boolean> mapGrantedMap = mapGranted.get(l.getTrigram());
				if (mapGrantedMap == null) {
					mapGrantedMap = new HashMap<>();
					mapGranted.put(l.getTrigram(), mapGrantedMap);
				}
				// Not casual user

				if (environmentsFilter.contains(envName)) {
					// Non-platform environments record grant only when casual is 0.
					if (casual == 0) {
						mapGrantedMap.put(envName, productOnEnv.contains(l.getTrigram()) && isAvailable);
					}
				} else {
					// we need to filter casual users
					if (membersMap.get(envName).getCasual() == l.getCasual()) {
						// Platforms record grant only when the membership and license casual
						// values match.
						mapGrantedMap.put(envName, productOnEnv.contains(l.getTrigram()) && isAvailable);
					}
				}
			}
		}
		/*
		 * Once available roles is over, add "granted" status (products without
		 * applications & options)
		 */
		for (Map.Entry<String, HashSet<String>> e : applications.getEnvironmentsProducts().entrySet()) {
			// Products held but absent from availability are marked granted; existing false values
			// stay false.
			String environment = e.getKey();
			for (String trigram : e.getValue()) {

				Map<String, Boolean> mapGrantedMap = mapGranted.get(trigram);
				if (mapGrantedMap == null) {
					mapGrantedMap = new HashMap<>();
					mapGranted.put(trigram, mapGrantedMap);
				}

				// check granted customs in the environment
				if (!mapGrantedMap.containsKey(environment)) {
					mapGrantedMap.put(environment, true);
				}
			}
		}

		logger.trace("YGD1 GRANTED MAP {}: ", mapGranted);

		Map<String, Role> customCompasRole = new HashMap<>();

		logger.trace("------++++++customRoles : {} ", customRoles);

		// The outer key is a platform name, as built by the callers, and is used as the
		// environment key.
		for (final Map.Entry<String, Map<String, Role>> roleEntry : customRoles.entrySet()) {
			String rolename = roleEntry.getKey();

			for (final Map.Entry<String, Role> roleMapEntry : roleEntry.getValue().entrySet()) {
				String trigram = roleMapEntry.getKey();
				customCompasRole.put(trigram, roleMapEntry.getValue());

				Map<String, Boolean> mapCustomRole = mapGranted.get(trigram);
				if (mapCustomRole == null) {
					mapCustomRole = new HashMap<>();
					mapGranted.put(trigram, mapCustomRole);
				}

				logger.trace("------++++++before add mapGranted : {} ", mapCustomRole );

				// Granted when the user holds that role product on that platform.
				mapCustomRole.put(rolename, applications.getEnvironmentsByProduct(trigram).contains(rolename));
			}
		}

		logger.trace("after loop mapGranted");

		// Custom roles become synthetic dynamic products; other names resolve through products,
		// and unknown ones are skipped.
		for (String trigram : mapGranted.keySet()) {
			logger.trace("product {}", trigram);

			Product p = null;
			if (customCompasRole.containsKey(trigram)) {
				logger.trace("before products.get(new Product(product))");
				Role customCompasRoles = customCompasRole.get(trigram);
				p = new Product(trigram);
				p.setDynamic(true);
				p.setApp(true);
				p.setTitle(customCompasRoles.getRoleDisplayName());
				p.addDerivative(Util.csvToSet(customCompasRoles.getRoleApps()));
			} else {
				logger.trace("before products.get(new Product(product))");
				p = products.get(new Product(trigram));
				logger.trace("after products.get(new Product(product))");
			}

			if (p == null) {
				logger.trace("Unable to find product {}", trigram);
				continue;
			}
			applicativeProducts.add(p);
		}

		/*
		 * Operator role
		 */
		if (containsPlatformManager) {
			// Synthetic Platform Manager role.
			Product prod = new Product("Operator");

			prod.setDynamic(false);
			prod.setApp(false);
			prod.setType("Role");
			prod.setTitle("Platform Manager");
			prod.setTooltip("Platform Manager");

			applicativeProducts.add(prod);
		}

		// Roles are sorted for display.
		Collections.sort(applicativeProducts, new ProductComparator(locale, true));

		logger.debug("after sort");
		// Active roles from the "active_roles" affinity CSV.
		Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));

		logger.debug("after activeRoles");

		Set<String> customApplications = new HashSet<>();
		logger.trace("------++++++applications : {} ", applications);

		// Custom apps granted publicly fill the hidden CUSTOM role.
		Set<String> custs = applications.getApplicationsByProduct("CUSTOM_APP_PUBLIC");

		// Add custom applications
		for (String appname : custs) {
			Application app = appsMap.get(appname);
			if (app != null && ApplicationUtil.isCustomApp(app)) {
				customApplications.add(appname);
			}
		}

		logger.trace("------++++++custom : {} ", customApplications);

		// The CUSTOM role is always granted and active but not visible.
		final CompassRole customRole = new CompassRole();

		compass.getRole().add(customRole);

		customRole.setType("Role");
		customRole.setId("CUSTOM");
		customRole.setTitle("Additional Applications");
		customRole.setTooltip("Additional Applications");
		customRole.setGranted(true);
		customRole.setProcess("");
		customRole.setSelectable(true);
		customRole.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png");
		customRole.setVisible(false);
		customRole.setActive(true);
		customRole.setDescription("");
		customRole.setRequested(false);

		customRole.getAppList().addAll(customApplications);

		/*
		 * products may contain roles & options, but not custom apps
		 *
		 * Filter products based on member of environments
		 */
		for (Product p : applicativeProducts) {
			logger.trace("Name of product : {}", p);
			// Products whose name contains "MAP" are also listed in the CUSTOM role.
			if (p.getName().contains("MAP")) {
				customRole.getAppList().add(p.getName());
			}
			// Custom-app and dynamic-license products are skipped, except InternalDS and custom
			// roles.
			if ((ProductUtil.isCustomApp(p) || ProductUtil.isDynamicLicense(p)) && !p.getName().equals("InternalDS") && !ProductUtil.isCustomRole(p)) {
				continue;
			}

			// Availability per environment for this product, may be null.
			Map<String, Availability> availableByProducts = mapAllAvailable.get(p.getName());

			Map<String, Boolean> grantedByProduct = mapGranted.get(p.getName());
			Set<String> environmentsWhereProductIsGranted = new HashSet<>();
			Set<String> environmentsWhereProductMayBeRequested = new HashSet<>();

			// Splits environments into granted and requestable (not granted on a role-request
			// environment).
			if (null != grantedByProduct) {
				for (Map.Entry<String, Boolean> grants : grantedByProduct.entrySet()) {
					if (grants.getValue()) {
						environmentsWhereProductIsGranted.add(grants.getKey());
					} else {
						ComputingEnvironment cenv =  envs.get(grants.getKey());
						if (cenv != null && cenv.isRoleRequest()) {
							environmentsWhereProductMayBeRequested.add(grants.getKey());
						}
					}
				}
			}

			// Applications of the product, and whether none of them sits in a compass quadrant
			Set<String> apps = new HashSet<>();
			// Stays true unless some app sits in a main quadrant.
			boolean noAppInSection = true;
			for (String application : applications.getApplicationsByProduct(p.getName())) {
				List<String> quadrantList = Arrays.asList(Quadrant.NORTH.value(),
						Quadrant.EAST.value(),
						Quadrant.SOUTH.value(),
						Quadrant.WEST.value());
				logger.trace("getCompassRoleSection : YGD1 quadrantList {}", quadrantList);

				Application app = appsMap.get(application);
				if (app != null && !app.getSection().equalsIgnoreCase("lma")) {
					apps.add(application);
					String quadrant = app.getQuadrant().name();
					logger.trace("getCompassRoleSection : YGD1 app {} is Quadrant {}", app.getName(), quadrant);

					if (noAppInSection && quadrantList.contains(quadrant)) {
						logger.trace("getCompassRoleSection : YGD1 add product {}", p.getName());
						noAppInSection = false;
					}
				}
			}

			// Custom roles also list their Role Apps.
			if (ProductUtil.isCustomRole(p)) {
				Role customCompasRoles = customCompasRole.get(p.getName());
				apps.addAll(Util.csvToSet(customCompasRoles.getRoleApps()));
			}

			// Operator lists admin-tagged apps.
			if (p.getName().equals("Operator")) {
				// Get Administration Application
				for (Application app : allApps) {
					if (app.getTags().equals("admin")) {
						apps.add(app.getName());
					}
				}
			}

			// On cloud, non-custom apps missing from platformsByRole are removed.
			if (!p.getName().equals("Operator") && isCloud && null != cloudApps) {
				for (Application app : allApps) {
					if (cloudApps.containsKey(app.getName()) || app.isCustom()) {
						continue;
					}
					apps.remove(app.getName());
				}
			}

			final CompassRole grantedCompass = new CompassRole();

			// Granted role entries have id name + "true".
			if ((environmentsWhereProductIsGranted.size() > 0 || p.getName().equals("Operator"))) {
				// Only granted applications may be used
				// A WebClient is not rich
				// No application associated : rich
				if (!p.getName().equals("Operator") && apps.isEmpty() && p.isRichClient()) {
					// Rich-client products without apps are reported back to the caller.
					richClientProducts.add(p.getName());

				}

				compass.getRole().add(grantedCompass);

				grantedCompass.setType("Role");
				grantedCompass.setId(p.getName() + "true");
				grantedCompass.setTitle(p.getTitle());
				grantedCompass.setTooltip(p.getTooltip());
				grantedCompass.setGranted(true);
				grantedCompass.setProcess(p.getName());
				grantedCompass.setSelectable(true);
				grantedCompass.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png");
				// Visible unless option, hidden, without quadrant apps, or configured non-visible;
				// Operator is always visible.
				grantedCompass.setVisible(((!ProductUtil.isOption(p) && !ProductUtil.isHidden(p) && !noAppInSection
						&& !CompassConfig.getNonVisibleRoles().contains(p.getName()))
						|| p.getName().equals("Operator")));
				grantedCompass.setActive(activeRoles.contains(p.getName()));
				// The description is a commerce URL.
				grantedCompass.setDescription(PersonServices.buildDSCommerceURL(matrix, p.getName(), locale, person.getName(), commerceTypes));
				grantedCompass.setAdditionalContent((new PackagingServices().hasAdditionalContent(p.getName())));
				if ("Operator".equals(p.getName())) {
					grantedCompass.getGrantedPlatforms().addAll(platformsName(platformEnvironments));
				}

				// Web-client roles list their granted environments.
				if (p.isWebClient()) {
					for (String environment : environmentsWhereProductIsGranted) {

						final ComputingEnvironment pcenv = envs.get(environment);
						if (pcenv != null) {
							grantedCompass.getGrantedPlatforms().add(environment);
						}
					}
				}

				grantedCompass.setRequested(false);

				/* No apps for options */
				if (!ProductUtil.isOption(p)) {
					// Options list no apps.
					grantedCompass.getAppList().addAll(apps);
				}

				// Custom roles override title, tooltip, description and icon.
				if (ProductUtil.isCustomRole(p)) {
					Role customCompasRoles = customCompasRole.get(p.getName());
					grantedCompass.setTitle(customCompasRoles.getRoleDisplayName());
					grantedCompass.setTooltip(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
					grantedCompass.setDescription(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
					String icon = customCompasRoles.getRoleIcon();
					if (icon.isEmpty()) {
						icon = (absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png";
					} else {
						icon = customCompasRoles.getIconUrl(servicePath, true);
					}
					grantedCompass.setIcon(icon);
				}
			}

			logger.trace("Value of notGrantedEnvs : {}", environmentsWhereProductMayBeRequested);
			logger.trace("Value of grantedEnvs : {}", environmentsWhereProductIsGranted);

			// Request entries appear only when role requests are enabled.
			if (environmentsWhereProductMayBeRequested.size() > 0 && isRequestRoleEnabled) {
				// Selected environments

				CompassRole notGrantedCompass;
				// A role never granted gets its own "false" entry; otherwise the granted entry is
				// reused.
				if (environmentsWhereProductIsGranted.isEmpty()) {
					/*
					 * Role granted in no environment: build a separate
					 * not-granted entry with the same logic as above
					 */
					notGrantedCompass = new CompassRole();
					// Uses the not-granted icon.
					notGrantedCompass.setType("Role");
					notGrantedCompass.setId(p.getName() + "false");
					notGrantedCompass.setTitle(p.getTitle());
					notGrantedCompass.setTooltip(p.getTooltip());
					notGrantedCompass.setGranted(false);
					notGrantedCompass.setProcess(p.getName());
					notGrantedCompass.setSelectable(true);
					notGrantedCompass.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_notgranted.png");
					notGrantedCompass.setVisible((!ProductUtil.isOption(p) && !ProductUtil.isHidden(p)));
					notGrantedCompass.setActive(false);
					notGrantedCompass.setDescription(PersonServices.buildDSCommerceURL(matrix, p.getName(), locale, person.getName(), commerceTypes));
					/* Names of the role's applications, null entries left out */
					if (roleApps != null) {
						// Apps come from the roleApps map.
						if (roleApps.containsKey(p.getName())) {
							notGrantedCompass.getAppList().addAll(getApps(roleApps.get(p.getName())));
						}
					}

					if (ProductUtil.isCustomRole(p)) {
						Role customCompasRoles = customCompasRole.get(p.getName());
						notGrantedCompass.setTitle(customCompasRoles.getRoleDisplayName());
						notGrantedCompass.setTooltip(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
						notGrantedCompass.setDescription(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
						String icon = customCompasRoles.getRoleIconDisabled();

						if (icon.isEmpty()) {
							icon = (absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_notgranted.png";
						} else {
							icon = customCompasRoles.getIconUrl(servicePath, false);
						}
						notGrantedCompass.setIcon(icon);
					}

				} else {
					/*
					 * Reuse the granted compass entry
					 */
					notGrantedCompass = grantedCompass;
				}

				// Missing notifications become an empty map.
				Map<String, NotificationProduct> notif = notificationMap.get(p.getName());
				if (notif == null) {
					notif = new HashMap<>();
				}

				// Starts false; createRolePlatforms can set it.
				notGrantedCompass.setRequested(false);
				boolean requested = false;

				for (String envRef : environmentsWhereProductMayBeRequested) {
					logger.trace("Environment : {}", envRef);

					// Custom roles or available licenses qualify.
					if (ProductUtil.isCustomRole(p) || (availableByProducts != null && availableByProducts.get(envRef) != null && availableByProducts.get(envRef).licensesAvailable())) {

						ComputingEnvironment pcenv = envs.get(envRef);
						if (pcenv == null || pcenv.isPlatform()) {
							continue;
						}

						logger.trace("This computing Env is not platform : {}", pcenv);

						// WA tenants of each WU are fetched once; a failure throws and aborts the
						// caller.
						if (environmentsWaByEnvironmentWu.get(pcenv.getName()) == null) {
							List environmentsWa = new ArrayList<>();
							try {
								environmentsWa = ComputingEnvironmentUtil.fetchByWuTenant(matrix, envRef);

							} catch (Exception e) {
								logger.error("Impossible to recover Wa tenants associated to wu tenant");
								throw new Exception("Cannot retrieve Wa tenants associated to wu tenant");
							}

							logger.debug("List of Wa environment found : {}", environmentsWa);

							environmentsWaByEnvironmentWu.put(pcenv.getName(), environmentsWa);
						}
					}
				}

				// One requestable, ungranted environment: displayPlatforms adds the role itself.
				if (environmentsWhereProductMayBeRequested.size() <= 1 && environmentsWhereProductIsGranted.isEmpty()) {
					/*
					 * Only one environment (displayed as title)
					 */
					displayPlatforms(matrix, true, environmentsWhereProductMayBeRequested, p, availableByProducts, envs, compass, notGrantedCompass, notif, environmentsWaByEnvironmentWu);

				} else {
					// For each (non-granted) environment

					if (environmentsWhereProductIsGranted.isEmpty()) {
						// Ungranted entries are added once before their platforms.
						compass.getRole().add(notGrantedCompass);
					}
					// requested is false, so displayPlatforms does not add the role again.
					displayPlatforms(matrix, requested, environmentsWhereProductMayBeRequested, p, availableByProducts, envs, compass, notGrantedCompass, notif, environmentsWaByEnvironmentWu);
				}
			}
		}

		/*
		 * Second pass in case of options : they depend on other products.
		 *
		 * If an option is granted in at least one environment, its applications
		 * are inserted within the first non-option roles it depends on.
		 */
		for (Product p : applicativeProducts) {
			// Options granted anywhere push their apps into the first non-option roles.
			if (ProductUtil.isOption(p)) {
				// Options come from mapGranted keys, so the lookup finds them.
				if (mapGranted.get(p.getName()).values().contains(true)) {
					// Granted Options : we add the applications, even from hidden roles, to the first level roles.
					Set<String> apps = new HashSet<>();
					for (String application : applications.getApplicationsByProduct(p.getName())) {
						Application app = appsMap.get(application);
						if (app != null && !app.getSection().equalsIgnoreCase("lma")) {
							apps.add(application);
						}
					}

					/*
					 * Recursive search of the actual roles on which the applications need to be added
					 */
					for (String optionDep : getFirstNonOption(p, products)) {

						// An empty mapping keeps the original name.
						String safeToAdd = PackagingExtension.getFromRichPart(optionDep);
						String nonRichName = safeToAdd.isEmpty() ? optionDep : safeToAdd;

						// Roles are matched by their process name.
						for (CompassRole compassRole : compass.getRole()) {
							if (compassRole.getProcess().equals(nonRichName)) {
								for (String app : apps) {
									if (!compassRole.getAppList().contains(app)) {
										compassRole.getAppList().add(app);
									}
								}
							}
						}
					}
				}
			}
		}

		return compass;
	}

	/**
	 * Construct a list of platform name
	 */
	private Set<String> platformsName(final Map<String, ComputingEnvironment> mapPlatform) {
		// Only platform environments are kept.
		return mapPlatform.values().stream().filter(ComputingEnvironment::isPlatform).map(ComputingEnvironment::getName).collect(Collectors.toSet());
	}

	/**
	 * Get only appName from a list of app
	 */
	private Set<String> getApps(final Set<Application> getApps) {
		// Null applications are dropped.
		return getApps.stream().filter(Objects::nonNull).map(Application::getName).collect(Collectors.toSet());
	}


	/**
	 * Adds platform entries to roleObj for each qualifying environment and sorts them by name,
	 * nulls last.
	 */
	public void displayPlatforms(Matrix mx, boolean isRole, Set<String> associatedCEs,
			Product roleProduct, Map<String, Availability> licenseAvailability,
			Map<String, ComputingEnvironment> allCEs, CompassRoleList roles,
			CompassRole roleObj, Map<String, NotificationProduct> requestedORoles,
			Map<String, List<ComputingEnvironment>> globalAffinityMap) throws Exception
	{
		// Each environment must be a custom role or have available licenses, and be known.
		for (String cePid : associatedCEs)
		{
			logger.trace("Environment : {}", cePid);
			if (ProductUtil.isCustomRole(roleProduct)
					|| (licenseAvailability!=null && licenseAvailability.get(cePid)!=null && licenseAvailability.get(cePid).licensesAvailable())) {

				ComputingEnvironment ce = allCEs.get(cePid);
				if(ce==null){
					continue;
				}
				// With isRole the role is added once per qualifying environment.
				if(isRole){
					roles.getRole().add(roleObj);
				}
				// Not a platform: use the single linked environment, or a placeholder named after this one
				if (!ce.isPlatform())
				{
					// A WU uses its single linked WA, otherwise a placeholder displayed under the
					// WU name.
					logger.trace("This computing Env is not platform : {}", ce);
					List<ComputingEnvironment> linkCEs = globalAffinityMap.get(cePid);
					ComputingEnvironment ceWU = null;
					// True only for exactly one linked environment.
					if (linkCEs != null && linkCEs.size() <= 1 && !linkCEs.isEmpty())
					{
						ceWU = new ComputingEnvironment((IBusinessObject) linkCEs.get(0));
					}
					else
					{
						// The placeholder has an empty name.
						ceWU = new ComputingEnvironment("");
						ceWU.setDisplayName(ce.getName());
					}
					logger.trace("Computing Environment ceWU : {}", ceWU);
					createRolePlatforms(ceWU, cePid, requestedORoles, roleObj);

				}
				else{
					createRolePlatforms(ce, cePid, requestedORoles, roleObj);
				}
			}
		}
		// Sorted by display name, nulls last.
		roleObj.getPlatforms().sort(
				(i1, i2) -> Comparator.comparing(CompassRolePlatform::getName,
						Comparator.nullsLast(Comparator.naturalOrder()))
						.compare(i1, i2));
	}

	/**
	 * Creates one role platform; a pending request marks both the platform and the role as
	 * requested.
	 */
	public void createRolePlatforms(ComputingEnvironment ce, String cePid, Map<String, NotificationProduct> requestedORoles, CompassRole roleObj){
		logger.trace("Name of Computing Environment : {}", ce.getName());
		CompassRolePlatform rolePlatform = new CompassRolePlatform();
		rolePlatform.setId(cePid);
		rolePlatform.setName(ce.getDisplayName());
		rolePlatform.setRequested(false);
		// Notifications are looked up by environment id.
		NotificationProduct request = requestedORoles.get(cePid);
		if (request != null)
		{
			// Any status other than PROCESSED counts as requested.
			if (!request.getStatus().equals(Notification.Status.PROCESSED))
			{
				rolePlatform.setRequested(true);
				roleObj.setRequested(true);
			}
		}
		// An entry is skipped when an existing id equals ce.getName().
		if (!roleObj.getPlatforms().isEmpty())
		{
			boolean contains = false;
			for (CompassRolePlatform eachRolePlatform: roleObj.getPlatforms()){
				logger.trace("Value of Id of eachRolePlatform : {}", eachRolePlatform.getId());
				if (eachRolePlatform.getId().equals(ce.getName())) {
					contains = true;
					break;
				}
			}
			logger.trace("Value of present : {}", contains);
			if (!contains) {
				roleObj.getPlatforms().add(rolePlatform);
			}
		}
		else
		{
			roleObj.getPlatforms().add(rolePlatform);
		}
	}
	
	/**
	 * Stores the compass section state JSON sent by the client.
	 */
	@PUT
	@Path("/compass/section")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({"application/json", "application/ds-json"})
	public Response setSectionDisplay(@Context HttpServletRequest request, @DefaultValue("") @FormParam("value") String value)
	{
		PCS pcs = new PCS("post-compass-section");
		NLSCatalog cat = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// The context closes on exit.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix mx = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, mx));
			
			mx.beginTransactionReadWrite();
			pcs.lap("transaction");
			Affinity userAffinity = AffinityUtil.fetch(mx, BusinessObjectFactory.getInstance().getPerson(mx.getUser()));
			// Only a changed value is stored, and the compass id is refreshed so the next compass
			// call rebuilds; later reads parse the value as a JSON object.
			if (!userAffinity.getAffinity("compass_section_state").equals(value)) {
				userAffinity.setAffinity("compass_section_state", value);

				PersonServices.refreshCompassID(mx, userAffinity);
			}
			pcs.lap("update");
			mx.commit();
			pcs.lap("commit").log();

			// Returns the localized "success" text.
			return RestResponse.success(cat.getMessage("success"));
		}
		catch (MatrixException $ex)
		{
			logger.error("Exception in PUT /compass/section", $ex);
			return RestResponse.serverError($ex.getMessage());
		} 
		catch (MQLException $ex)
		{
			logger.error("Exception in PUT /compass/section", $ex);
			return RestResponse.serverError($ex.getMessage());
		} 
	}

	/**
	 * At the getCompass call sites, widgetURL is a platform name, lang is objid, widgetName is
	 * contextid and the last argument acts as netVibesCheck.
	 */
	private CompassApp addWidgetApps(CompassApp compassApp, List<Application> applications, Logger logger,
			AppsServices appServices, Application app, String widgetURL, Map<String, Service> associatedServices, String x3dGenericSecurity,
			Affinity userAffinity, String lang, String widgetName, Map<String, String> configWidgetMap, boolean widgetAppExpEnvInConfigFile)
			throws UnsupportedEncodingException, FrameworkException
	{
		for (Application application : applications) {
			Map<String, Object> widgetLaunchInfosResult = null ;
			// A null service map uses the short widget helper.
			if (configWidgetMap == null)
			{
				widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, application, widgetURL, associatedServices,
						x3dGenericSecurity, userAffinity, lang, widgetName);

			}
			else
			{
				widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, application, widgetURL, associatedServices,
						x3dGenericSecurity, userAffinity, lang, widgetName, configWidgetMap, widgetAppExpEnvInConfigFile);

			}
			// Child widgets are trusted and framed.
			WidgetApp widgetApp = new WidgetApp();
			widgetApp.setLaunchInfos((String) widgetLaunchInfosResult.get("appURL"));
			widgetApp.setChecksum((String) widgetLaunchInfosResult.get("appSecurity"));
			if (null !=  widgetLaunchInfosResult.get("appConfig") && !((String) widgetLaunchInfosResult.get("appConfig")).isEmpty())
			{
				widgetApp.setConfig((String) widgetLaunchInfosResult.get("appConfig"));
					
			}
			widgetApp.setId(application.getName());
			widgetApp.setTrusted(true);
			widgetApp.setIsolationLevel(Application.ISOLATION_LEVEL_FRAMED);
			if(!widgetApp.getAddin().isEmpty()) {
				widgetApp.getAddin().addAll(Util.csvToList(application.getAddin()));
			} else {
				widgetApp.getAddin().addAll(CompassConfig.getAddin(application.getName()));
			}
			
			// Children keep the order of the derivative list.
			compassApp.getApps().add(widgetApp);
		}
		return compassApp;
	}

	/**
	 * Adds one platform entry to a child widget when that platform can launch it.
	 */
	private void addPlatformWidgetApps(ComputingEnvironment ce, WidgetApp wapp, Logger logger, AppsServices appServices,
			Application app, Map<String, Service> associatedServices, String x3dGenericSecurity,
			Affinity userAffinity, String lang, String widgetName, Map<String, String> configWidgetMap, boolean widgetAppExpEnvInConfigFile)
			throws UnsupportedEncodingException, FrameworkException
	{
		// ce has to be non-null here.
		String cePid = ce.getName();
		Map<String, Object> widgetLaunchInfosResult = null;
		if (configWidgetMap == null)
		{
			widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, app, cePid, associatedServices,
					x3dGenericSecurity, userAffinity, lang, widgetName);

		}
		else
		{
			widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, app, cePid, associatedServices,
					x3dGenericSecurity, userAffinity, lang, widgetName, configWidgetMap, widgetAppExpEnvInConfigFile);

		}

		// Platforms that cannot launch the app are skipped.
		if (!(Boolean) widgetLaunchInfosResult.get("addApp")) {
			return;
		}
		
		CompassAppPlatform platform = new CompassAppPlatform();
		platform.setId(cePid);
		
		// Name and version are taken from the environment.
		if (ce != null)
		{
			platform.setName(ce.getDisplayName());
			platform.setVersion(ce.getLevel());
		}

		platform.setLaunchInfos((String) widgetLaunchInfosResult.get("appURL"));
		platform.setChecksum((String) widgetLaunchInfosResult.get("appSecurity"));
		
		if (null !=  widgetLaunchInfosResult.get("appStandalone") && !((String) widgetLaunchInfosResult.get("appStandalone")).isEmpty())
		{
			platform.setLaunchUrl((String) widgetLaunchInfosResult.get("appStandalone"));
		}

		String configEnv = (String)widgetLaunchInfosResult.get("appConfig");
		if (configEnv != null && !configEnv.isEmpty())
		{
			platform.setConfig(configEnv);
		}
		
		// Appends the platform to the child widget.
		wapp.getPlatforms().add(platform);
	}
	
	/**
	 * lang receives the icon URL prefix at the call site.
	 */
	private Compass fillLMASection(Compass compass, List<Application> lmaAppsList, NLSCatalog cat, String lang)
	{
		Map<Quadrant, CompassSection> lmaSects = new EnumMap<>(Quadrant.class);
		
		for (Quadrant quadrant : Quadrant.values()) {
			CompassSection sect = new CompassSection();
			sect.setQuadrant(quadrant);
			sect.setTitle(cat.getMessage("compass.lma"));
			sect.setClosed(false);
			lmaSects.put(quadrant, sect);
		}
		
		for (Application app : lmaAppsList) 
		{
			// None-quadrant apps are skipped.
			if (app.getQuadrant() == Application.Quadrant.None)
				continue;
			List<CompassApp> compassAppList = lmaSects.get(getXSDQuadrant(app.getQuadrant())).getApps();
			CompassApp lmaApp = new CompassApp();
			lmaApp.setIcon(app.getIcon(lang));

			lmaApp.setId(app.getName());
			lmaApp.setLaunchInfos(app.getUrl());
			lmaApp.setTitle("");
			lmaApp.setType(app.getAppType().getType());
			compassAppList.add(lmaApp);
		}
		
		for (Map.Entry<Quadrant, CompassSection> set : lmaSects.entrySet())
		{
			Quadrant q = set.getKey();
			CompassSection s = set.getValue();
			// Only non-empty sections are appended.
			if (!s.getApps().isEmpty())
			{
				getSection(q, compass).add(s);
			}
		}
		return compass;
	}


	/**
	 * Missing keys give the default.
	 */
	private boolean isSectionClosed(JsonObject sectionState, String section, boolean defaultClosed) throws MatrixException
	{
		if (!sectionState.containsKey(section)) return defaultClosed;
		
		JsonValue value = sectionState.get(section);
		// Only JSON true, or a literal whose text is "true", gives true; the JSON string "true"
		// prints with quotes and gives false.
		return new Boolean(value.toString());
	}

	/**
	 * Hides X3DSEAR_AP on public or unknown platforms only.
	 */
	private boolean hidePublicPlatform(ComputingEnvironment platform, Application app) {
		return "X3DSEAR_AP".equals(app.getName()) && (platform==null || ComputingEnvironmentUtil.isPublic(platform));
	}

	/**
	 * An empty affinity gives an empty object; any other non-object text makes readObject throw.
	 */
	private JsonObject getJSONSectionState(Affinity userAffinity) throws MatrixException
	{
		String sectionState = userAffinity.getAffinity("compass_section_state");
		if (sectionState.isEmpty()) return Json.createObjectBuilder().build();
			
		JsonReader reader = Json.createReader(new StringReader(sectionState));
		JsonObject sectionStateJSONStr = reader.readObject();
		reader.close();
		return sectionStateJSONStr;
	}

	/**
	 * Same rules for compass-settings.
	 */
	private JsonObject getJSONPreference(Affinity userAffinity) throws MatrixException
	{
		String preference = userAffinity.getAffinity("compass-settings");
		if (preference.isEmpty()) return Json.createObjectBuilder().build();

		JsonReader reader = Json.createReader(new StringReader(preference));
		JsonObject preferenceStr = reader.readObject();
		reader.close();
		return preferenceStr;
	}
	
	/**
	 * Public existence check under the DB admin context; codes 0, 4 and 1 to 3 map to 200, 403 and
	 * 404, anything else to 500.
	 */
	@GET
	@Path("/public/exist")
	@Produces("application/json")
	public Response checkAppExistence(@DefaultValue("") @QueryParam("appid") String appId, @DefaultValue("") @HeaderParam("X-3DCOMPASS") String compassId) throws Exception {
		
		Response ret = null;

		PCS pcs = new PCS("GET /apps/public/exist");
		Matrix mx = new Matrix();
		JsonObject json = null;

		try
		{
			try
			{
				logger.debug("Authenticate as DB admin");
				// A failure answers 500 at once.
				mx.authenticateAsDBAdmin();
				pcs.lap("authenticate");
			}
			catch (Exception $ex)
			{
				logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", $ex);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
						.entity("Impossible to authenticate as DB admin")
						.cacheControl(RestUtil.noCache())
						.build();
			}
			try
			{
				// Read-only, and aborted after reading.
				mx.beginTransactionReadOnly();
				pcs.lap("transaction");
				json = AppsServices.appExistence(mx, appId, compassId).build();
				pcs.lap("check-existence-app");
				mx.abort();
			}
			catch (Exception $ex)
			{
				logger.debug("Error during the call of method which check exitence of app : {}", $ex);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
						.entity("The call of service which check exitence of app failed")
						.cacheControl(RestUtil.noCache())
						.build();
			}
		}
		finally
		{
			mx.getContext().shutdown();
		}
		
		// json is set whenever this point is reached.
		Integer code = json.getInt("code");
		
		if(code == 0)
			ret = Response.status(HttpURLConnection.HTTP_OK)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else if(code == 4)
			ret = Response.status(HttpURLConnection.HTTP_FORBIDDEN)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else if(code == 1 || code == 2 || code == 3)
			ret = Response.status(HttpURLConnection.HTTP_NOT_FOUND)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else
			ret =  Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		
		return ret;
	}

	/**
	 * Code 0 gives 200, any other code 500.
	 */
	@GET
	@Path("/appsForUser")
	@Produces("application/json")
	public Response checkAppsForUser(@Context HttpServletRequest request) throws Exception {

		Response res = null;

		PCS pcs = new PCS("GET-/appsForUser");
		// The context is shut down in the finally.
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix mx = new Matrix(context);
		JsonObject json = null;
		pcs.lap("authenticate");
		try
		{
			mx.beginTransactionReadOnly();
			pcs.lap("transaction");
			json = AppsServices.appsAvailableForUser(mx, request).build();
			pcs.lap("appsAvailableForUser");
			// Read-only and aborted after reading.
			mx.abort();
		}
		catch (Exception $ex)
		{
			logger.debug("Error during the call of method which check apps available for a user : {}", $ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
                    .entity("The call of service which check apps available for a user failed")
                    .cacheControl(RestUtil.noCache())
                    .build();
		}
		finally{
			context.shutdown();
		}
		
		Integer code = json.getInt("code");
		
		if(code == 0)
			res = Response.status(HttpURLConnection.HTTP_OK)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else
			res = Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		return res;
	}
}
