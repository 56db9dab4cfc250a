/*
 * Integration tests that call the running webapp's AppsMngt resource over HTTP and check its
 * answers and the kernel data it leaves behind. Requests go through `as`, which adds Basic
 * authentication. `withCsrf` uses a session request carrying its CSRF token. `publicGet` calls a
 * public service, sending no credentials and only a signature header. Tests create their own
 * business objects, connections and programs through `mql` and delete them in `finally` blocks, so
 * later tests in the same kernel see the install data unchanged. The two system properties set
 * before all tests are JVM-wide and stay in force for every test in the class until the class
 * ends.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.appsinstall.DSLKeyGenerator;
import com.lanvebex.i3dx.appsservices.util.HashUtil;

/**
 * 044's /environment, /business, /probe, /export, /infos, /security, /vm, /api/v1/staging, /monitoring, /selfexp,
 * /platform/api/v1/audit, /api/v1 (public services, tokens, registry, icons, business experiences, massive synchro),
 * /secret/api/v1 and /massivesynchro, signed in as jdoe (admin of OI000000001 and OI000000002) or mona (member of
 * OI000000001), kernel-init.mql; the public services are signed with the synchro secret (setting synchro.secret).
 */
class EnvironmentAndApiJobsTest {

	/**
	 * Base path that every helper and test prefixes to its request path.
	 */
	private static final String A = "/resources/AppsMngt";
	private static final String PLATFORM = "OI000000001";

	@BeforeAll
	static void settings() throws Exception {
		// Set once before any test runs; several expected answers compare against `url(...)` of
		// this same server.
		System.setProperty("MYAPPS_URL", url("/"));
		System.setProperty("synchro.secret", "test-synchro-secret");
	}

	/**
	 * System properties are JVM-wide, so both are cleared once the class ends to keep them from
	 * leaking into other test classes run in the same JVM.
	 */
	@AfterAll
	static void clear() {
		System.clearProperty("MYAPPS_URL");
		System.clearProperty("synchro.secret");
	}

	/**
	 * Returns a builder so callers can add a content type and a method; a builder sent without a
	 * method is a GET.
	 */
	private static HttpRequest.Builder as(String user, String password, String path) throws Exception {
		return request(A + path).header("Authorization", basic(user, password));
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return send(as("jdoe", "s3cret", path));
	}

	/**
	 * Form-encoded POST as the admin; the body is passed as already-encoded `key=value&...` text,
	 * so reserved characters must be percent-encoded by the caller.
	 */
	private static HttpResponse<String> post(String path, String body) throws Exception {
		return send(as("jdoe", "s3cret", path).header("Content-Type", "application/x-www-form-urlencoded").POST(form(body)));
	}

	/** jdoe's request in an HTTP session, with the session's CSRF token (from /security/csrf). */
	private static HttpRequest.Builder withCsrf(String path) throws Exception {
		// The form content type is added here, so DELETE and POST calls made through it carry it
		// even with no body.
		return RunningWebapp.withCsrf("jdoe", "s3cret", A + path).header("Content-Type", "application/x-www-form-urlencoded");
	}

	/**
	 * Sends no Authorization header; the X-3DCOMPASS header is `HashUtil.synchroSecurity` of
	 * `signed`. Tests pass the value the service checks (user or platform id) to succeed, and a
	 * different value to get the refusal.
	 */
	private static HttpResponse<String> publicGet(String path, String signed) throws Exception {
		return send(request(A + path).header("X-3DCOMPASS", HashUtil.synchroSecurity(signed)));
	}

	/**
	 * Plays the file server's callback after a terms-of-use upload (type=tos). Callers remove the
	 * file in `finally`, because the upload sets the platform's Environment TOS attribute, which
	 * other tests read.
	 */
	private static String uploadTermsOfUse() throws Exception {
		return post("/environment/uploadfile/fcs?envid=" + PLATFORM + "&type=tos&userTrigram=jdoe&userSsoId=s1&userId=jdoe",
				"file_0_name=terms.pdf&__fcs__jobReceipt=r1").body();
	}

