/*
 * Exposes a POST /warmup endpoint that checks the userid, authenticates an admin database context
 * for the given platform, runs the tagger creation step inside a transaction and then aborts that
 * transaction. Every outcome is reported as a JSON body with code 0 after the abort, 1 on an
 * exception and 2 for an empty userid.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsservices.TaggerServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/warmup")
public class TaggerWarmUpWebServices extends RestService {

  private static final Logger logger = LoggerFactory.getLogger(TaggerWarmUpWebServices.class);

  @POST
	@Produces({"application/ds-json", "application/json"})
	public Response createUser(@Context HttpServletRequest httpServletRequest,
			@DefaultValue("") @QueryParam(value = "userid") String id,
			@DefaultValue("6WTAGAdminOID") @QueryParam(value = "platform") String platform) throws MatrixException {

		logger.debug("TaggerWarmUpWebServices , /warmup createUser -> userid : {}", id);
		//Sanity checks on input data
		if (id.isEmpty()) {
			return Response.ok(Json.createObjectBuilder()
					.add("code",2)
					.add("message", "ERROR: userid is empty")
					.build().toString()).build();
		}

    // Validation comes first, so an empty id never opens a context.
    matrix.db.Context context = TaggerServices.authenticateAsDBAdmin(platform);

    try {
      // A transaction is started only when none is active, so the abort below has a transaction to
      // roll back.
      if (!context.isTransactionActive()) {
        context.start(true);
      }        
      TaggerServices.createForTagger(context, id, id);
      // Aborting discards what createForTagger wrote in this transaction.
      context.abort();
      return Response.ok(Json.createObjectBuilder()
        .add("code", 0)
        .add("message", "Context aborted")
        .build().toString()).build();

    } catch (Exception e) {
      logger.error("Exception in tagger /warmup", e);
      // Failures still return HTTP 200, so callers must read code 1 and the message.
      return Response.ok(Json.createObjectBuilder().add("code", 1)
          .add("message", "EXCEPTION: " + e.getMessage()).build().toString()).build();
    }
    finally {
      // Runs after both the success return and the exception return, releasing the context opened
      // above.
      context.shutdown();
    }
  }
}
