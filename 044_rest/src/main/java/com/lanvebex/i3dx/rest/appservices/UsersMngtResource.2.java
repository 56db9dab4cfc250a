package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.JsonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users management Resources. <br>
 * Path: /user/
 *
 */
@Path("/user")
@SuppressWarnings("nls")
public class UsersMngtResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	/*
	 * Get all userRoles and attributes need for a given list of user IDs.
	 */
	private Map<String, UserRole> fetchUserRoleByUserIds(
			UserRole userRole, 
			License license, 
			String tenantId, 				
			UserRoleRepository urr, 
			List<String> list ) throws MatrixException, MQLException{

		// Attribute names requested for every user; the repository call receives this same list
		// for each chunk.
		List lstAttr  = new ArrayList<>();
		lstAttr.add(userRole.getAttrGroups());
		lstAttr.add(userRole.getAttrLicensed());
		lstAttr.add(userRole.getAttrRestricted());
		lstAttr.add(userRole.getAttrUser());

		Map<String, UserRole> mapUserRolePersons = new HashMap<>();

		// Partition in chunks of at most 400 elements
		Collection<List<String>> chunkedUIds400 = partition(list, 400);
		for (List<String> uIds : chunkedUIds400) {

			// Each chunk is queried separately and merged, so a user id repeated across chunks
			// keeps the role from the later chunk. The 400 limit bounds how many ids go into one
			// repository call.
			mapUserRolePersons.putAll(urr.getListUsersRolesWithLicenses(uIds,
					lstAttr, license, tenantId));
			logger.trace("value of mapUserRolePersons : {}",mapUserRolePersons);
		}

		return mapUserRolePersons;
	}

	/**
	 * Groups elements by running index divided by chunk size, so with 950 ids and size 400 the
	 * keys are 0, 1 and 2, giving chunks of 400, 400 and 150. The counter is read once per element
	 * in stream order, which is why this must stay a sequential stream. Chunk order in the
	 * returned collection follows the HashMap keys, not the input. An empty list yields an empty
	 * collection.
	 */
	private static <T> Collection<List<T>> partition(List<T> list, final int chunkSizeMaxElements) {
		final AtomicInteger counter = new AtomicInteger(0);
		return list.stream().collect(
				Collectors.groupingBy(element -> counter.getAndIncrement() / chunkSizeMaxElements)
						).values();
	}

	/**
	 * Get a list of deleted user for an already available tenant and corresponding query. <br>
	 * 
	 * Web service GET (URI): /user/deleted <br>
	 */
	@GET
	@Path("/deleted")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getDeletedUser(@Context HttpServletRequest httpServletRequest,
			@DefaultValue("") @QueryParam("platform") 	      String  platform,
			@DefaultValue("0") @QueryParam("offset") 		  int offSet,
			@DefaultValue("10") @QueryParam("limit") 		  int limit,  
			@DefaultValue("") @QueryParam("sort") 			  String  sort, 
			@DefaultValue("asc") @QueryParam("sort_direction") String  sortDirection, 
			@DefaultValue("") @QueryParam("query") String query) throws MatrixException, IOException, MQLException {

		// Both list endpoints share getUsers and differ only by the user-set mode passed in.
		return getUsers(httpServletRequest, platform, offSet, limit, sort, sortDirection, "deleted_users", query);

	}

	/**
	 * Get a list of member user for an already available tenant and corresponding query. <br>
	 * 
	 * Web service GET (URI): /user/members <br>
	 */
	@GET
	@Path("/members")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getMembersUser(@Context HttpServletRequest httpServletRequest,
			@DefaultValue("") @QueryParam("platform") 	      String  platform,
			@DefaultValue("0") @QueryParam("offset") 		  int offSet,
			@DefaultValue("10") @QueryParam("limit") 		  int limit,  
			@DefaultValue("") @QueryParam("sort") 			  String  sort, 
			@DefaultValue("asc") @QueryParam("sort_direction") String  sortDirection, 
			@DefaultValue("") @QueryParam("query") String query) throws MatrixException, IOException, MQLException {

		return getUsers(httpServletRequest, platform, offSet, limit, sort, sortDirection, "members_users", query);

	}

	/**
	 * Generic method used to fetch user
	 * @param httpServletRequest
	 * @param platform
	 * @param offSet
	 * @param limit
	 * @param sort
	 * @param sortDirection
	 * @param userMode
	 * @param query
	 * @return user in JSON format
	 * @throws MatrixException
	 * @throws IOException
	 * @throws MQLException
	 */
	private Response getUsers(HttpServletRequest httpServletRequest, String platform,  int offSet, int limit, String sort, String sortDirection, String userMode, String query) throws MatrixException, IOException, MQLException {

		// Timer labels recorded by the lap calls below end up in the response through
		// RestResponse.success.
		PCS pcs = new PCS("/user/member|deleted");

		JsonObjectBuilder bObj = Json.createObjectBuilder();

		try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

			Matrix mx = new Matrix(ctx);
			pcs.lap("authenticateAsUser");
			logger.info(RestUtil.dump(httpServletRequest, mx));

			// Dates in the response are formatted with the caller's locale and UTC offset from the
			// request.
			DateFormatter dtf = new DateFormatter(
					httpServletRequest.getLocale(),
					RestUtil.getUTCOffset(httpServletRequest));

			// Test if the platform exist
			boolean check = PlatformServices.isExist(mx,platform);

			// Existence is checked before the manager check, so an unknown platform yields 400
			// rather than 403.
			if (!check) {
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : "+platform+" doesn't exist!");
			}
			pcs.lap("tenant_existence");

			//Checks permissions
			String user = mx.getUser();
			if (!UsersMngtServices.isManagedPlatform(mx, platform, user)) {
				return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : " + user + " isn't a manager of platform " + platform + "!");
			}
			pcs.lap("permissions");	

			// Sanitize the query
			query = StringUtil.sanitizeQuery(query);

			Map<?, ?> mapt = UsersMngtServices.getUserFromSet(mx,
					userMode, bObj, sort, sortDirection, platform, limit, offSet,
					query, dtf);
			// The service writes its result rows into bObj and reports the total match count under
			// "count"; a missing or non-integer entry fails here.
			int maxCount = (Integer) mapt.get("count");

			// A zero count is let through, so an empty result set returns an empty success rather
			// than an offset error. An offset equal to the count is also accepted.
			if(maxCount > 0 && maxCount < offSet) {
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : the requested offset ("+offSet+") can't be above the maximum count of user ("+maxCount+") !");
			}

			pcs.lap("end-deleted").log();	

			return RestResponse.success(bObj.build().toString(),httpServletRequest,pcs,RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * Anonymize for a managed platform a user in list <br>
	 * 
	 * Web service PUT (URI): /user/anonymized <br>
	 * 
	 * users (Json Array, mandatory) : List of IDs of the users to anonymize. <br/>
	 * platform (mandatory) : Tenant ID.
	 */
	@SuppressWarnings("deprecation")
	@PUT
	@Path("/anonymized")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response anonymized(MultivaluedMap<String, String> fromParams,
			@Context HttpServletRequest httpServletRequest) {

		PCS pcs = new PCS("[PUT] /user/anonymized");

		JsonArray arrayUserIds = null;
		String value = null;

		// Localized messages catalog
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", httpServletRequest.getLocale());

		try {

			try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

				Matrix matrix = new Matrix(ctx);
				pcs.lap("getAuthenticatedContext");
				logger.info(RestUtil.dump(httpServletRequest, matrix));

				String userLogin = matrix.getUser();
				// Manage CSRF Token.
				if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext())) {
					// Runs before any parameter is read, so a request with a bad token never
					// reaches validation or anonymization. The token is taken from the
					// X-DS-CSRFTOKEN header; a failure surfaces as SecurityError and becomes a 403
					// below.
					SecurityCSRF.checkTokenCSRF(httpServletRequest, httpServletRequest.getHeader("X-DS-CSRFTOKEN") );
				}

				// Test if the list userIds exist AND if the list is empty or not
				List<String> values;
				if ( fromParams.containsKey("users")) {
					values = fromParams.get("users");
				} else {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST,"Bad request : [users] parameter is mandatory !");
				}

				// Only the first "users" value is parsed; it must be a JSON array literal, and any
				// other JSON or malformed text throws and becomes a server error.
				try (JsonReader jsonReader = Json.createReader(new StringReader(values.get(0)))) {
					arrayUserIds= jsonReader.readArray();
				}
				logger.trace("YGD1 JSON TEST users : {}", arrayUserIds);

				// An empty array such as [] is rejected before the platform is looked up.
				boolean bUserIdsListEmpty = (arrayUserIds == null) || (arrayUserIds.isEmpty());

				if (bUserIdsListEmpty) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : there is no user to anonymise !");
				} else {
					pcs.lap("test-anonymised-list");	
				}

				// Test if the platform exist
				if (fromParams.containsKey("platform")) {
					values = fromParams.get("platform");
					// Only the first "platform" value is used when several are sent.
					value = values.get(0);
					logger.trace("YGD1 JSON TEST platform : {}",value);
				} else {				
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [platform] parameter is mandatory !");
				}

				boolean check = PlatformServices.isExist(matrix, value);

				if (!check) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : tenant "+value+" doesn't exist!");
				}
				pcs.lap("tenant-existence");
				// Check permissions
				if (!UsersMngtServices.isManagedPlatform(matrix, value, userLogin)) {
					return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : "+ userLogin +" isn't a manager of platform "+value+"!");
				}
				pcs.lap("permissions");

				// Get tenant NLS Name Attribute
				matrix.beginTransactionReadOnly();
				ComputingEnvironment ce = new ComputingEnvironment(value);
				matrix.fetch(ce);
				matrix.abort();


				// convert JsonArray of userIds
				JsonServices jserv = new JsonServices();
				List<String> userIds = jserv.convertToListString(arrayUserIds);

				// A false result is reported as a partial outcome with a warning, not as an error.
				boolean bIsAnonimazed = 
						UsersMngtServices.anonymize(matrix, value, userIds);

				if (bIsAnonimazed) {
					return RestResponse.success(nlsCatalog.getMessage("anonymized.success",
							new Object[]{ce.getDisplayName()}));	
				} else {
					return RestResponse.warningMessage(nlsCatalog.getMessage("anonymized.partial"));
				}

			}

		} catch (SecurityError secError) {
			// Security errors must be caught before the general Exception clause, which would
			// otherwise turn them into server errors.
			logger.error("Exception in PUT /anonymized", secError);
			return RestResponse.error(403, secError.getMessage(), "Access forbidden");

		} catch (Exception e) {
			// Set the response to a well-formed message
			return RestResponse.serverError(e.getMessage());

		}
	}

	/**
	 * Definitively delete for a managed platform a user in list <br>
	 * 
	 * Web service DELETE (URI): /user/anonymized <br>
	 * 
	 * users (Json Array, mandatory) : List of IDs of the users to delete. <br/>
	 * platform (mandatory) : Tenant ID.
	 */
	@DELETE
	@Path("/anonymized")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response deleteAnonymized(  MultivaluedMap<String, String> fromParams, 
			@Context HttpServletRequest httpServletRequest) {

		PCS pcs = new PCS("[DELETE] /user/anonymized");

		JsonArray arrayUserIds = null;
		String tenantId = null;

		// Localized messages catalog
		NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt", httpServletRequest.getLocale());

		try {

			try(matrix.db.Context ctx = getAuthenticatedContext(httpServletRequest, false)){

				Matrix matrix = new Matrix(ctx);
				pcs.lap("getAuthenticatedContext");
				logger.info(RestUtil.dump(httpServletRequest, matrix));

				// Manage CSRF Token.
				if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext())) {
					SecurityCSRF.checkTokenCSRF(httpServletRequest, httpServletRequest.getHeader("X-DS-CSRFTOKEN") );
				}

				// Test if the list userIds exist AND if the list is empty or not
				List<String> values;
				if ( fromParams.containsKey("users")) {
					values = fromParams.get("users");
				} else {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST,"Bad request : [users] parameter is mandatory !");
				}

				try (JsonReader jsonReader = Json.createReader(new StringReader(values.get(0)))) {
					arrayUserIds= jsonReader.readArray();
				}

				boolean bUserIdsListEmpty = (arrayUserIds == null) || (arrayUserIds.isEmpty());

				if (bUserIdsListEmpty) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : there is no user to anonymise !");
				} else {
					pcs.lap("test-anonymised-list");	
				}

				// Test if the platform exist
				if (fromParams.containsKey("platform")) {
					values = fromParams.get("platform");
					tenantId = values.get(0);
					logger.trace("YGD1 JSON TEST platform : {}",tenantId);
				} else {				
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [platform] parameter is mandatory !");
				}

				boolean check = PlatformServices.isExist(matrix, tenantId);

				if (!check) {
					return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : tenant "+tenantId+" doesn't exist!");
				}
				pcs.lap("tenant-existence");

				// Check permissions
				String userLogin = matrix.getUser();
				if (!UsersMngtServices.isManagedPlatform(matrix, tenantId, userLogin)) {
					return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : "+ userLogin +" isn't a manager of platform "+tenantId+"!");
				}
				pcs.lap("permissions");

				// convert JsonArray of userIds
				List<String> userIds = new ArrayList<>();
				// Every array element must be a JSON string; getValuesAs fails on numbers or
				// objects.
				for (JsonString jsonString : arrayUserIds.getValuesAs(JsonString.class)) {
					userIds.add(jsonString.getString());
				}

				// Do Call delete anonymized for tenant
				matrix.beginTransactionReadWrite();
				boolean bDeleteanonymized
				= UsersMngtServices.deleteAnonimized(matrix, userIds, tenantId);
				matrix.commitWithCheck();
				pcs.log();

				if (bDeleteanonymized) {
					return RestResponse.success(nlsCatalog.getMessage("anonymized.delete.success", new Object[]{tenantId}));	
				} else {
					return RestResponse.warningMessage(nlsCatalog.getMessage("anonymized.delete.partial", new Object[]{tenantId}));
				}

			}

		} catch (MatrixException | MQLException e) {
			// Set the response to a well-formed message

			return RestResponse.serverError(e.getMessage());

		} catch (SecurityError secError) {
			logger.error("Exception in DELETE /anonymized", secError);
			return RestResponse.error(403, secError.getMessage(), "Access forbidden");
		}
	}
}
