/*
 * Serves JAX-RS endpoints under /group that list, read, create, update and delete Group objects,
 * answering with JSON built by toJson. Every endpoint first gets an authenticated context. The
 * writing endpoints then pass refuseWrite, and those taking a URI check its form with isValidUri
 * and resolve it to an object id with groupId. Create and update run in one transaction that is
 * committed only after every step succeeds and aborted on any exception. Failures come back
 * through error with their own PNO code.
 */
package com.lanvebex.i3dx.rest.service.pno.api;

import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MapList;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.StringList;

/**
 * User groups of an on-premise install: a group is a Group object with a title, a description, a
 * URI (&lt;uuid:...&gt;) and its members (persons linked by Group Member). Search and read need a
 * signed-in user; create, update and delete need a CSRF token and the Admin role family.
 */
@Path("/group")
@Produces({ "application/ds-json", "application/json" })
public class GroupServices extends RestService implements iGroupServiceConstants {

	private static final String SELECT_DESCRIPTION = "description";
	private static final String SELECT_MODIFIED = "modified";
	private static final String SELECT_OWNER = "owner";
	// The field names a client may list in select. Any other name makes the read endpoints answer
	// PNO004.
	private static final List<String> SELECTABLES = Arrays.asList(_EMPTY_, _GROUP_TITLE_, _GROUP_DESCRIPTION_,
			_GROUP_MEMBERS_, _GROUP_MEMBERS_FULLNAME_, _GROUP_MODIFIED_, _GROUP_OWNER_);

	// Builds the shared failure body {"error":{"code":...,"message":...}} and attaches it to a
	// response with the given status.
	private static Response error(int status, String code, String message) {
		JsonObject body = Json.createObjectBuilder()
				.add("error", Json.createObjectBuilder().add("code", code).add("message", message)).build();
		return Response.status(status).entity(body.toString()).build();
	}

	// Accepts only text of the form <uuid:...> and refuses any single quote. The URI is later
	// placed inside a quoted literal in a where expression, where a quote would end the literal
	// early.
	private static boolean isValidUri(String uri) {
		return uri != null && uri.startsWith("<uuid:") && uri.endsWith(">") && uri.indexOf('\'') < 0;
	}

	/** The Group objects of that title pattern or URI, with their selects. */
	private static MapList findGroups(Context context, String where) throws Exception {
		StringList selects = new StringList();
		selects.add(DomainObject.SELECT_ID);
		return DomainObject.findObjects(context, PeopleConstants.TYPE_GROUP, "*", "*", "*", "*", where, false, selects);
	}

	private static String groupId(Context context, String uri) throws Exception {
		// Exact match on the Group URI attribute. When several objects match, the first one found
		// is used; null means none.
		MapList found = findGroups(context, _ATTRIBUTE_GROUP_URI_ + " == '" + uri + "'");
		return found.isEmpty() ? null : (String) ((Map) found.get(0)).get(DomainObject.SELECT_ID);
	}

