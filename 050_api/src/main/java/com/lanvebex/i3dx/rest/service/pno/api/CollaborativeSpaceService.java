package com.lanvebex.i3dx.rest.service.pno.api;

import com.lanvebex.i3dx.pno.businessservices.CollabspaceServices;
import com.lanvebex.i3dx.pno.businessservices.ServiceConstants;
import com.lanvebex.i3dx.pno.group.GroupProxyService;
import com.lanvebex.i3dx.rest.service.pno.util.JsonUtil;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.registry.client.RegistryClient;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.GroupProxy;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;
import com.calnera.vplm.posbusinessmodel.SecurityContext;
import com.calnera.vplm.poscollaborativespace.CollaborativeSpaceServicesFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

@Path("/collabspace")
@Produces({"application/ds-json", "application/json"})
public class CollaborativeSpaceService extends RestService {

	private static final String SYMBOLICNAME_ROLE_ESERVICEPRODUCTION = "vault_eServiceProduction";
	private static final String SYMBOLICNAME_ATTRIBUTE_TITLE = "attribute_Title";
	private static final String FAMILY_DESIGNTEAM = "DesignTeam";
	private static final String FAMILY_STANDARDTEAM = "StandardTeam";
	private static final String VISIBILITY_PRIVATE = "Private";
	private static final String VISIBILITY_PROTECTED = "Protected";
	private static final String VISIBILITY_PUBLIC = "Public";
	private static final String LIST_CURRENT_CTX_NAME = "lstCurrentCtxName";
	private static final String SELECT_GROUP_MEMBERS = "groupmembers";

	private static final String KEY_NAME = "name";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_FAMILY = "family";
	private static final String KEY_VISIBILITY = "visibility";
	private static final String KEY_OWNER = "owner";
	private static final String KEY_MEMBERS = "members";
	private static final String VALUE = "value";

	private Response getCollabspaceInformation(HttpServletRequest request, String pattern,
			List<String> Selectablelist,
			int type /*
						* 0: searchCollaborativespace 1: getCollaborativeSpace 2:
						* getCollaborativeSpace by physicalID
						*/, String whereExpression) throws Exception {
		Context context = null;
		context = getAuthenticatedContext(request, true);
		JsonObject jsonResult = null;
		JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
		JsonArrayBuilder collabspacesArrayBuilder = Json.createArrayBuilder();

		if (!PnOWebServiceUtility.isListSelectableCorrect(Arrays.asList("", KEY_NAME, "pid",
				KEY_TITLE, "parent", KEY_DESCRIPTION, "solution", KEY_FAMILY,
				KEY_VISIBILITY, KEY_MEMBERS, SELECT_GROUP_MEMBERS, "children", KEY_OWNER),
				Selectablelist)) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}

