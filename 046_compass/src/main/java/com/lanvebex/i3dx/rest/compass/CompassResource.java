/*
 * Exposes JSON endpoints that walk a catalog from industry to solution to process to role-specific
 * applications, plus a per-user preference read and write. Each handler gets a CompassServices
 * instance from FactoryService at the start of the call, stores it in the shared compassServices
 * field, makes one service call and wraps the result in a Response. The catalog endpoints use the
 * service obtained without arguments. The preference endpoints first open an authenticated
 * matrix.db.Context from the request and build the service around a Matrix that wraps it. Failures
 * are logged and turned into status codes rather than propagated.
 */
package com.lanvebex.i3dx.rest.compass;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.exception.EntityNotFoundException;
import com.lanvebex.i3dx.compassservices.CompassServices;
import com.lanvebex.i3dx.compassservices.FactoryService;
import com.lanvebex.i3dx.compassservices.bo.Application;
import com.lanvebex.i3dx.compassservices.bo.Industry;
import com.lanvebex.i3dx.compassservices.bo.Solution;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS REST webservices creation. REST services to developed will be available under this service.
 *
 */
@Path("/api/v1")
//프로젝트 API 경로(/resources/compass/api/v1)
public class CompassResource extends RestService {

  private Logger _LOG = LoggerFactory.getLogger(CompassResource.class);

  /**
   * Every handler overwrites this field before using it, so no handler depends on a value left by
   * an earlier call, and nothing else in the class reads it.
   */
  private CompassServices compassServices;

  //JSON(JavaScript Object Notation) -> 서버와 클라이언트 간 데이터를 주고받기 위해 사용
  // eg: {"name": "철수", "age": 30, "city": "Seoul"} 

  private JsonBuilderFactory factory = Json.createBuilderFactory(null);

  public CompassResource() {
    super();
  }

