/*
 * Exposes REST endpoints under /collection to list, read, create, update and delete collections
 * for the authenticated user. Every handler first gets a matrix.db.Context from
 * getAuthenticatedContext and answers 401 when it is null. Otherwise it calls the navigation or
 * authoring services from CollectionServicesProvider and builds a JSON reply keyed with the
 * literals in PnOWebServiceUtil. On every path the context is shut down once: early returns and
 * catch blocks call shutdown themselves and skip the trailing one. Incoming pids lose their
 * four-character prefix through SelectPhysicalID before the services see them, and updates hand
 * content changes to collectionContentManagement.
 */
package com.lanvebex.i3dx.pno.rest.service;

import com.lanvebex.accessrights.model.itf.CollectionServicesProvider;
import com.lanvebex.accessrights.model.itf.ICollectionAuthoringServices;
import com.lanvebex.accessrights.model.itf.ICollectionNavigationServices;
import com.lanvebex.accessrights.model.itf.IServicesBase;
import com.lanvebex.accessrights.model.itf.ServicesBaseProvider;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/collection")
public class CollectionService extends RestService {

    /**
     * Static logger shared by all handlers for trace messages; failures of shutdown in the
     * JSON-reading error paths go to java.util.logging instead.
     */
    private static XLogger _logger = XLoggerFactory.getXLogger(CollectionService.class);
	
