/*
 * Exposes REST endpoints under /admin/securitycontext that create, read and update a security
 * context through the Matrix API. Each endpoint first calls the inherited auth on the request; if
 * auth throws or returns null, the caller gets a bare 401. Otherwise the endpoint builds a JSON
 * object holding either a message or the context's fields and sends it as a string body. Only the
 * update path opens and closes an explicit transaction.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

@Path("/admin/securitycontext")
public class SecurityContextService extends AuthenticateService {

	@GET() 
	@Path("/create")
	public Response createSecurityContext(@Context HttpServletRequest httpRequest, @DefaultValue("") @QueryParam("description") String description, @DefaultValue("") @QueryParam("role") String role, @DefaultValue("") @QueryParam("collabspace") String collabspace, @DefaultValue("") @QueryParam("organization") String organization ) throws Exception 	{

		// Stays null when auth throws, so the null check below turns an authentication failure
		// into a 401 instead of an exception.
		matrix.db.Context context = null;
        Response response;

		try {
			context = auth(httpRequest);
		} catch (Exception ex) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "SecurityContext: Error during second authentication", ex);
		}

		if (context != null) {
			JsonObjectBuilder job = Json.createObjectBuilder();
			int status = 200;
			try {
		        SecurityContext sc = new SecurityContext();
				// The vault comes from the schema property for the symbolic name
				// vault_eServiceProduction; role, organization and collabspace go in as received,
				// and are empty strings when the query omits them.
				sc.create(context,role,organization,collabspace, null,PropertyUtil.getSchemaProperty("vault_eServiceProduction"), null); 
				sc.setDescription(context, description);
				sc.update(context);
				job.add("message",  "SUCCESS");
			} catch (MatrixException e) {
				// A MatrixException from create, setDescription or update gives 401 with a failure
				// message, while success gives 200 with SUCCESS; both replies carry the wildcard
				// CORS header.
				status = 401;
				e.printStackTrace();
				job.add("message",  "Cannot create Security Context");
			}
			response = Response.status(status).entity(job.build().toString()).header("Access-Control-Allow-Origin", "*").build();
		}else{
			response = Response.status(401).build();
		}
		return response;
	}
	
	@GET() 
	@Path("/details")
	public Response getSecurityContextDetails(@Context HttpServletRequest httpRequest, @DefaultValue("") @QueryParam("pattern") String pattern ) throws Exception 	{

		matrix.db.Context context = null;
        Response response;

		try {
			context = auth(httpRequest);
		} catch (Exception ex) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "securitycontext: Error during second authentication", ex);
		}

		if (context != null) {
			JsonObjectBuilder job = Json.createObjectBuilder();
			try {
		        // The pattern names the security context to look up, and the four fields below are
		        // read from it.
		        SecurityContext sc = SecurityContext.getSecurityContext(context, pattern);
				job.add("organization", sc.getOrganizationName(context));
				job.add("collaborativespace",  sc.getProjectName(context));
				job.add("role",  sc.getRoleName(context));
				job.add("description",  sc.getDescription());

			} catch (MatrixException e) {
	            // The exception is only printed, so fields added before it stay in the body and
	            // the response is still 200.
	            e.printStackTrace();
	        }

			// Unlike create and update, this reply sets no Access-Control-Allow-Origin header.
			response = Response.ok(job.build().toString()).build();
		}else{
			response = Response.status(401).build();
		}
		Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "users: Response =["+response+"]");
		return response;
	}
	
	@GET() 
	@Path("/update")
	public Response updateSecurityContext(@Context HttpServletRequest httpRequest, @DefaultValue("") @QueryParam("name") String name, @DefaultValue("") @QueryParam("description") String description) throws Exception {
		matrix.db.Context context = null;
        Response response;

		try {
			context = auth(httpRequest);
		} catch (Exception ex) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "users: Error during second authentication", ex);
		}

		Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "users: Context="+context);
		if (context != null) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "users: Context user = ["+context.getUser()+"]");
			JsonObjectBuilder job = Json.createObjectBuilder();
			int status = 200;
			try {
		        SecurityContext sc = SecurityContext.getSecurityContext(context, name);
		        // start(true) opens an update transaction so the description change is written by
		        // the commit below, and shutdown then closes the context.
		        context.start(true);
				sc.setDescription(context, description);
				context.commit();
				context.shutdown();
				job.add("message","SUCCESS");
			} catch (MatrixException e) {
				// This failure gives 500, unlike the 401 from create, and names the context in the
				// message.
				status = 500;
				e.printStackTrace();
				job.add("message", "Cannot update security context "+name);
		        try {
		            // Abort only while a transaction is still open, since the failure may come
		            // from the lookup before start or from a step after commit; cleanup errors are
		            // ignored so the 500 reply is still sent.
		            if(context.isTransactionActive()){
		            	context.abort();
		            }
		            context.shutdown();
		        } catch (Exception ec) {
		           	/* DO NOTHING*/;
		        }
			}

			response = Response.status(status).entity(job.build().toString()).header("Access-Control-Allow-Origin", "*").build();
		}else{
			response = Response.status(401).build();
		}
		Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "users: Response =["+response+"]");
		return response;
	}
}