	private static JsonObject toJson(Context context, String id, List<String> select) throws Exception {
		StringList selects = new StringList(new String[] { _ATTRIBUTE_GROUP_URI_, _ATTRIBUTE_TITLE_, SELECT_DESCRIPTION,
				SELECT_MODIFIED, SELECT_OWNER, SELECT_MEMBER, _SELECT_MEMBER_FIRSTNAME_, _SELECT_MEMBER_LASTNAME_ });
		BusinessObjectWithSelect group = new DomainObject(id).select(context, selects);
		// A select list holding _EMPTY_ asks for every plain field. createGroup and updateGroup
		// pass exactly that list.
		boolean all = select.contains(_EMPTY_);
		JsonObjectBuilder json = Json.createObjectBuilder().add(_GROUP_URI_, group.getSelectData(_ATTRIBUTE_GROUP_URI_));
		if (all || select.contains(_GROUP_TITLE_))
			json.add(_GROUP_TITLE_, group.getSelectData(_ATTRIBUTE_TITLE_));
		if (all || select.contains(_GROUP_DESCRIPTION_))
			json.add(_GROUP_DESCRIPTION_, group.getSelectData(SELECT_DESCRIPTION));
		if (all || select.contains(_GROUP_MODIFIED_))
			json.add(_GROUP_MODIFIED_, group.getSelectData(SELECT_MODIFIED));
		if (all || select.contains(_GROUP_OWNER_))
			json.add(_GROUP_OWNER_, group.getSelectData(SELECT_OWNER));
		// Member names are read even when members is not asked for, because the full-name array
		// below is indexed by them.
		StringList names = group.getSelectDataList(SELECT_MEMBER);
		if (names == null) // a group without members: the kernel gives no list
			names = new StringList();
		if (all || select.contains(_GROUP_MEMBERS_)) {
			JsonArrayBuilder members = Json.createArrayBuilder();
			names.forEach(members::add);
			json.add(_GROUP_MEMBERS_, members);
		}
		// Full names appear only when named explicitly, never under the all-fields select.
		if (select.contains(_GROUP_MEMBERS_FULLNAME_)) {
			StringList first = group.getSelectDataList(_SELECT_MEMBER_FIRSTNAME_);
			StringList last = group.getSelectDataList(_SELECT_MEMBER_LASTNAME_);
			JsonArrayBuilder members = Json.createArrayBuilder();
			// The name, first-name and last-name lists are walked in parallel, and _EMPTY_ fills
			// in where a name list is shorter. For example, names [a,b] with first names [A] give
			// b an _EMPTY_ first name.
			for (int i = 0; i < names.size(); i++) {
				members.add(Json.createObjectBuilder().add(_GROUP_MEMBER_NAME_, names.get(i))
						.add(_GROUP_MEMBER_FIRSTNAME_, i < first.size() ? first.get(i) : _EMPTY_)
						.add(_GROUP_MEMBER_LASTNAME_, i < last.size() ? last.get(i) : _EMPTY_));
			}
			json.add(_GROUP_MEMBERS_FULLNAME_, members);
		}
		return json.build();
	}

	/** Checks the CSRF token, the Admin role family and the on-premise install; null when all pass. */
	private Response refuseWrite(HttpServletRequest request, Context context) {
		// The checks run in a fixed order and the first failure decides the answer. A bad CSRF
		// token gives PNO018 even to an admin.
		try {
			PnOWebServiceUtility.validateCSRFToken(request, context);
		} catch (Exception e) {
			return error(_FORBIDDEN_, PNO018, _ERROR_INVALID_CSRF_);
		}
		try {
			PnOWebServiceUtility.isContextAdmin(context, true);
		} catch (Exception e) {
			return error(_FORBIDDEN_, PNO015, _ERROR_NOTADMIN_USER_);
		}
		// Writes are refused outside an on-premise install, even for an admin with a valid token.
		if (!FrameworkUtil.isOnPremise(context))
			return error(_FORBIDDEN_, PNO014, _ERROR_UNSUPPORT_ENVIRONMENT_);
		return null;
	}

	private static void member(Context context, DomainObject group, String name, boolean add) throws Exception {
		Person person;
		try {
			// A failed person lookup becomes an IllegalArgumentException naming the person.
			// createGroup reports it as PNO009 and updateGroup as PNO013.
			person = Person.getPerson(context, name);
		} catch (Exception e) {
			throw new IllegalArgumentException(_ERROR_INVALID_PERSON_ + name);
		}
		RelationshipType rel = new RelationshipType(PeopleConstants.RELATIONSHIP_GROUP_MEMBER);
		if (add)
			group.connect(context, rel, true, person);
		else
			group.disconnect(context, rel, true, person);
	}