	/**
	 * Retrieves all the collections of the user
	 * Parameter select is used
	 * 
	 * **/
    @GET
    @Produces({"application/ds-json", "application/json"})
    public Response searchMyCollections(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("select") List<String> selectable) throws Exception {
      _logger.trace("START searchMyCollections");

      matrix.db.Context context = null;
      Response response;
      
      // A null context is the only sign of failed authentication; every later step assumes a
      // non-null context.
      context = getAuthenticatedContext(request, false);
      
      if (context != null) {
        ICollectionNavigationServices pnoNavigationServices = CollectionServicesProvider.getCollectionNavigationServices();
        
        //check the selectable parameters
        if (!(selectable.contains(PnOWebServiceUtil.OBJECT_TITLE)) && !(selectable.contains(PnOWebServiceUtil.EMPTY_STRING))) {
            // When no select parameter is sent, JAX-RS fills the list from @DefaultValue with one
            // empty string, which passes the check above. No select gives pids only, select=title
            // adds titles, and select=foo alone ends here with 400.
            _logger.trace("ERROR: selectable parameters are not valid");
            context.shutdown();
            return Response.status(400).build();
        }
        
        List<String> collectionpids  = new ArrayList<String>();
        
        JsonObjectBuilder json                      = Json.createObjectBuilder();
        JsonArrayBuilder jsonCollectionsArray       = Json.createArrayBuilder();
        
        try {
        // This transaction is started with false and ends with abort rather than commit; the
        // per-pid title lookups below run after that on the same context.
        context.start(false);
        
        collectionpids = pnoNavigationServices.getMyCollections(context);
        
        context.abort();
        
        _logger.trace("We found these collections : {}", collectionpids);
        
        // Builds one object per pid in the order the service returned them, either {pid} or
        // {pid,title}; an empty list gives an empty collections array with status 200.
        for( int i = 0; i<collectionpids.size(); i++)
        {
        	JsonObjectBuilder jollect = Json.createObjectBuilder();
        	
        	String currentcollectionpid = collectionpids.get(i);
        	
			jollect.add(PnOWebServiceUtil.JSON_key_pid, currentcollectionpid);
        	
			if (selectable.contains(PnOWebServiceUtil.OBJECT_TITLE)){			
	        	jollect.add(PnOWebServiceUtil.JSON_key_title,pnoNavigationServices.getCollectionTitle(context,currentcollectionpid) );
			}
			jsonCollectionsArray.add(jollect);
        }   
        } catch (Exception e) {
          // On any failure the context is shut down here and the exception propagates, so the
          // trailing shutdown is not reached.
          context.shutdown();
          throw e;
        }
        // The reply has the shape {"collections":[{"pid":...,"title":...}]}.
        json.add(PnOWebServiceUtil.JSON_key_collections, jsonCollectionsArray);

        response = Response.ok(json.build().toString()).build();

        _logger.trace("END searchMyCollections");

      } else {
        response = Response.status(401).build(); //Not authenticated
        _logger.trace("ERROR: context is null");
      }
      
      // Only the success path reaches this with a live context; on 401 the context is null and
      // nothing is shut down.
      if (context != null) {
        context.shutdown();
      }
      
      return response;
    }
    
    
    /**
     * Retrieve detailed info of a Collection.
     * The parameter select is used and list the parameters shown in the JSON response 
     */
    @GET
    @Produces({"application/ds-json", "application/json"})
    @Path("/{pid}")
    public Response getCollectionDetails(@Context HttpServletRequest request, @DefaultValue("") @PathParam("pid") String pid, 
                             @DefaultValue("") @QueryParam("select") List<String> selectable) 
                                                                                 throws Exception {
      _logger.trace("START getCollectionDetails");

      matrix.db.Context context          = null;
      Response response;
      
      context = getAuthenticatedContext(request, false);
      
      if (context != null) {
    	  
          ICollectionNavigationServices pnoNavigationServices = CollectionServicesProvider.getCollectionNavigationServices();
          
          IServicesBase objectServices = ServicesBaseProvider.getServicesBaseServices();
          
          String collectionname  = "";
          String persphid   = "";
          
          JsonObjectBuilder oJsonObjectBuilder  = Json.createObjectBuilder();
          
          // Strips the first four characters ("pid:abc" gives "abc") without checking the prefix,
          // so a pid shorter than four characters throws here.
          try {
          String collectionphid = PnOWebServiceUtil.SelectPhysicalID(pid);
          
          // Accepted when at least one of object, title, owner or the empty default is present;
          // other values next to a known one are ignored, so select=owner&select=foo still
          // succeeds. A pid too short to strip has already thrown before this check.
          if (selectable.contains(PnOWebServiceUtil.OBJECT_OBJECT) || selectable.contains(PnOWebServiceUtil.OBJECT_TITLE) || 
        		  selectable.contains(PnOWebServiceUtil.OBJECT_OWNER) || selectable.contains(PnOWebServiceUtil.EMPTY_STRING)) {
        	  
          } else {
              _logger.trace("ERROR: selectable parameters are not valid");
              context.shutdown();
              return Response.status(400).build();
          }
          
          // Unlike the listing, this transaction is started with true and ends with commit after
          // all reads.
          context.start(true);
          
          // Existence check: a null result maps to 404 before any field is read.
          String colid = pnoNavigationServices.getCollectionPID(context,collectionphid);

          if(colid == null ){
        	  //--------------------------------------------------------------------------------------
        	  // Here we will return a 404 error
        	  //--------------------------------------------------------------------------------------
              _logger.trace("ERROR: Collection with pid:" + collectionphid +" doesn't exist");
              context.shutdown();
              return Response.status(404).build();
          }


          //preparing json object response
          oJsonObjectBuilder.add(PnOWebServiceUtil.JSON_key_pid, collectionphid);
                  
          // Fields are added only when selected. The pid added just above is the stripped form, so
          // a request for pid:abc answers with "pid":"abc".
          if (selectable.contains(PnOWebServiceUtil.OBJECT_TITLE)){
        	  
        	  collectionname = pnoNavigationServices.getCollectionTitle(context,collectionphid);

        	  oJsonObjectBuilder.add(PnOWebServiceUtil.JSON_key_title, collectionname);
        	  _logger.trace("Title:" + collectionname);
          }
          
          JsonObjectBuilder jownt  = Json.createObjectBuilder();
          
          if (selectable.contains(PnOWebServiceUtil.OBJECT_OWNER)){
        	  
        	  // collectionname is reused to hold the owner's name, which is then resolved to the
        	  // person's physical id; the reply gets "owner":{"name":...,"pid":...}.
        	  collectionname = pnoNavigationServices.getCollectionOwner(context,collectionphid);

        	  persphid = objectServices.getPersonPhysicalID(context, collectionname);
        	  
        	  jownt.add(PnOWebServiceUtil.JSON_key_name, collectionname);
        	  jownt.add(PnOWebServiceUtil.JSON_key_pid, persphid);
      		  oJsonObjectBuilder.add(PnOWebServiceUtil.JSON_key_owner, jownt);
      		  _logger.trace("owner pid:" + persphid+ "  name:" + collectionname);
          	}
          
          // Each content entry becomes {"pid":...}, in the order returned by getCollectionContent.
          if (selectable.contains(PnOWebServiceUtil.OBJECT_OBJECT)){
              JsonArrayBuilder jsonObjectsArray           = Json.createArrayBuilder();
              
              List<String> objectsinCollection  = new ArrayList<String>();
              
              objectsinCollection = pnoNavigationServices.getCollectionContent(context, collectionphid);
              
              for (int i=0; i< objectsinCollection.size(); i++){
            	  
            	  JsonObjectBuilder obj  = Json.createObjectBuilder();
            	  
                  obj.add(PnOWebServiceUtil.JSON_key_pid, objectsinCollection.get(i));                	  
                  jsonObjectsArray.add(obj);
              }
              
              oJsonObjectBuilder.add(PnOWebServiceUtil.JSON_key_objects, jsonObjectsArray);
              _logger.trace("Objects in the collection:{}", objectsinCollection);
          }
          
          context.commit();
          } catch (Exception e) {
            context.shutdown();
            throw e;
          }
          
          // Built only after the commit succeeded; with the empty default select the reply is just
          // {"pid":...}.
          response = Response.ok(oJsonObjectBuilder.build().toString()).build();
          _logger.trace("END getCollectionDetails");          
      } else {
        response = Response.status(401).build(); //Not authenticated
        _logger.trace("ERROR: context is null");
      }
      if (context != null) {
        context.shutdown();
      }
      return response;
    }
    
