package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 044: /resources/AppsMngt (AppsMngtRestModeler), signed in as the platform's admin jdoe or its member mona
 * (kernel-init.mql). The JAXB answers are asked for as XML.
 */
class AppsMngtTest {

	private static final String A = "/resources/AppsMngt";
	private static final String PLATFORM = "OI000000001";

	private static HttpResponse<String> get(String user, String password, String path, String accept) throws Exception {
		return send(request(A + path).header("Authorization", basic(user, password)).header("Accept", accept));
	}

	private static HttpResponse<String> asAdmin(String path) throws Exception {
		return get("jdoe", "s3cret", path, "application/xml");
	}

	private static HttpResponse<String> asMember(String path) throws Exception {
		return get("mona", "m0na", path, "application/xml");
	}

	private static void assertForbidden(HttpResponse<String> r) {
		assertEquals(403, r.statusCode());
		assertTrue(r.body().contains("<code>4</code><message>Access forbidden</message>"), r.body());
	}

	@Test
	void apiPingAnswersPong() throws Exception {
		HttpResponse<String> r = get("jdoe", "s3cret", "/api/ping", "application/json");
		assertEquals("{\"data\":{\"type\":\"message\",\"id\":\"ping\",\"attributes\":{\"response\":\"pong\"}}}", r.body());
	}

	@Test
	void publicCompassListsItsSectionsWithTheirCatalogTitles() throws Exception {
		HttpResponse<String> r = asAdmin("/apps/public/compass");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<code>0</code>"), r.body());
		assertTrue(r.body().contains("<north><title>North title</title>"), r.body());
	}

	/** A member manages no platform: an empty list; the admin's platform needs a licence, which the licence server refuses. */
	@Test
	void platformListOfTheSignedInUserSucceeds() throws Exception {
		assertTrue(asMember("/platform/list").body().contains("<success>true</success><code>0</code>"));
		assertForbidden(asAdmin("/platform/list"));
		String one = get("jdoe", "s3cret", "/platform?platform=" + PLATFORM, "application/json").body();
		assertTrue(one.contains("{\"id\":\"Main Site\",\"name\":\"Main Site\",\"available\":true"), one);
		String xml = asAdmin("/platform?platform=" + PLATFORM).body(); // a schema type without root element
		assertTrue(xml.contains("<PlatformList xmlns=\"http://www.3ds.com/ds6w/AppsMngt\"><count>2</count><data><id>OI000000001</id>"), xml);
	}

	/** /user, /role and /app check that the signed-in user administers the platform. */
	@Test
	void platformMembersAreRefusedTheAdminServices() throws Exception {
		assertForbidden(asMember("/user?platform=" + PLATFORM));
		assertForbidden(asMember("/role?platform=" + PLATFORM));
		assertForbidden(asMember("/app/custom?platform=" + PLATFORM));
		assertTrue(asAdmin("/app/custom").body().contains("argument platform is required"));
		String users = asAdmin("/user?platform=" + PLATFORM).body();
		assertTrue(users.matches("(?s).*<count>2</count>.*<lastname>Doe</lastname>.*<lastname>Lisa</lastname>.*"), users);
	}