	private static String synchroId(String body) {
		Matcher m = Pattern.compile("synchro\\\\u003d(\\w+)|\"massiveSynchroId\":\"(\\w+)\"").matcher(body);
		assertTrue(m.find(), body);
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	@Test
	void collaborativeStorageOnPremiseIsThisServer() throws Exception {
		assertTrue(get("/environment?type=CollaborativeStorage").body()
				.contains("\"cstorage\":[{\"id\":\"onpremise\",\"displayName\":\"onpremise\",\"url\":\"" + url("/") + "\"}]"));
	}

	/** On premise the platform list is the OnPremise environment (install data, created here if absent). */
	@Test
	void environmentListGivesTheOnPremisePlatform() throws Exception {
		// An empty query result means no OnPremise environment exists yet. `created` records that
		// the test added it, so `finally` deletes only what this test made and leaves install data
		// alone.
		boolean created = mql("temp query bus $1 $2 $3", "Computing Environment", "OnPremise", "-").isEmpty();
		if (created) {
			mql("add bus $1 OnPremise - $2 $3", "Computing Environment", "Environment Name", "On Premise");
		}
		try {
			String r = get("/environment/list").body();
			assertTrue(r.contains("\"environments\":[{\"id\":\"OnPremise\",\"displayName\":\"On Premise\"")
					&& r.contains("\"passport\":\"" + url("/3dpassport") + "\""), r);
		} finally {
			if (created) {
				mql("delete bus $1 OnPremise -", "Computing Environment");
			}
		}
	}

	/** The names are the bundle's messages (role.denied was an UNKNOWN_KEY). */
	@Test
	void rolesAreListedToManagersOnly() throws Exception {
		// A manager's `roles` list has three entries including id 2 (denied), while the nested
		// `rolelist` holds only ids 0 and 1.
		String r = get("/environment/listroles").body();
		assertTrue(r.startsWith("{\"roles\":[{\"id\":\"0\",\"name\":\"Role member\"},{\"id\":\"1\",\"name\":\"Role admin\"},"
				+ "{\"id\":\"2\",\"name\":\"Role denied\"}],\"rolelist\":{\"roles\":[{\"id\":\"0\",\"name\":\"Role member\"},"
				+ "{\"id\":\"1\",\"name\":\"Role admin\"}]}"), r);
		// A member gets an empty object rather than an error status.
		assertEquals("{}", send(as("mona", "m0na", "/environment/listroles")).body());
	}

	@Test
	void uploadTicketCallsBackWithThePlatformAndFileType() throws Exception {
		String r = get("/environment/ticket?envid=" + PLATFORM + "&type=dp").body();
		assertTrue(r.contains("/precheckin/STORE/1?process\\u003d/resources/AppsMngt/environment/uploadfile/fcs?envid\\u003d"
				+ PLATFORM + "\\u0026type\\u003ddp\\u0026userTrigram\\u003djdoe"), r);
	}

	@Test
	void checkoutTicketReportsErrorsToThePlatformMessage() throws Exception {
		String r = get("/environment/checkoutticket?envid=" + PLATFORM + "&file=terms.pdf").body();
		assertTrue(r.contains("/checkout?target\\u003d/resources/AppsMngt/environment/uploadfile/message?error\\u003dtrue"
				+ "\\u0026envid\\u003d" + PLATFORM), r);
	}

	@Test
	void uploadMessageTellsSuccessOrError() throws Exception {
		// `error=false` answers code 0 with status 200; `error=true` answers status 500.
		assertEquals("{\"code\":0,\"message\":\"Fcs upload success\"}", post("/environment/uploadfile/message?error=false", "").body());
		assertEquals(500, post("/environment/uploadfile/message?error=true", "").statusCode());
	}

	/** The file server's callback checks the file in and names it on the platform; removing it clears the name. */
	@Test
	void uploadedTermsOfUseAreRemoved() throws Exception {
		assertEquals("Fcs upload success", uploadTermsOfUse());
		// The upload names the file on the platform object.
		assertEquals("terms.pdf", mql("print bus $1 $2 - select $3 dump", "Computing Environment", PLATFORM, "attribute[Environment TOS]"));
		assertEquals("{\"code\":0,\"message\":\"Fcs remove success\"}", get("/environment/removefile?envid=" + PLATFORM + "&type=tos").body());
		assertEquals("", mql("print bus $1 $2 - select $3 dump", "Computing Environment", PLATFORM, "attribute[Environment TOS]"));
		// A second removal finds no file named and answers 404.
		assertEquals(404, get("/environment/removefile?envid=" + PLATFORM + "&type=tos").statusCode());
	}

	/** Audit events are rows of the AUDITEVENT flat table: the upload of terms of use is one, shown to the platform's admins. */
	@Test
	void auditListsTheActivationOfTermsOfUse() throws Exception {
		uploadTermsOfUse();
		try {
			String r = get("/platform/api/v1/audit?platform=" + PLATFORM).body();
			// jdoe is the expected administrator because `uploadTermsOfUse` passes userId=jdoe.
			assertTrue(r.contains("\"eventType\":\"T_AND_C_ACTIVATE\",\"category\":\"LEGAL\"") && r.contains("\"administrator\":\"John Doe\""), r);
			assertEquals(403, send(as("mona", "m0na", "/platform/api/v1/audit?platform=" + PLATFORM)).statusCode());
		} finally {
			get("/environment/removefile?envid=" + PLATFORM + "&type=tos");
		}
	}

	/** A search whose query names the event type and is also in the event's message lists each event once. */
	@Test
	void auditSearchListsEachEventOnce() throws Exception {
		// The upload creates the audit event that the search below must find.
		uploadTermsOfUse();
		try {
			String r = get("/platform/api/v1/audit?platform=" + PLATFORM + "&query=termandcondition").body();
			// Collects the value of every `"id"` field in the answer, in order.
			Matcher ids = Pattern.compile("\"id\":\"(\\w+)\"").matcher(r);
			java.util.List<String> found = new java.util.ArrayList<>();
			while (ids.find()) {
				found.add(ids.group(1));
			}
			// Equal list and set sizes mean no id repeats: ids [a,b] pass, while [a,a] gives a set
			// of size 1 and fails.
			assertTrue(!found.isEmpty() && found.size() == new java.util.HashSet<>(found).size(), r);
			// The reported count must equal the number of ids collected, so a duplicated event
			// would also show up as a wrong count.
			assertTrue(r.contains("\"count\":" + found.size() + ","), r);
		} finally {
			get("/environment/removefile?envid=" + PLATFORM + "&type=tos");
		}
	}

	/** A JSON body creates the platform's private application, which is read back and renamed. */
	@Test
	void businessApplicationIsCreatedReadAndRenamed() throws Exception {
		String app = "/business/app";
		// The JSON text goes through `form`, which here only carries the raw body; the
		// Content-Type header marks it as JSON.
		HttpResponse<String> r = send(as("jdoe", "s3cret", app).header("Content-Type", "application/json")
				.POST(form("{\"displayName\":\"Shop\",\"uri\":\"http://shop.example/\",\"tenant\":\"OI000000002\",\"icon\":\"http://shop.example/i.png\"}")));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("{\"icon\":\"http://shop.example/i.png\",\"displayName\":\"Shop\"}", get(app + "?tenant=OI000000002&role=PMP").body());
		// The PUT sends only the new displayName; the read-back shows that the icon is kept.
		send(as("jdoe", "s3cret", app).header("Content-Type", "application/json").PUT(form("{\"displayName\":\"Shop 2\",\"tenant\":\"OI000000002\"}")));
		assertEquals("{\"icon\":\"http://shop.example/i.png\",\"displayName\":\"Shop 2\"}", get(app + "?tenant=OI000000002&role=PMP").body());
		// mona is only a member of OI000000001, so reading its application is refused.
		assertEquals(403, send(as("mona", "m0na", app + "?tenant=" + PLATFORM + "&role=PMP")).statusCode());
	}

	/** The report of users inconsistencies is kept on its cache object (install data, created here), read back and deleted. */
	@Test
	void usersInconsistenciesReportIsStoredReadAndDeleted() throws Exception {
		// The cache object must exist before the probe can store its report on it; the DELETE at
		// the end of this test removes it, so there is no `finally`.
		mql("add bus $1 BoProbeUsersInconsistencies - $2 BoProbeUI", "Cache Manager", "Cache Key");
		assertEquals("{\"name\":\"Probe Inconsistencies Users\",\"code\":0,\"data\":[]}", get("/probe/usersInconsistencies?json=true").body());
		// fetchBOUI returns the stored report as an escaped JSON string inside `message`.
		assertEquals("{\"name\":\"Fetch BO Users Inconsistencies\",\"code\":0,\"message\":\"{\\\"name\\\":\\\"Probe Inconsistencies Users\\\","
				+ "\\\"code\\\":0,\\\"data\\\":[]}\"}", get("/probe/fetchBOUI").body());
		assertTrue(send(withCsrf("/probe/BoProbeUsersInconsistencies").DELETE()).body().contains("has been deleted"));
		assertEquals("{\"message\":\"Error : Unable to fetch BO, it does not exist.\",\"code\":1}", get("/probe/fetchBOUI").body());
	}

	@Test
	void probeCacheGivesTheTimeOfEachCache() throws Exception {
		// Accepts an object of zero or more `"name":{"timeElapsed":n}` entries, so an empty `{}`
		// also passes.
		assertTrue(get("/probe/cache").body().matches("\\{(\"\\w+\":\\{\"timeElapsed\":\\d+},?)*}"));
	}

	/** The export runs apart: its row goes in progress, then fails as the licence server refuses the usage data. */
	@Test
	void usersExportStartsForTheAdminOnly() throws Exception {
		// Returns "ok" before the export finishes, which is why the row's state may be either of
		// two values.
		assertEquals("{\"code\":0,\"message\":\"ok\"}", post("/export/users", "platform=" + PLATFORM).body());
		String row = mql("query flattablerow ExportUser where $1 select $2", "column[PLATFORM_ID] == '" + PLATFORM + "'", "column[STATE]");
		// EIP if the background export is still running, EKO once the licence server has refused.
		assertTrue(row.matches("(?s).*column\\[STATE] = E(IP|KO)\\s*"), row); // in progress (EIP), or failed (EKO)
		assertEquals(403, send(as("mona", "m0na", "/export/users").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("platform=" + PLATFORM))).statusCode());
	}