  /**
   * Checks that the service layer can be reached: the string from HelloWorld comes back with 200,
   * and any exception while getting or calling the service yields an empty 500. The random UUID in
   * the debug line only tells calls apart in the log and is not returned.
   */
  @GET
  @Path("/health")
  @Produces({ "application/ds-json", "application/json" })
  public Response healthCheck() {

    _LOG.debug("Health check {}", UUID.randomUUID().toString());

    try {
      compassServices = FactoryService.getInstance().getCompassService();
      String message = compassServices.HelloWorld();

      return Response.status(Status.OK).entity(message).header("Content-Type", "application/json").build();
    } catch (Exception ex) {
      _LOG.error("CompassResource.healthCheck {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }

  }

  //
  // Manage Compass industry, solution, process and role
  //


  /**
   * This method returns a list of Compass Industries.
   *
   * @return:Compass Industry list as JSON. eg : "[ { "id" : "3324344" , "displayName" : 'Machine and Plant Design', "icon" :
   * '/getIcon?id=3324344' } ]"
   */
  //GET 경로 /industry 설정 -> 산업분야 데이터 가져옴
  @GET
  @Path("/industry")
  @Produces({ "application/ds-json", "application/json" })
  public Response getIndustries() {

    _LOG.debug("Executing CompassResource RestController method : getIndustries");
    // The PCS object is created before the try so that both the success and the failure branch can
    // record a lap on it and log it.
    PCS stats = new PCS("CompassResource RestController : getIndustries");


    try {
      compassServices = FactoryService.getInstance().getCompassService();

      // Execute getIndustries operation
      Set<Industry> industrySet = compassServices.retrieveIndustries();

      _LOG.debug("CompassResource getIndustries : Success");
      stats.lap("CompassResource getIndustries : Success").log();
      // The Set is passed as the entity unchanged, so its JSON form comes from whatever entity
      // provider the runtime has registered, not from the local builder factory.
      return Response.status(Status.OK).entity(industrySet).header("Content-Type", "application/json").build();
    } catch (Exception ex) {
      _LOG.error("CompassResource getIndustries : failed with exception {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getIndustries : failed").log();
      // Unlike the lookup-by-id handlers, this failure body is plain text rather than a JSON
      // message object.
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity("CompassResource getIndustries : failed").build();
    }

  }


  /**
   * This method retrieves a unique Industry identified with its "id".
   *
   * @param: industryID Industry id to retrieve
   *
   * @return:JSON_OBJECT Unique Industry Object. eg : "[ { "name" : "Machine and Plant Design", "solutions" : [ { "id" :
   * '6637376575', "displayName" : "Project-Centric Engineering", 'icon' : "getIcon?id=6637376575" } ] }]"
   */
  @GET
  @Path("/industry/{industryID}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getIndustry(@PathParam("industryID") String industryId) {

    _LOG.debug("Executing CompassResource RestController method : getIndustry");
    PCS stats = new PCS("CompassResource RestController : getIndustry");

    try {
      compassServices = FactoryService.getInstance().getCompassService();

      // The id from the path goes to the service unchanged, and an unknown id surfaces as
      // EntityNotFoundException, which is handled separately below.
      Industry industry = compassServices.retrieveIndustrySolutions(industryId);

      _LOG.debug("CompassResource getIndustry : Success");
      stats.lap("CompassResource getIndustry : Success").log();
      return Response.status(Status.OK).entity(industry).header("Content-Type", "application/json").build();

    } catch (EntityNotFoundException ex) {
      // This catch has to stay ahead of the general Exception catch so that a missing industry
      // gets the 200 response with a JSON message instead of taking the 500 path.
      _LOG.error("CompassResource getIndustry : failed with exception of type EntityNotFoundException {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getIndustry : failed").log();
      // TODO why 200 and not 404 ?
      return Response.status(Status.OK)
          .entity("{\"Message\":\"CompassResource getIndustry : The industry you have requested does not exist\"}")
          .header("Content-Type", "application/json").build();

    } catch (Exception ex) {
      _LOG.error("CompassResource getIndustry : failed with exception {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getIndustry : failed").log();
      // Any other failure returns 500 with a small JSON message body and an explicit JSON content
      // type.
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity("{\"Message\":\"CompassResource getIndustry : failed\"}")
          .header("Content-Type", "application/json").build();
    }

  }


  /**
   * This method retrieves a unique Solution identified with its "id".
   *
   * @param: solutionId Solution id to retrieve
   *
   * @return:JSON_OBJECT Unique Solution Object. eg : "[ { "name" : "Machine and Plant Design", "processes" : [ { "id" :
   * '6637376575', "displayName" : "Project-Centric Engineering", 'icon' : "getIcon?id=6637376575" } ] }]"
   */
  @GET
  @Path("/solution/{solutionId}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getSolution(@PathParam("solutionId") String solutionId) {

    _LOG.debug("Executing CompassResource RestController method : getSolution");
    PCS stats = new PCS("CompassResource RestController : getSolution");

    try {
      compassServices = FactoryService.getInstance().getCompassService();

      // Follows the same three outcomes as getIndustry: a found solution gives 200,
      // EntityNotFoundException gives 200 with a message object, and anything else gives 500 with
      // a JSON message.
      Solution solution = compassServices.retrieveSolutionProcesses(solutionId);

      _LOG.debug("CompassResource getSolution : Success");
      stats.lap("CompassResource getSolution : Success").log();
      return Response.status(Status.OK).entity(solution).header("Content-Type", "application/json").build();

    } catch (EntityNotFoundException ex) {
      _LOG.error("CompassResource getSolution : failed with exception of type EntityNotFoundException {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getSolution : failed").log();
      // TODO why 200 and not 404 ?
      return Response.status(Status.OK)
          .entity("{\"Message\":\"CompassResource getSolution : The solution you have requested does not exist\"}")
          .header("Content-Type", "application/json").build();

    } catch (Exception ex) {
      _LOG.error("CompassResource getSolution : failed with exception {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getSolution : failed").log();
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity("{\"Message\":\"CompassResource getSolution : failed\"}")
          .header("Content-Type", "application/json").build();
    }

  }


  /**
   * This method retrieves a unique Process identified with its "id".
   *
   * @param: processId Process id to retrieve
   *
   * @return:JSON_OBJECT Unique Process Object. eg : "[ { "name" : "Machine and Plant Design", "roles" : [ { "id" : '6637376575',
   * "displayName" : "Project-Centric Engineering", 'icon' : "getIcon?id=6637376575" } ] }]"
   */
  @GET
  @Path("/process/{processId}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getProcess(@PathParam("processId") String processId) {

    _LOG.debug("Executing CompassResource RestController method : getProcess");
    PCS stats = new PCS("CompassResource RestController : getProcess");

    try {
      compassServices = FactoryService.getInstance().getCompassService();
      // The fully qualified name is needed because the compass Process type is not imported, so
      // the simple name Process would resolve to java.lang.Process here.
      com.lanvebex.i3dx.compassservices.bo.Process process = compassServices.retrieveProcessRoles(processId);

      _LOG.debug("CompassResource getProcess : Success");
      stats.lap("CompassResource getProcess : Success").log();
      return Response.status(Status.OK).entity(process).header("Content-Type", "application/json").build();

    } catch (EntityNotFoundException ex) {
      _LOG.error("CompassResource getProcess : failed with exception of type EntityNotFoundException {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getProcess : failed").log();
      // TODO why 200 and not 404 ?
      return Response.status(Status.OK)
          .entity("{\"Message\":\"CompassResource getProcess : The process you have requested does not exist\"}")
          .header("Content-Type", "application/json").build();

    } catch (Exception ex) {
      _LOG.error("CompassResource getProcess : failed with exception {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("CompassResource getProcess : failed").log();
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity("{\"Message\":\"CompassResource getProcess : failed\"}")
          .header("Content-Type", "application/json").build();
    }

  }


  //
  // Manage applications
  //


  /**
   * This method retrieves a list of corresponding Applications for a specific role.
   *
   * @param: roleID Role id to retrieve the list of Corresponding applications
   *
   * @return:Application list requested as JSON_OBJECT. eg : "[ { "id": "15117719592", "displayName": "GFX Designer", "icon":
   * "getIcon?id=15117719592" } ]"
   */
  @GET
  @Path("/applications/{roleID}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getApplication(@PathParam("roleID") String roleId, @DefaultValue("") @QueryParam("os") String operationSystem) {

    _LOG.debug("Executing CompassResource.getApplication({})", roleId);
    PCS stats = new PCS("CompassResource.getApplication");

    try {
      // Create compass service
      // Create json from the applications
      compassServices = FactoryService.getInstance().getCompassService();
      // The os query parameter defaults to an empty string when absent, so the service always
      // receives a non-null value for it. The role id is passed as given.
      Collection<Application> applicationList = compassServices.retrieveApplicationsFor(roleId, operationSystem);

      // Each Application becomes a three-field JsonObject through toJson and is appended to a
      // single JsonArrayBuilder in stream order. The third argument is the combiner, which only a
      // parallel stream would call, and this stream is sequential. An empty collection gives [].
      JsonArray array = applicationList.stream().map(application -> toJson(application)).collect(
          Collector.of(factory::createArrayBuilder, JsonArrayBuilder::add, JsonArrayBuilder::add)).build();

      _LOG.debug("CompassResource.getApplication : Success");
      stats.lap("done").log();
      // The JsonArray is built here instead of handing over Application objects, so the field
      // names in the response are exactly the ones set in toJson.
      return Response.status(Status.OK).entity(array).header("Content-Type", "application/json").build();
    } catch (Exception ex) {
      _LOG.error("CompassResource.getApplication : failed with exception {}", ex.getMessage());
      _LOG.error(ex.getStackTrace().toString());
      stats.lap("failed").log();
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity("CompassResource.getApplication : failed").build();
    }
  }

  //
  // Manage preference
  //
  @GET
  @Path("/preference")
  @Produces({ "application/ds-json", "application/json" })
  public Response getUserCompassPreference(@Context HttpServletRequest request) {
    _LOG.debug("Executing CompassResource.getUserCompassPreference");
    PCS stats = new PCS("CompassResource.getUserCompassPreference");

    // The try-with-resources closes the authenticated context once the response object is built,
    // on success and on failure alike. The outer catch covers getting, wrapping and closing the
    // context and obtaining the service. The inner catch covers only the preference read. Both
    // paths return an empty 500.
    try (matrix.db.Context context = getAuthenticatedContext(request, false)) {

      Matrix mx = new Matrix(context);
      // Unlike the catalog handlers, the service is obtained with the Matrix built from this
      // request's authenticated context.
      compassServices = FactoryService.getInstance().getCompassService(mx);
      // This lap is recorded without log(); only the final lap in each branch calls log().
      stats.lap("get matrix");

      try {
        String preferenceString = compassServices.retrieveUserCompassPreference();
        stats.lap("done").log();
        // The stored preference string is returned as it is, with a JSON content type, and is not
        // parsed here.
        return Response.status(Status.OK).entity(preferenceString).header("Content-Type", "application/json").build();

      } catch (Exception ex) {
        // Erreur durant la requête
        _LOG.error("CompassResource.getUserCompassPreference : ", ex);
        stats.lap("failed").log();
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
      }

    } catch (Exception ex) {
      _LOG.error("CompassResource.getUserCompassPreference, Update status failed : ", ex);
      stats.lap("failed").log();
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  @PUT
  @Path("/preference")
  @Consumes({ "application/x-www-form-urlencoded" })
  @Produces({ "application/ds-json", "application/json" })
  public Response registerUserCompassPreference(@FormParam("value") String jsonValue, @Context HttpServletRequest request) {
    _LOG.debug("Executing CompassResource.registerUserCompassPreference with preferences : {}", jsonValue);
    PCS stats = new PCS("CompassResource.registerUserCompassPreference");

    // Uses the same context handling and two-level catch layout as getUserCompassPreference.
    try (matrix.db.Context context = getAuthenticatedContext(request, false)) {

      Matrix mx = new Matrix(context);
      compassServices = FactoryService.getInstance().getCompassService(mx);
      stats.lap("get matrix");

      try {
        // The form field value is handed to the service without parsing. If the form has no value
        // field, JAX-RS injects null, and that null is what the service receives.
        compassServices.registerUserCompassPreference(jsonValue);
        stats.lap("done").log();
        // Success answers 201 Created with no body and no Location header.
        return Response.status(Status.CREATED).build();

      } catch (Exception ex) {
        // Erreur durant la requête
        _LOG.error("CompassResource.registerUserCompassPreference : ", ex);
        stats.lap("failed").log();
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
      }

    } catch (Exception ex) {
      _LOG.error("CompassResource.registerUserCompassPreference, Update status failed : ", ex);
      stats.lap("failed").log();
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Maps exactly three accessors to the keys id, displayName and icon. JSON-P's add throws
   * NullPointerException for a null String value, and getApplication's catch turns that into a
   * 500. For example, an application with id "42", display name "Viewer" and icon "getIcon?id=42"
   * yields {"id":"42","displayName":"Viewer","icon":"getIcon?id=42"}.
   */
  private JsonObject toJson(Application application) {

    return factory.createObjectBuilder().add("id", application.id()).add("displayName", application.displayName())
        .add("icon", application.icon()).build();
  }

}
