/*
 * Exposes versioning operations under "repos" as JSON REST endpoints: creating repositories,
 * checking content in and out, committing, branching, merging, comparing iterations and reading
 * repository dependencies. Most handlers follow the same sequence: open an authenticated database
 * context in try-with-resources, read the JSON body, start a transaction, call the versioning
 * services, then commit or abort before building the reply. Writing handlers call start(true) and
 * commit; read handlers call start(false) and abort so nothing is kept. Caught exceptions are
 * logged and turned into a response by returnErrorResponse. getSingleRepoDependencies works
 * differently: it gathers all results while the context is open, then streams JSON through
 * appendRepoDep after the context has closed.
 */
package com.lanvebex.i3dx.versioning.service;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.vplm.versioning.iterationCriteria.IterationCriteria;
import com.calnera.vplm.versioning.iterationCriteria.IterationCriteriaBuilder;
import com.calnera.vplm.versioning.model.CommitReference;
import com.calnera.vplm.versioning.model.Iteration;
import com.calnera.vplm.versioning.model.IterationContent;
import com.calnera.vplm.versioning.model.IterationContentDiff;
import com.calnera.vplm.versioning.model.StagingEntry;
import com.calnera.vplm.versioning.service.RepositoryLifecycleServices;
import com.calnera.vplm.versioning.service.RepositoryServices;
import com.calnera.vplm.versioning.service.ServiceUtils;
import com.calnera.vplm.versioning.service.VersionControlServices;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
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
import jakarta.ws.rs.core.StreamingOutput;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * REST Web Service for dealing with versioning
 *
 */
@Path("repos")
public class VersioningService extends RestService {

	/**
	 * Every handler with a catch block logs the exception through catching before converting it
	 * into an error response.
	 */
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(VersioningService.class);

	/**
	 * JSON keys read from request bodies. INPUT_BRANCHID and INPUT_ITERATIONREF have the same
	 * values as BRANCHID and ITERATIONREF below, so either constant names the same key.
	 */
	private static final String NAME = "name";
	private static final String CONTENTTYPE = "contentType";
	private static final String MAINBRANCHNAME = "mainBranchName";
	private static final String CREATED = "created";
	private static final String DELETED = "deleted";
	private static final String UPDATED = "updated";
	private static final String COMMENT = "comment";
	private static final String ITERATIONS = "iterations";
	private static final String INPUT_BRANCHID = "branchId";
	private static final String INPUT_ITERATIONREF = "iterationRef";
	private static final String INTENT = "intent";
	private static final String TARGETBRANCHNAME = "targetBranchName";
	private static final String TARGETBRANCHID = "targetBranchId";

	/**
	 * JSON keys for responses. compare and commit also read REPOID and BRANCHID from their request
	 * objects.
	 */
	private static final String REPOID = "repoId";
	private static final String BRANCHID = "branchId";
	private static final String ITERATIONREF = "iterationRef";
	private static final String CESTAMP = "cestamp";
	private static final String MAINBRANCHID = "mainBranchId";
	private static final String PHYSICALID = "physicalId";
	private static final String CONTENTID = "contentId";
	private static final String PARENTCOMMITID = "parentCommitId";
	private static final String CONTENT = "content";
	private static final String RESULT = "result";
	private static final String TO = "to";
	private static final String SOURCE_ITERATION = "sourceIteration";
	private static final String TARGET_ITERATION = "targetIteration";
	private static final String SOURCE_PID = "sourcePid";
	private static final String TARGET_PID = "targetPid";
	private static final String SOURCE_DIFF = "sourceDiff";
	private static final String TARGET_DIFF = "targetDiff";