	@Test
	void launchInfosOfAPlatformNameThePassport() throws Exception {
		assertEquals("T3DSWYMER_CAS_URL=" + url("/3dpassport") + "|DSYPLMBO_EXTAUTH=1",
				get("/infos/launchappinfos?envid=" + PLATFORM).body());
	}

	/** The key is the one the installer (010's DSLKeyGenerator) writes on the MyAppsParameters program. */
	@Test
	void dataEncryptedWithTheInstalledKeyIsDecryptedBack(@TempDir Path dir) throws Exception {
		// The generator writes an MQL command file; its trailing semicolon is stripped before
		// `mql` runs it.
		Path key = dir.resolve("key.mql");
		DSLKeyGenerator.main(new String[] { key.toString() });
		// The program must exist before the generated command can set the key on it.
		mql("add prog MyAppsParameters");
		try {
			mql(Files.readString(key).trim().replaceAll(";$", ""));
			// `%7C` is the form encoding of `|`, so the plain value is `jdoe|T1`.
			String cipher = post("/security/encrypt", "value=jdoe%7CT1").body();
			// The cipher is posted as raw text, not as a form field.
			HttpResponse<String> plain = send(as("jdoe", "s3cret", "/security/decrypt").header("Content-Type", "text/plain")
					.POST(form(cipher)));
			assertEquals("jdoe|T1", plain.body());
		} finally {
			mql("delete prog MyAppsParameters");
		}
	}

