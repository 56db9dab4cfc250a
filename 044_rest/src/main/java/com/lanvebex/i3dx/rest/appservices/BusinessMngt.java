/*
 * Exposes JAX-RS endpoints under /business for creating and deleting a business service, creating,
 * reading and updating a per-tenant application keyed by role, and issuing tokens. Most handlers
 * follow one pattern: validate parameters, open a Matrix session as DB admin, read the caller's
 * CAS attributes, optionally require that the caller is a tenant admin or holds PMP token-creation
 * rights, then delegate to BusinessMngtServices and turn its outcome into a JSON response. The
 * session is shut down in a finally block, so early error returns inside the try also release it.
 * Failures go through RestUtil.errorResponse with a 400, 403 or 500 status.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest Service for business management interactions.
 */

@Path("/business")
public class BusinessMngt extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(BusinessMngt.class);
	
	/**
	 * Form field carrying the token for the service endpoints, and the key under which
	 * deleteService echoes it back.
	 */
	public static final String TOKEN_KEY = "token";
	/**
	 * JSON body key for the optional role in createApp and updateApp; getApp and getToken read
	 * role from a query parameter instead.
	 */
	public static final String ROLE_KEY = "role";
	/**
	 * Response key under which createService and deleteService return the caller's CAS id.
	 */
	public static final String FM_KEY = "firstManager";
	
	/**
	 * Create a service for business.
	 */

	@POST
	@Path("/service")
	@Consumes({"application/x-www-form-urlencoded"})
	@Produces({"application/ds-json", "application/json"})
	public Response createService(MultivaluedMap<String, String> map,@Context HttpServletRequest req) throws MatrixException {
		// The label names the endpoint; laps mark each stage, and log() is reached only on the
		// success path, so early returns skip it.
		final PCS pcs = new PCS("[POST] /business/service");
		// Checked before any session is opened, so a missing token returns 400 without touching
		// the database.
		if(!map.containsKey(TOKEN_KEY)) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [" + TOKEN_KEY + "] parameter is mandatory !");
    	}
    	Matrix matrix = new Matrix();
    	try {
    		try {
    			// An authentication failure returns 500 with the exception text; the finally block
    			// still shuts the context down.
    			matrix.authenticateAsDBAdmin();
    		} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - "+e.getMessage());
			}
    		pcs.lap("authenticateAsDBAdmin");
    		logger.info(RestUtil.dump(req, matrix));
    		// The caller's identity comes from the CAS attributes on the request, not from the
    		// form; its id becomes the firstManager value in the reply.
    		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(req);
    		pcs.lap("user-infos");
    		String userId = properties.get(CASUtil.Attribute.id);
    		String token = map.get(TOKEN_KEY).get(0);
        	JsonObjectBuilder result = Json.createObjectBuilder();
            logger.debug("token received in BASE64");
            try {
				// The service writes its outcome into result, either data or an error entry with
				// an error_type; any exception it throws is answered with 500 as a decryption
				// failure, without its message.
				BusinessMngtServices.createService(result, matrix, token, properties);
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Decryption failed");
			}
            JsonObject res = result.build();
            // An error_type of br maps to 400 and sr maps to 500, each carrying the service's
            // error text.
            if(res.containsKey("error")) {
            	String type = res.getString("error_type");
            	switch(type) {
            	case "br" : return RestUtil.errorResponse(Status.BAD_REQUEST,res.getString("error"));
            	case "sr" : return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR,res.getString("error"));
            	}
            }
    	    // JsonObject is immutable, so a new builder seeded from res is needed to append the
    	    // caller id; with user id u1, {"a":1} becomes {"a":1,"firstManager":"u1"}.
    	    result = Json.createObjectBuilder(res).add(FM_KEY, userId);
            pcs.log();
    	    return Response
    	        .ok(result.build().toString())
    	        .header("Content-Type", "application/json")
    	        .cacheControl(RestUtil.noCache())
    	        .build();
    	} finally {
    		matrix.getContext().shutdown();
    	}
	}

	/**
	 * Delete a service for business.
	 */
	
	@DELETE
	@Path("/service")
	@Consumes({"application/x-www-form-urlencoded"})
	@Produces({"application/ds-json", "application/json"})
	public Response deleteService(MultivaluedMap<String, String> map,@Context HttpServletRequest req) {
		// Opens no database session: it only echoes the submitted token and the caller's CAS id
		// back as JSON.
		final PCS pcs = new PCS("[DELETE] /business/service");
		if(!map.containsKey("tenant")) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
    	}
		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(req);
		pcs.lap("user-infos");
		String userId = properties.get(CASUtil.Attribute.id);
		String token = map.get(TOKEN_KEY).get(0);
    	JsonObjectBuilder result = Json.createObjectBuilder();
		result.add(TOKEN_KEY,token);
		result.add(FM_KEY, userId);
        pcs.log();
	    return Response
	        .ok(result.build().toString())
	        .header("Content-Type", "application/json")
	        .cacheControl(RestUtil.noCache())
	        .build();
	}

	/**
	 * Create an application for business.
	 */
	
	@POST
	@Path("/app")
	@Consumes({"application/ds-json", "application/json"})
	@Produces({"application/ds-json", "application/json"})
	public Response createApp(Map<String, Object> json, @Context HttpServletRequest req) throws MatrixException {
		// Required keys are checked one at a time, so the 400 names the first missing key in the
		// order displayName, uri, tenant.
		final PCS pcs = new PCS("[CREATE] /business/app");
		if(!json.containsKey("displayName")) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [displayName] parameter is mandatory !");
    	}
		String displayName = (String)json.get("displayName");
		
		if(!json.containsKey("uri")) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [uri] parameter is mandatory !");
    	}
		String uri = (String)json.get("uri");
		
		if(!json.containsKey("tenant")) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
    	}
		String tenant = (String)json.get("tenant");

		// When role is absent it defaults to PMP, so a body without role addresses the tenant's
		// PMP application.
		String role = "PMP";
		if(json.containsKey(ROLE_KEY)) {
			role = (String)json.get(ROLE_KEY);
		}

		// icon defaults to an empty string rather than null before it reaches the creation
		// service.
		String icon = "";
		if(json.containsKey("icon")) {
			icon = (String)json.get("icon");
		}
		
    	Matrix matrix = new Matrix();
    	try {
    		try {
    			matrix.authenticateAsDBAdmin();
    		} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - "+e.getMessage());
			}
    		pcs.lap("authenticateAsDBAdmin");
    		logger.info(RestUtil.dump(req, matrix));
    		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(req);
    		pcs.lap("user-infos");
    		String userId = properties.get(CASUtil.Attribute.id);
    		Person p = BusinessObjectFactory.getInstance().getPerson(userId);
    		// The tenant id becomes the ComputingEnvironment used both for the admin check and for
    		// creation.
    		ComputingEnvironment ce = new ComputingEnvironment(tenant);
    		try {
        		// Access is granted if the caller is an admin of this tenant or holds PMP
        		// token-creation rights; 403 is returned only when both checks fail, and an
        		// exception from either check gives 500.
        		if(!PersonUtil.isAdmin(matrix, p, ce) && !AccessControls.hasAuthorizationPMPTokenCreation(matrix, userId)) {
    				logger.warn("User {} is not manager of platform {} so he cannot create custom applications", p, ce);
    				return RestResponse.forbidden();
    			}				
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Admin verification failed - "+e.getMessage());
			}
    		pcs.lap("permission");
            JsonObject pmpApp = null;
            try {
            	// Looks up an existing app for this tenant and role; an empty JSON object means
            	// none exists.
            	pmpApp = BusinessMngtServices.getPMPApp(matrix,tenant, role);
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : App update failed - "+e.getMessage());
			}
    		pcs.lap("read-app");
            // Creation happens only when no app exists, so a second call with the same tenant and
            // role returns 400 instead of a duplicate; a successful create answers 200 with no
            // body.
            if(pmpApp.isEmpty()) {
	            BusinessMngtServices.createPMPApp(matrix, displayName, ce, role, uri, icon, p);
	    		pcs.log();
	    	    return Response.ok().build();
            } else {
        		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : app already exists !");
            }
	    	    
    	} finally {
    		matrix.getContext().shutdown();
    	}
	}

	/**
	 * Read an application for business.
	 */
	
	@GET
	@Path("/app")
	@Produces({"application/ds-json", "application/json"})
	public Response getApp(@DefaultValue("") @QueryParam("tenant") String tenant, @DefaultValue("") @QueryParam("role") String role,@Context HttpServletRequest request) throws MatrixException {
		// Both query parameters default to an empty string, so a missing parameter and an empty
		// one are both rejected with 400; unlike createApp, role has no PMP default here.
		final PCS pcs = new PCS("[GET] /business/app");
		if(tenant.isEmpty()) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
    	}
		if(role.isEmpty()) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [role] parameter is mandatory !");
    	}
    	Matrix matrix = new Matrix();
    	try {
    		try {
    			matrix.authenticateAsDBAdmin();
    		} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - "+e.getMessage());
			}
    		pcs.lap("authenticateAsDBAdmin");
    		logger.info(RestUtil.dump(request, matrix));
    		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(request);
    		pcs.lap("user-infos");
    		String userId = properties.get(CASUtil.Attribute.id);
    		Person p = BusinessObjectFactory.getInstance().getPerson(userId);
    		ComputingEnvironment ce = new ComputingEnvironment(tenant);
    		try {
        		// Same admin-or-token-rights check as createApp, with the same 403 and 500
        		// outcomes.
        		if(!PersonUtil.isAdmin(matrix, p, ce) && !AccessControls.hasAuthorizationPMPTokenCreation(matrix, userId)) {
    				logger.warn("User {} is not manager of platform {} so he cannot fetch custom applications", p, ce);
    				return RestResponse.forbidden();
    			}				
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Admin verification failed - "+e.getMessage());
			}
    		pcs.lap("permission");
    		JsonObject pmpApp = null;
            try {
            	pmpApp = BusinessMngtServices.getPMPApp(matrix,tenant, role);
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : App update failed - "+e.getMessage());
			}
    		pcs.lap("read-app");
            pcs.log();
    	    // The app JSON is returned as it is, so when no app exists for the tenant and role the
    	    // body is {}.
    	    return Response.ok(pmpApp.toString()).build();
    	} finally {
    		matrix.getContext().shutdown();
    	}
	}

	/**
	 * Update an application for business.
	 */
	
	@PUT
	@Path("/app")
	@Consumes({"application/ds-json", "application/json"})
	@Produces({"application/ds-json", "application/json"})
	public Response updateApp(Map<String, Object> json, @Context HttpServletRequest req) throws MatrixException {
		// A missing displayName or icon becomes an empty string, and at least one must be
		// non-empty; for example {"icon":"i.png","tenant":"t1"} passes and sends an empty
		// displayName to the update service.
		final PCS pcs = new PCS("[UPDATE] /business/app");
		String displayName = "";
		if(json.containsKey("displayName")) {
			displayName = (String)json.get("displayName");
		}		
		String icon = "";
		if(json.containsKey("icon")) {
			icon = (String)json.get("icon");
		}
		if(displayName.isEmpty() && icon.isEmpty()) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : either [icon] or [displayName] need to be given !");
		}
		
		if(!json.containsKey("tenant")) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
    	}
		String tenant = (String)json.get("tenant");

		// role defaults to PMP, as in createApp.
		String role = "PMP";
		if(json.containsKey(ROLE_KEY)) {
			role = (String)json.get(ROLE_KEY);
		}
		
    	Matrix matrix = new Matrix();
    	try {
    		try {
    			matrix.authenticateAsDBAdmin();
    		} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - "+e.getMessage());
			}
    		pcs.lap("authenticateAsDBAdmin");
    		logger.info(RestUtil.dump(req, matrix));
    		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(req);
    		pcs.lap("user-infos");
    		String userId = properties.get(CASUtil.Attribute.id);
    		Person p = BusinessObjectFactory.getInstance().getPerson(userId);
    		ComputingEnvironment ce = new ComputingEnvironment(tenant);
    		try {
        		if(!PersonUtil.isAdmin(matrix, p, ce) && !AccessControls.hasAuthorizationPMPTokenCreation(matrix, userId)) {
    				logger.warn("User {} is not manager of platform {} so he cannot create custom applications", p, ce);
    				return RestResponse.forbidden();
    			}				
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Admin verification failed - "+e.getMessage());
			}
    		pcs.lap("permission");
            try {
            	// No existence check is made before updating; any exception from the update
            	// service is answered with 500 and its message.
            	BusinessMngtServices.updatePMPApp(matrix, displayName, ce, icon, role);
			} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : App update failed - "+e.getMessage());
			}
            pcs.log();
    	    return Response.ok().build();
    	} finally {
    		matrix.getContext().shutdown();
    	}
	}

	/**
	 * Delete an application for business.
	 */
	
	@DELETE
	@Path("/app")
	@Consumes({"application/x-www-form-urlencoded"})
	@Produces({"application/ds-json", "application/json"})
	public Response deleteApp(MultivaluedMap<String, String> json,@Context HttpServletRequest req) {
		return Response.ok().build();
	}

	/**
	 * Read a service token for business.
	 */
	
	@GET
	@Path("/token")
	@Produces({"application/ds-json", "application/json"})
	public Response getToken(@DefaultValue("")@QueryParam("platform") String platformId,@DefaultValue("") @QueryParam("role") String roleId, @DefaultValue("") @QueryParam("expPlatform") String expPlatformId,@DefaultValue("") @HeaderParam("X-3DCOMPASS") String actionHashValue,@Context HttpServletRequest request) throws MatrixException {
		// platform and role are required; expPlatform is optional and only extends the hashed data
		// below.
		final PCS pcs = new PCS("[GET] /business/token");
		if(platformId.isEmpty()) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
    	}
		if(roleId.isEmpty()) {
    		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : [role] parameter is mandatory !");
    	}
    	Matrix matrix = new Matrix();
    	try {
    		try {
    			matrix.authenticateAsDBAdmin();
    		} catch (Exception e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - "+e.getMessage());
			}
    		pcs.lap("authenticateAsAdmin");
    		logger.info(RestUtil.dump(request, matrix));
    		// Two ways to authorize: without an X-3DCOMPASS header the CAS user must hold PMP
    		// token-creation rights, else 403; with the header, its value must match a hash of the
    		// query parameters, and the CAS identity is not read.
    		if(actionHashValue.isEmpty()) {
        		Map<CASUtil.Attribute, String> properties = RestCASUtil.getUserInfos(request);
        		String userId = properties.get(CASUtil.Attribute.id);
        		if(!AccessControls.hasAuthorizationPMPTokenCreation(matrix,userId)) {
    				return RestUtil.errorResponse(Status.FORBIDDEN, "Forbidden : You can't create token ");
    			} else {
            		pcs.lap("user-infos");            			
    			}
    		} else {
    			// The hashed data joins the parameters with a bar: platform p1 and role r1 give
    			// p1|r1, and adding expPlatform p2 gives p1|r1|p2, so the sender must hash exactly
    			// the same string.
    			String data = platformId+"|"+roleId;
    			if(!expPlatformId.isEmpty()) {
    				data+="|"+expPlatformId;
    			}
    			String computedHashValue;
    			try {
    				computedHashValue = HashUtil.synchroSecurity(data);
    			} catch (Exception e) {
					return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Security Failed - "+e.getMessage());
				}
            	// A hash mismatch is answered with 400, not 403.
            	if(!computedHashValue.equals(actionHashValue)) {
            		return RestUtil.errorResponse(Status.BAD_REQUEST, "Bad request : security failed !");
            	}
    		}
            Map<String,String> urlsMap = new HashMap<>();
            try {
            	// A null map is answered with 500, a SecurityError with 500 without its message,
            	// and other exceptions leave the method once the finally block has run.
            	urlsMap = BusinessMngtServices.getRedirectURL(matrix, roleId, platformId);
            	if(urlsMap == null) {
            		return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : MQL Error");

            	}
        		pcs.lap("encrypt-token");
			} catch (SecurityError e) {
				return RestUtil.errorResponse(Status.INTERNAL_SERVER_ERROR, "Server Error : Encryption failed");
			}
        	// Each map entry is copied as a string member of a nested tokens object, so {a=u1}
        	// gives {"tokens":{"a":"u1"}} and an empty map gives {"tokens":{}}.
        	JsonObjectBuilder result = Json.createObjectBuilder();
        	JsonObjectBuilder builder = Json.createObjectBuilder();
	    	for(Map.Entry<String, String> tokenIDEntry : urlsMap.entrySet()) {
	    		builder.add(tokenIDEntry.getKey(), tokenIDEntry.getValue());
	    	}	    	
	    	result.add("tokens",builder);
	        pcs.log();
    	    return Response
	    	        .ok(result.build().toString())
	    	        .header("Content-Type", "application/json")
	    	        .cacheControl(RestUtil.noCache())
	    	        .build();
    	} finally {
    		matrix.getContext().shutdown();
    	}
	}
}