	  /**
	   * Create collection 
	   * @param request
	   * @return returns status 200 with the collection 
	   * @throws Exception
	   */
	  @POST
	  @Consumes({"application/ds-json", "application/json"})
	  @Produces({"application/ds-json", "application/json"})
	  public Response createCollection(@Context HttpServletRequest request) throws Exception {
	    _logger.trace("START createCollection");
	    

	    matrix.db.Context context = null;
	    Response response;
	    
	    context = getAuthenticatedContext(request, false);
	    
	    if (context != null) {
	        ICollectionAuthoringServices colAuthServices =  CollectionServicesProvider.getCollectionAuthoringServices();

	        JsonObjectBuilder jsonResponse                    = Json.createObjectBuilder();
	        
	        
	        JsonObject jsonRequest = null;
	        
	        JsonReader jr;
	        try {
	          // A body that cannot be parsed, or that is not a JSON object, makes readObject throw
	          // and yields 500 with the exception text, not 400.
	          jr = Json.createReader(request.getInputStream());
	          jsonRequest = jr.readObject();
	          jr.close();
	        } catch (Exception ex) {
	          try {
	            context.shutdown();
	          } catch (Exception ex1) {
	            // A failure of shutdown here is logged and swallowed, so the 500 reply still goes
	            // out.
	            Logger.getLogger(CollectionService.class.getName()).log(Level.SEVERE, null, ex1);
	          }
	          _logger.trace("ERROR: Cannot read the JSON Object");
	          return Response.serverError().entity(ex.toString()).build();
	        }
	        
	        
	        String pid = null;
	        
	        String title   = "";
	        try {
	        // A missing title key passes null to createCollection. A title that is not a JSON
	        // string makes getString throw ClassCastException, which goes through the catch below.
	        if(jsonRequest.containsKey(PnOWebServiceUtil.JSON_key_title))
	            	title = jsonRequest.getString(PnOWebServiceUtil.JSON_key_title);
	        else
	        		title = null;
	        
	        //Launch the creation
	        pid = colAuthServices.createCollection(context,title);
	        } catch (Exception e) {
	          context.shutdown();
	          throw e;
	        }
	        // The reply is {"pid":...} holding the id returned by the authoring service.
	        jsonResponse.add(PnOWebServiceUtil.JSON_key_pid, pid);
	        
	        _logger.trace("Collection created with title:" + title + " pid:" + pid);
	        
	        response = Response.ok(jsonResponse.build().toString()).build();
	        
	        _logger.trace("END createCollection");          
	    } else {
	      response = Response.status(401).build(); //Not authenticated
	      _logger.trace("ERROR: context is null");
	    }
	    
	    if (context != null) {
	      context.shutdown();
	    }
	    
	    return response;
	  }
   
	  
	  
