package com.lanvebex.i3dx.rest.service.pno.api;

import com.lanvebex.i3dx.pno.businessservices.OrganizationServices;
import com.lanvebex.i3dx.rest.service.pno.util.JsonUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.common.Organization;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.StringUtil;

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
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

@Path("/organization")
@Produces({ "application/ds-json", "application/json" })
public class OrganizationService extends RestService {

	/*
	 * searchMode: 0 returns every match in an array, 1 expects exactly one match
	 * by name, 2 expects exactly one match for the given filter.
	 */
	private Response getOrganizationInformation(HttpServletRequest request, String pattern, List<String> select, String type, int searchMode,
			String expressionFilter) throws Exception {

		Context context = getAuthenticatedContext(request, true);

		JsonObject organizationitem = null;
		JsonObjectBuilder jsonToReturn = Json.createObjectBuilder();
		JsonArrayBuilder organizationsArray = Json.createArrayBuilder();

		if (PnOWebServiceUtility.isListSelectableCorrect(Arrays.asList(new String[] { "", "name", "pid", "title", "parent", "children", "address",
				"city", "state", "zipcode", "country", "employees" }), select) == false) {
			context.shutdown();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		StringList busSelects = new StringList();

		String folderNameSelect = "";
		String folderPidSelect = "";
		String folderTypeSelect = "";
		String folderTitleSelect = "";

		String folderType = "";

		if (type.equals("company")) {
			folderNameSelect = OrganizationServices.SELECT_PARENT_COMPANY;
			folderPidSelect = OrganizationServices.SELECT_PARENT_COMPANY_PID;
			folderTypeSelect = OrganizationServices.SELECT_PARENT_COMPANY_TYPE;
			folderTitleSelect = OrganizationServices.SELECT_PARENT_COMPANY_TITLE;

			folderType = DomainConstants.TYPE_COMPANY;
		} else if (type.equals("businessunit")) {
			folderNameSelect = OrganizationServices.SELECT_PARENT_BUSINESSUNIT;
			folderPidSelect = OrganizationServices.SELECT_PARENT_BUSINESSUNIT_PID;
			folderTypeSelect = OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TYPE;
			folderTitleSelect = OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TITLE;

			folderType = DomainConstants.TYPE_BUSINESS_UNIT;

		} else if (type.equals("department")) {
			folderNameSelect = OrganizationServices.SELECT_PARENT_DEPARTMENT;
			folderPidSelect = OrganizationServices.SELECT_PARENT_DEPARTMENT_PID;
			folderTypeSelect = OrganizationServices.SELECT_PARENT_DEPARTMENT_TYPE;
			folderTitleSelect = OrganizationServices.SELECT_PARENT_DEPARTMENT_TITLE;

			folderType = DomainConstants.TYPE_DEPARTMENT;
		} else if (type.equals("")) {
			busSelects.addElement(OrganizationServices.SELECT_PARENT_COMPANY);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_BUSINESSUNIT);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_DEPARTMENT);

			folderType = DomainConstants.TYPE_COMPANY + "," + DomainConstants.TYPE_BUSINESS_UNIT + "," + DomainConstants.TYPE_DEPARTMENT + "";

			busSelects.addElement(OrganizationServices.SELECT_PARENT_COMPANY_PID);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_PID);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_DEPARTMENT_PID);

			busSelects.addElement(OrganizationServices.SELECT_PARENT_COMPANY_TYPE);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TYPE);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_DEPARTMENT_TYPE);

			busSelects.addElement(OrganizationServices.SELECT_PARENT_COMPANY_TITLE);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TITLE);
			busSelects.addElement(OrganizationServices.SELECT_PARENT_DEPARTMENT_TITLE);
		} else {
			context.shutdown();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (type.equals("") == false) {

			busSelects.addElement(folderNameSelect);
			busSelects.addElement(folderPidSelect);
			busSelects.addElement(folderTypeSelect);
			busSelects.addElement(folderTitleSelect);
		}

		busSelects.addElement("name");

		if (type.equals("")) {
			busSelects.addElement("type");
		}

		if (select.contains("title") || select.contains("")) {
			busSelects.addElement(OrganizationServices.SELECT_TITLE);
		}

		busSelects.addElement("physicalid");

		if (select.contains("children")) {
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_COMPANY);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_DEPARTMENT);

			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_COMPANY_PID);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_PID);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_PID);

			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_COMPANY_TYPE);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_TYPE);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_TYPE);

			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_COMPANY_TITLE);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_TITLE);
			busSelects.addElement(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_TITLE);
		}

		if (select.contains("address") || select.contains("")) {
			busSelects.addElement(Organization.SELECT_ADDRESS);
		}
		if (select.contains("city") || select.contains("")) {
			busSelects.addElement(Organization.SELECT_CITY);
		}
		if (select.contains("state") || select.contains("")) {
			busSelects.addElement(Organization.SELECT_STATE_REGION);
		}
		if (select.contains("zipcode") || select.contains("")) {
			busSelects.addElement(Organization.SELECT_POSTAL_CODE);
		}
		if (select.contains("country") || select.contains("")) {
			busSelects.addElement(Organization.SELECT_COUNTRY);
		}
		if (select.contains("employees")) {
			busSelects.addElement(OrganizationServices.SELECT_EMPLOYEE_NAME);
			busSelects.addElement(OrganizationServices.SELECT_EMPLOYEE_NAME_PID);
			busSelects.addElement(OrganizationServices.SELECT_EMPLOYMENT_TYPE_ORGANIZATION);
		}

		MapList orgMapList = Organization.findObjects(context, folderType, pattern, "*", "*", "*", expressionFilter, true, busSelects);

		if (searchMode == 1 && (orgMapList.size() != 1 || ((String) ((Map<?, ?>) orgMapList.get(0)).get("name")).equals(pattern) == false)
				|| (searchMode == 2 && orgMapList.size() != 1)) {
			context.shutdown();
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		for (int i = 0; i < orgMapList.size(); i++) {
			JsonObjectBuilder organizationObj = Json.createObjectBuilder();

			organizationObj.add(JsonUtil.JSON_key_pid, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get("physicalid")));

			String name = JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get("name"));

			organizationObj.add(JsonUtil.JSON_key_name, name);
			organizationObj.add(JsonUtil.JSON_key_type, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get("type")));

			if (select.contains("title") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_title, name);

				String title = JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_TITLE));
				if ("null".equals(title) == false && "".equals(title) == false) {
					organizationObj.add(JsonUtil.JSON_key_title, title);
				}
			}

			if (select.contains("parent") || select.contains("")) {
				JsonObjectBuilder parentName = Json.createObjectBuilder();
				if (type.equals("") == false && PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(folderPidSelect)) == false
						&& PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(folderNameSelect))) {
					parentName.add(JsonUtil.JSON_key_pid, (String) ((Map<?, ?>) orgMapList.get(i)).get(folderPidSelect));
					String parentNameS = (String) ((Map<?, ?>) orgMapList.get(i)).get(folderNameSelect);
					parentName.add(JsonUtil.JSON_key_name, parentNameS);
					parentName.add(JsonUtil.JSON_key_title, parentNameS);

					String title = (String) ((Map<?, ?>) orgMapList.get(i)).get(folderTitleSelect);
					if ("".equals(title) == false && null != title) {
						parentName.add(JsonUtil.JSON_key_title, title);
					}

					organizationObj.add(JsonUtil.JSON_key_parent_name, parentName);
				} else {
					if (PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_COMPANY)) == false) {
						parentName.add(JsonUtil.JSON_key_type, (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_COMPANY_TYPE));
						parentName.add(JsonUtil.JSON_key_pid, (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_COMPANY_PID));
						String parentNameS = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_COMPANY);
						parentName.add(JsonUtil.JSON_key_name, parentNameS);
						parentName.add(JsonUtil.JSON_key_title, parentNameS);

						String title = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_COMPANY_TITLE);
						if ("".equals(title) == false && null != title) {
							parentName.add(JsonUtil.JSON_key_title, title);
						}

						organizationObj.add(JsonUtil.JSON_key_parent_name, parentName);
					} else if (PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_BUSINESSUNIT)) == false) {
						parentName.add(JsonUtil.JSON_key_type, (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TYPE));
						parentName.add(JsonUtil.JSON_key_pid,
								(String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_PID));
						String parentNameS = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_BUSINESSUNIT);
						parentName.add(JsonUtil.JSON_key_name, parentNameS);
						parentName.add(JsonUtil.JSON_key_title, parentNameS);

						String title = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_BUSINESSUNIT_TITLE);
						if ("".equals(title) == false && null != title) {
							parentName.add(JsonUtil.JSON_key_title, title);
						}

						organizationObj.add(JsonUtil.JSON_key_parent_name, parentName);
					} else if (PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_DEPARTMENT)) == false) {
						parentName.add(JsonUtil.JSON_key_type, (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_DEPARTMENT_TYPE));
						parentName.add(JsonUtil.JSON_key_pid,
								(String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_DEPARTMENT_PID));
						String parentNameS = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_DEPARTMENT);
						parentName.add(JsonUtil.JSON_key_name, parentNameS);
						parentName.add(JsonUtil.JSON_key_title, parentNameS);

						String title = (String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_PARENT_DEPARTMENT_TITLE);
						if ("".equals(title) == false && null != title) {
							parentName.add(JsonUtil.JSON_key_title, title);
						}

						organizationObj.add(JsonUtil.JSON_key_parent_name, parentName);
					} else {
						organizationObj.add(JsonUtil.JSON_key_parent_name, parentName);
					}
				}

			}

			if (select.contains("children")) {
				JsonArrayBuilder childrenName = Json.createArrayBuilder();

				if (PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_COMPANY)) == false) {
					List<String> lstChildrens = new ArrayList<>(
							Arrays.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_COMPANY)).split("\u0007")));
					List<String> lstChildrenPid = new ArrayList<>(Arrays
							.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_COMPANY_PID)).split("\u0007")));
					List<String> lstChildrenType = new ArrayList<>(Arrays
							.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_COMPANY_TYPE)).split("\u0007")));
					List<String> lstChildrenTitle = StringUtil
							.splitString((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_COMPANY_TITLE), "\u0007");
					if (lstChildrenTitle.size() == 0) {
						lstChildrenTitle.addAll(lstChildrens);
					}

					for (int j = 0; j < lstChildrens.size(); j++) {
						JsonObjectBuilder children = Json.createObjectBuilder();
						children.add(JsonUtil.JSON_key_type, lstChildrenType.get(j));
						children.add(JsonUtil.JSON_key_pid, lstChildrenPid.get(j));
						children.add(JsonUtil.JSON_key_name, lstChildrens.get(j));
						if ("".equals(lstChildrenTitle.get(j)) == false && null != lstChildrenTitle.get(j)) {
							children.add(JsonUtil.JSON_key_title, lstChildrenTitle.get(j));
						} else {
							children.add(JsonUtil.JSON_key_title, lstChildrens.get(j));
						}

						childrenName.add(children);
					}
				}

				if (PnOWebServiceUtility
						.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT)) == false) {
					List<String> lstChildrens = new ArrayList<>(
							Arrays.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT)).split("\u0007")));
					List<String> lstChildrenPid = new ArrayList<>(Arrays.asList(
							((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_PID)).split("\u0007")));
					List<String> lstChildrenType = new ArrayList<>(Arrays.asList(
							((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_TYPE)).split("\u0007")));
					List<String> lstChildrenTitle = StringUtil.splitString(
							(String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_BUSINESSUNIT_TITLE), "\u0007");
					if (lstChildrenTitle.size() == 0) {
						lstChildrenTitle.addAll(lstChildrens);
					}

					for (int j = 0; j < lstChildrens.size(); j++) {
						JsonObjectBuilder children = Json.createObjectBuilder();
						children.add(JsonUtil.JSON_key_type, lstChildrenType.get(j));
						children.add(JsonUtil.JSON_key_pid, lstChildrenPid.get(j));
						children.add(JsonUtil.JSON_key_name, lstChildrens.get(j));
						if ("".equals(lstChildrenTitle.get(j)) == false && null != lstChildrenTitle.get(j)) {
							children.add(JsonUtil.JSON_key_title, lstChildrenTitle.get(j));
						} else {
							children.add(JsonUtil.JSON_key_title, lstChildrens.get(j));
						}
						childrenName.add(children);
					}
				}

				if (PnOWebServiceUtility.isNull((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_DEPARTMENT)) == false) {
					List<String> lstChildrens = new ArrayList<>(
							Arrays.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_DEPARTMENT)).split("\u0007")));
					List<String> lstChildrenPid = new ArrayList<>(Arrays
							.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_PID)).split("\u0007")));
					List<String> lstChildrenType = new ArrayList<>(Arrays
							.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_TYPE)).split("\u0007")));
					List<String> lstChildrenTitle = StringUtil.splitString(
							(String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_CHILDREN_DEPARTMENT_TITLE), "\u0007");
					if (lstChildrenTitle.size() == 0) {
						lstChildrenTitle.addAll(lstChildrens);
					}

					for (int j = 0; j < lstChildrens.size(); j++) {
						JsonObjectBuilder children = Json.createObjectBuilder();
						children.add(JsonUtil.JSON_key_type, lstChildrenType.get(j));
						children.add(JsonUtil.JSON_key_pid, lstChildrenPid.get(j));
						children.add(JsonUtil.JSON_key_name, lstChildrens.get(j));

						if ("".equals(lstChildrenTitle.get(j)) == false && null != lstChildrenTitle.get(j)) {
							children.add(JsonUtil.JSON_key_title, lstChildrenTitle.get(j));
						} else {
							children.add(JsonUtil.JSON_key_title, lstChildrens.get(j));
						}
						childrenName.add(children);
					}
				}
				organizationObj.add(JsonUtil.JSON_key_children_name, childrenName);
			}

			if (select.contains("address") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_address, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(Organization.SELECT_ADDRESS)));
			}
			if (select.contains("city") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_city, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(Organization.SELECT_CITY)));
			}
			if (select.contains("state") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_state, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(Organization.SELECT_STATE_REGION)));
			}
			if (select.contains("zipcode") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_zipcode, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(Organization.SELECT_POSTAL_CODE)));
			}
			if (select.contains("country") || select.contains("")) {
				organizationObj.add(JsonUtil.JSON_key_country, JsonUtil.StringNull((String) ((Map<?, ?>) orgMapList.get(i)).get(Organization.SELECT_COUNTRY)));
			}
			if (select.contains("employees")) {
				JsonArrayBuilder emplArray = Json.createArrayBuilder();

				List<String> toList = new ArrayList<>();
				List<String> pidList = new ArrayList<>();
				List<String> typeList = new ArrayList<>();
				if ((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_EMPLOYEE_NAME) != null) {
					toList = Arrays.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_EMPLOYEE_NAME)).split("\u0007"));
					pidList = Arrays.asList(((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_EMPLOYEE_NAME_PID)).split("\u0007"));
					typeList = Arrays.asList(
							((String) ((Map<?, ?>) orgMapList.get(i)).get(OrganizationServices.SELECT_EMPLOYMENT_TYPE_ORGANIZATION)).split("\u0007"));
				}

				for (int k = 0; k < toList.size(); k++) {
					JsonObjectBuilder emplObj = Json.createObjectBuilder();
					emplObj.add(JsonUtil.JSON_key_employment_type, typeList.get(k));
					emplObj.add(JsonUtil.JSON_key_pid, pidList.get(k));
					emplObj.add(JsonUtil.JSON_key_name, toList.get(k));
					emplArray.add(emplObj);
				}
				organizationObj.add(JsonUtil.JSON_key_employees, emplArray);
			}

			if (searchMode == 0) {
				organizationsArray.add(organizationObj);
			} else {
				organizationitem = organizationObj.build();
			}
		}

		Response response = null;

		if (searchMode == 0) {
			jsonToReturn.add(JsonUtil.JSON_key_organizations, organizationsArray);
			response = Response.ok(jsonToReturn.build().toString()).cacheControl(CacheControl.valueOf("no-cache")).build();
		} else {
			response = Response.ok(organizationitem.toString()).cacheControl(CacheControl.valueOf("no-cache")).build();
		}

		context.shutdown();

		return response;

	}

	@GET
	public Response searchOrganization(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("pattern") String pattern,
			@DefaultValue("") @QueryParam("select") List<String> select,
			@DefaultValue("") @QueryParam("type") String type) throws Exception {
		if (PnOWebServiceUtility.isAllowedPattern(pattern) == false) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		return getOrganizationInformation(request, pattern, select, type, 0, null);
	}

	@GET
	@Path("/{organization}")
	public Response getOrganization(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("") @PathParam("organization") String organization,
			@DefaultValue("") @QueryParam("select") List<String> select) throws Exception {
		if (PnOWebServiceUtility.isAllowedPattern(organization) == false) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (PnOWebServiceUtility.isPhysicalID(organization)) {
			String type = "";
			return getOrganizationInformation(request, "*", select, type, 2,
					"physicalid ==" + PnOWebServiceUtility.SelectPhysicalID(organization));
		} else {
			String type = "";
			return getOrganizationInformation(request, organization, select, type, 1, null);
		}
	}
}