	/**
	 * POST repos using JSON Object input
	 * 
	 * @param httpRequest
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response initRepo(@Context HttpServletRequest httpRequest) throws Exception {
		// The reader sits in the outer try, so a malformed body is caught and reported like any
		// other failure. JsonObject.getString throws if a key is absent or is not a string, and
		// that failure becomes a 500 reply.
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				String name = input.getString(NAME);
				String contentType = input.getString(CONTENTTYPE);
				String mainBranchName = input.getString(MAINBRANCHNAME);
				// commit is reached only if initRepository returns normally.
				ctx.start(true);
				StagingEntry entry = VersionControlServices.initRepository(ctx, name, contentType, mainBranchName);
				ctx.commit();
				JsonObjectBuilder builder = Json.createObjectBuilder();
				// The reply carries the new repository id and the id of its main branch, both
				// taken from the returned StagingEntry.
				builder.add(REPOID, entry.getRepoId());
				builder.add(MAINBRANCHID, entry.getBranchId());
				return Response.ok(builder.build().toString()).build();
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST repos/{repoId}/branch/{branchId}/iteration/{iterationRef}/checkin
	 *  using JSON Object input
	 * 
	 * @param httpRequest
	 * @param repoId
	 * @param branchId
	 * @param iterationRef
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("{repoId}/branch/{branchId}/iteration/{iterationRef}/checkin")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkin(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@PathParam("branchId") String branchId, @PathParam("iterationRef") String iterationRef) throws Exception {
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				JsonArray created = input.getJsonArray(CREATED);
				JsonArray deleted = input.getJsonArray(DELETED);
				JsonArray updated = input.getJsonArray(UPDATED);
				// The constructor takes branchId first and repoId second. The path iterationRef is
				// not used to build the entry; it is only echoed in the reply.
				StagingEntry entry = new StagingEntry(branchId, repoId);
				// Each of the three arrays is optional. getJsonArray returns null for an absent
				// key, and isNullOrEmpty then skips that array.
				if (!ServiceUtils.isNullOrEmpty(created)) {
					// Every element is cast to JsonObject, so a non-object element throws. For
					// example, {"created":[{"physicalId":"P1","contentId":"C1"}]} registers one
					// added content with physical id P1 and content id C1.
					created.stream().map(JsonObject.class::cast).forEach(
							e -> entry.registerAddedContent(e.getString(PHYSICALID), e.getString(CONTENTID)));
				}
				if (!ServiceUtils.isNullOrEmpty(deleted)) {
					deleted.stream().map(JsonObject.class::cast).forEach(
							e -> entry.registerDeletedContent(e.getString(PHYSICALID), e.getString(CONTENTID)));
				}
				if (!ServiceUtils.isNullOrEmpty(updated)) {
					updated.stream().map(JsonObject.class::cast).forEach(
							e -> entry.registerUpdatedContent(e.getString(PHYSICALID), e.getString(CONTENTID)));
				}
				// The transaction opens only after the whole body has been parsed, so bad input
				// fails before any write starts.
				ctx.start(true);
				VersionControlServices.checkin(ctx, Arrays.asList(entry));
				ctx.commit();
				JsonObjectBuilder builder = Json.createObjectBuilder();
				builder.add(REPOID, repoId);
				builder.add(BRANCHID, branchId);
				builder.add(ITERATIONREF, iterationRef);
				// The cestamp is read from the same entry object after checkin has run.
				builder.add(CESTAMP, entry.getCestamp());
				return Response.ok(builder.build().toString()).build();
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST repos/{repoId}/branch/{branchId}/iteration/{iterationRef}/checkout
	 * 
	 * @param httpRequest
	 * @param repoId
	 * @param branchId
	 * @param iterationRef
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("{repoId}/branch/{branchId}/iteration/{iterationRef}/checkout")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkout(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@PathParam("branchId") String branchId, @PathParam("iterationRef") String iterationRef) throws Exception {
		try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
			CommitReference ref = new CommitReference(repoId, branchId, iterationRef);
			Iteration iter = VersionControlServices.getIterationFromCommitReference(ctx, ref);
			// This exception is thrown inside the try block. The catch passes it to
			// returnErrorResponse, which keeps its 400 status instead of converting it to a 500.
			if (iter == null) {
				throw new JsonWebApplicationException(Response.Status.BAD_REQUEST, "400",
						"Invalid input Entries, Couldn't find the corresponding iteration: repoId=" + repoId
								+ ", branchId=" + branchId + ", iterationRef=" + iterationRef);
			}
			// The lookup runs before the transaction starts. The checkout runs in a read
			// transaction, and abort ends it without keeping anything.
			ctx.start(false);
			VersionControlServices.checkout(ctx, Arrays.asList(iter));
			ctx.abort();
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add(REPOID, repoId);
			builder.add(BRANCHID, branchId);
			builder.add(ITERATIONREF, iterationRef);
			builder.add(CESTAMP, iter.getCestamp());
			builder.add(PARENTCOMMITID, iter.getParentCommitId());
			JsonArrayBuilder contentBuilder = Json.createArrayBuilder();
			// The iteration's content is read after checkout. Each item becomes an object holding
			// physicalId and contentId.
			for (IterationContent e : iter.getContent()) {
				JsonObjectBuilder ent = Json.createObjectBuilder();
				ent.add(PHYSICALID, e.getPhysicalId());
				ent.add(CONTENTID, e.getContentId());
				contentBuilder.add(ent);
			}
			builder.add(CONTENT, contentBuilder);
			return Response.ok(builder.build().toString()).build();
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST repos/commit
	 * 
	 * @param httpRequest
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("commit")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response commit(@Context HttpServletRequest httpRequest) throws Exception {
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				String comment = input.getString(COMMENT);
				JsonArray iterations = input.getJsonArray(ITERATIONS);
				// An absent or empty iterations array is rejected with a 400 before any
				// transaction starts.
				if (!ServiceUtils.isNullOrEmpty(iterations)) {
					// Each element builds a CommitReference from its repoId, branchId and
					// iterationRef keys.
					List<CommitReference> commitList = iterations.stream().map(JsonObject.class::cast)
							.map(e -> new CommitReference(e.getString(REPOID), e.getString(BRANCHID),
									e.getString(INPUT_ITERATIONREF)))
							.collect(Collectors.toList());
					ctx.start(true);
					// The same map feeds both the commit call and the reply. Only references
					// present in the returned map appear in the output, in that map's iteration
					// order.
					Map<CommitReference, Iteration> iterationMap = VersionControlServices
							.getIterationsFromCommitReference(ctx, commitList);
					RepositoryLifecycleServices.commit(ctx, iterationMap.values(), comment, false);
					ctx.commit();
					JsonObjectBuilder builder = Json.createObjectBuilder();
					JsonArrayBuilder contentBuilder = Json.createArrayBuilder();
					for (Map.Entry<CommitReference, Iteration> e : iterationMap.entrySet()) {
						JsonObjectBuilder ent = Json.createObjectBuilder();
						ent.add(REPOID, e.getKey().getRepoId());
						ent.add(BRANCHID, e.getKey().getBranchId());
						ent.add(INPUT_ITERATIONREF, e.getKey().getIterationReference());
						// cestamp and parentCommitId are read after the commit, from the same
						// Iteration objects that were committed.
						ent.add(CESTAMP, e.getValue().getCestamp());
						ent.add(PARENTCOMMITID, e.getValue().getParentCommitId());
						contentBuilder.add(ent);
					}
					builder.add(ITERATIONS, contentBuilder);
					return Response.ok(builder.build().toString()).build();
				} else {
					throw new JsonWebApplicationException(Response.Status.BAD_REQUEST, "400",
							"Invalid input entries, input iterations are null or empty");
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST repos/{repoId}/branch/{branchId}/iteration/{iterationRef}/branch
	 * 
	 * @param httpRequest
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("{repoId}/branch/{branchId}/iteration/{iterationRef}/branch")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response branch(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@PathParam("branchId") String branchId, @PathParam("iterationRef") String iterationRef) throws Exception {
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				String targetBranchName = input.getString(TARGETBRANCHNAME);
				String intent = input.getString(INTENT);
				// The lookup and the branch creation share one write transaction and are committed
				// together.
				ctx.start(true);
				CommitReference commitReference = new CommitReference(repoId, branchId, iterationRef);
				Iteration iteration = VersionControlServices.getIterationFromCommitReference(ctx, commitReference);
				StagingEntry entry = RepositoryLifecycleServices.branch(ctx, iteration, targetBranchName, intent, false);
				ctx.commit();
				JsonObjectBuilder builder = Json.createObjectBuilder();
				builder.add(REPOID, repoId);
				// repoId is echoed from the path. The branch id is the new one from the entry that
				// branch returns.
				builder.add(BRANCHID, entry.getBranchId());
				return Response.ok(builder.build().toString()).build();
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST
	 * repos/{repoId}/branch/{branchId}/iteration/{iterationRef}/merge
	 * 
	 * @param httpRequest
	 * @param repoId
	 * @param branchId
	 * @param iterationRef
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("{repoId}/branch/{branchId}/iteration/{iterationRef}/merge")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response merge(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@PathParam("branchId") String branchId, @PathParam("iterationRef") String iterationRef) throws Exception {
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				String targetBranchId = input.getString(TARGETBRANCHID);
				String comment = input.getString(COMMENT);
				ctx.start(true);
				CommitReference commitRef = new CommitReference(repoId, branchId, iterationRef);
				// Staging references are rejected before any lookup, because a merge source has to
				// be a commit.
				if (commitRef.isStaging()) {
					throw new JsonWebApplicationException(Response.Status.BAD_REQUEST, "400",
							"Invalid input entries, source iteration must be a commit");
				}
				Iteration source = VersionControlServices.getIterationFromCommitReference(ctx, commitRef);
				// The target is a new StagingEntry for targetBranchId in the same repository.
				// After merge, the reply reads its branch id and iteration id from this entry.
				StagingEntry entry = new StagingEntry(targetBranchId, repoId);
				RepositoryLifecycleServices.merge(ctx, source, entry, comment, false);
				ctx.commit();
				JsonObjectBuilder builder = Json.createObjectBuilder();
				builder.add(REPOID, repoId);
				builder.add(BRANCHID, entry.getBranchId());
				builder.add(ITERATIONREF, entry.getIterationId());
				return Response.ok(builder.build().toString()).build();
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * POST repos/compare
	 * 
	 * @param httpRequest
	 * @return Response
	 * @throws Exception
	 */
	@POST
	@Path("compare")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response compare(@Context HttpServletRequest httpRequest) throws Exception {
		try (JsonReader request = Json.createReader(httpRequest.getInputStream())) {
			try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
				JsonObject input = request.readObject();
				// Both the sourceIteration and targetIteration objects must be present. Each one
				// yields a CommitReference built from repoId, branchId and iterationRef.
				JsonObject sourceIteration = input.getJsonObject(SOURCE_ITERATION);
				CommitReference commitRef = new CommitReference(sourceIteration.getString(REPOID),
						sourceIteration.getString(BRANCHID), sourceIteration.getString(INPUT_ITERATIONREF));
				JsonObject targetIteration = input.getJsonObject(TARGET_ITERATION);
				CommitReference commitRef2 = new CommitReference(targetIteration.getString(REPOID),
						targetIteration.getString(BRANCHID), targetIteration.getString(INPUT_ITERATIONREF));
				ctx.start(false);
				// Both references are resolved in one call, and each Iteration is then fetched
				// from the map using the same CommitReference object as the key.
				Map<CommitReference, Iteration> iterations = VersionControlServices.getIterationsFromCommitReference(ctx,
						Arrays.asList(commitRef, commitRef2));
				List<IterationContentDiff> diffs = VersionControlServices.compare(ctx, iterations.get(commitRef),
						iterations.get(commitRef2));
				ctx.abort();
				JsonObjectBuilder builder = Json.createObjectBuilder();
				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				// Each diff becomes one object holding the contentId plus the physical id and
				// operation for each side. The NonNull getters supply the physical ids.
				for (IterationContentDiff e : diffs) {
					JsonObjectBuilder obj = Json.createObjectBuilder();
					obj.add(CONTENTID, e.getContentId());
					obj.add(SOURCE_PID, e.getSourcePhysicalIdNonNull());
					obj.add(SOURCE_DIFF, e.getSourceOperation());
					obj.add(TARGET_PID, e.getTargetPhysicalIdNonNull());
					obj.add(TARGET_DIFF, e.getTargetOperation());
					arrayBuilder.add(obj);
				}
				builder.add(CONTENT, arrayBuilder);
				return Response.ok(builder.build().toString()).build();
			}

		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * PUT repos/{repoId}/dependency/{dependencyRepoId}
	 * 
	 * @param httpRequest
	 * @param repoId
	 * @return Response
	 * @throws Exception
	 */
	@PUT
	@Path("{repoId}/dependency/{dependencyRepoId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addRepoDependency(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@PathParam("dependencyRepoId") String dependencyRepoId) throws Exception {
		// The request has no body. The dependency is added in a write transaction, and success
		// returns 201 with an empty body.
		try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
			ctx.start(true);
			RepositoryServices.addRepoDependency(ctx, repoId, dependencyRepoId);
			ctx.commit();
			return Response.status(Status.CREATED).build();
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * GET repos/{repoId}/dependencies
	 * 
	 * @param httpRequest
	 * @param repoId
	 * @return Response
	 * @throws Exception
	 */
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRepoDependencies(@Context HttpServletRequest httpRequest, @PathParam("repoId") String repoId,
			@DefaultValue("1") @QueryParam("level") int level) throws Exception {
		try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
			List<String> repoList = Arrays.asList(repoId);
			Map<String, Set<String>> repoDep = null;
			ctx.start(false);
			// Only level -1 selects the transitive lookup; every other value returns direct
			// dependencies. For example, level=2 returns only direct ones here.
			if (level == -1) {
				repoDep = RepositoryServices.getAllRepoDependencies(ctx, repoList);
			} else {
				repoDep = RepositoryServices.getRepoDependencies(ctx, repoList);
			}
			ctx.abort();
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder result = Json.createArrayBuilder();
			// Each map entry becomes {repoId, to:[...]}, listing the repository ids it depends on.
			for (Map.Entry<String, Set<String>> e : repoDep.entrySet()) {
				JsonObjectBuilder obj = Json.createObjectBuilder();
				obj.add(REPOID, e.getKey());
				JsonArrayBuilder to = Json.createArrayBuilder();
				e.getValue().stream().forEach(to::add);
				obj.add(TO, to);
				result.add(obj);
			}
			builder.add(RESULT, result);
			return Response.ok(builder.build().toString()).build();
		} catch (Exception e) {
			LOGGER.catching(e);
			return returnErrorResponse(e);
		}
	}

	/**
	 * Turns an exception into its error response, wrapping other exceptions as a 500 error.
	 * 
	 * @param pException
	 * @return Response
	 */
	private Response returnErrorResponse(Exception pException) {
		// A JsonWebApplicationException keeps its own response. Any other exception is wrapped as
		// a 500 carrying its message.
		JsonWebApplicationException exception = null;
		if (pException instanceof JsonWebApplicationException) {
			exception = (JsonWebApplicationException) pException;
		} else {
			exception = new JsonWebApplicationException(Status.INTERNAL_SERVER_ERROR, "500", pException.getMessage());
		}
		return exception.getResponse();
	}

	// === RepoDependencies request

	@GET
	@Path("{repoid}/dependencies")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSingleRepoDependencies(
			@Context HttpServletRequest httpRequest, 
			@PathParam("repoid") String repoid,
			@QueryParam("level") @DefaultValue("1") int level, 
			@QueryParam("iterationCriteria") String iterationCriteria) throws Exception {
		// Each local is assigned exactly once on every path, which keeps it effectively final so
		// the streaming lambdas below can capture it.
		Map<String, Set<String>> repoDepMap;
		Map<String, CommitReference> iterMap;
		// All lookups finish inside this block, and the context closes before any output is
		// written, so streaming touches only the collected maps.
		try (matrix.db.Context ctx = getAuthenticatedContext(httpRequest, false)) {
			Set<String> from = Collections.singleton(repoid);
			ctx.start(false);
			// Here only level 1 is direct, and any other value is transitive. So level=-1 and
			// level=2 both return all dependencies, unlike getRepoDependencies.
			if (level == 1) {
				repoDepMap = RepositoryServices.getRepoDependencies(ctx, from);
			} else {
				repoDepMap = RepositoryServices.getAllRepoDependencies(ctx, from);
			}
			// When iterationCriteria is given, it is applied to each repository key. Only
			// repositories whose applyRef returns a value get an entry in iterMap.
			if(iterationCriteria != null) {
				IterationCriteria criteria = IterationCriteriaBuilder.build(ctx, iterationCriteria);
				iterMap = new HashMap<>();
				for(String id : repoDepMap.keySet()) {
					criteria.applyRef(ctx, id).ifPresent( ref -> iterMap.put(id, ref) );
				}
			} else {
				// With an empty map, every get returns null, which becomes an empty Optional and
				// omits commitRef for every repository.
				iterMap = Collections.emptyMap();
			}
			ctx.abort();
		}
		// The StreamingOutput runs after this method returns and writes JSON straight to the
		// response stream without building an intermediate string.
		return Response.ok(
			new StreamingOutput() {
				public void write(OutputStream os) throws IOException {
					// Closing the generator also closes the output stream. The nested writeEnd
					// calls must match the start calls, or the generator throws.
					try(JsonGenerator gen = Json.createGenerator(os)) {
						gen.writeStartObject();
						{
							gen.writeStartArray(RESULT);
							// Repositories are written in repoDepMap iteration order. Each one's
							// commit reference is looked up by its own id.
							repoDepMap.forEach( (repoid, to) -> appendRepoDep(gen, repoid, to, Optional.ofNullable(iterMap.get(repoid)) ));
							gen.writeEnd();
						}
						gen.writeEnd();
					}
				}
			}
		).build();
	}

	/**
	 * Writes one unnamed object {repoId, to:[...], commitRef:{...}}. An unnamed writeStartObject
	 * is only valid inside an array, which is why the caller opens the result array first.
	 */
	private void appendRepoDep(JsonGenerator gen, String repoid, Set<String> to, Optional<CommitReference> iteration) {
		gen.writeStartObject();
		gen.write(REPOID, repoid);
		{
			gen.writeStartArray(TO);
			to.stream().forEach(gen::write);
			gen.writeEnd();
		}
		// When no reference was resolved, commitRef is left out of the object rather than written
		// as null.
		if(iteration.isPresent()) {
			gen.writeStartObject("commitRef");
			gen.write(REPOID, iteration.get().getRepoId());
			gen.write(BRANCHID, iteration.get().getBranchId());
			gen.write(ITERATIONREF, iteration.get().getIterationReference());
			gen.writeEnd();
		}
		gen.writeEnd();
	}
}
