/*
 * Exposes REST endpoints under /security that encrypt text, decrypt text and hand out a CSRF
 * token. Each handler first opens an authenticated database context through the base service and
 * wraps it in a Matrix, which is passed to the Security helpers for encryption and decryption.
 * Encryption takes a form field while decryption reads the raw request body; both reply with plain
 * text and turn a SecurityError into a server error carrying its message. The CSRF handler records
 * a lap after each step and returns the token in both a JSON body and a response header.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.Security;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/security")
public class SecurityResources extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(SecurityResources.class);
	
	
	@POST
	@Path("/encrypt")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.TEXT_PLAIN })
	public Response encrypt(
			@Context final HttpServletRequest request,
			@DefaultValue(value = "") @FormParam("value") String body
	) {
		// The context is opened before the empty check, so authentication runs even for empty
		// input, and try-with-resources closes it on every return.
		try(matrix.db.Context context = this.getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			// Because of the DefaultValue, a missing field arrives as an empty string and gets the
			// same 400 as an explicitly blank one.
			if(body == null || body.isEmpty()) {
				logger.error("Request body is empty");
				return Response.status(Response.Status.BAD_REQUEST).entity("Body is empty").build();
			}
			return Response.ok(Security.encrypt(body, matrix)).build();
		} catch(SecurityError e) {
			logger.error("Unable to encrypt data", e);
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
	
	
	@POST
	@Path("/decrypt")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response decrypt(
			@Context final HttpServletRequest request
	) {
		try(matrix.db.Context context = this.getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			
			String body;
			try {
				logger.debug("Get servlet input stream");
				ServletInputStream input = request.getInputStream();
				logger.debug("Read servlet input stream");
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line;
				// readLine strips line terminators and they are not re-added, so a body of
				// "ab\ncd" is passed to decrypt as "abcd".
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				body = builder.toString();
				logger.debug("Read body is\n{}", body);
			} catch(Exception e) {
				logger.error("Unable to read request body", e);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			}
			if(body.isEmpty()) {
				logger.error("Request body is empty");
				return Response.status(Response.Status.BAD_REQUEST).entity("Body is empty").build();
			}
			String plain;
			try {
				plain = Security.decrypt(body, matrix);
			} catch (SecurityError e) {
				logger.error("Exception in POST /security/decrypt", e);
				return Response.serverError().entity(e.getMessage()).build();
			}
			return Response.ok(plain).build();
		}
	}
	
	
	@GET
	@Path("/csrf")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response csrf(
			@Context final HttpServletRequest request
	) {
		PCS pcs = new PCS("generate-csrf-token");
		// The context is used only for authentication and the request dump, and it is closed
		// before the token is fetched.
		try (matrix.db.Context context = this.getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			if(logger.isInfoEnabled()) logger.info(RestUtil.dump(request, matrix));			
		}
		String token = SecurityCSRF.getOrGenerateTokenCSRF(request);
		pcs.lap("getOrGenerateTokenCSRF");
		// The token goes under the same key in the JSON body and in the header, and noCache is
		// applied to the response.
		String respbody = Json.createObjectBuilder().add("X-DS-CSRFTOKEN", token).build().toString();
		pcs.lap("build-json");
		Response response =  Response.ok(respbody).header("X-DS-CSRFTOKEN", token).cacheControl(RestUtil.noCache()).build();
		// log is called on the value the last lap returns, closing the timing chain after the
		// response is built.
		pcs.lap("build-response").log();
		return response;
	}
}
