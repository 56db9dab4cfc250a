/*
 * Serves REST endpoints under /sharing that list what has been shared with the signed-in user,
 * list who holds access to a given collection or object, change those grants, and look up persons.
 * Each endpoint first gets an authenticated context from the request and answers 401 when that
 * context is null. It then checks the select values and runs its reads or writes inside context
 * transactions, shutting the context down before it returns. Read endpoints start a transaction,
 * fetch maps from pid to EAccessRight, abort, and build JSON from those maps. PATCH endpoints
 * parse a persons array, sort the pids by access level with getAccessFromJsonObject, and apply
 * grants and revocations in one update transaction that is either committed or, on an exception,
 * aborted through abortAndShutdown.
 */
package com.lanvebex.i3dx.pno.rest.service;

import com.lanvebex.accessrights.model.itf.AccessRightsServicesProvider;
import com.lanvebex.accessrights.model.itf.CollectionServicesProvider;
import com.lanvebex.accessrights.model.itf.EAccessRight;
import com.lanvebex.accessrights.model.itf.IAccessRightsAuthoringServices;
import com.lanvebex.accessrights.model.itf.IAccessRightsNavigationServices;
import com.lanvebex.accessrights.model.itf.ICollectionNavigationServices;
import com.lanvebex.accessrights.model.itf.IServicesBase;
import com.lanvebex.accessrights.model.itf.ServicesBaseProvider;
import com.lanvebex.i3dx.pno.sharing.SharingException;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Every route below is relative to /sharing. getAuthenticatedContext is not defined in this class
 * and is reached through RestService, and each endpoint calls it before doing any work.
 */
@Path("/sharing")
public class SharingService extends RestService {
  /**
   * One static XLogger shared by the endpoints and helpers for their START, END and ERROR trace
   * lines.
   */
  private static XLogger _logger = XLoggerFactory.getXLogger(SharingService.class);

