/*
 * Tests the /resources/pno services against people, companies, spaces and security contexts held
 * in the kernel. Requests go through as(), which adds basic authentication and a SecurityContext
 * header, or admin(), which fixes padmin with its admin context. id() reads an object's kernel id
 * for use in paths and bodies. Most fixtures are added with mql inside the test that needs them
 * and remain in the shared kernel afterwards. Two services are called reflectively with a proxied
 * servlet request. The owner search tests start a local HTTP server and register it as the
 * platform's search service with searchService, undone by removeSearchService in a finally block.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** 049: /resources/pno, people and security contexts of kernel-init.mql (padmin: VPLMAdmin family Admin, preader: Reader). */
class PnoTest {

	/**
	 * The context string is sent as given, with or without the ctx:: prefix; tests use both forms.
	 */
	private static HttpRequest.Builder as(String path, String user, String password, String sc) throws Exception {
		return request("/resources/pno" + path).header("Authorization", basic(user, password)).header("SecurityContext", sc);
	}

	private static HttpRequest.Builder admin(String path) throws Exception {
		// padmin's password and its VPLMAdmin context for Acme and Space1.
		return as(path, "padmin", "p1", "ctx::VPLMAdmin.Acme.Space1");
	}

	private static String id(String type, String name) throws Exception {
		// dump prints only the selected id; trim removes the surrounding whitespace so the id can
		// go into paths and JSON.
		return mql("print bus $1 $2 - select id dump", type, name).trim();
	}