	@GET
	public Response getGroups(@jakarta.ws.rs.core.Context HttpServletRequest request,
			@DefaultValue("*") @QueryParam("title") String title, @DefaultValue("") @QueryParam("select") String select)
			throws Exception {
		Context context = getAuthenticatedContext(request, true);
		// The title pattern goes into a quoted literal in the where clause, so a single quote is
		// refused before the search runs.
		if (title.indexOf('\'') >= 0)
			return error(_BAD_REQUEST_, PNO002, _ERROR_INVALID_TITLE_PATTERN_ + title);
		// select is comma-separated, so "title,members" becomes [title, members], and every item
		// must be in SELECTABLES.
		List<String> selects = Arrays.asList(select.split(","));
		if (!PnOWebServiceUtility.isListSelectableCorrect(SELECTABLES, selects))
			return error(_BAD_REQUEST_, PNO004, _ERROR_INVALID_SELECTABLES_ + select);
		JsonArrayBuilder groups = Json.createArrayBuilder();
		// With the default title *, the ~= match takes every group. Each match is then read again
		// by toJson.
		for (Object g : findGroups(context, _ATTRIBUTE_TITLE_ + " ~= '" + title + "'"))
			groups.add(toJson(context, (String) ((Map) g).get(DomainObject.SELECT_ID), selects));
		return Response.ok(Json.createObjectBuilder().add(_GROUPS_, groups).build().toString()).build();
	}

	@GET
	@Path("/{uri}")
	public Response getGroup(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("uri") String uri,
			@DefaultValue("") @QueryParam("select") String select) throws Exception {
		Context context = getAuthenticatedContext(request, true);
		// The order of checks decides the code: a malformed URI gives PNO003, then a bad select
		// gives PNO004, then an unknown group gives PNO006.
		if (!isValidUri(uri))
			return error(_BAD_REQUEST_, PNO003, _ERROR_INVALID_GROUP_URI_ + uri);
		List<String> selects = Arrays.asList(select.split(","));
		if (!PnOWebServiceUtility.isListSelectableCorrect(SELECTABLES, selects))
			return error(_BAD_REQUEST_, PNO004, _ERROR_INVALID_SELECTABLES_ + select);
		String id = groupId(context, uri);
		if (id == null)
			return error(_NOT_FOUND_, PNO006, _ERROR_GROUP_NOT_EXISTS_ + uri);
		return Response.ok(toJson(context, id, selects).toString()).build();
	}

	/** Body: {"title": ..., "description": ..., "members": [person names]}; answers the new group. */
	@POST
	@Consumes({ "application/ds-json", "application/json" })
	public Response createGroup(@jakarta.ws.rs.core.Context HttpServletRequest request, String jsonInput) throws Exception {
		Context context = getAuthenticatedContext(request, true);
		// Permission is checked before the body is parsed, so an unauthorised caller gets the
		// refuseWrite answer even when the body is malformed.
		Response refused = refuseWrite(request, context);
		if (refused != null)
			return refused;
		JsonObject def;
		try {
			def = Json.createReader(new StringReader(jsonInput)).readObject();
			// A body that is not a JSON object, or that lacks a non-empty title, lands in the
			// catch below as PNO007.
			if (def.getString(_GROUP_TITLE_, _EMPTY_).isEmpty())
				throw new IllegalArgumentException();
		} catch (Exception e) {
			return error(_BAD_REQUEST_, PNO007, _ERROR_INVALID_GROUP_DEFINITION_ + jsonInput);
		}
		// A fresh random UUID fills the template, so each create makes a new URI.
		String uri = _GROUP_URI_TEMPLATE.replace("%1", UUID.randomUUID().toString());
		context.start(true);
		try {
			DomainObject group = new DomainObject();
			// The object name is the URI without its first six characters and its last one; for
			// <uuid:abc> that gives abc.
			group.createObject(context, PeopleConstants.TYPE_GROUP, uri.substring(6, uri.length() - 1), _EMPTY_,
					PeopleConstants.TYPE_GROUP, context.getVault());
			group.setAttributeValue(context, "Title", def.getString(_GROUP_TITLE_));
			group.setAttributeValue(context, "Group URI", uri);
			group.setDescription(context, def.getString(_GROUP_DESCRIPTION_, _EMPTY_));
			// Members are optional. An entry that is not a JSON string fails the cast and is
			// reported by the generic catch as PNO008.
			JsonArray members = def.getJsonArray(_GROUP_MEMBERS_);
			if (members != null)
				for (JsonValue m : members)
					member(context, group, ((jakarta.json.JsonString) m).getString(), true);
			context.commit();
			return Response.status(_CREATED_).entity(toJson(context, group.getObjectId(), List.of(_EMPTY_)).toString()).build();
		} catch (IllegalArgumentException e) {
			context.abort();
			return error(_BAD_REQUEST_, PNO009, _ERROR_FAILED_ADD_MEMBERS_ + uri + " " + e.getMessage());
		} catch (Exception e) {
			context.abort();
			return error(_BAD_REQUEST_, PNO008, _ERROR_GROUP_CREATION_WITH_URI_ + uri + " " + _ERROR_GENERIC_CREATE_);
		}
	}

