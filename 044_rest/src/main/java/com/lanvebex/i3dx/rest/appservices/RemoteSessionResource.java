/*
 * Exposes the /vm resource, which callers poll to obtain a remote session and which is also used
 * to remove one. GET looks up the session record by the caller, the session ID, a platform key and
 * the service name. With no record, it stores a pending one and starts a GetOrCreateSession thread
 * to obtain the real session. On later polls it reports that the session is pending, or it returns
 * the final state and deletes the record, so each final result is delivered once. POST /delete
 * checks a hash header, sends a delete-session message on the requests queue using the
 * UserBasedService connection settings, and then removes any matching record. Validation errors
 * and session states come back with HTTP 200 and a code in the body.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.Session;
import com.lanvebex.i3dx.appsmodel.model.util.SessionUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.sna.GetOrCreateSession;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.ErrorList;
import com.lanvebex.i3dx.rest.appsmngttypes.ErrorType;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.infra.cloud.cloudmom.CloudMOM;
import com.lanvebex.infra.cloud.cloudmom.DeleteSessionActionMessage;
import com.lanvebex.infra.cloud.cloudmom.MOMException;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pod's /vm resource. Handle GET (session creation/retrieval) and POST /delete (session deletion).
 */
@Path("/vm")
public class RemoteSessionResource extends RestService {

  private static final Logger logger = LoggerFactory.getLogger(RemoteSessionResource.class);