		if (1 == type && !Project.doesProjectExists(context, pattern)) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
		}

		StringList busSelects = new StringList();
		busSelects.addElement("physicalid");
		busSelects.addElement(KEY_NAME);

		if (Selectablelist.contains(KEY_TITLE) || Selectablelist.contains("")) {
			busSelects.addElement(CollabspaceServices.SELECT_TITLE);
		}

		if (Selectablelist.contains("parent") || Selectablelist.contains("")) {
			busSelects.addElement(CollabspaceServices.SELECT_PARENT_PROJECT_PID);
			busSelects.addElement(CollabspaceServices.SELECT_PARENT_PROJECT_NAME);
			busSelects.addElement(CollabspaceServices.SELECT_PARENT_PROJECT_TITLE);
		}

		if (Selectablelist.contains(KEY_DESCRIPTION) || Selectablelist.contains("")) {
			busSelects.addElement(KEY_DESCRIPTION);
		}

		if (Selectablelist.contains("solution") || Selectablelist.contains("")) {
			busSelects.addElement(Project.SELECT_SOLUTION);
		}

		if (Selectablelist.contains(KEY_FAMILY) || Selectablelist.contains("")) {
			busSelects.addElement(Project.SELECT_FAMILY);
		}

		if (Selectablelist.contains(KEY_VISIBILITY) || Selectablelist.contains("")) {
			busSelects.addElement(Project.SELECT_VISIBILITY);
		}

		if (Selectablelist.contains(KEY_OWNER) || Selectablelist.contains("")) {
			busSelects.addElement(KEY_OWNER);
		}

		if (Selectablelist.contains("children")) {
			busSelects.addElement(CollabspaceServices.SELECT_CHILDREN_PROJECT_PID);
			busSelects.addElement(CollabspaceServices.SELECT_CHILDREN_PROJECT_NAME);
			busSelects.addElement(CollabspaceServices.SELECT_CHILDREN_PROJECT_TITLE);
		}

		MapList projectList = Project.findObjects(context, PeopleConstants.TYPE_PNO_PROJECT, pattern, "*", "*", "*",
				whereExpression, false, busSelects);

		if ((1 == type && !(projectList.size() == 1 && ((String) ((Map) projectList.get(0))
				.get(KEY_NAME)).equals(pattern))) || (2 == type && projectList.size() != 1)) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
		}

		for (int i = 0; i < projectList.size(); i++) {
			JsonObjectBuilder collabspaceBuilder = Json.createObjectBuilder();

			collabspaceBuilder.add(
					JsonUtil.JSON_key_pid,
					JsonUtil
							.StringNull((String) ((Map) projectList.get(i)).get("physicalid")));
			collabspaceBuilder.add(JsonUtil.JSON_key_name,
					JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(KEY_NAME)));

			if (Selectablelist.contains(KEY_TITLE) || Selectablelist.contains("")) {
				collabspaceBuilder.add(
						JsonUtil.JSON_key_title,
						JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(CollabspaceServices.SELECT_TITLE)));
			}

			if (Selectablelist.contains("parent") || Selectablelist.contains("")) {
				JsonObjectBuilder parentProjectBuilder = Json.createObjectBuilder();

				if (!JsonUtil
						.isNull((String) ((Map) projectList.get(i)).get(CollabspaceServices.SELECT_PARENT_PROJECT_PID))) {
					parentProjectBuilder
							.add(JsonUtil.JSON_key_pid,
									(String) ((Map) projectList.get(i))
											.get(CollabspaceServices.SELECT_PARENT_PROJECT_PID));
					parentProjectBuilder
							.add(JsonUtil.JSON_key_name,
									(String) ((Map) projectList.get(i))
											.get(CollabspaceServices.SELECT_PARENT_PROJECT_NAME));
					parentProjectBuilder
							.add(JsonUtil.JSON_key_title,
									(String) ((Map) projectList.get(i))
											.get(CollabspaceServices.SELECT_PARENT_PROJECT_TITLE));
				}
				collabspaceBuilder.add(JsonUtil.JSON_key_parent_name, parentProjectBuilder);
			}

			if (Selectablelist.contains("children")) {
				JsonArrayBuilder childProjectArrayBuilder = Json.createArrayBuilder();

				if (!JsonUtil
						.isNull((String) ((Map) projectList.get(i)).get(CollabspaceServices.SELECT_CHILDREN_PROJECT_PID))) {
					List<String> pidList = new ArrayList<String>(Arrays.asList(((String) ((Map) projectList
							.get(i)).get(CollabspaceServices.SELECT_CHILDREN_PROJECT_PID)).split("\u0007")));
					List<String> nameList = new ArrayList<String>(Arrays.asList(((String) ((Map) projectList
							.get(i)).get(CollabspaceServices.SELECT_CHILDREN_PROJECT_NAME)).split("\u0007")));
					List<String> titleList = new ArrayList<String>(Arrays.asList(((String) ((Map) projectList
							.get(i)).get(CollabspaceServices.SELECT_CHILDREN_PROJECT_TITLE)).split("\u0007")));

					for (int j = 0; j < pidList.size(); j++) {
						JsonObjectBuilder childProjectBuilder = Json.createObjectBuilder();
						childProjectBuilder.add(JsonUtil.JSON_key_pid, pidList.get(j));
						childProjectBuilder.add(JsonUtil.JSON_key_name, nameList.get(j));
						childProjectBuilder.add(JsonUtil.JSON_key_title, titleList.get(j));
						childProjectArrayBuilder.add(childProjectBuilder);
					}
				}
				collabspaceBuilder.add(JsonUtil.JSON_key_children_name, childProjectArrayBuilder);
			}

			if (Selectablelist.contains(KEY_DESCRIPTION) || Selectablelist.contains("")) {
				collabspaceBuilder.add(JsonUtil.JSON_key_description,
						JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(KEY_DESCRIPTION)));
			}

			if (Selectablelist.contains("solution") || Selectablelist.contains("")) {
				collabspaceBuilder
						.add(JsonUtil.JSON_key_solution,
								ServiceConstants.solutionTranslatedIntoExternal(JsonUtil.StringNull((String) ((Map) projectList
										.get(i)).get(Project.SELECT_SOLUTION))));
			}

			if (Selectablelist.contains(KEY_FAMILY) || Selectablelist.contains("")) {
				collabspaceBuilder.add(JsonUtil.JSON_key_family,
						JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(Project.SELECT_FAMILY)));
			}

			if (Selectablelist.contains(KEY_VISIBILITY) || Selectablelist.contains("")) {
				collabspaceBuilder.add(JsonUtil.JSON_key_visibility,
						JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(Project.SELECT_VISIBILITY)));
			}

			if (Selectablelist.contains(KEY_OWNER) || Selectablelist.contains("")) {
				collabspaceBuilder.add(KEY_OWNER,
						JsonUtil.StringNull((String) ((Map) projectList.get(i)).get(KEY_OWNER)));
			}

			boolean members = Selectablelist.contains(KEY_MEMBERS);
			boolean groupmembers = Selectablelist.contains(SELECT_GROUP_MEMBERS);
			if (members || groupmembers) {
				Project project = Project.getProject(context, (String) ((Map) projectList.get(i)).get(KEY_NAME));
				getMembersCollabSpace(context, project, members, groupmembers, true, collabspaceBuilder);
			}

			if (0 == type) {
				collabspacesArrayBuilder.add(collabspaceBuilder);
			} else {
				jsonResult = collabspaceBuilder.build();
			}
		}

		Response response;

		if (0 == type) {
			jsonBuilder.add(JsonUtil.JSON_key_collabspaces, collabspacesArrayBuilder);
			response = Response.ok(jsonBuilder.build().toString())
					.cacheControl(CacheControl.valueOf("no-cache"))
					.build();
		} else {
			response = Response.ok(jsonResult.toString())
					.cacheControl(CacheControl.valueOf("no-cache"))
					.build();
		}

		context.shutdown();
		return response;
	}

	@GET
	public Response searchCollaborativespace(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("pattern") String pattern,
			@DefaultValue("") @QueryParam("select") List<String> Selectablelist,
			@DefaultValue("0") @QueryParam("skip") int skip,
			@DefaultValue("40") @QueryParam("top") int top)
			throws Exception {
		if (pattern == null || pattern.isEmpty() || pattern.trim().isEmpty()) {
			int requestedSkip = 0;
			int requestedTop = 40;

			requestedSkip = skip;
			if (requestedSkip != skip || requestedSkip < 0) {
				return Response.status(HttpServletResponse.SC_BAD_REQUEST)
						.entity(buildErrorBody("PNO028"))
						.build();
			}

			requestedTop = top;
			if (requestedTop != top || requestedTop <= 0 || requestedTop > 40) {
				return Response.status(HttpServletResponse.SC_BAD_REQUEST)
						.entity(buildErrorBody("PNO029"))
						.build();
			}
			return getCollaborativeSpaces(request, Selectablelist, requestedSkip, requestedTop);
		}
		if (!PnOWebServiceUtility.isAllowedPattern(pattern)) {

			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}
		return getCollabspaceInformation(request, pattern, Selectablelist, 0, null);
	}

	private Response getCollaborativeSpaces(
			HttpServletRequest request,
			List<String> selectableList,
			int skip, int top) throws Exception {
		Context context = getAuthenticatedContext(request, true);

		String urlRegistry = System.getenv("REGISTRY_URL");
		if (null == urlRegistry) {
			urlRegistry = System.getenv("ODTServerMYAPPSUrl");
		}


		if (!PnOWebServiceUtility.isListSelectableCorrect(Arrays.asList("", KEY_NAME, "pid",
				KEY_TITLE, KEY_DESCRIPTION, KEY_FAMILY, KEY_VISIBILITY, KEY_MEMBERS, KEY_OWNER),
				selectableList)) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}
		String platform = context.isTenant() ? context.getTenant() : "OnPremise";
		RegistryClient registryClient = RegistryClient.getInstance();
		registryClient.setUrl(urlRegistry);
		String urlSearchService = registryClient.getServicesByPlatformNoAuth(platform).getServiceUrl(
				platform, "3dsearch") + "/search";
		String search_api_url = urlSearchService + "?ticket=" + getProxyTicket(request.getSession(), urlSearchService);
		boolean members = false;

		// Body create-----------------------------------
		JsonObjectBuilder option = Json.createObjectBuilder();
		option.add("with_Idx_Search", true);
		JsonObjectBuilder nested_ds3DSpace = Json.createObjectBuilder();
		nested_ds3DSpace.add("option", option);

		JsonObjectBuilder nested_specific_source_parameter = Json.createObjectBuilder();
		nested_specific_source_parameter.add("3dspace", nested_ds3DSpace);

		JsonObjectBuilder parameters = Json.createObjectBuilder();
		JsonArrayBuilder select_predicate = Json.createArrayBuilder();
		ArrayList<String> labelName = new ArrayList<String>();

		select_predicate.add("physicalid");
		labelName.add("pid");
		select_predicate.add("ds6w:identifier");
		labelName.add("name");

		if (selectableList.contains(KEY_TITLE) || selectableList.contains("")) {
			select_predicate.add("ds6w:label");
			labelName.add("title");
		}

		if (selectableList.contains(KEY_DESCRIPTION) || selectableList.contains("")) {
			select_predicate.add("ds6w:description");
			labelName.add("description");
		}

		if (selectableList.contains(KEY_OWNER) || selectableList.contains("")) {
			select_predicate.add("ds6w:responsibleUid");
			labelName.add("owner");
		}

		if (selectableList.contains(KEY_FAMILY) || selectableList.contains("")) {
			select_predicate.add("CS_FAMILY");
			labelName.add("family");
		}

		if (selectableList.contains(KEY_VISIBILITY) || selectableList.contains("")) {
			select_predicate.add("CS_VISIBILITY");
			labelName.add("visibility");
		}

		if (selectableList.contains(KEY_MEMBERS)) {
			members = true;
		}


		parameters.add("source", Json.createArrayBuilder()
				.add("3dspace"))
				.add("order_by", "asc")
				.add("order_field", "ds6w:identifier")
				.add("nresults", top)
				.add("start", skip)
				.add("tenant", platform)
				.add("label", "ownership-" + context.getUser() + "-" + new Date().getTime())
				.add("with_synthesis", false)
				.add("with_synthesis_attribute", false)
				.add("query", "[ds6w:type]:\"PnOProject\"")
				.add("select_predicate", select_predicate)
				.add("specific_source_parameter", nested_specific_source_parameter)
				.add("locale", context.getLocale().toString());
		JsonObject body = parameters.build();

		String result = httpMethod(search_api_url, "POST", body.toString());

		JsonReader jsonReader = Json.createReader(new StringReader(result));
		JsonObject json = jsonReader.readObject();
		JsonArray arr = json.getJsonArray("results");

		JsonArrayBuilder jsonarray_result_id = Json.createArrayBuilder();
		JsonObjectBuilder result_id = Json.createObjectBuilder();

		if (arr != null) {
			Iterator<JsonValue> it = arr.iterator();
			while (it.hasNext()) {
				JsonObjectBuilder result_id1 = Json.createObjectBuilder();
				for (String label : labelName) {
					result_id1.add(label, "");
				}
				JsonValue value = it.next();
				JsonArray array = ((JsonObject) value).getJsonArray("attributes");
				Iterator<JsonValue> it2 = array.iterator();
				while (it2.hasNext()) {
					JsonObject value2 = (JsonObject) it2.next();
					String name_exposed = value2.getString("name");
					if (name_exposed.equals("physicalid")) {
						String physicalid = value2.getString(VALUE);
						result_id1.add("pid", physicalid);
						if (members == true) {
							String projectName = MqlUtil.mqlCommand(context, "print bus $1 select name dump;", new String[] {physicalid});
							Project project = Project.getProject(context, projectName);
							getMembersCollabSpace(context, project, true, true, false, result_id1);
						}
					} else if (name_exposed.equals("ds6w:label")) {
						String title = value2.getString(VALUE);
						result_id1.add("title", title);
					} else if (name_exposed.equals("ds6w:identifier")) {
						String title = value2.getString(VALUE);
						result_id1.add("name", title);
					} else if (name_exposed.equals("ds6w:description")) {
						String title = value2.getString(VALUE);
						result_id1.add("description", title);
					} else if (name_exposed.equals("CS_FAMILY")) {
						String title = value2.getString(VALUE);
						result_id1.add("family", title);
					} else if (name_exposed.equals("CS_VISIBILITY")) {
						String title = value2.getString(VALUE);
						result_id1.add("visibility", title);
					} else if (name_exposed.equals("ds6w:responsibleUid")) {
						String title = value2.getString(VALUE);
						result_id1.add("owner", title);
					}
				}
				jsonarray_result_id.add(result_id1);
			}
		}
		result_id.add("collabspaces", jsonarray_result_id);
		context.shutdown();
		return Response.ok(result_id.build().toString()).build();
	}

	@GET
	@Path("/{collabspace}")
	public Response getCollaborativeSpace(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("") @PathParam("collabspace") String collabspaceName,
			@DefaultValue("") @QueryParam("select") List<String> Selectablelist) throws Exception {
		String whereExpression = "";

		if (!PnOWebServiceUtility.isAllowedPattern(collabspaceName)) {
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}

		if (PnOWebServiceUtility.isPhysicalID(collabspaceName)) {
			whereExpression = "physicalid ==" + PnOWebServiceUtility.SelectPhysicalID(collabspaceName);
			collabspaceName = "*";
			return getCollabspaceInformation(request, collabspaceName, Selectablelist, 2, whereExpression);
		} else {
			return getCollabspaceInformation(request, collabspaceName, Selectablelist, 1, null);
		}
	}

	private class CSJsonParser {

		private JsonParser jsonParser;
		private String parserState;

		public String STATE_INIT = "initialized";
		public String STATE_START_OF_CS = "startOfCS";
		public String STATE_END_OF_CS = "endOfCS";
		public String STATE_KEY_MEM = "membersKey";
		public String STATE_START_OF_MEM = "startOfMem";
		public String STATE_END_OF_MEM = "endOfMem";
		public String STATE_MEM_ARR_END = "membersArrayEnd";
		public String STATE_START_OF_CPL = "startOfCouple";
		public String STATE_END_OF_CPL = "endOfCouple";
		public String STATE_START_OF_ORG = "startOfOrganization";
		public String STATE_END_OF_ORG = "endOfOrganization";
		public String STATE_START_OF_ROLE = "startOfRole";
		public String STATE_END_OF_ROLE = "endOfRole";
		public String STATE_CPL_ARR_END = "couplesArrayEnd";
		public String STATE_CLOSED = "closed";

		public static final String KEY_CS = "collabspaces";
		public static final String KEY_NAME = "name";
		public static final String KEY_TITLE = "title";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_FAMILY = "family";
		public static final String KEY_VISIBILITY = "visibility";
		public static final String KEY_OWNER = "owner";
		public static final String KEY_MEMBERS = "members";
		public static final String KEY_URI = "uri";
		public static final String KEY_COUPLES = "couples";
		public static final String KEY_ORG = "organization";
		public static final String KEY_ROLE = "role";
		public static final String KEY_OPERATION = "op";
		public static final String OPERATION_ADD = "add";
		public static final String OPERATION_REMOVE = "remove";

		public CSJsonParser(JsonParser parser) throws Exception {
			try {
				jsonParser = parser;

				jsonParser.next();
				jsonParser.next();

				if (!KEY_CS.equals(jsonParser.getString())) {
					throw new Exception("PNO019");
				}

				parserState = STATE_INIT;
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		public String getState() {
			return parserState;
		}

		public void goToNextCSProperty() throws Exception {
			try {
				if (JsonParser.Event.END_OBJECT == jsonParser.next()) {
					parserState = STATE_END_OF_CS;
				} else if (KEY_MEMBERS.equals(jsonParser.getString())) {
					parserState = STATE_KEY_MEM;
				}
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		public void putBasicProperty(Map<String, Object> props) throws Exception {
			try {
				String key = jsonParser.getString();
				jsonParser.next();
				props.put(key, jsonParser.getString());
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		private HashMap<String, Object> getNextMember() throws Exception {
			HashMap<String, Object> member = new HashMap<String, Object>();

			try {
				while (!STATE_END_OF_MEM.equals(parserState)) {
					JsonParser.Event event = jsonParser.next();

					if (JsonParser.Event.KEY_NAME == event) {
						if ("pid".equals(jsonParser.getString())) {
							jsonParser.next();
							continue;
						}
						if (KEY_NAME.equals(jsonParser.getString()) || KEY_URI.equals(jsonParser.getString())) {
							putBasicProperty(member);
							continue;
						}

						if (KEY_COUPLES.equals(jsonParser.getString())) {
							ArrayList<HashMap<String, Object>> couples = getCouplesArray();
							member.put(KEY_COUPLES, couples);
						}

						continue;
					}

					if (JsonParser.Event.END_OBJECT == event) {
						parserState = STATE_END_OF_MEM;
						break;
					}

					throw new Exception("PNO019");
				}
				return member;
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		private HashMap<String, Object> getNextCouple() throws Exception {
			HashMap<String, Object> couple = new HashMap<String, Object>();

			try {
				while (!STATE_END_OF_CPL.equals(parserState)) {
					JsonParser.Event event = jsonParser.next();

					if (JsonParser.Event.KEY_NAME == event) {
						String key = jsonParser.getString();

						if (KEY_ORG.equals(key)) {
							while (!STATE_END_OF_ORG.equals(parserState)) {
								JsonParser.Event orgEvent = jsonParser.next();

								if (JsonParser.Event.START_OBJECT == orgEvent) {
									parserState = STATE_START_OF_ORG;
									continue;
								}

								if (JsonParser.Event.KEY_NAME == orgEvent) {
									if (KEY_NAME.equals(jsonParser.getString())) {
										jsonParser.next();
										HashMap<String, Object> org = new HashMap<String, Object>();
										org.put(KEY_NAME, jsonParser.getString());
										couple.put(key, org);
										continue;
									}
									if ("pid".equals(jsonParser.getString()) || KEY_TITLE.equals(jsonParser.getString())) {
										jsonParser.next();
										continue;
									}
									throw new Exception("PNO019");
								} else if (JsonParser.Event.END_OBJECT == orgEvent) {
									parserState = STATE_END_OF_ORG;
									break;
								}
								throw new Exception("PNO019");
							}
							continue;
						}

						if (KEY_ROLE.equals(key)) {
							while (!STATE_END_OF_ROLE.equals(parserState)) {
								JsonParser.Event roleEvent = jsonParser.next();

								if (JsonParser.Event.START_OBJECT == roleEvent) {
									parserState = STATE_START_OF_ROLE;
									continue;
								}

								if (JsonParser.Event.KEY_NAME == roleEvent) {
									if (KEY_NAME.equals(jsonParser.getString())) {
										jsonParser.next();
										HashMap<String, Object> role = new HashMap<String, Object>();
										role.put(KEY_NAME, jsonParser.getString());
										couple.put(key, role);
										continue;
									}
									if ("pid".equals(jsonParser.getString()) || "nls".equals(jsonParser.getString())) {
										jsonParser.next();
										continue;
									}
									throw new Exception("PNO019");
								} else if (JsonParser.Event.END_OBJECT == roleEvent) {
									parserState = STATE_END_OF_ROLE;
									break;
								}

								throw new Exception("PNO019");
							}
							continue;
						}

						if (KEY_OPERATION.equals(key)) {
							jsonParser.next();
							String op = jsonParser.getString();

							if (!OPERATION_ADD.equals(op) && !OPERATION_REMOVE.equals(op)) {
								throw new Exception("PNO022");
							}
							couple.put(KEY_OPERATION, op);
						}
						continue;
					}

					if (JsonParser.Event.END_OBJECT == event) {
						parserState = STATE_END_OF_CPL;
						return couple;
					}

					throw new Exception("PNO019");
				}
				return couple;
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		private ArrayList<HashMap<String, Object>> getCouplesArray() throws Exception {
			ArrayList<HashMap<String, Object>> couples = null;

			try {
				if (JsonParser.Event.START_ARRAY == jsonParser.next()) {
					couples = new ArrayList<HashMap<String, Object>>();
					while (!STATE_CPL_ARR_END.equals(parserState)) {
						JsonParser.Event coupleArrayEvent = jsonParser.next();

						if (JsonParser.Event.START_OBJECT == coupleArrayEvent) {
							parserState = STATE_START_OF_CPL;
							HashMap<String, Object> couple = getNextCouple();
							couples.add(couple);
							continue;
						}

						if (JsonParser.Event.END_ARRAY == coupleArrayEvent) {
							parserState = STATE_CPL_ARR_END;
							return couples;
						}

						throw new Exception("PNO019");
					}
					return couples;
				} else {
					// throw the incorrect body error
					throw new Exception("PNO019");
				}
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}

		public ArrayList<HashMap<String, Object>> getMembersArray() throws Exception {
			ArrayList<HashMap<String, Object>> members = null;

			try {
				if (JsonParser.Event.START_ARRAY == jsonParser.next()) {
					members = new ArrayList<HashMap<String, Object>>();

					while (!STATE_MEM_ARR_END.equals(parserState)) {
						JsonParser.Event memberArrayEvent = jsonParser.next();

						if (JsonParser.Event.START_OBJECT == memberArrayEvent) {
							parserState = STATE_START_OF_MEM;
							HashMap<String, Object> member = getNextMember();
							members.add(member);
							continue;
						}

						if (JsonParser.Event.END_ARRAY == memberArrayEvent) {
							parserState = STATE_MEM_ARR_END;
							return members;
						}

						throw new Exception("PNO019");
					}
				} else {
					// throw the incorrect body error
					throw new Exception("PNO019");
				}
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
			return members;
		}

		public void goToNextCollabSpace() throws Exception {
			JsonParser.Event event;

			try {
				if (STATE_INIT.equals(parserState)) {
					event = jsonParser.next();

					if (JsonParser.Event.START_ARRAY != event) {
						// throw the incorrect body error
						throw new Exception("PNO019");
					}

					event = jsonParser.next();

					if (JsonParser.Event.START_OBJECT != event) {
						// throw the incorrect body error
						throw new Exception("PNO019");
					}

					parserState = STATE_START_OF_CS;
				} else if (STATE_END_OF_CS.equals(parserState)) {
					event = jsonParser.next();

					if (JsonParser.Event.START_OBJECT == event) {
						parserState = STATE_START_OF_CS;
					} else if (JsonParser.Event.END_ARRAY == event) {
						jsonParser.close();
						parserState = STATE_CLOSED;
					} else {
						throw new Exception("PNO019");
					}
				} else if (STATE_CLOSED.equals(parserState)) {
					// don't do anything
				}
			} catch (Exception e) {
				// throw the incorrect body error
				throw new Exception("PNO019");
			}
		}
	}

    private String buildErrorBody(String message) {
        JsonObjectBuilder errorResponse = null;
        JsonObjectBuilder errorObj = Json.createObjectBuilder();

        boolean fromOtherGroup = false;

        String errorDescription = PnOWebServiceUtility.errorMap.get(message) != null ? PnOWebServiceUtility.errorMap.get(message) : "";

        if ("".equals(errorDescription) && message != null && message.contains("Group does not exist for identifier : ")) {
            errorObj.add("code", "PNO006");
            errorDescription = message;
            fromOtherGroup = true;
        }

        if (!fromOtherGroup) {
            errorObj.add("code", message);
        }
        errorObj.add("message", errorDescription);

        errorResponse = Json.createObjectBuilder().add("error", errorObj);

        return errorResponse.build().toString();
    }

	@POST
	@Consumes({"application/ds-json", "application/json"})
	public Response createCollaborativeSpaces(@jakarta.ws.rs.core.Context HttpServletRequest request,
			String jsonInput) throws MatrixException {
		Context context = null;
		context = getAuthenticatedContext(request, true);

		try {
			PnOWebServiceUtility.validateCSRFToken(request, context);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO018")).build();
		}

		try {
			PnOWebServiceUtility.isContextAdmin(context, true);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO015")).build();
		}

		if (null == context)
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		context.start(true);
		try {
			JsonParser parser;
			CSJsonParser csParser;

			parser = Json.createParser(new StringReader(jsonInput));
			csParser = new CSJsonParser(parser);

			while (!csParser.STATE_CLOSED.equals(csParser.getState())) {
				csParser.goToNextCollabSpace();
				if (!csParser.STATE_START_OF_CS.equals(csParser.getState())) {
					break;
				}

				Map<String, Object> props = new HashMap<String, Object>();
				ArrayList<HashMap<String, Object>> members = null;

				while (!csParser.STATE_END_OF_CS.equals(csParser.getState())) {
					csParser.goToNextCSProperty();

					if (csParser.STATE_KEY_MEM.equals(csParser.getState())) {
						members = csParser.getMembersArray();
					} else if (csParser.STATE_END_OF_CS.equals(csParser.getState())) {
						break;
					} else {
						csParser.putBasicProperty(props);
					}
				}

				Map<String, String> attributes = new HashMap<String, String>();

				String family = (String) props.get(KEY_FAMILY);
				String visibility = (String) props.get(KEY_VISIBILITY);

				if (!(FAMILY_DESIGNTEAM.equals(family) || FAMILY_STANDARDTEAM.equals(family))) {
					throw new Exception("PNO020");
				}

				if (!(VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PROTECTED.equals(visibility) || VISIBILITY_PUBLIC.equals(visibility))
						|| (FAMILY_STANDARDTEAM.equals(family) && !VISIBILITY_PUBLIC.equals(visibility))) {
					throw new Exception("PNO021");
				}

				attributes.put(Project.ATTRIBUTE_FAMILY, family);
				attributes.put(Project.ATTRIBUTE_VISIBILITY, visibility);
				attributes.put(Project.ATTRIBUTE_SOLUTION, "Team");
				Project project = createCollaborativeSpace(
						context,
						(String) props.get(KEY_NAME),
						(String) props.get(KEY_TITLE),
						(String) props.get(KEY_DESCRIPTION),
						attributes,
						(String) props.get(KEY_OWNER));
				if (null == project || null == members) {
					continue;
				}

				handleCSMembers(context, project, members, "POST");
			}

			JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
			jsonResponse.add("code", "0");
			jsonResponse.add("message", "success");

			JsonObject jsonResult = jsonResponse.build();
			String result = jsonResult.toString();
			return Response.ok(result).build();
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.SEVERE, e.getMessage());
			if (context.isTransactionActive()) {
				context.abort();
			}
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(buildErrorBody(e.getMessage()))
					.build();
		} finally {
			if (context.isTransactionActive()) {
				context.commit();
			}
			context.shutdown();
		}
	}

	@DELETE
	@Path("/{collabspace}")
	public Response deleteCollaborativeSpaces(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("") @PathParam("collabspace") String collabspaceName) throws Exception {
		Context context = null;
		context = getAuthenticatedContext(request, true);
		if (null == context)
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();

		try {
			PnOWebServiceUtility.validateCSRFToken(request, context);
		} catch (Exception e) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO018")).build();
		}

		try {
			PnOWebServiceUtility.isContextAdmin(context, true);
		} catch (Exception e) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO015")).build();
		}

		String currentProject = context.getRole();
		if (currentProject.endsWith("." + collabspaceName)) {
			context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO001")).build();
		}

		Response response = null;
		if (!Project.doesProjectExists(context, collabspaceName) || null == Project.getProject(context, collabspaceName)) {
			response = Response.status(HttpServletResponse.SC_NOT_FOUND).entity(buildErrorBody("PNO025")).build();
			context.shutdown();
		} else {
			Project project = Project.getProject(context, collabspaceName);

			try {
				context.start(true);
				CollaborativeSpaceServicesFactory.getCollaborativeSpaceServices()
						.deleteCollaborativeSpace(context, project);
			} catch (Exception e) {
				if (context.isTransactionActive()) {
					context.abort();
				}
				if (e.getMessage().contains("Object has references")) {
					System.out.println("error 403");
					response = Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO030")).build();

				} else {
					System.out.println("error 500");
					response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(buildErrorBody(e.getMessage())).build();

				}

				return response;

			} finally {
				if (context.isTransactionActive()) {
					context.commit();
				}

				context.shutdown();
			}
		}

		return response;
	}

	@PUT
	@Consumes({"application/ds-json", "application/json"})
	public Response updateCollaborativeSpaces(@jakarta.ws.rs.core.Context HttpServletRequest request,
			String jsonInput) throws MatrixException {
		Context context = null;
		context = getAuthenticatedContext(request, true);
		try {
			PnOWebServiceUtility.validateCSRFToken(request, context);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO018")).build();
		}

		try {
			PnOWebServiceUtility.isContextAdmin(context, true);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO015")).build();
		}

		if (null == context) {
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		context.start(true);
		try {
			JsonParser parser;
			CSJsonParser csParser;

			parser = Json.createParser(new StringReader(jsonInput));
			csParser = new CSJsonParser(parser);

			while (!csParser.STATE_CLOSED.equals(csParser.getState())) {
				csParser.goToNextCollabSpace();
				if (!csParser.STATE_START_OF_CS.equals(csParser.getState())) {
					break;
				}

				Map<String, Object> props = new HashMap<String, Object>();
				ArrayList<HashMap<String, Object>> members = null;

				while (!csParser.STATE_END_OF_CS.equals(csParser.getState())) {
					csParser.goToNextCSProperty();

					if (csParser.STATE_KEY_MEM.equals(csParser.getState())) {
						members = csParser.getMembersArray();
					} else if (csParser.STATE_END_OF_CS.equals(csParser.getState())) {
						break;
					} else {
						csParser.putBasicProperty(props);
					}
				}

				Map<String, String> attributes = new HashMap<String, String>();

				String family = (String) props.get(KEY_FAMILY);
				String visibility = (String) props.get(KEY_VISIBILITY);

				if (!(FAMILY_DESIGNTEAM.equals(family) || FAMILY_STANDARDTEAM.equals(family))) {
					throw new Exception("PNO020");
				}

				if (!(VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PROTECTED.equals(visibility) || VISIBILITY_PUBLIC.equals(visibility))) {
					throw new Exception("PNO021");
				}

				attributes.put(Project.ATTRIBUTE_FAMILY, family);
				attributes.put(Project.ATTRIBUTE_VISIBILITY, visibility);
				Project project = updateCollaborativeSpace(
						context,
						(String) props.get(KEY_NAME),
						(String) props.get(KEY_TITLE),
						(String) props.get(KEY_DESCRIPTION),
						attributes,
						(String) props.get(KEY_OWNER),
						false);
				if (null == project) {
					continue;
				}

				if (null == members) {
					members = new ArrayList<HashMap<String, Object>>();
				}

				handleCSMembers(context, project, members, "PUT");
			}

			JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
			jsonResponse.add("code", "0");
			jsonResponse.add("message", "success");

			JsonObject jsonResult = jsonResponse.build();
			String result = jsonResult.toString();
			return Response.ok(result).build();
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.SEVERE, e.getMessage());
			if (context.isTransactionActive()) {
				context.abort();
			}
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(buildErrorBody(e.getMessage()))
					.build();
		} finally {
			if (context.isTransactionActive()) {
				context.commit();
			}
			context.shutdown();
		}
	}

	@PATCH
	@Consumes({"application/ds-json", "application/json"})
	public Response patchCollaborativeSpaces(@jakarta.ws.rs.core.Context HttpServletRequest request,
			String jsonInput) throws MatrixException {
		Context context = null;
		context = getAuthenticatedContext(request, true);
		try {
			PnOWebServiceUtility.validateCSRFToken(request, context);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO018")).build();
		}

		try {
			PnOWebServiceUtility.isContextAdmin(context, true);
		} catch (Exception e) {
			if (null != context)
				context.shutdown();
			return Response.status(HttpServletResponse.SC_FORBIDDEN).entity(buildErrorBody("PNO015")).build();
		}

		if (null == context) {
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		context.start(true);
		try {
			JsonParser parser;
			CSJsonParser csParser;

			parser = Json.createParser(new StringReader(jsonInput));
			csParser = new CSJsonParser(parser);

			while (!csParser.STATE_CLOSED.equals(csParser.getState())) {
				csParser.goToNextCollabSpace();
				if (!csParser.STATE_START_OF_CS.equals(csParser.getState())) {
					break;
				}

				Map<String, Object> props = new HashMap<String, Object>();
				ArrayList<HashMap<String, Object>> members = null;

				while (!csParser.STATE_END_OF_CS.equals(csParser.getState())) {
					csParser.goToNextCSProperty();

					if (csParser.STATE_KEY_MEM.equals(csParser.getState())) {
						members = csParser.getMembersArray();
					} else if (csParser.STATE_END_OF_CS.equals(csParser.getState())) {
						break;
					} else {
						csParser.putBasicProperty(props);
					}
				}

				Map<String, String> attributes = new HashMap<String, String>();

				String family = (String) props.get(KEY_FAMILY);
				String visibility = (String) props.get(KEY_VISIBILITY);

				if (null != visibility && (!(VISIBILITY_PRIVATE.equals(visibility) || VISIBILITY_PROTECTED.equals(visibility) || VISIBILITY_PUBLIC.equals(visibility)))) {
					throw new Exception("PNO021");
				}

				attributes.put(Project.ATTRIBUTE_FAMILY, family);
				attributes.put(Project.ATTRIBUTE_VISIBILITY, visibility);
				Project project = updateCollaborativeSpace(
						context,
						(String) props.get(KEY_NAME),
						(String) props.get(KEY_TITLE),
						(String) props.get(KEY_DESCRIPTION),
						attributes,
						(String) props.get(KEY_OWNER),
						true);
				if (null == project || null == members) {
					continue;
				}

				handleCSMembers(context, project, members, "PATCH");
			}

			JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
			jsonResponse.add("code", "0");
			jsonResponse.add("message", "success");

			JsonObject jsonResult = jsonResponse.build();
			String result = jsonResult.toString();
			return Response.ok(result).build();
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.SEVERE, e.getMessage());
			if (context.isTransactionActive()) {
				context.abort();
			}
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(buildErrorBody(e.getMessage()))
					.build();
		} finally {
			if (context.isTransactionActive()) {
				context.commit();
			}
			context.shutdown();
		}
	}

	private void convertCouplesToLists(ArrayList<HashMap<String, Object>> couples,
			ArrayList<String> roles,
			ArrayList<String> organizations,
			ArrayList<String> operations,
			String method)
			throws Exception {
		for (HashMap<String, Object> couple : couples) {
			HashMap<String, Object> role = (HashMap<String, Object>) couple.get(CSJsonParser.KEY_ROLE);
			HashMap<String, Object> organization = (HashMap<String, Object>) couple.get(CSJsonParser.KEY_ORG);

			roles.add((String) role.get(KEY_NAME));
			organizations.add((String) organization.get(KEY_NAME));

			if ("PATCH".equals(method)) {
				String operation = (String) couple.get(CSJsonParser.KEY_OPERATION);
				if (!(CSJsonParser.OPERATION_ADD.equals(operation) || CSJsonParser.OPERATION_REMOVE.equals(operation))) {
					throw new Exception("PNO022");
				}

				operations.add(operation);
			}
		}
	}

	private void handleCSMembers(Context context,
			Project project,
			ArrayList<HashMap<String, Object>> members,
			String method)
			throws Exception {
		Map<String, Map<String, Object>> currentMembers = null;

		if ("PUT".equals(method)) {
			currentMembers = getCollabSpaceMembers(context, project.getName());
		}

		for (HashMap<String, Object> member : members) {
			String name = (String) member.get(KEY_NAME);
			ArrayList<HashMap<String, Object>> couples = (ArrayList<HashMap<String, Object>>) member.get(CSJsonParser.KEY_COUPLES);
			ArrayList<String> roles = new ArrayList<String>();
			ArrayList<String> organizations = new ArrayList<String>();
			ArrayList<String> operations = new ArrayList<String>();

			if (null != name) {
				Person newMember = Person.getPerson(context, name);
				String newMemberId = newMember.getPhysicalId(context);
				StringList lstCurrentCtxName = new StringList();
				if (null != currentMembers && currentMembers.containsKey(newMemberId)) {
					lstCurrentCtxName = (StringList) currentMembers.get(newMemberId).get(LIST_CURRENT_CTX_NAME);
					currentMembers.remove(newMemberId);
				}
				convertCouplesToLists(couples, roles, organizations, operations, method);
				updateMemberForCollabSpace(context, newMember, roles, organizations, operations, project.getName(), lstCurrentCtxName);
			} else {
				String uri = (String) member.get(CSJsonParser.KEY_URI);

				if (null != uri) {
					try {
						StringList selects = new StringList();
						selects.add("name");
						if (null == GroupProxyService.getGroupByURI(context, "<" + uri + ">", selects)) {
							throw new Exception("Group does not exist for identifier : " + uri);
						}
					} catch (Exception e) {
						throw new Exception("Group does not exist for identifier : " + uri);
					}

					GroupProxy grp = GroupProxy.getGroup(context, uri);
					String grpId = grp.getPhysicalId(context);
					StringList lstCurrentCtxName = new StringList();
					if (null != currentMembers && currentMembers.containsKey(grpId)) {
						lstCurrentCtxName = (StringList) currentMembers.get(grpId).get(LIST_CURRENT_CTX_NAME);
						currentMembers.remove(grpId);
					}
					convertCouplesToLists(couples, roles, organizations, operations, method);
					updateGrpMemberForCollabSpace(context, grp, roles, organizations, operations, project.getName(), lstCurrentCtxName);
				} else {
					throw new Exception("PNO019");
				}
			}
		}

		if (null != currentMembers && currentMembers.size() > 0) {
			Iterator it = currentMembers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry mem = (Map.Entry) it.next();
				Map<String, Object> member = (Map<String, Object>) mem.getValue();
				String name = (String) member.get(KEY_NAME);
				StringList lstCurrentCtxName = (StringList) member.get(LIST_CURRENT_CTX_NAME);

				if (null != name) {
					updateMemberForCollabSpace(context, Person.getPerson(context, name), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), project.getName(), lstCurrentCtxName);
				} else {
					updateGrpMemberForCollabSpace(context, GroupProxy.getGroup(context, (String) member.get(CSJsonParser.KEY_URI)), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), project.getName(), lstCurrentCtxName);
				}
			}
		}
	}

	private final class Member {

		public boolean isagroup;
		public String pid;
		public String name;
		public String uri;
	}

	private class PidComparator implements Comparator<Member> {

		@Override
		public int compare(Member arg0, Member arg1) {
			return arg0.pid.compareTo(arg1.pid);
		}
	}

	private Map<String, Map<String, Object>> getCollabSpaceMembers(Context context, String projectName) throws Exception {
		String roleNameSelect = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.name";
		String organizationNameSelect = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name";

		String groupURISelectName = GroupProxy.SELECT_ATTR_GROUP_URI;

		StringList selects = new StringList();
		selects.addElement(roleNameSelect);
		selects.addElement(organizationNameSelect);
		selects.addElement("physicalid");
		selects.addElement("type");
		selects.addElement(KEY_NAME);
		selects.addElement(groupURISelectName);

		Set<Member> membersList = new TreeSet<Member>(new PidComparator());
		Map<String, Map<String, Object>> members = new HashMap<String, Map<String, Object>>();
		String currentRole = "";
		String currentOrganization = "";

		ExpansionIterator iterator = Project.getProject(context, projectName)
				.getExpansionIterator(context, PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + ","
						+ PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + ","
						+ PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT,
						PeopleConstants.TYPE_SECURITY_CONTEXT + "," + DomainConstants.TYPE_PERSON + "," + PeopleConstants.TYPE_GROUP_PROXY,
						selects, /* selected types repective to each rel making up the path */
						new StringList(), /* selected rel if any */
						true, false, (short) 2, "(type.kindof[" + PeopleConstants.TYPE_SECURITY_CONTEXT + "] == 'FALSE') || ("
								+ "to[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "] == 'True') || ("
								+ "to[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "] == 'True')",
						"", (short) 0, false, false, (short) 0);

		try {
			while (iterator.hasNext()) {
				RelationshipWithSelect relSelect = (RelationshipWithSelect) iterator.next();

				if (1 == relSelect.getLevel()) // level = 1 represents SC
				{
					BusinessObjectWithSelect objectWithSelect = relSelect.getTarget();
					currentRole = objectWithSelect.getSelectData(roleNameSelect);
					currentOrganization = objectWithSelect.getSelectData(organizationNameSelect);
				} else if (2 == relSelect.getLevel()) /*
														* level = 2 represents all those objects which are assigned to a security context, for
														* example Persons
														*/
				{
					BusinessObjectWithSelect relatedObjectWithSelect = relSelect.getTarget();
					Member currentMember = new Member();
					currentMember.pid = relatedObjectWithSelect.getSelectData("physicalid");

					if (membersList.add(currentMember)) {
						if (relatedObjectWithSelect.getSelectData("type").equals(DomainConstants.TYPE_PERSON)) {
							currentMember.isagroup = false;
							currentMember.name = relatedObjectWithSelect.getSelectData(KEY_NAME);
						} else if (relatedObjectWithSelect.getSelectData("type").equals(PeopleConstants.TYPE_GROUP_PROXY)
								|| relatedObjectWithSelect.getSelectData("type").equals(PeopleConstants.TYPE_GROUP)) {
							currentMember.isagroup = true;
							currentMember.uri = relatedObjectWithSelect.getSelectData(groupURISelectName);
						}

						Map<String, Object> member = new HashMap<String, Object>();

						if (currentMember.isagroup) {
							member.put(CSJsonParser.KEY_URI, currentMember.uri);
						} else {
							member.put(KEY_NAME, currentMember.name);
						}

						member.put(LIST_CURRENT_CTX_NAME, new StringList());
						members.put(currentMember.pid, member);
					}

					String currentSCName = currentRole + "." + currentOrganization + "." + projectName;
					((StringList) members.get(currentMember.pid)
							.get(LIST_CURRENT_CTX_NAME)).add(currentSCName);
				}
			}
		} finally {
			iterator.close();
		}
		return members;
	}

	private int updateMemberForCollabSpace(Context context,
			Person member,
			List<String> roles,
			List<String> organizations,
			List<String> operations,
			String projectName,
			StringList lstCurrentCtxName) throws Exception {
		Project project = Project.getProject(context, projectName);
		String projectOwnerName = project.getOwner(context).getName();
		project.close(context);

		int iInitialSize = lstCurrentCtxName.size();
		String policyName = SecurityContext.POLICY_SECURITY_CONTEXT;
		String vaultName = PropertyUtil.getSchemaProperty(context, SYMBOLICNAME_ROLE_ESERVICEPRODUCTION);
		StringList lstSCToAdd = new StringList();
		StringList lstSCToKeep = new StringList();
		String currentSecurityContextName;

		for (int i = 0; i < roles.size(); i = i + 1) {
			String operation = null;

			if (0 < operations.size()) {
				operation = operations.get(i);
			}

			currentSecurityContextName = roles.get(i) + "." + organizations.get(i) + "." + projectName;

			if (lstCurrentCtxName.contains(currentSecurityContextName)) {
				if (!CSJsonParser.OPERATION_REMOVE.equals(operation)) {
					if (null == operation || CSJsonParser.OPERATION_ADD.equals(operation)) {
						lstCurrentCtxName.remove(currentSecurityContextName);
					} else {
						throw new Exception("PNO022");
					}
				}
			} else {
				if (CSJsonParser.OPERATION_REMOVE.equals(operation)) {
					lstSCToKeep.add(currentSecurityContextName);
				} else {
					boolean backupAll = SecurityContext.doesSecurityContextExists(context, currentSecurityContextName);
					if (!backupAll) {
						try {
							ContextUtil.pushContext(context);
							SecurityContext newSC = new SecurityContext();
							newSC.create(context, roles.get(i), organizations.get(i), projectName, policyName, vaultName, null);
							newSC.setOwner(context, projectOwnerName);
							newSC.update(context);
						} finally {
							ContextUtil.popContext(context);
						}
					}

					lstSCToAdd.add(currentSecurityContextName);
				}
			}
		}

		int delta = iInitialSize + lstSCToAdd.size();

		SecurityContext.addSecurityContexts(context, member, lstSCToAdd);

		for (Iterator itr = lstSCToKeep.iterator(); itr.hasNext();) {
			String scName = (String) itr.next();
			boolean result = SecurityContext.doesSecurityContextExists(context, scName);
			if (!result) {
				itr.remove();
			}
		}

		delta = delta - lstCurrentCtxName.size() - lstSCToKeep.size();

		SecurityContext.removeSecurityContexts(context, member, lstCurrentCtxName);
		SecurityContext.removeSecurityContexts(context, member, lstSCToKeep);

		return delta;
	}

	private void getMembersCollabSpace(Context context,
			Project newProject,
			boolean members,
			boolean groupmembers,
			boolean splitMembers,
			JsonObjectBuilder jsonBuilder)
			throws Exception {
		StringList containerSelects = new StringList();
		StringList containedSelects = new StringList();

		containedSelects.addElement(CollabspaceServices.SELECT_SC_ORGANIZATION_NAME_COLLABSPACE);
		containedSelects.addElement(CollabspaceServices.SELECT_SC_ROLE_NAME_COLLABSPACE);
		containedSelects.addElement("physicalid");
		containedSelects.addElement(CollabspaceServices.SELECT_SC_ORGANIZATION_PID_COLLABSPACE);
		containedSelects.addElement(CollabspaceServices.SELECT_SC_ROLE_PID_COLLABSPACE);
		containedSelects.addElement(CollabspaceServices.SELECT_SC_ORGANIZATION_TITLE_COLLABSPACE);

		containerSelects.add("physicalid");
		containerSelects.add(KEY_NAME);

		if (groupmembers) {
			containerSelects.add(GroupProxy.SELECT_ATTR_GROUP_URI);
		}

		MapList projectSC = newProject.getRelatedObjects(context,
				PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT, /* relationship pattern */
				ServiceConstants.TYPE_SECURITY_CONTEXT, /* object pattern */
				containedSelects, /* object selects */
				null, /* relationship selects */
				true, /* to direction */
				false, /* from direction */
				(short) 1, /* recursion level */
				null, /* object where clause */
				null);

		String typesPattern = "";
		String relPattern = "";

		JsonArrayBuilder jsonMembersArrayBuilder = Json.createArrayBuilder();
		JsonArrayBuilder jsonGroupMembersArrayBuilder = Json.createArrayBuilder();

		List<String> memName = new ArrayList<String>();
		List<String> grpURI = new ArrayList<String>();
		List<String> memPid = new ArrayList<String>();

		List<String> organizationName = new ArrayList<String>();
		List<String> organizationPid = new ArrayList<String>();
		List<String> organizationTitle = new ArrayList<String>();
		List<String> roleName = new ArrayList<String>();
		List<String> rolePid = new ArrayList<String>();

		for (int i = 0; i < projectSC.size(); i++) {
			String scPid = (String) ((Map) projectSC.get(i)).get("physicalid");
			SecurityContext sc = new SecurityContext(scPid);

			if (members && groupmembers) {
				typesPattern = DomainConstants.TYPE_PERSON + "," + PeopleConstants.TYPE_GROUP_PROXY;
				relPattern = PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + ","
						+ PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT;
			} else if (members) {
				typesPattern = DomainConstants.TYPE_PERSON;
				relPattern = PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT;
			} else if (groupmembers) {
				typesPattern = PeopleConstants.TYPE_GROUP_PROXY;
				relPattern = PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT;
			}

			MapList sc_members = sc.getRelatedObjects(context,
					relPattern,
					typesPattern,
					containerSelects,
					null,
					true,
					false,
					(short) 1,
					null,
					null);

			for (int j = 0; j < sc_members.size(); j++) {
				memPid.add((String) ((Map) sc_members.get(j)).get("physicalid"));
				memName.add((String) ((Map) sc_members.get(j)).get(KEY_NAME));
				grpURI.add((String) ((Map) sc_members.get(j)).get(GroupProxy.SELECT_ATTR_GROUP_URI));

				organizationPid.add((String) ((Map) projectSC.get(i)).get(CollabspaceServices.SELECT_SC_ORGANIZATION_PID_COLLABSPACE));
				organizationName.add((String) ((Map) projectSC.get(i)).get(CollabspaceServices.SELECT_SC_ORGANIZATION_NAME_COLLABSPACE));
				rolePid.add((String) ((Map) projectSC.get(i)).get(CollabspaceServices.SELECT_SC_ROLE_PID_COLLABSPACE));
				roleName.add((String) ((Map) projectSC.get(i)).get(CollabspaceServices.SELECT_SC_ROLE_NAME_COLLABSPACE));
				organizationTitle.add((String) ((Map) projectSC.get(i)).get(CollabspaceServices.SELECT_SC_ORGANIZATION_TITLE_COLLABSPACE));
			}
		}

		String curMemPid = "";
		String curMemName = "";
		String curgrpURI = "";
		List<String> curOrgName = new ArrayList<String>();
		List<String> curOrgPid = new ArrayList<String>();
		List<String> curOrgTitle = new ArrayList<String>();
		List<String> curRoleName = new ArrayList<String>();
		List<String> curRolePid = new ArrayList<String>();

		// each pass consumes all entries of the first remaining member, so the index stays at 0
		for (int i = 0; i < memName.size(); i = i - 1, i = i + 1) {
			JsonObjectBuilder jsonOBJBuilder = Json.createObjectBuilder();

			curMemPid = memPid.get(i);
			curMemName = memName.get(i);
			curgrpURI = grpURI.get(i);

			for (int j = i; j < memName.size(); j = j + 1) {
				if (curMemName.equals(memName.get(j))) {
					curOrgPid.add(organizationPid.get(j));
					String organizationAdd = organizationName.get(j);
					curOrgName.add(organizationAdd);
					String organizationTitleInT = organizationTitle.get(j);
					if ("".equals(organizationTitleInT) || null == organizationTitleInT) {
						curOrgTitle.add(organizationAdd);
					} else {
						curOrgTitle.add(organizationTitleInT);
					}
					curRolePid.add(rolePid.get(j));
					curRoleName.add(roleName.get(j));
					organizationPid.remove(j);
					organizationName.remove(j);
					organizationTitle.remove(j);
					rolePid.remove(j);
					roleName.remove(j);
					memPid.remove(j);
					memName.remove(j);
					grpURI.remove(j);
					j = j - 1;
				}
			}

			jsonOBJBuilder.add(JsonUtil.JSON_key_pid, curMemPid);

			if (null == curgrpURI || "".equals(curgrpURI)) {
				jsonOBJBuilder.add(JsonUtil.JSON_key_name, curMemName);
			} else {
				String uri = curgrpURI;
				if (uri.startsWith("<") && uri.endsWith(">")) {
					uri = uri.substring(1, uri.length() - 1);
				}
				jsonOBJBuilder.add(CSJsonParser.KEY_URI, uri);
			}

			JsonArrayBuilder jsonCouples = Json.createArrayBuilder();

			String tmpOrgName = "";
			String tmpOrgTitle = "";
			String tmpOrgPid = "";

			for (int k = 0; k < curOrgName.size(); k = k - 1, k = k + 1) {
				tmpOrgName = curOrgName.get(k);
				tmpOrgPid = curOrgPid.get(k);
				tmpOrgTitle = curOrgTitle.get(k);
				for (int l = k; l < curOrgName.size(); l = l + 1) {
					JsonObjectBuilder jsonCoupleOBJBuilder = Json.createObjectBuilder();
					if (tmpOrgName.equals(curOrgName.get(l))) {
						JsonObjectBuilder jsonOrganization = Json.createObjectBuilder();
						JsonObjectBuilder jsonRole = Json.createObjectBuilder();

						jsonOrganization.add(JsonUtil.JSON_key_name, tmpOrgName);
						jsonRole.add(JsonUtil.JSON_key_name, curRoleName.get(l));

						jsonOrganization.add(JsonUtil.JSON_key_pid, tmpOrgPid);
						jsonOrganization.add(JsonUtil.JSON_key_title, tmpOrgTitle);
						jsonRole.add(JsonUtil.JSON_key_pid, curRolePid.get(l));

						jsonCoupleOBJBuilder.add(JsonUtil.JSON_key_organization, jsonOrganization);
						jsonCoupleOBJBuilder.add(JsonUtil.JSON_key_role, jsonRole);

						jsonCouples.add(jsonCoupleOBJBuilder);

						curOrgName.remove(l);
						curOrgPid.remove(l);
						curOrgTitle.remove(l);
						curRoleName.remove(l);
						curRolePid.remove(l);
						l = l - 1;
					}
				}
			}
			jsonOBJBuilder.add(JsonUtil.JSON_key_couples, jsonCouples);
			if (null == curgrpURI || "".equals(curgrpURI)) {
				jsonMembersArrayBuilder.add(jsonOBJBuilder);
			} else {
				if (splitMembers) {
					jsonGroupMembersArrayBuilder.add(jsonOBJBuilder);
				} else {
					jsonMembersArrayBuilder.add(jsonOBJBuilder);
				}
			}

			curOrgName.clear();
			curRoleName.clear();
			curOrgPid.clear();
			curRolePid.clear();
			curOrgTitle.clear();
		}

		if (splitMembers) {
			if (members) {
				jsonBuilder.add(JsonUtil.JSON_key_members, jsonMembersArrayBuilder);
			}
			if (groupmembers) {
				jsonBuilder.add(SELECT_GROUP_MEMBERS, jsonGroupMembersArrayBuilder);
			}
		} else {
			jsonBuilder.add(JsonUtil.JSON_key_members, jsonMembersArrayBuilder);
		}
	}

	private String getProxyTicket(HttpSession session, String service) throws FrameworkException {
		String ticket = "";
		if (null != session) {
			final Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
			if (assertion != null) {
				final AttributePrincipal principal = assertion.getPrincipal();
				if (principal != null) {
					ticket = principal.getProxyTicketFor(service);
					if (ticket == null) {
						throw new FrameworkException("Error: #1502199: unable to retrieve proxy ticket for service " + service);
					}
				}
			}
		}
		return ticket;
	}

	private String httpMethod(String inputUrl, String methodType, String dataValue)
			throws IOException {
		URL url = new URL(inputUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(methodType);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-type", "application/json");

		if ("POST".equals(methodType)) {
			try (DataOutputStream os = new DataOutputStream(connection.getOutputStream())) {
				os.write(dataValue.getBytes(StandardCharsets.UTF_8));
			}
		}

		InputStream in;
		int code = connection.getResponseCode();
		if (code / 100 == 2) {
			in = connection.getInputStream();
		} else {
			in = connection.getErrorStream();
		}

		StringBuilder responseString = new StringBuilder();
		if (null != in) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty()) {
						responseString.append(line);
					}
				}
			}
		}

		connection.disconnect();

		return responseString.toString();
	}

	private int updateGrpMemberForCollabSpace(Context context,
			GroupProxy member,
			List<String> roles,
			List<String> organizations,
			List<String> operations,
			String projectName,
			StringList lstCurrentCtxName) throws Exception {
		Project project = Project.getProject(context, projectName);
		String projectOwnerName = project.getOwner(context).getName();
		project.close(context);

		int iInitialSize = lstCurrentCtxName.size();
		String policyName = SecurityContext.POLICY_SECURITY_CONTEXT;
		String vaultName = PropertyUtil.getSchemaProperty(context, SYMBOLICNAME_ROLE_ESERVICEPRODUCTION);
		StringList lstSCToAdd = new StringList();
		StringList lstSCToKeep = new StringList();
		String currentSecurityContextName;

		for (int i = 0; i < roles.size(); i = i + 1) {
			String operation = null;

			if (0 < operations.size()) {
				operation = operations.get(i);
			}

			currentSecurityContextName = roles.get(i) + "." + organizations.get(i) + "." + projectName;

			if (lstCurrentCtxName.contains(currentSecurityContextName)) {
				if (!CSJsonParser.OPERATION_REMOVE.equals(operation)) {
					if (null == operation || CSJsonParser.OPERATION_ADD.equals(operation)) {
						lstCurrentCtxName.remove(currentSecurityContextName);
					} else {
						throw new Exception("PNO022");
					}
				}
			} else {
				if (CSJsonParser.OPERATION_REMOVE.equals(operation)) {
					lstSCToKeep.add(currentSecurityContextName);
				} else {
					boolean backupAll = SecurityContext.doesSecurityContextExists(context, currentSecurityContextName);
					if (!backupAll) {
						try {
							ContextUtil.pushContext(context);
							SecurityContext newSC = new SecurityContext();
							newSC.create(context, roles.get(i), organizations.get(i), projectName, policyName, vaultName, null);
							newSC.setOwner(context, projectOwnerName);
							newSC.update(context);
						} finally {
							ContextUtil.popContext(context);
						}
					}

					lstSCToAdd.add(currentSecurityContextName);
				}
			}
		}

		int delta = iInitialSize + lstSCToAdd.size();

		member.assignSecurityContexts(context, lstSCToAdd);

		for (Iterator itr = lstSCToKeep.iterator(); itr.hasNext();) {
			String scName = (String) itr.next();
			boolean result = SecurityContext.doesSecurityContextExists(context, scName);
			if (!result) {
				itr.remove();
			}
		}

		delta = delta - lstCurrentCtxName.size() - lstSCToKeep.size();

		member.unassignSecurityContexts(context, lstCurrentCtxName);
		member.unassignSecurityContexts(context, lstSCToKeep);

		return delta;
	}

	private Project createCollaborativeSpace(Context context,
			String name,
			String title,
			String description,
			Map attributes,
			String owner)
			throws Exception {
		String role = PropertyUtil.getSchemaProperty(context, SYMBOLICNAME_ROLE_ESERVICEPRODUCTION);

		Project newProject = new Project();

		if (!Project.doesProjectExists(context, name)) {
			newProject.create(context,
					name,
					PropertyUtil.getSchemaProperty(context, Project.POLICY_PNO_PROJECT),
					role,
					null);
		} else {
			return null;
		}

		try {
			if (null == owner || "".equals(owner)) {
				throw new Exception("PNO026");
			}

			newProject.setOwner(context, owner);
			newProject.setDescription(context, description);
			if (null != title && title.isEmpty()) {
				throw new Exception("PNO027");
			}
			newProject.setAttributeValue(context, PropertyUtil.getSchemaProperty(context, SYMBOLICNAME_ATTRIBUTE_TITLE), title != null ? title : name);
			newProject.setAttributeValues(context, attributes);
			newProject.update(context);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		return newProject;
	}

	private Project updateCollaborativeSpace(Context context,
			String name,
			String title,
			String description,
			Map attributes,
			String owner,
			boolean patch)
			throws Exception {
		Project newProject = null;

		if (!Project.doesProjectExists(context, name)) {
			throw new Exception("PNO025");
		} else {
			newProject = Project.getProject(context, name);
		}

		try {
			String currentOwner = newProject.getOwner(context).getName();

			if (!patch && (null == owner || !owner.equals(currentOwner))) {
				throw new Exception("PNO024");
			}

			String family = newProject.getFamily(context);

			if (!patch && (attributes.get(Project.ATTRIBUTE_FAMILY) == null || !attributes.get(Project.ATTRIBUTE_FAMILY).equals(family))) {
				throw new Exception("PNO023");
			}

			if (FAMILY_STANDARDTEAM.equals(family) && !VISIBILITY_PUBLIC.equals(attributes.get(Project.ATTRIBUTE_VISIBILITY))) {
				if (!patch || null != attributes.get(Project.ATTRIBUTE_VISIBILITY)) {
					throw new Exception("PNO021");
				}
			}

			if (!patch || null != description) {
				newProject.setDescription(context, description);
			}
			if (null != title && title.isEmpty()) {
				throw new Exception("PNO027");
			}
			if (!patch || null != title) {
				newProject.setAttributeValue(context, PropertyUtil.getSchemaProperty(context, SYMBOLICNAME_ATTRIBUTE_TITLE), title != null ? title : name);
			}

			attributes.remove(Project.ATTRIBUTE_FAMILY);

			if (!patch || null != attributes.get(Project.ATTRIBUTE_VISIBILITY)) {
				newProject.setAttributeValues(context, attributes);
			}
			newProject.update(context);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		return newProject;
	}
}