	/** Body: [{"op": "replace"|"add"|"remove", "field": "title"|"description"|"members", "value": ...}]. */
	@PATCH
	@Path("/{uri}")
	@Consumes({ "application/ds-json", "application/json" })
	public Response updateGroup(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("uri") String uri,
			String jsonInput) throws Exception {
		Context context = getAuthenticatedContext(request, true);
		Response refused = refuseWrite(request, context);
		if (refused != null)
			return refused;
		// Unlike the read endpoints, this one checks permission before it checks the URI form.
		if (!isValidUri(uri))
			return error(_BAD_REQUEST_, PNO003, _ERROR_INVALID_GROUP_URI_ + uri);
		String id = groupId(context, uri);
		if (id == null)
			return error(_NOT_FOUND_, PNO006, _ERROR_GROUP_NOT_EXISTS_ + uri);
		DomainObject group = new DomainObject(id);
		// The group is looked up before the transaction starts. All operations that follow share
		// that one transaction.
		context.start(true);
		try {
			// Operations apply in array order, and any failure aborts the earlier ones too. For
			// example, a valid title replace followed by an unknown field leaves the title
			// unchanged.
			for (JsonValue v : Json.createReader(new StringReader(jsonInput)).readArray()) {
				JsonObject op = (JsonObject) v;
				// A missing op or field becomes _EMPTY_, which matches no case and so ends as an
				// unsupported operation.
				String kind = op.getString(_KEY_OP_, _EMPTY_), field = op.getString(_KEY_FIELD_, _EMPTY_);
				if (_OP_REPLACE_.equals(kind) && _GROUP_TITLE_.equals(field))
					group.setAttributeValue(context, "Title", op.getString(_KEY_VALUE_));
				else if (_OP_REPLACE_.equals(kind) && _GROUP_DESCRIPTION_.equals(field))
					group.setDescription(context, op.getString(_KEY_VALUE_));
				else if ((_OP_ADD_.equals(kind) || _OP_REMOVE_.equals(kind)) && _GROUP_MEMBERS_.equals(field))
					for (JsonValue m : op.getJsonArray(_KEY_VALUE_))
						member(context, group, ((jakarta.json.JsonString) m).getString(), _OP_ADD_.equals(kind));
				else
					throw new UnsupportedOperationException(_INVALID_FIELD_ + field);
			}
			context.commit();
			return Response.ok(toJson(context, id, List.of(_EMPTY_)).toString()).build();
		} catch (UnsupportedOperationException e) {
			context.abort();
			return error(_BAD_REQUEST_, PNO012, _ERROR_INVALID_OPERATION_ + e.getMessage());
		} catch (IllegalArgumentException e) {
			context.abort();
			return error(_BAD_REQUEST_, PNO013, e.getMessage());
		} catch (Exception e) {
			context.abort();
			return error(_BAD_REQUEST_, PNO010, _ERROR_GENERIC_UPDATE_ + uri);
		}
	}

	@DELETE
	@Path("/{uri}")
	public Response deleteGroup(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("uri") String uri)
			throws Exception {
		Context context = getAuthenticatedContext(request, true);
		Response refused = refuseWrite(request, context);
		if (refused != null)
			return refused;
		if (!isValidUri(uri))
			return error(_BAD_REQUEST_, PNO003, _ERROR_INVALID_GROUP_URI_ + uri);
		String id = groupId(context, uri);
		if (id == null)
			return error(_NOT_FOUND_, PNO006, _ERROR_GROUP_NOT_EXISTS_ + uri);
		// Removal runs without an explicit transaction. A failure is reported as PNO011, and
		// success answers _DELETED_ with no body.
		try {
			new DomainObject(id).remove(context);
		} catch (Exception e) {
			return error(_BAD_REQUEST_, PNO011, _ERROR_DELETE_GROUP_ + uri);
		}
		return Response.status(_DELETED_).build();
	}
}
