/*
 * Serves monitoring endpoints under /api/v1/monitoring, every response sent uncached with a JSON
 * content type. The /mql probe opens its own Matrix session as database administrator in a
 * read-only transaction and checks that the session user's person object exists. It reports an
 * optional code and message plus the elapsed time in nanoseconds.
 */
package com.lanvebex.i3dx.rest.appservices.api.v1;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import matrix.util.MatrixException;

@Path("/api/v1/monitoring")
public class APIMonitoring extends RestService {

  @GET
  @Path("/mql")
  @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
  public Response getMQLStatus(@Context HttpServletRequest request) throws IOException, MatrixException {
    JsonObjectBuilder status = Json.createObjectBuilder();
    String error = null;

    // The timer starts before the session is created and is read after shutdown, so timing covers
    // authentication, the lookup and shutdown.
    long begin = System.nanoTime();
    Matrix matrix = new Matrix();
    try {
      matrix.authenticateAsDBAdmin();
      matrix.beginTransactionReadOnly();
      // MQL001 means the query ran but found no person object for the session user.
      if (!matrix.exists(BusinessObjectFactory.getInstance().getPerson(matrix.getUser()))) {
        error = "MQL001";
      }
    }
    catch (MQLException | MatrixException e) {
      error = "MQL002";
      status.add("message", e.getMessage());
    }
    finally {
      // Shutdown runs on both success and failure, but an exception thrown by shutdown itself
      // propagates instead of producing a status body.
      matrix.getContext().shutdown();
    }

    if (error != null) {
      status.add("code", error);
    }
    status.add("timing", System.nanoTime() - begin);

    // Any code gives 500 and no code gives 200. For example, a success returns {"timing":N}, while
    // a missing person returns {"code":"MQL001","timing":N}.
    return(Response.status(error == null ? Response.Status.OK : Response.Status.INTERNAL_SERVER_ERROR)
      .entity(status.build().toString())
      .header("Content-Type", MediaType.APPLICATION_JSON)
      .cacheControl(RestUtil.noCache())
    .build());
  }

  @GET
  @Path("/dsls")
  @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
  public Response getDSLStatus(@Context HttpServletRequest request) throws IOException {
    return(Response.status(Response.Status.OK)
      .entity("Not yet implemented")
      .header("Content-Type", MediaType.APPLICATION_JSON)
      .cacheControl(RestUtil.noCache())
    .build());
  }

  @GET
  @Path("/mom")
  @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
  public Response getMoMStatus(@Context HttpServletRequest request) throws IOException {
    return(Response.status(Response.Status.OK)
      .entity("Not yet implemented")
      .header("Content-Type", MediaType.APPLICATION_JSON)
      .cacheControl(RestUtil.noCache())
    .build());
  }

  @GET
  @Path("/mom2")
  @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
  public Response getMoMNotificationStatus(@Context HttpServletRequest request) throws IOException {
    return(Response.status(Response.Status.OK)
      .entity("Not yet implemented")
      .header("Content-Type", MediaType.APPLICATION_JSON)
      .cacheControl(RestUtil.noCache())
    .build());
  }

  @GET
  @Path("/disk")
  @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
  public Response getDiskSpaceStatus(@Context HttpServletRequest request) throws IOException {
    return(Response.status(Response.Status.OK)
      .entity("Not yet implemented")
      .header("Content-Type", MediaType.APPLICATION_JSON)
      .cacheControl(RestUtil.noCache())
    .build());
  }

}