	/** A new session is stored pending while the cloud creates it. */
	@Test
	void remoteSessionIsPendingFirst() throws Exception {
		// Code 5 means the session record is stored as pending before any cloud answer.
		assertEquals("{\"code\":5,\"message\":\"Session pending\"}", get("/vm?sessionID=vm-7&tenantID=" + PLATFORM + "&serviceName=VM").body());
		// (the background request, started once the pending record is committed, updates that record)
		String sessions = mql("temp query bus $1 * * where $2 select $3 $4 $5 dump", "3DCompass Session",
				"attribute[Session ID] == vm-7", "attribute[Session ID]", "attribute[Service Name]", "attribute[Session User]").trim();
		// Each matching dump line must end with session id, service name and user; a non-empty
		// result is required so that an empty query cannot pass `allMatch`.
		assertTrue(!sessions.isEmpty() && sessions.lines().allMatch(l -> l.endsWith(",vm-7,VM,jdoe")), sessions);
	}

	/** A staging platform gets the licensed roles its member has on the parent platform: mona has none. */
	@Test
	void stagingSynchroOfAMemberWithoutRoles() throws Exception {
		String stage = "OI000000077";
		// The staging platform points at PLATFORM as its parent, where mona holds no licensed
		// role.
		mql("add bus $1 $2 - $3 Platform $4 $5", "Computing Environment", stage, "Environment Type", "ENVIRONMENT_PARENT", PLATFORM);
		try {
			for (String[] m : new String[][] { { "jdoe", "ADMIN" }, { "mona", "MEMBRE" } }) {
				// Each member is connected ACTIVE with its role, ADMIN or MEMBRE, and casual flag
				// 0.
				mql("connect bus $1 $2 - relationship $3 to Person $4 - $5 ACTIVE $6 $7 $8 0", "Computing Environment", stage,
						"Has Members", m[0], "CEnv User State", "CEnv User Role", m[1], "User Casual");
			}
			String r = send(withCsrf("/api/v1/staging/sync").POST(form("user=mona&platform=" + stage))).body();
			// One answer for grants and one for removals, both with empty status lists.
			assertEquals("[{\"code\":0,\"message\":\"No role to grant\",\"status\":[]},{\"code\":0,\"message\":\"No role to remove\",\"status\":[]}]", r);
		} finally {
			mql("delete bus $1 $2 -", "Computing Environment", stage);
		}
	}

