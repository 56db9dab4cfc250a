/*
 * Drives the people-and-organization modeler REST resource against the running webapp, one
 * scenario per test. Collaborative spaces are created, patched, replaced and deleted; groups are
 * managed with op/field/value patch lists; people and organizations are read with selects; and the
 * unpatterned space list is served by a local HTTP server. Every request goes through one
 * HttpClient whose CookieManager keeps the server's session cookie, so the CSRF token fetched by
 * token() belongs to the same session as the writes that send it. Test data is partly prepared
 * with MQL, and results are checked both in response bodies and back in the kernel.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** 050: /resources/modeler/pno, with the people of kernel-init.mql; writes go in one HTTP session with its CSRF token. */
class PnoModelerTest {

	/**
	 * JUnit makes a new instance for each test method by default, so the cookies, and with them
	 * the session and its token, do not carry from one test to the next.
	 */
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

	/**
	 * Shadows RunningWebapp.send, which builds a new client without cookies for each call; going
	 * through this client keeps every request of a test in one session.
	 */
	private HttpResponse<String> send(HttpRequest.Builder r) throws Exception {
		return client.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The security context header is the role, the organization and the space joined by dots, the
	 * same form the kernel objects in the dual-person test are named with.
	 */
	private static HttpRequest.Builder as(String path, String user, String password, String sc) throws Exception {
		return request("/resources/modeler/pno" + path).header("Authorization", basic(user, password))
				.header("SecurityContext", sc).header("Content-Type", "application/json");
	}

	/**
	 * Every admin call uses the VPLMAdmin role in Space1.
	 */
	private static HttpRequest.Builder admin(String path) throws Exception {
		return as(path, "padmin", "p1", "VPLMAdmin.Acme.Space1");
	}

	/** The token that the platform hands the signed-in session (/resources/csrf), for the ENO_CSRF_TOKEN header. */
	private String token() throws Exception {
		// Sent through the session's client, so the cookie it receives is the one later writes
		// carry; the token is the "value" field of the JSON body.
		String body = send(request("/resources/csrf").header("Authorization", basic("padmin", "p1")).GET()).body();
		return jakarta.json.Json.createReader(new java.io.StringReader(body)).readObject().getString("value");
	}

	@Test
	void collabSpaceIsCreatedFoundReadAndDeleted() throws Exception {
		// Fetched before any write, so the POST and DELETE below run in the session this token
		// belongs to.
		String token = token();
		HttpResponse<String> r = send(admin("/collabspace").header("ENO_CSRF_TOKEN", token).POST(form(
				"{\"collabspaces\":[{\"name\":\"Space2\",\"title\":\"Second\",\"description\":\"d\",\"family\":\"DesignTeam\",\"visibility\":\"Private\",\"owner\":\"padmin\"}]}")));
		assertEquals("{\"code\":\"0\",\"message\":\"success\"}", r.body());
		r = send(admin("/collabspace?pattern=Space*").GET());
		assertTrue(r.body().contains("Space1") && r.body().contains("Space2"), r.body());
		r = send(admin("/collabspace/Space2").GET());
		assertTrue(r.body().contains("\"Second\"") && r.body().contains("Private"), r.body());
		// Only the status class is compared: 204 / 100 is 2, so any 2xx answer to the DELETE
		// passes.
		assertEquals(204 / 100, send(admin("/collabspace/Space2").header("ENO_CSRF_TOKEN", token).DELETE()).statusCode() / 100);
		// An empty query answer shows the space's Project object is gone from the kernel, not just
		// hidden from the REST listing.
		assertEquals("", mql("temp query bus Project Space2 *"));
	}

	@Test
	void writesNeedTheCsrfTokenAndTheAdminFamily() throws Exception {
		String body = "{\"collabspaces\":[{\"name\":\"Space3\",\"title\":\"T\",\"family\":\"DesignTeam\",\"visibility\":\"Private\",\"owner\":\"padmin\"}]}";
		// A token the session never issued gets 403 with code PNO018.
		HttpResponse<String> r = send(admin("/collabspace").header("ENO_CSRF_TOKEN", "wrong").POST(form(body)));
		assertEquals(403, r.statusCode());
		assertTrue(r.body().contains("PNO018"), r.body());
		String token = token();
		// Even with a valid token, a user signed into a Reader context is refused with 403 and
		// PNO015, so writes need both checks.
		r = send(as("/collabspace", "preader", "p2", "Reader.Acme.Space1").header("ENO_CSRF_TOKEN", token).POST(form(body)));
		assertTrue(r.statusCode() == 403 && r.body().contains("PNO015"), r.statusCode() + r.body());
	}

	@Test
	void personAndOrganizationAreRead() throws Exception {
		HttpResponse<String> r = send(admin("/person/preader").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("preader"), r.body());
		r = send(admin("/person?pattern=p*&select=name").GET());
		assertTrue(r.body().contains("preader") && r.body().contains("pmember"), r.body());
		// A bare "*" pattern is refused with 400, while the narrower "p*" above is answered.
		assertEquals(400, send(admin("/person?pattern=*").GET()).statusCode());
		assertTrue(send(admin("/person?current=true").GET()).body().contains("padmin"));
		r = send(admin("/organization?pattern=Acme").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("Acme Corp"), r.body());
		r = send(admin("/organization/Acme").GET());
		assertTrue(r.statusCode() == 200 && r.body().contains("Acme Corp"), r.body());
		assertEquals(404, send(admin("/organization/Nowhere").GET()).statusCode());
	}

	/** Multi-valued selects come joined, and a select without value is absent: every space of a person, an organization's parent and children. */
	@Test
	void personSpacesAndOrganizationParentAndChildrenAreRead() throws Exception {
		// pdual gets two security contexts. Each is named role.organization.space and connected to
		// its Business Role, Company and Project, then assigned to the person. The request must
		// list both spaces with their titles and the Author role.
		mql("add person pdual password p4");
		mql("add bus Person pdual - policy Person vault $1", "eService Production");
		for (String[] sc : new String[][] { { "Reader", "Dual1", "Dual One" }, { "Author", "Dual2", "Dual Two" } }) {
			String name = sc[0] + ".Acme." + sc[1];
			mql("add bus Project $1 - policy Project Title $2", sc[1], sc[2]);
			mql("add bus $1 $2 - policy $1", "Security Context", name);
			mql("connect bus $1 $2 - relationship $3 to $4 $5 -", "Security Context", name, "Security Context Role", "Business Role", sc[0]);
			mql("connect bus $1 $2 - relationship $3 to Company Acme -", "Security Context", name, "Security Context Organization");
			mql("connect bus $1 $2 - relationship $3 to Project $4 -", "Security Context", name, "Security Context Project", sc[1]);
			mql("connect bus Person pdual - relationship $1 to $2 $3 -", "Assigned Security Context", "Security Context", name);
		}
		HttpResponse<String> r = send(admin("/person/pdual?select=collabspaces").GET());
		assertTrue(r.body().contains("\"name\":\"Dual1\",\"title\":\"Dual One\"") && r.body().contains("\"name\":\"Dual2\",\"title\":\"Dual Two\"")
				&& r.body().contains("\"name\":\"Author\""), r.body());
		// Holdco and HoldcoEast get titles but HoldcoWest has none; its child entry is expected to
		// show its name as title.
		mql("add bus Company Holdco - policy Organization Title $1", "Holdco Group");
		mql("add bus BusinessUnit HoldcoEast - policy Organization Title $1", "Holdco East");
		mql("add bus BusinessUnit HoldcoWest - policy Organization");
		mql("connect bus Company Holdco - relationship Division to BusinessUnit HoldcoEast -");
		mql("connect bus Company Holdco - relationship Division to BusinessUnit HoldcoWest -");
		// A company with no parent answers "parent":{}, and both Division targets come back as
		// children.
		r = send(admin("/organization/Holdco?select=parent&select=children").GET());
		assertTrue(r.body().contains("\"parent\":{},\"children\":[{\"type\":\"BusinessUnit\"") && r.body().contains("\"name\":\"HoldcoEast\",\"title\":\"Holdco East\"")
				&& r.body().contains("\"name\":\"HoldcoWest\",\"title\":\"HoldcoWest\""), r.body());
		// Read from the child side, the Division relation gives the company as parent, with its
		// type, pid, name and title.
		r = send(admin("/organization/HoldcoWest?select=parent").GET());
		assertTrue(r.body().contains("\"parent\":{\"type\":\"Company\",\"pid\":") && r.body().contains("\"name\":\"Holdco\",\"title\":\"Holdco Group\"}"), r.body());
	}

	@Test
	void groupIsCreatedPatchedReadAndDeleted() throws Exception {
		String token = token();
		HttpResponse<String> r = send(admin("/group").header("ENO_CSRF_TOKEN", token)
				.POST(form("{\"title\":\"Designers\",\"description\":\"d\",\"members\":[\"preader\"]}")));
		assertEquals(201, r.statusCode(), r.body());
		// The pattern matches the whole body, so replaceAll leaves only the captured uri value.
		String uri = r.body().replaceAll(".*\"uri\":\"([^\"]*)\".*", "$1");
		// The uri is URL-encoded because it must fit in one path segment.
		String path = "/group/" + URLEncoder.encode(uri, StandardCharsets.UTF_8);
		// One PATCH carries two operations: the title is replaced and padmin is added beside
		// preader.
		r = send(admin(path).header("ENO_CSRF_TOKEN", token).method("PATCH", form(
				"[{\"op\":\"replace\",\"field\":\"title\",\"value\":\"Drafters\"},{\"op\":\"add\",\"field\":\"members\",\"value\":[\"padmin\"]}]")));
		assertEquals(200, r.statusCode(), r.body());
		r = send(admin("/group?title=Draft*&select=title,membersfullname").GET());
		assertTrue(r.body().contains("\"title\":\"Drafters\"") && r.body().contains("\"firstname\":\"Pat\"")
				&& r.body().contains("padmin"), r.body());
		// Adding a name that is no person fails the patch with 400, and the answer names it.
		r = send(admin(path).header("ENO_CSRF_TOKEN", token).method("PATCH", form("[{\"op\":\"add\",\"field\":\"members\",\"value\":[\"nobody\"]}]")));
		assertTrue(r.statusCode() == 400 && r.body().contains("nobody"), r.body());
		// Removing both members in one operation leaves "members":[].
		r = send(admin(path).header("ENO_CSRF_TOKEN", token).method("PATCH", form("[{\"op\":\"remove\",\"field\":\"members\",\"value\":[\"preader\",\"padmin\"]}]")));
		assertTrue(r.statusCode() == 200 && r.body().contains("\"members\":[]"), r.body());
		assertEquals(204, send(admin(path).header("ENO_CSRF_TOKEN", token).DELETE()).statusCode());
		// After the 204 delete, the same path answers 404.
		assertEquals(404, send(admin(path).GET()).statusCode());
	}

	@Test
	void collabSpaceIsPatchedWithAMemberThenUpdated() throws Exception {
		String token = token();
		send(admin("/collabspace").header("ENO_CSRF_TOKEN", token).POST(form(
				"{\"collabspaces\":[{\"name\":\"Space4\",\"title\":\"Fourth\",\"family\":\"DesignTeam\",\"visibility\":\"Private\",\"owner\":\"padmin\"}]}")));
		// Adding pmember with an Author couple in the test organization is expected to create an
		// Author context for Space4, which the kernel query below checks on the person.
		HttpResponse<String> r = send(admin("/collabspace").header("ENO_CSRF_TOKEN", token).method("PATCH", form(
				"{\"collabspaces\":[{\"name\":\"Space4\",\"title\":\"Patched\",\"members\":[{\"name\":\"pmember\",\"couples\":"
						+ "[{\"role\":{\"name\":\"Author\"},\"organization\":{\"name\":\"Acme\"},\"op\":\"add\"}]}]}]}")));
		assertEquals("{\"code\":\"0\",\"message\":\"success\"}", r.body());
		assertTrue(mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name").contains("Author.Acme.Space4"));
		assertTrue(send(admin("/collabspace/Space4").GET()).body().contains("Patched"));
		// The PUT gives the full definition without members; the last check expects pmember to
		// have lost every Space4 context.
		r = send(admin("/collabspace").header("ENO_CSRF_TOKEN", token).PUT(form(
				"{\"collabspaces\":[{\"name\":\"Space4\",\"title\":\"Put\",\"family\":\"DesignTeam\",\"visibility\":\"Public\",\"owner\":\"padmin\"}]}")));
		assertEquals("{\"code\":\"0\",\"message\":\"success\"}", r.body());
		r = send(admin("/collabspace/Space4").GET());
		assertTrue(r.body().contains("\"Put\"") && r.body().contains("Public"), r.body());
		assertTrue(!mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name").contains("Space4"));
	}

	/** Without a pattern the spaces come from the search service that the registry (REGISTRY_URL: the webapp's stand-in) names. */
	@Test
	void allSpacesComeFromTheSearchServiceInPages() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers every search with one
		// result carrying the physicalid, identifier and label of Space1.
		com.sun.net.httpserver.HttpServer fake = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		// The kernel's id of Space1 is used as physicalid so the listing can be compared exactly.
		String space1 = mql("print bus Project Space1 - select id dump").trim();
		fake.createContext("/s/search", x -> PnoTest.reply(x, "{\"results\":[{\"attributes\":[{\"name\":\"physicalid\",\"value\":\"" + space1
				+ "\"},{\"name\":\"ds6w:identifier\",\"value\":\"Space1\"},{\"name\":\"ds6w:label\",\"value\":\"Space One\"}]}]}"));
		fake.start();
		// The returned flag is kept for removeSearchService in the finally block.
		boolean made = PnoTest.searchService(fake);
		try {
			HttpResponse<String> r = send(admin("/collabspace?top=10&select=title").GET());
			// The listing maps physicalid to pid, ds6w:identifier to name and ds6w:label to title.
			assertEquals("{\"collabspaces\":[{\"pid\":\"" + space1 + "\",\"name\":\"Space1\",\"title\":\"Space One\"}]}", r.body());
			// top=41 is answered with code PNO029, while top=10 above is accepted.
			assertTrue(send(admin("/collabspace?top=41").GET()).body().contains("PNO029"));
		} finally {
			// stop(0) closes the server at once, before the search service entry is removed.
			fake.stop(0);
			PnoTest.removeSearchService(made);
		}
	}
}
