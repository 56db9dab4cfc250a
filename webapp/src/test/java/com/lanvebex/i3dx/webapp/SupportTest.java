/*
 * Exercises the support REST resource under /resources/AppsMngtSupport against the running webapp,
 * signing every request in with the Basic credentials in AUTH. The @BeforeAll method seeds the
 * kernel through MQL: the signing-in person, an access-control object listing that person, a WU
 * environment and a platform linked to it, a member with an active admin connection, a failed
 * push, a ticket, a statistics object and a user-role row. The get and call helpers prefix the
 * resource path and add the credentials, and answers compares the status and the exact body. All
 * tests read the same seeded data.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 052/056: /resources/AppsMngtSupport, signed in through the CAS stand-in as sup, whom SUPPORT_ACCESS names; the DB admin
 * is the on-premise User Agent.
 */
class SupportTest {

	/**
	 * Basic header of the person listed in the Users attribute of SUPPORT_ACCESS;
	 * onlySupportUsersAreServed shows that a wrong password or an unlisted person gets 401
	 * instead.
	 */
	private static final String AUTH = basic("sup", "s1");

	@BeforeAll
	static void data() throws Exception {
		// MATRIXHOME is set to the directory that holds the .cldusr resource, with a trailing
		// slash, before any MQL runs; getParent drops the file name so the property names the
		// directory.
		System.setProperty("MATRIXHOME", Path.of(SupportTest.class.getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		mql("add person $1 password $2", "sup", "s1");
		// Users holds a comma-separated list of names, and sup is one entry of it.
		mql("add bus $1 $2 - $3 $4", "Access Control", "SUPPORT_ACCESS", "Users", "sup,other");
		mql("add bus Person $1 -", "User Agent");
		// SUPP1 is a Platform whose Linked Environment attribute points at the WU environment
		// SUPW1; wuRolesOnWaTenant is expected to report exactly this link.
		mql("add bus $1 SUPW1 - $2 WU $3 $4", "Computing Environment", "Environment Type", "Environment Name", "Support WU");
		mql("add bus $1 SUPP1 - $2 Platform $3 $4 $5 SUPW1", "Computing Environment", "Environment Type", "Environment Name",
				"Support Platform", "Linked Environment");
		mql("add bus Person mem1 - $1 Mia $2 Moe $3 $4", "First Name", "Last Name", "Email Address", "mia@support.org");
		// The Active state and Admin role on the Has Members connection make mem1 a member of
		// SUPP1; the role lookup later reports active true and the history reports an invitation
		// on SUPP1.
		mql("connect bus $1 SUPP1 - relationship $2 to Person mem1 - $3 Active $4 Admin", "Computing Environment", "Has Members",
				"CEnv User State", "CEnv User Role");
		// Records a ko synchro of mem1 on SUPP1; judged by the expected answer of synchroUsers,
		// the SynchroServices value is split into the service id before '=' and the message that
		// follows ko.
		mql("add bus Push mem1_SUPP1 - SynchroUser mem1 SynchroPlatform SUPP1 SynchroStatus ko SynchroServices $1", "3DSwym=koDown");
		mql("add bus $1 SUPP1_3DSwym - $2 2", "CEnv Service", "Service PnOSync");
		mql("add bus Ticket SUPP1 - $1 KO_SYNC $2 $3", "Ticket Status", "Ticket Message", "sync failed");
		// Statistics are served from this JSON; keys it lacks come back as 0 in
		// statisticsAreReadFromTheStatisticsObject.
		mql("add bus Statistics stats - Data $1", "{\"usersTotal\":7,\"platformsTotal\":2}");
		// Gives mem1 the IFW role on SUPP1, which the member role lookup returns with the uid
		// SUPP1:IFW.
		mql("add flattablerow UserRole master UserID mem1 RoleID IFW RoleCEnv SUPP1 RoleLicensed TRUE RoleRestricted FALSE");
	}

	/**
	 * The path argument may carry a query string; it is appended unchanged to the resource root.
	 */
	private static HttpResponse<String> get(String path) throws Exception {
		return send(request("/resources/AppsMngtSupport" + path).header("Authorization", AUTH));
	}

	/**
	 * Sends a form-encoded body with any method, DELETE included, which
	 * HttpRequest.Builder.DELETE() cannot give a body.
	 */
	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return send(request("/resources/AppsMngtSupport" + path).header("Authorization", AUTH)
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, form(body)));
	}

	/**
	 * The status is checked first with the body as the failure message, so a wrong status shows
	 * what the server said; the body must then match exactly.
	 */
	private static void answers(int status, String body, HttpResponse<String> r) {
		assertEquals(status, r.statusCode(), r.body());
		assertEquals(body, r.body());
	}