	  /**
	   * Delete an existing collection 
	   * @param request
	   * @param pid
	   * @return returns status 404 if the PID is not found
	   * @throws Exception
	   */
	  @DELETE
	  @Path("/{pid}")
	  @Produces({"application/ds-json", "application/json"})
	  public Response deleteCollection(@Context HttpServletRequest request,
	                             @DefaultValue("") @PathParam("pid") String pid)
	                           throws Exception {
	    _logger.trace("START deleteCollection");
	    
	    matrix.db.Context context = null;
	    Response response;
	    
	    context = getAuthenticatedContext(request, false);
	    
	    if (context != null) {
	        
	    	String collectionphid;
	    	
	        ICollectionAuthoringServices colAuthServices =  CollectionServicesProvider.getCollectionAuthoringServices();
	        ICollectionNavigationServices pnoNavigationServices = CollectionServicesProvider.getCollectionNavigationServices();
	         
	        try {
	        // The prefix is stripped before the existence check, so pid:abc is looked up and
	        // deleted as abc.
	        collectionphid = PnOWebServiceUtil.SelectPhysicalID(pid);
	        
	        context.start(true);
	        
	        //Check if the object exists
	        String colid = pnoNavigationServices.getCollectionPID(context,collectionphid);

	        // A missing collection returns 404 after its own shutdown; deleteCollection is reached
	        // only for a collection that exists.
	        if(colid == null ){
	            _logger.trace("ERROR: Collection with pid:" + collectionphid +" is not found");
	            context.shutdown();
	            response = Response.status(404).build();
	            return response;
	        }

	        colAuthServices.deleteCollection(context,collectionphid);
	        // The commit follows the delete directly; success answers 200 with no body.
	        context.commit();
	        } catch (Exception e) {
	          context.shutdown();
	          throw e;
	        }
	        response = Response.ok().build();
	        
	        _logger.trace("END deleteCollection");
	    } else {
	      response = Response.status(401).build(); //Not authenticated
	      _logger.trace("ERROR: context is null");
	    }
	    
	    if (context != null) {
	      context.shutdown();
	    }
	    
	    return response;
	  }