	/** The MQL probe checks that the kernel's administrator has a person object (install data). */
	@Test
	void mqlMonitoringChecksTheAdministratorPerson() throws Exception {
		// If the administrator's person object is missing, the probe must first answer code
		// MQL001; the test then adds the object and deletes it afterwards.
		boolean created = mql("temp query bus Person $1 -", "User Agent").isEmpty(); // (SupportTest adds it too)
		if (created) {
			assertTrue(get("/api/v1/monitoring/mql").body().startsWith("{\"code\":\"MQL001\""));
			mql("add bus Person $1 -", "User Agent");
		}
		try {
			HttpResponse<String> r = get("/api/v1/monitoring/mql");
			assertEquals(200, r.statusCode());
			// Once the person exists, the probe answers only its timing.
			assertTrue(r.body().matches("\\{\"timing\":\\d+}"), r.body());
		} finally {
			if (created) {
				mql("delete bus Person $1 -", "User Agent");
			}
		}
	}

	@Test
	void selfExperienceIsOffOnPlatformsWithoutIt() throws Exception {
		assertEquals("{\"code\":1,\"message\":\"Self experience is disabled on all platforms\"}", get("/selfexp/information").body());
	}

	@Test
	void publicCountOfTheUsersPlatformsIsSigned() throws Exception {
		mql("add bus Person owner7 -");
		try {
			// Connecting owner7 as a member of one platform gives the count of 1 below.
			mql("connect bus $1 $2 - relationship $3 to Person owner7 -", "Computing Environment", PLATFORM, "Has Members");
			assertEquals("{\"count\":1}", publicGet("/api/v1/public/ownTenant?user=owner7", "owner7").body());
			// A signature made on another value than the user answers 400.
			assertEquals(400, publicGet("/api/v1/public/ownTenant?user=owner7", "other").statusCode());
		} finally {
			mql("delete bus Person owner7 -");
		}
	}

	@Test
	void publicServicesOfAPlatform() throws Exception {
		assertTrue(publicGet("/api/v1/public/services/platform?platform=" + PLATFORM, PLATFORM).body()
				.startsWith("{\"code\":0,\"platforms\":[{\"id\":\"OI000000001\",\"name\":\"Test Platform\""));
	}

