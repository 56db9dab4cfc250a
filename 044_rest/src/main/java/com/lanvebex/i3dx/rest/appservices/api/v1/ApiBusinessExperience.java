/*
 * Exposes REST endpoints under /api/v1/business-experience. They list business experiences on a
 * platform or for the calling user, list the users of one experience, update an experience or
 * attach it to a platform, create one, and grant or remove users' access and authorizations.
 * Session endpoints open a context with getAuthenticatedContext, check platform existence and
 * admin rights inside a transaction, and delegate to BusinessExperienceServices. The create and
 * user grant/ungrant endpoints instead authenticate as database admin and are gated by the
 * X-3DCOMPASS header. Errors become 400, 403 or 500 responses through RestResponse.
 */
package com.lanvebex.i3dx.rest.appservices.api.v1;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.dto.BusinessExperiencesPager;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.Arrays;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method path below is relative to this root; getAuthenticatedContext, called unqualified
 * throughout, is inherited from RestService since there is no static import for it.
 */
@Path("/api/v1/business-experience")
public class ApiBusinessExperience extends RestService {

	/**
	 * Shared by all endpoints; each request is first logged as RestUtil.dump(request, matrix), and
	 * every failure path logs the exception with the HTTP verb and route template.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ApiBusinessExperience.class);

	////////// User business experiences on platform //////////

	@GET
	@Path("/{platform}")
	@Produces({ "application/json" })
	public Response listOnPlatform(@Context HttpServletRequest request, @PathParam("platform") String platformName,
			@DefaultValue("") @QueryParam("query") String query, @DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("10") @QueryParam("limit") int limit, @DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("false") @QueryParam("granted") boolean granted) {
		// Try-with-resources closes the context on every exit, including the early badRequest
		// return and any RestException thrown inside, before the catch blocks build the response.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// PCS collects named timing laps ("getAuthenticatedContext", "platform-exists",
			// "is-authorized", "end") that are logged and returned to the client through
			// PCSResponse.
			PCS pcs = new PCS("[GET] /api/v1/business-experience/" + platformName);
			Matrix matrix = new Matrix(context);
			LOGGER.info(RestUtil.dump(request, matrix));
			// Checked before the transaction is opened, so this early return has nothing to abort.
			if (platformName.isEmpty()) {
				LOGGER.error("platform is empty");
				return RestResponse.badRequest("platform is required");
			}
			// The transaction is read-only; every failure branch below calls abort before throwing
			// so it is not left open when the context is closed.
			matrix.beginTransactionReadOnly();
			pcs.lap("getAuthenticatedContext");
			// existsAndFetch both tests existence and loads the environment's data, which
			// isPlatform relies on next; an unknown name yields 400 through the RestException
			// catch.
			ComputingEnvironment platform = new ComputingEnvironment(platformName);
			if (!matrix.existsAndFetch(platform)) {
				matrix.abort();
				throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
			}
			pcs.lap("platform-exists");
			// An environment that exists but is not a platform is also rejected with 400 rather
			// than 404.
			if (!platform.isPlatform()) {
				matrix.abort();
				throw new RestException("Environment must be a platform", RestException.errorRest.BadRequest);
			}
			// The caller's own Person, looked up from the session user name, must be admin of this
			// platform; otherwise the Forbidden RestException becomes a bare 403.
			if (!PersonUtil.isAdmin(matrix, BusinessObjectFactory.getInstance().getPerson(matrix.getUser()),
					platform)) {// user is not admin
				matrix.abort();
				throw new RestException(RestException.errorRest.Forbidden);
			}
			pcs.lap("is-authorized");
			BusinessExperiencesPager businessExperiences;
			// With no user parameter the whole platform is paged by offset and limit (defaults 0
			// and 10, the first ten entries); otherwise the page is restricted to one person and
			// the granted flag is also passed to the service.
			if (user.isEmpty()) {
				businessExperiences = BusinessExperienceServices.getBusinessExperienceOnPlatform(matrix, platform, query,
						offset, limit);
			} else {
				// The user parameter is matched as an email within this platform; no match gives
				// 400, not an empty page.
				Person person = PersonServices.fetchByEmailAndByPlatform(matrix, user, platform);
				if (person == null) {
					matrix.abort();
					throw new RestException("argument user has wrong value", RestException.errorRest.BadRequest);
				}
				businessExperiences = BusinessExperienceServices.getBusinessExperienceForUserOnPlatform(matrix, platform,
						person.getName(), query, offset, limit, granted);
			}
			// Only reads were made, so the transaction is ended by abort; abortIfActive avoids
			// failing if a service already closed it.
			matrix.abortIfActive();
			pcs.lap("end").log();
			// PCSResponse pairs the timing record with the payload so RestResponse.success can
			// emit both, with no-cache headers.
			PCSResponse response = new PCSResponse(pcs, businessExperiences);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (RestException e) {
			LOGGER.error("Exception in GET /api/v1/business-experience/{platform}", e);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Exception in GET /api/v1/business-experience/{platform}", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	@GET
	@Path("/{platform}/{businessExperienceID}")
	@Produces({ "application/json" })
	public Response listUsersOnBusinessExperince(@Context HttpServletRequest request,
			@PathParam("platform") String platformName,
			@PathParam("businessExperienceID") String businessExperienceUUID,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("Last Name") @QueryParam("sort") String sort,
			@DefaultValue("asc") @QueryParam("sort_direction") String sortDirection,
			@DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("10") @QueryParam("limit") int limit,
			@DefaultValue("false") @QueryParam("granted") boolean granted) {
		PCS pcs = new PCS("[GET] /api/v1/business-experience/" + platformName + "/" + businessExperienceUUID);
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			LOGGER.info(RestUtil.dump(request, matrix));
			// Both path segments and the sort field are validated before any transaction starts,
			// so these returns need no abort.
			if (platformName.isEmpty()) {
				LOGGER.error("platform is empty");
				return RestResponse.badRequest("platform is required");
			}
			if (businessExperienceUUID.isEmpty()) {
				LOGGER.error("Business Experience uuid is empty");
				return RestResponse.badRequest("Business Experience is required");
			}
			// sort must exactly match one of three column labels, case included; for example "last
			// name" gives 400, while the default "Last Name" passes. sort_direction is not checked
			// here and is passed through to the service as given.
			if (!Arrays.asList("Last Name", "First Name", "Email Address").contains(sort)) {
				LOGGER.error("sort field [{}] is invalid", sort);
				return RestResponse.badRequest("sort is invalid");
			}
			matrix.beginTransactionReadOnly();
			pcs.lap("getAuthenticatedContext");
			ComputingEnvironment platform = new ComputingEnvironment(platformName);
			if (!matrix.existsAndFetch(platform)) {
				matrix.abort();
				throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
			}
			pcs.lap("platform-exists");
			// Here the admin check comes before the isPlatform check, so a non-admin asking about
			// a non-platform environment gets 403 instead of 400, the reverse of listOnPlatform.
			if (!PersonUtil.isAdmin(matrix, BusinessObjectFactory.getInstance().getPerson(matrix.getUser()),
					platform)) {// user is not admin
				matrix.abort();
				throw new RestException(RestException.errorRest.Forbidden);
			}
			pcs.lap("is-authorized");
			if (!platform.isPlatform()) {
				matrix.abort();
				throw new RestException("Environment must be a platform", RestException.errorRest.BadRequest);
			}
			// The service receives the raw request and platform name rather than the fetched
			// environment, and returns the page already serialised as a String.
			String usersOnBusinessExperience = BusinessExperienceServices.getUserForBusinessExperienceOnPlatform(matrix,
					request, platformName, businessExperienceUUID, query, offset, limit, granted, sort, sortDirection);
			matrix.abortIfActive();
			pcs.lap("end").log();
			PCSResponse response = new PCSResponse(pcs, usersOnBusinessExperience);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (RestException e) {
			LOGGER.error("Exception in GET /api/v1/business-experience/{platform}/{businessExperienceID}", e);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Exception in GET /api/v1/business-experience/{platform}/{businessExperienceID}", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * Takes no parameters: the result depends only on the authenticated user carried by the
	 * matrix. The declared checked exceptions never escape because the single catch takes every
	 * Exception.
	 */
	@GET
	@Path("/")
	@Produces({ "application/json" })
	public Response listForUser(@Context HttpServletRequest request) throws IOException, MatrixException {
		PCS pcs = new PCS("[GET] /api/v1/business-experience");
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			LOGGER.info(RestUtil.dump(request, matrix));
			matrix.beginTransactionReadOnly();
			pcs.lap("getAuthenticatedContext");
			String businessExperiences = BusinessExperienceServices.getBusinessExperienceForUser(matrix);
			matrix.abortIfActive();
			pcs.lap("end").log();
			PCSResponse response = new PCSResponse(pcs, businessExperiences);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			LOGGER.error("Exception in GET /api/v1/business-experience", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	@PUT
	@Path("/")
	@Produces({ "application/json" })
	public Response updateBusinessExperience(@DefaultValue("") @FormParam("id") String busineeExperienceID,
			@DefaultValue("") @FormParam("version") String version, @DefaultValue("") @FormParam("title") String title,
			@DefaultValue("") @FormParam("logo") String logo, @DefaultValue("") @FormParam("description") String description,
			@Context HttpServletRequest request) throws IOException, MatrixException {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Both id and version are required; if either is missing the method answers 400 without
		// opening a context or authenticating. Title, logo and description default to empty
		// strings and are passed to the service unchanged.
		if (!busineeExperienceID.isEmpty() && !version.isEmpty()) {
			try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
				Matrix matrix = new Matrix(context);
				LOGGER.info(RestUtil.dump(request, matrix));
				// The CSRF token is read from the X-DS-CSRFTOKEN header only when the environment
				// property enables protection; a SecurityError raised from here or later in the
				// try becomes 403.
				if (EnvPropertyUtil.isCsrfProtectionActivated(context))
					SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
				// Writes happen inside a read-write transaction that commitWithCheck ends; any
				// other exception is answered with 500 and logged under the "Authentication
				// failed" text whatever its cause.
				matrix.beginTransactionReadWrite();
				BusinessExperienceServices.updateBusinessExperience(matrix, busineeExperienceID, version, title, logo,
						description);
				matrix.commitWithCheck();
			} catch (SecurityError e) {
				LOGGER.error("Exception in PUT /api/v1/business-experience", e);
				return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
			} catch (Exception e) {
				LOGGER.error("Authentication failed : ", e);
				return RestResponse.serverError(e.getMessage());
			}
			// The builder is never filled, so a successful update always returns the body "{}"
			// with no-cache headers.
			return Response.status(Status.OK).entity(builder.build().toString())
					.header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
		}
		return RestResponse.badRequest("id/version is required");
	}

	@PUT
	@Path("/{platform}")
	@Produces({ "application/json" })
	public Response grantOnPlatform(@DefaultValue("") @FormParam("id") String busineeExperienceID,
			@DefaultValue("") @FormParam("version") String version, @PathParam("platform") String platformName,
			@Context HttpServletRequest request) throws IOException, MatrixException {
		PCS pcs = new PCS("[PUT] /api/v1/business-experience/" + platformName);

		JsonObjectBuilder builder = Json.createObjectBuilder();
		// id and version are checked first, then the platform segment, all before authentication,
		// so malformed requests cost no session lookup.
		if (!busineeExperienceID.isEmpty() && !version.isEmpty()) {
			if (platformName.isEmpty()) {
				LOGGER.error("platform is empty");
				return RestResponse.badRequest("platform is required");
			}
			try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
				Matrix matrix = new Matrix(context);
				LOGGER.info(RestUtil.dump(request, matrix));
				// CSRF is verified before the read-write transaction starts, so a token failure
				// leaves nothing to abort.
				if (EnvPropertyUtil.isCsrfProtectionActivated(context))
					SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
				matrix.beginTransactionReadWrite();
				pcs.lap("getAuthenticatedContext");
				ComputingEnvironment platform = new ComputingEnvironment(platformName);
				// Same gate as the listing endpoint: the platform must exist, must be a platform,
				// and the caller must be its admin, with abort before each throw since the
				// transaction here is read-write.
				if (!matrix.existsAndFetch(platform)) {
					matrix.abort();
					throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
				}
				pcs.lap("platform-exists");
				if (!platform.isPlatform()) {
					matrix.abort();
					throw new RestException("Environment must be a platform", RestException.errorRest.BadRequest);
				}
				if (!PersonUtil.isAdmin(matrix, BusinessObjectFactory.getInstance().getPerson(matrix.getUser()),
						platform)) {// user is not admin
					matrix.abort();
					throw new RestException(RestException.errorRest.Forbidden);
				}
				pcs.lap("is-authorized");
				// Attaches the experience identified by id and version to the fetched platform;
				// the commit only runs if every check above passed.
				BusinessExperienceServices.addToPlatform(matrix, busineeExperienceID, version, platform);
				matrix.commitWithCheck();
			} catch (RestException e) {
				LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", e);
				if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
					return RestResponse.badRequest(e.getMessage());
				if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
					return RestResponse.forbidden();
				return RestResponse.serverError(e.getMessage());
			} catch (SecurityError e) {
				LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", e);
				return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
			} catch (Exception e) {
				LOGGER.error("Exception in PUT /api/v1/business-experience/{platform}", e);
				return RestResponse.serverError(e.getMessage());
			}
			// As with update, success returns an empty JSON object "{}".
			return Response.status(Status.OK).entity(builder.build().toString())
					.header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
		}
		return RestResponse.badRequest("id/version is required");
	}