	/** A licence grant without the CSRF token of the session is refused (the token comes from /security/csrf). */
	@Test
	void licenceGrantWithoutCsrfTokenIsRefused() throws Exception {
		HttpResponse<String> r = send(request(A + "/licenses/user").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("user=mona&licenses=XYZ&platform=" + PLATFORM)));
		assertEquals(403, r.statusCode());
		assertTrue(get("jdoe", "s3cret", "/security/csrf", "application/json").body().matches("\\{\"X-DS-CSRFTOKEN\":\"\\w+\"}"));
	}

	@Test
	void massiveSynchroNeedsPlatformAndSynchro() throws Exception {
		HttpResponse<String> r = asAdmin("/massivesynchro");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("arguments platform and synchro are required"));
	}

	/** 015's LaunchUserSynchro adds the first manager with a token. */
	@Test
	void addFirstManagerNeedsAToken() throws Exception {
		HttpResponse<String> r = asAdmin("/environment/addfirstmanager?platform=" + PLATFORM + "&user=jdoe");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("token is required"));
	}

	/** The ticket is encrypted with the pass phrase of the setting ticket.passphrase; OI000000001 has its members. */
	@Test
	void addFirstManagerDecryptsTheTicketWithThePassPhraseSetting() throws Exception {
		String path = "/environment/addfirstmanager?token=" + new com.lanvebex.i3dx.appsservices.util.AESUtil("test-passphrase1")
				.encryptAndBase64URLEncode("OID=" + PLATFORM + ",OIDType=Platform");
		assertTrue(asAdmin(path).body().contains("<message>Platformticket error decrypt</message>"));
		System.setProperty("ticket.passphrase", "test-passphrase1");
		try {
			String r = asAdmin(path).body();
			assertTrue(r.contains("<message>Platformticket error alreadyconsumed</message>"), r);
		} finally {
			System.clearProperty("ticket.passphrase");
		}
	}

	/** A platform without members found by the ticket's OTT: the licence server's refusal is kept in its Ticket and answered. */
	@Test
	void addFirstManagerAnswersTheRefusalKeptInTheTicket() throws Exception {
		RunningWebapp.mql("add bus $1 OI000000801 - $2 Platform $3 ott801 $4 OI000000801", "Computing Environment", "Environment Type",
				"Environment OTT", "Linked Environment");
		RunningWebapp.mql("add bus Ticket OI000000801 - $1 NEW", "Ticket Status");
		System.setProperty("ticket.passphrase", "test-passphrase1");
		try {
			String r = asAdmin("/environment/addfirstmanager?token="
					+ new com.lanvebex.i3dx.appsservices.util.AESUtil("test-passphrase1").encryptAndBase64URLEncode("OTT=ott801")).body();
			assertTrue(r.contains("<message>Platformticket error dsls</message>"), r);
			assertEquals("KO_TECH", RunningWebapp.mql("print bus Ticket OI000000801 - select $1 dump", "attribute[Ticket Status]"));
		} finally {
			System.clearProperty("ticket.passphrase");
			RunningWebapp.mql("delete bus Ticket OI000000801 -"); // SupportTest lists every ticket in error
		}
	}

	@Test
	void diskAndVmListTheDataTheyMiss() throws Exception {
		assertTrue(asAdmin("/disk").body().contains("<errors><code>3</code><message>DATA_MISSING_TENANT_OID</message></errors>"));
		String vm = asAdmin("/vm").body();
		assertTrue(vm.contains("DATA_MISSING_SESSION_ID") && vm.contains("DATA_MISSING_SERVICE_NAME"), vm);
	}

	/** A platform without licences has a zero disk quota: that is the error told (no consumer answers the usage request). */
	@Test
	void aPlatformWithoutQuotaIsToldSo() throws Exception {
		String r = get("jdoe", "s3cret", "/disk?platform=" + PLATFORM, "application/json").body();
		assertTrue(r.startsWith("{\"code\":1,\"message\":\"Disk error quota") && r.contains("\"quota\":\"0\""), r);
	}

	@Test
	void roleExportStartsWithItsHeader() throws Exception {
		HttpResponse<String> r = get("jdoe", "s3cret", "/export/roles?platform=" + PLATFORM, "text/plain");
		assertTrue(r.body().startsWith("[Role name, Role trigram, Expiration date"), r.body());
	}

	@Test
	void roleExportIsForbiddenToAMember() throws Exception {
		assertEquals(403, get("mona", "m0na", "/export/roles?platform=" + PLATFORM, "text/plain").statusCode());
	}

	@Test
	void businessExperiencesOfAUserWithoutAnyAreEmpty() throws Exception {
		assertEquals("[]", get("jdoe", "s3cret", "/api/v1/business-experience/", "application/json").body());
		for (int i = 0; i < 2; i++) { // the second answer comes from the cache
			assertEquals("{\"portfolio\":\"\",\"isCompassV3\":false}",
					get("jdoe", "s3cret", "/infos/feature/compass", "*/*").body());
		}
	}

	@Test
	void companiesAreFoundByTheStartOfTheirTitle() throws Exception {
		String r = get("jdoe", "s3cret", "/companies?query=Acm", "application/json").body();
		assertTrue(r.startsWith("[{\"name\":\"Acme\"") && r.contains("\"values\":[\"Acme Corp\"]"), r);
	}

	/** The signed-in user's own card: names, and his role on the platform (no platform he was removed from). */
	@Test
	void pullSelfDescribesTheSignedInUser() throws Exception {
		String r = get("jdoe", "s3cret", "/api/pull/self?platform=" + PLATFORM, "application/json").body();
		assertTrue(r.startsWith("{\"id\":\"jdoe\"") && r.contains("\"id\":\"OI000000001\",\"name\":\"Test Platform\"")
				&& r.contains("\"role\":\"admin\""), r);
	}

	/** The cloud admin's card is kept per parameters: a platform he is not a member of is refused after his plain card. */
	@Test
	void pullSelfOfTheCloudAdminIsCachedPerParameters() throws Exception {
		RunningWebapp.mql("add person enovia_cloud password cl0ud type system");
		RunningWebapp.mql("add bus Person enovia_cloud -");
		assertEquals(200, get("enovia_cloud", "cl0ud", "/api/pull/self", "application/json").statusCode());
		assertEquals(400, get("enovia_cloud", "cl0ud", "/api/pull/self?platform=" + PLATFORM, "application/json").statusCode());
	}

	/** /resources/MonitorServer: the report of the kernel's server, memory and context monitors, written to the given folder. */
	@Test
	void monitorServerWritesItsReport(@TempDir Path dir) throws Exception {
		HttpResponse<String> r = send(request("/resources/MonitorServer/run").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("userid=jdoe&password=s3cret&doMonitorContext=true&outputdir=" + dir)));
		assertEquals("{\"code\":0,\"message\":\"Execution successfull\"}", r.body());
		String report = Files.readString(dir.resolve("monitorServer.log"));
		assertTrue(report.contains("MONITOR MEMORY") && report.contains("context user UserAgent"), report);
	}

	/** /resources/MonitorServer: ENOVIA_CLOUD without password signs in with MATRIXHOME's .cldusr from the server's machine only. */
	@Test
	void monitorServerTakesTheStoredCloudPasswordOnlyFromTheServersMachine(@TempDir Path dir) throws Exception {
		System.setProperty("MATRIXHOME", Path.of(getClass().getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		RunningWebapp.mql("add person $1 password cloudsecret type system", "ENOVIA_CLOUD");
		try {
			HttpResponse<String> r = send(request("/resources/MonitorServer/run").header("Content-Type", "application/x-www-form-urlencoded")
					.POST(form("userid=ENOVIA_CLOUD&password=&doMonitorContext=false&outputdir=" + dir)));
			assertEquals("{\"code\":0,\"message\":\"Execution successfull\"}", r.body());

			Class<?> servletRequest = RunningWebapp.webappClass("jakarta.servlet.http.HttpServletRequest");
			Object fromAnotherMachine = java.lang.reflect.Proxy.newProxyInstance(servletRequest.getClassLoader(), new Class<?>[] { servletRequest },
					(proxy, method, args) -> method.getName().equals("getRemoteAddr") ? "192.0.2.1" : null);
			Class<?> job = RunningWebapp.webappClass("com.lanvebex.i3dx.rest.appservices.MonitorServer");
			Object answer = job.getMethod("Run", servletRequest, String.class, String.class, String.class, String.class)
					.invoke(job.getConstructor().newInstance(), fromAnotherMachine, "ENOVIA_CLOUD", "", dir.toString(), "false");
			assertTrue(((String) answer.getClass().getMethod("getEntity").invoke(answer)).startsWith("{\"code\":1,\"message\":\"EXCEPTION: "));
		} finally {
			RunningWebapp.mql("delete person $1", "ENOVIA_CLOUD");
		}
	}
}