	@Test
	void oneTimeTokensOfAPlatformWithoutTicket() throws Exception {
		// XML is requested; a platform with no tickets ends with its bare Tenant element.
		assertTrue(send(request(A + "/api/v1/public/ott/" + PLATFORM).header("X-3DCOMPASS", HashUtil.synchroSecurity(PLATFORM))
				.header("Accept", "application/xml")).body().endsWith("<Tenant xmlns=\"http://www.3ds.com/ds6w/AppsMngt\"><id>OI000000001</id>"
						+ "<name>Test Platform</name></Tenant>"));
	}

	/** The tickets of a platform whose id holds a quote are found. */
	@Test
	void oneTimeTokensOfAPlatformWhoseIdHoldsAQuote() throws Exception {
		// The quote checks that the platform id is handled correctly when tickets are looked up by
		// it.
		String p = "OI'000000017";
		mql("add bus $1 $2 - $3 Platform", "Computing Environment", p, "Environment Type");
		// The ticket name adds `_MAKE` to the platform id, and its Ticket Platform attribute links
		// it to the platform.
		mql("add bus Ticket $1 - $2 $3 $4 MAKE $5 NEW", p + "_MAKE", "Ticket Platform", p, "Ticket Type", "Ticket Status");
		try {
			String ott = send(request(A + "/api/v1/public/ott/" + p).header("X-3DCOMPASS", HashUtil.synchroSecurity(p))).body();
			assertTrue(ott.contains("<type>MAKE</type><status>NEW</status>"), ott);
		} finally {
			// The ticket is deleted before its platform.
			mql("delete bus $1 $2 -", "Ticket", p + "_MAKE");
			mql("delete bus $1 $2 -", "Computing Environment", p);
		}
	}

	@Test
	void publicTokenOfAPlatformWithoutNewTicketIsEmpty() throws Exception {
		assertEquals("{\"ticket\":\"\"}", publicGet("/api/v1/public/token?platform=" + PLATFORM, PLATFORM).body());
		assertEquals("{\"error\":\"Bad request : security failed !\"}", publicGet("/api/v1/public/token?platform=" + PLATFORM, "x").body());
	}

	/**
	 * The first access of a new on-premise platform: consuming its platform ticket (the first manager) asks the registry
	 * (REGISTRY_URL: the webapp's stand-in) for the platform's services, then the licence server, which refuses; the public
	 * token and one-time tokens link to its other ticket on the 3DCOMPASS service that the registry gives.
	 */
	@Test
	void firstAccessLinksComeFromTheRegistryAndTheConsumptionAsksTheLicenceServer() throws Exception {
		String p = "OI000000016";
		mql("add bus $1 $2 - $3 Platform", "Computing Environment", p, "Environment Type");
		mql("add bus $1 $2 - $3 $4 $5 3DCOMPASS $6 $7", "CEnv Service", p + "_3DCOMPASS", "Service CEnv", p, "Service Name",
				"Service URL", url(""));
		// `select physicalid dump` makes each `add` return the new ticket's physical id, which the
		// token URLs use.
		String ticket = "add bus Ticket $1 - $2 $3 $4 $5 $6 NEW $7 $8 select physicalid dump";
		// An empty Ticket Type with sequence 1 marks the platform ticket; the MAKE ticket gets
		// sequence 2.
		String platformTicket = mql(ticket, p, "Ticket Platform", p, "Ticket Type", "", "Ticket Status", "Ticket Sequence", "1").trim();
		String make = mql(ticket, p + "_MAKE", "Ticket Platform", p, "Ticket Type", "MAKE", "Ticket Status", "Ticket Sequence", "2").trim();
		try {
			// Records the log length first, so only lines written during this request are
			// searched.
			int logged = RunningWebapp.output().length();
			HttpResponse<String> r = get("/api/v1/token/" + platformTicket);
			// Consuming the platform ticket ends in 500 once the licence server refuses.
			assertEquals(500, r.statusCode(), r.body());
			assertTrue(RunningWebapp.output().substring(logged).contains("licence server refused"));
			// Both public answers must link to the MAKE ticket's token on this server.
			String link = url(A + "/api/v1/token/" + make);
			assertEquals("{\"ticket\":\"" + link + "\"}", publicGet("/api/v1/public/token?platform=" + p, p).body());
			String ott = send(request(A + "/api/v1/public/ott/" + p).header("X-3DCOMPASS", HashUtil.synchroSecurity(p))).body();
			assertTrue(ott.contains("<type>MAKE</type><status>NEW</status><url>" + link + "</url>"), ott);
		} finally {
			for (String[] bus : new String[][] { { "Ticket", p }, { "Ticket", p + "_MAKE" }, { "CEnv Service", p + "_3DCOMPASS" },
					{ "Computing Environment", p } }) {
				// The services and tickets go before the platform they point at.
				mql("delete bus $1 $2 -", bus);
			}
		}
	}