  /**
   * Get or create a session. If no session exists, a pending one is stored and its creation is requested in the background.<br>
   * A pending session is reported as pending. A timed-out, KO or active session is returned to the caller and deleted.
   *
   * @param httpRequest
   * @param sessionID
   * @param tenantID
   * @param state
   * @param country
   * @param serviceName
   * @return session code (0 = ok, 1 = KO, 5 = pending, 6 = timeout)
   * @throws MatrixException
   */
  @GET
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getOrCreateSession(@Context HttpServletRequest httpRequest, @QueryParam("sessionID") @DefaultValue("") String sessionID,
      @QueryParam("tenantID") @DefaultValue("") String tenantID, @QueryParam("state") @DefaultValue("") String state, @QueryParam("country") @DefaultValue("") String country, @QueryParam("serviceName") @DefaultValue("") String serviceName)throws MatrixException {
    // Timing is logged only on the successful state paths, through pcs.stop().log().
    PCS pcs = new PCS("get-vm");
    NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",httpRequest.getLocale());
    // A request needs sessionID, serviceName, and at least one of tenantID or country. Every
    // missing item adds its own error, so missing sessionID and serviceName gives codes 2 and 4 in
    // a single 200 reply.
    if (StringUtil.isEmpty(sessionID) || StringUtil.isEmpty(serviceName) || (StringUtil.isEmpty(tenantID) && StringUtil.isEmpty(country))) {
      // handle error
      ErrorList errors = new ErrorList();
      if (StringUtil.isEmpty(sessionID)) {
        logger.error("sessionID is missing in data");
        ErrorType err = new ErrorType();
        err.setCode(2);
        err.setMessage("DATA_MISSING_SESSION_ID");
        errors.getErrors().add(err);
      }
      if (StringUtil.isEmpty(tenantID) && StringUtil.isEmpty(country)) {
        logger.error("tenantID and country are missing in data");
        ErrorType err = new ErrorType();
        err.setCode(3);
        err.setMessage("DATA_MISSING_COUNTRY_TENANT_ID");
        errors.getErrors().add(err);
      }
      if (StringUtil.isEmpty(serviceName)) {
        logger.error("serviceName is missing in data");
        ErrorType err = new ErrorType();
        err.setCode(4);
        err.setMessage("DATA_MISSING_SERVICE_NAME");
        errors.getErrors().add(err);
      }
      return Response.ok(errors).cacheControl(RestUtil.noCache()).build();

    }else {
      // use the request's authenticated context
      matrix.db.Context context = getAuthenticatedContext(httpRequest,false);
      Matrix matrix = new Matrix(context);
      pcs.lap("authenticate");
      logger.info(RestUtil.dump(httpRequest, matrix));
      // The person is resolved from the authenticated user, so callers can only fetch or create
      // sessions under their own name.
      Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

      try {
        Session session = null;
        // The platform key is tenantID when it is given, and otherwise state + "/" + country. For
        // example, state "S" and country "C" give "S/C". The same key is stored on a new record
        // below, so later polls find it.
        if (StringUtil.isEmpty(tenantID)) {
          session = SessionUtil.fetchSession(matrix, person.getName(), sessionID, state+"/"+country, serviceName);
        } else {
          session = SessionUtil.fetchSession(matrix, person.getName(), sessionID, tenantID, serviceName);
        }
        pcs.lap("fetch-session");
        if (session == null) {
          // not in DB. Create a session and return pending
          // also send request to compass, to get POD and create session "for real"
          GetOrCreateSession getOrCreateThread = new GetOrCreateSession(matrix, person.getName(), sessionID, serviceName, tenantID, state, country);
          logger.debug("session is null");
          // A random UUID names the stored object. The caller's sessionID is kept separately in
          // setSessionID, and it is what the lookups above match on.
          session = new Session(UUID.randomUUID().toString());
          if (StringUtil.isEmpty(tenantID)) {
            session.setPlatformID(state+"/"+country);
          } else {
            session.setPlatformID(tenantID);
          }
          session.setSessionID(sessionID);
          session.setServiceName(serviceName);
          session.setSessionUser(person.getName());
          matrix.beginTransactionReadWrite();
          matrix.create(session);
          matrix.commit();
          // The background creation starts once the pending record is committed, so it updates that
          // record. The thread works on a clone of the context that is shut down in finally.
          getOrCreateThread.start();
          pcs.lap("commit");
          pcs.stop().log();
          // Code 5 with HTTP 200 tells the caller to poll again.
          return RestResponse.error(HttpServletResponse.SC_OK, 5, nlsCatalog.getMessage("session.pending"));
        } else if (session.isPending()) {
          logger.debug("session pending");
          pcs.stop().log();
          return RestResponse.error(HttpServletResponse.SC_OK, 5, nlsCatalog.getMessage("session.pending"));
        } else if (session.isTimeOut()) {
          logger.debug("session timeout");
          matrix.beginTransactionReadWrite();
          // Deleting the timed-out record means the next poll with the same sessionID finds
          // nothing and starts a fresh creation.
          matrix.delete(session);
          matrix.commit();
          pcs.lap("commit");
          pcs.stop().log();
          return RestResponse.error(HttpServletResponse.SC_OK, 6, nlsCatalog.getMessage("session.timeout"));
        } else if (session.isKO()) {
          logger.debug("session KO");
          matrix.beginTransactionReadWrite();
          matrix.delete(session);
          matrix.commit();
          pcs.lap("commit");
          pcs.stop().log();
          // The KO reply carries the session's VM IP value as its message, not a catalog text.
          return RestResponse.error(HttpServletResponse.SC_OK, 1, session.getVMIP());
        } else { // active
          logger.debug("session is active");
          JsonObjectBuilder rv = Json.createObjectBuilder();
          rv.add("code", 0);
          rv.add("message", session.getVMIP());
          rv.add("userId", person.getName());
          rv.add("podURL", session.getPodURL());
          matrix.beginTransactionReadWrite();
          // The record is deleted in the same request that returns the session details. A repeated
          // poll therefore gets a new pending session instead of the same details.
          matrix.delete(session);
          matrix.commit();
          pcs.lap("commit");
          pcs.stop().log();
          return Response.ok(rv.build().toString()).header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
        }
      } catch (MQLException mql) {
        logger.error("GET /vm exception trying to process a 'requests' message : " + mql);
        matrix.abortIfActive();
        return RestResponse.serverError(mql.getMessage());
      } finally {
        context.shutdown();
      }

    }

  }