	@POST
	@Path("/public")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/json" })
	public Response createBusinessExperience(@DefaultValue("") @FormParam("id") String busineeExperienceID,
			@DefaultValue("") @FormParam("version") String version, @DefaultValue("") @FormParam("title") String title,
			@DefaultValue("") @FormParam("platform") String platform, @DefaultValue("") @FormParam("data") String data,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader, @Context HttpServletRequest request) {
		// No user session is used: the Matrix is authenticated as database admin, so the
		// X-3DCOMPASS check below is the only gate on who may create.
		Matrix matrix = new Matrix();
		try {
			matrix.authenticateAsDBAdmin();
			LOGGER.info(RestUtil.dump(request, matrix));
			// Evaluation short-circuits, so the HashUtil value is computed only when all fields
			// are present; the header must equal the value derived from the platform and the id.
			// Any missing field or mismatch gives the same 400 message.
			if (busineeExperienceID.isEmpty() || version.isEmpty() || title.isEmpty() || platform.isEmpty()
					|| securityHeader.isEmpty()
					|| !HashUtil.businessExperienceServicesSecurity(platform, busineeExperienceID).equals(securityHeader)) {
				LOGGER.error("platform/version/title/id/securityHeader is empty or ko");
				return RestResponse.badRequest("platform version id securityHeader and title are required");
			}

			// No transaction is begun in this method; the admin matrix, the request locale and the
			// optional data field go straight to the service, which returns the PCSResponse
			// itself.
			PCSResponse response = BusinessExperienceServices.createBusinessExperienceOnPlatform(matrix, platform,
					busineeExperienceID, title, version, data, request.getLocale());

			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (MatrixException e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/", e);
			return RestResponse.serverError(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/", e);
			return RestResponse.serverError(e.getMessage());
		}

	}

	@POST
	@Path("/user")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response grantBusinessExperience(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("users") String users,
			@DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader,
			@DefaultValue("") @FormParam("platform") String platform) {
		// Also admin-authenticated; the users and businessExperiences strings are forwarded as
		// received, with no splitting here.
		Matrix matrix = new Matrix();
		try {
			matrix.authenticateAsDBAdmin();
			LOGGER.info(RestUtil.dump(request, matrix));
			// The X-3DCOMPASS value is checked against the hash of platform and the whole
			// businessExperiences string, so changing that list also requires a new header value.
			if (users.isEmpty() || businessExperiences.isEmpty() || platform.isEmpty() || securityHeader.isEmpty()
					|| !HashUtil.businessExperienceServicesSecurity(platform, businessExperiences).equals(securityHeader)) {
				LOGGER.error("users/businessExperiences/platform/securityHeader is empty or ko");
				return RestResponse.badRequest(
						"arguments users, businessExperiences, securityHeader and platform are required");
			}

			// The final argument passes no AuditLog, whereas the ungrant endpoint passes one.
			PCSResponse response = BusinessExperienceServices.grantBusinessExperience(matrix, platform, users,
					businessExperiences, request.getLocale(), null);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (MatrixException e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/user", e);
			return RestResponse.serverError(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	@DELETE
	@Path("/user")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response ungrantBusinessExperience(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("users") String users,
			@DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String securityHeader,
			@DefaultValue("") @FormParam("platform") String platform) {
		// The AuditLog is built from the request and platform before authentication and handed to
		// the service; this method saves no entry itself, even on failure.
		AuditLog log = new AuditLog(request, platform);
		Matrix matrix = new Matrix();
		try {
			matrix.authenticateAsDBAdmin();
			LOGGER.info(RestUtil.dump(request, matrix));
			if (users.isEmpty() || businessExperiences.isEmpty() || platform.isEmpty() || securityHeader.isEmpty()
					|| !HashUtil.businessExperienceServicesSecurity(platform, businessExperiences).equals(securityHeader)) {
				LOGGER.error("users/businessExperiences/platform/securityHeader is empty or ko");
				return RestResponse.badRequest(
						"arguments users, businessExperiences, securityHeader and platform are required");
			}

			PCSResponse response = BusinessExperienceServices.ungrantBusinessExperience(matrix, platform, users,
					businessExperiences, request.getLocale(), log);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (SecurityError e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/user", e);
			return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
		} catch (RestException e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/user", e);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError();
		} catch (Exception e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/user", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * Grant users on Business Experiences Authorizations.
	 * 
	 * @param request     HTTP request.
	 * @param users       list of users.
	 * @param experiences list of business experiences.
	 * @param platform    platform.
	 * @return HTTP response.
	 */
	@POST
	@Path("/authorization")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response grantBusinessExperienceAuthorization(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("users") String users,
			@DefaultValue("") @FormParam("businessExperiences") String experiences,
			@DefaultValue("") @FormParam("platform") String platform) {
		// Created before the try so that every catch block can record a failed
		// GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION event.
		AuditLog log = new AuditLog(request, platform);
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			LOGGER.info(RestUtil.dump(request, matrix));
			// Unlike the header-gated endpoints, this one runs as the authenticated session user
			// and checks CSRF first; a CSRF failure is saved before setContext and addCasInfo run,
			// so that entry lacks context and CAS details.
			if (EnvPropertyUtil.isCsrfProtectionActivated(context))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			log.setContext(context);
			log.addCasInfo(RestCASUtil.getUserInfos(request));
			// Inputs are validated only after authentication and CSRF, and an empty field is
			// audited as a failure before the 400 is returned.
			if (users.isEmpty() || experiences.isEmpty() || platform.isEmpty()) {
				LOGGER.error("users/businessExperiences/platform is empty");
				log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
				return RestResponse.badRequest("arguments users, businessExperiences and platform are required");
			}
			// This method saves the log only on failure paths; any success entry is left to the
			// service, which receives the same AuditLog.
			PCSResponse response = BusinessExperienceServices.grantBusinessExperienceAuthorization(matrix, platform, users,
					experiences, request.getLocale(), log);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (SecurityError e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
		} catch (RestException e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError();
		} catch (Exception e) {
			LOGGER.error("Exception in POST /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * UnGrant users on Business Experiences Authorizations.
	 * 
	 * @param request     HTTP request.
	 * @param users       list of users.
	 * @param experiences list of business experiences.
	 * @param platform    platform.
	 * @return HTTP response.
	 */
	@DELETE
	@Path("/authorization")
	@Consumes({ "application/x-www-form-urlencoded" })
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response ungrantBusinessExperienceAuthorization(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("users") String users,
			@DefaultValue("") @FormParam("businessExperiences") String experiences,
			@DefaultValue("") @FormParam("platform") String platform) {
		// Mirrors the grant-authorization endpoint step for step, recording
		// UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION instead.
		AuditLog log = new AuditLog(request, platform);
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			LOGGER.info(RestUtil.dump(request, matrix));
			if (EnvPropertyUtil.isCsrfProtectionActivated(context))
				SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
			log.setContext(context);
			log.addCasInfo(RestCASUtil.getUserInfos(request));
			// Empty users, experiences or platform is audited as a failed ungrant and answered
			// with 400.
			if (users.isEmpty() || experiences.isEmpty() || platform.isEmpty()) {
				LOGGER.error("users/businessExperiences/platform is empty");
				log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
				return RestResponse.badRequest("arguments users, businessExperiences and platform are required");
			}
			// As in the grant variant, any success audit is left to the service through the shared
			// log.
			PCSResponse response = BusinessExperienceServices.ungrantBusinessExperienceAuthorization(matrix, platform, users,
					experiences, request.getLocale(), log);
			return RestResponse.success(response.getResponse(), request, response.getPcs(), null, RestUtil.noCache())
					.header("Content-Type", MediaType.APPLICATION_JSON).build();
		} catch (SecurityError e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
		} catch (RestException e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError();
		} catch (Exception e) {
			LOGGER.error("Exception in DELETE /api/v1/business-experience/authorization", e);
			log.saveLog(AuditEventType.UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION, false);
			return RestResponse.serverError(e.getMessage());
		}
	}

}
