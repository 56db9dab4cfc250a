/*
 * Exposes person-administration REST endpoints under /admin/person. They create and update person
 * objects, list users, companies, licenses, organizations and security contexts, and add or remove
 * a person's security-context assignments. Every endpoint first calls the inherited auth(request)
 * to get a database context; if that throws, the exception is caught and the null context leads to
 * a 401 response. Writes run inside an update transaction opened with start(true) and then
 * committed or aborted, while the paged queries open a read transaction with start(false) and
 * abort it once results are copied. Results go back as JSON text in a 200 response, and several
 * endpoints print a caught MatrixException but still answer 200 with whatever JSON was built.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.pno.businessservices.PersonServices;
import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.calnera.apps.common.Company;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.SecurityContext;
import com.calnera.vplm.posmodel.license.LicenseInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Person web Service. 
 */
@Path("/admin/person")
public class PersonService extends AuthenticateService{

	
	/**
	 * Creates a user in the given company
	 */
	@POST
	@Path("/users")
	public Response createUser(@Context HttpServletRequest request, @DefaultValue("") @FormParam("userid") String userId, @DefaultValue("") @FormParam("pwd") String pwd,
								@DefaultValue("") @FormParam("ctx") String ctx, @DefaultValue("") @FormParam("tenant") String tenant,							
								@DefaultValue("") @FormParam("name") String name, @DefaultValue("") @FormParam("firstname") String firstname, @DefaultValue("") @FormParam("lastname") String lastname, 
								@DefaultValue("") @FormParam("email") String email, @DefaultValue("") @FormParam("address") String address, @DefaultValue("") @FormParam("phone") String phone, 
								@DefaultValue("") @FormParam("company") String company, @DefaultValue("") @FormParam("active") String active, @DefaultValue("") @FormParam("scs") String scs,
								@DefaultValue("") @FormParam("licenses") String licenses) throws Exception
	{
		// Stays null when auth throws, which routes the request to the 401 branch below.
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "Users: Error during second authentication", e);
		}
		// Logged at WARNING level on every call, including when authentication failed and the
		// context is null.
		Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "users: Context=" + context);
		Response response = null;
		
		if (context != null) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "users: Context user = [" + context.getUser() + "]");
			JsonObjectBuilder builder = Json.createObjectBuilder();
			try { 
				boolean oactive = false;
				String[] olicenses; 
				String[] ssc;
				
				// Only the exact string "1" activates the new person; any other value, including
				// the empty default, creates it inactive.
				if ("1".equals(active))
					oactive = true;
	
				olicenses = new String[1];
				ssc = new String[1];
		
				// Holds one SecurityContext per entry of ssc, in the same order, and is handed to
				// PersonServices.createPerson.
				ArrayList<SecurityContext> arrSC = new ArrayList<SecurityContext>();
		
				//convert security context to security context object
				for (int i=0; i<ssc.length; i++)
					arrSC.add( SecurityContext.getSecurityContext(context, ssc[i] ) );
						
				// Later calls made through this context, the company lookup and the person
				// creation, see this application and vault setting.
				context.setApplication("VPLM");
				context.setVault("vplm");
				StringList props = new StringList(1);
				props.addElement("id");
				MapList rOrg = Company.getCompanies(context, company, null, "");
									
				// The company form field is matched as a name, and the id of the first returned
				// row replaces it, so when several companies match, the one listed first wins;
				// when none match, reading row zero fails before any transaction has started.
				company = (String) ((Map) rOrg.get(0)).get("id");
									
				//Create a company object
				Company org = new Company(company);
									
				// Opens an update transaction so that a MatrixException from createPerson can be
				// rolled back by abort in the handler.
				context.start(true);
				// The person fields, licenses, security contexts, resolved company and active flag
				// all go to createPerson, which does the creation inside the open transaction.
				PersonServices.createPerson(context, name, firstname, lastname, email, address, phone, olicenses, arrSC, org, oactive);
									
				// SUCCESS is set only after commit returns, so the message reflects a committed
				// person.
				context.commit();
				builder.add("message", "SUCCESS");
											
			}catch(MatrixException e){
				Response.serverError().entity(e.toString()).build();
				e.printStackTrace();
				// The failure is reported only as ABORT inside the JSON body of a 200 response, so
				// clients must read message to detect it.
				builder.add("message", "ABORT");
				context.abort();
			}
			String result = builder.build().toString();
			// Only this endpoint adds the wildcard Access-Control-Allow-Origin header; the other
			// endpoints return plain 200 responses.
			response = Response.ok(result).header("Access-Control-Allow-Origin", "*").build();
		} 
		else 
			response = Response.status(Status.UNAUTHORIZED).build();

		Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "users: Response =[" + response + "]");
		
		return response;
	}

	/**
	 * Updates an existing person found by name. It overwrites seven person attributes, sets
	 * Employment Type on the person's Employee relationship and optionally connects a company, all
	 * in one update transaction. Unlike createUser, the company value is passed to the Company
	 * constructor as given, without first resolving a name to an id.
	 */
	@PUT
	@Path("/users")
	public Response updateUser(@Context HttpServletRequest request, @DefaultValue("") @FormParam("ctx") String ctx, @DefaultValue("") @FormParam("tenant") String tenant,							
								@DefaultValue("") @FormParam("name") String name, @DefaultValue("") @FormParam("address") String address,
								@DefaultValue("") @FormParam("phone") String phone, @DefaultValue("") @FormParam("postalcode") String postalcode,
								@DefaultValue("") @FormParam("city") String city, @DefaultValue("") @FormParam("state_region") String state_region,
								@DefaultValue("") @FormParam("country") String country, @DefaultValue("") @FormParam("company") String company,
								@DefaultValue("") @FormParam("active") String active, @DefaultValue("") @FormParam("employmenttype") String employmenttype) throws MatrixException
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			try {
				// Runs before start, so a MatrixException raised here reaches the handler with no
				// open transaction; that is why the handler checks isTransactionActive before
				// abort.
				Person person1 = Person.getPerson(context, name);
				context.start(true);
				// Every field is written, including empty defaults, so an omitted form field sets
				// that attribute to an empty string; active is stored as given in the status
				// attribute, without the "1" check that createUser applies.
				AttributeList attrs = new AttributeList(7);
				 
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_ADDRESS), address));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_WORK_PHONE_NUMBER), phone));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_POSTAL_CODE),	postalcode));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_CITY), city));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_STATE_REGION), state_region));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_COUNTRY), country));
				attrs.addElement(new Attribute(new AttributeType(Person.ATTRIBUTE_STATUS), active));
									
				// Builds the select to[RELATIONSHIP_EMPLOYEE].id, which reads the id of the
				// Employee relationship arriving at this person; the empty append adds nothing and
				// the trim calls leave the string unchanged.
				StringBuffer selEmployee = new StringBuffer("to[");  
				selEmployee.append("").append(DomainConstants.RELATIONSHIP_EMPLOYEE).append("].id"); 
				BusinessObjectWithSelect bos = person1.select(context, new StringList(selEmployee.toString().trim()));
				// The selected id is wrapped in a Relationship so that Employment Type is set on
				// the connection itself rather than on the person.
				Relationship employeeRel = new Relationship(bos.getSelectData(selEmployee.toString().trim()));
				AttributeList ais = new AttributeList(1);
				ais.addElement(new Attribute(new AttributeType("Employment Type"), employmenttype)); 
				employeeRel.setAttributes(context, ais);
									
				// Person attributes are written after the relationship attribute; both changes
				// share the transaction and are committed together.
				person1.setAttributeValues(context, attrs);
									
				// Only a non-empty company adds an Employee connection from that company to the
				// person; errors here are printed and swallowed, so the attribute changes above
				// still commit.
				if (!"".equals(company))
				{
					try {   
						Company comp = new Company(company);
						comp.addFromObject(context, new RelationshipType(Company.RELATIONSHIP_EMPLOYEE), person1.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
									
				context.commit();
				// The context is shut down after commit, and the error path shuts it down as well,
				// so it is not used again after this call.
				context.shutdown();
				builder.add("message", "SUCCESS");
			} catch(MatrixException e){
				Response.serverError().entity(e.toString()).build();
				e.printStackTrace();
				builder.add("message", "ABORT");
				
				// Cleanup has its own try so that a failure in abort or shutdown does not replace
				// the ABORT response.
				try {
					if (context.isTransactionActive())
						context.abort();
					
					context.shutdown();
								
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			String result = builder.build().toString();
			response = Response.ok(result).build();
		} else 
			response = Response.status(Status.UNAUTHORIZED).build();
		
		return response;
	}
	
	
	/**
	 * Web Service returning users
	 * 
	 * @param ctx String param Specifies the context
	 * @param tenant String param Specifies the tenant
	 * @return data Json of users
	 * @throws MatrixException
	 */
	@GET
	@Path("/users")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getUsers(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("ctx") String ctx, @DefaultValue("") @QueryParam("tenant") String tenant,
								@DefaultValue("") @QueryParam("pattern") String pattern, @DefaultValue("0") @QueryParam("pageNumber") int pageNumber,
								@DefaultValue("100") @QueryParam("pageSize") int pageSize) throws MatrixException
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
		
			// Holds only the name select and is passed as the last argument of getIterator.
			StringList objectSelects6 = new StringList(1);
			objectSelects6.addElement(DomainConstants.SELECT_NAME);
							
			// Reads the Employment Type attribute on the person's incoming Employee relationship,
			// the same value updateUser writes.
			StringBuilder employeeTypeSel = new StringBuilder();
			employeeTypeSel.append("to[").append(DomainConstants.RELATIONSHIP_EMPLOYEE).append("].attribute[").append("Employment Type").append("].value");
			// Selects the names of all security contexts linked from the person; this can give
			// several values, so it is read with getSelectDataList below.
			StringBuilder securityContextSel = new StringBuilder();
			securityContextSel.append("from[").append(PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT).append("].to.name");
			// Each result maps select strings to values, so the exact strings added here are
			// reused as lookup keys when the JSON objects are built.
			StringList objectSelects = new StringList(16);
			objectSelects.addElement(DomainConstants.SELECT_NAME);
			objectSelects.addElement("status");
			objectSelects.addElement(Person.SELECT_FIRST_NAME);
			objectSelects.addElement(Person.SELECT_LAST_NAME);
			objectSelects.addElement(Person.SELECT_EMAIL_ADDRESS);
			objectSelects.addElement(Person.SELECT_WORK_PHONE_NUMBER);
			objectSelects.addElement(Person.SELECT_ADDRESS);
			objectSelects.addElement(Person.SELECT_POSTAL_CODE);
			objectSelects.addElement(Person.SELECT_CITY);
			objectSelects.addElement(Person.SELECT_STATE_REGION);
			objectSelects.addElement(Person.SELECT_COUNTRY);
			objectSelects.addElement(Person.SELECT_COMPANY_NAME);
			objectSelects.addElement(employeeTypeSel.toString());
			objectSelects.addElement(securityContextSel.toString());
		
			JsonArrayBuilder strBuilder = Json.createArrayBuilder();
			JsonObjectBuilder builder = Json.createObjectBuilder();
		
			Query query = new Query();
			// The pattern is the name filter for Person objects; the other query fields keep their
			// defaults.
			query.setBusinessObjectName(pattern);
			query.setBusinessObjectType(DomainConstants.TYPE_PERSON);
			// The query runs in the frame context named i3DXPnOWebServicesPerson, started
			// read-only and aborted once results are copied, since nothing is written.
			matrix.db.Context authContext = context.getFrameContext("i3DXPnOWebServicesPerson");
			authContext.start(false);
			// pageSize is narrowed to short, so values above 32767 wrap; for example, 40000
			// becomes -25536.
			QueryIterator itr = query.getIterator(authContext, objectSelects, (short)pageSize, objectSelects6); 
		
			BusinessObjectWithSelectList queryResults = null;
		
			// Load the correct page
			for(int i=0; i < pageNumber; i++) {
				queryResults = itr.drainPage();
				itr.nextPage();
			}
			// The iterator is closed once the wanted page is drained; only the drained list is
			// read afterwards.
			itr.close();
		
			if (queryResults != null) {
				for (int i=0; i<queryResults.size(); i++) {
					JsonObjectBuilder builder2 = Json.createObjectBuilder();
			
					BusinessObjectWithSelect bos = queryResults.getElement(i);
					// JsonObjectBuilder.add rejects a null value with NullPointerException, so
					// each select must produce a value for the object to be built.
					builder2.add("name", bos.getSelectData("name"));
					builder2.add("state", bos.getSelectData("status"));
					builder2.add("firstname", bos.getSelectData(Person.SELECT_FIRST_NAME));
					builder2.add("lastname", bos.getSelectData(Person.SELECT_LAST_NAME));
					builder2.add("emailAddress", bos.getSelectData(Person.SELECT_EMAIL_ADDRESS));
					builder2.add("workPhoneNumber", bos.getSelectData(Person.SELECT_WORK_PHONE_NUMBER));
					builder2.add("address", bos.getSelectData(Person.SELECT_ADDRESS));
					builder2.add("postalCode", bos.getSelectData(Person.SELECT_POSTAL_CODE));
					builder2.add("city", bos.getSelectData(Person.SELECT_CITY));
					builder2.add("stateRegion", bos.getSelectData(Person.SELECT_STATE_REGION));
					builder2.add("country", bos.getSelectData(Person.SELECT_COUNTRY));
					builder2.add("company", bos.getSelectData(Person.SELECT_COMPANY_NAME));
					builder2.add("employmentType", bos.getSelectData(employeeTypeSel.toString()));
			
					// Each security context name becomes one array element; a null list gives an
					// empty array.
					StringList slSecurityContexts = bos.getSelectDataList(securityContextSel.toString());
					JsonArrayBuilder securityContexts = Json.createArrayBuilder();
			
					if (slSecurityContexts != null){
						for (int s=0; s<slSecurityContexts.size(); s++){
							securityContexts.add((String) slSecurityContexts.get(s));
						}
					}
					builder2.add("securityContexts", securityContexts);
					strBuilder.add(builder2);
				}
				// The persons key is added whenever a page was drained, giving an empty array if
				// that page held no objects.
				builder.add("persons", strBuilder);	
			}
			authContext.abort();
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();	
		}
				
		return response;
	}
	
	/**
	 * Web Service returning the details of a user
	 * 
	 * @param name String param Specifies the user name
	 * @return data Json of the user details
	 * @throws Exception
	 */
	@GET
	@Path("/details")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getUserDetails(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("name") String name) throws Exception
	{

		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
	
			try {
				StringBuilder employeeTypeSel = new StringBuilder();
				employeeTypeSel.append("to[").append(DomainConstants.RELATIONSHIP_EMPLOYEE).append("].attribute[").append("Employment Type").append("].value");
				StringList objectSelects = new StringList(14);
				objectSelects.addElement(DomainConstants.SELECT_NAME);
				objectSelects.addElement("status");
				objectSelects.addElement(Person.SELECT_FIRST_NAME);
				objectSelects.addElement(Person.SELECT_LAST_NAME);
				objectSelects.addElement(Person.SELECT_EMAIL_ADDRESS);
				objectSelects.addElement(Person.SELECT_WORK_PHONE_NUMBER);
				objectSelects.addElement(Person.SELECT_ADDRESS);
				objectSelects.addElement(Person.SELECT_POSTAL_CODE);
				objectSelects.addElement(Person.SELECT_CITY);
				objectSelects.addElement(Person.SELECT_STATE_REGION);
				objectSelects.addElement(Person.SELECT_COUNTRY);
				objectSelects.addElement(Person.SELECT_COMPANY_NAME);
				objectSelects.addElement(employeeTypeSel.toString());
									
				// Searches Person objects whose name matches name, with wildcard revision, owner
				// and vault and no where clause.
				MapList rPerson = Person.findObjects(context, DomainConstants.TYPE_PERSON, name, "*", "*", "*", null, false, objectSelects);

				// Details are filled only when exactly one person matches; no match, or a pattern
				// matching several persons, returns an empty JSON object.
				if (rPerson.size() == 1) {
					builder.add("name", (String) ((Map) rPerson.get(0)).get(DomainConstants.SELECT_NAME));
					builder.add("state", (String) ((Map) rPerson.get(0)).get("status"));
					builder.add("firstname", (String) ((Map) rPerson.get(0)).get(Person.SELECT_FIRST_NAME));
					builder.add("lastname", (String) ((Map) rPerson.get(0)).get(Person.SELECT_LAST_NAME));
					builder.add("emailAddress", (String) ((Map) rPerson.get(0)).get(Person.SELECT_EMAIL_ADDRESS));
					builder.add("workPhoneNumber", (String) ((Map) rPerson.get(0)).get(Person.SELECT_WORK_PHONE_NUMBER));
					builder.add("address", (String) ((Map) rPerson.get(0)).get(Person.SELECT_ADDRESS));
					builder.add("postalCode", (String) ((Map) rPerson.get(0)).get(Person.SELECT_POSTAL_CODE));
					builder.add("city", (String) ((Map) rPerson.get(0)).get(Person.SELECT_CITY));
					builder.add("stateRegion", (String) ((Map) rPerson.get(0)).get(Person.SELECT_STATE_REGION));
					builder.add("country", (String) ((Map) rPerson.get(0)).get(Person.SELECT_COUNTRY));
					builder.add("company", (String) ((Map) rPerson.get(0)).get(Person.SELECT_COMPANY_NAME));
					builder.add("employmentType", (String) ((Map) rPerson.get(0)).get(employeeTypeSel.toString()));
									
					StringList selectables = new StringList(1);
					selectables.addElement(DomainConstants.SELECT_NAME);
									
					// Security contexts come from a second lookup on the person found by the
					// matched name, not from the select list above; only their names are selected.
					Person person = Person.getPerson(context, (String) ((Map) rPerson.get(0)).get(DomainConstants.SELECT_NAME));
					MapList securityContexts = SecurityContext.getSecurityContexts(context, person, "*", selectables, "");
					JsonArrayBuilder securityContextsList = Json.createArrayBuilder();
									
					for (int i=0; i<securityContexts.size(); i++)
						securityContextsList.add((String) ((Map) securityContexts.get(i)).get(DomainConstants.SELECT_NAME));
					
					builder.add("securityContexts", securityContextsList);
								
				}
			} catch( MatrixException e ) {
				// The response is still 200 and holds whatever fields were added before the
				// failure.
				e.printStackTrace();
			}
	
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
									
		return response;
	}
	
	/**
	 * Web Service returning security contexts
	 * 
	 * @param ctx String param Specifies the context
	 * @param tenant String param Specifies the tenant
	 * @param pattern String param Specifies the name pattern
	 * @return data Json of security contexts and their descriptions
	 * @throws Exception
	 */
	@GET
	@Path("/securitycontexts")
	@Produces({MediaType.APPLICATION_XML, "application/ds-json", "application/json"})
	public Response getSecurityContexts(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("ctx") String ctx, @DefaultValue("") @QueryParam("tenant") String tenant,
										@DefaultValue("") @QueryParam("pattern") String pattern) throws Exception
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
				
			try {		
				StringList selectables = new StringList(1);
				selectables.addElement(DomainConstants.SELECT_NAME);
				JsonArrayBuilder strBuilder = Json.createArrayBuilder();
				JsonArrayBuilder strDesc = Json.createArrayBuilder();
					 
				// Matches security contexts by name pattern and selects only their names.
				MapList securityContexts = SecurityContext.getSecurityContexts(context, pattern, selectables, "");
				
				for (int i=0; i<securityContexts.size(); i++) {
					String securityContext = (String) ((Map) securityContexts.get(i)).get(DomainConstants.SELECT_NAME);
					// Each match is loaded again by name to read its description, so there is one
					// extra lookup per row.
					SecurityContext sc = SecurityContext.getSecurityContext(context, securityContext);
								  
					String desc = sc.getDescription();
					// SC joins name and description with @DESC@; for example, name R.O.P with
					// description Text gives R.O.P@DESC@Text. desc holds the same descriptions at
					// the same indexes.
					strBuilder.add(securityContext + "@DESC@" + desc);
					strDesc.add(desc);
				}
				
				builder.add("SC", strBuilder);
				builder.add("desc", strDesc);
			} catch( MatrixException e ) {
				e.printStackTrace();
			}
			
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		
		return response;
	}
	
	
	/**
	 * Returns the host company's name as {"hostcompany": name}; any exception is printed and the
	 * response is an empty object with status 200.
	 */
	@GET
	@Path("/hostcompany")
	public Response getHostCompany(@Context HttpServletRequest request)
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			
			try {
				// The value from getHostCompany goes straight to the Company constructor, and the
				// name is then read through the context.
				Company org = new Company(Company.getHostCompany(context));
				String orgName = org.getName(context);
				builder.add("hostcompany", orgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		
		return response;
	}
	
	/**
	 * Web Service returning companies
	 * 
	 * @param ctx String param Specifies the context
	 * @param tenant String param Specifies the tenant
	 * @param pattern String param Specifies the name pattern
	 * @return data Json of companies
	 * @throws Exception
	 */
	@GET
	@Path("/companies")
	public Response getCompanies(@Context HttpServletRequest request,  @DefaultValue("") @QueryParam("ctx") String ctx,  @DefaultValue("") @QueryParam("tenant") String tenant, 
									@DefaultValue("") @QueryParam("pattern") String pattern) throws Exception
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder strBuilder = Json.createArrayBuilder();
			try {
					
				StringList selectables = new StringList(1);
				selectables.addElement(DomainConstants.SELECT_NAME);
					 
				// Only names are selected, and the array keeps the order getCompanies returns; a
				// MatrixException leaves the companies key out.
				MapList companies = Company.getCompanies(context, pattern, selectables, "");

				for (int i=0; i<companies.size(); i++)
					strBuilder.add((String) ((Map) companies.get(i)).get(DomainConstants.SELECT_NAME));

				builder.add("companies", strBuilder);
			} catch( MatrixException e ) {
				e.printStackTrace();
			}
	
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		
		return response;
	}
	
    /**
	 * Web Service returning available licenses
	 *
	 * @param userid String param Specifies the user ID
	 * @param pwd  String param Specifies the password
	 * @param ctx String param Specifies the context
	 * @param tenant String param Specifies the tenant
	 * @param pattern String param Specifies the text the license title must contain
	 * @return data Json of available licenses
	 * @throws Exception
	 */
	@GET
	@Path("/licenses")
	public Response getLicenses(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("userid") String userId, @DefaultValue("") @QueryParam("pwd") String pwd, 
									@DefaultValue("") @QueryParam("ctx") String ctx, @DefaultValue("") @QueryParam("tenant") String tenant,
									@DefaultValue("") @QueryParam("pattern") String pattern) throws Exception
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder strBuilder = Json.createArrayBuilder();
			// values() is a view backed by the map, so col, taken while the map is still empty,
			// sees every license that getDeclaredLicenses adds, in ascending key order.
			TreeMap<String, LicenseInfo> m = new TreeMap<String, LicenseInfo>();
			Collection<LicenseInfo> col = m.values();
			LicenseInfo.getDeclaredLicenses(context, m, null);
			// Refreshes license status in the same map before the availability filter below reads
			// it.
			LicenseInfo.updateLicensesStatus(context, m);

			// The empty default pattern matches every title because contains("") is true; each hit
			// is written as title@SP@name. Nothing here catches exceptions, so they leave the
			// method.
			for (LicenseInfo li : col) 
				if (li.isAvailable() && li.getTitle().contains(pattern))
					strBuilder.add(li.getTitle() + "@SP@" + li.getName());
				
			builder.add("licsAvail", strBuilder);

			response = Response.ok(builder.build().toString()).build();

		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		
		return response;
	}

	/**
	 * Lists organizations whose Member relationship points to the given person, as name and type
	 * pairs under orgs, one fixed page of 100 at a time.
	 */
	@GET
	@Path("/member_organizations")
	public Response getMemberOrganizations(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("member") String member,
											@DefaultValue("0") @QueryParam("pageNumber") int pageNumber) throws Exception
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder orgs = Json.createArrayBuilder();
			// The same two-item list serves as the object selects and as the last getIterator
			// argument.
			StringList objectSelect = new StringList(2);
			objectSelect.addElement(DomainConstants.SELECT_NAME);
			objectSelect.addElement(DomainConstants.SELECT_TYPE);
			Query query = new Query();
		    query.setVaultPattern("*");
			String memberId = "";
			try {
				// If resolving the person fails or gives a null id, memberId stays empty and the
				// query still runs with '' in the where clause.
				String personId = Person.getPerson(context, member).getId();
				if (personId != null)
					memberId = personId;
			} catch (Exception e) {
				memberId = "";
			}
			// Compares the id reached through the Member relationship with the person's id; the id
			// is quoted, so it is compared as a string.
			query.setWhereExpression("from[" + DomainConstants.RELATIONSHIP_MEMBER + "].to.id == '" + memberId + "'");					
			query.setBusinessObjectType(DomainConstants.TYPE_ORGANIZATION);
			// Read transaction for the iterator; it is aborted once the page is copied.
			context.start(false);
			QueryIterator itr = query.getIterator(context, objectSelect, (short)100, objectSelect); 
			BusinessObjectWithSelectList queryResults = null;

			// Same paging as getUsers, counted from one with a fixed page size of 100: pageNumber
			// 3 keeps organizations 201–300, and the default 0 leaves orgs out of the response.
			for(int i=0; i < pageNumber; i++) {
				queryResults = itr.drainPage();
				itr.nextPage();
			}
			itr.close();
			
			if (queryResults != null) {
				for (int i=0; i<queryResults.size(); i++) {
					BusinessObjectWithSelect bos = queryResults.getElement(i);
					String name = bos.getSelectData(DomainConstants.SELECT_NAME);
					String type = bos.getSelectData(DomainConstants.SELECT_TYPE);
					JsonObjectBuilder strBuilder1 = Json.createObjectBuilder();
					
					strBuilder1.add("name", name);
					strBuilder1.add("type", type);
					orgs.add(strBuilder1);
				}				
				builder.add("orgs", orgs);
			}
			
			context.abort();
		
			response = Response.ok(builder.build().toString()).build();

		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		
		return response;
	}
	
	/**
	 * Lists the person's security contexts as project, organization and role triples under
	 * collaborativesspaces.
	 */
	@GET
	@Path("/collaborativesspaces")
	public Response getCollaborativesSpaces(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("person") String person, @DefaultValue("1") @QueryParam("pageNumber") int pageNumber,
			@DefaultValue("100") @QueryParam("pageSize") int pageSize) throws Exception
	{
		matrix.db.Context context = null;	

		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder collabs = Json.createArrayBuilder();
			StringList properties = new StringList(3);
			// Each select follows Assigned Security Context to the context object, then one of its
			// role, organization or project relationships to the target's name; the three strings
			// are also the keys used to read each row.
			StringBuilder roleUniqueNameSel = new StringBuilder();
			roleUniqueNameSel.append("from[").append(PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT).append("].to.").append("from[");
			roleUniqueNameSel.append(PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE).append("].").append("to.").append(DomainConstants.SELECT_NAME);		
			StringBuilder orgUniqueNameSel = new StringBuilder();
			orgUniqueNameSel.append("from[").append(PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT).append("].to.").append("from[");
			orgUniqueNameSel.append(PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION).append("].").append("to.").append(DomainConstants.SELECT_NAME);		
			StringBuilder projectUniqueNameSel = new StringBuilder();
			projectUniqueNameSel.append("from[").append(PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT).append("].to.").append("from[");
			projectUniqueNameSel.append(PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT).append("].").append("to.");
			projectUniqueNameSel.append(DomainConstants.SELECT_NAME);
			properties.addElement(roleUniqueNameSel.toString());
			properties.addElement(orgUniqueNameSel.toString());
			properties.addElement(projectUniqueNameSel.toString());	
			// The person name is resolved inline, and nothing in this method catches a failure
			// there, so it propagates to the caller.
			MapList securityContexts =  SecurityContext.getSecurityContexts(context, Person.getPerson(context, person), "*", properties, "");

			for (int i=0; i<securityContexts.size(); i++) {
				JsonObjectBuilder builder2 = Json.createObjectBuilder();
				String role = (String) ((Map) securityContexts.get(i)).get(roleUniqueNameSel.toString());
				String organization = (String) ((Map) securityContexts.get(i)).get(orgUniqueNameSel.toString());
				String project = (String) ((Map) securityContexts.get(i)).get(projectUniqueNameSel.toString());
				
				builder2.add("project", project);
				builder2.add("organization", organization);
				builder2.add("role", role);			
				collabs.add(builder2);
				}
			
			// The array is added even when the person has no security contexts, which gives an
			// empty list.
			builder.add("collaborativesspaces", collabs);
		
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
	
		return response;
	}
	
	/**
	 * Web Service removing a person from a collaboration space
	 * 
	 * @param person String param Specifies the person
	 * @param org String param Specifies the organization
	 * @param project String param Specifies the project
	 * @param role String param Specifies the role
	 * @return data Json of the collaboration space
	 * @throws Exception
	 */
	@DELETE
	@Path("/collaborativesspaces")
	public Response deleteCollaborativeSpace(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("person") String person,@DefaultValue("") @QueryParam("organization")  String org,
												@DefaultValue("") @QueryParam("project") String project, @DefaultValue("") @QueryParam("role") String role) throws Exception
	{
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder strBuilder = Json.createObjectBuilder();
			JsonObjectBuilder strBuilder2 = Json.createObjectBuilder();
			JsonArrayBuilder strBuilder3 = Json.createArrayBuilder();

			// The response echoes the requested organization, project and role and is built before
			// the removal, so it is the same whether or not the context existed or the removal
			// succeeded.
			strBuilder.add("organization", org);
			strBuilder.add("project", project);
			strBuilder.add("role", role);			
			strBuilder3.add(strBuilder);			
			strBuilder2.add("collaborativesspaces", strBuilder3);
		
			try 
			{
				SecurityContext sc = new SecurityContext();
										
				// The security context name is role.org.project; for example, role Reader,
				// organization OrgA and project ProjB give Reader.OrgA.ProjB. When no such context
				// exists, nothing changes.
				if (SecurityContext.doesSecurityContextExists(context, role + "." + org + "." + project)) 
				{
					sc = SecurityContext.getSecurityContext(context, role + "." + org + "." + project);
											
					StringList members = new StringList(1);
					members.addElement(person);
											
					// Removes only the given person from that context; the context itself is kept.
					sc.unassignPersons(context, members);
				}
			} catch(MatrixException e) {
				Response.status(Status.UNAUTHORIZED).build();
				e.printStackTrace();
			}
				
			response = Response.ok(strBuilder2.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}

		return response;
	}
	
	
	/**
	 * Web Service adding a person to a collaboration space, creating the space if needed
	 * 
	 * @param role String param Specifies the role
	 * @param org String param Specifies the organization
	 * @param project String param Specifies the project
	 * @param person String param Specifies the person
	 * @return data Json of the collaboration space
	 * @throws Exception
	 */
	@POST
	@Path("/collaborativesspaces")
	public Response addCollaborativeSpace(@Context HttpServletRequest request, @DefaultValue("") @FormParam("role") String role,
											@DefaultValue("") @FormParam("organization") String org, @DefaultValue("") @FormParam("project") String project, 
											@DefaultValue("") @FormParam("person") String person) throws Exception
	{	
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(PersonService.class.getName()).log(Level.WARNING, "PersonService: Error during second authentication", e);
		}		
		Response response = null;
		
		if (context != null) {
			JsonObjectBuilder strBuilder = Json.createObjectBuilder();
			JsonObjectBuilder strBuilder2 = Json.createObjectBuilder();
			JsonArrayBuilder strBuilder3 = Json.createArrayBuilder();
							
			try {
				SecurityContext sc = new SecurityContext();
								
				//Check if the SecurityContext already exists
				if (!SecurityContext.doesSecurityContextExists(context, role + "." + org + "." + project)) {	//Create a SecurityContext
					// A missing context is created from the three parts, with the description
					// Security Context, in the vault named by the vault_eServiceProduction schema
					// property; an existing one is reused, so repeated calls do not create
					// duplicates.
					sc.create(context, role, org, 
							project, "Security Context", 
							PropertyUtil.getSchemaProperty( "vault_eServiceProduction" ), null);
				} else { //Use the existing SecurityContext
					sc = SecurityContext.getSecurityContext(context, role + "." + org + "." + project);
				}
								
				// The JSON echo is built only after the assignment succeeds.
				StringList members = new StringList(1);
				members.addElement(person);
								
				//Assign the person to the security context
				sc.assignPersons(context, members);
								
				strBuilder.add("organization", org);
				strBuilder.add("project", project);
				strBuilder.add("role", role);			
				strBuilder3.add(strBuilder);			
				strBuilder2.add("collaborativesspaces", strBuilder3);
								
			} catch (MatrixException e) {
				e.printStackTrace();
				// A MatrixException from the lookup, creation or assignment ends the call with 401
				// and no body, whereas deleteCollaborativeSpace still answers 200.
				return Response.status(Status.UNAUTHORIZED).build();
			}
			
			response = Response.ok(strBuilder2.build().toString()).build();
		} else {
			response = Response.status(Status.UNAUTHORIZED).build();
		}
		return response;
	}
}