	@Test
	void pingsAnswerPerServiceAndTheLicenceServerRefuses() throws Exception {
		HttpResponse<String> all = get("/monitoring/v1/pingServices");
		assertEquals(200, all.statusCode());
		// The aggregate answer ends with code 0 even though the entry with id dsls inside it
		// carries code 2.
		assertTrue(all.body().endsWith("\"code\":0}") && all.body().contains("\"code\":2,\"id\":\"dsls\""), all.body());
		assertTrue(get("/monitoring/v1/pingServices/mql").body().contains("\"code\":0,\"message\":\"Success\""));
		// Pinging the licence server on its own answers 500 with code 2.
		answers(500, "{\"name\":\"3DCompass Licensing Service\",\"message\":\"Connection to Licensing Service failed\",\"code\":2}",
				get("/monitoring/v1/pingServices/dsls"));
		assertEquals(200, get("/monitoring/v1/pingServices/saas").statusCode());
		assertEquals(200, get("/monitoring/v1/pingServices/paas").statusCode());
	}

	@Test
	void synchroUsersListsTheKoServicesOfAPlatformOrOfAUserFoundByEmail() throws Exception {
		answers(200, "{\"code\":0,\"data\":[{\"platforms\":\"SUPP1\",\"platformDisplayName\":\"Support Platform\",\"users\":[{\"services\":"
				+ "[{\"id\":\"3DSwym\",\"message\":\"Down\",\"timing\":\"10\",\"syncBlocking\":true,\"status\":\"ko\"}],\"id\":\"mem1\"}]}],"
				+ "\"name\":\"synchroUsers\"}", get("/status/v1/synchroUsers?platform=SUPP1"));
		// Lookup by email address: the answer lists users, starting with mem1, found through the
		// Email Address attribute.
		assertTrue(get("/status/v1/synchroUsers?user=mia@support.org").body().startsWith("{\"code\":0,\"data\":[{\"users\":\"mem1\""));
		HttpResponse<String> none = get("/status/v1/synchroUsers");
		// With neither platform nor user the request is refused with 400.
		assertTrue(none.statusCode() == 400 && none.body().contains("\"message\":\"You should define platform or user\""), none.body());
	}

	@Test
	void serviceTicketTellsWhetherThePlatformIsLocked() throws Exception {
		// For SUPW1, with no user in the request, user and services come back as N/A and locked as
		// 0.
		answers(200, "{\"name\":\"serviceTicket\",\"code\":0,\"platform\":\"SUPW1\",\"platformDisplayName\":\"Support WU\",\"locked\":0,"
				+ "\"user\":\"N/A\",\"services\":\"N/A\"}", get("/status/v1/serviceTicket?ottOrPlatform=SUPW1"));
	}

	@Test
	void wuRolesOnWaTenantNamesTheWuPlatformOfThePlatform() throws Exception {
		answers(200, "{\"name\":\"wuRolesOnWaTenant\",\"code\":0,\"platform\":\"SUPP1\",\"wuPlatform\":\"SUPW1\"}",
				get("/status/v1/wuRolesOnWaTenant?platform=SUPP1"));
	}

	@Test
	void ticketsInError() throws Exception {
		answers(200, "{\"name\":\"all ko ticket\",\"count\":1,\"data\":[{\"platform\":\"SUPP1\",\"message\":\"sync failed\"}]}",
				get("/status/v1/allTicketKo"));
	}