  @POST
  @Path("/delete")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response deleteSession(@Context HttpServletRequest httpRequest, 
      @FormParam("sessionID") @DefaultValue("") String sessionID,
      @FormParam("userID") @DefaultValue("") String userID,
      @FormParam("serviceName") @DefaultValue("") String serviceName) throws MatrixException {
    PCS pcs = new PCS("delete-vm");
    NLSCatalog nlsCatalog = new NLSCatalog("i3DXAppsMngt",httpRequest.getLocale());
    // sessionID and userID are required. serviceName may stay "" and is passed on unchanged to the
    // delete message.
    if (StringUtil.isEmpty(sessionID) || StringUtil.isEmpty(userID)) {
      // handle error
      ErrorList errors = new ErrorList();
      if (StringUtil.isEmpty(sessionID)) {
        logger.error("sessionID is missing in data");
        ErrorType err = new ErrorType();
        err.setCode(2);
        err.setMessage("DATA_MISSING_SESSION_ID");
        errors.getErrors().add(err);
      }
      if (StringUtil.isEmpty(userID)) {
        logger.error("userID is missing in data");
        ErrorType err = new ErrorType();
        err.setCode(3);
        err.setMessage("DATA_MISSING_USER_ID");
        errors.getErrors().add(err);
      }
      // Validation errors come back with HTTP 200 and an ErrorList of codes 2 and 3, as in GET.
      // Unlike GET, no no-cache header is set.
      return Response.ok(errors).build();
    } 
    // Uses an admin session, not the request's context. Every return after this line, including
    // the 401 below, passes through the finally block that shuts the context down.
    Matrix matrix = new Matrix();
    try {
      try {
        matrix.authenticateAsDBAdmin();
      }catch(Exception e) {
        logger.error("Authentication exception", e);
        return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
      }
      pcs.lap("authenticate");
      // check security
      String reqHash = httpRequest.getHeader("X-3DCOMPASS");
      if (reqHash == null || reqHash.isEmpty()) {
        logger.error("Request security hash in missing");
        return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity("SECURITY_MISSING").build();
      }
      logger.debug("Request security hash is {}", reqHash);
      try {
        String computedHash = HashUtil.deleteSessionSecurity(userID, sessionID);
        logger.debug("Computed security hash");
        if (!computedHash.equals(reqHash)) {
          logger.error("Security hash could not be verified (received {})", reqHash);
          return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity("SECURITY_ERROR").build();
        }
      }catch(Exception e) {
        logger.error("Exception in DELETE /vm", e);
        JsonObjectBuilder ret = Json.createObjectBuilder();
        ret.add("code", 1);  
        ret.add("message", "EXCEPTION "+e.getMessage());
        return Response.ok(ret.build().toString()).header("Content-Type", MediaType.APPLICATION_JSON).build();
      }

      logger.info(RestUtil.dump(httpRequest, matrix));
      // retrieve 'clusterID' property
      String clusterID = EnvPropertyUtil.getClusterID(matrix.getContext());
      logger.debug("clusterID = " + clusterID);
      if (StringUtil.isEmpty(clusterID)) {
        logger.error("DELETE /vm/delete: clusterID is empty");
        return RestResponse.serverError("cannot retrieve cluster id");
      }
      // The UserBasedService record holds the messaging connection settings. Its URL, version
      // (used as the factory), user and credentials feed the CloudMOM constructor below.
      Service userBasedService = new Service("UserBasedService");
      try {
        matrix.beginTransactionReadOnly();
        matrix.fetch(userBasedService);
        pcs.lap("fetch userBasedService");
        // The read-only transaction is committed before messaging starts, so no transaction is
        // open while the message is sent.
        matrix.commit();
        pcs.lap("commit");
        logger.debug("MOM url = " + userBasedService.getUrl());
        logger.debug("MOM factory = " + userBasedService.getVersion());
        logger.debug("MOM user = " + userBasedService.getUser());
      } catch (MQLException mql) {
        logger.error("DELETE /vm/delete fetch service userBasedService error MQLException " + mql);
        matrix.abortIfActive();
        return RestResponse.serverError(nlsCatalog);
      }
      // create a MOM and send the message
      CloudMOM cloudMOM = null;
      try {
        cloudMOM = new CloudMOM(userBasedService.getUrl(), userBasedService.getVersion(), CloudMOM.DestinationType.queue, CloudMOM.PcQueues.requests.getFullName(), userBasedService.getUser(), userBasedService.getCredentials());
        cloudMOM.createProducer();
        // use it
        DeleteSessionActionMessage dsam = new DeleteSessionActionMessage(cloudMOM.getSession(), userID, sessionID, clusterID, serviceName);
        // The delete message is sent before the local record is touched. If sending throws
        // MOMException, the record is left in place and a 500 is returned.
        cloudMOM.sendMapMessage(dsam);
        // close message producer, session, connection
        cloudMOM.closeAll();
        logger.info("close MOM Producer");
        // check if session exists in platform database, delete it
        Session session = SessionUtil.fetchSession(matrix, userID, sessionID);
        if (session != null) {
          matrix.beginTransactionReadWrite();
          pcs.lap("transaction");
          matrix.delete(session);
          matrix.commit();
          pcs.lap("commit");
        }
      } catch (MQLException mql) {
        logger.error("DELETE /vm/delete exception trying to delete a session : " + mql);
        matrix.abortIfActive();
        return RestResponse.serverError(nlsCatalog);
      } catch (MOMException momex) {
        logger.error("DELETE /vm/delete exception trying to send a message : " + momex);
        matrix.abortIfActive();
        return RestResponse.serverError(nlsCatalog);
      }
      // Success is reported when the message was sent, whether or not a local record existed to
      // delete.
      return RestResponse.success(nlsCatalog.getMessage("session.deleted"));
    } finally {
      matrix.getContext().shutdown();
    }
  }
}