	/** The registry is the setting REGISTRY_URL (the pom's). */
	@Test
	void registryInfoNamesTheRegistry() throws Exception {
		// The expected registry URL is read from the same environment variable.
		assertEquals("{\"id\":\"OnPremise\",\"services\":[{\"id\":\"3DREGISTRY\",\"url\":\"" + System.getenv("REGISTRY_URL") + "\"}]}",
				send(request(A + "/api/v1/public/registry/info")).body());
	}

	/** The icon of a custom role is the image of its data URL, at the address the role gives (Role.getIconUrl). */
	@Test
	void customRoleIconIsTheImageOfItsDataUrl() throws Exception {
		// Four arbitrary bytes are stored as a base64 data URL on the role.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		mql("add bus RoleDefinition RAP-ICON7 - $1 $2", "Role Icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
		try {
			// A byte-array body handler is used because `send` returns text, which could alter the
			// bytes.
			HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient()
					.send(request(A + "/api/v1/public/custom/role/icon/RAP-ICON7").build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals("image/png", r.headers().firstValue("Content-Type").orElse(""));
			assertArrayEquals(png, r.body());
			// With `g=false` the icon is not served and the request answers 404.
			assertEquals(404, send(request(A + "/api/v1/public/custom/role/icon/RAP-ICON7?g=false")).statusCode());
		} finally {
			mql("delete bus RoleDefinition RAP-ICON7 -");
		}
	}

	/** Users are named by their unique ID; the authorization is a connection from the user to the platform. */
	@Test
	void businessExperienceAuthorizationIsGrantedThenUngranted() throws Exception {
		// The Person gets a PersonUniqueID, the value the service expects in `users`.
		mql("add bus Person bex7 - PersonUniqueID U-BEX7");
		try {
			String body = "users=U-BEX7&businessExperiences=BE7&platform=" + PLATFORM;
			assertTrue(send(withCsrf("/api/v1/business-experience/authorization").POST(form(body))).body().contains("has been granted"));
			String where = "from == bex7";
			// The grant is checked directly as a connection from bex7 carrying the experience id.
			String granted = mql("query connection type IsAuthorizedBusinessExperience where $1 select $2 dump", where,
					"attribute[Business Experience Id]");
			assertEquals("BE7", granted.trim());
			// The same form body is sent with DELETE, because `HttpRequest.Builder` has no
			// DELETE-with-body shortcut.
			assertTrue(send(withCsrf("/api/v1/business-experience/authorization").method("DELETE", form(body))).body()
					.contains("has been ungranted"));
			// No connection id remains after the ungrant.
			assertEquals("", mql("query connection type IsAuthorizedBusinessExperience where $1 select $2 dump", where, "id"));
		} finally {
			mql("delete bus Person bex7 -");
		}
	}

	/** The second page (offset 1) of a platform with one business experience is empty. */
	@Test
	void businessExperiencePageSkipsTheRowsOfEarlierPages() throws Exception {
		// The business experience is created with id BEPAGE, a title and version 1, then
		// authorized on PLATFORM.
		mql("add bus $1 BEPAGE_1 - $2 BEPAGE $3 Paging $4 1", "Business Experience", "Business Experience Id",
				"Business Experience Title", "Business Experience Version");
		try {
			mql("connect bus $1 BEPAGE_1 - relationship AuthorizedBusinessExperienceOn to $2 $3 -", "Business Experience",
					"Computing Environment", PLATFORM);
			String first = get("/api/v1/business-experience/" + PLATFORM + "?offset=0&limit=10").body();
			assertTrue(first.contains("BEPAGE"), first);
			// Offset 1 skips one row, so the platform's single experience must be absent.
			String second = get("/api/v1/business-experience/" + PLATFORM + "?offset=1&limit=10").body();
			assertFalse(second.contains("BEPAGE"), second);
		} finally {
			mql("delete bus $1 BEPAGE_1 -", "Business Experience");
		}
	}

	@Test
	void businessExperienceListsTheMembersOfThePlatform() throws Exception {
		String r = get("/api/v1/business-experience/" + PLATFORM + "/BE7").body();
		assertTrue(r.contains("{\"id\":\"mona\",\"firstName\":\"Mona\",\"lastName\":\"Lisa\",\"email\":\"mona@example.com\",\"granted\":false}"), r);
	}

	@Test
	void secretApiListsTheMembersOfTheBusinessExperience() throws Exception {
		String r = get("/secret/api/v1/" + PLATFORM + "/BE7").body();
		assertTrue(r.contains("{\"id\":\"jdoe\",\"firstName\":\"John\",\"lastName\":\"Doe\",\"email\":\"jdoe@example.com\",\"granted\":false}"), r);
	}

	@Test
	void secretApiRefusesRolesWithoutBearerToken() throws Exception {
		// Basic authentication alone is not enough here; the service answers 403 without a bearer
		// token.
		assertEquals(403, get("/secret/api/v1/users/mona/roles?platform=" + PLATFORM).statusCode());
	}

	/** The users come as base64 CSV; the synchro runs apart: mona is synchronized with the licence warning. */
	@Test
	void massiveSynchroApiSynchronizesTheDecodedUsers() throws Exception {
		// One CSV line for mona, base64-encoded as the API expects.
		String data = Base64.getEncoder().encodeToString("mona;0;0\n".getBytes(StandardCharsets.UTF_8));
		String id = synchroId(send(withCsrf("/api/v1/massive/synchro/").POST(form("platform=" + PLATFORM + "&data=" + data))).body());
		String detail = "";
		// Polls up to 50 times, 200 ms apart, so about ten seconds at most, until the background
		// synchro lists a user.
		for (int i = 0; i < 50 && !detail.contains("\"users\":[{"); i++) {
			Thread.sleep(200);
			detail = get("/api/v1/massive/synchro/?massiveSynchroId=" + id).body();
		}
		// Status 6 with code `0/3` is the licence-warning outcome this test expects.
		assertTrue(detail.contains("\"users\":[{\"id\":\"mona\",\"status\":6,\"code\":\"0/3\""), detail);
	}

	@Test
	void massiveSynchroIsCreatedThenListedWithoutFile() throws Exception {
		String id = synchroId(post("/massivesynchro", "platform=" + PLATFORM + "&licenses=IFW&text=Welcome").body());
		String list = get("/massivesynchro?platform=" + PLATFORM).body();
		// `[^}]*` keeps the match inside the one entry object with this id, so filename and
		// manager are checked on that entry.
		assertTrue(list.matches("(?s).*\\{\"id\":\"" + id + "\",[^}]*\"filename\":\"\",\"manager\":\"jdoe\".*"), list);
	}

	/** The API's synchro keeps its CSV on the file server: its download ticket names it. */
	@Test
	void massiveSynchroFileIsCheckedOut() throws Exception {
		String data = Base64.getEncoder().encodeToString("mona;0;0\n".getBytes(StandardCharsets.UTF_8));
		String id = synchroId(send(withCsrf("/api/v1/massive/synchro/").POST(form("platform=" + PLATFORM + "&data=" + data))).body());
		// A synchro made through the API has a file, so its download ticket exists and embeds the
		// synchro id.
		String r = get("/massivesynchro/file?synchro=" + id).body();
		assertTrue(r.contains("/checkout?target\\u003d/resources/AppsMngt/massivesynchro/upload/result?success\\u003dfalse"
				+ "\\u0026synchro\\u003d" + id), r);
	}

	@Test
	void memberIsPushedToThePlatformServices() throws Exception {
		// Pushing an existing member to the platform's services answers plain success.
		assertEquals("{\"code\":0,\"message\":\"Success\"}", get("/massivesynchro/user?platform=" + PLATFORM + "&user=mona").body());
	}
}