  /**
   * Return the list of the collections shared with the user
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @return Status Code and the JSON Object
   * @throws Exception
   */
  @GET
  @Path("/collection")
  @Produces({ "application/ds-json", "application/json" })
  public Response searchCollectionsSharedWithMe(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @QueryParam("select") List<String> selectables) throws Exception {
    _logger.trace("START searchCollectionsSharedWithMe");
    matrix.db.Context context = null;
    Response response;

    // A null context means the request could not be authenticated; the else branch near the end of
    // the method turns that into a 401 with no body.
    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      Map<String, EAccessRight> collectionsSharedWithMe = null;
      Map<String, EAccessRight> collectionsContentSharedWithMe = null;
      IAccessRightsNavigationServices accessRightsNavigationServices = AccessRightsServicesProvider
          .getAccessRightsNavigationServices();
      ICollectionNavigationServices collectionNavigationServices = CollectionServicesProvider
          .getCollectionNavigationServices();
      // Accepts the request when at least one select entry is a known selectable or equals
      // PnOWebServiceUtil.EMPTY_STRING, the same text as the annotation default. Unknown entries
      // next to a known one are ignored, so select=title&select=foo passes, while select=foo alone
      // gets a 400.
      if (!(selectables.contains(PnOWebServiceUtil.OBJECT_TITLE)
          || selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)
          || selectables.contains(PnOWebServiceUtil.SELECT_ACCESSCONTENT)
          || selectables.contains(PnOWebServiceUtil.EMPTY_STRING))) {
        _logger.trace("ERROR: selectable parameters are not valid");
        // The early return skips the shared shutdown at the end of the method, so the context must
        // be closed here.
        context.shutdown();
        return Response.status(400).build();
      }
      // data structure for the output
      JsonArrayBuilder jsonCollectionArray = Json.createArrayBuilder();
      JsonObjectBuilder json_answer = Json.createObjectBuilder();
      JsonObjectBuilder jsonCollection = null;
      JsonObject jsonCollectionObject = null;
      // start the transaction
      context.start(false);
      // TODO How to manage the case then we don't have the NP and SP
      // get Collection shared with you informations
      collectionsSharedWithMe = accessRightsNavigationServices
          .getCollectionsSharedWithMe(context);
      collectionsContentSharedWithMe = accessRightsNavigationServices
          .getCollectionsContentSharedWithMe(context);
      // abort the transaction
      context.abort();
      // Both maps were read inside one read transaction, which is aborted because nothing was
      // written. Their key sets are copied into lists so the loop below can walk them by index.
      List<String> CollectionsSharedWithMePids = new ArrayList<String>();
      CollectionsSharedWithMePids.addAll(collectionsSharedWithMe.keySet());
      List<String> CollectionsContentSharedWithMePids = new ArrayList<>();
      // This list is only used to test membership at the accesscontent step; it is never looped
      // over.
      CollectionsContentSharedWithMePids.addAll(collectionsContentSharedWithMe.keySet());
      String pid = "";
      _logger.trace("Collection share with me {}", CollectionsSharedWithMePids);
      // Only pids from the collections map are written out, so a collection that appears only in
      // the content map is left out. Example: shared {C1:read} and content {C1:edit, C2:read} give
      // one entry, C1, carrying access read and accesscontent edit.
      for (int i = 0; i < CollectionsSharedWithMePids.size(); i = i + 1) {
        jsonCollection = Json.createObjectBuilder();
        pid = CollectionsSharedWithMePids.get(i);
        jsonCollection.add(PnOWebServiceUtil.JSON_key_pid, pid);
        if (selectables.contains(PnOWebServiceUtil.OBJECT_TITLE)) {
          // The title is fetched per pid with the same context, after the transaction above has
          // already been aborted.
          jsonCollection.add(PnOWebServiceUtil.JSON_key_title,
              collectionNavigationServices.getCollectionTitle(context, pid));
        }
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)) {
          // The access value sent is the toString of the EAccessRight held in the map for this
          // pid.
          jsonCollection.add(PnOWebServiceUtil.JSON_key_access,
              collectionsSharedWithMe.get(pid).toString());
        }
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESSCONTENT)) {
          // The accesscontent key is added only when the pid also appears in the content map;
          // otherwise the key is left out rather than set to null.
          if (CollectionsContentSharedWithMePids.contains(pid)) {
            jsonCollection.add(PnOWebServiceUtil.JSON_key_accesscontent,
                collectionsContentSharedWithMe.get(pid).toString());
          }
        }
        jsonCollectionArray.add(jsonCollection);
      }
      // The body has the form {collections:[{pid, title?, access?, accesscontent?}]}, using the
      // PnOWebServiceUtil key constants, and is sent as a serialized string with status 200.
      json_answer.add(PnOWebServiceUtil.JSON_key_collections, jsonCollectionArray);
      // answer the request with a code 200 if there is no exception
      response = Response.ok(json_answer.build().toString()).build();
      _logger.trace("END searchCollectionsSharedWithMe");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    // On the success path this closes the context; on the 401 path the context is null and nothing
    // is closed.
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Return the list of the objects shared with the user
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @return Status Code and the JSON Object
   * @throws Exception
   */
  @GET
  @Path("/object")
  @Produces({ "application/ds-json", "application/json" })
  public Response searchObjectsSharedWithMe(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @QueryParam("select") List<String> selectables) throws Exception {
    _logger.trace("START searchObjectsSharedWithMe");
    Map<String, EAccessRight> objectsSharedWithMe = null;
    matrix.db.Context context = null;
    Response response;

    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      // Only SELECT_ACCESS or EMPTY_STRING make this endpoint's select valid. Title and
      // accesscontent are not offered for objects, so asking for only those gives a 400.
      if (!(selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)
          || selectables.contains(PnOWebServiceUtil.EMPTY_STRING))) {
        _logger.trace("ERROR: selectable parameters are not valid");
        context.shutdown();
        return Response.status(400).build();
      }

      IAccessRightsNavigationServices accessRightsNavigationServices = AccessRightsServicesProvider
          .getAccessRightsNavigationServices();

      JsonObjectBuilder jsonAnswer = Json.createObjectBuilder();
      JsonArrayBuilder jsonObjectArray = Json.createArrayBuilder();
      JsonObjectBuilder jsonObject = null;
      JsonObject jsonobjectObject = null;
      // start the transaction
      context.start(false);
      // TODO How to manage the case then we don't have the NP and SP
      // get objects shared with you informations
      objectsSharedWithMe = accessRightsNavigationServices.getObjectsSharedWithMe(context);
      // abort the transaction
      context.abort();
      // The map keys are copied into a list so the loop can index them. Each pid becomes one array
      // entry, with access added only when it was selected.
      List<String> objectsSharedWithMePids = new ArrayList<String>();
      objectsSharedWithMePids.addAll(objectsSharedWithMe.keySet());
      _logger.trace("Objects shared with me {}", objectsSharedWithMePids);
      String objectPid = "";
      for (int i = 0; i < objectsSharedWithMePids.size(); i = i + 1) {
        jsonObject = Json.createObjectBuilder();
        objectPid = objectsSharedWithMePids.get(i);
        jsonObject.add(PnOWebServiceUtil.JSON_key_pid, objectPid);
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)) {
          jsonObject.add(PnOWebServiceUtil.JSON_key_access,
              objectsSharedWithMe.get(objectPid).toString());
        }
        jsonObjectArray.add(jsonObject);
      }
      // The body has the form {objects:[{pid, access?}]}.
      jsonAnswer.add(PnOWebServiceUtil.JSON_key_objects, jsonObjectArray);
      response = Response.ok(jsonAnswer.build().toString()).build();
      _logger.trace("END searchObjectsSharedWithMe");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Based on a collection PID return a JSONobject which contains all the users
   * which have access to this Collection or to its content
   * 
   * @param httpRequest               HttpServletRequest to get the parameters
   * @param targetObjectPidWithSelect Id of a Collection
   * @return Status Code and a JSONobject
   * @throws Exception
   * @throws SharingException
   */
  @GET
  @Path("/collection/{pid}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getUsersSharingACollection(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @PathParam("pid") String targetObjectPidWithSelect,
      @DefaultValue("") @QueryParam("select") List<String> selectables)
      throws Exception, SharingException {
    _logger.trace("START getUsersSharingACollection " + targetObjectPidWithSelect);
    matrix.db.Context context = null;
    JsonObjectBuilder jsonAnswer;
    JsonArrayBuilder jsonPersonArray;
    JsonObjectBuilder jsonPerson;
    Response response;

    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      // Like the other list endpoints, at least one recognised entry among lastname, firstname,
      // access, accesscontent or EMPTY_STRING is needed, or the answer is 400.
      if (!(selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)
          || selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)
          || selectables.contains(PnOWebServiceUtil.EMPTY_STRING)
          || selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)
          || selectables.contains(PnOWebServiceUtil.SELECT_ACCESSCONTENT))) {
        _logger.trace("ERROR: selectable parameters are not valid");
        context.shutdown();
        return Response.status(400).build();
      }
      Map<String, EAccessRight> usersGrantedOnCollection = null;
      Map<String, EAccessRight> usersGrantedOnCollectionContent = null;
      IAccessRightsNavigationServices accessRightsNavigationServices = AccessRightsServicesProvider
          .getAccessRightsNavigationServices();
      IServicesBase servicesBaseServices = ServicesBaseProvider.getServicesBaseServices();
      List<Map<String, String>> personList = null;
      jsonAnswer = Json.createObjectBuilder();
      jsonPersonArray = Json.createArrayBuilder();
      // The path value goes through PnOWebServiceUtil.SelectPhysicalID. The result is echoed as
      // the answer's pid and used as the collection key for both grant queries.
      String targetObjectPid = PnOWebServiceUtil.SelectPhysicalID(targetObjectPidWithSelect);
      jsonAnswer.add(PnOWebServiceUtil.JSON_key_pid, targetObjectPid);
      String personPid = null;
      int startPersonsWithContentPosition = 0;
      // start the transaction
      context.start(false);
      // TODO How to manage the case then we don't have the NP and SP
      // get the information about who have acess to this Collection
      usersGrantedOnCollection = accessRightsNavigationServices
          .getUsersGrantedOnCollection(context, targetObjectPid);
      // get information on who have access to the databse of this Collection
      usersGrantedOnCollectionContent = accessRightsNavigationServices
          .getUsersGrantedOnCollectionContent(context, targetObjectPid);
      // abort the transaction
      context.abort();
      List<String> usersGrantedOnCollectionPids = new ArrayList<String>();
      usersGrantedOnCollectionPids.addAll(usersGrantedOnCollection.keySet());
      _logger.trace("Users sahring the Collection {}", usersGrantedOnCollectionPids);
      // store the position where the users of the content start
      startPersonsWithContentPosition = usersGrantedOnCollectionPids.size();
      List<String> usersGrantedOnCollectionContentPids = new ArrayList<String>();
      usersGrantedOnCollectionContentPids.addAll(usersGrantedOnCollectionContent.keySet());
      _logger.trace("Users sahring the Collection Content {}", usersGrantedOnCollectionContentPids);

      List<String> select = new ArrayList<>();
      // SELECT_NAME is always requested because the name field is written for every person; last
      // and first name are added only when they were asked for.
      select.add(PnOWebServiceUtil.SELECT_NAME);
      if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
        select.add(PnOWebServiceUtil.SELECT_LASTNAME);
      }
      if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
        select.add(PnOWebServiceUtil.SELECT_FIRSTNAME);
      }
      String name = "";
      Map<String, String> personInformation = null;
      // The bound is checked again on each pass because the content list can shrink during the
      // loop. Example with collection users [A,B], content users [B,C] and accesscontent selected:
      // B is removed from the content list at i=1, the bound drops from 4 to 3, and i=2 yields C.
      // Without accesscontent the bound stays 4, i=2 finds B and skips it, and i=3 yields C. Both
      // cases output A, B, C.
      for (int i = 0; i < usersGrantedOnCollectionPids.size()
          + usersGrantedOnCollectionContentPids.size(); i = i + 1) {
        // browse all the people which access to the Collection
        if (i < startPersonsWithContentPosition) {
          personPid = usersGrantedOnCollectionPids.get(i);
        } else {
          // Positions past the collection list are shifted back by its size to index the content
          // list.
          personPid = usersGrantedOnCollectionContentPids.get(i - startPersonsWithContentPosition);
          // if the person is already counted
          if (usersGrantedOnCollectionPids.contains(personPid)) {
            // A content user who also holds access to the collection itself was already written
            // during the first part of the loop, so a second entry is not produced.
            continue;
          }
        }
        jsonPerson = Json.createObjectBuilder();
        jsonPerson.add(PnOWebServiceUtil.JSON_key_pid, personPid);
        // Each person gets its own short read transaction. The lookup matches TYPE_PnO_PERSON by
        // physicalid and returns the fields listed in select.
        context.start(false);
        // get lastname and Firstname of the person to share with
        personList = servicesBaseServices.queryBusinessObject(context,
            PnOWebServiceUtil.TYPE_PnO_PERSON, "*", "physicalid ==" + personPid, null, select,
            (short) 0);
        context.abort();
        // Only the first row of the query result is read for name, first name and last name.
        jsonPerson.add(PnOWebServiceUtil.JSON_key_name,
            personList.get(0).get(PnOWebServiceUtil.SELECT_NAME));
        if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
          jsonPerson.add(PnOWebServiceUtil.JSON_key_firstname,
              personList.get(0).get(PnOWebServiceUtil.SELECT_FIRSTNAME));
        }
        if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
          jsonPerson.add(PnOWebServiceUtil.JSON_key_lastname,
              personList.get(0).get(PnOWebServiceUtil.SELECT_LASTNAME));
        }
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)) {
          // Access is written only for persons reached through the collection list; persons who
          // only hold content access have no access key.
          if (i < startPersonsWithContentPosition) {
            jsonPerson.add(PnOWebServiceUtil.JSON_key_access,
                usersGrantedOnCollection.get(personPid).toString());
          }
        }
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESSCONTENT)) {
          // Checked before the removal below, so a person found through the collection list still
          // gets their content right reported.
          if (usersGrantedOnCollectionContentPids.contains(personPid)) {
            jsonPerson.add(PnOWebServiceUtil.JSON_key_accesscontent,
                usersGrantedOnCollectionContent.get(personPid).toString());
          }
          // Taking a collection user out of the content list keeps them from being visited again
          // in the second part of the loop, and it shortens the loop bound.
          if (i < startPersonsWithContentPosition) {
            usersGrantedOnCollectionContentPids.remove(personPid);
          }
        }
        // create the JSON String
        jsonPersonArray.add(jsonPerson);
      }
      // The body has the form {pid, persons:[{pid, name, firstname?, lastname?, access?,
      // accesscontent?}]}.
      jsonAnswer.add(PnOWebServiceUtil.JSON_key_persons, jsonPersonArray);
      response = Response.ok(jsonAnswer.build().toString()).build();
      _logger.trace("END getUsersSharingACollection");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Based on an object PID return a JSONobject which contains all the users which
   * access this object
   * 
   * @param httpRequest         HttpServletRequest to get the parameters
   * @param targetPidWithSelect Id of an Object
   * @return Status Code and a JSONobject
   * @throws Exception
   * @throws SharingException
   */
  @GET
  @Path("/object/{pid}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getUsersSharingAnObject(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @PathParam("pid") String targetPidWithSelect,
      @DefaultValue("") @QueryParam("select") List<String> selectables)
      throws Exception, SharingException {
    _logger.trace("START getUsersSharingAnObject " + targetPidWithSelect);
    matrix.db.Context context = null;
    JsonObjectBuilder jsonAnswer;
    JsonArrayBuilder jsonPersonArray;
    JsonObjectBuilder jsonPerson;
    Response response;

    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      // SELECT_ACCESSCONTENT is not accepted here because objects carry only one access level.
      if (!(selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)
          || selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)
          || selectables.contains(PnOWebServiceUtil.EMPTY_STRING)
          || selectables.contains(PnOWebServiceUtil.SELECT_ACCESS))) {
        _logger.trace("ERROR: selectable parameters are not valid");
        context.shutdown();
        return Response.status(400).build();
      }
      Map<String, EAccessRight> usersGrantedOnObject = null;
      IAccessRightsNavigationServices accessRightsNavigationServices = AccessRightsServicesProvider
          .getAccessRightsNavigationServices();
      IServicesBase servicesBaseServices = ServicesBaseProvider.getServicesBaseServices();
      List<Map<String, String>> personList = null;
      jsonAnswer = Json.createObjectBuilder();
      jsonPersonArray = Json.createArrayBuilder();
      // The cleaned pid is both echoed in the answer and used to fetch the map of users granted on
      // the object.
      String targetObjectPid = PnOWebServiceUtil.SelectPhysicalID(targetPidWithSelect);
      jsonAnswer.add(PnOWebServiceUtil.JSON_key_pid, targetObjectPid);
      // start the transaction
      context.start(false);
      // TODO How to manage the case then we don't have the NP and SP
      // get information on who have access to the object
      usersGrantedOnObject = accessRightsNavigationServices.getUsersGrantedOnObject(context,
          targetObjectPid);
      // abort the transaction
      context.abort();
      List<String> usersGrantedOnObjectPids = new ArrayList<String>();
      usersGrantedOnObjectPids.addAll(usersGrantedOnObject.keySet());
      _logger.trace("Users sharing the Object {}", usersGrantedOnObjectPids);
      List<String> select = new ArrayList<>();
      select.add(PnOWebServiceUtil.SELECT_NAME);
      if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
        select.add(PnOWebServiceUtil.SELECT_LASTNAME);
      }
      if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
        select.add(PnOWebServiceUtil.SELECT_FIRSTNAME);
      }
      String name = "";
      String personPid = "";
      Map<String, String> personInformation = null;
      // Each granted pid gets its own read transaction to fetch its person record, and the first
      // row of that result supplies the name fields.
      for (int i = 0; i < usersGrantedOnObjectPids.size(); i = i + 1) {
        jsonPerson = Json.createObjectBuilder();
        // browse all the people which access to the Object
        personPid = usersGrantedOnObjectPids.get(i);
        jsonPerson.add(PnOWebServiceUtil.JSON_key_pid, personPid);
        context.start(false);
        // get lastname and Firstname of the person to share with
        personList = servicesBaseServices.queryBusinessObject(context,
            PnOWebServiceUtil.TYPE_PnO_PERSON, "*", "physicalid ==" + personPid, null, select,
            (short) 0);
        context.abort();
        jsonPerson.add(PnOWebServiceUtil.JSON_key_name,
            personList.get(0).get(PnOWebServiceUtil.SELECT_NAME));
        if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
          jsonPerson.add(PnOWebServiceUtil.JSON_key_firstname,
              personList.get(0).get(PnOWebServiceUtil.SELECT_FIRSTNAME));
        }
        if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
          jsonPerson.add(PnOWebServiceUtil.JSON_key_lastname,
              personList.get(0).get(PnOWebServiceUtil.SELECT_LASTNAME));
        }
        if (selectables.contains(PnOWebServiceUtil.SELECT_ACCESS)) {
          // The value sent is the toString of the user's EAccessRight on the object.
          jsonPerson.add(PnOWebServiceUtil.JSON_key_access,
              usersGrantedOnObject.get(personPid).toString());
        }
        // create the JSON String
        jsonPersonArray.add(jsonPerson);
      }
      // The body has the form {pid, persons:[{pid, name, firstname?, lastname?, access?}]}.
      jsonAnswer.add(PnOWebServiceUtil.JSON_key_persons, jsonPersonArray);
      response = Response.ok(jsonAnswer.build().toString()).build();
      _logger.trace("END getUsersSharingAnObject");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Share a Collection and all the content of this Database with a list of users
   * and specify the access
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @return Return a 200 code
   * @throws Exception
   */
  @PATCH
  @Path("/collection/{pid}")
  @Consumes({ "application/ds-json", "application/json" })
  @Produces({ "application/ds-json", "application/json" })
  public Response sharingAccessToUsersOnCollection(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @PathParam("pid") String targetObjectPidWithSelect)
      throws Exception {
    _logger.trace("START sharingAccessToUsersOnCollection " + targetObjectPidWithSelect);
    matrix.db.Context context = null;
    JsonReader reader = null;
    JsonObject inputJson;
    Response response;
    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      List<String> shareWithPersonPID = null;
      // The collection pid is taken from the path before the body is read, so it is ready for both
      // the grant and the content passes.
      String targetCollectionPid = PnOWebServiceUtil.SelectPhysicalID(targetObjectPidWithSelect);
      IAccessRightsAuthoringServices accessRightsAuthoringServices = AccessRightsServicesProvider
          .getAccessRightsAuthoringServices();
      IServicesBase servicesBaseServices = ServicesBaseProvider.getServicesBaseServices();
      // get the JSON Object from the request
      try {
        // If reading or parsing the body throws, the context is shut down and a 500 is sent with
        // the exception text. The inner try logs a failed shutdown, so the 500 is still returned.
        reader = Json.createReader(httpRequest.getInputStream());
        inputJson = reader.readObject();
        reader.close();
      } catch (Exception e) {
        try {
          context.shutdown();
        } catch (Exception ex) {
          Logger.getLogger(CollectionService.class.getName()).log(Level.SEVERE, null, ex);
        }
        _logger.trace("ERROR: Cannot read the JSON Object");
        return Response.serverError().entity(e.toString()).build();
      }
      // get the list of people which as to access to the Collection
      JsonArray Persons = inputJson.getJsonArray(PnOWebServiceUtil.JSON_key_persons);
      // These three lists are index-aligned: position i holds one person's pid, access value and
      // accesscontent value, in the order they appear in the request.
      shareWithPersonPID = new ArrayList<>();
      List<String> shareAccess = new ArrayList<String>();
      List<String> shareAccessContent = new ArrayList<String>();

      // Each array element is cast to JsonObject. A pid key takes priority over a name key, and a
      // name is turned into a pid through getPersonPhysicalID before any transaction is started.
      for (JsonValue person : Persons) {
        JsonObject Person = (JsonObject) person;
        String name = "";
        if (Person.containsKey(PnOWebServiceUtil.JSON_key_pid)) {
          name = Person.getString(PnOWebServiceUtil.JSON_key_pid);
        } else if (Person.containsKey(PnOWebServiceUtil.JSON_key_name)) {
          name = servicesBaseServices.getPersonPhysicalID(context,
              Person.getString(PnOWebServiceUtil.JSON_key_name));
        } else {
          // A person with neither a pid nor a name ends the request with 400 before anything is
          // written.
          _logger.trace("ERROR:  name or physicalid is not mentionned");
          context.shutdown();
          return Response.status(400).build();
        }
        shareWithPersonPID.add(name);
        // A missing access or accesscontent key is stored as an empty string, which
        // getAccessFromJsonObject does not accept. Each person therefore needs both keys, each set
        // to none, read, edit or delegate, for the request to succeed.
        if (Person.containsKey(PnOWebServiceUtil.JSON_key_access)) {
          shareAccess.add(Person.getString(PnOWebServiceUtil.JSON_key_access));
        } else {
          shareAccess.add("");
        }
        if (Person.containsKey(PnOWebServiceUtil.JSON_key_accesscontent)) {
          shareAccessContent.add(Person.getString(PnOWebServiceUtil.JSON_key_accesscontent));
        } else {
          shareAccessContent.add("");
        }
      }

      // prepare the variables
      List<String> usersWithNoGrantOnCollectionPids = new ArrayList<String>();
      // There is one bucket per level; getAccessFromJsonObject fills them from the collection
      // access values.
      List<String> usersWithReadGrantOnCollectionPids = new ArrayList<String>();
      List<String> usersWithEditGrantOnCollectionPids = new ArrayList<String>();
      List<String> usersWithDelegateGrantOnCollectionPids = new ArrayList<String>();

      // The content names point at the very same list objects as the collection names, not copies.
      // The clear calls after the collection pass are what empty both sets of names before the
      // content values are sorted into them.
      List<String> usersWithNoGrantOnCollectionContentPids = usersWithNoGrantOnCollectionPids;
      List<String> usersWithReadGrantOnCollectionContentPids = usersWithReadGrantOnCollectionPids;
      List<String> usersWithEditGrantOnCollectionContentPids = usersWithEditGrantOnCollectionPids;
      List<String> usersWithDelegateGrantOnCollectionContentPids = usersWithDelegateGrantOnCollectionPids;

      // The first pass sorts pids by the collection access values. A false result means some value
      // was not one of the four accepted words.
      boolean completeSuccess = true;
      // get the Access and separte all the related People PID based on the access
      completeSuccess = getAccessFromJsonObject(shareWithPersonPID, shareAccess,
          usersWithNoGrantOnCollectionPids, usersWithReadGrantOnCollectionPids,
          usersWithEditGrantOnCollectionPids, usersWithDelegateGrantOnCollectionPids);
      // if there was an error in the JSON Object
      if (!completeSuccess) {
        // This 400 is sent before any transaction starts, so nothing has been changed yet.
        context.shutdown();
        return Response.status(400).build();
      }
      // start the transaction
      context.start(true);
      // The collection pass and the content pass share this one update transaction, which is
      // committed only after both have run.
      try {
      // set the grants on users
      shareAccessOnCollection(accessRightsAuthoringServices, context,
          targetCollectionPid, usersWithReadGrantOnCollectionPids,
          usersWithEditGrantOnCollectionPids, usersWithDelegateGrantOnCollectionPids);

      // Revocation follows the grants. A pid listed twice in the request, once with read and once
      // with none, is therefore shared and then unshared.
      if (!usersWithNoGrantOnCollectionPids.isEmpty()) {
        // revoke all grants on Collection of the user identified by his PIDs
        accessRightsAuthoringServices.unshareCollection(context, targetCollectionPid,
            usersWithNoGrantOnCollectionPids);
      }
      // Because of the aliasing above, these four clears also empty the content names. Example:
      // person P with access read and accesscontent edit sits in read=[P] after the first pass,
      // then after clearing the second pass puts P in edit=[P].
      usersWithNoGrantOnCollectionPids.clear();
      usersWithReadGrantOnCollectionPids.clear();
      usersWithEditGrantOnCollectionPids.clear();
      usersWithDelegateGrantOnCollectionPids.clear();

      // The second pass sorts the same pids, in the same order, by their accesscontent values.
      completeSuccess = getAccessFromJsonObject(shareWithPersonPID, shareAccessContent,
          usersWithNoGrantOnCollectionContentPids, usersWithReadGrantOnCollectionContentPids,
          usersWithEditGrantOnCollectionContentPids,
          usersWithDelegateGrantOnCollectionContentPids);

      // if there was an error in the JSON Object
      if (!completeSuccess) {
        // A rejected accesscontent value ends the request here with 400.
        context.shutdown();
        return Response.status(400).build();
      }

      // set the grants on users
      shareAccessOnCollectionContent(accessRightsAuthoringServices, targetCollectionPid, context,
          usersWithReadGrantOnCollectionContentPids, usersWithEditGrantOnCollectionContentPids,
          usersWithDelegateGrantOnCollectionContentPids);

      // Users marked none for content lose their grants on the collection content through a single
      // unshareCollectionContent call.
      if (!usersWithNoGrantOnCollectionContentPids.isEmpty()) {
        // revoke all grants on Collection Content of the user identified by his PIDs
        accessRightsAuthoringServices.unshareCollectionContent(context, targetCollectionPid,
            usersWithNoGrantOnCollectionContentPids);
      }
      // commite the transaction
      context.commit();
      } catch (Exception e) {
        // On any exception inside the transaction the work is aborted and the context closed, then
        // the exception is rethrown, so the shared shutdown below is not reached.
        abortAndShutdown(context);
        throw e;
      }
      // if there is no exception
      response = Response.ok().build();
      // Success replies 200 with no body.
      _logger.trace("END sharingAccessToUsersOnCollection");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Share an object with a list of people and specify the access
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @return Return a 200 code
   * @throws Exception
   */
  @PATCH
  @Path("/object/{pid}")
  @Consumes({ "application/ds-json", "application/json" })
  @Produces({ "application/ds-json", "application/json" })
  public Response sharingAccessToUsersOnObject(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @PathParam("pid") String targetObjectPidWithSelect)
      throws Exception {
    _logger.trace("START sharingAccessToUsersOnObject " + targetObjectPidWithSelect);
    matrix.db.Context context = null;
    JsonReader reader = null;
    JsonObject inputJson;
    Response response;

    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      // The object pid is taken from the path; the body then gives one access value per person,
      // with no content level.
      String targetObjectPid = PnOWebServiceUtil.SelectPhysicalID(targetObjectPidWithSelect);
      IAccessRightsAuthoringServices accessRightsAuthoringServices = AccessRightsServicesProvider
          .getAccessRightsAuthoringServices();
      IServicesBase servicesBaseServices = ServicesBaseProvider.getServicesBaseServices();
      // get the JSON Object from the request
      try {
        // As in the collection PATCH, a body that cannot be read gives a 500 with the exception
        // text after the context is shut down.
        reader = Json.createReader(httpRequest.getInputStream());
        inputJson = reader.readObject();
        reader.close();
      } catch (Exception e) {
        try {
          context.shutdown();
        } catch (Exception ex) {
          Logger.getLogger(CollectionService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.serverError().entity(e.toString()).build();
      }
      // get the list of people which as to access to the Object
      JsonArray Persons = inputJson.getJsonArray(PnOWebServiceUtil.JSON_key_persons);
      // These two lists are index-aligned: pid at position i, access value at position i.
      List<String> shareWithPersonPIDAll = new ArrayList<>();
      List<String> shareAccessAll = new ArrayList<String>();
      JsonObject Person;
      String name = "";
      // The pid key takes priority over the name key; a name is turned into a pid with
      // getPersonPhysicalID.
      for (JsonValue PersonJson : Persons) {
        Person = (JsonObject) PersonJson;
        if (Person.containsKey(PnOWebServiceUtil.JSON_key_pid)) {
          name = Person.getString(PnOWebServiceUtil.JSON_key_pid);
        } else if (Person.containsKey(PnOWebServiceUtil.JSON_key_name)) {
          name = servicesBaseServices.getPersonPhysicalID(context,
              Person.getString(PnOWebServiceUtil.JSON_key_name));
        } else {
          _logger.trace("ERROR: Expected to have JSON key name or pid");
          context.shutdown();
          return Response.status(400).build();
        }
        shareWithPersonPIDAll.add(name);
        if (Person.containsKey(PnOWebServiceUtil.JSON_key_access)) {
          shareAccessAll.add(Person.getString(PnOWebServiceUtil.JSON_key_access));
        } else {
          // A missing access key becomes an empty string, which the sorting step rejects, so every
          // person must state an access value.
          shareAccessAll.add("");
        }
      }

      // prepare the variables
      List<String> usersWithNoGrantOnObjectPids = new ArrayList<String>();
      // There is one bucket per access level; the none bucket feeds unshareObject and the other
      // three feed shareAccessOnObject.
      List<String> usersWithReadGrantOnObjectPids = new ArrayList<String>();
      List<String> usersWithEditGrantOnObjectPids = new ArrayList<String>();
      List<String> usersWithDelegateGrantOnObjectPids = new ArrayList<String>();

      // get the Access and separte all the related People PID based on the access
      if (!getAccessFromJsonObject(shareWithPersonPIDAll, shareAccessAll, usersWithNoGrantOnObjectPids,
          usersWithReadGrantOnObjectPids, usersWithEditGrantOnObjectPids,
          usersWithDelegateGrantOnObjectPids)) {
        // if there was an error in the JSON Object
        context.shutdown();
        // A rejected access value gives a 400 before the update transaction starts, so nothing is
        // written.
        return Response.status(400).build();
      }

      // start the transaction
      context.start(true);
      // Grants and revocations run in one update transaction and are committed together.
      try {
      // set the grants on users
      shareAccessOnObject(accessRightsAuthoringServices, context, targetObjectPid,
          usersWithReadGrantOnObjectPids, usersWithEditGrantOnObjectPids,
          usersWithDelegateGrantOnObjectPids);

      // Revocation runs after the grants; unshareObject is skipped when no one was marked none.
      if (!usersWithNoGrantOnObjectPids.isEmpty()) {
        // revoke all grants on Object of the user identified by his PIDs
        accessRightsAuthoringServices.unshareObject(context, targetObjectPid,
            usersWithNoGrantOnObjectPids);
      }
      // commite the transaction
      context.commit();
      } catch (Exception e) {
        // Any exception rolls back the grants, closes the context and is rethrown to the caller.
        abortAndShutdown(context);
        throw e;
      }
      // if there is no exception
      response = Response.ok().build();
      _logger.trace("END sharingAccessToUsersOnObject");
    } else {
      response = Response.status(401).build();
      _logger.trace("ERROR: context is null");
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /**
   * Search information on a person in the database in read mode
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @param pattern     person name
   * @return a JSONObject
   * @throws Exception
   */

  @GET
  @Path("/person")
  @Produces({ "application/ds-json", "application/json" })
  public Response searchPerson(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @QueryParam("pattern") String pattern,
      @DefaultValue("") @QueryParam("select") List<String> selectables) throws Exception {
    Response response;
    // A pattern rejected by PnOWebServiceUtil.isAllowedPattern gets a 404 without an authenticated
    // context ever being opened.
    if (PnOWebServiceUtil.isAllowedPattern(pattern)) {
      // Mode 0 is the search mode: the pattern becomes the name filter, there is no where clause,
      // and the answer is an array of matches.
      response = getPersonInformation(httpRequest, pattern, null, selectables, 0);
    } else {
      response = Response.status(404).build();
    }
    return response;
  }

  /**
   * Search information on a person in the database when the PID or the name is
   * given.
   * 
   * @param httpRequest HttpServletRequest to get the parameters
   * @return a JSONObject
   * @throws Exception
   */
  @GET
  @Path("/person/{person}")
  @Produces({ "application/ds-json", "application/json" })
  public Response getPerson(@Context HttpServletRequest httpRequest,
      @DefaultValue("") @PathParam("person") String pattern,
      @DefaultValue("") @QueryParam("select") List<String> selectables) throws Exception {
    String whereClause = "";
    // A value recognised as a physical id becomes an equality where clause and uses mode 1. Any
    // other value is treated as a name and uses mode 2. Both modes answer with a single person
    // object.
    if (PnOWebServiceUtil.isPhysicalID(pattern)) {
      String pid = PnOWebServiceUtil.SelectPhysicalID(pattern);
      whereClause = PnOWebServiceUtil.OBJECT_PID + "==" + pid;
      return getPersonInformation(httpRequest, null, whereClause, selectables, 1);
    }
    return getPersonInformation(httpRequest, pattern, null, selectables, 2);
  }

  /**
   * The last argument picks the mode: 0 searches by name pattern, with first-name and last-name
   * fallbacks; 1 looks up by where clause; 2 looks up by exact name pattern. Modes 1 and 2 need
   * exactly one match.
   */
  private Response getPersonInformation(HttpServletRequest httpRequest,
      String pattern, String whereClause, List<String> selectables,
      int callingFunction) throws Exception, SharingException {
    matrix.db.Context context = null;
    Response response;

    context = getAuthenticatedContext(httpRequest, false);

    if (context != null) {
      // This check accepts lastname, firstname or the literal empty string. Unlike the sharing
      // list endpoints, access alone gets a 400 here.
      if ((selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)
          || selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)
          || selectables.contains(""))) {
        List<Map<String, String>> personList = null;
        JsonObjectBuilder jsonObject = Json.createObjectBuilder();
        JsonObjectBuilder jsonAnswer = Json.createObjectBuilder();
        JsonArrayBuilder jsonObjectArray = Json.createArrayBuilder();
        // the order is the order of the JSON Object
        int recordPerPage = 1000;
        List<String> select = new ArrayList<>();
        select.add(PnOWebServiceUtil.OBJECT_PID);
        select.add(PnOWebServiceUtil.OBJECT_NAME);
        if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
          select.add(PnOWebServiceUtil.SELECT_LASTNAME);
        }
        if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
          select.add(PnOWebServiceUtil.SELECT_FIRSTNAME);
        }
        IServicesBase servicesBaseServices = ServicesBaseProvider.getServicesBaseServices();
        // One read transaction covers every query in this method and is ended by the commit after
        // the JSON is built.
        context.start(false);
        if (callingFunction == 0 || callingFunction == 2) {
          // get the information about the people
          personList = servicesBaseServices.queryBusinessObject(context,
              PnOWebServiceUtil.TYPE_PnO_PERSON, pattern, whereClause, null, select,
              (short) recordPerPage);
          // In mode 2 a name that matches zero persons, or two or more, is answered with 404.
          if (callingFunction == 2 && personList.size() != 1) {
            context.shutdown();
            return Response.status(404).build();
          }
        }
        if (callingFunction == 0) {
          // When a search without wildcards (as judged by hasWildCharacter) finds nothing by name,
          // it is retried as an exact first name and then as an exact last name. Example: pattern
          // Smith with no name match tries firstname==Smith, then lastname==Smith if that is still
          // empty.
          if (personList.isEmpty() && !PnOWebServiceUtil.hasWildCharacter(pattern)) {
            // get the information about the people
            personList = servicesBaseServices.queryBusinessObject(context,
                PnOWebServiceUtil.TYPE_PnO_PERSON, null,
                PnOWebServiceUtil.SELECT_FIRSTNAME + "==" + pattern, null, select,
                (short) recordPerPage);
          }
          if (personList.isEmpty() && !PnOWebServiceUtil.hasWildCharacter(pattern)) {
            // get the information about the people
            personList = servicesBaseServices.queryBusinessObject(context,
                PnOWebServiceUtil.TYPE_PnO_PERSON, null,
                PnOWebServiceUtil.SELECT_LASTNAME + "==" + pattern, null, select,
                (short) recordPerPage);
          }
        }
        // Mode 1 runs the where clause built from the physical id with no name filter, and
        // anything other than exactly one row gives a 404.
        if (callingFunction == 1) {
          // get the information about the people
          personList = servicesBaseServices.queryBusinessObject(context,
              PnOWebServiceUtil.TYPE_PnO_PERSON, null, whereClause, null, select,
              (short) recordPerPage);
          if (personList.size() != 1) {
            context.shutdown();
            return Response.status(404).build();
          }
        }
        // Create the JSON Object and the JSONArray
        // Write the information in memory
        for (int i = 0; i < personList.size(); i = i + 1) {
          // A fresh builder is made for each row. In modes 1 and 2 there is exactly one row, so
          // after the loop jsonObject holds that single person, ready for the single-object reply.
          jsonObject = Json.createObjectBuilder();
          // create the JSON Object
          jsonObject.add(PnOWebServiceUtil.JSON_key_pid,
              personList.get(i).get(PnOWebServiceUtil.SELECT_PID));
          // create the JSON Object
          jsonObject.add(PnOWebServiceUtil.JSON_key_name,
              personList.get(i).get(PnOWebServiceUtil.SELECT_NAME));
          if (selectables.contains(PnOWebServiceUtil.OBJECT_LASTNAME)) {
            jsonObject.add(PnOWebServiceUtil.JSON_key_lastname,
                personList.get(i).get(PnOWebServiceUtil.SELECT_LASTNAME));
          }
          if (selectables.contains(PnOWebServiceUtil.OBJECT_FIRSTNAME)) {
            jsonObject.add(PnOWebServiceUtil.JSON_key_firstname,
                personList.get(i).get(PnOWebServiceUtil.SELECT_FIRSTNAME));
          }
          // create the JSON Array
          if (callingFunction == 0) {
            // Only search mode collects rows into the array; the other modes reply with the last
            // built object instead.
            jsonObjectArray.add(jsonObject);
          }
        }
        // The read transaction is ended with commit before the response is built; the context
        // itself is closed at the end of the method.
        context.commit();
        if (callingFunction == 0) {
          // create the JSOBObject
          jsonAnswer.add(PnOWebServiceUtil.JSON_key_persons, jsonObjectArray);
          // create the the answer
          response = Response.ok(jsonAnswer.build().toString()).build();
        } else {
          // Modes 1 and 2 reply with a bare {pid, name, lastname?, firstname?} object rather than
          // a persons array.
          response = Response.ok(jsonObject.build().toString()).build();
        }
      } else {
        // Invalid select values close the context and give a 400 at once.
        context.shutdown();
        return Response.status(400).build();
      }
    } else {
      // A missing authenticated context gives a 401.
      response = Response.status(401).build();
    }
    if (context != null) {
      context.shutdown();
    }
    return response;
  }

  /************************************************************************
   * Helper's Function
   ************************************************************************/

  private static boolean getAccessFromJsonObject(List<String> personsList, List<String> accessesList,
      List<String> usersNoAccessPids, List<String> usersReadAccessPids,
      List<String> usersEditAccessPids, List<String> usersDelegateAccessPids) {
    // Pairs personsList[i] with accessesList[i] and appends the pid to the bucket for that value.
    // Only the exact lowercase words none, read, edit and delegate are accepted. At the first
    // other value, including an empty string, it returns false, and pids already placed stay in
    // their buckets. Example: accesses [read, x] put the first pid in read, then return false.
    _logger.trace("START getAccessFromJsonObject");
    // The loop runs over the persons list, so the access list must be at least as long.
    for (int i = 0; i < personsList.size(); i ++) {
      if (accessesList.get(i).equals("none")) {
        usersNoAccessPids.add(personsList.get(i));
      } else if (accessesList.get(i).equals("read")) {
        usersReadAccessPids.add(personsList.get(i));
      } else if (accessesList.get(i).equals("edit")) {
        usersEditAccessPids.add(personsList.get(i));
      } else if (accessesList.get(i).equals("delegate")) {
        usersDelegateAccessPids.add(personsList.get(i));
      } else {
        // print the error message
        _logger.trace("ERROR: person with pid:" + personsList + "having the access:'"
            + accessesList.get(i) + "' is not an access (Expected none or read or edit or delegate)");
        // if there is an error
        return false;
      }
    }
    _logger.trace("END getAccessFromJsonObject");
    // if there is no problem
    return true;
  }

  /**
   * Makes one shareObject call per non-empty level, in the order read, edit, delegate. Empty
   * buckets make no call, and a pid listed under two levels gets both calls in that order.
   */
  private static void shareAccessOnObject(IAccessRightsAuthoringServices accessRightsAuthoringServices,
      matrix.db.Context context, String objectPid, List<String> usersWithReadGrantOnObjectPids,
      List<String> usersWithEditGrantOnObjectPids, List<String> usersWithDelegateGrantOnObjectPids)
      throws Exception {
    _logger.trace("START shareAccessOnObject");
    _logger.trace("People in READ {}", usersWithReadGrantOnObjectPids);
    _logger.trace("People in EDIT {}", usersWithEditGrantOnObjectPids);
    _logger.trace("People in DELEGATE {}", usersWithDelegateGrantOnObjectPids);
    // set the grants on users on the Object
    if (!usersWithReadGrantOnObjectPids.isEmpty()) {
      accessRightsAuthoringServices.shareObject(context, objectPid, usersWithReadGrantOnObjectPids,
          EAccessRight.read);
    }
    if (!usersWithEditGrantOnObjectPids.isEmpty()) {
      accessRightsAuthoringServices.shareObject(context, objectPid, usersWithEditGrantOnObjectPids,
          EAccessRight.edit);
    }
    if (!usersWithDelegateGrantOnObjectPids.isEmpty()) {
      accessRightsAuthoringServices.shareObject(context, objectPid, usersWithDelegateGrantOnObjectPids,
          EAccessRight.delegate);
    }
    _logger.trace("END shareAccessOnObject");
  }
  
  /**
   * Follows the same scheme for the collection itself: one shareCollection call per non-empty
   * level, read first and delegate last, all under the caller's open update transaction.
   */
  private static void shareAccessOnCollection(IAccessRightsAuthoringServices accessRightsAuthoringServices,
      matrix.db.Context context, String collectionPid, List<String> usersWithReadGrantOnCollectionPids,
      List<String> usersWithEditGrantOnCollectionPids,
      List<String> usersWithDelegateGrantOnCollectionPids) throws Exception {
    _logger.trace("START shareAccessOnCollection");
    _logger.trace("People in READ {}", usersWithReadGrantOnCollectionPids);
    _logger.trace("People in EDIT {}", usersWithEditGrantOnCollectionPids);
    _logger.trace("People in DELEGATE {}", usersWithDelegateGrantOnCollectionPids);
    // set the grants on users on the Collection
    if (!usersWithReadGrantOnCollectionPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollection(context, collectionPid,
          usersWithReadGrantOnCollectionPids, EAccessRight.read);
    }
    if (!usersWithEditGrantOnCollectionPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollection(context, collectionPid,
          usersWithEditGrantOnCollectionPids, EAccessRight.edit);
    }
    if (!usersWithDelegateGrantOnCollectionPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollection(context, collectionPid,
          usersWithDelegateGrantOnCollectionPids, EAccessRight.delegate);
    }
    _logger.trace("END shareAccessOnCollection");
  }
  
  /**
   * Grants content access through shareCollectionContent, one call per non-empty level. This
   * helper takes collectionPid before context, the reverse of the other two share helpers, so
   * arguments must be passed in that order.
   */
  private static void shareAccessOnCollectionContent(IAccessRightsAuthoringServices accessRightsAuthoringServices,
      String collectionPid, matrix.db.Context context, List<String> usersWithReadGrantOnCollectionContentPids,
      List<String> usersWithEditGrantOnCollectionContentPids,
      List<String> usersWithDelegateGrantOnCollectionContentPids) throws Exception {
    _logger.trace("START shareAccessOnCollectionContent");
    _logger.trace("People in READ {}", usersWithReadGrantOnCollectionContentPids);
    _logger.trace("People in EDIT {}", usersWithEditGrantOnCollectionContentPids);
    _logger.trace("People in DELEGATE {}", usersWithDelegateGrantOnCollectionContentPids);
    // set the grants on users on the content of the Collection
    if (!usersWithReadGrantOnCollectionContentPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollectionContent(context, collectionPid,
          usersWithReadGrantOnCollectionContentPids, EAccessRight.read);
    }
    if (!usersWithEditGrantOnCollectionContentPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollectionContent(context, collectionPid,
          usersWithEditGrantOnCollectionContentPids, EAccessRight.edit);
    }
    if (!usersWithDelegateGrantOnCollectionContentPids.isEmpty()) {
      accessRightsAuthoringServices.shareCollectionContent(context, collectionPid,
          usersWithDelegateGrantOnCollectionContentPids, EAccessRight.delegate);
    }
    _logger.trace("END shareAccessOnCollectionContent");
  }

  /**
   * Undoes a failed share and shuts the context down, even when the abort itself fails.
   */
  private static void abortAndShutdown(matrix.db.Context context) throws Exception {
    // The finally block closes the context even when abort throws. The abort exception then
    // propagates, unless shutdown also throws, in which case shutdown's exception replaces it.
    try {
      context.abort();
    } finally {
      context.shutdown();
    }
  }
}