	  /**
	   * Update an existing collection
	   * @param request
	   * @param pid
	   * @return returns status 200 ok
	   * @throws Exception
	   */
	  @PATCH
	  @Path("/{pid}")
	  @Consumes({"application/ds-json", "application/json"})
	  @Produces({"application/ds-json", "application/json"})
	  public Response updateCollection(@Context HttpServletRequest request,@DefaultValue("") @PathParam("pid") String pid)
		                           throws Exception {

	    matrix.db.Context context = null;
	    Response response;
	    
	    context = getAuthenticatedContext(request, false);
	    
	    if (context != null) {
	        
	      try {
	      // The transaction starts before the body is read, so each early exit below shuts the
	      // context down without a commit.
	      context.start(true);
	      
	      String objectpid = null;
	      
	      ICollectionAuthoringServices colAuthServices =  CollectionServicesProvider.getCollectionAuthoringServices();
	      
	      String collectionphid = PnOWebServiceUtil.SelectPhysicalID(pid);
	      
	      _logger.trace("START updateCollection" + collectionphid);

	      //----- Read the JSON Object -----------------------------------------------------------------------------------------
	      JsonObject jsonRequest = null;
	      
	      JsonReader jr;
	      
	      try {
	          // Parse failures answer 500 with the exception text, as in createCollection.
	          jr = Json.createReader(request.getInputStream());
	          jsonRequest = jr.readObject();
	          jr.close();
	      } catch (Exception ex) {
	          try {
	            context.shutdown();
	          } catch (Exception ex1) {
	            Logger.getLogger(CollectionService.class.getName()).log(Level.SEVERE, null, ex1);
	          }
	          _logger.trace("ERROR: Cannot read the JSON Object");
	          return Response.serverError().entity(ex.toString()).build();
	      }
	      
	      
	      //----- Update the title of the Collection ---------------------------------------------------------------------------
	      objectpid = null;
	      // The title, owner and content steps are independent and each runs only when its key is
	      // present; an empty object {} commits with no change.
	      if (jsonRequest.containsKey(PnOWebServiceUtil.JSON_key_title))
	    	colAuthServices.modifyCollectionTitle(context,collectionphid,jsonRequest.getString(PnOWebServiceUtil.JSON_key_title));
	      
	      //----- Update the owner of the Collection   -------------------------------------------------------------------------
	      if (jsonRequest.containsKey(PnOWebServiceUtil.JSON_key_owner)){
	    	  // The owner may be given by name or by pid, and name wins when both are present. A
	    	  // pid is turned into a name with getPersonName, so both routes pass a name string to
	    	  // modifyCollectionOwner. An owner object with neither key gives 400.
	    	  JsonObject joby = jsonRequest.getJsonObject(PnOWebServiceUtil.JSON_key_owner);
	    	  String collectionowner = "";
		      if (joby.containsKey(PnOWebServiceUtil.JSON_key_name))
		    	  collectionowner =  joby.getString(PnOWebServiceUtil.JSON_key_name);
		      else
		      {
		    	  if (joby.containsKey(PnOWebServiceUtil.JSON_key_pid))
		    		  collectionowner  = ServicesBaseProvider.getServicesBaseServices().getPersonName(context,joby.getString(PnOWebServiceUtil.JSON_key_pid));
		    	  else{
			    		_logger.trace("ERROR: JSON key name or physicalid is not present");
				        context.shutdown();			        
				        response = Response.status(400).build();
				        return response;
		    	  }
		      }   	  
		      colAuthServices.modifyCollectionOwner(context,collectionphid,collectionowner);
	      }
	      
	      
	      // Stays true when content is absent; only collectionContentManagement can set it false,
	      // for an operation other than add or remove.
	      boolean positivecontentmanagement = true;	      
	      //----- Handling content management ----------------------------------------------------------------------------------
	      if (jsonRequest.containsKey(PnOWebServiceUtil.JSON_key_content))
	    	  positivecontentmanagement = collectionContentManagement(context,jsonRequest,colAuthServices,collectionphid);
	      
	      // Reached after any title or owner modification has already been issued; the context is
	      // shut down here without a commit.
	      if (positivecontentmanagement == false){
	    	  _logger.trace("ERROR: Cannot update the content of the collection");
	    	  context.shutdown();
	    	  response = Response.status(400).build();
	    	  return response;
	      }
	      	        
	      context.commit();
	      } catch (Exception e) {
	        context.shutdown();
	        throw e;
	      }
	      response = Response.ok().build();
	      
	      _logger.trace("END updateCollection");
	    } else {
	      response = Response.status(401).build(); //Not authenticated
	      _logger.trace("ERROR: context is null");
	    }
	    
	    if (context != null) {
	      context.shutdown();
	    }
	    
	    return response;
	  }
	  
