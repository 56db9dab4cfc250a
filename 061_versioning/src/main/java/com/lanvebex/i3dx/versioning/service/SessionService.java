package com.lanvebex.i3dx.versioning.service;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.service.ServiceUtils;
import com.calnera.vplm.versioning.service.SessionServices;

import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Service to handle managed sessions.
 *
 */
@Path("sessions")
public class SessionService extends RestService {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(SessionService.class);

	private static final String CONST_SESSIONNAME = "sessionName";
	private static final String CONST_REPOID = "repoId";
	private static final String CONST_BRANCHID = "branchId";
	private static final String CONST_ITERATIONREF = "iterationRef";
	private static final String CONST_CONTENT = "content";

	/**
	 * The PUT method createSession creates a session.
	 *
	 * @param request
	 * @param sessionName
	 * 		name of the session to create.
	 * @return the JAX-RS response containing the result of the operation.
	 * @throws Exception
	 * 		the generic exception that may occur.
	 */
	@PUT
	@Path("{sessionName}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createSession(@Context final HttpServletRequest request,
			@PathParam(CONST_SESSIONNAME) final String sessionName) throws Exception {
		// Each call opens its own context. Try-with-resources closes it on every path, including a
		// failure before commit.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			context.start(true);
			SessionServices.createSession(context, sessionName);
			context.commit();
			return Response.status(Status.CREATED).build();
		} catch (final Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * The GET method loadSession load a session from a given sessionName.
	 *
	 * @param request
	 * @param sessionName
	 * 		name of the session to load.
	 * @return the JAX-RS response containing the result of the operation.
	 * @throws Exception
	 * 		the generic exception that may occur.
	 */
	@GET
	@Path("{sessionName}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response loadSession(@Context final HttpServletRequest request,
			@PathParam(CONST_SESSIONNAME)  final String sessionName) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// Started with false because loading only reads; commit is still called to end the
			// transaction.
			context.start(false);
			final List<CommitReference> listCommitReference = SessionServices.loadSession(context, sessionName);
			context.commit();
			final JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add(CONST_SESSIONNAME, sessionName);
			final JsonArrayBuilder contentBuilder = Json.createArrayBuilder();
			for (final CommitReference commitReference : listCommitReference) {
				final JsonObjectBuilder contentRefBuilder = Json.createObjectBuilder();
				contentRefBuilder.add(CONST_REPOID, commitReference.getRepoId());
				contentRefBuilder.add(CONST_BRANCHID, commitReference.getBranchId());
				contentRefBuilder.add(CONST_ITERATIONREF, commitReference.getIterationReference());
				contentBuilder.add(contentRefBuilder);
			}
			builder.add(CONST_CONTENT, contentBuilder);

			return Response.ok(builder.build().toString()).build();
		} catch (final Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * The PUT method addSessionEntry adds a session entry from a given repoId, branchId and iterationRef.
	 *
	 * @param request
	 * @param sessionName
	 * 		name of the session to store the entry.
	 * @param repoId
	 * 		repository id
	 * @param branchId
	 * 		branch id
	 * @param iterationRef
	 * 		iteration reference
	 * @return the JAX-RS response containing the result of the operation.
	 * @throws Exception
	 * 		the generic exception that may occur.
	 */
	@PUT
	@Path("{sessionName}/repo/{repoId}/branch/{branchId}/iteration/{iterationRef}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addSessionEntry(@Context final HttpServletRequest request,
			@PathParam(CONST_SESSIONNAME) final String sessionName,
			@PathParam(CONST_REPOID)  final String repoId,
			@PathParam(CONST_BRANCHID) final String branchId,
			@PathParam(CONST_ITERATIONREF) final String iterationRef) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			context.start(true);
			final String sessionId = SessionServices.getSessionIdFromName(context, sessionName);
			// The session name is turned into an id before the entry is added, and an unknown name
			// becomes a 400 response.
			if (ServiceUtils.isNullOrEmpty(sessionId)) {
				throw new JsonWebApplicationException(Status.BAD_REQUEST, "400", "Invalid input entries, session=" + sessionName + " does not exist");
			}
			final CommitReference commitReference = new CommitReference(repoId, branchId, iterationRef);
			SessionServices.addEntryToSession(context, sessionId, commitReference);
			context.commit();
			return Response.status(Status.CREATED).build();
		} catch (final Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * The DELETE method deleteSessionEntry removes a session entry of a given repoId.
	 *
	 * @param request
	 * @param sessionName
	 * 		name of the session to remove the entry from.
	 * @param repoId
	 * 		repository id
	 * @param branchId
	 * 		branch id
	 * @param iterationRef
	 * 		iteration reference
	 * @return the JAX-RS response containing the result of the operation.
	 * @throws Exception
	 * 		the generic exception that may occur.
	 */
	@DELETE
	@Path("{sessionName}/repo/{repoId}/branch/{branchId}/iteration/{iterationRef}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response deleteSessionEntry(@Context final HttpServletRequest request,
			@PathParam(CONST_SESSIONNAME) final String sessionName,
			@PathParam(CONST_REPOID)  final String repoId,
			@PathParam(CONST_BRANCHID) final String branchId,
			@PathParam(CONST_ITERATIONREF) final String iterationRef) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			context.start(true);
			// Only the session name and repoId are passed on, so branchId and iterationRef in the
			// path do not pick which entry is removed.
			SessionServices.deleteEntryFromSession(context, sessionName, repoId);
			context.commit();
			return Response.status(Status.OK).build();
		} catch (final Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * Used to build a proper code status REST response upon java exception.
	 * @param ex
	 * 			the exception that occurred during java execution
	 * @return a proper REST response
	 */
	private Response returnErrorResponse(final Exception ex) {
    	// A JsonWebApplicationException keeps its own status. Anything else becomes a 500 carrying
    	// the exception message, which may be null.
    	final JsonWebApplicationException jwae;
    	if (ex instanceof JsonWebApplicationException) {
    		jwae = (JsonWebApplicationException) ex;
    	} else {
    		jwae = new JsonWebApplicationException(Status.INTERNAL_SERVER_ERROR, "500", ex.getMessage());
    	}
    	return jwae.getResponse();
	}
}
