/*
 * Serves REST endpoints under /admin/role that list, create and update business roles. Each
 * endpoint first calls the inherited auth with the request to get a database context, and a null
 * context gives a 401 reply. The two read endpoints look roles up through a filter on the user's
 * preferred UI solution. That filter also admits roles with an empty solution attribute unless the
 * solution is Team. Each role found is turned into a JSON object with its name, description,
 * parent and first child name. The write endpoints check existence with doesRoleExists before
 * acting and report the outcome in a JSON message field.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.util.MapList;
import com.calnera.vplm.posbusinessmodel.BusinessRole;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class contains all HTTP requests for the role page
 *
 */
@Path("/admin/role")
public class RoleService extends AuthenticateService {

	/**
	 * This method returns all roles
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param pattern
	 *            pattern of the role to search
	 * @throws Exception
	 */

	@GET
	@Path("/roles")
	public Response getRoles(@Context HttpServletRequest request, // http +
																	// Vault UI
																	// requeste
			@DefaultValue("") @QueryParam("pattern") String pattern) // pattern
																		// for
																		// the
																		// search
			throws Exception {
		// Stays null when auth throws, which sends the request down the 401 branch below instead
		// of failing the call.
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "Roles: Error during second authentication",
					e);
		}

		Response response = null;

		if (context != null) {

			// The outer object wraps the array under the roles key, and each array element
			// describes one role.
			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = null;
			arrayBuilder = Json.createArrayBuilder();
			try {
				// Only name and id are selected: the id rebuilds a BusinessRole for further
				// lookups and the name goes straight into the reply. The same list is reused for
				// the child lookup.
				StringList members = new StringList(2);
				members.addElement(DomainConstants.SELECT_NAME);
				members.addElement(DomainConstants.SELECT_ID);
				String solution = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
						.getUserPreferredUISolution(context);
				String whereExpression = "attribute[" + PeopleConstants.ATTRIBUTE_SOLUTION + "].value == '" + solution
						+ "'";
				// For any solution other than Team the filter also admits roles whose solution
				// attribute is empty. For solution X the expression becomes (attribute[...].value
				// == 'X') || (attribute[...].value == ''), while Team keeps only the exact match.
				if (!"Team".equals(solution)) {
					whereExpression = "(" + whereExpression + ") || (attribute[" + PeopleConstants.ATTRIBUTE_SOLUTION
							+ "].value == '')";
				}
				// pattern defaults to an empty string when the query parameter is absent and is
				// handed to getRoles unchanged.
				MapList mapList = BusinessRole.getRoles(context, pattern, members, whereExpression);

				for (int i = 0; i < mapList.size(); i++) {

					JsonObjectBuilder detailsBuilder = Json.createObjectBuilder();
					BusinessRole busRole = new BusinessRole((String) ((Map) mapList.get(i)).get(DomainConstants.SELECT_ID));

					String role = (String) ((Map) mapList.get(i)).get(DomainConstants.SELECT_NAME);
					String description = busRole.getDescription(context);
					BusinessRole parentRole = busRole.getParentRole(context);
					// Each role found costs further database calls for its description, parent and
					// children, so the work grows with the number of matches.
					MapList childRoles = busRole.getChildRoles(context, 0, members, "");

					String parentRoleName = "";
					String childRoleName = "";

					if (parentRole != null) {
						parentRoleName = parentRole.getName(context);
					}

					// Only the name of the first entry returned is kept in the child field. A role
					// with no children gets an empty string here, as one with no parent does
					// above.
					if (childRoles.size() != 0) {
						childRoleName = (String) ((Map) childRoles.get(0)).get(DomainConstants.SELECT_NAME);
					}

					detailsBuilder.add("name", role);
					detailsBuilder.add("description", description);
					detailsBuilder.add("parent", parentRoleName);
					detailsBuilder.add("child", childRoleName);

					arrayBuilder.add(detailsBuilder);

				}

				builder.add("roles", arrayBuilder);

				// The body is the built JSON as text, e.g.
				// {"roles":[{"name":"R","description":"D","parent":"P","child":""}]}.
				response = Response.ok(builder.build().toString()).build();
			} catch (MatrixException e) {
				// Only MatrixException is caught here; other exceptions propagate, since the
				// method declares throws Exception.
				response = Response.serverError().entity(e.toString()).build();
				e.printStackTrace();
				// Aborts any active transaction and shuts the context down. Exceptions from this
				// cleanup are swallowed so the 500 reply carrying the exception text is still
				// returned.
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

		return response;
	}

	@GET
	@Path("/childs")
	public Response getChilds(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("role") String role)
			throws Exception {
		matrix.db.Context context = null;
		try {
			context = auth(request);
		} catch (Exception e) {
			Logger.getLogger(RoleService.class.getName()).log(Level.WARNING, "Roles: Error during second authentication",
					e);
		}

		Response response = null;

		if (context != null) {

			JsonObjectBuilder builder = Json.createObjectBuilder();
			JsonArrayBuilder arrayBuilder = null;
			arrayBuilder = Json.createArrayBuilder();
			try {
				StringList members = new StringList(2);
				members.addElement(DomainConstants.SELECT_NAME);
				members.addElement(DomainConstants.SELECT_ID);
				String solution = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
						.getUserPreferredUISolution(context);
				// Same filter as in getRoles, but with the attribute name written inline rather
				// than taken from PeopleConstants.
				String whereExpression = "attribute[PnO Solution].value == '" + solution + "'";
				if (!"Team".equals(solution)) {
					whereExpression = "(" + whereExpression + ") || (attribute[PnO Solution].value == '')";
				}
				// The role parameter serves as the search pattern and defaults to an empty string.
				MapList mapList = BusinessRole.getRoles(context, role, members, whereExpression);

				// Children are listed only when the search yields exactly one role. With zero or
				// several matches the roles key is never added and the reply is an empty JSON
				// object {}.
				if (mapList.size() == 1) {
					BusinessRole busrole = new BusinessRole((String) ((Map) mapList.get(0)).get(DomainConstants.SELECT_ID));

					// Only the lookup of the named role is filtered by solution; its children are
					// taken as getChildRoles returns them.
					MapList childRoles = busrole.getChildRoles(context, 0, members, "");

					for (int i = 0; i < childRoles.size(); i++) {

						JsonObjectBuilder detailsBuilder = Json.createObjectBuilder();
						BusinessRole busRole = new BusinessRole((String) ((Map) childRoles.get(i)).get(DomainConstants.SELECT_ID));

						String roleName = (String) ((Map) childRoles.get(i)).get(DomainConstants.SELECT_NAME);
						String description = busRole.getDescription(context);
						BusinessRole parentRole = busRole.getParentRole(context);
						// Each child is described exactly like a role in getRoles, including its
						// own parent and the name of its first child.
						MapList childs = busRole.getChildRoles(context, 0, members, "");

						String parentRoleName = "";
						String childRoleName = "";

						if (parentRole != null) {
							parentRoleName = parentRole.getName(context);
						}

						if (childs.size() != 0) {
							childRoleName = (String) ((Map) childs.get(0)).get(DomainConstants.SELECT_NAME);
						}

						detailsBuilder.add("name", roleName);
						detailsBuilder.add("description", description);
						detailsBuilder.add("parent", parentRoleName);
						detailsBuilder.add("child", childRoleName);

						arrayBuilder.add(detailsBuilder);

					}

					builder.add("roles", arrayBuilder);

				}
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

		return response;
	}

	/**
	 * This method create a role
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param name
	 *            name of the role to create
	 * @param description
	 *            Description of the role to create
	 * @param parent
	 *            Parent role
	 * @throws Exception
	 */

	@POST
	@Path("/roles")
	public Response createRole(
			@Context HttpServletRequest request, @DefaultValue("") @FormParam("name") String name, // name
			@DefaultValue("") @FormParam("description") String description, // description
			@DefaultValue("") @FormParam("parent") String parent) throws Exception { // parent role
		matrix.db.Context context = null;
		Response response = null;
		// Built before authentication so that the text of an auth failure can be stored under the
		// exception key.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		try {
			context = auth(request);
		} catch (Exception e) {
			builder.add("exception", e.toString());
		}

		if (context != null) {

			try {
				// A name that already exists is not created again, so a repeated POST with the
				// same name is answered with Role already exists.
				if (BusinessRole.doesRoleExists(context, name) == false) {
					BusinessRole role = new BusinessRole();
					role.create(context, name, null, null, null);
					role.setDescription(context, description);
					// The parent is linked only if a role with that name exists. An empty or
					// unknown parent leaves the new role without one and still reports SUCCESS.
					if (BusinessRole.doesRoleExists(context, parent)) {
						role.setParentRole(context, parent);

					}
					builder.add("message", "SUCCESS");
				} else {
					builder.add("message", "Role already exists.");
				}

			} catch (Exception e) {
				response = Response.serverError().entity(e).build();
				e.printStackTrace();
				builder.add("message", "ABORT");
				// Aborts the context's transaction once the failure has been noted as ABORT in the
				// message.
				context.abort();
			}

			// Every authenticated call ends here with status 200, so the client reads SUCCESS, the
			// duplicate notice or ABORT from the message field.
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		return response;
	}

	/**
	 * This method update a role
	 *
	 * @param request
	 *            contains HTTPS Request
	 * @param newName
	 *            name of the role to update
	 * @param description
	 *            Description of the role
	 * @param newParent
	 *            Parent role
	 * @throws MatrixException
	 */

	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/roles")
	public Response updateRole(
			@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("name") String newName, // name
			@DefaultValue("") @FormParam("description") String description, // description
			@DefaultValue("") @FormParam("parent") String newParent) throws MatrixException {

		matrix.db.Context context = null;
		Response response = null;
		JsonObjectBuilder builder = Json.createObjectBuilder();
		try {
			context = auth(request);
		} catch (Exception e) {
			builder.add("exception", e.toString());
		}

		if (context != null) {
			try {
				// The update applies only to an existing role. The name identifies the role and is
				// not itself changed.
				if (BusinessRole.doesRoleExists(context, newName) == true) {
					StringList members = new StringList(2);
					members.addElement(DomainConstants.SELECT_NAME);
					members.addElement(DomainConstants.SELECT_ID);
					String solution = com.lanvebex.i3dx.rest.service.pno.util.SolutionService
							.getUserPreferredUISolution(context);
					String whereExpression = "attribute[" + PeopleConstants.ATTRIBUTE_SOLUTION + "].value == '" + solution
							+ "'";
					if (!"Team".equals(solution)) {
						whereExpression = "(" + whereExpression + ") || (attribute[" + PeopleConstants.ATTRIBUTE_SOLUTION
								+ "].value == '')";
					}
					// Unlike the existence check above, this lookup applies the solution filter.
					// The description is written only when it finds exactly one role, yet SUCCESS
					// is added either way.
					MapList mapList = BusinessRole.getRoles(context, newName, members, whereExpression);

					if (mapList.size() == 1) {
						BusinessRole busRole = new BusinessRole((String) ((Map) mapList.get(0)).get(DomainConstants.SELECT_ID));
						busRole.setDescription(context, description);
						if (BusinessRole.doesRoleExists(context, newParent) == true) {
							System.out.println("");

						}
					}
					builder.add("message", "SUCCESS");
				} else {
					builder.add("message", "Role does not exist.");
				}

			} catch (Exception e) {
				response = Response.serverError().entity(e.toString()).build();
				e.printStackTrace();
				builder.add("message", "ABORT");
				context.abort();
			}
			// As in createRole, an authenticated request returns 200, and the message field
			// carries SUCCESS, Role does not exist. or ABORT.
			response = Response.ok(builder.build().toString()).build();
		} else {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
		}
		return response;

	}
}
