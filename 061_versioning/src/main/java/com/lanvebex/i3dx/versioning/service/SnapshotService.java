/*
 * Exposes REST endpoints under "snapshots" that create a named snapshot from JSON criteria and
 * read one back as JSON. Each call opens an authenticated context, starts a transaction, calls
 * TaggingServices and commits before it answers. Any exception is logged and turned into a JSON
 * error response. A JsonWebApplicationException keeps its own status, and any other exception
 * becomes a 500.
 */
package com.lanvebex.i3dx.versioning.service;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.service.ServiceUtils;
import com.calnera.vplm.versioning.service.TaggingServices;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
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
 * Service to handle snapshots.
 *
 */
@Path("snapshots")
public class SnapshotService extends RestService {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(SessionService.class);

	/**
	 * The POST method createSnapshot creates the snapshot {@code snapshotName}
	 * from the iterations given in the request body.
	 *
	 * @param request
	 * @param snapshotName
	 * 		name of the snapshot to create.
	 * @return the JAX-RS response containing the result of the operation.
	 * @throws Exception
	 * 		the generic exception that may occur.
	 */
	@POST
	@Path("{snapshotName}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createSnapshot(@Context final HttpServletRequest request,
			@PathParam("snapshotName") final String snapshotName) throws Exception {
		// The reader is opened outside the context, so the request body is read through a single
		// stream for the whole call.
		try (JsonReader reader = Json.createReader(request.getInputStream())) {
			try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
		        // The body must be an object with an "iterations" array, each element holding
		        // "iterationCriteria", "branchCriteria" and a "repoCriteria" string array. An
		        // example is
		        // {"iterations":[{"iterationCriteria":"SYSTAG:HEAD","branchCriteria":"b","repoCriteria":["r1","r2"]}]}.
		        JsonArray jsonIterationArray = reader.readObject().getJsonArray("iterations");
		        boolean isNoIterations = ServiceUtils.isNullOrEmpty(jsonIterationArray);
		        // A missing or empty array is rejected with 400 before context.start is called.
		        if(isNoIterations) {
		        	throw new JsonWebApplicationException(Status.BAD_REQUEST, "400", "Invalid input entries, no iterations to snapshot");
			    }

				// The write path starts with true, as in the session endpoints, while loadSnapshot
				// starts with false.
				context.start(true);
				for (int i = 0; i < jsonIterationArray.size(); i++) {
					JsonObject jsonObject = jsonIterationArray.getJsonObject(i);
					String iterationCriteria = jsonObject.getString("iterationCriteria");
					// A single element with any other criteria fails the whole request with a 400,
					// even when earlier elements were already passed to createSnapshot.
					if (!"SYSTAG:HEAD".equals(iterationCriteria)) {
						throw new JsonWebApplicationException(Status.BAD_REQUEST, "400", "Invalid input entries, only SYSTAG:HEAD is supported");
					}
					String branchCriteria = jsonObject.getString("branchCriteria");

					JsonArray jsonRepoArray = jsonObject.getJsonArray("repoCriteria");
					// The set drops duplicate repo ids, so ["r1","r1"] reaches createSnapshot as
					// {r1}.
					Set<String> repoCriteria = new HashSet<>();
					for (int j = 0; j < jsonRepoArray.size(); j++) {
						// An entry that is not a JSON string makes getJsonString throw a
						// ClassCastException, which the outer catch reports as a 500.
						repoCriteria.add(jsonRepoArray.getJsonString(j).getString());
					}

					// Each array element makes its own call under the same snapshotName.
					TaggingServices.createSnapshot(context, snapshotName, iterationCriteria, branchCriteria, repoCriteria);
				}
				// Commit runs only after every element has been processed, and the 201 is returned
				// only after that.
				context.commit();
				return Response.status(Status.CREATED).build();
			}
		} catch (final Exception e) {
			// XLogger.catching logs the exception before it is converted to a response.
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * Returns {"snapshotName":..., "content":[{"repoId","branchId","iterationRef"},...]}, with one
	 * object per commit reference in the order getSnapshot returns them.
	 */
	@GET
	@Path("{snapshotName}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response loadSnapshot(@Context final HttpServletRequest request,
			@PathParam("snapshotName") final String snapshotName) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			context.start(false);
			final List<CommitReference> listCommitReference = TaggingServices.getSnapshot(context, snapshotName);
			// The transaction is committed before the JSON is built, so building the response uses
			// only the list already in memory.
			context.commit();
			final JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("snapshotName", snapshotName);
			final JsonArrayBuilder iterationsBuilder = Json.createArrayBuilder();
			for (final CommitReference commitReference : listCommitReference) {
				final JsonObjectBuilder iterationBuilder = Json.createObjectBuilder();
				iterationBuilder.add("repoId", commitReference.getRepoId());
				iterationBuilder.add("branchId", commitReference.getBranchId());
				iterationBuilder.add("iterationRef", commitReference.getIterationReference());
				iterationsBuilder.add(iterationBuilder);
			}
			builder.add("content", iterationsBuilder);
			return Response.ok(builder.build().toString()).build();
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
    	final JsonWebApplicationException jwae;
    	// A JsonWebApplicationException, such as the 400s thrown above, passes through with its
    	// own status and body.
    	if (ex instanceof JsonWebApplicationException) {
    		jwae = (JsonWebApplicationException) ex;
    	} else {
    		jwae = new JsonWebApplicationException(Status.INTERNAL_SERVER_ERROR, "500", ex.getMessage());
    	}
    	return jwae.getResponse();
	}
}
