/*
 * Handles PUT /platform/location, which replaces the administered location list of a computing
 * environment and, in one case, of its linked environment. When enabled, a CSRF token is checked
 * first. The id is then validated and the comma-separated input defaulted, after which a
 * read-write transaction opens. The admin person and the environment attributes are fetched, and
 * the admin check gates all writes. Every collected environment gets the new list stored
 * '#'-separated, with an audit entry for platform-type environments, and the transaction commits
 * once all are updated. SecurityError maps to 403 and any other exception to a 500 JSON body.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/platform/location")
public class LocationsMngtResource extends RestService {

  private final static Logger logger   = LoggerFactory.getLogger(LocationsMngtResource.class);

 
  /**
   * Sets the administered location list of one platform and of its linked environment
   *
   * @param iRequest HTTP servlet request
   * @param iPlatformId the platform id
   * @param iAdministeredLocationList comma separated list of locations
   * @return HTTP response 200 OK
   */
  @PUT
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response putAdministeredLocationList(@Context HttpServletRequest iRequest
      , @DefaultValue("")@FormParam("id") String iPlatformId
      , @DefaultValue("")@FormParam("administeredLocationList") String iAdministeredLocationList ){
    // Each pcs.lap call below marks the end of a named phase: authenticate, transaction,
    // fetch-user, fetch-ce and commit.
    PCS pcs = new PCS( "put-administered-location-list");
    logger.info("Put administered location list");

    try (matrix.db.Context ctx = getAuthenticatedContext(iRequest, false)){
      if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
        // The token is read from the X-DS-CSRFTOKEN header, and the check runs only when the
        // environment property enables it.
        SecurityCSRF.checkTokenCSRF(iRequest, iRequest.getHeader("X-DS-CSRFTOKEN"));
      }
      // Only the id is required, since an empty location list is accepted and defaulted on the
      // next step.
      if (iPlatformId.isEmpty()) {
        return RestResponse.badRequest("arguments platformid, administeredLocationList are required");
      }
      // Blank or whitespace-only input is replaced by "default", so the stored list becomes
      // "default".
      if (iAdministeredLocationList.trim().isEmpty())
        iAdministeredLocationList = "default";

      Matrix matrix = new Matrix(ctx);
      pcs.lap("authenticate");
      matrix.beginTransactionReadWrite();
      pcs.lap("transaction");

      Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
      matrix.fetch(admin, null);
      pcs.lap("fetch-user");

      List<ComputingEnvironment>environments = new ArrayList<ComputingEnvironment>();
      ComputingEnvironment p =  new ComputingEnvironment(iPlatformId);
      List<String> att = new ArrayList<String>();
      att.add("Environment Name");
      att.add("Environment Type");
      att.add("Linked Environment");
      att.add("ADMINISTERED_LOCATION_LIST");
      att.add("Environment Geo");
      // This one attribute list also supplies the linked environment name and the current location
      // list, and it is reused for the linked fetch.
      matrix.fetch(p, att);
      environments.add(p);
      if(logger.isDebugEnabled()) {
        logger.debug("ce fetch {}",p.getName());
      }

      if (null!=p.getLinkedEnvironment() && !p.getLinkedEnvironment().isEmpty()) {
        logger.debug("Linked ce {}",p.getLinkedEnvironment());
        ComputingEnvironment linkedCe =new ComputingEnvironment(p.getLinkedEnvironment());
        matrix.fetch(linkedCe,  att);
        // The linked environment is updated only when countLinked returns exactly 1. With any
        // other count, only the requested environment is changed.
        if (1 == ComputingEnvironmentUtil.countLinked(matrix, linkedCe) ){
          environments.add(linkedCe);
        }
      }
      pcs.lap("fetch-ce");

      // Admin rights are checked against the requested environment only, and the linked
      // environment inherits that decision.
      if (!PersonUtil.isAdmin(matrix, admin, p)) {
        matrix.abort();
        return RestResponse.forbidden();
      }

      for (ComputingEnvironment cenv : environments) {
        String administeredList = cenv.getAdministeredLocationList();
        // The existing '#'-separated list is used only for the debug message below and is never
        // merged.
        List<String> existingLocationList = new ArrayList<>(Arrays.asList(administeredList.split("#")));
        List<String> locationList = new ArrayList<>();
        // Entries are split on commas and trimmed, so " eu , us" becomes ["eu","us"] and is stored
        // as "eu#us". Inner empty entries survive, so "eu,,us" is stored as "eu##us".
        String[] newlocations = iAdministeredLocationList.split(",");
        for (String location : newlocations) {
          locationList.add(location.trim());
        }

        if (null!=existingLocationList && !existingLocationList.isEmpty()) {
          logger.debug("existingLocationList {} will be override by {} on env {}",existingLocationList,locationList,cenv.getDisplayName());
        }else {
          logger.debug("existingLocationList is null or empty on {}",cenv.getDisplayName());
        }

        if (cenv.isPlatform()) {
          Map<CASUtil.Attribute, String> enrichment = RestCASUtil.getUserInfos(iRequest);
          // The audit entry carries the requested platform id even when cenv is the linked
          // environment, and it is saved before the update.
          AuditLog auditLog = new AuditLog(iRequest,iPlatformId);
          auditLog.setContext(ctx);
          auditLog.addCasInfo(enrichment);
          auditLog.addInput("locations", locationList);
          auditLog.addInput("platform_geo", cenv.getGeo());
          auditLog.saveLog(AuditEventType.ADMINISTRATE_LOCATION_LIST,true);
        }

        // The new list fully replaces the old one for each environment.
        cenv.setAdministeredLocationList(String.join("#", locationList));
        matrix.update(cenv);
      }
      // A single commit covers every environment, so all updates become visible together.
      matrix.commit();
      pcs.lap("commit");

      // Success returns 200 with no body.
      return Response.status(Response.Status.OK).build();

    } catch (SecurityError e) {
      logger.error("Exception in PUT /platform/location", e);
      // The security error's message is returned with a 403.
      return RestResponse.error(403, e.getMessage(), "Access forbidden");

    } catch (Exception e) {
      logger.error("Exception in PUT /platform/location", e);
      // The body is a JSON object whose "error" field is "Server error: " followed by the
      // exception message, sent with no-cache headers.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build().toString())
        .header("Content-Type", MediaType.APPLICATION_JSON)
        .cacheControl(RestUtil.noCache())
        .build();
    }
  }

}
