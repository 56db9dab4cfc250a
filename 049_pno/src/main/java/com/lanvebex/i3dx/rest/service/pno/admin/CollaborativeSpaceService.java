/*
 * Exposes REST endpoints under /admin/collaborativespace that create, list, update and read
 * collaborative spaces stored as Project objects, list the projects a person belongs to, and list
 * template families. Each handler first turns the HTTP request into a matrix Context through the
 * inherited auth method and answers 401 when no context comes back. Creation, listing and family
 * lookup are scoped to the caller's preferred UI solution from SolutionService, so a space created
 * here carries the solution value that the listing filters on. getFamilies chains
 * getProjectTemplates, which runs an MQL query for template names, and getProjectTemplateInfos,
 * which reads each template's attributes, and keeps only templates of the caller's solution. Every
 * reply is a JSON string built with javax.json.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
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

/**
 * This class contains all HTTP requests for the collaborative Space
 *
 */
@Path("/admin/collaborativespace")
public class CollaborativeSpaceService extends AuthenticateService {

	/**
	 * This method creates a CollaborativeSpace
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param tenant
	 *            Tenant UI Context
	 * @param ctx
	 *            Vault UI Context
	 * @param name
	 *            name of the CollaborativeSpace to create
	 * @param description
	 *            Description for the CollaborativeSpace
	 * @param family
	 *            Family of the project
	 * @param visibility
	 *            visibility for the project
	 * @param organization
	 *            ORganization of the CollaborativeSpace
	 * @param parent
	 *            Parent Project
	 * @throws Exception
	 */

	@POST
	@Path("/collaborativesspaces")
	public Response createCollaborativeSpace(@Context HttpServletRequest request, // http requeste
			@DefaultValue("") @FormParam("ctx") String ctx, // ctx Vault UI
			@DefaultValue("") @FormParam("tenant") String tenant, // Tenant name
			@DefaultValue("") @FormParam("name") String name, // project name
			@DefaultValue("") @FormParam("description") String description, // description
			@DefaultValue("") @FormParam("family") String family, // family
			@DefaultValue("") @FormParam("visibility") String visibility, // visibility
			@DefaultValue("") @FormParam("organization") String organization, // organization
			@DefaultValue("") @FormParam("parent") String parent) throws Exception
	{

		matrix.db.Context context = null;
		Response response = null;

		// Unlike the GET handlers, an exception thrown by auth is not caught here and propagates
		// out of the method.
		context = auth(request);

		// A null context means auth yielded no session, so the request is answered with 401.
		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			try {
				// fill the project object
				Project project = new Project();
				// The value read from this schema property is passed as the policy argument of
				// Project.create.
				String policy = PropertyUtil.getSchemaProperty("vault_eServiceProduction");
				String defaultSolutionProject = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
						.getUserPreferredUISolution(context);

				// The solution comes from the caller's preferred UI solution, not from the
				// request, so the new space matches the filter used by getCollaborativesSpaces.
				HashMap<String, String> optionalAtttributes = new HashMap<String, String>(2);
				optionalAtttributes.put(Project.ATTRIBUTE_SOLUTION, defaultSolutionProject);
				optionalAtttributes.put(Project.ATTRIBUTE_VISIBILITY, visibility);
				optionalAtttributes.put(Project.ATTRIBUTE_FAMILY, family);
				// The setters below act on the object created here, so creation must run first;
				// update is called once after all of them.
				project.create(context, name, null, policy, optionalAtttributes);
				project.setOrganizationOwner(context, organization);
				project.setParentProject(context, parent);
				project.setDescription(context, description);

				project.update(context);

				// The reply echoes the request values rather than reading them back from the
				// database.
				builder.add("visibility", visibility);
				builder.add("description", description);
				builder.add("name", name);

				response = Response.ok(builder.build().toString()).build();
			} catch (MatrixException e) {
				response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
				e.printStackTrace();
			}
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		return response;
	}

	/**
	 * This method returns all the CollaborativeSpaces
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param tenant
	 *            Tenant UI Context
	 * @param ctx
	 *            Vault UI Context
	 * @param pattern
	 *            pattern of the CollaborativeSpace to search
	 * @throws Exception
	 */

