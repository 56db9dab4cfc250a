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

/**
 * REST API for the Apps Management application.
 * Used for adding, removing, updating and retrieving information about applications.
 */
@Path("/apps")
public class AppsResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);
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
		PCS pcs = new PCS("GET /productInfos");
		JsonObjectBuilder result = JsonServices.jsonFactory.createObjectBuilder();
		// The context is closed by try-with-resources. The second argument of
		// getAuthenticatedContext is false here, and its meaning is not shown.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			PackagingServices ps = new PackagingServices(context);
			Map packaging = ps.prerequisite();
			result.add("product", ps.getProduct(productName));
			// The product key is looked up in the prerequisite map by a newly built Product. This
			// relies on Product equality being based on its name. The cached dump is added only
			// when that product is present.
			if (packaging.containsKey(new Product(productName))) {
					result.add("productPackagingCached", ((Product) packaging.get(new Product(productName))).dump());
				}
			// pcs.log runs only when the try block completes normally. An exception skips the log
			// and the success response.
			result.add("packaging", ps.packaging());
		}
		pcs.log();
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
		PCS pcs = new PCS("POST /apps");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// Argument checking
		if (! ((type.equalsIgnoreCase("Web")) ||
				(type.equalsIgnoreCase("Native")) ||
				(type.equalsIgnoreCase("Widget")) ) ) {
			logger.warn("Invalid arguments, type should be Web, Native or Widget, got {}", type);
			return RestResponse.serverError(catalog);
		}
		if (! (quadrant.equalsIgnoreCase("North") || quadrant.equalsIgnoreCase("East") || quadrant.equalsIgnoreCase("South") || quadrant.equalsIgnoreCase("West")|| quadrant.equalsIgnoreCase("Play"))) {
			logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
			return RestResponse.serverError(catalog);
		}
		// The comparison ignores case, so "public" is accepted and passed on as given to
		// setVisibility.
		if (! (visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Public.toString()) || visibility.equalsIgnoreCase(AuthorizedAppOn.Visibility.Private.toString()))) {
			logger.warn("Invalid arguments, visibility should be {} or {}, got {}", new Object[] {AuthorizedAppOn.Visibility.Public.toString(), AuthorizedAppOn.Visibility.Private.toString(), visibility});
			return RestResponse.serverError(catalog);
		}
		// Initialization
		Matrix matrix = new Matrix();
		try {
			// Authentication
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
				boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
				Set<String> platformsSet = Util.csvToSet(platforms); // this is a set of ComputingEnvironment.name
				// An empty or missing platforms value is rejected before anything is written. The
				// transaction opened above is aborted explicitly, because the return skips the
				// commit.
				if (platformsSet.isEmpty()) {
					matrix.abort();
					return RestResponse.badRequest("Attribute platforms is required");
				} else {
					for (String platformName : platformsSet) {
						ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
						// The requestor must administer every listed platform. A single failure
						// aborts the whole request with 403, and nothing is created.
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
				// Display name is capped at 45 characters after trimming, for example 50
				// characters become the first 45. Tooltip and description are capped at 255 the
				// same way. The cut is silent and only logged at debug level.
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
				// Application and product share the same generated name
				String id = ProductUtil.randomProductName(matrix);
				pcs.lap("random");
				logger.debug("Generated random product id {}", id);
				Product product = new Product(id);
				// Database attributes
				product.setTitle(finalDisplayname);
				logger.debug("Build product\n{}", product.dump());
				Application application = new Application(id);
				// Database attributes
				application.setBrand("CUSTOM");
				application.setDisplayName(finalDisplayname);
				application.setAppName(finalTooltip);
				application.setIcon(icon);
				application.setQuadrant(quadrant);
				application.setAppType(type);
				application.setDescription(finalDescription);
				// Specific to the application type
				if (type.equalsIgnoreCase("Web")) {
					application.setState("Static");
					application.setUrl(launchinfos);
				}
				if (type.equalsIgnoreCase("Native")) {
					application.setWorkbench(launchinfos);
				}
				if (type.equalsIgnoreCase("Widget")) {
					application.setState("Static");
					application.setUrl(launchinfos);
					application.setConfig(config);
				}
				logger.debug("Build application\n{}", application.dump());
				// Connect objects one by one
				matrix.create(application);
				pcs.lap("app");
				logger.debug("Created application {}", application);
				// refresh cache in compass application for all users
				RefreshCompassAsync refreshCompassAsync = new RefreshCompassAsync(matrix);
				for (String platformName : platformsSet) {
					ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
					logger.debug("Need to link application {} to environment {}", application, computingEnvironment);
					AuthorizedAppOn authorizedAppOn = new AuthorizedAppOn(application, computingEnvironment);
					// A relation may already exist for this new id. In that case its attributes
					// are fetched first, so that only visibility is changed when it is
					// reconnected.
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
					// The compass ID is refreshed for the requestor once per platform. The refresh
					// for other users is only queued here and runs after the commit.
					PersonServices.refreshCompassID(matrix, requestor);
					refreshCompassAsync.add(computingEnvironment);
				}
				pcs.lap("link");
				// The product is created last
				product.create(matrix);
				pcs.lap("product");
				logger.debug("Created product {}", product);
				// clear all server caches
				AppsServices.clearApplicationCache(matrix);
				// Refresh is deferred until the commit succeeds. If the commit fails, no
				// environment added to refreshCompassAsync is refreshed.
				if (matrix.commitWithCheck()) {
					pcs.lap("commit").log();
					// now we can refresh the cache in compass application for all users
					refreshCompassAsync.start();
					
					// web services return values
					if (isCloud) { // plain string message in cloud
						return RestResponse.success(catalog.getMessage("app.create.success"));
					} else { // json otherwise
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
				logger.error("Exception in POST /apps", e);
				return RestResponse.abortSevere(matrix, catalog);
			}
		} finally {
			// The context is shut down on every path once authentication has been attempted,
			// including early returns and aborts. The validation returns above happen before this
			// try, so they are not covered.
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
		PCS pcs = new PCS("PUT /apps");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		if (! (quadrant.equalsIgnoreCase("North") || quadrant.equalsIgnoreCase("East") || quadrant.equalsIgnoreCase("South") || quadrant.equalsIgnoreCase("West")|| quadrant.equalsIgnoreCase("Play"))) {
			logger.warn("Invalid arguments, quadrant should be North, East, South, West or Play, got {}", quadrant);
			return RestResponse.serverError(catalog);
		}
		// Unlike create, this check is case sensitive, so "public" is rejected here while POST
		// accepts it. Lowercase visibility values cannot be sent on update.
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
				matrix.update(application);
				pcs.lap("update");
				logger.debug("Updated application {}", application);
				RefreshCompassAsync refreshCompassAsync = new RefreshCompassAsync(matrix);
				for (AuthorizedAppOn authorizedAppOn : platformRelationships) {
					logger.debug("Application {} is declared on environment {}", application, authorizedAppOn.getComputingEnvironment());
					// same platforms will get their cache refreshed so that the new application information is present for all users
					PersonServices.refreshCompassID(matrix, requestor);
					refreshCompassAsync.add(authorizedAppOn.getComputingEnvironment());
					// Platforms missing from the requested set are disconnected here, so an empty
					// or absent platforms parameter removes the application from every platform it
					// is on. Unlike create, update does not reject an empty set.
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
					// Platforms that were already connected were handled in the loop above, so
					// only platforms that are new to this application are connected here.
					if (! allAssignedPlatformIdsList.contains(platformName)) {
						logger.debug("Need to declare application {} on new environment {}", application, platformName);
						ComputingEnvironment computingEnvironment = new ComputingEnvironment(platformName);
						AuthorizedAppOn newAuthorizedAppOn = new AuthorizedAppOn(application, computingEnvironment);
						// An existing relation at this point means the earlier relation query and
						// the database disagree. The whole transaction is aborted rather than
						// creating a duplicate connection.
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
				// The application and its product share the id generated at creation. A missing
				// product means the pair is inconsistent, so the update is aborted.
				if (! matrix.exists(product)) {
					logger.error("Product {} does not exist but should", product);
					return RestResponse.abortSevere(matrix, catalog);
				}
				// The product title is copied from the display name after truncation, so both stay
				// identical, as they are after create.
				product.setTitle(application.getDisplayName());
				product.update(matrix);
				pcs.lap("product");
				logger.debug("Updated product {}", product);
				// clear all server caches
				AppsServices.clearApplicationCache(matrix);
				// Compass refresh threads start only after a successful commit, so they never read
				// data from a transaction that was later rolled back.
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
	
	@DELETE
	@Path("/{appid}")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response removeApp0(@Context HttpServletRequest request, @DefaultValue("")@PathParam("appid") String appid) throws MatrixException {
		logger.info("-----------First delete method ------------"+appid);
		
		// This delegates to removeApp with the path id unchanged and performs no validation of its
		// own.
		return removeApp(request,appid);
	}
}
