/*
 * Serves the REST resource under /api/custom/roles, which lists, reads, creates, updates and
 * deletes roles defined from the UI, grants and revokes them for users, and edits the custom
 * applications each one bundles. Almost every handler opens an authenticated database context and
 * wraps it in Matrix. It then resolves the role's AuthorizedRoleOn relations, requires exactly one
 * so that one platform is found, and checks that the caller is admin of that platform before doing
 * anything. A role and a Product share one name: creation makes both, patching copies the display
 * name into the product title, deletion removes both, and user grants go through a License of that
 * same name. The role's applications live in one CSV string on the role, read with Util.csvToSet
 * and written with Util.dump. The write handlers check the CSRF header when that protection is on
 * and validate the JSON body before opening a read-write transaction, which they end with commit.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.RoleUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.util.ImageUtil;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APILinks;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResourceArray;
import com.lanvebex.i3dx.rest.appservices.api.dto.GrantCustom;
import com.lanvebex.i3dx.rest.appservices.api.dto.UnGrantCustom;
import com.lanvebex.i3dx.rest.appservices.api.util.APICustomApplication;
import com.lanvebex.i3dx.rest.appservices.api.util.APICustomRole;
import com.lanvebex.i3dx.rest.appservices.api.util.APIEnvironment;
import com.lanvebex.i3dx.rest.appservices.api.util.APIUser;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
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
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class relates to custom roles (roles not defined from model but defined
 * from UI)<br>
 * Custom role contains several others services: - name - description - icon to
 * display in the UI
 *
 */