	@GET
	@Path("/collaborativesspaces")
	public Response getCollaborativesSpaces(@Context HttpServletRequest request, // http requeste
			@DefaultValue("") @QueryParam("ctx") String ctx, // ctx VAult Context
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @QueryParam("pattern") String pattern) throws Exception { // pattern
																						// for
																						// the
																						// search
		matrix.db.Context context = null;
		// An authentication failure is only logged, leaving context null so the request falls
		// through to the 401 branch.
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING,
					"CollaborativeSpaceService: Error during second authentication", e);
		}

		Response response = null;

		if (context != null) {

			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = null;
			arrayBuilder = Json.createArrayBuilder();
			StringList objectSelects = new StringList(1);
			objectSelects.addElement(DomainConstants.SELECT_NAME);
			String solution = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
					.getUserPreferredUISolution(context);
			// Restricts the search to projects whose solution attribute equals the caller's
			// solution; for a solution S the clause reads attribute[...].value == 'S'.
			String whereExpression = "attribute[" + PeopleConstants.ATTRIBUTE_SOLUTION + "].value == '" + solution + "'";
			// pattern is handed to getProjects as the name pattern; an absent query parameter
			// arrives as an empty string.
			MapList mapList = Project.getProjects(context, pattern, objectSelects, whereExpression);
			for (int i = 0; i < mapList.size(); i++) {
				// Each row is a Map keyed by the selects, and only the name was selected, so the
				// full Project is fetched again by name to read its other fields.
				String projectName = (String) ((Map) mapList.get(i)).get(DomainConstants.SELECT_NAME);
				Project locProject = Project.getProject(context, projectName);
				JsonObjectBuilder detailsBuilder = Json.createObjectBuilder();
				JsonObjectBuilder builderPathcollaborativesapce = Json.createObjectBuilder();

				Project parentProject = locProject.getParentProject(context);

				String parent = "";
				String family = locProject.getFamily(context);
				String description = locProject.getDescription();
				String visibility = locProject.getVisibility(context);

				// A project without a parent reports parent as an empty string.
				if (parentProject != null) {
					parent = parentProject.getName();
				}

				detailsBuilder.add("description", description);
				detailsBuilder.add("family", family);
				detailsBuilder.add("visibility", visibility);
				detailsBuilder.add("parent", parent);
				builderPathcollaborativesapce.add("project", projectName);
				builderPathcollaborativesapce.add("details", detailsBuilder);

				arrayBuilder.add(builderPathcollaborativesapce);

			}

			// The reply has the shape
			// {"collaborativesspaces":[{"project":name,"details":{description,family,visibility,parent}}]}.
			builder.add("collaborativesspaces", arrayBuilder);

			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}

		return response;
	}

	/**
	 * This method update the CollaborativeSpace
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param name
	 *            name of the CollaborativeSpace to update
	 * @param description
	 *            Description for the CollaborativeSpace
	 * @param visibility
	 *            visibility for the project
	 * @param family
	 *            Family of the project
	 * @throws Exception
	 */

	@PUT
	@Path("/collaborativesspaces")
	public Response updateCollaborativeSpace(@Context HttpServletRequest request, // http
																					// requeste
			@DefaultValue("") @QueryParam("name") String name, // project name
			@DefaultValue("") @QueryParam("description") String description, // description
			@DefaultValue("") @QueryParam("visibility") String visibility, // visibility
			@DefaultValue("") @QueryParam("family") String family)

			throws Exception {

		matrix.db.Context context = null;
		Response response = null;

		context = auth(request);

		if (context != null) {
			try {
				// The project is found by its exact name; every query parameter of this method
				// defaults to an empty string.
				Project project = Project.getProject(context, name);

				JsonObjectBuilder builder = Json.createObjectBuilder();
				// Opens an update transaction; the values are written and read back inside it, so
				// the reply shows what was stored before commit.
				context.start(true);

				AttributeList atts = new AttributeList(2);
				// Visibility and family are written in one call; an absent parameter writes an
				// empty string.
				atts.addElement(new Attribute(new AttributeType(Project.ATTRIBUTE_VISIBILITY), visibility));
				atts.addElement(new Attribute(new AttributeType(Project.ATTRIBUTE_FAMILY), family));

				project.setAttributeValues(context, atts);
				project.setDescription(context, description);

				builder.add("visibility", project.getVisibility(context));
				builder.add("description", project.getDescription());
				builder.add("family", project.getFamily(context));
				builder.add("name", name);

				context.commit();
				context.shutdown();
				response = Response.ok(builder.build().toString()).build();
			} catch (MatrixException e) {
				response = Response.serverError().entity(e.toString()).build();
				e.printStackTrace();
				try {
					if (context.isTransactionActive())
						context.abort();
					context.shutdown();
				} catch (Exception e1) {
				}
			}
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		// The final response is logged at WARNING level on every path, including 401.
		java.util.logging.Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING,
				"users: Response =[" + response + "]");

		return response;
	}

	/**
	 * This method returns a CollaborativeSpace details
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param ctx
	 *            Vault UI Context
	 * @param pattern
	 *            name of the CollaborativeSpace
	 * @throws MatrixException
	 */

	@GET
	@Path("/details")
	public Response getCollaborativeSpaceDetail(@Context HttpServletRequest request, // http
																					// requeste
			@DefaultValue("") @QueryParam("ctx") String ctx, // ctx VAult Context
			@DefaultValue("") @QueryParam("pattern") String pattern) // pattern
																		// for
																		// the
																		// search
			throws MatrixException {
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING,
					"users: Error during second authentication", e);
		}

		Response response = null;

		if (context != null) {

			JsonObjectBuilder builder = Json.createObjectBuilder();
			try {
				// pattern is used as an exact project name here, not as a wildcard.
				Project locProject = Project.getProject(context, pattern);

				builder.add("visibility", locProject.getVisibility(context));
				builder.add("description", locProject.getDescription());
				builder.add("family", locProject.getFamily(context));
				builder.add("name", pattern);
			} catch (MatrixException e) {

			}

			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}

		return response;
	}

	/**
	 * Finds Project objects that have a Member relationship to an object named person and returns
	 * the names on one page of results.
	 */
	public Response getMembers(@Context HttpServletRequest request, // http
																	// requeste
			@DefaultValue("") @QueryParam("person") String person, // person
																	// name
			@DefaultValue("1") @QueryParam("pageNumber") int pageNumber, // page
																			// number
			@DefaultValue("100") @QueryParam("pageSize") int pageSize) // page
																		// size

			throws Exception {
		matrix.db.Context context = null;

		context = auth(request);

		Response response = null;

		if (context != null) {

			JsonObjectBuilder builder = Json.createObjectBuilder();

			JsonArrayBuilder arrayBuilder = null;
			arrayBuilder = Json.createArrayBuilder();

			StringList objectSelects = new StringList(1);
			objectSelects.addElement(DomainConstants.SELECT_NAME);

			Query query = new Query();
			// The vault pattern * searches all vaults.
			query.setVaultPattern("*");
			query.setWhereExpression("from[" + DomainConstants.RELATIONSHIP_MEMBER + "].to.name == '" + person + "'");

			query.setBusinessObjectType(DomainConstants.TYPE_PROJECT);

			QueryIterator queryResults = null;
			// Opens a read transaction, ended by the abort below since nothing is written.
			context.start(false);

			// collection of businessObjectWithSelect Type object
			queryResults = query.getIterator(context, objectSelects, (short) 100, objectSelects);

			BusinessObjectWithSelectList nodes = null;

			// Get Nodes for Page Number
			for (int i = 0; i < pageNumber; i++) {
				nodes = queryResults.drainPage();
				queryResults.nextPage();
			}
			queryResults.close();

			// if any project(s) is found
			if (nodes != null) {
				// Iterate over all projects
				for (int i = 0; i < nodes.size(); i++) {

					BusinessObjectWithSelect obj = nodes.getElement(i);
					String projectName = (String) obj.getSelectData(DomainConstants.SELECT_NAME);

					JsonObjectBuilder memberBuilder = Json.createObjectBuilder();

					memberBuilder.add("name", projectName);

					arrayBuilder.add(memberBuilder);
				}
				builder.add("persons", arrayBuilder);
			}

			context.abort();

			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}

		return response;
	}

	/**
	 * This method returns the families of the project templates
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param ctx
	 *            Vault UI Context
	 * @throws Exception
	 */

	@GET
	@Path("/families")
	public Response getFamilies(@Context HttpServletRequest request, // http
																		// requeste
			@DefaultValue("") @QueryParam("ctx") String ctx)

			throws Exception {
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING,
					"CollaborativeSpace: Error during second authentication", e);
		}

		Response response = null;

		if (context != null) {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = null;
			arrayBuilder = Json.createArrayBuilder();
			try {
				// Template names come from an MQL query over all objects of the template type.
				StringList projectTemplates = getProjectTemplates(context);

				for (Iterator it = projectTemplates.iterator(); it.hasNext();) {
					String templateName = (String) it.next();

					// The map is empty for a template of another solution, otherwise it holds
					// exactly Family and Visibility.
					Map infos = getProjectTemplateInfos(context, templateName);

					// Two entries are read per pass, so with the two-entry map the body runs once
					// and with the empty map not at all.
					for (Iterator iterator = infos.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, String> entryFamilly = (Map.Entry<String, String>) iterator.next();
						Map.Entry<String, String> entryVisibility = (Map.Entry<String, String>) iterator.next();

						JsonObjectBuilder familiesBuilder = Json.createObjectBuilder();

						familiesBuilder.add("family", entryFamilly.getValue());
						familiesBuilder.add("visibility", entryVisibility.getValue());
						arrayBuilder.add(familiesBuilder);

					}

				}
				builder.add("families", arrayBuilder);
			} catch (Exception e) {
				try {
					if (context.isTransactionActive())
						context.abort();
					context.shutdown();
				} catch (Exception e1) {
				}
			}
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}

		return response;
	}

	/**
	 * Runs an MQL temp query over every object of type VPLM Project Template, any name and
	 * revision, dumping the selected fields with '|' as separator; on failure the trace is printed
	 * and the names gathered so far are returned.
	 */
	public StringList getProjectTemplates(matrix.db.Context context) {
		String mql = "temp query bus 'VPLM Project Template' * * select name dump '|'";

		StringList templates = new StringList();
		try {
			String result = MqlUtil.mqlCommand(context, mql);

			// Each output line is one object, and the selected name is its last '|'-separated
			// field, so a line a|b|T1 yields T1.
			StringTokenizer tokenizer = new StringTokenizer(result, "\n");

			while (tokenizer.hasMoreTokens()) {
				String currentTokenInfo = tokenizer.nextToken();
				String templateName = currentTokenInfo.substring(currentTokenInfo.lastIndexOf("|") + 1,
						currentTokenInfo.length());

				templates.addElement(templateName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templates;
	}

	/**
	 * Reads the Family, Visibility and Solution attributes of one template and returns Family and
	 * Visibility only when its solution matches the caller's preferred one.
	 */
	public Map getProjectTemplateInfos(matrix.db.Context context, String projectTemplateName) {
		Map retval = new HashMap();
		// A null or empty template name returns an empty map without querying.
		if ((projectTemplateName == null) || (projectTemplateName.length() == 0)) {
			return retval;
		}
		// Placeholders $1 to $7 are filled in order from the array: type, name, revision "-",
		// three attribute selects and the dump separator.
		String mql = "print bus $1 $2 $3 select $4 $5 $6 dump $7";
		try {
			String result = MqlUtil.mqlCommand(context, mql,
					new String[] { "VPLM Project Template", projectTemplateName, "-", "attribute[Family]",
							"attribute[Visibility]", "attribute[Solution]", "|" });
			String solutionUser = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
					.getUserPreferredUISolution(context);
			// The output is Family|Visibility|Solution; for F1|Public|S1 the solution is S1, the
			// family F1 and the visibility Public.
			String solution = result.substring(result.lastIndexOf("|") + 1, result.length());
			// Templates of another solution leave the map empty, which makes getFamilies skip
			// them.
			if (solution.equals(solutionUser)) {
				retval.put("Family", result.substring(0, result.indexOf("|")));
				retval.put("Visibility", result.substring(result.indexOf("|") + 1, result.lastIndexOf("|")));
			}
		} catch (Exception e) {
			// On failure the trace is printed and the map is returned as built so far, usually
			// empty.
			e.printStackTrace();
		}
		return retval;
	}
}
