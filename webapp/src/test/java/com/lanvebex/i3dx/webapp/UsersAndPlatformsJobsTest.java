/*
 * Exercises the running webapp's user, platform and environment services over HTTP, checking
 * status codes and JSON fragments in the answers. Each test seeds the database through mql with a
 * platform id used by no other test, so tests do not depend on each other's data or order. The get
 * helpers send Basic-authenticated JSON reads, and call sends CSRF-protected form writes as the
 * platform admin. The class-level setup and teardown set and clear the MYAPPS_URL system property
 * around all tests.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.withCsrf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsservices.util.HashUtil;

/**
 * 044's /user and /platform services, /api/users, /api/v1/platform and /api/environments, each test on a platform
 * of its own (jdoe its admin, members made for it). The /api answers link to MYAPPS_URL.
 */
class UsersAndPlatformsJobsTest {

	/**
	 * Base path put in front of every service path below, so a test's path starts at the service
	 * name.
	 */
	private static final String A = "/resources/AppsMngt";

	/**
	 * Runs once before any test, so every /api answer built during the class sees the running
	 * webapp's root URL as MYAPPS_URL.
	 */
	@BeforeAll
	static void myApps() throws Exception {
		System.setProperty("MYAPPS_URL", RunningWebapp.url("/"));
	}

	/**
	 * Clears the property after the last test so later test classes in the same JVM do not inherit
	 * it.
	 */
	@AfterAll
	static void clear() {
		System.clearProperty("MYAPPS_URL");
	}

	/** A platform of its own: jdoe its admin, each member a new person (first name the login, last name Tester). */
	private static void platform(String id, String... members) throws Exception {
		// Creates the Computing Environment object named by id; the trailing arguments fill $1 to
		// $5 in order, setting its type and its display name to "Platform " plus the id.
		mql("add bus $1 $2 - $3 Platform $4 $5", "Computing Environment", id, "Environment Type", "Environment Name", "Platform " + id);
		// Links the existing admin person to the platform as ACTIVE and ADMIN, which is why
		// admin-only calls made through get and call succeed on every fresh platform.
		mql("connect bus $1 $2 - relationship $3 to Person jdoe - $4 ACTIVE $5 ADMIN $6 0", "Computing Environment", id,
				"Has Members", "CEnv User State", "CEnv User Role", "User Casual");
		// With no members given, the platform has only its admin; member tests count on that, for
		// example the statistics test expecting exactly one admin.
		for (String m : members) {
			mql("add person $1 password pw", m);
			// $1 appears twice, so the first name equals the login and the email is the login on
			// the example domain; tests later match on these derived values.
			mql("add bus Person $1 - $2 $1 $3 Tester $4 $5", m, "First Name", "Last Name", "Email Address", m + "@example.com");
			// Same link as the admin's but with the MEMBRE role, so each member is an ordinary
			// active member.
			mql("connect bus $1 $2 - relationship $3 to Person $4 - $5 ACTIVE $6 MEMBRE $7 0", "Computing Environment", id,
					"Has Members", m, "CEnv User State", "CEnv User Role", "User Casual");
		}
	}

	private static HttpResponse<String> get(String user, String password, String path) throws Exception {
		// Every request carries its own Basic credentials and asks for JSON; no session or CSRF
		// token is used, so this fits reads.
		return send(request(A + path).header("Authorization", basic(user, password)).header("Accept", "application/json"));
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// Defaults to the admin account that platform() makes administrator of each test platform.
		return get("jdoe", "s3cret", path);
	}