@Path("/api/custom/roles")
public class APICustomRoles extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(APICustomRoles.class);

	/**
	 * Return all custom roles declared on a platform
	 * 
	 * @param request          the servlet request
	 * @param environment_name param "filter" to filter on a named environment
	 * @throws IOException
	 */
	@GET
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getCollection(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("filter") String environment_name) throws IOException, MatrixException {
		// Gathers roles platform by platform rather than role by role. fetchComputingEnvironments
		// is called with the admin role set, the active state set and the platform type set, plus
		// the optional name filter. Each returned platform's AuthorizedRoleOn relations then
		// supply the roles declared on it. The query parameter defaults to an empty string, and an
		// empty filter keeps every platform that is returned.
		PCS pcs = new PCS("api-get-custom-roles");
		// The try-with-resources closes the database context on every exit: a normal return, a
		// caught exception, or an IOException that escapes the method.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			// The caller's Person is fetched because fetchComputingEnvironments takes it as the
			// subject of the membership and role filters.
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);

			// get all declared computing environments of type platform
			Map<String, ComputingEnvironment> mapComputingEnvironments = ComputingEnvironmentUtil
					.fetchComputingEnvironments(matrix, user, HasMembersUtil.getRoleSetAdmin(),
							HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(),
							environment_name);
			pcs.lap("environments");
			// One flat array collects the roles of all platforms, so the response does not group
			// them by platform.
			APIResourceArray.Builder collectionRoles = APIResourceArray.builder();
			for (Map.Entry<String, ComputingEnvironment> mapEntry : mapComputingEnvironments.entrySet()) {
				ComputingEnvironment pl = mapEntry.getValue();

				// filter to a single environment
				if (!environment_name.isEmpty()) {
					// The filter is applied again as an exact, case-sensitive name match. A
					// platform whose name differs from a non-empty filter is skipped even if the
					// fetch above returned it.
					if (!pl.getName().equals(environment_name)) {
						continue;
					}
				}

				// get each declared business role in the platform
				List<AuthorizedRoleOn> listRoleOn = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(matrix, pl);
				// Each AuthorizedRoleOn ties one role to this platform, so each relation adds one
				// resource to the array.
				for (AuthorizedRoleOn declaredRoleOn : listRoleOn) {
					Role declaredRole = declaredRoleOn.getRole();
					JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
					// The same CSV string is parsed here and again in the call below. For a stored
					// value holding two application ids, the set has two entries.
					for (String app : Util.csvToSet(declaredRole.getRoleApps())) {
						jsonArrayBuilder.add(app);
					}

					// The role resource gets the parsed application set and the owning platform.
					// Its self link is the API path built from the request's MyApps URL plus
					// "custom/roles/" and the role name.
					APIResource.Builder collectionRole = APICustomRole.role(matrix, declaredRole,
							Util.csvToSet(declaredRole.getRoleApps()), pl)
							.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + declaredRole.getName())).build());
					collectionRoles.add(collectionRole.build());
				}
			}
			pcs.lap("loop").log();

			// The collection's own self link points at "custom/roles" and does not carry the
			// filter.
			return Response.ok().entity(APIDocument.builder()
					.datas(collectionRoles.build())
					.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles")).build())
					.build().toJson())
					.build();
		} catch (MQLException | MatrixException | MalformedURLException e) {
			logger.error("Exception in GET /api/custom/roles", e);
			return APIUtil.internalServerError(e);
		}
	}

	/**
	 * Return a specific role declared on a platform
	 * 
	 * @param request   the servlet request
	 * @param role_name role name
	 * @throws IOException
	 */
	@GET
	@Path("/{role}")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getSingle(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException, MatrixException {
		// Reads one role by name. The checks run in order: the role must exist (404), it must have
		// exactly one platform relation (none gives 404, several give 500), and the caller must be
		// admin of that platform (403). This endpoint only reads, so it opens no transaction.
		PCS pcs = new PCS("api-get-custom-roles-single");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// provided more information
			Role declaredRole = new Role(role_name);
			// existsAndFetch both tests for the role and loads its attributes, which the resource
			// below reads through getRoleApps.
			if (!matrix.existsAndFetch(declaredRole)) {
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}

			// set of Business Authorization declared on this role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			// A role with no AuthorizedRoleOn relation is reported as not found. Without a
			// platform, the admin check below has nothing to run against.
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			// Several relations would make the admin check depend on which platform was picked, so
			// the handler refuses with a server error instead of choosing one.
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// extract platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();

			// The caller's Person is only built from the login here, not fetched. Only its name
			// goes to isAdmin.
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// check person is administrator on this particular platform
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			for (String app : Util.csvToSet(declaredRole.getRoleApps())) {
				jsonArrayBuilder.add(app);
			}

			// The platform passed here is the one found through the relation, so the resource
			// reports the role's own platform.
			APIResource.Builder roleResource = APICustomRole.role(matrix, declaredRole, Util.csvToSet(declaredRole.getRoleApps()), platform);
			pcs.stop().log();

			return Response.ok().entity(APIDocument.builder()
					.data(roleResource
							.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + declaredRole.getName())).build())
							.build())
					.build().toJson())
					.build();
		} catch (MQLException | MatrixException | MalformedURLException e) {
			logger.error("Exception in GET /api/custom/roles/" + role_name, e);
			return APIUtil.internalServerError(e);
		}
	}

	/**
	 * This role name is linked to a single platform (i.e. to a single role app)
	 * Only a (platform) admin can create a custom role on its platform
	 * 
	 * @param request
	 * @throws IOException
	 */
	@POST
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response post(@Context HttpServletRequest request) throws IOException {
		// Creates a role on one platform. The handler validates the whole body and every
		// permission before opening a transaction, then checks the applications, creates a Product
		// to hold the name, creates the Role, connects it to the platform with AuthorizedRoleOn
		// and commits. It answers 201 with a Location header.
		PCS pcs = new PCS("api-post-custom-roles");
		// The name stays empty unless the body supplies a valid id. When it is still empty after
		// validation, a random role product name is generated just before the product is created.
		Optional<String> generated_name = Optional.empty();
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			// When the environment property turns CSRF protection on, the X-DS-CSRFTOKEN header is
			// checked first. A failing check throws SecurityError, which the last catch turns into
			// a forbidden answer.
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// get request body
			JsonObject data = null;
			// readObject fails on malformed JSON. getJsonObject("data") throws ClassCastException
			// when data is present but is not an object; that is caught below and reported as a
			// type error on "data".
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject body = reader.readObject();
				if (!body.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				data = body.getJsonObject("data");
			} catch (JsonParsingException e) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch ( JsonException e ) {
				logger.error("JsonException",e);
				return APIUtil.JsonError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}

			// data.type
			if (!data.containsKey("type")) {
				return APIUtil.JsonMissingAttributeError("data.type");
			}
			// getString with a default returns "" when type is missing or not a string, and the
			// value is trimmed. So " custom/roles " passes, while a number is reported as a type
			// conflict.
			if (!data.getString("type", "").trim().equals("custom/roles")) {
				return APIUtil.JsonResourceTypeConflict("data.type");
			}

			// data.id (optional - override default)
			if (data.containsKey("id")) {
				// A requested id must be exactly "RAP-" followed by nine uppercase ASCII letters.
				// "RAP-ABCDEFGHI" passes; "RAP-abcdefghi" and "RAP-ABC" do not. No Product of that
				// name may exist yet, so an id cannot take over an existing product name.
				String requestedID = data.getString("id");
				if (!requestedID.matches("^RAP-[A-Z]{9}$") //
						|| matrix.exists(new Product(requestedID))) {
					return APIUtil.badRequestSingleError("id is not valid");
				}
				generated_name = Optional.of(requestedID);
			}

			// data.attributes
			if (!data.containsKey("attributes")) {
				return APIUtil.JsonMissingAttributeError("data.attributes");
			}

			// data.attributes
			JsonObject attributes = null;
			try {
				attributes = data.getJsonObject("attributes");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.attributes");
			}
			// Each attribute reads as an empty string when it is missing or is not a string, and
			// is trimmed before the checks below.
			String name = attributes.getString("name", "").trim();
			String description = attributes.getString("description", "").trim();
			String icon = attributes.getString("icon", "").trim();

			// validate attributes
			if (name.length() < 3) {
				return APIUtil.badRequest("Role name length must be greater than 3 characters");
			}
			// A name that is too long is cut, not refused. A 60-character name is stored as its
			// first 45 characters.
			if (name.length() > 45) {
				name = name.substring(0, 45);
			}
			// The description is also cut silently: a 300-character text keeps its first 255
			// characters.
			if (description.length() > 255) {
				description = description.substring(0, 255);
			}
			// The icon must be a data URI. A missing icon has become the empty string by now and
			// fails this prefix check too.
			if (!icon.startsWith("data:")) {
				return APIUtil.badRequest("Role icon must follow the data URI scheme");
			}

			// get body relationship
			JsonObject relationships = null;
			// The platform reference sits at data.relationships.platform.data. Each level is
			// checked first for presence and then for being an object, so each error names the
			// exact path that failed.
			if (!data.containsKey("relationships")) {
				return APIUtil.JsonMissingAttributeError("data.relationships");
			}
			try {
				relationships = data.getJsonObject("relationships");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships");
			}

			// get relationships platform
			JsonObject platform = null;
			if (!relationships.containsKey("platform")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.platform");
			}
			try {
				platform = relationships.getJsonObject("platform");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.platform");
			}

			// get relationships platform data
			JsonObject platform_data = null;
			if (!platform.containsKey("data")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.platform.data");
			}
			try {
				platform_data = platform.getJsonObject("data");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.platform.data");
			}
			// platform_data.type
			if (!platform_data.containsKey("type")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.platform.data.type");
			}
			// The platform reference must declare the type "environments", compared after
			// trimming.
			if (!platform_data.getString("type", "").trim().equals("environments")) {
				return APIUtil.JsonResourceTypeConflict("data.relationships.platform.data.type");
			}

			// platform_data.id
			if (!platform_data.containsKey("id")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.platform.data.id");
			}

			String _platformId = null;
			try {
				// The platform id is trimmed and later used as the ComputingEnvironment name.
				_platformId = platform_data.getString("id", "").trim();
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.platform.data.id");
			}

			// get relationships applications and data (array)
			JsonObject applications = null;
			// Applications come in the same wrapper shape, data.relationships.applications.data,
			// but as an array of references.
			if (!relationships.containsKey("applications")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.applications");
			}
			try {
				applications = relationships.getJsonObject("applications");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.applications");
			}

			// get application data
			JsonArray applications_data = null;
			if (!applications.containsKey("data")) {
				return APIUtil.JsonMissingAttributeError("data.relationships.applications.data");
			}

			try {
				applications_data = applications.getJsonArray("data");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.applications.data");
			}

			// A set removes duplicate ids. [{"id":"A"},{"id":"A"}] gives a single entry, and the
			// role stores "A" once.
			Set<String> _appsId = new HashSet<String>();
			try {
				if (applications_data != null) {
					for (int pos = 0; pos < applications_data.size(); pos++) {
						// getJsonObject(pos) throws ClassCastException for an array element that
						// is not an object. The outer catch reports that as a type error on
						// data.relationships.applications.
						JsonObject app = applications_data.getJsonObject(pos);

						// data[].type
						if (!app.containsKey("type")) {
							return APIUtil.JsonMissingAttributeError("data.relationships.applications.data[].type");
						}
						// Each reference must have the type "custom/applications". Any other type
						// stops the whole request with a type conflict.
						if (!app.getString("type", "").trim().equals("custom/applications")) {
							return APIUtil.JsonResourceTypeConflict("data.relationships.applications.data[].type");
						}

						// data[].id
						if (!app.containsKey("id")) {
							return APIUtil.JsonMissingAttributeError("data.relationships.applications.data[].id");
						}

						String appId = null;
						try {
							// getString without a default throws ClassCastException for a
							// non-string id, which the inner catch reports against the id path. A
							// blank id counts as missing.
							appId = app.getString("id").trim();
							if (appId.isEmpty()) {
								return APIUtil.JsonMissingAttributeError("data.relationships.applications.data[].id");
							}
							_appsId.add(appId);
						} catch (ClassCastException e) {
							return APIUtil.JsonTypeError("data.relationships.applications.data[].id");
						}
					}
				}
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.relationships.applications");
			}

			// check at least one app is linked to a custom role
			if (_appsId.isEmpty()) {
				return APIUtil.badRequest("A role must own at least one application");
			}
			pcs.lap("body");

			// check this platform exists and person is the admin for this platform
			ComputingEnvironment platformProvided = new ComputingEnvironment(_platformId);
			if (!matrix.exists(platformProvided)) {
				return APIUtil.badRequest("Platform " + platformProvided.getName() + " does not exist");
			}

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			// The caller's Person is fetched here before being handed to isAdmin.
			matrix.fetch(user);
			if (!platformProvided.isPlatform()) {
				return APIUtil.badRequest("Environment " + platformProvided.getName() + " is not a platform");
			}
			if (!PersonUtil.isAdmin(matrix, user, platformProvided)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage platform " + platformProvided.getName());
			}
			pcs.lap("authorization");

			// open RW transaction
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			// check all applications exist and are custom
			Application current_app;
			// Each application must exist and be flagged custom. The first failure aborts and
			// answers with that application's name.
			for (String app : _appsId) {
				current_app = new Application(app);
				if (!matrix.exists(current_app)) {
					matrix.abort();
					return APIUtil.notFound("custom/applications", current_app.getName());
				}
				matrix.fetch(current_app);
				if (!current_app.isCustom()) {
					matrix.abort();
					return APIUtil.badRequest("Application " + current_app.getName() + " cannot be linked to a role");
				}
			}

			// generate a name for the role object
			if (!generated_name.isPresent()) {
				// A random name is drawn only when the body gave no id. Either way the same value
				// names both the Product and the Role.
				generated_name = Optional.of(ProductUtil.randomRoleProductName(matrix));
				pcs.lap("random");
			}

			// create product (reserve name for current role)
			Product p = new Product(generated_name.get());
			p.setTitle(name);
			p.create(matrix);
			pcs.lap("product");

			// The disabled icon is a grayscale copy of the icon. If conversion fails, the abort
			// also undoes the product created just above, because both are in the same
			// transaction.
			String disabledImage = icon;
			if (!disabledImage.isEmpty()) {
				try {
					disabledImage = ImageUtil.grayscale(icon);
				} catch (IOException e) {
					matrix.abort();
					return APIUtil.badRequest("Role icon must follow the requested format");
				}
			}

			// create custom role
			Role role = new Role(generated_name.get());
			// At creation roleName and roleDisplayName hold the same value. Patching later changes
			// only the display name, so roleName keeps the creation value.
			role.setRoleName(name);
			role.setRoleDisplayName(name); // on creation name and display name are equal
			role.setRoleDescription(description);
			role.setRoleIcon(icon);
			role.setRoleIconDisabled(disabledImage);
			// The application ids are written as one string with Util.dump; the read paths turn it
			// back into a set with Util.csvToSet.
			role.setRoleApps(Util.dump(_appsId));
			matrix.create(role);
			pcs.lap("role");

			// connect
			// role is only available to its Platform
			matrix.connect(new AuthorizedRoleOn(role, platformProvided));
			pcs.lap("relation");

			// close transaction
			matrix.commit();
			pcs.lap("commit");

			// build the result body
			matrix.fetch(role);
			pcs.lap("fetch");

			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			for (String app : Util.csvToSet(role.getRoleApps())) {
				jsonArrayBuilder.add(app);
			}

			// build the result body
			pcs.stop().log();
			// The response is 201 Created. The Location header holds the same URL as the
			// resource's self link, "custom/roles/" plus the generated name. The application set
			// sent back is the validated request set, not the stored CSV.
			return Response.status(Response.Status.CREATED).entity(APIDocument.builder()
					.data(APICustomRole.role(matrix, role, _appsId, platformProvided)
							.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + role.getName())).build())
							.build())
					.build().toJson())
					.header("Location", APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + role.getName()))
					.build();
		} catch (MatrixException | MQLException e) {
			// Database failures are reported as an internal server error. A failed CSRF check gets
			// a forbidden answer with its CSRF error code.
			logger.error("Exception in POST /api/custom/roles", e);
			return APIUtil.internalServerError(e);
		} catch ( SecurityError e ) {
			logger.error("Exception in POST /api/custom/roles", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		}
	}

	/**
	 * Update an existing custom role
	 * 
	 * Admin of the platform
	 * 
	 * @param request
	 * @param role_name
	 * @throws IOException
	 */
	@PATCH
	@Path("/{role}")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response patch(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("role") String role_name) throws IOException {
		// Updates a role's display name, icon and description, and optionally replaces its
		// application list. The JSON is parsed before the transaction. The lookups, authorization
		// and all attribute checks run inside it, with abort on each early return. The changed
		// role is then saved, its Product title is synced, a cache is expired and the transaction
		// commits.
		PCS pcs = new PCS("api-patch-custom-roles");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// get request body
			JsonObject data = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject body = reader.readObject();
				if (!body.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				data = body.getJsonObject("data");
			} catch (JsonParsingException e) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch ( JsonException e ) {
				logger.error("JsonException",e);
				return APIUtil.JsonError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}

			// data.type
			if (!data.containsKey("type")) {
				return APIUtil.JsonMissingAttributeError("data.type");
			}
			if (!data.getString("type", "").trim().equals("custom/roles")) {
				return APIUtil.JsonResourceTypeConflict("data.type");
			}

			// data.attributes
			if (!data.containsKey("attributes")) {
				return APIUtil.JsonMissingAttributeError("data.attributes");
			}

			// data.attributes
			JsonObject attributes = null;
			try {
				attributes = data.getJsonObject("attributes");
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data.attributes");
			}
			// Only the body's outer structure has been checked so far. The attributes are read one
			// by one further down, after the transaction has opened.
			pcs.lap("body");

			// open RW transaction
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			// provided more information
			Role declaredRole = new Role(role_name);
			// Unlike the read endpoints, this one uses separate exists and fetch calls, with an
			// abort before the not-found answer.
			if (!matrix.exists(declaredRole)) {
				matrix.abort();
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			matrix.fetch(declaredRole);

			// set of Business Authorization declared on this role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				matrix.abort();
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/role", declaredRole.getName());
			}
			if (listAuthRoleOn.size() > 1) {
				matrix.abort();
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// extract platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// check person is administrator on this particular platform
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				matrix.abort();
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// dynamic attributes
			// data.attributes.name
			if (attributes.containsKey("name")) {
				try {
					String _tmp = attributes.getString("name").trim();
					if (_tmp.length() < 3) {
						matrix.abort();
						return APIUtil.badRequest("Role name length must be greater than 3 characters");
					}
					if (_tmp.length() > 45) {
						_tmp = _tmp.substring(0, 45);
					}
					// The new name goes only into the display name. roleName keeps its creation
					// value, and the product title below follows the display name.
					declaredRole.setRoleDisplayName(_tmp);
				} catch (ClassCastException e) {
					matrix.abort();
					return APIUtil.JsonTypeError("data.attributes.name");
				}
			}

			// data.attributes.icon
			if (attributes.containsKey("icon")) {
				try {
					// A present icon must again be a data URI. It replaces the stored icon, and a
					// grayscale copy replaces the disabled icon.
					String _tmp = attributes.getString("icon").trim();
					if (!_tmp.startsWith("data:")) {
						matrix.abort();
						return APIUtil.badRequest("Role icon must follow the data URI scheme");
					}

					String icon = attributes.getString("icon").trim();
					declaredRole.setRoleIcon(icon);

					String disabledImage = icon;
					if (!disabledImage.isEmpty()) {
						try {
							disabledImage = ImageUtil.grayscale(icon);
						} catch (IOException e) {
							matrix.abort();
							return APIUtil.badRequest("Role icon must follow the requested format");
						}
					}
					declaredRole.setRoleIconDisabled(disabledImage);
				} catch (ClassCastException e) {
					matrix.abort();
					return APIUtil.JsonTypeError("data.attributes.icon");
				}
			}

			// data.attributes.description
			if (attributes.containsKey("description")) {
				try {
					// Trimming again after the cut removes spaces left at the end. For example, a
					// 300-character text whose 255th character is a space is stored with 254
					// characters.
					String _tmp = attributes.getString("description").trim();
					if (_tmp.length() > 255) {
						_tmp = _tmp.substring(0, 255);
					}
					declaredRole.setRoleDescription(_tmp.trim());
				} catch (ClassCastException e) {
					matrix.abort();
					return APIUtil.JsonTypeError("data.attributes.description");
				}
			}

			// relationships
			if (data.containsKey("relationships")) {
				// get body relationship
				JsonObject relationships = null;
				try {
					relationships = data.getJsonObject("relationships");
				} catch (ClassCastException e) {
					matrix.abort();
					return APIUtil.JsonTypeError("data.relationships");
				}

				// get relationships platform
				if (relationships.containsKey("platform")) {
					matrix.abort();
					return APIUtil.badRequest("Relationship 'platform' cannot be updated");
				}

				// get relationships applications and data (array)
				if (relationships.containsKey("applications")) {
					JsonObject applications = null;
					try {
						applications = relationships.getJsonObject("applications");
					} catch (ClassCastException e) {
						matrix.abort();
						return APIUtil.JsonTypeError("data.relationships.applications");
					}

					// get application data
					JsonArray applications_data = null;
					if (!applications.containsKey("data")) {
						matrix.abort();
						return APIUtil.JsonMissingAttributeError("data.relationships.applications.data");
					}

					try {
						applications_data = applications.getJsonArray("data");
					} catch (ClassCastException e) {
						matrix.abort();
						return APIUtil.JsonTypeError("data.relationships.applications.data");
					}

					// The applications given here replace the stored list rather than adding to
					// it. A role holding {A, B} that is patched with [C] ends up holding {C}.
					Set<String> _appsId = new HashSet<String>();
					try {
						if (applications_data != null) {
							for (int pos = 0; pos < applications_data.size(); pos++) {
								JsonObject app = applications_data.getJsonObject(pos);

								// data[].type
								if (!app.containsKey("type")) {
									matrix.abort();
									return APIUtil.JsonMissingAttributeError("data.relationships.applications.data[].type");
								}
								if (!app.getString("type", "").trim().equals("custom/applications")) {
									matrix.abort();
									return APIUtil.JsonResourceTypeConflict("data.relationships.applications.data[].type");
								}

								// data[].id
								if (!app.containsKey("id")) {
									matrix.abort();
									return APIUtil.JsonMissingAttributeError(
											"data.relationships.applications.data[].id");
								}

								String appId = null;
								try {
									appId = app.getString("id").trim();
									if (appId.isEmpty()) {
										matrix.abort();
										return APIUtil.JsonMissingAttributeError(
												"data.relationships.applications.data[].id");
									}
									_appsId.add(appId);
								} catch (ClassCastException e) {
									matrix.abort();
									return APIUtil.JsonTypeError("data.relationships.applications.data[].id");
								}
							}
						}
					} catch (ClassCastException e) {
						matrix.abort();
						return APIUtil.JsonTypeError("data.relationships.applications");
					}

					// check at least one app is linked to a custom role
					if (_appsId.isEmpty()) {
						matrix.abort();
						return APIUtil.badRequest("A role must own at least one application");
					}

					// check all applications exist and are custom
					Application current_app;
					// Each replacement application must exist and be custom, checked with the same
					// rules as at creation.
					for (String app : _appsId) {
						current_app = new Application(app);
						if (!matrix.exists(current_app)) {
							matrix.abort();
							return APIUtil.notFound("custom/applications", current_app.getName());
						}
						matrix.fetch(current_app);
						if (!current_app.isCustom()) {
							matrix.abort();
							return APIUtil.badRequest(
									"Application " + current_app.getName() + " cannot be linked to a role");
						}
					}
					declaredRole.setRoleApps(Util.dump(_appsId));
				}
			}

			// update the role
			matrix.update(declaredRole);
			pcs.lap("role");

			// update product
			Product p = new Product(declaredRole.getName());
			p.fetch(matrix);
			p.setTitle(declaredRole.getRoleDisplayName());
			p.update(matrix);
			pcs.lap("product");

			// reset cache
			CacheManager cm = FactoryRepository.getInstance().getCacheManagerRepository(matrix).getCacheManager("prerequisite", CacheManagerRepository.CacheTag.PRODUCT); 
			Cache.named.expire(matrix, cm);

			matrix.commit();
			pcs.lap("commit");

			// The role is fetched again after commit, and the response is built from the stored
			// CSV with the platform resolved earlier.
			matrix.fetch(declaredRole);
			// build the result body
			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			for (String app : Util.csvToSet(declaredRole.getRoleApps())) {
				jsonArrayBuilder.add(app);
			}

			pcs.stop().log();
			return Response.status(Response.Status.OK).entity(APIDocument.builder()
					.data(APICustomRole.role(matrix, declaredRole, Util.csvToSet(declaredRole.getRoleApps()), platform)
							.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + declaredRole.getName())).build())
							.build())
					.build().toJson())
					.build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in PATCH /api/custom/roles/" + role_name, e);
			return APIUtil.internalServerError(e);
		} catch ( SecurityError e ) {
			logger.error("Exception in PATCH /api/custom/roles/" + role_name, e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		}
	}

	/**
	 * Only a (platform) admin can delete a custom role declared on its platform It
	 * will only be possible to delete a custom role if no one is member of this
	 * custom role
	 * 
	 * @param request
	 * @param role_name
	 */
	@DELETE
	@Path("/{role}")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response delete(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("role") String role_name) {
		// Deletes a role on its admin's request. Inside one transaction the handler resolves the
		// platform and checks admin rights. Outside on-premise setups it refuses while any user
		// still holds the role's product. It then removes the relation, the role and the product,
		// queues a refresh and commits, and answers 204 No Content.
		PCS pcs = new PCS("api-delete-custom-roles");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			// The transaction is opened before the role is even looked up, so the lookups and the
			// deletes below run in it.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			// provided more information
			Role declaredRole = new Role(role_name);
			if (!matrix.exists(declaredRole)) {
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			matrix.fetch(declaredRole);

			// set of Business Authorization declared on this role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				matrix.abort();
				logger.error("Role {} is not decalred on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			if (listAuthRoleOn.size() > 1) {
				matrix.abort();
				logger.error("Role {} is decalred on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// extract AuthorizedOnRole relation
			Iterator<?> iter = listAuthRoleOn.iterator();
			AuthorizedRoleOn authRoleOn = (AuthorizedRoleOn) iter.next();
			ComputingEnvironment platform = authRoleOn.getComputingEnvironment();
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// check person is administrator on this particular platform
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				matrix.abort();
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// The holder check runs only when the platform is not on-premise. It asks the
			// user-role repository which users hold the product named after the role on this
			// platform; a non-empty set blocks the delete and the message lists those users.
			// On-premise, the role is deleted even if users still hold it.
			if (!EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
				// Check if someone is using a role before deleting it
				Assignation assignation = FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(declaredRole.getName(), platform.getName());
				Set<String> users = new HashSet<>(assignation.getUsers());
				if (!users.isEmpty()) {
					return APIUtil.forbidden("Cannot delete the custom role: " + declaredRole.getName() + " on platform "
							+ platform.getName() + " because user(s): " + users + " still own(s) it");
				}
			}

			// disconnect custom role from platform
			matrix.disconnect(authRoleOn);
			pcs.lap("relation");

			// delete custom role
			matrix.delete(declaredRole);
			pcs.lap("role");

			// delete associated product
			Product p = new Product(declaredRole.getName());
			if (p.exists(matrix)) {
				p.delete(matrix);
			}
			pcs.lap("product");

			// compass refresh
			PersonServices.refreshCompassID(matrix, user);
			RefreshCompassAsync compassRefresh = new RefreshCompassAsync(matrix);
			compassRefresh.add(platform);
			pcs.lap("compass");

			matrix.commit();
			pcs.lap("commit");
			// The refresher starts after commit, so if commit throws it is never started.
			compassRefresh.start();
			pcs.stop().log();

			return Response.status(Response.Status.NO_CONTENT).build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name, e);
			return APIUtil.internalServerError(e);
		} catch ( SecurityError e ) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name, e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		}
	}

	/**
	 * Return all user on a custom role
	 * 
	 * @param request   the HttpServlet
	 * @param role_name role name
	 * @throws IOException
	 */
	@GET
	@Path("/{role}/relationships/users/{environment}")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getUsersV0(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name,
			@DefaultValue("") @PathParam("environment") String environmentid) throws IOException, MatrixException
	{
		// This older path's environment segment plays no part in the result. The call goes
		// straight to getUsers with the same role name.
		logger.info("attribute environmentid() is deprecated since 21xFD01", environmentid);
		return getUsers(request, role_name);
	}

	/**
	 * Return the users owning a custom role
	 * Only a (platform) admin can list them
	 * 
	 * @param request   the HttpServlet
	 * @param role_name role name
	 * @throws IOException
	 */
	@GET
	@Path("/{role}/relationships/users")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getUsers(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException, MatrixException
	{
		// Lists the users who hold the role's product and are also members of the role's platform.
		// The role and platform are resolved and the caller's admin rights checked as in the other
		// handlers. The two user sets are then intersected, keyed by login.
		PCS pcs = new PCS("api-get-custom-roles-relationships-users");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// provide more information about the custom role
			Role declaredRole = new Role(role_name);
			if (!matrix.existsAndFetch(declaredRole)) {
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}

			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			pcs.lap("authorized-role-on");

			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// extract associated computing environment
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// a person may a custom role declared on a platform if is platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// This map is not filled or read later in the method.
			Map<String, String> mapAdminPartner = new HashMap<>();

			/** Set of persons */
			Map<String, Person> mapPersons = null;
			// A feature flag decides which membership query is used: the one that includes the
			// person UID or the plain one. Both results are keyed by person through mapByPerson.
			if (FeatureRepositoryImpl.isPassportUuidActivated(matrix)) {
				mapPersons = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPersonUID(matrix, platform));
			} else {
				mapPersons = HasMembersUtil.mapByPerson(ComputingEnvironmentUtil.getHasMembersRelationsWithPerson(matrix, platform));
			}
			pcs.lap("all-users");

			// role_name is also the product name
			// only users with a functional license for this product can access it
			Assignation assignationProducts = UserRoleUtil.getProducts(matrix, declaredRole.getName(), platform.getName());

			Set<String> userLogins = assignationProducts.getUsers();
			pcs.lap("products-users");

			APIResourceArray.Builder collectionUsers = APIResourceArray.builder();
			// The result is the intersection of the two sets. With holders {u1, u2} and platform
			// members {u1, u3}, only u1 is listed; a holder who is not a platform member is left
			// out without an error.
			for (String login : userLogins) {
				Person ui = BusinessObjectFactory.getInstance().getPerson(login);

				// extract business member of the platform
				if (mapPersons.containsKey(login)) {
					Person p = mapPersons.get(login);
					APIResource.Builder userResource = APIUser.userResource(matrix, p);

					// no certifications
					userResource.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "users/" + p.getLogin(matrix))).build());
					collectionUsers.add(userResource.build());
				}
			}
			pcs.lap("loop");
			pcs.lap("stop").log();

			// The self link of the collection repeats the role path with "/relationships/users".
			return Response.ok().entity(APIDocument.builder()
					.datas(collectionUsers.build())
					.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + declaredRole.getName() + "/relationships/users")).build())
					.build().toJson())
					.build();
		} catch (MQLException | MatrixException | MalformedURLException e) {
			logger.error("Exception in GET /api/custom/roles/" + role_name + "/relationships/users", e);
			return APIUtil.internalServerError(e);
		}
	}

	/**
	 * Add a new user to a role
	 * Grant User
	 * 
	 * @param request   the request
	 * @param role_name role
	 * @throws IOException
	 */
	@POST
	@Path("/{role}/relationships/users")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response postUsers(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException {
		// Grants the role to the users listed in the body. The array is validated first, then a
		// transaction resolves the role, platform and admin rights. Each login is then classified
		// as newly granted (ok), already holding the role (owned) or not found (ko). The answer is
		// a GrantCustom object whose HTTP status summarizes the mix.
		PCS pcs = new PCS("api-post-custom-roles-relationships-users");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// check body size is not 0
			if( request.getInputStream() == null || request.getContentLength() <= 0 ) { // the size the client gives, not what has arrived yet
				logger.warn("No input data provided");
				return APIUtil.badRequest("No input data provided");
			}
			
			// read array of users
			Set<String> users = new HashSet<String>();
			JsonArray jsonArray = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject jsonData = reader.readObject();
				if (!jsonData.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				// data must be an array. An object there throws ClassCastException, which is
				// reported as a type error on "data".
				jsonArray = jsonData.getJsonArray("data");
			} catch( JsonParsingException e ) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}
			try {
				if (jsonArray != null) {
					for (int pos = 0; pos < jsonArray.size(); pos++) {
						JsonObject personData = jsonArray.getJsonObject(pos);
	
						// data[].type
						if (!personData.containsKey("type")) {
							return APIUtil.JsonMissingAttributeError("data[].type");
						}
						if (!personData.getString("type", "").trim().equals("users")) {
							return APIUtil.JsonResourceTypeConflict("data[].type");
						}
	
						// data[].id
						if (!personData.containsKey("id")) {
							return APIUtil.JsonMissingAttributeError("data[].id");
						}
	
						
						// A non-string id reads as the default empty string and is reported as a
						// missing id, like a blank one.
						String _userId = personData.getString("id", "").trim();
						if (_userId.isEmpty()) {
							return APIUtil.JsonMissingAttributeError("data[].id");
						}
						users.add(_userId);
					}
				}
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}
			
			pcs.lap("body");
			// A present but empty array gets through the loop and is refused here, before any
			// transaction is opened.
			if (users.isEmpty()) {
				logger.warn("Parsing error : no user found");
				return APIUtil.badRequest("Parsing error : no user found");
			}

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Role declaredRole = new Role(role_name);
			if (!matrix.existsAndFetch(declaredRole)) {
				matrix.abort();
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				matrix.abort();
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			if (listAuthRoleOn.size() > 1) {
				matrix.abort();
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// Role has correct MQL representation
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// a person may retrieve custom role declared on a platform if is platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				matrix.abort();
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// The current holders are read for this role and platform only, limited to the
			// requested users. The result holds person names, which are compared with
			// person.getName() below, not with logins.
			Set<String> persons = UserRoleUtil.getProductsWithAllParam(matrix, Collections.singleton(declaredRole.getName()), Collections.singleton(platform.getName()), users).getUsers();
			logger.debug("Role {} has on platform {} granted users [{}]", declaredRole.getName(), platform.getName(), Util.dump(persons));
			logger.debug("Need to add users [{}]", Util.dump(users));
			GrantCustom grantAns = new GrantCustom();
			grantAns.setId(declaredRole.getName());
			for (String login: users) {
				// A login that does not resolve to a person on this platform is recorded as ko and
				// skipped; the other logins are still processed.
				Person person = PersonServices.fetchByLoginAndByPlatform(matrix,login, platform);
				if( person == null ) {
					logger.debug("User {} does not exist",login);
					grantAns.getKo().add(login);
					continue;
				}
				if (!persons.contains(person.getName())) {
					// grant the role product to the user and refresh its affinity
					License license = new License(declaredRole.getName());
					ProductServices.grantProduct(matrix, person, platform.getName(), license);
					Affinity affinity = AffinityUtil.fetch(matrix, person);
					PersonServices.refreshCompassID(matrix, affinity);
					PersonServices.updateLastModified(matrix, affinity);
					pcs.lap("refresh-compass-lastmodified");

					PersonUtil.updateStartupLastModified(matrix, person.getName());
					pcs.lap("updateStartupLastModified");
					grantAns.getOk().add(login);
				} else {
					logger.debug("User {} already owns this role", login);
					grantAns.getOwned().add(login);
				}
			}
			pcs.lap("users");

			// Commit happens before the status is chosen, so a request whose logins were all
			// unknown still commits, with no changes made.
			matrix.commit();
			pcs.lap("commit").log();

			// 400 : no user has been granted nor already owns the role
			// 207 : some users could not be found
			int status = 200;
			if (grantAns.getOk().isEmpty() && grantAns.getOwned().isEmpty()) {
				status = 400;
			} else if (!grantAns.getKo().isEmpty()) {
				status = 207;
			}
			// The GrantCustom entity is sent with no-cache headers, and its id is the role name.
			return Response.status(status).entity(grantAns).cacheControl(RestUtil.noCache()).build();
		} catch ( SecurityError e ) {
			logger.error("Exception in POST /api/custom/roles/" + role_name + "/relationships/users", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		} catch (Exception e) {
			logger.error("Exception in POST /api/custom/roles/" + role_name + "/relationships/users", e);
			return APIUtil.internalServerError(e);
		}
	}

	/**
	 * Deleting user from a role
	 * Ungrant
	 * @param request   the service request
	 * @param role_name role name
	 * @throws IOException
	 */
	@DELETE
	@Path("/{role}/relationships/users")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response deleteUsers(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException {
		// Revokes the role from the users listed in the body. The JSON is parsed first. The role,
		// platform and admin checks then run in a transaction, and the user references are
		// validated inside it because each login is resolved against the platform. The answer is
		// an UnGrantCustom object.
		PCS pcs = new PCS("api-delete-custom-roles-relationships-users");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			// check body size is not 0
			if( request.getInputStream() == null || request.getContentLength() <= 0 ) { // the size the client gives, not what has arrived yet
				logger.warn("No input data provided");
				return APIUtil.badRequest("No input data provided");
			}
			
			// read array of users
			JsonArray jsonArray = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject jsonData = reader.readObject();
				if (!jsonData.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				jsonArray = jsonData.getJsonArray("data");
			} catch( JsonParsingException e ) {
				logger.error("JsonParsingException",e);
				return APIUtil.JsonParsingError(e);
			} catch( ClassCastException e ) {
				return APIUtil.JsonTypeError("data");
			}

			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			// Unlike the grant handler, this one opens the transaction before validating the user
			// list, so each body error below aborts first.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Role declaredRole = new Role(role_name);
			if (!matrix.existsAndFetch(declaredRole)) {
				matrix.abort();
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				matrix.abort();
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			if (listAuthRoleOn.size() > 1) {
				matrix.abort();
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// Role has correct MQL representation
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// a person may retrieve custom role declared on a platform if is platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				matrix.abort();
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// read body
			Set<Person> usersToRemove = new HashSet<Person>();
			// This map goes from person name back to the login as sent, so the ok and ko lists
			// report the client's own identifiers.
			Map<String,String> loginMapping = new HashMap<>();
			try {
				if (jsonArray != null) {
					for (int pos = 0; pos < jsonArray.size(); pos++) {
						JsonObject personData = jsonArray.getJsonObject(pos);
	
						// data[].type
						if (!personData.containsKey("type")) {
							matrix.abort();
							return APIUtil.JsonMissingAttributeError("data[].type");
						}
						if (!personData.getString("type", "").trim().equals("users")) {
							matrix.abort();
							return APIUtil.JsonResourceTypeConflict("data[].type");
						}
	
						// data[].id
						if (!personData.containsKey("id")) {
							matrix.abort();
							return APIUtil.JsonMissingAttributeError("data[].id");
						}
	
						String _userId = personData.getString("id", "").trim();
						if (_userId.isEmpty()) {
							matrix.abort();
							return APIUtil.JsonMissingAttributeError("data[].id");
						}
						// check if user is a valid one
						Person pp = PersonServices.fetchByLoginAndByPlatform(matrix, _userId, platform);
						// A login that does not resolve on this platform is dropped quietly: it
						// appears in neither ok nor ko.
						if(pp != null ) { // add only existing user
							usersToRemove.add(pp);
							loginMapping.put(pp.getName(), _userId);
							logger.debug("add user {} -> {}",_userId,pp.getName());
						}
					}
				}
			} catch (ClassCastException e) {
				matrix.abort();
				return APIUtil.JsonTypeError("data");
			}
			pcs.lap("body");
			// When no sent login resolved to a person, the request is refused and the transaction
			// aborted.
			if (usersToRemove.isEmpty()) {
				matrix.abort();
				logger.warn("Parsing error : no user found");
				return APIUtil.badRequest("Parsing error : no user found");
			}

			// list all members of the role
			Set<String> persons = UserRoleUtil.getProductsWithAllParam(matrix, Collections.singleton(declaredRole.getName()), Collections.singleton(platform.getName()), loginMapping.keySet()).getUsers();
			logger.debug("Role {} has on platform {} granted users [{}]", declaredRole.getName(), platform.getName(), Util.dump(persons));
			logger.debug("Need to remove users [{}]", Util.dump(loginMapping.values().stream().collect(Collectors.toSet())));
			UnGrantCustom ungrantAns = new UnGrantCustom();
			ungrantAns.setId(declaredRole.getName());
			for (Person person: usersToRemove) {
				// remove the role product only from users owning it
				if (persons.contains(person.getName())) {
					UserRoleUtil.removeProduct(matrix, person.getName(), platform.getName(), new License(declaredRole.getName()));
					Affinity affinity = AffinityUtil.fetch(matrix, person);
					PersonServices.refreshCompassID(matrix, affinity);
					PersonServices.updateLastModified(matrix, affinity);
					pcs.lap("refresh-compass-lastmodified");

					PersonUtil.updateStartupLastModified(matrix, person.getName());
					pcs.lap("updateStartupLastModified");
					ungrantAns.getOk().add(loginMapping.get(person.getName()));
				} else {
					logger.debug("User {} does not have this role", declaredRole.getName());
					ungrantAns.getKo().add(loginMapping.get(person.getName()));
				}
			}
			pcs.lap("users");

			matrix.commit();
			pcs.lap("commit").log();

			// 400 : no user has been removed
			// 207 : some users did not own the role
			int status = 200;
			if (ungrantAns.getOk().size() > 0) {
				if (ungrantAns.getKo().size() > 0) {
					status = 207;
				}
			} else {
				status = 400;
			}
			return Response.status(status).entity(ungrantAns).cacheControl(RestUtil.noCache()).build();
		} catch ( SecurityError e ) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/users", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		} catch (Exception e) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/users", e);
			return APIUtil.internalServerError(e);
		}
	}

	/**
	 * Delete all users of a role
	 * All users of the role so delete them all (without check)
	 * 
	 * @param request   the servlet  request
	 * @param role_name role
	 * @throws IOException
	 */
	@DELETE
	@Path("/{role}/relationships/users/all")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response deleteAllUsers(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("role") String role_name) throws IOException {
		// Revokes the role from every user who holds it on its platform, with no request body
		// read. The role, platform and admin checks follow the usual pattern inside a transaction.
		// The handler answers 204 No Content even when nobody held the role.
		PCS pcs = new PCS("api-delete-custom-roles-relationships-users");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Role declaredRole = new Role(role_name);
			if (!matrix.existsAndFetch(declaredRole)) {
				matrix.abort();
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, declaredRole);
			if (listAuthRoleOn.isEmpty()) {
				matrix.abort();
				logger.error("Role {} is not declared on any platform", declaredRole);
				return APIUtil.notFound("custom/roles", declaredRole.getName());
			}
			if (listAuthRoleOn.size() > 1) {
				matrix.abort();
				logger.error("Role {} is declared on several platform", declaredRole);
				return APIUtil.internalServerError("Role " + declaredRole.getName() + " has ambiguous declaration");
			}

			// Role has correct MQL representation
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			// a person may retrieve custom role declared on a platform if is platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				matrix.abort();
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + declaredRole.getName()
						+ " (platform " + platform.getName() + ")");
			}
			pcs.lap("authorization");

			// get list of all members of the role
			Set<String> persons = UserRoleUtil.getProducts(matrix, declaredRole.getName(), platform.getName()).getUsers();
			logger.debug("Role {} has on platform {} granted users [{}]", declaredRole.getName(), platform.getName(), Util.dump(persons));
			logger.debug("Need to remove users [{}]", Util.dump(persons));
			for (String login: persons) {
				// Each holder login is used directly as the person name for removeProduct and for
				// building the Person whose affinity is refreshed.
				UserRoleUtil.removeProduct(matrix, login, platform.getName(), new License(declaredRole.getName()));
				Affinity affinity = AffinityUtil.fetch(matrix, BusinessObjectFactory.getInstance().getPerson(login));
				PersonServices.refreshCompassID(matrix, affinity);
				PersonServices.updateLastModified(matrix, affinity);
				pcs.lap("refresh-compass-lastmodified");

				PersonUtil.updateStartupLastModified(matrix, login);
				pcs.lap("updateStartupLastModified");
			}
			pcs.lap("users");

			// One commit covers all removals. An exception part way through skips it and is
			// answered as an internal server error.
			matrix.commit();
			pcs.lap("commit").log();

			return Response.status(Response.Status.NO_CONTENT).cacheControl(RestUtil.noCache()).build();
		} catch ( SecurityError e ) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/users/all", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
		} catch (Exception e) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/users/all",e);
			return APIUtil.internalServerError(e);
		}
	}
	
	/**
	 * Return all role applications declared on a platform for a specified role name
	 * @param request holder object for passing information to a servlet
	 * @param role_name role name
	 * @return role applications resources
	 * @throws IOException
	 */
	@GET
	@Path("/{role}/relationships/applications")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getApplicationsRelationship(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException, MatrixException {
		// Lists the custom applications bundled in the role. Here the context is not opened in
		// try-with-resources: it is created before the try and closed in the finally block. A
		// failure during authentication therefore leaves the method before any shutdown is needed.
		PCS pcs = new PCS("api-get-custom-roles-single-relationships-applications");
		matrix.db.Context ctx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");
		try {
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(role_name);
			// role must exist and be a custom role
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);
			// The Product with the role's name is loaded so that ProductUtil.isCustomRole can tell
			// a UI-defined role apart from any other role of that name.
			Product product = new Product(role_name);
			product.fetch(matrix);
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom application");
			}
			
			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}
			// retrieve associated business role for a single platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			// a person is not allowed to access details on a custom role if he is not a
			// platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			pcs.lap("authorization");
			APIResourceArray.Builder collectionApplications = APIResourceArray.builder();
			// Each id in the role's CSV becomes an application resource. Its related link is
			// "custom/applications/" plus the id.
			for (String app : Util.csvToSet(role.getRoleApps())) {

				APIResource.Builder application = APICustomApplication.applicationResource(matrix, new Application(app));
				collectionApplications.add(application
						.links(APILinks.builder().related(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/applications" + "/" + app)).build())
						.build());
			}
			pcs.stop().log();
			// return formated response
			return Response.ok()
					.entity(APIDocument.builder().datas(collectionApplications.build())
							.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + role.getName() + "/relationships/applications")).build())
							.build().toJson())
					.build();
		} catch (MQLException | MatrixException | MalformedURLException e) {
			logger.error("Exception in GET /api/custom/roles/" + role_name + "/relationships/applications", e);
			// Unlike the handlers that close their context automatically, these read endpoints
			// send back only the exception message.
			return APIUtil.internalServerError(e.getMessage());
		} finally {
			// shutdown runs on every path out of the try, the early not-found, bad-request and
			// forbidden returns included.
			ctx.shutdown();
		}

	}

	/**
	 * Return the platform relative to a specified role name
	 * @param request holder object for passing information to a servlet
	 * @param role_name role name
	 * @return role platform resource
	 * @throws IOException
	 */
	@GET
	@Path("/{role}/relationships/platform")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getPlatformRelationship(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException, MatrixException {
		// Returns the resource of the platform the role is declared on. It follows the same
		// existence, custom-role, single-relation and admin checks, with the context closed in the
		// finally block.
		PCS pcs = new PCS("api-get-custom-roles-single-relationships-platform");
		matrix.db.Context ctx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");
		try {
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			// Identify the role
			Role role = new Role(role_name);
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);

			Product product = new Product(role_name);
			product.fetch(matrix);
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom role");
			}

			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}

			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			// a person must be platform admin to access to platform details of a role
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			pcs.lap("authorization");

			// The response carries two links: self for this relationship path and related for
			// "environments/" plus the platform name.
			APIResource.Builder environmentResource = APIEnvironment.environmentResource(matrix, platform);
			pcs.stop().log();
			return Response.ok().entity(APIDocument.builder()
					.data(environmentResource.build())
					.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + role.getName() + "/relationships/platform")).related(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments" + "/" + platform.getName())).build())
					.build().toJson())
					.build();

		} catch (MQLException | MatrixException | MalformedURLException e) {
			logger.error("Exception in GET /api/custom/roles/" + role_name + "/relationships/platform", e);
			return APIUtil.internalServerError(e.getMessage());
		} finally {
			ctx.shutdown();
		}
	}

	/**
	 * Return the platform relative to a specified role name
	 * @param request holder object for passing information to a servlet
	 * @param role_name role name
	 * @return role platform resource and role services resources
	 * @throws IOException
	 */
	@GET
	@Path("/{role}/platform")
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response getPlatform(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException, MatrixException {
		// Returns the role's platform together with its services. The same checks and context
		// handling are used as in the relationship endpoint above.
		PCS pcs = new PCS("api-get-custom-roles-single-platform");
		matrix.db.Context ctx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");
		try {
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(role_name);
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);

			Product product = new Product(role_name);
			product.fetch(matrix);
			// Like its sibling endpoints, this one tests isCustomRole.
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom role");
			}

			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}

			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			// a person must be platform admin to access to platform details of a role
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			pcs.lap("authorization");

			// minimum set for computing environment reference
			Set<String> services_terms_filter = new HashSet<String>();
			services_terms_filter.add("Service CEnv");
			services_terms_filter.add("Service Name");
			services_terms_filter.add("Service URL");
			services_terms_filter.add("Service Version");
			services_terms_filter.add("Service Credentials");

			// platform services plus tenant independent services
			APIResource.Builder environmentResource = APIEnvironment.environment(matrix, platform,
					APIEnvironment.services(platform,
							ServiceUtil.fetchServices(matrix, platform.getName(), services_terms_filter),
							APIEnvironment.tenantIndependantServices(matrix)),
					APIUtil.retrieveMyAppsURLFrom(request));
			pcs.stop().log();
			// return formated response
			return Response.ok().entity(APIDocument.builder()
					.data(environmentResource.build())
					.links(APILinks.builder().self(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "custom/roles/" + role.getName() + "/platform")).related(APIUtil.getApiPath(matrix, APIUtil.retrieveMyAppsURLFrom(request), "environments" + "/" + platform.getName())).build())
					.build().toJson())
					.build();
		} catch (MQLException | MatrixException | MalformedURLException e) {
			// The logged path here reads "custom/role", while the route is mounted under
			// "custom/roles".
			logger.error("Exception in GET /api/custom/role/" + role_name + "/platform", e);
			return APIUtil.internalServerError(e.getMessage());
		} finally {
			ctx.shutdown();
		}

	}

	/**
	 * Link RoleApps to the role
	 * 
	 * @param request           holder object for passing information to a servlet
	 * @param role_name         role name
	 * @throws IOException
	 */
	@POST
	@Path("/{role}/relationships/applications")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response postApplicationsRelationship(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException {
		// Adds applications to the role's list without removing any. The body is an array of
		// "custom/applications" references validated before the transaction. The role, platform
		// and admin checks then run, each application is verified, and the merged set is saved.
		// The answer is 204 No Content.
		PCS pcs = new PCS("api-post-custom-roles-single-relationships-applications");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false);){
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			
			// get request body
			JsonArray jsonArray = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject jsonData = reader.readObject();
				if (!jsonData.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				jsonArray = jsonData.getJsonArray("data");
			}  catch( JsonParsingException e ) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch ( JsonException e ) {
				logger.error("JsonException",e);
				return APIUtil.JsonError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}
			// read body
			Set<String> appsId = new HashSet<String>();
			try {
				if (jsonArray == null) {
					// nothing to add
				} else {
					// Each array element must be an object with type "custom/applications" and a
					// non-blank string id. The first bad element stops the request.
					for (int pos = 0; pos < jsonArray.size(); pos++) {
						JsonObject personData = jsonArray.getJsonObject(pos);

						// data[].type
						if (!personData.containsKey("type")) {
							return APIUtil.JsonMissingAttributeError("data[].type");
						}
						if (!personData.getString("type", "").trim().equals("custom/applications")) {
							return APIUtil.JsonResourceTypeConflict("data[].type");
						}

						// data[].id
						if (!personData.containsKey("id")) {
							return APIUtil.JsonMissingAttributeError(".data[].id");
						}
						String _appId = null;
						try {
							_appId = personData.getString("id").trim();
							if (_appId.isEmpty()) {
								return APIUtil.JsonMissingAttributeError("data[].id");
							}
							appsId.add(_appId);
						} catch (ClassCastException e) {
							return APIUtil.JsonTypeError("data[].id");
						}
					}
				}
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data[]");
			}
			// check at least one app is linked to a custom role
			if (appsId.isEmpty()) {
				return APIUtil.badRequest("A role must own at least one application");
			}
			pcs.lap("body");

			// The transaction is opened only after the body is known to name at least one
			// application.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(role_name);

			// role must exist and be a custom role
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);

			Product product = new Product(role_name);
			product.fetch(matrix);
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom application");
			}

			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}
			// retrieve associated business role for a single platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();
			// a person is not allowed to access details on a custom role if he is not a
			// platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			
			pcs.lap("authorization");
			
			// Check all of the applications are present and custom
			Application app;
			// Every added id must name an existing custom application; the first one that does not
			// aborts the transaction.
			for (String id : appsId) {
				app = new Application(id);
				if (!matrix.exists(app)) {
					matrix.abort();
					return APIUtil.notFound("custom/applications", app.getName());
				}
				matrix.fetch(app);
				if (!app.isCustom()) {
					matrix.abort();
					return APIUtil.badRequest("Application " + app.getName() + " cannot be linked to a role");
				}
			}


			// New ids are merged into the current ones. A role holding {A, B} that receives {B, C}
			// ends up holding {A, B, C}.
			Set<String> role_apps_set = Util.csvToSet(role.getRoleApps());

			// include the new roleApps to the role
			role_apps_set.addAll(appsId);

			// Finally dump the roleApps back to the role and save it to the db
			role.setRoleApps(Util.dump(role_apps_set));
			// The merged set is written back as one string and saved; the commit follows right
			// after.
			matrix.update(role);
			pcs.lap("role");

			matrix.commit();
			pcs.lap("commit").log();

			return Response.status(Response.Status.NO_CONTENT).build(); // 204 no content

		} catch (MQLException | MatrixException e) {
			logger.error("Exception in POST /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.internalServerError(e.getMessage());
		} catch ( SecurityError e ) {
			logger.error("Exception in POST /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		} 

	}

	/**
	 * Update rolesApps linked to the role
	 * 
	 * @param request           holder object for passing information to a servlet
	 * @param role_name         role name
	 * @throws IOException
	 */
	@PATCH
	@Path("/{role}/relationships/applications")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response patchApplicationsRelationship(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException {
		// Replaces the role's whole application list with the ids in the body. It uses the same
		// body rules, checks and application verification as the add endpoint, and answers 204 No
		// Content.
		PCS pcs = new PCS("api-patch-custom-roles-single-relationships-applications");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false);) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			// get request body
			JsonArray jsonArray = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject jsonData = reader.readObject();				
				if (!jsonData.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				jsonArray = jsonData.getJsonArray("data");
			} catch( JsonParsingException e ) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch ( JsonException e ) {
				logger.error("JsonException",e);
				return APIUtil.JsonError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}

			// read body 
			Set<String> appsId = new HashSet<String>();
			try {
				if (jsonArray == null) {
					// nothing to add
				} else {
					// The body is parsed exactly as for adding: objects typed
					// "custom/applications", each with a non-blank string id, duplicates merged by
					// the set.
					for (int pos = 0; pos < jsonArray.size(); pos++) {
						JsonObject personData = jsonArray.getJsonObject(pos);

						// data[].type
						if (!personData.containsKey("type")) {
							return APIUtil.JsonMissingAttributeError("data[].type");
						}
						if (!personData.getString("type", "").trim().equals("custom/applications")) {
							return APIUtil.JsonResourceTypeConflict("data[].type");
						}

						// data[].id
						if (!personData.containsKey("id")) {
							return APIUtil.JsonMissingAttributeError(".data[].id");
						}
						String _appId = null;
						try{
							_appId = personData.getString("id").trim();
							if (_appId.isEmpty()) {
								return APIUtil.JsonMissingAttributeError("data[].id");
							}
							appsId.add(_appId);
						} catch(ClassCastException e) {
							return APIUtil.JsonTypeError("data[].id");
						}
					}
				}
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data[]");
			}
			// check at least one app is linked to a custom role
			if(appsId.isEmpty()) {
				return APIUtil.badRequest("A role must own at least one application");
			}
			pcs.lap("body");
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			
			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(role_name);

			// role must exist and be a custom role
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);

			Product product = new Product(role_name);
			product.fetch(matrix);
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom application");
			}
			
			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}
			// retrieve associated business role for a single platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();

			// a person is not allowed to access details on a custom role if he is not a
			// platform administrator
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			pcs.lap("authorization");
			
			// Check all of the applications are present and custom
			Application app;
			// Each replacement must exist and be custom before anything is written.
			for (String id : appsId) {
				app = new Application(id);
				if (!matrix.exists(app)) {
					matrix.abort();
					return APIUtil.notFound("custom/applications", app.getName());
				}
				matrix.fetch(app);
				if (!app.isCustom()) {
					matrix.abort();
					return APIUtil.badRequest("Application " + app.getName() + " cannot be linked to a role");
				}
			}

			// The stored list becomes exactly the request set. A role holding {A, B} that is
			// patched with {C} ends up holding {C}.
			role.setRoleApps(Util.dump(appsId));
			matrix.update(role);
			pcs.lap("role"); 
			
			matrix.commit(); 
			pcs.lap("commit").log(); 
			
			return Response.status(Response.Status.NO_CONTENT).build(); // 204 no content
			
		} catch( MQLException | MatrixException e) {
			logger.error("Exception in PATCH /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.internalServerError(e.getMessage());
		} catch ( SecurityError e ) {
			logger.error("Exception in PATCH /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		}
	}

	/**
	 * Delete roleApps linked to the role
	 * 
	 * @param request           holder object for passing information to a servlet
	 * @param role_name         role name
	 * @throws IOException
	 */
	@DELETE
	@Path("/{role}/relationships/applications")
	@Consumes({ "application/json", "application/vnd.3dcompass+json" })
	@Produces({ "application/json", "application/vnd.3dcompass+json" })
	public Response deleteApplicationsRelationship(@Context HttpServletRequest request, @DefaultValue("") @PathParam("role") String role_name)
			throws IOException {

		// Removes the given applications from the role's list and keeps the rest. The body follows
		// the same shape as for adding, and the role, platform and admin checks are the same. It
		// answers 204 No Content.
		PCS pcs = new PCS("api-delete-custom-roles-single-relationships-applications");
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false);) {
			if( EnvPropertyUtil.isCsrfProtectionActivated(ctx) ) {
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			}
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			// get request body
			JsonArray jsonArray = null;
			try (JsonReader reader = Json.createReader(request.getInputStream())) {
				JsonObject jsonData = reader.readObject();				
				if (!jsonData.containsKey("data")) {
					return APIUtil.JsonMissingAttributeError("data");
				}
				jsonArray = jsonData.getJsonArray("data");
			} catch( JsonParsingException e ) {
				logger.error("JsonParsingException", e);
				return APIUtil.JsonParsingError(e);
			} catch ( JsonException e ) {
				logger.error("JsonException",e);
				return APIUtil.JsonError(e);
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data");
			}

			// read body 
			Set<String> appsId = new HashSet<String>();
			try {
				if (jsonArray == null) {
					// nothing to remove
				} else {
					// The references are validated for shape only. Nothing is checked against
					// existing applications, since the ids are only removed from the stored list.
					for (int pos = 0; pos < jsonArray.size(); pos++) {
						JsonObject personData = jsonArray.getJsonObject(pos);

						// data[].type
						if (!personData.containsKey("type")) {
							return APIUtil.JsonMissingAttributeError("data[].type");
						}
						if (!personData.getString("type", "").trim().equals("custom/applications")) {
							return APIUtil.JsonResourceTypeConflict("data[].type");
						}

						// data[].id
						if (!personData.containsKey("id")) {
							return APIUtil.JsonMissingAttributeError(".data[].id");
						}
						String _appId = null;
						try{
							_appId = personData.getString("id").trim();
							if (_appId.isEmpty()) {
								return APIUtil.JsonMissingAttributeError("data[].id");
							}
							appsId.add(_appId);
						} catch(ClassCastException e) {
							return APIUtil.JsonTypeError("data[].id");
						}
					}
				}
			} catch (ClassCastException e) {
				return APIUtil.JsonTypeError("data[]");
			}
			// check at least one app is given
			if(appsId.isEmpty()) {
				return APIUtil.badRequest("A role must own at least one application");
			}
			pcs.lap("body");

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Role role = new Role(role_name);

			// check role exists
			if (!matrix.exists(role)) {
				return APIUtil.notFound("custom/roles", role_name);
			}
			matrix.fetch(role);

			Product product = new Product(role_name);
			product.fetch(matrix);
			if (!ProductUtil.isCustomRole(product)) {
				return APIUtil.badRequest("Role " + role.getName() + " is not a custom application");
			}

			// set of Business Authorization related to this custom role
			List<AuthorizedRoleOn> listAuthRoleOn = RoleUtil.getAuthorizedRoleOnRelations(matrix, role);
			if (listAuthRoleOn.isEmpty()) {
				logger.error("Role {} is not decalred on any platform", role);
				return APIUtil.notFound("custom/roles", role_name);
			}
			if (listAuthRoleOn.size() > 1) {
				logger.error("Role {} is decalred on several platform", role);
				return APIUtil.internalServerError("Role " + role.getName() + " has ambiguous declaration");
			}
			// retrieve associated business role for a single platform
			ComputingEnvironment platform = listAuthRoleOn.get(0).getComputingEnvironment();

			// only a business administrator may access to custom roles
			if (!PersonUtil.isAdmin(matrix, user, platform)) {
				return APIUtil.forbidden("User " + user.getName() + " cannot manage role " + role.getName() + " (platform "
						+ platform.getName() + ")");
			}
			pcs.lap("authorization");

			// Only delete the apps which are specified
			Set<String> role_apps_set = Util.csvToSet(role.getRoleApps());

			// Set difference: a role holding {A, B, C} asked to remove {B, X} ends up holding {A,
			// C}, and X, which it never held, changes nothing.
			role_apps_set.removeAll(appsId);
			
			// The remaining ids are written back as one string and saved in the open transaction,
			// which the commit below makes permanent.
			role.setRoleApps(Util.dump(role_apps_set));
			matrix.update(role);
			pcs.lap("role");
			
			// close transaction
			
			matrix.commit(); 
			pcs.lap("commit").log(); 
			
			return Response.status(Response.Status.NO_CONTENT).build(); // 204 no content
			
		} catch( MQLException | MatrixException e) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.internalServerError(e.getMessage());
		} catch ( SecurityError e ) {
			logger.error("Exception in DELETE /api/custom/roles/" + role_name + "/relationships/applications", e);
			return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e),"Access forbidden", null);
		}

	}
}