	@Test
	void startupStatusCountsTodaysFailedStartupsOfTheLog() throws Exception {
		// The endpoint reads /mnt/log/myapps/startuplog.log, an absolute path on the machine
		// running the tests, so the directory is created first.
		Files.createDirectories(Path.of("/mnt/log/myapps"));
		// Entries carry today's date in dd-MMM-yyyy HH:mm:ss so they count as today's; of the two
		// lines only the ko one is grouped under its user and counted, giving countUserKo 1.
		String today = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());
		Files.writeString(Path.of("/mnt/log/myapps/startuplog.log"), "{\"timestamp_hr\":\"" + today + "\",\"user\":\"mem1\",\"startup\":\"ko\"}\n"
				+ "{\"timestamp_hr\":\"" + today + "\",\"user\":\"sup\",\"startup\":\"ok\"}\n");
		answers(200, "{\"name\":\"status startup\",\"data\":[{\"mem1\":[{\"timestamp_hr\":\"" + today
				+ "\",\"user\":\"mem1\",\"startup\":\"ko\"}]}],\"countUserKo\":1}", get("/status/v1/statusStartup"));
	}

	@Test
	void broadcastRunsForOneMemberOfThePlatform() throws Exception {
		HttpResponse<String> r = call("POST", "/status/v1/broadcast", "platform=SUPP1&user=mia@support.org");
		assertTrue(r.body().startsWith("{\"name\":\"supportBroadcast\",\"code\":0,\"user\":\"mem1\",\"platform\":\"SUPP1\""), r.body());
		// mem1 is connected to SUPP1 only, so a broadcast on SUPW1 answers code 6.
		assertTrue(call("POST", "/status/v1/broadcast", "platform=SUPW1&user=mem1").body().contains("\"code\":6"));
	}

	@Test
	void authorizationFlushesTheCacheAndTogglesOnlyKnownFeatures() throws Exception {
		answers(200, "{\"code\":0,\"message\":\"OK\"}", get("/authorization/cache/flush"));
		// An unknown feature name answers 400 with code 1.
		answers(400, "{\"code\":1,\"message\":\"KO\"}", get("/authorization/feature/nope"));
	}

	@Test
	void membersAreFoundWithTheirTenantsRolesAndHistory() throws Exception {
		answers(200, "{\"data\":[{\"id\":\"mem1\",\"firstname\":\"Mia\",\"lastname\":\"Moe\",\"email\":\"mia@support.org\",\"countTenants\":1}]}",
				get("/member?query=support.org"));
		answers(200, "{\"data\":{\"trigram\":\"mem1\",\"firstname\":\"Mia\",\"lastname\":\"Moe\",\"email\":\"mia@support.org\"}}",
				get("/member/mem1"));
		assertTrue(get("/member/mem1/role").body().startsWith("{\"data\":[{\"tenantId\":\"SUPP1\",\"role\":0,\"active\":true,\"roles\":"
				+ "[{\"id\":\"IFW\",\"uid\":\"SUPP1:IFW\",\"trigram\":\"IFW\""));
		// Changing the email makes the history report the change from the old address to the new
		// one.
		mql("mod bus Person mem1 - $1 $2", "Email Address", "mia@new.org");
		String history = get("/member/mem1/history").body();
		assertTrue(history.contains("Change Email Address from mia@support.org to mia@new.org") && history.contains("Invited on SUPP1"),
				history);
		// The original address is put back because other tests look the member up by it.
		mql("mod bus Person mem1 - $1 $2", "Email Address", "mia@support.org");
	}

	@Test
	void deletingARoleRemovesTheMembersUserRole() throws Exception {
		// Creates the User Role object that the DELETE should remove; its name joins role, user
		// and platform.
		mql("add bus $1 IFW-mem1-SUPP1 - $2 mem1 $3 SUPP1 $4 IFW $5 TRUE", "User Role", "User ID", "Role CEnv", "Role ID", "Role Licensed");
		// The licenses form field holds a JSON array of ids of the form platform:role.
		assertEquals(204, call("DELETE", "/member/mem1/role/IFW", "licenses=[{\"id\":\"SUPP1:IFW\"}]").statusCode());
		// An empty query result shows the object is gone.
		assertEquals("", mql("temp query bus $1 $2 *", "User Role", "IFW-mem1-SUPP1"));
		// An empty licenses field is refused with 400.
		assertEquals(400, call("DELETE", "/member/mem1/role/IFW", "licenses=").statusCode());
	}

	@Test
	void recomputeNeedsTheSessionsCsrfToken() throws Exception {
		// The CSRF token is fetched from the AppsMngt resource; only the name=value part before
		// the first ';' of its Set-Cookie header is sent back, tying later requests to that
		// session.
		HttpResponse<String> csrf = send(request("/resources/AppsMngt/security/csrf").header("Authorization", AUTH));
		String cookie = csrf.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
		var put = request("/resources/AppsMngtSupport/member/recompute").header("Authorization", AUTH).header("Cookie", cookie)
				.header("Content-Type", "application/x-www-form-urlencoded");
		// copy() lets the same builder be sent several times; without the token header the PUT is
		// refused with CSRF003.
		answers(403, "{\"code\":\"CSRF003\",\"message\":\"Access forbidden\"}", send(put.copy().PUT(form("user=mem1"))));
		put.header("X-DS-CSRFTOKEN", csrf.headers().firstValue("X-DS-CSRFTOKEN").orElse(""));
		answers(200, "{\"code\":\"0\",\"message\":\"The cross-company roles of the member are recomputed\"}", send(put.copy().PUT(form("user=mem1"))));
		// The last send uses the builder itself, as nothing is sent after it.
		assertTrue(send(put.PUT(form("user=nobody"))).body().contains("user does not exist"));
	}

	@Test
	void platformsAreSearchedWithThreeCharactersAtLeast() throws Exception {
		answers(200, "[{\"id\":\"SUPP1\",\"displayName\":\"Support Platform\"}]", get("/platforms?query=Support"));
		// A two-character query answers 500 with a plain-text message.
		answers(500, "Error : Query is null or with a length < 3", get("/platforms?query=Su"));
	}

	@Test
	void statisticsAreReadFromTheStatisticsObject() throws Exception {
		answers(200, "{\"usersTotal\":7,\"hasMembers\":0,\"rolesTotal\":0,\"rolesIFW\":0,\"rolesIFWCC\":0,\"beTotal\":0,\"platformsTotal\":2,"
				+ "\"platformsCC\":0,\"applicationsTotal\":0}", get("/statistics"));
	}

	@Test
	void onlySupportUsersAreServed() throws Exception {
		// A person not listed in SUPPORT_ACCESS, and a listed one with a wrong password, both get
		// 401.
		assertEquals(401, send(request("/resources/AppsMngtSupport/statistics").header("Authorization", basic("jdoe", "s3cret"))).statusCode());
		assertEquals(401, send(request("/resources/AppsMngtSupport/member").header("Authorization", basic("jdoe", "s3cret"))).statusCode());
		assertEquals(401, send(request("/resources/AppsMngtSupport/member").header("Authorization", basic("sup", "wrong"))).statusCode());
	}
}