	  /**
	   * Scans the whole content array first and collects pids into an add list and a remove list.
	   * It then calls the authoring service at most once per list, adds before removes. It returns
	   * false as soon as an entry's operation is neither add nor remove, before any service call,
	   * so none of that request's content changes are sent. Example:
	   * [{"operation":"add","objects":[{"pid":"a"},{"pid":"b"}]},{"operation":"remove","objects":[{"pid":"c"}]}]
	   * gives addObjectsToCollection with a and b, then removeObjectsFromCollection with c.
	   */
	  private static boolean collectionContentManagement(matrix.db.Context context,JsonObject jsonrequest,ICollectionAuthoringServices colAuthServices,String collectionphid) 
              throws Exception{
		   
		   String operation = null;
		   List<String> objectsToAdd      =  new ArrayList<String>();	
	       List<String> objectsToRemove   =  new ArrayList<String>();

		   JsonArray json1Array              = null;
		   // getJsonArray throws ClassCastException when content is not an array, and each element
		   // must be an object or the cast below throws; both propagate to the catch in
		   // updateCollection.
		   JsonArray json2                   = jsonrequest.getJsonArray(PnOWebServiceUtil.JSON_key_content);
		   
		   for (JsonValue val1 : json2) {
			   JsonObject obj1                         = (JsonObject) val1;
			   // Entries without an operation key are skipped silently.
			   if(obj1.containsKey(PnOWebServiceUtil.JSON_key_operation)){
				   
				   operation = obj1.getString(PnOWebServiceUtil.JSON_key_operation);
				   
				   if (!PnOWebServiceUtil.isAllowedOperation(operation)){
					   _logger.trace("ERROR: Operation:" + operation + " is not allowed (we expect add or remove)");
		               return false;
				   }
				   
				   // Pids are passed on exactly as sent, with no prefix stripping and no
				   // de-duplication; object entries without a pid key are skipped.
				   if (PnOWebServiceUtil.OPERATION_ADD_CONTENT.equals(operation)){
					   
					   if(obj1.containsKey(PnOWebServiceUtil.JSON_key_objects)){

						   json1Array = null;
						   
						   json1Array = obj1.getJsonArray(PnOWebServiceUtil.JSON_key_objects);		
						   for (JsonValue val : json1Array) {
							   JsonObject obj                         = (JsonObject) val;
							   if(obj.containsKey(PnOWebServiceUtil.JSON_key_pid)){
								   objectsToAdd.add(obj.getString(PnOWebServiceUtil.JSON_key_pid));
							   }
						   }
					   }
				   }
				   
				   // Same collection rule as for add, feeding the remove list.
				   if (PnOWebServiceUtil.OPERATION_REMOVE_CONTENT.equals(operation)){
					   
					   if(obj1.containsKey(PnOWebServiceUtil.JSON_key_objects)){
						   
						   json1Array = null;
						   
						   json1Array = obj1.getJsonArray(PnOWebServiceUtil.JSON_key_objects);		
						   for (JsonValue val : json1Array) {
							   JsonObject obj                         = (JsonObject) val;
							   if(obj.containsKey(PnOWebServiceUtil.JSON_key_pid))
								   objectsToRemove.add(obj.getString(PnOWebServiceUtil.JSON_key_pid));
						   }
					   }
					   
				   }
			   }
		   }
		   
		   // Empty lists skip the service call, so a content array made only of skipped entries
		   // changes nothing and still returns true.
		   if(objectsToAdd.isEmpty()== false)
			   colAuthServices.addObjectsToCollection(context,collectionphid,objectsToAdd);
		   
		   if(objectsToRemove.isEmpty()== false)
			   colAuthServices.removeObjectsFromCollection(context,collectionphid,objectsToRemove);
		   
		   return true;
	   }
	  
}