	@Test
	void preferredSecurityContextIsSetThenRead() throws Exception {
		// The form field sets padmin's preferred context; reading it back gives the name without
		// ctx::.
		HttpResponse<String> r = send(admin("/person/setsecuritycontext").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("SecurityContext=VPLMAdmin.Acme.Space1")));
		assertEquals("{\"message\":\"Security Context VPLMAdmin.Acme.Space1 assigned to Person padmin.\"}", r.body());
		// GET on getsecuritycontext returns the context name that the preceding POST just set for
		// padmin.
		assertEquals("{\"SecurityContext\":\"VPLMAdmin.Acme.Space1\"}", send(admin("/person/getsecuritycontext").GET()).body());
	}

	@Test
	void membershipNeedsTheAdminRoleFamily() throws Exception {
		// The same body is sent three times and only the caller changes, so each status reflects
		// the caller's context alone.
		String body = "{\"mode\":\"keep\",\"source\":\"" + id("Company", "Acme") + "\"}";
		String path = "/person/" + id("Person", "preader") + "/membership";
		// The reader's own Reader context lacks the admin role family, so the call answers 401.
		assertEquals(401, send(as(path, "preader", "p2", "Reader.Acme.Space1").header("Content-Type", "application/json")
				.POST(form(body))).statusCode());
		assertEquals(401, send(as(path, "preader", "p2", "ctx::VPLMAdmin.Acme.Space1").header("Content-Type", "application/json")
				.POST(form(body))).statusCode()); // a security context not assigned to the reader
		// The admin succeeds with the same body.
		assertEquals(200, send(admin(path).header("Content-Type", "application/json").POST(form(body))).statusCode());
	}

	@Test
	void spaceListsItsOrganizationsAndMembers() throws Exception {
		HttpResponse<String> r = send(admin("/collaborativespace/Space1/organizations").GET());
		// The body is passed as the failure message so a failed assertion shows the server's
		// answer.
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("Acme"), r.body());
		r = send(admin("/collaborativespace/Space1/members").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("preader") && r.body().contains("padmin"), r.body());
	}

	/** 049's unrouted admin service: a space created with a family and an organization keeps both. */
	@Test
	void adminCreatedSpaceKeepsItsFamilyAndOrganization() throws Exception {
		Class<?> servletRequest = RunningWebapp.webappClass("jakarta.servlet.http.HttpServletRequest");
		// The proxy answers getHeader only for Authorization and SecurityContext; every other
		// servlet method returns null.
		Object asAdmin = java.lang.reflect.Proxy.newProxyInstance(servletRequest.getClassLoader(), new Class<?>[] { servletRequest },
				(proxy, method, args) -> !method.getName().equals("getHeader") ? null
						: args[0].equals("Authorization") ? basic("padmin", "p1") : args[0].equals("SecurityContext") ? "ctx::VPLMAdmin.Acme.Space1" : null);
		Class<?> job = RunningWebapp.webappClass("com.lanvebex.i3dx.rest.service.pno.admin.CollaborativeSpaceService");
		Class<?> s = String.class;
		// The assertion below shows that, of the eight string arguments, Standard becomes the
		// Family attribute and Acme the organization of Project H63Space.
		job.getMethod("createCollaborativeSpace", servletRequest, s, s, s, s, s, s, s, s)
				.invoke(job.getConstructor().newInstance(), asAdmin, "", "", "H63Space", "d", "Standard", "Private", "Acme", "");
		// The dump is separated by |: type, name, an empty field, then Family and organization.
		assertEquals("Project|H63Space||Standard|Acme", mql("temp query bus Project H63Space * select attribute[Family] organization dump |").trim());
	}

	/** padmin neither owns the object nor holds its ownership: it reads only, until an Author ownership of its organization. */
	@Test
	void logicalAccessesAndCheckAccessOfAnObject() throws Exception {
		// The document is owned by creator, so padmin at first is neither its owner nor holds an
		// ownership of it.
		mql("add bus Document h17acc - policy Document owner creator");
		String doc = id("Document", "h17acc");
		// logicalaccess lists the logical accesses for the object; Author must be among them.
		HttpResponse<String> r = send(admin("/ownership/logicalaccess").header("Content-Type", "application/json")
				.POST(form("{\"businessObject\":[{\"objectID\":\"" + doc + "\"}]}")));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"logical\":\"Author\""), r.body());
		// Asks for read, modify and delete in one request; each right is answered separately.
		String check = "{\"boAccessRights\":[{\"objectID\":\"" + doc + "\",\"accessRight\":[{\"access\":{\"physical\":\"read\"}},"
				+ "{\"access\":{\"physical\":\"modify\"}},{\"access\":{\"physical\":\"delete\"}}]}]}";
		r = send(admin("/ownership/checkaccess").header("Content-Type", "application/json").POST(form(check)));
		// Before any ownership is added, read is granted but modify is refused with error code
		// 1501602.
		assertTrue(r.body().contains("\"physical\":\"read\"},\"right\":true") && r.body().contains("\"physical\":\"modify\"},\"right\":false,"
				+ "\"error\":{\"code\":\"1501602\""), r.body());
		// Adds an Author ownership for organization Acme, which padmin's context belongs to.
		assertEquals(200, send(admin("/ownership/update").header("Content-Type", "application/json").POST(form(
				"{\"ownershipVector\":[{\"objectID\":\"" + doc + "\",\"ownership\":[{\"operation\":\"ADD\",\"owner\":{\"comment\":\"c4\","
						+ "\"organization\":{\"orgID\":\"Acme\"}},\"access\":{\"logical\":\"Author\"}}]}]}"))).statusCode());
		r = send(admin("/ownership/checkaccess").header("Content-Type", "application/json").POST(form(check)));
		// Now modify is granted, while delete is still refused for padmin.
		assertTrue(r.body().contains("\"physical\":\"modify\"},\"right\":true") && r.body().contains("\"physical\":\"delete\"},\"right\":false"), r.body());
		// creator may have no Person business object; one is added only when the query prints
		// nothing, so a rerun does not add a duplicate.
		if (mql("temp query bus Person creator -").isBlank()) {
			mql("add bus Person creator - policy Person");
		}
		// The connection must come before the next request, which sends this context for creator.
		mql("connect bus Person creator - relationship \"Assigned Security Context\" to \"Security Context\" VPLMAdmin.Acme.Space1 -");
		r = send(as("/ownership/checkaccess", "creator", "", "VPLMAdmin.Acme.Space1").header("Content-Type", "application/json").POST(form(check)));
		// As the document's owner, creator is granted delete as well.
		assertTrue(r.body().contains("\"physical\":\"delete\"},\"right\":true"), r.body());
	}

	/** Members are read in the kernel's depth-first order: each security context, then its members, then their organizations. */
	@Test
	void spaceMembersKeepEachOfTheirSecurityContexts() throws Exception {
		// A fresh space with two members; the loop below makes one Author and one Reader context
		// for it.
		mql("add bus Project H17Space - policy Project");
		for (String p : new String[] { "h17ann", "h17bob" }) {
			mql("add bus Person $1 - policy Person", p);
		}
		for (String role : new String[] { "Author", "Reader" }) {
			String sc = role + ".Acme.H17Space";
			mql("add bus \"Security Context\" $1 - policy \"Security Context\"", sc);
			// Each context is linked to its role, to Acme and to the space; h17ann is assigned
			// both contexts.
			mql("connect bus \"Security Context\" $1 - relationship \"Security Context Role\" to \"Business Role\" $2 -", sc, role);
			mql("connect bus \"Security Context\" $1 - relationship \"Security Context Organization\" to Company Acme -", sc);
			mql("connect bus \"Security Context\" $1 - relationship \"Security Context Project\" to Project H17Space -", sc);
			mql("connect bus Person h17ann - relationship \"Assigned Security Context\" to \"Security Context\" $1 -", sc);
		}
		// h17bob gets only the Reader context.
		mql("connect bus Person h17bob - relationship \"Assigned Security Context\" to \"Security Context\" Reader.Acme.H17Space -");
		// Only h17ann is a member of Acme, so only its organizations array holds Acme's id.
		mql("connect bus Company Acme - relationship Member to Person h17ann -");
		HttpResponse<String> r = send(admin("/collaborativespace/H17Space/members").GET());
		assertEquals(200, r.statusCode(), r.body());
		String acme = id("Company", "Acme");
		java.util.Map<String, String> members = new java.util.HashMap<>();
		// Each member becomes a string of role/organization couples followed by its organizations
		// array. Acme's id is shown as Acme and any other id as ?.
		for (jakarta.json.JsonValue m : jakarta.json.Json.createReader(new java.io.StringReader(r.body())).readObject().getJsonArray("members")) {
			jakarta.json.JsonObject o = m.asJsonObject();
			StringBuilder couples = new StringBuilder();
			o.getJsonArray("couples").forEach(c -> couples.append(c.asJsonObject().getString("role")).append('/')
					.append(c.asJsonObject().getString("organization").equals(acme) ? "Acme " : "? "));
			members.put(o.getString("name"), couples + "" + o.getJsonArray("organizations"));
		}
		// h17ann keeps both couples, Author then Reader, and lists Acme as its organization.
		assertEquals("Author/Acme Reader/Acme [\"" + acme + "\"]", members.get("h17ann"), r.body());
		assertEquals("Reader/Acme []", members.get("h17bob"), r.body());
	}

	/** A group whose title is a member's last name: the members are sorted without the group's (absent) first name. */
	@Test
	void spaceMembersMayHoldAGroupTitledLikeAPersonsLastName() throws Exception {
		mql("add bus Project H7Space - policy Project");
		mql("add bus \"Security Context\" Reader.Acme.H7Space - policy \"Security Context\"");
		mql("connect bus \"Security Context\" Reader.Acme.H7Space - relationship \"Security Context Role\" to \"Business Role\" Reader -");
		mql("connect bus \"Security Context\" Reader.Acme.H7Space - relationship \"Security Context Organization\" to Company Acme -");
		mql("connect bus \"Security Context\" Reader.Acme.H7Space - relationship \"Security Context Project\" to Project H7Space -");
		// The group's Title equals the last name of the person created next.
		mql("add bus \"Group Proxy\" h7grp - vault \"eService Production\" \"Group URI\" \"<uuid:h7grp>\" Title Young");
		mql("connect bus \"Group Proxy\" h7grp - relationship \"Group Assigned Security Context\" to \"Security Context\" Reader.Acme.H7Space -");
		mql("add bus Person h7cy - policy Person \"First Name\" Cy \"Last Name\" Young");
		while (id("Person", "h7cy").compareTo(id("Group Proxy", "h7grp")) < 0) { // the person is sorted in after the group
			// Each delete and re-add gives the person a new id, until that id compares greater
			// than the group's.
			mql("delete bus Person h7cy -");
			mql("add bus Person h7cy - policy Person \"First Name\" Cy \"Last Name\" Young");
		}
		mql("connect bus Person h7cy - relationship \"Assigned Security Context\" to \"Security Context\" Reader.Acme.H7Space -");
		HttpResponse<String> r = send(admin("/collaborativespace/H7Space/members").GET());
		assertEquals(200, r.statusCode(), r.body());
		// Both the person, by name, and the group, by URI, are listed.
		assertTrue(r.body().contains("\"name\":\"h7cy\"") && r.body().contains("\"uri\":\"<uuid:h7grp>\""), r.body());
	}

	/** Owners without organization (a person's NAME_PRJ, a group) are listed back by name; an organization and
	 *  collaborative space owner is added only when the space's maturity is not above that of the object's space. */
	@Test
	void ownersAreListedBackByNameAndSpacesCheckedForMaturity() throws Exception {
		// A Private and a Public space whose maturities are compared; the document lies in
		// H17Priv.
		mql("add bus Project H17Priv - policy Project Visibility Private");
		mql("add bus Project H17Pub - policy Project Visibility Public");
		mql("add bus Person h17cy - policy Person \"First Name\" Cy \"Last Name\" Young");
		mql("add bus \"Group Proxy\" h17grp - vault \"eService Production\" \"Group URI\" \"<uuid:h17grp>\" Title \"H17 Group\"");
		mql("add bus Document h17doc - policy Document project H17Priv organization Acme");
		String doc = id("Document", "h17doc");
		// Four owners joined with |: person h17cy_PRJ, the group by URI, Acme with H17Priv, and
		// Acme with H17Pub.
		String owners = "{\"comment\":\"c1\",\"person\":{\"personID\":\"h17cy_PRJ\"}}|{\"comment\":\"c2\",\"group\":{\"groupURI\":\"<uuid:h17grp>\"}}"
				+ "|{\"comment\":\"c3\",\"organization\":{\"orgID\":\"Acme\"},\"collabSpace\":{\"collabSpaceID\":\"H17Priv\"}}"
				+ "|{\"comment\":\"c4\",\"organization\":{\"orgID\":\"Acme\"},\"collabSpace\":{\"collabSpaceID\":\"H17Pub\"}}";
		StringBuilder adds = new StringBuilder();
		// One ADD with Read access per owner, joined by commas with no leading comma.
		for (String owner : owners.split("\\|")) {
			adds.append(adds.length() == 0 ? "" : ",").append("{\"operation\":\"ADD\",\"owner\":" + owner + ",\"access\":{\"logical\":\"Read\"}}");
		}
		HttpResponse<String> r = send(admin("/ownership/update").header("Content-Type", "application/json").POST(form(
				"{\"ownershipVector\":[{\"objectID\":\"" + doc + "\",\"ownership\":[" + adds + "]}]}")));
		// The H17Pub owner is answered with result code 1501600, and the listing below must not
		// contain it.
		assertTrue(r.body().contains("\"collabSpaceID\":\"H17Pub\"}},\"access\":{\"logical\":\"Read\"},\"result\":{\"code\":\"1501600\""), r.body());
		r = send(admin("/ownership").header("Content-Type", "application/json").POST(form("{\"businessObject\":[{\"objectID\":\"" + doc + "\"}]}")));
		// The person comes back with full name equal to its id and its first and last names; the
		// group comes back with its title.
		assertTrue(r.body().contains("{\"comment\":\"c1\",\"person\":{\"personID\":\"h17cy_PRJ\",\"personFullName\":\"h17cy_PRJ\","
				+ "\"personFirstName\":\"Cy\",\"personLastName\":\"Young\"}}")
				&& r.body().contains("{\"comment\":\"c2\",\"group\":{\"groupURI\":\"<uuid:h17grp>\",\"groupTitle\":\"H17 Group\"}}")
				&& r.body().contains("\"collabSpaceID\":\"H17Priv\"") && !r.body().contains("H17Pub"), r.body());
	}

	@Test
	void memberIsAddedToASpaceThenRemoved() throws Exception {
		// pmember is a person from kernel-init.mql; the path ends with its id.
		String path = "/collaborativespace/Space1/members/" + id("Person", "pmember");
		HttpResponse<String> r = send(admin(path).header("Content-Type", "application/json")
				.PUT(form("{\"couples\":[{\"role\":\"Author\",\"organization\":\"" + id("Company", "Acme") + "\"}]}")));
		assertEquals(200, r.statusCode(), r.body());
		// The couple Author with Acme becomes the assigned context Author.Acme.Space1.
		assertEquals("Author.Acme.Space1", mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name"));
		assertEquals(200, send(admin(path).DELETE()).statusCode());
		// After DELETE the select prints nothing, so no assigned context is left.
		assertEquals("", mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name"));
	}

	@Test
	void ownershipIsAddedThenListedAndTheUsersSpacesFound() throws Exception {
		String space = id("Project", "Space1");
		// Adds a Read ownership for Acme on the space object itself.
		HttpResponse<String> r = send(admin("/ownership/update").header("Content-Type", "application/json").POST(form(
				"{\"ownershipVector\":[{\"objectID\":\"" + space + "\",\"ownership\":[{\"operation\":\"ADD\",\"owner\":{\"comment\":\"c1\","
						+ "\"organization\":{\"orgID\":\"Acme\"}},\"access\":{\"logical\":\"Read\"}}]}]}")));
		assertEquals(200, r.statusCode(), r.body());
		r = send(admin("/ownership").header("Content-Type", "application/json").POST(form("{\"businessObject\":[{\"objectID\":\"" + space + "\"}]}")));
		assertTrue(r.body().contains("\"orgID\":\"Acme\"") && r.body().contains("\"logical\":\"Read\""), r.body());
		// Asks for the spaces that the contexts of users matching pattern padmin can reach.
		r = send(admin("/ownership/ctxorgcollabspace/user?pattern=padmin").GET());
		assertTrue(r.body().contains("Space1"), r.body());
	}

	@Test
	void transferTargetsAreFoundByPattern() throws Exception {
		// prea* matches preader but not padmin.
		HttpResponse<String> r = send(admin("/ownership/transfertarget/all?pattern=prea*").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("preader") && !r.body().contains("padmin"), r.body());
		// none in the path gives 400.
		assertEquals(400, send(admin("/ownership/transfertarget/none?pattern=prea").GET()).statusCode());
	}

	@Test
	void collaborativeSpacesAreTransferTargets() throws Exception {
		HttpResponse<String> r = send(admin("/ownership/transfertarget/collabspace?pattern=Spac*").GET());
		assertTrue(r.body().contains("\"collabSpaceID\":\"Space1\""), r.body());
	}

	/** /owner asks the search service that the registry (REGISTRY_URL: the webapp's stand-in) names: this test serves the search. */
	@Test
	void ownersAreSearchedThroughTheRegistrysSearchService() throws Exception {
		// Port 0 takes a free port; searchService reads the bound one.
		com.sun.net.httpserver.HttpServer fake = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		fake.createContext("/s/search", x -> {
			String query = jakarta.json.Json.createReader(x.getRequestBody()).readObject().getString("query");
			StringBuilder hits = new StringBuilder();
			for (String p : new String[] { "preader", "pmember" }) {
				// A name is a hit when the query contains its first three letters, so pattern pre
				// finds preader but not pmember.
				if (query.contains(p.substring(0, 3))) {
					hits.append(hits.length() == 0 ? "" : ",").append("{\"attributes\":[{\"name\":\"ds6w:identifier\",\"value\":\"" + p
							+ "\"},{\"name\":\"ds6w:label\",\"value\":\"" + p + "\"}]}");
				}
			}
			reply(x, "{\"results\":[" + hits + "]}");
		});
		fake.start();
		// Registered after start, so the service URL already carries the bound port.
		boolean made = searchService(fake);
		try {
			HttpResponse<String> r = send(admin("/ownership/owner?pattern=pre").header("Content-Type", "application/json")
					.POST(form("{\"businessObject\":[{\"objectID\":\"" + id("Project", "Space1") + "\"}]}")));
			// The search hit comes back as personID with _PRJ appended.
			assertTrue(r.body().contains("\"personID\":\"preader_PRJ\"") && !r.body().contains("pmember"), r.body());
			// Pattern ** is refused with 400.
			assertEquals(400, send(admin("/ownership/owner?pattern=**").POST(form("{}"))).statusCode());
		} finally {
			fake.stop(0);
			removeSearchService(made);
		}
	}

	/** A pattern with characters outside ASCII reaches the search service as the user typed it. */
	@Test
	void ownersAreSearchedWithAnAccentedPattern() throws Exception {
		// A one-element array lets the handler lambda, which can only capture an effectively final
		// variable, hand the query to the assertion.
		String[] query = new String[1];
		com.sun.net.httpserver.HttpServer fake = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		fake.createContext("/s/search", x -> {
			query[0] = jakarta.json.Json.createReader(x.getRequestBody()).readObject().getString("query");
			reply(x, "{\"results\":[]}");
		});
		fake.start();
		boolean made = searchService(fake);
		try {
			// The pattern is UTF-8 percent-encoded; the query must contain the decoded accented
			// text.
			HttpResponse<String> r = send(admin("/ownership/owner?pattern=H%C3%A9l%C3%A8ne").header("Content-Type", "application/json")
					.POST(form("{\"businessObject\":[{\"objectID\":\"" + id("Project", "Space1") + "\"}]}")));
			assertTrue(query[0] != null && query[0].contains("H\u00e9l\u00e8ne"), query[0] + " " + r.body());
		} finally {
			fake.stop(0);
			removeSearchService(made);
		}
	}

	/** The kernel's platform OnPremise (made when absent: true then) gets the service 3dsearch at that server's /s. */
	static boolean searchService(com.sun.net.httpserver.HttpServer search) throws Exception {
		// Blank output means no OnPremise environment exists yet, so one is made and the method
		// returns true.
		boolean made = mql("temp query bus $1 OnPremise -", "Computing Environment").isBlank();
		if (made) {
			mql("add bus $1 OnPremise -", "Computing Environment");
		}
		// The service 3dsearch is linked to OnPremise, with the fake server's /s as its URL; the
		// handler listens at /s/search below it.
		mql("add bus $1 OnPremise_3dsearch - $2 OnPremise $3 3dsearch $4 $5", "CEnv Service", "Service CEnv", "Service Name",
				"Service URL", "http://localhost:" + search.getAddress().getPort() + "/s");
		return made;
	}

	/**
	 * Always deletes the service; deletes the environment only when searchService made it.
	 */
	static void removeSearchService(boolean made) throws Exception {
		mql("delete bus $1 OnPremise_3dsearch -", "CEnv Service");
		if (made) {
			mql("delete bus $1 OnPremise -", "Computing Environment");
		}
	}

	static void reply(com.sun.net.httpserver.HttpExchange x, String body) throws java.io.IOException {
		// The header takes the length in bytes, not characters, because the UTF-8 bytes are what
		// gets written.
		byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		// close ends the exchange and flushes the body to the client.
		x.close();
	}
}
