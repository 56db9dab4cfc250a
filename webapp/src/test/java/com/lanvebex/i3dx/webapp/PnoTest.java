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

	private static HttpRequest.Builder as(String path, String user, String password, String sc) throws Exception {
		return request("/resources/pno" + path).header("Authorization", basic(user, password)).header("SecurityContext", sc);
	}

	private static HttpRequest.Builder admin(String path) throws Exception {
		return as(path, "padmin", "p1", "ctx::VPLMAdmin.Acme.Space1");
	}

	private static String id(String type, String name) throws Exception {
		String out = mql("print bus $1 $2 - select id dump", type, name);
		return out.trim();
	}

	@Test
	void preferredSecurityContextIsSetThenRead() throws Exception {
		HttpResponse<String> r = send(admin("/person/setsecuritycontext").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("SecurityContext=VPLMAdmin.Acme.Space1")));
		assertEquals("{\"message\":\"Security Context VPLMAdmin.Acme.Space1 assigned to Person padmin.\"}", r.body());
		assertEquals("{\"SecurityContext\":\"VPLMAdmin.Acme.Space1\"}", send(admin("/person/getsecuritycontext").GET()).body());
	}

	@Test
	void membershipNeedsTheAdminRoleFamily() throws Exception {
		String body = "{\"mode\":\"keep\",\"source\":\"" + id("Company", "Acme") + "\"}";
		String path = "/person/" + id("Person", "preader") + "/membership";
		assertEquals(401, send(as(path, "preader", "p2", "Reader.Acme.Space1").header("Content-Type", "application/json")
				.POST(form(body))).statusCode());
		assertEquals(401, send(as(path, "preader", "p2", "ctx::VPLMAdmin.Acme.Space1").header("Content-Type", "application/json")
				.POST(form(body))).statusCode()); // a security context not assigned to the reader
		assertEquals(200, send(admin(path).header("Content-Type", "application/json").POST(form(body))).statusCode());
	}

	@Test
	void spaceListsItsOrganizationsAndMembers() throws Exception {
		HttpResponse<String> r = send(admin("/collaborativespace/Space1/organizations").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("Acme"), r.body());
		r = send(admin("/collaborativespace/Space1/members").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("preader") && r.body().contains("padmin"), r.body());
	}

	@Test
	void logicalAccessesAndCheckAccessOfAnObject() throws Exception {
		String space = id("Project", "Space1");
		HttpResponse<String> r = send(admin("/ownership/logicalaccess").header("Content-Type", "application/json")
				.POST(form("{\"businessObject\":[{\"objectID\":\"" + space + "\"}]}")));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"logical\":\"Author\""), r.body());
		r = send(admin("/ownership/checkaccess").header("Content-Type", "application/json").POST(form(
				"{\"boAccessRights\":[{\"objectID\":\"" + space + "\",\"accessRight\":[{\"access\":{\"physical\":\"modify\"}}]}]}")));
		assertTrue(r.body().contains("\"right\":true"), r.body());
	}

	@Test
	void memberIsAddedToASpaceThenRemoved() throws Exception {
		String path = "/collaborativespace/Space1/members/" + id("Person", "pmember");
		HttpResponse<String> r = send(admin(path).header("Content-Type", "application/json")
				.PUT(form("{\"couples\":[{\"role\":\"Author\",\"organization\":\"" + id("Company", "Acme") + "\"}]}")));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("Author.Acme.Space1", mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name"));
		assertEquals(200, send(admin(path).DELETE()).statusCode());
		assertEquals("", mql("print bus Person pmember - select $1 dump", "from[Assigned Security Context].to.name"));
	}

	@Test
	void ownershipIsAddedThenListedAndTheUsersSpacesFound() throws Exception {
		String space = id("Project", "Space1");
		HttpResponse<String> r = send(admin("/ownership/update").header("Content-Type", "application/json").POST(form(
				"{\"ownershipVector\":[{\"objectID\":\"" + space + "\",\"ownership\":[{\"operation\":\"ADD\",\"owner\":{\"comment\":\"c1\","
						+ "\"organization\":{\"orgID\":\"Acme\"}},\"access\":{\"logical\":\"Read\"}}]}]}")));
		assertEquals(200, r.statusCode(), r.body());
		r = send(admin("/ownership").header("Content-Type", "application/json").POST(form("{\"businessObject\":[{\"objectID\":\"" + space + "\"}]}")));
		assertTrue(r.body().contains("\"orgID\":\"Acme\"") && r.body().contains("\"logical\":\"Read\""), r.body());
		r = send(admin("/ownership/ctxorgcollabspace/user?pattern=padmin").GET());
		assertTrue(r.body().contains("Space1"), r.body());
	}

	@Test
	void transferTargetsAreFoundByPattern() throws Exception {
		HttpResponse<String> r = send(admin("/ownership/transfertarget/all?pattern=prea*").GET());
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("preader") && !r.body().contains("padmin"), r.body());
		assertEquals(400, send(admin("/ownership/transfertarget/none?pattern=prea").GET()).statusCode());
	}

	/** /owner asks the search service that the registry (REGISTRY_URL: the webapp's stand-in) names: this test serves the search. */
	@Test
	void ownersAreSearchedThroughTheRegistrysSearchService() throws Exception {
		com.sun.net.httpserver.HttpServer fake = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		fake.createContext("/s/search", x -> {
			String query = jakarta.json.Json.createReader(x.getRequestBody()).readObject().getString("query");
			StringBuilder hits = new StringBuilder();
			for (String p : new String[] { "preader", "pmember" }) {
				if (query.contains(p.substring(0, 3))) {
					hits.append(hits.length() == 0 ? "" : ",").append("{\"attributes\":[{\"name\":\"ds6w:identifier\",\"value\":\"" + p
							+ "\"},{\"name\":\"ds6w:label\",\"value\":\"" + p + "\"}]}");
				}
			}
			reply(x, "{\"results\":[" + hits + "]}");
		});
		fake.start();
		boolean made = searchService(fake);
		try {
			HttpResponse<String> r = send(admin("/ownership/owner?pattern=pre").header("Content-Type", "application/json")
					.POST(form("{\"businessObject\":[{\"objectID\":\"" + id("Project", "Space1") + "\"}]}")));
			assertTrue(r.body().contains("\"personID\":\"preader_PRJ\"") && !r.body().contains("pmember"), r.body());
			assertEquals(400, send(admin("/ownership/owner?pattern=**").POST(form("{}"))).statusCode());
		} finally {
			fake.stop(0);
			removeSearchService(made);
		}
	}

	/** The kernel's platform OnPremise (made when absent: true then) gets the service 3dsearch at that server's /s. */
	static boolean searchService(com.sun.net.httpserver.HttpServer search) throws Exception {
		boolean made = mql("temp query bus $1 OnPremise -", "Computing Environment").isBlank();
		if (made) {
			mql("add bus $1 OnPremise -", "Computing Environment");
		}
		mql("add bus $1 OnPremise_3dsearch - $2 OnPremise $3 3dsearch $4 $5", "CEnv Service", "Service CEnv", "Service Name",
				"Service URL", "http://localhost:" + search.getAddress().getPort() + "/s");
		return made;
	}

	static void removeSearchService(boolean made) throws Exception {
		mql("delete bus $1 OnPremise_3dsearch -", "CEnv Service");
		if (made) {
			mql("delete bus $1 OnPremise -", "Computing Environment");
		}
	}

	static void reply(com.sun.net.httpserver.HttpExchange x, String body) throws java.io.IOException {
		byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
