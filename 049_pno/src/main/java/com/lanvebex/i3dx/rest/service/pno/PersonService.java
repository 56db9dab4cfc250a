/*
 * Exposes three REST endpoints under /person: two read or set the calling user's preferred
 * security context, and one moves a person's security-context memberships from one organization to
 * another. Each handler authenticates first and answers 401 when no context is obtained; the
 * membership handler uses auth, which also demands an Admin or LocalAdmin role family. Platform
 * errors come back as 500 with the exception text as body. The membership handler parses a JSON
 * body, finds the person's contexts tied to the source organization, and removes or recreates them
 * under the destination inside one transaction.
 */
package com.lanvebex.i3dx.rest.service.pno;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.calnera.apps.common.Organization;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/person")
public class PersonService extends AuthenticateService{

	/**
	 * Shared by all handlers; here it only records IOExceptions thrown during authentication, at
	 * WARNING level.
	 */
	static final Logger _logger = Logger.getLogger(PersonService.class.getName());

    // Get Security context
    // curl --insecure --verbose --user MyUser:Passport "http://localhost:8080/enovia/resources/pno/person/getsecuritycontext" --request GET
	@GET
	@Path("/getsecuritycontext")
	public Response getSecurityContext(@Context final HttpServletRequest request) {
		// Stays null when authentication throws, so the null check below turns that failure into
		// 401 instead of 500.
		Response oResponse = null;
		matrix.db.Context context = null;
		try {
			context = authenticate(request);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Got exception: {0}", e.toString());
		}
		if (context != null) {
			try {
		        JsonObjectBuilder b = Json.createObjectBuilder();
		        // The body is a one-key JSON object holding the current user's preferred security
		        // context under "SecurityContext".
		        b.add("SecurityContext", SecurityContext.getPreferredSecurityContext(context, context.getUser()));
		        oResponse = Response.ok(b.build().toString()).build();
			} catch (MatrixException e) {
				// A MatrixException from the lookup becomes 500 with the exception's toString as
				// the body.
				oResponse = Response.serverError().entity(e.toString()).build();
			}
		} else {
			oResponse = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return oResponse;
	}

    // Set Security context
    // curl --insecure --verbose --user MyUser:Passport "http://localhost:8080/enovia/resources/pno/person/setsecuritycontext" -d "SecurityContext=me" --request POST
	@POST
	@Path("/setsecuritycontext")
	public Response setSecurityContext(@Context final HttpServletRequest request, @DefaultValue("") @FormParam("SecurityContext") final String securityContextName) throws MatrixException {
		Response oResponse = null;
		matrix.db.Context context = null;
		try {
			context = authenticate(request);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Got exception: {0}", e.toString());
		}
		if (context != null) {
			try {
		        JsonObjectBuilder b = Json.createObjectBuilder();
				// The name defaults to "" when the form field is absent and is passed on
				// unchecked.
				SecurityContext.setPreferredSecurityContext(context, context.getUser(), securityContextName);
		        // The message echoes both the requested context name and the user it was set for.
		        b.add("message", "Security Context " + securityContextName + " assigned to Person " + context.getUser() + ".");
		        oResponse = Response.ok(b.build().toString()).build();
			} catch (MatrixException e) {
				oResponse = Response.serverError().entity(e.toString()).build();
			}
		}
		else {
			oResponse = Response.status(Response.Status.UNAUTHORIZED).build();
		}		
		return oResponse;
	}  	
	
	/**
	 * Updates the person's security contexts belonging to a source organization.
	 *    Input : a json object providing the requested operation. the object contains
	 *  the following keys :
	 *    mode : values are "keep", "delete", "copy", "move"
	 *    source : physical id of origin organization
	 *    destination : physical id of target organization (required for "copy" and "move")
	 *  Mode "keep" does nothing and returns 200-ok.
	 *  
	 *  curl --insecure --verbose --user MyUser:Passport "http://localhost:8080/enovia/resources/pno/person/$#PersonPhysicalID#/membership"
	 * --request POST --data "{ "mode":"copy", "source":"#SourceOrgPhysicalID#", "destination":"#TargetOrgPhysicalID#" }"
	 */
	@POST
	@Path("/{physicalid}/membership")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updatePersonCollabSpaceMembership(@Context final HttpServletRequest request, @DefaultValue("") @PathParam("physicalid") final String personPhysicalId , final String sData) {
		Response oResponse = null;
		matrix.db.Context context = null;
		try {
			// auth throws WebApplicationException(401) for a non-admin role family, and only
			// IOException is caught here, so that 401 leaves the method at once.
			context = auth(request);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Got exception: {0}", e.toString());
		}
		if (context != null) {
			try {
				// The path id defaults to "" when absent and is used as given.
				Person oPerson = new Person(personPhysicalId);
			    JsonObject oJsData;
			    // Try-with-resources closes the reader; malformed JSON or a non-object body
			    // throws, lands in the catch below and returns 500.
			    try (JsonReader jsonReader = Json.createReader(new StringReader(sData))) {
			        oJsData = jsonReader.readObject();
			    }

			    JsonString jsSource = null;
			    JsonString jsDestination = null;
			    String destOrgName = null;

			    // getJsonString returns null for a missing key and throws ClassCastException for a
			    // non-string value, which also ends as 500.
			    JsonString jsMode = oJsData.getJsonString("mode");
			    if (jsMode == null)
			        throw new Exception("missing mode");
			    String mode =  jsMode.getString();
			    
			    // Source is required for every mode, even "keep".
			    jsSource = oJsData.getJsonString("source");
			    if (jsSource == null)
			        throw new Exception("missing source");

			    jsDestination = oJsData.getJsonString("destination");
			    // Mode matching ignores case, so "MOVE" behaves like "move"; destination is
			    // required only for copy and move.
			    boolean moveCopy = mode.equalsIgnoreCase("copy") || mode.equalsIgnoreCase("move");
			    if (moveCopy && jsDestination == null)
			        throw new Exception("missing destination");

			    if (jsDestination != null) {
			        // The destination name is looked up whenever a destination is sent, even for
			        // delete; copy and move build the new context names from it.
			        destOrgName = new Organization(jsDestination.getString()).getInfo(context, "name");
			    }

			    if (mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("move") || mode.equalsIgnoreCase("copy")) {
		        	// Get Person's security context belonging to source Organization
		            String selFrmRole = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE+ "].to.name";
		            // The selectable strings double as the keys of the returned maps, so the same
		            // strings are used to read each row below.
		            String selFrmProj = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT+ "].to.name";
		            StringList selectables = new StringList();
		            selectables.addElement("name");
		            selectables.addElement(selFrmRole);
		            selectables.addElement(selFrmProj);
		            String selFrmOrg = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION+ "].to.physicalid";
		            // the source id is quoted into the where clause
		            if (jsSource.getString().indexOf('\'') != -1)
		                throw new Exception("invalid source");
		            // For a source id abc this gives the clause from[...].to.physicalid == 'abc',
		            // keeping only contexts of that organization.
		            String whereSourceOrg = selFrmOrg + " == '" + jsSource.getString() + "'";
		            MapList contexts = SecurityContext.getSecurityContexts(context, oPerson, "*", selectables, whereSourceOrg /*whereClause*/) ;
		            StringList securityContextNames = new StringList();
		            StringList projects = new StringList();
		            StringList roles = new StringList();
		            // The three lists stay aligned by index; a null row is skipped for all three,
		            // so index i always names one context's role, project and name.
		            if(contexts != null && contexts.size() > 0) {
		                for(int i = 0; i < contexts.size(); i++) {
		                    Map cMap = (Map)contexts.get(i);
		                    if(cMap == null)
		                        continue;
		                    securityContextNames.addElement((String) cMap.get("name"));
		                    roles.addElement((String) cMap.get(selFrmRole));
		                    projects.addElement((String) cMap.get(selFrmProj));
		                }
		            }
		            // No matching contexts means 200 without opening a transaction, for copy and
		            // move as well.
		            if (securityContextNames.isEmpty()) // nothing to do.
		            	oResponse = Response.ok().build();
		            else {
	                    // A write transaction starts here; if any later step throws, the catch
	                    // aborts it, so a move never leaves contexts removed without the new ones
	                    // added.
	                    context.start(true);
			            if (mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("move")) {
		                    SecurityContext.removeSecurityContexts(context,  oPerson, securityContextNames);
			            }
			            if (mode.equalsIgnoreCase("move") || mode.equalsIgnoreCase("copy")) {
			                // Read once per request and given to every security context created
			                // below.
			                String assignablePolicyHC4 = PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction");
			                // Caches each project's owner so a project shared by several contexts
			                // has its owner looked up only once.
			                Map<String, String> projectToOwner = new HashMap<String, String>();
			                StringList newSecurityContextNames = new StringList();
		
			                for (int i = 0; i < securityContextNames.size(); i++) {
			                    String project = (String) projects.get(i);
			                    // Keeps role and project but swaps the organization: role R,
			                    // destination org D and project P give "R.D.P".
			                    String newSecurityContextName = (String) roles.get(i) + "." + destOrgName + "." + project;
			                    // Existing target contexts are reused; only missing ones are
			                    // created, owned by the project's owner.
			                    if (!SecurityContext.doesSecurityContextExists(context, newSecurityContextName)) {
			                        String owner = projectToOwner.get(project);
			                        if (owner == null) {
			                            Project projectObject = Project.getProject(context, project);
			                            owner = projectObject.getOwner(context).getName();
			                            projectToOwner.put(project, owner);
			                            projectObject.close(context);
			                        }
			                        SecurityContext newSecurityContext = new SecurityContext();
		    	                    newSecurityContext.create(context, (String) roles.get(i), destOrgName, project, SecurityContext.POLICY_SECURITY_CONTEXT, assignablePolicyHC4, null);
		        	                newSecurityContext.setOwner(context, owner);
		            	        	// create, then setOwner, then update, in that order, so the
		            	        	// new context carries the project owner.
		            	        	newSecurityContext.update(context);
			                    }
			                    // Added whether created now or already present, so the person is
			                    // linked to every target context.
			                    newSecurityContextNames.addElement(newSecurityContextName);
			                }
			                SecurityContext.addSecurityContexts(context, oPerson, newSecurityContextNames);
			            }
	                    context.commit();
	                    oResponse = Response.ok().build();
		            }
			    }
			    else if (mode.equalsIgnoreCase("keep")) {
		            // "keep" changes nothing but still required mode and source to be present.
		            oResponse = Response.ok().build();
			    }
			    else {
			        // Any other mode text yields 500 with this message.
			        throw new Exception("invalid mode");
			    }
			} catch (Exception e) {
				oResponse = Response.serverError().entity(e.toString()).build();
				// Abort runs only if the transaction at start(true) was opened; validation errors
				// thrown earlier have nothing to undo.
				try {if (context.isTransactionActive()) context.abort();} catch (MatrixException e1) {}
			} finally {
				// Runs after success and failure alike once a context exists.
				try {context.shutdown();} catch (MatrixException e1) {}
			}
		}
		else {
			// Reached only if auth returned null rather than throwing.
			oResponse = Response.status(Response.Status.UNAUTHORIZED).build();
		}		
		return oResponse;
	}

    
}