	/** A form sent by jdoe in a session that carries its CSRF token (from /security/csrf). */
	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		// withCsrf supplies a session with its CSRF token for the admin; the body is form-encoded
		// and sent with whatever verb is passed, so PUT and DELETE carry form bodies too.
		return send(withCsrf("jdoe", "s3cret", A + path).header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, form(body)));
	}

	/**
	 * The body is the failure message, so a wrong status or a missing fragment shows the whole
	 * answer.
	 */
	private static void answers(int status, String part, HttpResponse<String> r) {
		assertEquals(status, r.statusCode(), r.body());
		// A plain substring check: expected fragments are often cut mid-object so that only
		// leading fields are compared.
		assertTrue(r.body().contains(part), r.body());
	}

	// ---- /user ----

	/** The persons removed from the platform, found by the start of their name too. */
	@Test
	void deletedUsersAreThoseRemovedFromThePlatform() throws Exception {
		platform("OI000000701");
		// A person never made a member, only linked to the platform by IsRemoved, which is what
		// the deleted list reads.
		mql("add bus Person u701gone - $1 Gone $2 Away $3 u701@example.com", "First Name", "Last Name", "Email Address");
		mql("connect bus Person u701gone - relationship IsRemoved to $1 OI000000701 - Anonymised TRUE DeletedBy jdoe DeletedOn $2",
				"Computing Environment", "2026/01/02 10:00:00.000");
		String gone = "{\"id\":\"u701gone\",\"firstname\":\"Gone\",\"lastname\":\"Away\",\"email\":\"u701@example.com\",\"anonymised\":true,\"deletedBy\":\"jdoe\"";
		// The fragment stops after deletedBy, so the deletion timestamp and any later fields are
		// not compared; count is 1 because only this person was removed.
		answers(200, "{\"count\":1,\"data\":[" + gone, get("/user/deleted?platform=OI000000701"));
		// "Gon" is the start of the first name "Gone", so the same single person is expected.
		answers(200, "{\"count\":1,\"data\":[" + gone, get("/user/deleted?platform=OI000000701&query=Gon"));
		// No name starts with "Zed", so the answer is an empty list with a count of 0.
		answers(200, "{\"count\":0,\"data\":[]}", get("/user/deleted?platform=OI000000701&query=Zed"));
	}

	@Test
	void membersAreListedByLastName() throws Exception {
		platform("OI000000702", "u702a");
		// The count of 2 includes the admin; the admin's last name Doe sorts before the member's
		// Tester, so the admin comes first.
		answers(200, "{\"count\":2,\"data\":[{\"id\":\"jdoe\",\"firstname\":\"John\",\"lastname\":\"Doe\",\"email\":\"jdoe@example.com\"},"
				+ "{\"id\":\"u702a\",\"firstname\":\"u702a\",\"lastname\":\"Tester\"", get("/user/members?platform=OI000000702"));
	}

	@Test
	void anonymizingAnUnknownEmailIsPartial() throws Exception {
		platform("OI000000703", "u703a");
		// The member's email exists on the platform, so the whole request succeeds with code 0.
		answers(200, "{\"code\":0,\"message\":\"Anonymized success\"}", call("PUT", "/user/anonymized", "platform=OI000000703&users=[\"u703a@example.com\"]"));
		// An unknown email still gets status 200; only the message shows the request was partial.
		answers(200, "Anonymized partial", call("PUT", "/user/anonymized", "platform=OI000000703&users=[\"nobody@example.com\"]"));
	}

	/** The anonymized removed persons lose their link to the platform. */
	@Test
	void anonymizedUsersAreDeleted() throws Exception {
		platform("OI000000704");
		mql("add bus Person u704gone - $1 u704@example.com", "Email Address");
		mql("connect bus Person u704gone - relationship IsRemoved to $1 OI000000704 - Anonymised TRUE", "Computing Environment");
		// users holds logins here, unlike the PUT above, which takes emails.
		answers(200, "The users of tenant OI000000704 are anonymized and deleted", call("DELETE", "/user/anonymized", "platform=OI000000704&users=[\"u704gone\"]"));
		// After the DELETE, the person has no IsRemoved link left, so the select prints False.
		assertEquals("False", mql("print bus Person u704gone - select from[IsRemoved] dump"));
	}

	/**
	 * The startup of a member on his platform: its legal terms (the on-premise platform must exist; without a platform,
	 * the startup checks the licences of each with the licence server).
	 */
	@Test
	void startupListsTheLegalTermsOfTheMembersPlatforms() throws Exception {
		// An empty query result means no OnPremise environment exists; made records whether this
		// test creates it.
		boolean made = mql("temp query bus $1 OnPremise -", "Computing Environment").isEmpty();
		if (made) {
			mql("add bus $1 OnPremise - $2 $3", "Computing Environment", "Environment Name", "On Premise");
		}
		// The finally block deletes the OnPremise object only if this test made it, leaving a
		// pre-existing one untouched even when the assertion fails.
		try {
			platform("OI000000705", "u705a");
			// Called as the member, so manager is expected false for the member's own platform.
			answers(200, "\"legal\":[{\"id\":\"OI000000705\",\"displayName\":\"Platform OI000000705\",\"manager\":false", get("u705a", "pw", "/user/startup?platform=OI000000705"));
		} finally {
			if (made) {
				mql("delete bus $1 OnPremise -", "Computing Environment");
			}
		}
	}

	@Test
	void aPreferenceIsReadBack() throws Exception {
		// The write goes through a CSRF session; the value is then read back two ways.
		answers(200, "{\"code\":0,\"message\":\"Success\"}", call("PUT", "/user/preference", "name=jobsTheme&value=dark"));
		// Sent without an Accept header, this read returns the bare stored value rather than JSON.
		HttpResponse<String> r = send(request(A + "/user/preference?name=jobsTheme").header("Authorization", basic("jdoe", "s3cret")));
		assertEquals("dark", r.body());
		// The JSON-accepting variant is expected to return the same bare value.
		assertEquals("dark", get("/user/getPreferences?name=jobsTheme").body());
	}

	/** A member accepts the cookies of a platform that asks for it. */
	@Test
	void aMemberAcceptsTheCookiesOfHisPlatform() throws Exception {
		platform("OI000000706", "u706a");
		// Turning Cookies Notify on is what makes getlegal report cookies as true for this
		// platform.
		mql("mod bus $1 OI000000706 - $2 TRUE", "Computing Environment", "Cookies Notify");
		String before = get("u706a", "pw", "/user/getlegal?platform=OI000000706").body();
		// Checks three fragments separately before acceptance: one terms entry, cookies asked for,
		// and not yet accepted.
		assertTrue(before.contains("\"user\":\"u706a\",\"count\":1,\"tos\":[{\"id\":\"OI000000706\"") && before.contains("\"cookies\":true,")
				&& before.contains("\"acceptedCookies\":false"), before);
		// Its answer is not checked; the effect is verified by the next read instead.
		send(request(A + "/user/setlegal/cookie").header("Authorization", basic("u706a", "pw"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(form("envids=OI000000706")));
		answers(200, "\"acceptedCookies\":true", get("u706a", "pw", "/user/getlegal?platform=OI000000706"));
	}

	/** The roles of a member: the custom roles authorized on the platform (the licensed ones need the licence server). */
	@Test
	void rolesOfAMemberListTheCustomRolesOfThePlatform() throws Exception {
		platform("OI000000707", "u707a");
		// The role's id, name and display name are set directly; only roles authorized on the
		// platform are listed.
		mql("add bus RoleDefinition RAP-U707 - $1 RAP-U707 $2 $3 $4 APP1", "Role Name", "Role Display Name", "Custom Reviewer", "Role Apps");
		mql("connect bus RoleDefinition RAP-U707 - relationship AutorizedRoleOn to $1 OI000000707 -", "Computing Environment");
		// uid joins the platform id and the role id with a colon, here OI000000707:RAP-U707.
		answers(200, "{\"count\":1,\"data\":[{\"id\":\"RAP-U707\",\"uid\":\"OI000000707:RAP-U707\",\"trigram\":\"RAP-U707\",\"name\":\"Custom Reviewer\"",
				get("/user/roles?user=u707a&platform=OI000000707"));
	}

	@Test
	void theSupportModeOfAMemberIsSwitchedOn() throws Exception {
		platform("OI000000708", "u708a");
		// Before the switch, support mode reads as the bare string false.
		assertEquals("false", get("/user/supportmode?user=u708a").body());
		answers(200, "Support actived", call("POST", "/user/supportmode", "user=u708a&enable=true"));
		assertEquals("true", get("/user/supportmode?user=u708a").body());
	}

	/** The admin changes the agreement of a member: he becomes a contractor. */
	@Test
	void theAgreementOfAMemberIsChanged() throws Exception {
		platform("OI000000709", "u709a");
		// agreement=1 is stored as the string "1", as the read below expects.
		answers(200, "User role success", call("PUT", "/user", "user=u709a&platform=OI000000709&agreement=1"));
		answers(200, "\"login\":\"u709a\"", get("/user?platform=OI000000709&id=u709a"));
		// A second read, because the fragment check above compares only the login.
		assertTrue(get("/user?platform=OI000000709&id=u709a").body().contains("\"agreement\":\"1\""));
	}

	/** A removed member is listed with the deleted users. */
	@Test
	void aMemberIsRemovedFromThePlatform() throws Exception {
		platform("OI000000710", "u710a");
		// The member is named by email here; the check reads the name of the platform at the end
		// of the new IsRemoved link.
		answers(200, "User removeplatform success", call("DELETE", "/user", "user=u710a@example.com&platform=OI000000710"));
		assertEquals("OI000000710", mql("print bus Person u710a - select from[IsRemoved].to.name dump"));
	}

	/** The remove-access button of 3DNotification denies the member the platform. */
	@Test
	void theAccessOfAMemberIsRemoved() throws Exception {
		platform("OI000000711", "u711a");
		// Fields are indexed as 0[user] and 0[platform], a batch with one entry.
		answers(200, "{\"result\":{\"success\":true}}", call("POST", "/user", "0[user]=u711a&0[platform]=OI000000711"));
		// After the access is removed, the member's role reads as "2".
		answers(200, "\"role\":\"2\"", get("/user?platform=OI000000711&id=u711a"));
	}

	/**
	 * What an installation leaves for a platform's people push (without it the push reports success and its callback,
	 * which writes the change, is not run): the platform's 6WTAG CEnv Service (006's /resources/People, synchro path
	 * and sync flag as 007's AddTenantServices sets them) and its DB admin, whom the People service signs in as.
	 */
	private static void peoplePush(String platform) throws Exception {
		// The system person whose name joins a fixed prefix to the platform id; the People service
		// signs in as it.
		mql("add person $1 password cloudsecret type system", "ENOVIA_CLOUD@@" + platform);
		// The service URL is the running webapp itself, so the push comes back to this server's
		// synchro path; PnOSync is set to 1 as the sync flag.
		mql("add bus $1 $2 - $3 $4 $5 6WTAG $6 $7 $8 resources/People/synchro $9 1", "CEnv Service", platform + "_6WTAG",
				"Service CEnv", platform, "Service Name", "Service URL", RunningWebapp.url("/"), "Service WsUrl", "Service PnOSync");
	}

	/** With its platform's people push, making admin, anonymizing and joining a public platform reach the kernel. */
	@Test
	void userChangesPushedToThePeopleServiceReachTheKernel() throws Exception {
		// Points MATRIXHOME at the directory holding the .cldusr test resource; the trailing slash
		// keeps later path joins under it.
		System.setProperty("MATRIXHOME", java.nio.file.Path.of(getClass().getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		platform("OI000000712", "u712a");
		peoplePush("OI000000712");
		// With the push set up, role=1 goes through the callback, so the following read shows role
		// "1".
		answers(200, "User role success", call("PUT", "/user", "user=u712a&platform=OI000000712&role=1"));
		answers(200, "\"role\":\"1\"", get("/user?platform=OI000000712&id=u712a"));

		platform("OI000000713");
		peoplePush("OI000000713");
		mql("add bus Person u713gone - $1 u713@example.com", "Email Address");
		// Starts with Anonymised FALSE so the change to TRUE can only come from the pushed
		// anonymization.
		mql("connect bus Person u713gone - relationship IsRemoved to $1 OI000000713 - Anonymised FALSE", "Computing Environment");
		answers(200, "Anonymized success", call("PUT", "/user/anonymized", "platform=OI000000713&users=[\"u713@example.com\"]"));
		assertEquals("TRUE", mql("print bus Person u713gone - select $1 dump", "from[IsRemoved].attribute[Anonymised]"));

		platform("OIPRINT0714");
		peoplePush("OIPRINT0714");
		mql("add person u714pub password pw");
		mql("add bus Person u714pub - $1 Pia $2 Tester $3 u714@example.com", "First Name", "Last Name", "Email Address");
		// the public service reads the CAS sign-in of the session
		answers(200, "{\"code\":0,\"message\":\"The user u714pub is created\"}", send(withCsrf("u714pub", "pw", A + "/user/public")
				.header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("platform=OIPRINT0714&roles=MPU"))));
		// The person who joined the public platform reads back with role "0".
		answers(200, "\"role\":\"0\"", get("/user?platform=OIPRINT0714&id=u714pub"));
	}

	// ---- /platform ----

	@Test
	void onePlatformIsDescribedToItsAdmin() throws Exception {
		platform("OI000000721");
		// The admin's read of one platform reports it with type platform and the name set by
		// platform().
		answers(200, "{\"id\":\"OI000000721\",\"name\":\"Platform OI000000721\",\"type\":\"platform\"", get("/platform?id=OI000000721"));
	}

	@Test
	void thePlatformIsRenamed() throws Exception {
		platform("OI000000722");
		answers(200, "Platform update", call("PUT", "/platform", "id=OI000000722&name=Renamed"));
		// The new name is written to the Environment Name attribute, which platform() first set.
		assertEquals("Renamed", mql("print bus $1 OI000000722 - select $2 dump", "Computing Environment", "attribute[Environment Name]"));
	}

	@Test
	void statisticsCountTheAdminsAndMembers() throws Exception {
		platform("OI000000723", "u723a", "u723b");
		// Two members and the one admin give member 2 and admin 1; no one counts as nearly full.
		answers(200, "\"member\":2,\"nearlyFull\":0,\"admin\":1}", get("/platform/stat?platform=OI000000723"));
	}

	@Test
	void theAdministeredLocationsAreStored() throws Exception {
		platform("OI000000724");
		// %20 decodes to a space, so the list sent is "Paris, Boston".
		assertEquals(200, call("PUT", "/platform/location", "id=OI000000724&administeredLocationList=Paris,%20Boston").statusCode());
		// Stored as the two names joined by #, without the space that followed the comma.
		assertEquals("Paris#Boston", mql("print bus $1 OI000000724 - select $2 dump", "Computing Environment", "attribute[ADMINISTERED_LOCATION_LIST]"));
	}

	/** The shared roles start from the platform licence; the ones added are kept. */
	@Test
	void sharedRolesAreAdded() throws Exception {
		platform("OI000000725");
		// The add list holds one licensed role, XYZ; update and remove are empty.
		assertEquals(200, call("PUT", "/platform/share/roles",
				"id=OI000000725&shareRoles={\"add\":[{\"uid\":\"OI000000725:XYZ\",\"licensed\":true,\"restricted\":false}],\"update\":[],\"remove\":[]}").statusCode());
		String roles = mql("print bus $1 OI000000725 - select $2 dump", "Computing Environment", "attribute[Share Roles]");
		// IFW was never sent, so its presence shows the list started from the platform licence,
		// and XYZ shows the addition was kept.
		assertTrue(roles.contains("OI000000725:IFW") && roles.contains("OI000000725:XYZ"), roles);
	}

	@Test
	void theLegalTermsOfThePlatformAreSet() throws Exception {
		platform("OI000000726");
		answers(200, "Success", call("PUT", "/platform/legal", "platform=OI000000726&notifyCookies=true&cookiesValidity=6&defaultCookiesLanguage=fr"));
		// Messages were not sent, so they read back as empty strings next to the three values set.
		answers(200, "\"defaultCookiesLanguage\":\"fr\",\"legalMessages\":\"\",\"cookiesMessages\":\"\",\"cookiesValidity\":6,\"notifyCookies\":true}",
				get("/platform/legal?platform=OI000000726"));
	}

	/** A member is sent his getting-started mail again; an unknown email is refused. */
	@Test
	void anInvitationIsSentToAMember() throws Exception {
		platform("OI000000727", "u727a");
		answers(200, "\"emails\":[{\"email\":\"u727a@example.com\",\"success\":true", call("POST", "/platform/invitation", "platform=OI000000727&email=u727a@example.com"));
		// An email that belongs to no member gets 400 instead of a per-email failure.
		assertEquals(400, call("POST", "/platform/invitation", "platform=OI000000727&email=nobody@example.com").statusCode());
	}

	/** An invite turns the person push triggers off (their policy's previous state) and on again, also when it is refused. */
	@Test
	void aRefusedInviteTurnsThePersonPushBackOn() throws Exception {
		platform("OI000000728");
		// Two trigger parameter objects start Active; the invite must return them to that state.
		mql("add bus $1 TypePersonCreateAction PushPerson policy Person current Active", "eService Trigger Program Parameters");
		mql("add bus $1 TypePersonModifyAttributeAction UpdatePerson policy Person current Active", "eService Trigger Program Parameters");
		// A bare licence id is rejected; licenses must be a JSON list of objects with ids.
		answers(400, "Wrong licenses argument value", call("POST", "/platform/invite", "platform=OI000000728&emails=new728@example.com&licenses=HWQ"));
		HttpResponse<String> r = call("POST", "/platform/invite", "platform=OI000000728&emails=new728@example.com&licenses=[{\"id\":\"OI000000728:HWQ\"}]");
		// Only checks the invite did not fail on demoting the triggers; its status is not
		// asserted.
		assertTrue(!r.body().contains("Cannot demote"), r.body());
		// Active again after the invite, the state the trigger had before.
		assertEquals("Active", mql("print bus $1 TypePersonCreateAction PushPerson select current dump", "eService Trigger Program Parameters"));
	}

	/** A backend's public invite (as its adminref) is signed with synchro.secret over its form body: a header made for an empty body is refused. */
	@Test
	void aPublicInviteIsCheckedAgainstItsFormBody() throws Exception {
		System.setProperty("MATRIXHOME", java.nio.file.Path.of(getClass().getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		platform("OI000000729");
		String body = "businessExperiences=exp729";
		HttpRequest.Builder invite = request(A + "/platform/publicinvitemember?platform=OI000000729&emails=new729@example.com&adminref=jdoe")
				.header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded").POST(form(body));
		// copy() keeps this header off the shared builder; without it the second send would also
		// carry this header. A signature made over an empty body fails against the real body,
		// giving 400.
		assertEquals(400, send(invite.copy().header("X-3DCompass", HashUtil.synchroSecurity(""))).statusCode());
		// Signed over the actual form body, the request passes the signature check and fails later
		// on the platform's share permission, expected as 500.
		answers(500, "you do not have permission to invite (share : false)", send(invite.header("X-3DCompass", HashUtil.synchroSecurity(body))));
	}

	// ---- /api ----

	@Test
	void anAdminReadsTheCardOfHisMembers() throws Exception {
		platform("OI000000731", "u731a");
		// The admin reads a member's card; firstname equals the login, as set by platform().
		answers(200, "{\"data\":{\"type\":\"users\",\"id\":\"u731a\",\"attributes\":{\"firstname\":\"u731a\",\"lastname\":\"Tester\"",
				get("/api/users/u731a?platform=OI000000731"));
		// The reverse is refused: a member cannot read the admin's card, even on their shared
		// platform.
		answers(403, "User u731a cannot access data of user jdoe", get("u731a", "pw", "/api/users/jdoe?platform=OI000000731"));
	}

	@Test
	void theRolesOfAUserAreGivenByPlatform() throws Exception {
		platform("OI000000732", "u732a");
		// A member's roles come grouped by platform, the entry id being the platform id.
		answers(200, "{\"data\":[{\"type\":\"user/roles\",\"id\":\"OI000000732\"", get("u732a", "pw", "/api/users/u732a/relationships/roles"));
	}

	/** The admin accepts the agreement of his platform with its fingerprint. */
	@Test
	void theAgreementOfThePlatformIsAccepted() throws Exception {
		platform("OI000000733");
		// Sets the agreement id, version and date so the platform has an agreement still to
		// accept.
		mql("mod bus $1 OI000000733 - AGREEMENT_ID A1 AGREEMENT_VERSION 2 AGREEMENT_DATE 2026-01-01", "Computing Environment");
		String agreement = get("/api/v1/platform/OI000000733/agreement").body();
		assertTrue(agreement.contains("\"state\":\"NEW\"") && agreement.contains("\"id\":\"A1\""), agreement);
		// Captures the fp value; if no fp field were present, the pattern would not match and the
		// whole body would be sent.
		String fp = agreement.replaceAll(".*\"fp\":\"([^\"]*)\".*", "$1");
		HttpResponse<String> r = send(request(A + "/api/v1/platform/OI000000733/agreement").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/json").PUT(form("{\"fp\":\"" + fp + "\"}")));
		// The PUT answers a bare true once the fingerprint matches.
		assertEquals("true", r.body());
		// After acceptance, nothing is left to accept, so the read returns an empty object.
		assertEquals("{}", get("/api/v1/platform/OI000000733/agreement").body());
	}

	@Test
	void theEnvironmentsOfAUserGiveHisRole() throws Exception {
		platform("OI000000741", "u741a");
		// The same list is read twice so that its name and its user relationship are checked as
		// separate fragments.
		answers(200, "{\"data\":[{\"type\":\"environments\",\"id\":\"OI000000741\",\"attributes\":{\"name\":\"Platform OI000000741\"",
				get("u741a", "pw", "/api/environments"));
		answers(200, "\"relationships\":{\"user\":{\"data\":{\"type\":\"users\",\"id\":\"u741a\",\"attributes\":{\"role\":\"member\",\"active\":true}}}}",
				get("u741a", "pw", "/api/environments"));
	}

	@Test
	void oneEnvironmentIsDescribedToItsMembers() throws Exception {
		platform("OI000000742", "u742a");
		answers(200, "{\"data\":{\"type\":\"environments\",\"id\":\"OI000000742\",\"attributes\":{\"name\":\"Platform OI000000742\"",
				get("u742a", "pw", "/api/environments/OI000000742"));
		// An account that is not on this platform is refused with 403.
		answers(403, "cannot access environment", get("mona", "m0na", "/api/environments/OI000000742"));
	}

	@Test
	void theUsersOfAnEnvironmentGiveTheirRole() throws Exception {
		platform("OI000000743", "u743a");
		// The admin is listed with role admin, the member with role member in the next check.
		answers(200, "{\"data\":[{\"type\":\"users\",\"id\":\"jdoe\",\"email\":\"jdoe@example.com\",\"attributes\":{\"role\":\"admin\"",
				get("/api/environments/OI000000743/relationships/users"));
		answers(200, "{\"type\":\"users\",\"id\":\"u743a\",\"email\":\"u743a@example.com\",\"attributes\":{\"role\":\"member\"",
				get("/api/environments/OI000000743/relationships/users"));
	}

	/** The synchronizations of a platform: its ticket, then each user's pushes. */
	@Test
	void theStatusOfAnEnvironmentListsItsSynchronizations() throws Exception {
		platform("OI000000744");
		// The ticket push is named after the platform itself and ends with status OK, between two
		// timestamps.
		mql("add bus Push OI000000744 - SynchroUser jdoe SynchroPlatform OI000000744 SynchroStatus OK SynchroStart $1 SynchroEnd $2",
				"2026-01-02T10:00:00Z", "2026-01-02T10:01:00Z");
		// A user push named login, platform and a counter, ending KO.
		mql("add bus Push jdoe_OI000000744_1 - SynchroUser jdoe SynchroPlatform OI000000744 SynchroStatus KO");
		HttpResponse<String> r = get("/api/environments/OI000000744/status");
		// The ticket reads success true from its OK status and pending false.
		answers(200, "\"status\":{\"type\":\"ticket\",\"id\":\"OI000000744\",\"success\":true,\"pending\":false,\"start\":\"2026-01-02T10:00:00Z\"", r);
		answers(200, "\"consumed\":true,\"firstManager\":\"jdoe\",\"synchronizations\":[{\"type\":\"users\",\"id\":\"jdoe\"", r);
		// The user push is typed standard and reads success false from its KO status.
		answers(200, "{\"type\":\"standard\",\"id\":\"jdoe_OI000000744_1\",\"success\":false", r);
	}
}
