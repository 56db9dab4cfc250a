package com.lanvebex.i3dx.rest.service.pno.api;

import com.lanvebex.i3dx.pno.businessservices.PersonServices;
import com.lanvebex.i3dx.pno.businessservices.ServiceConstants;
import com.lanvebex.i3dx.rest.service.pno.util.JsonUtil;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.vplmposadminservices.NLSCatalog;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.StringUtil;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/*
 * PersonService is used to return the information about one or more persons.
 */

@Path("/person")
@Produces({ "application/ds-json", "application/json" })
public class PersonService extends RestService {
	
	private static final String ROLE_CATALOG = "myMenu";
		
	/*
	 * Builds the JSON description of the persons found.
	 * location: 0 = search by pattern, 1 = by login, 2 = by physical id, 3 = authenticated user
	 */
	
	private Response getPersonInformation(HttpServletRequest request, String user, List<String> selectable, int location, String where) throws Exception {
		
		Context context = null;
		JsonObjectBuilder persons = null;
		JsonObject person = null;
		
		if (location == 3) {
			context = getAuthenticatedContext(request, false);
		} else {
			context = getAuthenticatedContext(request, true);
		}
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		
		if(location == 3){	user = context.getUser();	}
		
		if (!PnOWebServiceUtility.isListSelectableCorrect(Arrays.asList("", "name", "pid", "firstname", "lastname", "email", "address", "phone", "company", "isactive", "collabspaces", "preferredcredentials", "fullAddress"), selectable))
		{
			context.shutdown();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
			
		try  {
			ContextUtil.pushContext(context);
			
			/* Given the user name, a business object is searched */
	    	StringList busSelects = new StringList();
	    	busSelects.addElement("physicalid") ;
            busSelects.addElement("name");
            
            if(selectable.contains("firstname") || selectable.contains("")) {busSelects.addElement(Person.SELECT_FIRST_NAME);}
            if(selectable.contains("lastname") || selectable.contains("")) {busSelects.addElement(Person.SELECT_LAST_NAME);}
            if(selectable.contains("email") || selectable.contains("")) {busSelects.addElement(Person.SELECT_EMAIL_ADDRESS);}
            if(selectable.contains("address") || selectable.contains("")) {busSelects.addElement(Person.SELECT_ADDRESS);}
            if(selectable.contains("fullAddress") || selectable.contains("")) {busSelects.addElement(Person.SELECT_ADDRESS);
	    		busSelects.addElement(Person.SELECT_POSTAL_CODE);
				busSelects.addElement(Person.SELECT_CITY);
            	busSelects.addElement(Person.SELECT_STATE_REGION);
				busSelects.addElement(Person.SELECT_COUNTRY);
            }
            if(selectable.contains("phone") || selectable.contains("")) {busSelects.addElement(Person.SELECT_WORK_PHONE_NUMBER);}
            if(selectable.contains("company") || selectable.contains("")) {busSelects.addElement(Person.SELECT_COMPANY_NAME);
            	busSelects.addElement(PersonServices.SELECT_COMPANY_EMPLOYMENT_PID);
            	busSelects.addElement(PersonServices.SELECT_COMPANY_EMPLOYMENT_TITLE);
            	busSelects.addElement(PersonServices.SELECT_GET_EMPLOYMENT_TYPE_PERSON);
            }
	    	if(selectable.contains("isactive") || selectable.contains("")) {
	    	busSelects.addElement("current");
	    	}
	    	if(selectable.contains("collabspaces")) {
	    		busSelects.addElement(PersonServices.SELECT_SC_PROJECT_NAME);
		    	busSelects.addElement(PersonServices.SELECT_SC_ORGANIZATION_NAME);
		    	busSelects.addElement(PersonServices.SELECT_SC_ORGANIZATION_TITLE);
		    	busSelects.addElement(PersonServices.SELECT_SC_ROLE_NAME);
		    	busSelects.addElement(PersonServices.SELECT_SC_PROJECT_TITLE);
		    	busSelects.addElement(PersonServices.SELECT_SC_PROJECT_PID);
		    	busSelects.addElement(PersonServices.SELECT_SC_ORGANIZATION_PID);
		    	busSelects.addElement(PersonServices.SELECT_SC_ROLE_PID);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_PROJECT_NAME);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_ORGANIZATION_NAME);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_ORGANIZATION_TITLE);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_ROLE_NAME);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_PROJECT_TITLE);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_PROJECT_PID);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_ORGANIZATION_PID);
		    	busSelects.addElement(ServiceConstants.SELECT_GASC_ROLE_PID);

	    	}

			MapList infos = Person.findObjects(context, DomainConstants.TYPE_PERSON,
					user, "*", "*", "eService Production", where, false, busSelects);
			if ((location == 1 && (infos.size() != 1 || ! ((String)((Map) infos.get(0)).get("name")).equals(user))) || (location == 2 && infos.size() != 1))
			{
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			NLSCatalog nlsCatalog = new NLSCatalog(ROLE_CATALOG, request.getLocale());
			
	    	/* We build the JSON response with all the role/project details */
	        for (int j = 0; j < infos.size(); j++) {        

	        	persons = Json.createObjectBuilder();        	
	        	persons.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String)((Map)(infos.get(j))).get("physicalid")));
		        persons.add(JsonUtil.JSON_key_name, JsonUtil.StringNull((String)((Map)(infos.get(j))).get("name")));
		        if(selectable.contains("firstname") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_firstname, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_FIRST_NAME)));}
		        if(selectable.contains("lastname") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_lastname, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_LAST_NAME)));}
		        if(selectable.contains("email") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_email, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_EMAIL_ADDRESS)));}
		        if(selectable.contains("address") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_address, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_ADDRESS)));}
		        if(selectable.contains("fullAddress") || selectable.contains("")) {JsonObjectBuilder fullAddressJSON = Json.createObjectBuilder();
		        	fullAddressJSON.add(JsonUtil.JSON_key_address, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_ADDRESS)));
		        	fullAddressJSON.add(JsonUtil.JSON_key_postalcode, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_POSTAL_CODE)));
		        	fullAddressJSON.add(JsonUtil.JSON_key_city, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_CITY)));
		        	fullAddressJSON.add(JsonUtil.JSON_key_state_or_region, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_STATE_REGION)));
		        	fullAddressJSON.add(JsonUtil.JSON_key_country, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_COUNTRY)));
		        	persons.add("fullAddress", fullAddressJSON);
		        }
		        if(selectable.contains("phone") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_phone_number, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_WORK_PHONE_NUMBER)));}
		        if(selectable.contains("company") || selectable.contains("")) {JsonObjectBuilder companyJSON = Json.createObjectBuilder();
		        	companyJSON.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(PersonServices.SELECT_COMPANY_EMPLOYMENT_PID)));
		        	String companyName = JsonUtil.StringNull((String)((Map)(infos.get(j))).get(Person.SELECT_COMPANY_NAME));
		        	companyJSON.add(JsonUtil.JSON_key_name, companyName);
		        	companyJSON.add(JsonUtil.JSON_key_title, companyName);
		        	String tempTitle = JsonUtil.StringNull((String)((Map)(infos.get(j))).get(PersonServices.SELECT_COMPANY_EMPLOYMENT_TITLE));
		        	if("null".equals(tempTitle) || "".equals(tempTitle)) {
		        	}else{
		        		companyJSON.add(JsonUtil.JSON_key_title, tempTitle);	
		        	}
		        	companyJSON.add(JsonUtil.JSON_key_employment_type, JsonUtil.StringNull((String)((Map)(infos.get(j))).get(PersonServices.SELECT_GET_EMPLOYMENT_TYPE_PERSON)));
		        	persons.add(JsonUtil.JSON_key_company, companyJSON);
		        }
		        if(selectable.contains("isactive") || selectable.contains("")) {persons.add(JsonUtil.JSON_key_is_active, ((String)((Map)(infos.get(j))).get("current"))
		        		.equals(Person.STATE_PERSON_ACTIVE));}
		        if (selectable.contains("collabspaces"))
		        {
		        	JsonArrayBuilder CollabSpacesArr = Json.createArrayBuilder();
		        	
		        		    /* For each indexes of the table, rolePos contains the index of the Role and ProjectPos contains the index of the collaboration space */

		        	String projects = (String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_NAME);
		        	String gascprojects = (String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_NAME);
		        	if ((null != projects && ! projects.equals("")) || (null != gascprojects && ! gascprojects.equals("")))
		        	{
		        		List<String> ProjectPos = new ArrayList<String>();
		        		List<String> ORGPos = new ArrayList<String>();
		        		if (null != projects && ! "".equals(projects)) {
		        			ProjectPos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_NAME)).split("\u0007")));}
			        	if (null != gascprojects && ! "".equals(gascprojects)) {
					        ProjectPos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_NAME)).split("\u0007"))));
			        	}
			        	
			        	List<String> orgNamePos = new ArrayList<>();
			        	ArrayList<String> gascOrgNamePos = new ArrayList<>();
			        	if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_NAME)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_NAME))) {
					        orgNamePos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_NAME)).split("\u0007")));}

				        List<String> orgTitlePos = new ArrayList<>(); 
					    if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_TITLE)) != null) {
				        orgTitlePos = StringUtil.splitString((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_TITLE), "\u0007");
					    if (orgTitlePos.size() == 0) {
					    	// no titles: fall back to the organization names
						    orgTitlePos.addAll(orgNamePos); 
						    }  
					    }
		        		
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_NAME)) != null) {
		        			gascOrgNamePos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_NAME)).split("\u0007")));
		        			orgNamePos.addAll(gascOrgNamePos);}
		        		
		        		
		        			if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_TITLE)) != null) {
		        				List<String> gasOrgTitlePos = StringUtil.splitString((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_TITLE), "\u0007");
		        				if (gasOrgTitlePos.size() == 0) {
		    		        		// no titles: fall back to the organization names
		        					gasOrgTitlePos.addAll(gascOrgNamePos); 
		        				}
		        				orgTitlePos.addAll(gasOrgTitlePos);
		        			}
				        
		        		List<String> rolePos = new ArrayList<>();
		        		if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_NAME)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_NAME))) {
		        			rolePos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_NAME)).split("\u0007")));}
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ROLE_NAME)) != null) {
		        			rolePos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ROLE_NAME)).split("\u0007"))));}

		        		List<String> ProjectPhysicalIdPos = new ArrayList<>();
		        		if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_PID)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_PID))) {
		        			ProjectPhysicalIdPos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_PID)).split("\u0007")));}
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_PID)) != null) {
		        			ProjectPhysicalIdPos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_PID)).split("\u0007"))));}
		        		List<String> ORGPhysicalIdPos = new ArrayList<>();
		        		if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_PID)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_PID))) {
		        			ORGPhysicalIdPos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ORGANIZATION_PID)).split("\u0007")));}
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_PID)) != null) {
		        			ORGPhysicalIdPos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ORGANIZATION_PID)).split("\u0007"))));}

		        		List<String> RolePhysicalIdPos = new ArrayList<>();
		        		if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_PID)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_PID))) {
		        			RolePhysicalIdPos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_ROLE_PID)).split("\u0007")));}
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ROLE_PID)) != null) {
		        			RolePhysicalIdPos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_ROLE_PID)).split("\u0007"))));}
		        		List<String> CollabSpacePhysicalIdPos = new ArrayList<>();
		        		
		        		List<String> CollabSpaceTitlePos = new ArrayList<>();
		        		if (((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_TITLE)) != null && !"".equals(((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_TITLE))) {
		        			CollabSpaceTitlePos = new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(PersonServices.SELECT_SC_PROJECT_TITLE)).split("\u0007",ProjectPos.size())));}
		        		if (((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_TITLE)) != null) {
		        			CollabSpaceTitlePos.addAll(new ArrayList<String>(Arrays.asList(((String)((Map)(infos.get(j))).get(ServiceConstants.SELECT_GASC_PROJECT_TITLE)).split("\u0007",ProjectPos.size()))));}


		        		HashMap<String, HashMap<String, List<String>>> Couple = new HashMap<>();

		        		for (int Pos=0; Pos<ProjectPos.size(); Pos++) {
		        			if(Couple.containsKey(ProjectPos.get(Pos))) {
		        				if(!((List<String>) Couple.get(ProjectPos.get(Pos)).get("Role")).contains(rolePos.get(Pos)) || !((List<String>) Couple.get(ProjectPos.get(Pos)).get("ORG")).contains(orgNamePos.get(Pos)) ||
		        						((List<String>) Couple.get(ProjectPos.get(Pos)).get("Role")).indexOf(rolePos.get(Pos)) != ((List<String>) Couple.get(ProjectPos.get(Pos)).get("ORG")).indexOf(orgNamePos.get(Pos))) {
		        					((List<String>) Couple.get(ProjectPos.get(Pos)).get("Role")).add(rolePos.get(Pos));
		        					((List<String>) Couple.get(ProjectPos.get(Pos)).get("ORG")).add(orgNamePos.get(Pos));
		        					((List<String>) Couple.get(ProjectPos.get(Pos)).get("RolePhyId")).add(RolePhysicalIdPos.get(Pos));
		        					((List<String>) Couple.get(ProjectPos.get(Pos)).get("ORGPhyId")).add(ORGPhysicalIdPos.get(Pos));
		        					if("".equals(orgTitlePos.get(Pos)) || null == orgTitlePos.get(Pos)) {
		        						((List<String>) Couple.get(ProjectPos.get(Pos)).get("OrgTitle")).add(orgNamePos.get(Pos));	
		        					}else {
		        						((List<String>) Couple.get(ProjectPos.get(Pos)).get("OrgTitle")).add(orgTitlePos.get(Pos));												
									}
		        				}
		        			}
		        			else {
		        				HashMap<String, List<String>> couple = new HashMap<>();
		        				List<String> orgArray = new ArrayList<>();
		        				List<String> roleArray = new ArrayList<>();
		        				List<String> roleIDArray = new ArrayList<>();
		        				List<String> orgIdArray = new ArrayList<>();
		        				List<String> CollabSPacePhysicalIdArray = new ArrayList<>();
		        				List<String> CollabSPaceTitleArray = new ArrayList<>();
		        				List<String> orgTitleArray = new ArrayList<>();
		        				orgArray.add(orgNamePos.get(Pos));
		        				orgIdArray.add(ORGPhysicalIdPos.get(Pos));
		        				roleArray.add(rolePos.get(Pos));
		        				roleIDArray.add(RolePhysicalIdPos.get(Pos));
		        				CollabSPaceTitleArray.add(CollabSpaceTitlePos.get(Pos));
		        				CollabSPacePhysicalIdArray.add(ProjectPhysicalIdPos.get(Pos));
		        				if("".equals(orgTitlePos.get(Pos)) || null == orgTitlePos.get(Pos)) {
		        					orgTitleArray.add(orgNamePos.get(Pos));
								}else {
									orgTitleArray.add(orgTitlePos.get(Pos));												
								}
		        				
		        				couple.put("Role", roleArray);
		        				couple.put("ORG",orgArray);
		        				couple.put("RolePhyId", roleIDArray);
		        				couple.put("ORGPhyId", orgIdArray);
		        				couple.put("CSPhyId", CollabSPacePhysicalIdArray);
		        				couple.put("CsTitle", CollabSPaceTitleArray);
		        				couple.put("OrgTitle", orgTitleArray);
		        				Couple.put(ProjectPos.get(Pos), couple);
		        			}
		        		}
		        		Iterator<Map.Entry<String, HashMap<String, List<String>>>> it = Couple.entrySet().iterator();
		        			while (it.hasNext()) {
		        			    Map.Entry<String, HashMap<String, List<String>>> pair = it.next();
		        			    JsonObjectBuilder projectJSON = Json.createObjectBuilder();
		        			    JsonArrayBuilder coupleJSON = Json.createArrayBuilder();
		        		        projectJSON.add(JsonUtil.JSON_key_pid, (String)((List<String>)(pair.getValue().get("CSPhyId"))).get(0));
		        		        projectJSON.add(JsonUtil.JSON_key_name, pair.getKey());
		        		        projectJSON.add(JsonUtil.JSON_key_title, (String)((List<String>)(pair.getValue().get("CsTitle"))).get(0));
		        		        
		        		        List<String> roles = ((List<String>)(pair.getValue().get("Role")));
		        		        for (int x = 0; x < roles.size(); x++) {
		        					JsonObjectBuilder couplesJSON = Json.createObjectBuilder();
		        					JsonObjectBuilder organizationJSON = Json.createObjectBuilder();
		        					JsonObjectBuilder roleJSON = Json.createObjectBuilder();	
		        					organizationJSON.add(JsonUtil.JSON_key_pid, (String)((List<String>)(pair.getValue().get("ORGPhyId"))).get(x));
		        					organizationJSON.add(JsonUtil.JSON_key_name, (String)((List<String>)(pair.getValue().get("ORG"))).get(x));
		        					organizationJSON.add(JsonUtil.JSON_key_title, (String)((List<String>)(pair.getValue().get("OrgTitle"))).get(x));
		        					couplesJSON.add(JsonUtil.JSON_key_organization, organizationJSON);
		        					String nls_translation = "";
		        					try {
		        						nls_translation = nlsCatalog.getMessage(roles.get(x));
		        						if (nls_translation.contains("UNKNOWN_KEY(" + ROLE_CATALOG + '.')) {
		        							throw new Exception("nls of " + roles.get(x) + " not found, so it will be replaced with the role name");
		        						}
		        					} catch (Exception e) {
		        						nls_translation = roles.get(x);
		        					}
		        					roleJSON.add(JsonUtil.JSON_key_pid, (String)((List<String>)(pair.getValue().get("RolePhyId"))).get(x));
		        					roleJSON.add(JsonUtil.JSON_key_name, roles.get(x));
		        					roleJSON.add(JsonUtil.JSON_key_nls, nls_translation);
		        					couplesJSON.add(JsonUtil.JSON_key_role, roleJSON);
		        					coupleJSON.add(couplesJSON);

		        			    }
		        			    projectJSON.add(JsonUtil.JSON_key_couples, coupleJSON);

		        			    CollabSpacesArr.add(projectJSON);
		        			}
		        	}
		        	persons.add(JsonUtil.JSON_key_collabspaces, CollabSpacesArr);
		        }
		        if(selectable.contains("preferredcredentials")) {
		        	JsonObjectBuilder preferredJSON = Json.createObjectBuilder();

		        	JsonObjectBuilder preferredCollabspaceJSON = Json.createObjectBuilder();
		        	JsonObjectBuilder preferredOrganizationJSON = Json.createObjectBuilder();
		        	JsonObjectBuilder preferredRoleJSON = Json.createObjectBuilder();		        	
		        	StringList preferredBusSelects = new StringList();
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_PROJECT_PID);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_PROJECT_NAME);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_PROJECT_TITLE);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_PID);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_NAME);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_TITLE);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_ROLE_PID);
		        	preferredBusSelects.addElement(PersonServices.SELECT_SC_PREFERRED_ROLE_NAME);
		        	MapList preferredInfos = SecurityContext.findObjects(context, ServiceConstants.TYPE_SECURITY_CONTEXT,
							SecurityContext.getPreferredSecurityContext(context, ((String)((Map)(infos.get(j))).get("name"))), "*", "*",
							"eService Production,vplm", null, false, preferredBusSelects);
		        	
		        	if (!preferredInfos.isEmpty()) {
		        		preferredCollabspaceJSON.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_PROJECT_PID)));
		        		preferredCollabspaceJSON.add(JsonUtil.JSON_key_name, JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_PROJECT_NAME)));
		        		preferredCollabspaceJSON.add(JsonUtil.JSON_key_title, JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_PROJECT_TITLE)));
		        		preferredJSON.add(JsonUtil.JSON_key_collabspace, preferredCollabspaceJSON);
		        		preferredOrganizationJSON.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_PID)));
		        		String tempName = JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_NAME));
		        		preferredOrganizationJSON.add(JsonUtil.JSON_key_name, tempName);
		        		preferredOrganizationJSON.add(JsonUtil.JSON_key_title, tempName);
		        		tempName = JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_ORGANIZATION_TITLE));
		        		if((! "null".equals(tempName)) && (! ("").equals(tempName)) ) {
		        			preferredOrganizationJSON.add(JsonUtil.JSON_key_title, tempName);
		        		}		        		
		        		preferredJSON.add(JsonUtil.JSON_key_organization, preferredOrganizationJSON);
		        		preferredRoleJSON.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_ROLE_PID)));
		        		String roleName = JsonUtil.StringNull((String)((Map)(preferredInfos.get(0))).get(PersonServices.SELECT_SC_PREFERRED_ROLE_NAME));
		        		preferredRoleJSON.add(JsonUtil.JSON_key_name, roleName);
		        		String nls_translation = "";
        					try {
        						nls_translation = nlsCatalog.getMessage(roleName);
        						if (nls_translation.contains("UNKNOWN_KEY(" + ROLE_CATALOG + '.')) {
        							throw new Exception("nls of " + roleName + " not found, so it will be replaced with the role name");
        						}
        					} catch (Exception e) {
        						nls_translation = roleName;
        					}
		        		preferredRoleJSON.add(JsonUtil.JSON_key_nls, nls_translation);
		        		preferredJSON.add(JsonUtil.JSON_key_role, preferredRoleJSON);
		        	}
		        	persons.add(JsonUtil.JSON_key_preferred_credentials, preferredJSON);
		        }
	        	
		        if (location == 0)
				{
					arrayBuilder.add(persons);
				} else
				{
					person = persons.build();
				}			
	        }
	        if (location == 0)
	        {
		    	builder.add(JsonUtil.JSON_key_persons, arrayBuilder);
				/* We build the JSON response */
				return Response.ok(builder.build().toString()).cacheControl(CacheControl.valueOf("no-cache")).build();
	        } else
	        {
	        	return Response.ok(person.toString()).cacheControl(CacheControl.valueOf("no-cache")).build();
	        }
		} finally
		{
			ContextUtil.popContext(context);
			context.shutdown();			
		}
    }
	
	/* 
     * Find all the information about persons given a pattern
     * @URL  : GET /person
     * @Input
     * 		  pattern : String that corresponds to a pattern used during the search
     *  	  current : if "true" (and no pattern), returns the authenticated user
     *        select : Allows filters
     * @Response : A list of person object
     */
    @GET
    public Response searchPerson(@jakarta.ws.rs.core.Context HttpServletRequest request, @DefaultValue("") @QueryParam("pattern") String pattern, @DefaultValue("") @QueryParam("current") String current, @DefaultValue("") @QueryParam("select") List<String> selectable) throws Exception
    {
    	boolean currentBool = false;
    	
    	if (current.equals("true"))
		{
    		currentBool = true;
		}
    	
    	if(!PnOWebServiceUtility.isAllowedPattern(pattern) && !currentBool || !current.isEmpty() && !pattern.isEmpty() || !currentBool && !current.isEmpty())
    	{
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	if (pattern.equals("") && currentBool)
    	{
    		return getPersonInformation(request, pattern, selectable, 3, null);
    	} else
    	{
    		return getPersonInformation(request, pattern, selectable, 0, null);
    	}
    }
    
    /* 
     * Find the information of a person given its name
     * @URL  : GET /person/{login/physical id}
     * @Input
     *  	  person : ID of the user given. It can be the login or the physical id of the person
     *  	  select : Allows filters 
     * @Response : Returns a person object that contains a person
     */
    @GET
    @Path("/{person}")
    public Response getPerson(@jakarta.ws.rs.core.Context HttpServletRequest request, @DefaultValue("") @PathParam("person") String person, @DefaultValue("") @QueryParam("select") List<String> selectable) throws Exception 
    {
    	String where = null;
    	int location = 1;

    	if(!PnOWebServiceUtility.isAllowedPattern(person)) {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	if(PnOWebServiceUtility.isPhysicalID(person)){
    		location = 2;
    		where = "physicalid ==" + PnOWebServiceUtility.SelectPhysicalID(person);
    		person = "*";
    	}
    	
        return getPersonInformation(request, person, selectable, location, where);
    }
}
