/*
 * Serves JSON REST endpoints for the host company and its organization tree of departments and
 * business units: read and update the host company, create, update and list child organizations,
 * list employees page by page, and list candidate parents. Every method first obtains a
 * per-request context from auth(req), does its work inside a try block, and shuts that context
 * down in finally. The two update methods open a transaction with ctx.start(true) and commit after
 * the response is built. Validation failures are raised as JsonWebApplicationException, whose own
 * response is returned. Any other exception becomes a 500 with no body.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.pno.businessservices.OrganizationServices;
import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.lanvebex.i3dx.rest.service.pno.util.JsonUtil;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.calnera.apps.common.Company;
import com.calnera.apps.common.Organization;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.MapList;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/admin/organization")
@Produces({"application/ds-json", "application/json"})

	public class OrganizationService extends AuthenticateService {

		// The only static state, shared by all requests. Catch blocks log just the exception
		// message at SEVERE level, and the stack trace goes to standard error through
		// printStackTrace.
		private static final Logger LOGGER = Logger.getLogger(OrganizationService.class.getName());
		
		
		// Returns one JSON object for the host company, or for the object given by the odtID
		// parameter when the ADL_ODT_UUID environment variable is also set. It only reads and
		// never starts a transaction.
		@GET
		@Path("/hostcompany")
		public Response getHostCompany(@Context HttpServletRequest req) throws IOException {
			matrix.db.Context ctx = null;     
			ctx = auth(req);

			Response res;
			try {
				JsonObjectBuilder orgBuilder = Json.createObjectBuilder();
		
				// Nine selectables are fetched in the single select call below. The values are
				// then looked up by the same strings, so an entry here and its getSelectData key
				// further down must be changed together.
				StringList listOrgSelect = new StringList(9);
				listOrgSelect.addElement("physicalid");
				listOrgSelect.addElement("name");
				listOrgSelect.addElement("type");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_CITY + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value");
				listOrgSelect.addElement("description");
				Company hostComp;
				//ADL_ODT_UUID variable
				String postfix = System.getenv("ADL_ODT_UUID");
				String odtIDParam = req.getParameter("odtID");
			 	// Both values must be non-null and non-empty to take the odtID path. For example,
			 	// with the variable set but no odtID parameter, the else branch serves the host
			 	// company.
			 	if (postfix != null && !postfix.equals("") && odtIDParam != null && !odtIDParam.equals("")) {
			 		LOGGER.log(Level.INFO, "postfix : "+postfix);
			 		LOGGER.log(Level.INFO, "odtIDParam : "+odtIDParam);
	            	hostComp = new Company(odtIDParam);
			 	} else
			 	{
	            	// Company.getHostCompany returns an identifier that is wrapped in a new
	            	// Company, so both branches hand a Company to the same select call.
	            	hostComp = new Company(Company.getHostCompany(ctx));
			 	}
				// One select call fetches all nine values at once instead of one getInfo call per
				// field.
				BusinessObjectWithSelect bus = hostComp.select(ctx, listOrgSelect);
				orgBuilder.add(JsonUtil.JSON_key_pid,bus.getSelectData("physicalid"));
				orgBuilder.add(JsonUtil.JSON_key_name,bus.getSelectData("name"));
				orgBuilder.add(JsonUtil.JSON_key_type,bus.getSelectData("type"));
				orgBuilder.add(JsonUtil.JSON_key_city,bus.getSelectData("attribute[" + Organization.ATTRIBUTE_CITY + "].value"));
				orgBuilder.add(JsonUtil.JSON_key_address,bus.getSelectData("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value"));
				orgBuilder.add(JsonUtil.JSON_key_state_or_region,bus.getSelectData("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value"));
				orgBuilder.add(JsonUtil.JSON_key_postalcode,bus.getSelectData("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value"));
				orgBuilder.add(JsonUtil.JSON_key_country,bus.getSelectData("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value"));
				orgBuilder.add(JsonUtil.JSON_key_description,bus.getSelectData("description"));
				res = Response.ok(orgBuilder.build().toString()).build();
				
			} catch (Exception e) {				
				// Every failure, including an unknown odtID, ends here as a bare 500. The client
				// cannot tell the causes apart; only the server log can.
				res = Response.
				        status(Response.Status.INTERNAL_SERVER_ERROR).
				        build();	
				
				e.printStackTrace();
				LOGGER.log(Level.SEVERE,e.getMessage());
				
				try{
					// Guarded so that abort runs only when a transaction is active; this method
					// never starts one itself.
					if(ctx.isTransactionActive()) {
						ctx.abort();
					}
				} catch (MatrixException e1){
					e1.printStackTrace();
				}
			} finally {
				try {
					// Runs on success and on failure alike, so the context from auth(req) is
					// released exactly once per request.
					ctx.shutdown();
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
			
			return res;
		}	
		
		
		// Overwrites the five address attributes and the description of the company pid with the
		// body's values, then reads them back as JSON. A key missing from the body is written as
		// "". For example, a body holding only the city key clears the address, state, postal
		// code, country and description.
		@PUT
		@Path("/hostcompany/{pid}")
        public Response updateHostCompany(@Context HttpServletRequest req,
        		@PathParam("pid") String pid,
        		String json) throws IOException, MatrixException {

			
			// Parsing happens before auth and outside the try block. A malformed body or a
			// non-object body throws out of the method before any context exists, so no shutdown
			// is needed and the error goes to the JAX-RS runtime instead of the 500 path below.
			JsonReader jsonReader = Json.createReader(new StringReader(json));
			JsonObject jsonObj = jsonReader.readObject();
			jsonReader.close();
            matrix.db.Context ctx = null;     
            ctx = auth(req);
			Response res;
			
			try {     
				Company comp = new Company(pid);		
				// Opens the transaction that the commit below closes. If the description write
				// fails after the attributes were set, the abort in the catch undoes both.
				ctx.start(true);
				
				//Company update	        
				AttributeList listAttr = new AttributeList(5);
				// getString with a default returns "" both when the key is absent and when its
				// value is not a JSON string, for example a number.
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_ADDRESS), jsonObj.getString(JsonUtil.JSON_key_address, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_CITY), jsonObj.getString(JsonUtil.JSON_key_city, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_STATE_REGION), jsonObj.getString(JsonUtil.JSON_key_state_or_region, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_POSTAL_CODE), jsonObj.getString(JsonUtil.JSON_key_postalcode, "")));		
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_COUNTRY), jsonObj.getString(JsonUtil.JSON_key_country, "")));		
				
                // All five attributes are written in one call, before the description.
                comp.setAttributeValues(ctx, listAttr);
                comp.setDescription(ctx, jsonObj.getString(JsonUtil.JSON_key_description,""));
                
                //Build new company information for ui 
		        JsonObjectBuilder cmpBuilder = Json.createObjectBuilder();
		        // The values are read back inside the same open transaction, so the response shows
		        // the values just written. This method never changes name or type.
		        cmpBuilder.add(JsonUtil.JSON_key_pid,comp.getInfo(ctx, "physicalid"));
		        cmpBuilder.add(JsonUtil.JSON_key_name,comp.getInfo(ctx, "name"));
		        cmpBuilder.add(JsonUtil.JSON_key_type,comp.getInfo(ctx, "type"));	        
		        cmpBuilder.add(JsonUtil.JSON_key_address,comp.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_ADDRESS + "]"));		
		        cmpBuilder.add(JsonUtil.JSON_key_city,comp.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_CITY + "]"));
				cmpBuilder.add(JsonUtil.JSON_key_country,comp.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_COUNTRY + "]"));
				cmpBuilder.add(JsonUtil.JSON_key_description,comp.getDescription(ctx));
				cmpBuilder.add(JsonUtil.JSON_key_postalcode,comp.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "]"));
				cmpBuilder.add(JsonUtil.JSON_key_state_or_region,comp.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_STATE_REGION + "]"));
		        
		        // The response is built before commit. If commit throws, the catch replaces res
		        // with a 500, so a success body is never returned for an uncommitted change.
		        res = Response.ok(cmpBuilder.build().toString()).build();
		        ctx.commit();

			} catch (Exception e) {
				
				res = Response.
						status(Response.Status.INTERNAL_SERVER_ERROR).
						build();
				
				e.printStackTrace();
				LOGGER.log(Level.SEVERE,e.getMessage());
				
				try{
					// Rolls back this request's attribute and description writes.
					if(ctx.isTransactionActive()) {				
						ctx.abort();
					}
				} catch (Exception e1){
					e1.printStackTrace();
				}
			} finally {
				try {
					ctx.shutdown();
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
			
			return res;	   
		}
		
	
		
		// Renames the organization pid, overwrites its five address attributes and description,
		// and moves it under the parent named in the body. It then returns those fields plus the
		// parent's name and type.
		@PUT
        @Path("/structure/{pid}")
        public Response updateOrganization(@Context HttpServletRequest req,
        		@PathParam("pid") String pid,
        		String json) throws IOException, MatrixException {        	  
        	
        	
        	// As in updateHostCompany, a parse failure escapes before any context is obtained.
        	JsonReader jsonReader = Json.createReader(new StringReader(json));
        	JsonObject jsonObj = jsonReader.readObject();
        	jsonReader.close();
        	matrix.db.Context ctx = null;     
            ctx = auth(req);

            Response res;
            try {

        		
            	//Get the org to edit
            	Organization org = new Organization(pid);
            	// Every write below belongs to this transaction, including the rename and the
            	// parent change. Either validation exceptions or other errors lead to an abort.
            	ctx.start(true);
   	     
                //Check name validity and renaming of organisation
                String orgName = jsonObj.getString(JsonUtil.JSON_key_name,"");
                
                // Because of the "" default, a missing or non-string name arrives here as "". It
                // is rejected with code P&O001 before anything is written.
                if (orgName==null || orgName.equals("")) {
                	LOGGER.log(Level.WARNING, "Empty organization name given");
                	throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O001","");               
                }
                // Both checks run only when the name actually changes, so an unchanged name is not
                // reported as clashing with itself. Bad characters (P&O003) are tested before
                // uniqueness (P&O002).
                if (!orgName.equals(org.getInfo(ctx, "name"))) {
                	if (OrganizationServices.organizationNameHasBadChars(orgName)) {
        				LOGGER.log(Level.WARNING, orgName+" : name contains unauthorized characters");
	                	throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O003","");
        			}
                	if (OrganizationServices.isOrganizationNameAlreadyUsed(ctx, orgName)) {
        				throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O002","");
        			}
                }
                
                
                //Update organisation fields
                AttributeList listAttr = new AttributeList(5);
                listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_ADDRESS), jsonObj.getString(JsonUtil.JSON_key_address, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_CITY), jsonObj.getString(JsonUtil.JSON_key_city, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_STATE_REGION), jsonObj.getString(JsonUtil.JSON_key_state_or_region, ""))); 
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_POSTAL_CODE), jsonObj.getString(JsonUtil.JSON_key_postalcode, "")));		
				listAttr.add(new Attribute(new AttributeType(Organization.ATTRIBUTE_COUNTRY), jsonObj.getString(JsonUtil.JSON_key_country, "")));
                				            
               
                // Called even when the name is unchanged. All name validation is finished before
                // this first write.
                org.setName(ctx, orgName);
	            org.setAttributeValues(ctx, listAttr);
	            org.setDescription(ctx, jsonObj.getString(JsonUtil.JSON_key_description,""));
                // getString without a default throws NullPointerException when the key is absent
                // and ClassCastException when the value is not a string. Either way the request
                // goes to the generic catch as a 500, and the abort undoes the rename and the
                // attribute writes already made.
                String newParentName = jsonObj.getString(JsonUtil.JSON_key_parent_name_attr);
				String newParentType = jsonObj.getString(JsonUtil.JSON_key_parent_type);
				
				//Get the current parent company
				Organization actualParentOrg = OrganizationServices.getOrganizationParent(ctx, org);
				Organization newParentOrg = OrganizationServices.searchOrganization(ctx, newParentName, newParentType);
				
				//Update the current organization with the new parent company
				Organization parentOrg = OrganizationServices.updateOrganizationParent(ctx, org, actualParentOrg, newParentOrg);
               
                //Build ui
		        JsonObjectBuilder orgBuilder = Json.createObjectBuilder();
		        orgBuilder.add(JsonUtil.JSON_key_pid,org.getInfo(ctx, "physicalid"));
		        orgBuilder.add(JsonUtil.JSON_key_name,org.getInfo(ctx, "name"));
		        orgBuilder.add(JsonUtil.JSON_key_type,org.getInfo(ctx, "type"));		       		     
		        orgBuilder.add(JsonUtil.JSON_key_address,org.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_ADDRESS + "]"));		
		        orgBuilder.add(JsonUtil.JSON_key_city,org.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_CITY + "]"));
		        orgBuilder.add(JsonUtil.JSON_key_country,org.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_COUNTRY + "]"));
		        orgBuilder.add(JsonUtil.JSON_key_description,org.getDescription(ctx));
		        orgBuilder.add(JsonUtil.JSON_key_postalcode,org.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "]"));
		        orgBuilder.add(JsonUtil.JSON_key_state_or_region,org.getInfo(ctx, "attribute[" + Organization.ATTRIBUTE_STATE_REGION + "]"));
		        orgBuilder.add(JsonUtil.JSON_key_parent_name_attr, parentOrg.getInfo(ctx, "name"));
		        orgBuilder.add(JsonUtil.JSON_key_parent_type, parentOrg.getInfo(ctx, "type"));
		        
		        res = Response.ok(orgBuilder.build().toString()).build();
		        // As in updateHostCompany, a failing commit turns the prepared success response
		        // into a 500.
		        ctx.commit();

            }catch(JsonWebApplicationException e){
    			// Validation failures return the exception's own response, which carries the P&O
    			// code. They are not logged at SEVERE, but the open transaction is still aborted.
    			res=e.getResponse();
    			try{
    				if(ctx.isTransactionActive()) {	
    					ctx.abort();
    				}
    			} catch (Exception e1){
    				e1.printStackTrace();
    			}
            }catch(Exception e) {				
        		
        		res = Response.
        				status(Response.Status.INTERNAL_SERVER_ERROR).
        				build();
        		
        		e.printStackTrace();
				LOGGER.log(Level.SEVERE,e.getMessage());
        		
    			try{
    				if(ctx.isTransactionActive()) {	
    					ctx.abort();
    				}
    			} catch (Exception e1){
    				e1.printStackTrace();
    			}
        	}finally {
    			try {
    				ctx.shutdown();
    			} catch (MatrixException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		return res;  
        }
		
		
		
		// Creates a department or business unit from form fields under the named parent and
		// returns its data. Every form parameter defaults to "", so no argument is ever null.
		@POST
        @Path("/structure")
		public Response createOrganization(@Context HttpServletRequest req,
				@DefaultValue("") @FormParam("type") String type,	
				@DefaultValue("") @FormParam("parentType") String parentType,
				@DefaultValue("") @FormParam("parentName") String parentName,
				@DefaultValue("") @FormParam("name") String name,
				@DefaultValue("") @FormParam("description") String description,
				@DefaultValue("") @FormParam("address") String address,
				@DefaultValue("") @FormParam("city") String city,
				@DefaultValue("") @FormParam("stateOrRegion") String stateOrRegion,
				@DefaultValue("") @FormParam("postalCode") String postalCode,
				@DefaultValue("") @FormParam("country") String country
        	) throws Exception {    

            matrix.db.Context ctx = null;     
            ctx = auth(req);

            Response res;
            try {      		
            	//check name validity
                if (name==null || name.equals("")) {
                	LOGGER.log(Level.WARNING, "Empty organization name given");
                	throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O001","");                 
                } else if (OrganizationServices.organizationNameHasBadChars(name)) {
                	LOGGER.log(Level.WARNING, name+" : name contains unauthorized characters");
                	throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O003","");
    			} else if (OrganizationServices.isOrganizationNameAlreadyUsed(ctx, name)) {
    				throw new JsonWebApplicationException(Response.Status.BAD_REQUEST,"P&O002","");
    			}
                
                //build map of optional attributes              
                Map<String, String> attributes = new HashMap<String,String>();
    			
    			// All five keys are always present. An omitted form field is passed on as ""
    			// rather than left out.
    			attributes.put(Company.ATTRIBUTE_ADDRESS, address);
    			attributes.put(Company.ATTRIBUTE_CITY, city);
    			attributes.put(Company.ATTRIBUTE_STATE_REGION, stateOrRegion);
    			attributes.put(Company.ATTRIBUTE_POSTAL_CODE, postalCode);
    			attributes.put(Company.ATTRIBUTE_COUNTRY, country);
    			 
    			//create Organization
    			Organization org = null;
    			
    			// Only an exact match with one of the two type constants creates anything. Any
    			// other type, including "", leaves org null, so org.select below throws and the
    			// generic catch answers 500.
    			if(type.equals(DomainConstants.TYPE_DEPARTMENT)) {
    				org = OrganizationServices.createDepartment(ctx, name, description, parentName, parentType, attributes);
    			}
    			else if(type.equals(DomainConstants.TYPE_BUSINESS_UNIT)) {
    				org = OrganizationServices.createBusinessUnit(ctx, name, description, parentName, parentType, attributes);
    			}
    			 
    			//Build organization information for ui
    			StringList listOrgSelect = new StringList(9);
    			listOrgSelect.addElement("name");
    			listOrgSelect.addElement("type");
    			listOrgSelect.addElement("physicalid");
    			listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_CITY + "].value");
    			listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value");
    			listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value");
    			listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value");
    			listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value");
    			listOrgSelect.addElement("description");
    			// The new object is read back in one select call, using the same nine selectables
    			// as getHostCompany.
    			BusinessObjectWithSelect bws = org.select(ctx, listOrgSelect);
    			JsonObjectBuilder orgBuilder = Json.createObjectBuilder();
    			orgBuilder.add(JsonUtil.JSON_key_pid,bws.getSelectData("physicalid"));
    			orgBuilder.add(JsonUtil.JSON_key_name,bws.getSelectData("name"));
    			orgBuilder.add(JsonUtil.JSON_key_type,bws.getSelectData("type"));
    			orgBuilder.add(JsonUtil.JSON_key_address,bws.getSelectData("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value"));
    			orgBuilder.add(JsonUtil.JSON_key_city,bws.getSelectData("attribute[" + Organization.ATTRIBUTE_CITY + "].value"));
    			orgBuilder.add(JsonUtil.JSON_key_country,bws.getSelectData("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value"));
    			orgBuilder.add(JsonUtil.JSON_key_description,bws.getSelectData("description"));
    			orgBuilder.add(JsonUtil.JSON_key_postalcode,bws.getSelectData("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value"));
    			orgBuilder.add(JsonUtil.JSON_key_state_or_region,bws.getSelectData("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value"));
    			// The parent fields echo the form input as given rather than values read back from
    			// the database.
    			orgBuilder.add(JsonUtil.JSON_key_parent_name_attr, parentName);
		        orgBuilder.add(JsonUtil.JSON_key_parent_type, parentType);
    			
    			res = Response.ok(orgBuilder.build().toString()).build();
          
            } catch (JsonWebApplicationException e) {
    			// Same handling as in updateOrganization: the exception's own response is returned
    			// and any active transaction is aborted.
    			res=e.getResponse();
                try{
                    if(ctx.isTransactionActive()) {	
                        ctx.abort();
                    }
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            } catch (Exception e) {				
                
                res = Response.
                        status(Response.Status.INTERNAL_SERVER_ERROR).
                        build();
                
                e.printStackTrace();
                LOGGER.log(Level.SEVERE,e.getMessage());
                
                try{
                    if(ctx.isTransactionActive()) {	
                        ctx.abort();
                    }
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            } finally {
                try {
                    ctx.shutdown();
                } catch (MatrixException e) {
                    e.printStackTrace();
                }
            }
            
            return res;  
			
		}
		
		
		// Returns one page of the persons whose Employee relationship comes from orgPid, sorted by
		// last name. The defaults are page 1 with 50 persons per page.
		@GET
        @Path("/employees")
        public Response getOrganizationEmployees(@Context HttpServletRequest req,
        										 @DefaultValue("")@QueryParam("organization") String orgPid,
        										 @DefaultValue("1")@QueryParam("pageNumber") int pageNumber,
        										 @DefaultValue("50")@QueryParam("pageSize") int pageSize ) throws Exception {
        	
        	
            matrix.db.Context ctx = null;     
            ctx = auth(req);

            Response res;
            try {
            	//Block for employee reading
                JsonObjectBuilder jsonOut = Json.createObjectBuilder();	
                JsonArrayBuilder jsonArray = Json.createArrayBuilder();
                
                // Reads the Employment Type attribute of the Employee relationship that points to
                // each person, so every entry also reports how that person is employed.
                final String RELATIONSHIP_FILTER_EMPLOYMENTTYPE = "to[" +
						DomainConstants.RELATIONSHIP_EMPLOYEE + "].attribute[" +
						"Employment Type" + "].value";
                
                StringList listPersonSelect = new StringList(5);
				listPersonSelect.addElement("name");
                listPersonSelect.addElement(Person.SELECT_FIRST_NAME);
                listPersonSelect.addElement(Person.SELECT_LAST_NAME);
                listPersonSelect.addElement("physicalid");
                listPersonSelect.addElement(RELATIONSHIP_FILTER_EMPLOYMENTTYPE);

        	
				StringList orderBy = new StringList(Person.SELECT_LAST_NAME);
				
				// The organization identifier is quoted in the where expression and may not contain a quote
				if (orgPid.indexOf('\'') >= 0) {
					// Thrown inside the try block, so a quote in the identifier is answered with a
					// bare 500, not a 400.
					throw new IllegalArgumentException("Invalid organization identifier");
				}
				
				Query  query=new Query();
				// The pattern "*" lets the query search every vault.
				query.setVaultPattern("*");
				// The identifier is compared literally with the from end of the Employee
				// relationship. An empty orgPid is not rejected; it simply becomes the compared
				// value.
				query.setWhereExpression("to["+ 
						DomainConstants.RELATIONSHIP_EMPLOYEE+"].from == '"+orgPid+"'");
	            query.setBusinessObjectType(DomainConstants.TYPE_PERSON);
	            
	            // Opened with false, unlike the true used by the update methods. It is committed
	            // after paging.
	            ctx.start(false);
                
	            // pageSize is narrowed to short, so values above 32767 wrap; for example 40000
	            // becomes -25536.
	            QueryIterator qItr = query.getIterator(ctx, listPersonSelect, (short)pageSize, orderBy);
	            
	            BusinessObjectWithSelectList bwsl = null;
	            
	            // Page through the results until the requested page is reached
	            try {
	            	// Each pass keeps what drainPage returned and then advances. With pageNumber 3
	            	// and pageSize 50, the third page is kept, which is results 101 to 150 in
	            	// last-name order.
	            	for(int i=0;i<pageNumber;i++) {
	            		bwsl = qItr.drainPage();
	            		qItr.nextPage();
	            	}
	            } finally {
	            	// The iterator is closed even when paging throws, before the exception reaches
	            	// the outer catch.
	            	qItr.close();
	            }
				
				// bwsl stays null when pageNumber is 0 or negative, because the loop never runs.
				// The response is then {} with no persons key.
				if(bwsl!=null) {
	                //Build JSON answer
	                for (int i = 0; i < bwsl.size(); i++) {
	                	
	                    BusinessObjectWithSelect bws = (BusinessObjectWithSelect) bwsl.getElement(i);
	                    JsonObjectBuilder tmpJsonPerson = Json.createObjectBuilder();
	                    tmpJsonPerson.add("pid", bws.getSelectData("physicalid"));
		                tmpJsonPerson.add("name", bws.getSelectData("name"));
		                tmpJsonPerson.add("firstName", bws.getSelectData(Person.SELECT_FIRST_NAME));
		                tmpJsonPerson.add("lastName", bws.getSelectData(Person.SELECT_LAST_NAME));
		                tmpJsonPerson.add("employmentType", bws.getSelectData(RELATIONSHIP_FILTER_EMPLOYMENTTYPE));
	
		                jsonArray.add(tmpJsonPerson);
	                }
	                
	                jsonOut.add("persons",jsonArray);
	            } 
	            // Committed before the response is built, so a failing commit gives a 500.
	            ctx.commit();
	            res = Response.ok(jsonOut.build().toString()).build();
	            
	        } catch (Exception e) {				
	            
	            res = Response.
	                    status(Response.Status.INTERNAL_SERVER_ERROR).
	                    build();
	            
	            e.printStackTrace();
                LOGGER.log(Level.SEVERE,e.getMessage());
	            
				try{
					if(ctx.isTransactionActive()) {	
						ctx.abort();
					}
				} catch (MatrixException e1){
					e1.printStackTrace();
				}
	        } finally {
				try {
					ctx.shutdown();
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
			
	        return res;
        }
		
		
			
		// Lists one page of the organizations directly under the organization pid. Each entry
		// carries its address fields plus the parent's name and type.
		@GET
		@Path("/structure")
		public Response getOrganizationStructure(@Context HttpServletRequest req,
				@DefaultValue("") @QueryParam("pid") String orgPid, @DefaultValue("1") @QueryParam("pageNumber") int pageNumber) throws IOException, MatrixException {
			matrix.db.Context ctx = null;     
			ctx = auth(req);

			Response res;
			try {
				JsonObjectBuilder jsonOut = Json.createObjectBuilder();
				JsonArrayBuilder jsonArray = Json.createArrayBuilder();	
		        StringList listOrgSelect = new StringList(9);
		        listOrgSelect.addElement("name");
		        listOrgSelect.addElement("type");
				listOrgSelect.addElement("physicalid");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_CITY + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value");
				listOrgSelect.addElement("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value");
				listOrgSelect.addElement("description");
				Organization org = new Organization(orgPid);
				// The parent's name and type are read once and copied into every child entry.
				String parentName = org.getInfo(ctx, "name");
				String parentType = org.getInfo(ctx, "type");
		        // Children are those reached through a Division or Company Department
		        // relationship. The from end is compared with the parent's name, not its physical
		        // id, and pageNumber is passed on unchanged.
		        BusinessObjectWithSelectList orgList = OrganizationServices.getOrganizationPage(ctx, "*",listOrgSelect , 
						 "to["+
						 DomainConstants.RELATIONSHIP_DIVISION+","+DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT+"].from == '"+parentName+"'",
						 pageNumber);                                      
		       
		        // A null page gives a 500 with no body, while an empty page still gives
		        // {"orgs":[]}.
		        if(orgList!= null){
					for (int i = 0; i < orgList.size(); i++) {
						JsonObjectBuilder tmpJsonOrg = Json.createObjectBuilder();
						BusinessObjectWithSelect bus = (BusinessObjectWithSelect) orgList.getElement(i);
						//Get organization attributes for building ui
						String pid = bus.getSelectData("physicalid");
						String compName = bus.getSelectData("name");
						String compType = bus.getSelectData("type");
						String compCity = bus.getSelectData("attribute[" + Organization.ATTRIBUTE_CITY + "].value");
						String compAddress = bus.getSelectData("attribute[" + Organization.ATTRIBUTE_ADDRESS + "].value");
						String compStateOrRegion = bus.getSelectData("attribute[" + Organization.ATTRIBUTE_STATE_REGION + "].value");
						String compCP = bus.getSelectData("attribute[" + Organization.ATTRIBUTE_POSTAL_CODE + "].value");
						String compCountry = bus.getSelectData("attribute[" + Organization.ATTRIBUTE_COUNTRY + "].value");
						String compDesc = bus.getSelectData("description");
						//Build ui
						tmpJsonOrg.add(JsonUtil.JSON_key_pid, pid);
						tmpJsonOrg.add(JsonUtil.JSON_key_name, compName);
						tmpJsonOrg.add(JsonUtil.JSON_key_type, compType);
						tmpJsonOrg.add(JsonUtil.JSON_key_city, compCity);
						tmpJsonOrg.add(JsonUtil.JSON_key_address, compAddress);
						tmpJsonOrg.add(JsonUtil.JSON_key_state_or_region, compStateOrRegion);
						tmpJsonOrg.add(JsonUtil.JSON_key_postalcode, compCP);
						tmpJsonOrg.add(JsonUtil.JSON_key_country, compCountry);
						tmpJsonOrg.add(JsonUtil.JSON_key_description, compDesc);
						tmpJsonOrg.add(JsonUtil.JSON_key_parent_name_attr, parentName);
						tmpJsonOrg.add(JsonUtil.JSON_key_parent_type, parentType);
						jsonArray.add(tmpJsonOrg);
					}
					jsonOut.add("orgs",jsonArray);
					res = Response.ok(jsonOut.build().toString()).build();
		        }else{
		        	res = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		        }
		        
	        } catch (Exception e) {				
	            
	            res = Response.
	                    status(Response.Status.INTERNAL_SERVER_ERROR).
	                    build();
	            
	            e.printStackTrace();
	            LOGGER.log(Level.SEVERE,e.getMessage());
	            
				try{
					if(ctx.isTransactionActive()) {	
						ctx.abort();
					}
				} catch (MatrixException e1){
					e1.printStackTrace();
				}
	        } finally {
				try {
					ctx.shutdown();
				} catch (MatrixException e) {
					e.printStackTrace();
				}
			}
			
	        return res;
		}
		
		
		// Lists the organizations that buildPotentialParentList accepts as parents for pid,
		// filtered by query. Neither parameter has a default, so a missing one reaches the helper
		// as null.
		@GET
		@Path("/parents")
		public Response getPotentialParents(@Context HttpServletRequest req,
				@QueryParam("pid") String orgPid,
                @QueryParam("query") String query) throws Exception {
			matrix.db.Context ctx = null;     
			ctx = auth(req);

			Response res;
			try {
				StringList listSelect = new StringList(3);
				listSelect.addElement("physicalid");
				listSelect.addElement("name");
				listSelect.addElement("type");

				Organization org = new Organization(orgPid);
				// Each entry is a map keyed by the select strings in listSelect, which is why the
				// lookups below use those exact keys.
				MapList potentialParents = OrganizationServices.buildPotentialParentList(ctx, org, query, listSelect);

	            JsonObjectBuilder jsonOut = Json.createObjectBuilder();
	            JsonArrayBuilder jsonArray = Json.createArrayBuilder();

	            for (int i = 0; i < potentialParents.size(); i++) {
	            	JsonObjectBuilder tmpJsonOrg = Json.createObjectBuilder();
	                // JsonObjectBuilder.add throws NullPointerException on a null value. An entry
	                // lacking any of the three keys therefore turns the whole request into a 500.
	                tmpJsonOrg.add("pid", (String)((Map<?, ?>) potentialParents.get(i)).get("physicalid"));
	                tmpJsonOrg.add("name", (String)((Map<?, ?>) potentialParents.get(i)).get("name"));
	                tmpJsonOrg.add("type", (String)((Map<?, ?>) potentialParents.get(i)).get("type"));
	                jsonArray.add(tmpJsonOrg);
	            }
	            
	            jsonOut.add("orgs",jsonArray);
				res = Response.ok(jsonOut.build().toString()).build();
				
	        } catch (Exception e) {				
	            
	            res = Response.
	                    status(Response.Status.INTERNAL_SERVER_ERROR).
	                    build();
	            e.printStackTrace();
                LOGGER.log(Level.SEVERE,e.getMessage());
	            
	        } finally {
				// The context is shut down on success and on failure alike.
				try{
					ctx.shutdown();
				} catch (MatrixException e){
					e.printStackTrace();
				}
			}
	        return res;
		}
}
