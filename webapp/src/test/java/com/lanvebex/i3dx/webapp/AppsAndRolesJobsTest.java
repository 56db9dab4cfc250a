/*
 * Exercises the application and role services over HTTP against one platform and three users set
 * up once for the class. Reads go through get with basic credentials and a chosen Accept type.
 * Writes go through call, which starts from withCsrf, with formCall for form bodies and jsonCall
 * for JSON bodies sent as olga. Most tests make their own application with app, and often a role
 * with role or apiRole, reading the new id out of the answer text, so the tests use none of each
 * other's data. Effects are checked again through mql or through later reads. The teardown undoes
 * the system property, the platform if it was made here, and a static cache of the webapp.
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

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsservices.util.HashUtil;

/**
 * 044: custom applications and roles (/apps, /app, /licenses, /role, /api/custom/applications, /api/custom/roles) on the
 * on-premise platform OnPremise, which olga administers and omar and oona are members of (made here, so the platforms of
 * kernel-init.mql keep their members). The platform is removed at the end when this class made it. The /api answers link to
 * MYAPPS_URL without its port.
 */
class AppsAndRolesJobsTest {

	/**
	 * Base path put before every request path in this class.
	 */
	private static final String A = "/resources/AppsMngt";
	/**
	 * Type of the platform object. With P as its name it addresses OnPremise in the mql commands,
	 * as in temp query bus $1 $2.
	 */
	private static final String CE = "Computing Environment";
	private static final String P = "OnPremise";
	/**
	 * Icon that apiRole sends and theApiMakesACustomRole compares verbatim in the role read back.
	 */
	private static final String ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
	/**
	 * True only when the setup's query found no OnPremise object, so the teardown deletes the
	 * platform only in that case.
	 */
	private static boolean made;

	@BeforeAll
	static void onPremisePlatform() throws Exception {
		System.setProperty("MYAPPS_URL", "http://localhost:8080/"); // the base of the /api links
		// An empty query answer means no such object exists yet.
		made = mql("temp query bus $1 $2 -", CE, P).isBlank();
		if (made) {
			mql("add bus $1 $2 - $3 $4", CE, P, "Environment Name", "On Premise");
		}
		// Runs whether or not the platform was made here, so an existing OnPremise is also set to
		// Platform type with RoleRequest TRUE.
		mql("mod bus $1 $2 - $3 Platform RoleRequest TRUE", CE, P, "Environment Type");
		// Each row is login, first name, and role on the platform. The password is the login plus
		// 1, which get and call rebuild the same way.
		for (String[] u : new String[][] { { "olga", "Olga", "ADMIN" }, { "omar", "Omar", "MEMBRE" }, { "oona", "Oona", "MEMBRE" } }) {
			mql("add person $1 password $2", u[0], u[0] + "1");
			mql("add bus Person $1 - $2 $3 $4 Test $5 $6", u[0], "First Name", u[1], "Last Name", "Email Address", u[0] + "@example.com");
			// Makes the user an ACTIVE member of OnPremise with the row's role: olga as ADMIN, and
			// omar and oona as MEMBRE.
			mql("connect bus $1 $2 - relationship $3 to Person $4 - $5 ACTIVE $6 $7 $8 0", CE, P, "Has Members", u[0],
					"CEnv User State", "CEnv User Role", u[2], "User Casual");
		}
	}

	/**
	 * The mails of the role requests looked up the on-premise service URLs, which the webapp keeps (012's spread cache)
	 * until it is cleared: it is cleared here, so that the OnPremise services another test makes are read afresh.
	 */
	@AfterAll
	static void removePlatform() throws Exception {
		System.clearProperty("MYAPPS_URL");
		if (made) {
			// Runs only when the setup made the platform, so an OnPremise that existed before this
			// class is left in place.
			mql("delete bus $1 $2 -", CE, P);
		}
		// spread is a static field, so it is read with a null target. clear is then looked up on
		// the value's own class and invoked without arguments.
		Object spread = RunningWebapp.webappClass("com.lanvebex.i3dx.appsmodel.cache.Cache").getField("spread").get(null);
		spread.getClass().getMethod("clear").invoke(spread);
	}

	private static HttpResponse<String> get(String user, String path, String accept) throws Exception {
		// A plain authenticated read with no CSRF token; the caller's Accept type is sent
		// unchanged.
		return send(request(A + path).header("Authorization", basic(user, user + "1")).header("Accept", accept));
	}

	/** A call in a session of the user that carries the session's CSRF token (from /security/csrf). */
	private static HttpResponse<String> call(String user, String method, String path, String type, String body) throws Exception {
		// Accept is always JSON here, whatever the body's content type.
		return send(withCsrf(user, user + "1", A + path).header("Accept", "application/json")
				.header("Content-Type", type).method(method, form(body)));
	}

	private static HttpResponse<String> formCall(String user, String method, String path, String body) throws Exception {
		return call(user, method, path, "application/x-www-form-urlencoded", body);
	}

	private static HttpResponse<String> jsonCall(String method, String path, String body) throws Exception {
		// Always acts as olga, the ADMIN of OnPremise.
		return call("olga", method, path, "application/json", body);
	}

	private static String enc(String s) {
		// Spaces become + and JSON punctuation is percent-encoded, so the value {"north":false} is
		// sent as %7B%22north%22%3Afalse%7D.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String found(String regex, String body) {
		// Returns group 1 of the first match, so every regex given here needs one capturing group.
		// A miss fails the test with the whole body as the message.
		Matcher m = Pattern.compile(regex).matcher(body);
		assertTrue(m.find(), body);
		return m.group(1);
	}

	/** A public web application of OnPremise made by olga: its id. */
	private static String app(String name) throws Exception {
		// The launch URL ends with the name's hashCode, so each name gets its own URL and
		// aCustomAppLaunchesAtItsUrl can compute it again. platforms ties the app to OnPremise.
		HttpResponse<String> r = formCall("olga", "POST", "/apps", "displayname=" + enc(name) + "&icon=http://example.com/i.png"
				+ "&launchinfos=http://example.com/" + name.hashCode() + "&type=Web&quadrant=North&visibility=Public&platforms=" + P);
		// The id is read from the answer text, where it stands in parentheses as MAP- followed by
		// capital letters.
		return found("\\((MAP-[A-Z]+)\\)", r.body());
	}

	/** A custom role of OnPremise made of one application: its id. */
	private static String role(String name, String app) throws Exception {
		// applications takes the id of one app made beforehand, and platform ties the role to
		// OnPremise.
		HttpResponse<String> r = formCall("olga", "POST", "/role",
				"name=" + enc(name) + "&description=Made+here&applications=" + app + "&platform=" + P);
		// The role id is found in the same way, as RAP- and capital letters in parentheses.
		return found("\\((RAP-[A-Z]+)\\)", r.body());
	}

	private static String users(String app) throws Exception {
		// Although it asks for text/plain, this read answers a JSON document;
		// anAppGrantedThroughTheApiListsItsUser matches it exactly.
		return get("olga", "/app/api/custom/users/" + P + "/" + app, "text/plain").body();
	}

	// ---- /apps ----

	@Test
	void anAppMadeForThePlatformOpensForItsMembers() throws Exception {
		String id = app("Field Notes");
		// The app is read as omar, a member of the platform, not as olga, who made it.
		HttpResponse<String> r = get("omar", "/apps?id=" + id, "application/json");
		assertEquals(200, r.statusCode(), r.body());
		// The answer must open with id, title and icon, in this order.
		assertTrue(r.body().startsWith("{\"id\":\"" + id + "\",\"title\":\"Field Notes\",\"icon\":\"http://example.com/i.png\""), r.body());
	}

	@Test
	void anAppUpdateRenamesItsProductToo() throws Exception {
		String id = app("Field Book");
		// The PUT gives the app a new name, icon and launch URL and keeps it Public on OnPremise.
		HttpResponse<String> r = formCall("olga", "PUT", "/apps", "id=" + id
				+ "&displayname=Field+Log&icon=http://example.com/j.png&launchinfos=http://example.com/log&visibility=Public&platforms=" + P);
		assertEquals("{\"code\":0,\"message\":\"App update success\"}", r.body());
		// The product made with the app has the app's id, so mql lists it by that id, and its
		// title follows the rename.
		assertEquals("Field Log", mql("list product $1 select title dump", id).trim());
		// omar's view shows the new launch URL.
		assertTrue(get("omar", "/apps?id=" + id, "application/json").body().contains("\"launchInfos\":\"http://example.com/log\""));
	}

	@Test
	void anAppDeleteRemovesItsProduct() throws Exception {
		String id = app("Field Trash");
		// Deleting through /apps/{id} also removes the product with the same id, so listing it
		// prints nothing.
		assertEquals("{\"code\":0,\"message\":\"App delete success\"}", formCall("olga", "DELETE", "/apps/" + id, "").body());
		assertEquals("", mql("list product $1", id).trim());
	}

	@Test
	void aCustomAppLaunchesAtItsUrl() throws Exception {
		String id = app("Field Launch");
		// A member launching the app on OnPremise gets back its stored launch URL as plain text.
		HttpResponse<String> r = get("omar", "/apps/launch?id=" + id + "&envid=" + P, "text/plain");
		// The expected URL is rebuilt from the same hashCode that app put into the launch URL.
		assertEquals("http://example.com/" + "Field Launch".hashCode(), r.body());
	}

	@Test
	void anAppsExistenceIsToldForItsSignedId() throws Exception {
		String id = app("Field Exists");
		// No credentials are sent. The X-3DCOMPASS header carries HashUtil.synchroSecurity of the
		// app id.
		HttpResponse<String> r = send(request(A + "/apps/public/exist?appid=" + id).header("X-3DCOMPASS", HashUtil.synchroSecurity(id)));
		assertEquals(200, r.statusCode());
		assertEquals("{\"code\":0,\"message\":\"This app exist.\"}", r.body());
		// Any other header value, here x, is refused with 403.
		assertEquals(403, send(request(A + "/apps/public/exist?appid=" + id).header("X-3DCOMPASS", "x")).statusCode());
	}

	@Test
	void theCompassSectionStateIsKeptInTheUsersAffinities() throws Exception {
		// The value is JSON, URL-encoded inside the form body.
		HttpResponse<String> r = formCall("omar", "PUT", "/apps/compass/section", "value=" + enc("{\"north\":false}"));
		assertEquals("{\"code\":0,\"message\":\"Success\"}", r.body());
		// The state is read back from the data attribute of omar's Affinity2 object.
		String data = mql("print bus Affinity2 omar_Affinities - select $1 dump", "attribute[Affinity2 Data]");
		// The state is stored as a string inside that JSON, so its own quotes come back escaped.
		assertTrue(data.contains("\"compass_section_state\":\"{\\\"north\\\":false}\""), data);
	}

	/** The affinities that the compass made in its transaction go with its abort (behind the licence refusal). */
	@Test
	void anAdminWhoOpenedTheCompassMakesAnApp() throws Exception {
		// olaf, a second ADMIN of OnPremise, is made only inside this test, with the same password
		// rule as the setup's users.
		mql("add person olaf password olaf1");
		mql("add bus Person olaf - $1 Olaf $2 Test $3 olaf@example.com", "First Name", "Last Name", "Email Address");
		mql("connect bus $1 $2 - relationship $3 to Person olaf - $4 ACTIVE $5 ADMIN $6 0", CE, P, "Has Members", "CEnv User State", "CEnv User Role", "User Casual");
		// Opening the compass answers an error text.
		assertTrue(get("olaf", "/apps/compass", "application/json").body().contains("Error severe"));
		HttpResponse<String> r = formCall("olaf", "POST", "/apps", "displayname=Compass+Note&icon=http://example.com/i.png"
				+ "&launchinfos=http://example.com/note&type=Web&quadrant=North&visibility=Public&platforms=" + P);
		// The app POST that follows still succeeds, as the MAP- id in its answer shows.
		assertTrue(r.body().contains("(MAP-"), r.body());
	}

	/** A product the packaging does not know (the licence server stand-in knows none) is answered as null. */
	@Test
	void theInfosOfAnUnknownProductAreNull() throws Exception {
		// The call still answers 200 for IFW, with product null at the start of the body rather
		// than an error status.
		HttpResponse<String> r = get("olga", "/apps/productInfos?productName=IFW", "application/json");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().startsWith("{\"product\":null"), r.body());
	}

	// ---- /app ----

	@Test
	void theCustomAppFormAddsAWidget() throws Exception {
		// A Widget with a config goes through /app/custom. config is JSON and is URL-encoded like
		// the rest of the form.
		HttpResponse<String> r = formCall("olga", "POST", "/app/custom", "displayname=Field+Widget&icon=http://example.com/w.png"
				+ "&launchinfos=http://example.com/w&type=Widget&quadrant=West&visibility=Public&config=" + enc("{\"a\":1}") + "&platforms=" + P);
		String id = found("\\((MAP-[A-Z]+)\\)", r.body());
		// The raw record is read per platform and app id.
		String raw = get("olga", "/app/api/custom/" + P + "/" + id, "application/json").body();
		// longname is empty because the form sent none, and config is kept as a string, so its
		// quotes come back escaped.
		assertTrue(raw.contains("\"shortname\":\"Field Widget\",\"longname\":\"\",\"type\":\"Widget\",\"quadrant\":\"West\"")
				&& raw.contains("\"config\":\"{\\\"a\\\":1}\""), raw);
	}

	@Test
	void theCustomAppFormMakesAnAppPrivate() throws Exception {
		String id = app("Field Public");
		// Visibility Private in this PUT replaces the Public the app was made with.
		HttpResponse<String> r = formCall("olga", "PUT", "/app/custom", "id=" + id
				+ "&displayname=Field+Private&icon=http://example.com/p.png&launchinfos=http://example.com/p&visibility=Private&platforms=" + P);
		assertEquals("{\"code\":0,\"message\":\"App update success\"}", r.body());
		String raw = get("olga", "/app/api/custom/" + P + "/" + id, "application/json").body();
		assertTrue(raw.contains("\"shortname\":\"Field Private\"") && raw.contains("\"visibility\":\"Private\""), raw);
	}

	/** An update by the admin of OnPremise keeps the app's link on a platform that they do not manage. */
	@Test
	void theCustomAppFormKeepsTheLinksOnOtherAdminsPlatforms() throws Exception {
		String id = app("Field Shared");
		// A second platform, Elsewhere, with no members, is made through mql and linked to the app
		// directly.
		mql("add bus $1 Elsewhere - $2 Platform", CE, "Environment Type");
		mql("connect bus AppDefinition $1 - relationship AutorizedAppOn to $2 Elsewhere - $3 Public $4 Active", id, CE, "App Visibility", "App Status");
		HttpResponse<String> r = formCall("olga", "PUT", "/app/custom", "id=" + id
				+ "&displayname=Field+Shared&icon=http://example.com/s.png&launchinfos=http://example.com/s&visibility=Public&platforms=" + P);
		assertEquals("{\"code\":0,\"message\":\"App update success\"}", r.body());
		// The links are read first. Elsewhere is deleted before the assertion, so a failure leaves
		// no extra platform behind.
		String links = mql("print bus AppDefinition $1 - select $2 dump", id, "from[AutorizedAppOn].to.name");
		mql("delete bus $1 Elsewhere -", CE);
		assertTrue(links.contains("Elsewhere"), links);
	}

	/** An update without platforms is refused: the app keeps its platform. */
	@Test
	void theCustomAppFormNeedsThePlatforms() throws Exception {
		String id = app("Field Kept");
		// This PUT sends neither visibility nor platforms.
		HttpResponse<String> r = formCall("olga", "PUT", "/app/custom", "id=" + id
				+ "&displayname=Field+Kept&icon=http://example.com/k.png&launchinfos=http://example.com/k");
		assertEquals(400, r.statusCode(), r.body());
		// The raw record under OnPremise still answers 200, so the refused update did not unlink
		// the app.
		assertEquals(200, get("olga", "/app/api/custom/" + P + "/" + id, "application/json").statusCode());
	}

	@Test
	void theCustomAppFormDeletesAnApp() throws Exception {
		String id = app("Field Gone");
		assertEquals("{\"code\":0,\"message\":\"App delete success\"}", formCall("olga", "DELETE", "/app/custom/" + id, "").body());
		// Once the app is deleted through /app/custom, its raw record answers 404.
		assertEquals(404, get("olga", "/app/api/custom/" + P + "/" + id, "application/json").statusCode());
	}

	@Test
	void theRawCustomAppsOfAPlatformAreListed() throws Exception {
		String id = app("Field Raw");
		String raw = get("olga", "/app/api/custom/" + P, "application/json").body();
		// The platform's list opens with code 0 and an apps array. An app's entry starts with id,
		// shortname, an empty longname, type and quadrant.
		assertTrue(raw.startsWith("{\"code\":0,\"message\":\"success\",\"apps\":[") && raw.contains("{\"id\":\"" + id
				+ "\",\"shortname\":\"Field Raw\",\"longname\":\"\",\"type\":\"Web\",\"quadrant\":\"North\""), raw);
	}

	@Test
	void anAppGrantedThroughTheApiListsItsUser() throws Exception {
		String id = app("Field Grant");
		// users is a form field naming one login.
		HttpResponse<String> r = formCall("olga", "POST", "/app/api/custom/grant/" + P + "/" + id, "users=omar");
		// The result for each user reports ok and owns.
		assertTrue(r.body().contains("\"results\":[{\"id\":\"omar\",\"ok\":true,\"owns\":true"), r.body());
		// Exact expected answer of users(), which is also looked for in the command-line output
		// below.
		String users = "{\"platform\":\"OnPremise\",\"application\":\"" + id + "\",\"users\":[\"omar\"]}";
		assertEquals(users, users(id));
		// 015's Application -o users asks for JSON
		Process p = CommandLineClientsTest.run("com.lanvebex.i3dx.appssynchro.Application", "-u", RunningWebapp.url(""), "-l", "olga",
				"-p", "olga1", "-o", "users", "-e", P, "-i", id);
		// The client process gets the webapp's URL and olga's credentials, with the platform and
		// the app id passed as -e and -i. Its captured output is kept as the failure message.
		String out = CommandLineClientsTest.output(p);
		// Exit code 0 is required.
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains(users), out);
	}

	/** The role export names the users of each role from the platform's members (012's query of its Has Members connections). */
	@Test
	void theRoleExportNamesTheUsersGrantedAnApp() throws Exception {
		String id = app("Field Export");
		formCall("olga", "POST", "/app/api/custom/grant/" + P + "/" + id, "users=omar");
		// The export of OnPremise's roles is read as plain text.
		String r = get("olga", "/export/roles?platform=" + P, "text/plain").body();
		// The app's line ends with omar as login:first name:last name:mail, the values the setup
		// gave him.
		assertTrue(r.contains("[Field Export, " + id + ", , true, false, 0, 1, omar:Omar:Test:omar@example.com]"), r);
	}

	@Test
	void theIconPackHoldsTheFixedIcons() throws Exception {
		// Fetched as bytes with a fresh client, because the answer is a zip archive and not text.
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(request(A + "/app/icon/all")
				.header("Authorization", basic("olga", "olga1")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
			// Only the entry names are collected; no contents are read.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				names.add(e.getName());
			}
		}
		// Only these three names are required, and others may be present.
		assertTrue(names.contains("ROLE_64_granted.png") && names.contains("3DExpPlatform_Default.svg") && names.contains("status.txt"),
				names.toString());
	}

	// ---- /licenses ----

	@Test
	void aLicenceUngrantRemovesTheUser() throws Exception {
		String id = app("Field Ungrant");
		formCall("olga", "POST", "/app/api/custom/grant/" + P + "/" + id, "users=omar");
		// licenses is a JSON array whose ids join the platform and the app id with a colon, as in
		// OnPremise: followed by the id.
		HttpResponse<String> r = formCall("olga", "DELETE", "/licenses/user",
				"user=omar&platform=" + P + "&licenses=" + enc("[{\"id\":\"" + P + ":" + id + "\"}]"));
		// The answer lists omar with the app ids that were removed under ok.
		assertTrue(r.body().contains("\"users\":[{\"id\":\"omar\",\"ok\":[\"" + id + "\"]"), r.body());
		// users() ending with an empty users array shows the grant is gone.
		assertTrue(users(id).endsWith("\"users\":[]}"), users(id));
	}

	@Test
	void anUngrantOfAllRolesRemovesEveryLicence() throws Exception {
		String id = app("Field All");
		formCall("olga", "POST", "/app/api/custom/grant/" + P + "/" + id, "users=omar");
		// The allroles removal needs only the user and the platform, with no list of licences.
		HttpResponse<String> r = formCall("olga", "DELETE", "/licenses/allroles", "user=omar&platform=" + P);
		assertEquals("{\"code\":0,\"message\":\"User process remove allroles ok\"}", r.body());
		assertTrue(users(id).endsWith("\"users\":[]}"), users(id));
	}

	@Test
	void whereUsedListsTheRichClientLicencesOfTheUser() throws Exception {
		// OWX is a rich-client product titled Rich Tool, made for this test, and oona is added to
		// it directly.
		mql("add product $1 title $2 richclient", "OWX", "Rich Tool");
		mql("mod product $1 add person $2", "OWX", "oona");
		HttpResponse<String> r = get("oona", "/licenses/whereused?platform=" + P, "text/plain");
		assertEquals(200, r.statusCode());
		// The text answer begins with an empty Wuid line, followed by the licence list naming OWX.
		assertTrue(r.body().startsWith("Wuid=\nLicenseList=OWX"), r.body());
	}

	// ---- /role ----

	@Test
	void aCustomRoleIsMadeOfItsApplications() throws Exception {
		String app = app("Field Role App");
		String id = role("Field Role", app);
		// The role is read back through the API and not through the form service.
		String r = get("olga", "/api/custom/roles/" + id, "application/json").body();
		// Name and description appear in the order sent, and the single application is listed
		// under applications.data by type and id.
		assertTrue(r.contains("\"name\":\"Field Role\",\"description\":\"Made here\"")
				&& r.contains("\"applications\":{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + app + "\"}]}"), r);
	}

	@Test
	void aCustomRoleUpdateRenamesIt() throws Exception {
		String id = role("Field Role Old", app("Field Role Old App"));
		// The update sends a new name and description and a different application, made inline.
		HttpResponse<String> r = formCall("olga", "PUT", "/role", "id=" + id + "&name=Field+Role+New&description=New&applications="
				+ app("Field Role New App") + "&platform=" + P);
		assertEquals("{\"code\":0,\"message\":\"Role update success\"}", r.body());
		// The new name shows in the API read.
		assertTrue(get("olga", "/api/custom/roles/" + id, "application/json").body().contains("\"name\":\"Field Role New\""));
	}

	@Test
	void aCustomRoleDeleteRemovesIt() throws Exception {
		String id = role("Field Role Gone", app("Field Role Gone App"));
		assertEquals("{\"code\":0,\"message\":\"Role delete success\"}", formCall("olga", "DELETE", "/role/" + id, "").body());
		// After the delete the API answers 404.
		assertEquals(404, get("olga", "/api/custom/roles/" + id, "application/json").statusCode());
		// The product with the role id is gone too.
		assertEquals("", mql("list product $1", id).trim());
	}

	@Test
	void aMembersRoleRequestIsListedToTheAdmin() throws Exception {
		String id = role("Field Wish", app("Field Wish App"));
		// omar, a member, asks for the role by passing its id as process.
		HttpResponse<String> r = formCall("omar", "POST", "/role/request", "process=" + id + "&platform=" + P);
		assertEquals("{\"code\":0,\"message\":\"User request role request\"}", r.body());
		String list = get("olga", "/role/request?platform=" + P, "application/json").body();
		// (?s) lets .* cross line breaks. The request's uid joins the platform and the role id
		// with a colon, its status is new, and its user is omar.
		assertTrue(list.matches("(?s).*\"uid\":\"OnPremise:" + id + "\",.*\"status\":\"new\".*\"user\":\\{\"id\":\"omar\".*"), list);
	}

	@Test
	void anAcceptedRoleRequestGrantsTheRole() throws Exception {
		String id = role("Field Yes", app("Field Yes App"));
		formCall("omar", "POST", "/role/request", "process=" + id + "&platform=" + P);
		// The request's own id is the word field just before its uid in olga's list.
		String request = found("\"id\":\"(\\w+)\",\"uid\":\"OnPremise:" + id + "\"", get("olga", "/role/request?platform=" + P, "application/json").body());
		// Accepting also sends the licence to grant, in the same platform:id form used for
		// ungranting.
		HttpResponse<String> r = formCall("olga", "PUT", "/role/request", "id=" + request + "&status=accepted&platform=" + P
				+ "&licenses=" + enc("[{\"id\":\"" + P + ":" + id + "\"}]"));
		// The answer opens with the accept message and olga as the manager.
		assertTrue(r.body().startsWith("{\"message\":\"User request role accept\",\"manager\":{\"id\":\"olga\""), r.body());
		// omar then appears among the role's users.
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/users", "application/json").body()
				.startsWith("{\"data\":[{\"type\":\"users\",\"id\":\"omar\""));
	}

	// ---- /api/custom/applications ----

	@Test
	void theApiMakesACustomApplication() throws Exception {
		// The API takes lower-case type and quadrant and sets public on the platform relation, and
		// it answers 201 on creation.
		HttpResponse<String> r = jsonCall("POST", "/api/custom/applications", "{\"data\":{\"type\":\"custom/applications\",\"attributes\":"
				+ "{\"type\":\"widget\",\"name\":\"Api Widget\",\"icon\":\"http://example.com/a.png\",\"launchinfos\":\"http://example.com/api\","
				+ "\"quadrant\":\"west\"},\"relationships\":{\"platform\":{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\","
				+ "\"attributes\":{\"public\":true}}}}}}");
		assertEquals(201, r.statusCode(), r.body());
		String id = found("\"id\":\"(MAP-[A-Z]+)\"", r.body());
		// The new id can then be read through /apps under the given name.
		assertTrue(get("olga", "/apps?id=" + id, "application/json").body().contains("\"title\":\"Api Widget\""));
	}

	@Test
	void theApiListsTheCustomApplicationsOfAPlatform() throws Exception {
		String id = app("Api Listed");
		// filter takes the platform name.
		String r = get("olga", "/api/custom/applications?filter=" + P, "application/json").body();
		// The form's type Web is shown as web by the API.
		assertTrue(r.contains("{\"type\":\"custom/applications\",\"id\":\"" + id + "\",\"attributes\":{\"type\":\"web\",\"name\":\"Api Listed\""), r);
	}

	@Test
	void theApiGivesOneCustomApplication() throws Exception {
		String id = app("Api Single");
		// expand=1 is passed with the read.
		String r = get("olga", "/api/custom/applications/" + id + "?expand=1", "application/json").body();
		// The answer must open with the data of this id, and it must end with its self link.
		assertTrue(r.startsWith("{\"data\":{\"type\":\"custom/applications\",\"id\":\"" + id + "\"") && r.contains("\"name\":\"Api Single\"")
				&& r.endsWith("\"links\":{\"self\":\"http://localhost/resources/AppsMngt/api/custom/applications/" + id + "\"}}"), r);
	}

	@Test
	void theApiGivesTheRelationToThePlatformOfAnApplication() throws Exception {
		String r = get("olga", "/api/custom/applications/" + app("Api Related") + "/relationships/platform", "application/json").body();
		// The relation answers only the platform's type, id and public flag.
		assertTrue(r.startsWith("{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"public\":true}}"), r);
	}

	@Test
	void theApiGivesThePlatformOfAnApplication() throws Exception {
		String r = get("olga", "/api/custom/applications/" + app("Api Platform") + "/platform", "application/json").body();
		// Unlike the relation, the platform route answers the platform's attributes, with its name
		// first.
		assertTrue(r.startsWith("{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"name\":\"On Premise\""), r);
	}

	@Test
	void theApiPatchesACustomApplication() throws Exception {
		String id = app("Api Patch");
		// The body carries the id as well as the changed name and quadrant.
		HttpResponse<String> r = jsonCall("PATCH", "/api/custom/applications/" + id, "{\"data\":{\"type\":\"custom/applications\",\"id\":\""
				+ id + "\",\"attributes\":{\"name\":\"Api Patched\",\"quadrant\":\"east\"}}}");
		assertEquals(200, r.statusCode(), r.body());
		// The answer already shows the new values.
		assertTrue(r.body().contains("\"name\":\"Api Patched\"") && r.body().contains("\"quadrant\":\"east\""), r.body());
	}

	@Test
	void theApiMakesAnApplicationPrivate() throws Exception {
		String id = app("Api Hidden");
		// This call sends the JSON text with the form content type;
		// theApiTakesTheRelationToThePlatformAsJson sends the same change as JSON.
		HttpResponse<String> r = call("olga", "PATCH", "/api/custom/applications/" + id + "/relationships/platform",
				"application/x-www-form-urlencoded", "{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"public\":false}}}");
		// The answer echoes the relation with public false.
		assertTrue(r.body().startsWith("{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"public\":false}}"), r.body());
		// public false reads back as visibility Private in the raw record.
		assertTrue(get("olga", "/app/api/custom/" + P + "/" + id, "application/json").body().contains("\"visibility\":\"Private\""));
	}

	@Test
	void theApiTakesTheRelationToThePlatformAsJson() throws Exception {
		HttpResponse<String> r = jsonCall("PATCH", "/api/custom/applications/" + app("Api Json Hidden") + "/relationships/platform",
				"{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"public\":false}}}");
		// Sent with the JSON content type, the same change answers 200.
		assertEquals(200, r.statusCode(), r.body());
	}

	@Test
	void theApiDeletesACustomApplication() throws Exception {
		String id = app("Api Deleted");
		// The delete answers 204 and no body.
		assertEquals(204, jsonCall("DELETE", "/api/custom/applications/" + id, "").statusCode());
		// A later read gives the MYA105 error object, which names the type and the id.
		assertEquals("{\"error\":{\"code\":\"MYA105\",\"message\":\"Object of type 'custom/applications' with id '" + id + "' cannot be found\"}}",
				get("olga", "/api/custom/applications/" + id, "application/json").body());
	}

	@Test
	void theApiGrantsAnApplicationToUsers() throws Exception {
		String id = app("Api Users");
		// The grant answers 204, after which the relation lists omar as its only user.
		assertEquals(204, jsonCall("POST", "/api/custom/applications/" + id + "/relationships/users",
				"{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}").statusCode());
		assertTrue(get("olga", "/api/custom/applications/" + id + "/relationships/users", "application/json").body()
				.startsWith("{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]"));
	}

	@Test
	void theApiTakesAnApplicationFromUsers() throws Exception {
		String id = app("Api Unusers");
		// Grants omar first so the delete below has a user to take.
		jsonCall("POST", "/api/custom/applications/" + id + "/relationships/users", "{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}");
		assertEquals(204, jsonCall("DELETE", "/api/custom/applications/" + id + "/relationships/users",
				"{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}").statusCode());
		// After the 204, users() shows an empty users array.
		assertTrue(users(id).endsWith("\"users\":[]}"), users(id));
	}

	// ---- /api/custom/roles ----

	private static String apiRole(String name, String app) throws Exception {
		// Makes a role through the API as olga, with ICON as its icon and one application on
		// OnPremise.
		HttpResponse<String> r = jsonCall("POST", "/api/custom/roles", "{\"data\":{\"type\":\"custom/roles\",\"attributes\":{\"name\":\""
				+ name + "\",\"description\":\"From the API\",\"icon\":\"" + ICON + "\"},\"relationships\":{\"platform\":{\"data\":"
				+ "{\"type\":\"environments\",\"id\":\"OnPremise\"}},\"applications\":{\"data\":[{\"type\":\"custom/applications\",\"id\":\""
				+ app + "\"}]}}}}");
		// Creation must answer 201, and the RAP- id is taken from the answer.
		assertEquals(201, r.statusCode(), r.body());
		return found("\"id\":\"(RAP-[A-Z]+)\"", r.body());
	}

	@Test
	void theApiMakesACustomRole() throws Exception {
		String id = apiRole("Api Role", app("Api Role App"));
		String r = get("olga", "/api/custom/roles/" + id, "application/json").body();
		// ICON must come back verbatim after the name and description.
		assertTrue(r.contains("\"name\":\"Api Role\",\"description\":\"From the API\",\"icon\":\"" + ICON + "\""), r);
	}

	@Test
	void theApiListsTheCustomRolesOfAPlatform() throws Exception {
		String id = role("Api Listed Role", app("Api Listed Role App"));
		String r = get("olga", "/api/custom/roles?filter=" + P, "application/json").body();
		// Listed roles carry custom true before the name.
		assertTrue(r.contains("{\"type\":\"custom/roles\",\"id\":\"" + id + "\",\"attributes\":{\"custom\":true,\"name\":\"Api Listed Role\""), r);
	}

	@Test
	void theApiPatchesACustomRole() throws Exception {
		String id = apiRole("Api Role Old", app("Api Role Old App"));
		// Only the name is patched.
		HttpResponse<String> r = jsonCall("PATCH", "/api/custom/roles/" + id, "{\"data\":{\"type\":\"custom/roles\",\"id\":\"" + id
				+ "\",\"attributes\":{\"name\":\"Api Role New\"}}}");
		assertEquals(200, r.statusCode(), r.body());
		// The description given at creation is kept.
		assertTrue(r.body().contains("\"name\":\"Api Role New\",\"description\":\"From the API\""), r.body());
	}

	@Test
	void theApiDeletesACustomRole() throws Exception {
		String id = apiRole("Api Role Gone", app("Api Role Gone App"));
		// The delete answers 204, and the role then reads as 404.
		assertEquals(204, jsonCall("DELETE", "/api/custom/roles/" + id, "").statusCode());
		assertEquals(404, get("olga", "/api/custom/roles/" + id, "application/json").statusCode());
	}

	@Test
	void theApiGrantsARoleToUsers() throws Exception {
		String id = role("Api Role Users", app("Api Role Users App"));
		// The grant answers the role id with the users that went ok and those that went ko, here
		// omar and none.
		HttpResponse<String> r = jsonCall("POST", "/api/custom/roles/" + id + "/relationships/users", "{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}");
		assertEquals("{\"id\":\"" + id + "\",\"ok\":[\"omar\"],\"ko\":[]}", r.body());
		// The users of the role can also be read for one platform by adding its name to the path.
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/users/" + P, "application/json").body()
				.startsWith("{\"data\":[{\"type\":\"users\",\"id\":\"omar\""));
	}

	@Test
	void theApiTakesARoleFromUsers() throws Exception {
		String id = role("Api Role Unusers", app("Api Role Unusers App"));
		jsonCall("POST", "/api/custom/roles/" + id + "/relationships/users", "{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}");
		// The removal answers in the same ok and ko form as the grant.
		HttpResponse<String> r = jsonCall("DELETE", "/api/custom/roles/" + id + "/relationships/users", "{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}");
		assertEquals("{\"id\":\"" + id + "\",\"ok\":[\"omar\"],\"ko\":[]}", r.body());
		// The relation is then an empty data array.
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/users", "application/json").body().startsWith("{\"data\":[]"));
	}

	@Test
	void theApiTakesARoleFromAllItsUsers() throws Exception {
		String id = role("Api Role Nobody", app("Api Role Nobody App"));
		jsonCall("POST", "/api/custom/roles/" + id + "/relationships/users", "{\"data\":[{\"type\":\"users\",\"id\":\"omar\"}]}");
		// users/all takes no body and empties the relation.
		assertEquals(204, jsonCall("DELETE", "/api/custom/roles/" + id + "/relationships/users/all", "").statusCode());
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/users", "application/json").body().startsWith("{\"data\":[]"));
	}

	@Test
	void theApiListsTheApplicationsOfARole() throws Exception {
		String app = app("Api Role Apps App");
		String r = get("olga", "/api/custom/roles/" + role("Api Role Apps", app) + "/relationships/applications", "application/json").body();
		// The role made from app lists that application first.
		assertTrue(r.startsWith("{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + app + "\""), r);
	}

	@Test
	void theApiAddsAnApplicationToARole() throws Exception {
		String first = app("Api Role Add First");
		String second = app("Api Role Add Second");
		String id = role("Api Role Add", first);
		// POST adds to the role's applications, so first and second are both listed afterwards.
		assertEquals(204, jsonCall("POST", "/api/custom/roles/" + id + "/relationships/applications",
				"{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + second + "\"}]}").statusCode());
		String r = get("olga", "/api/custom/roles/" + id + "/relationships/applications", "application/json").body();
		assertTrue(r.contains("\"id\":\"" + first + "\"") && r.contains("\"id\":\"" + second + "\""), r);
	}

	@Test
	void theApiReplacesTheApplicationsOfARole() throws Exception {
		String first = app("Api Role Set First");
		String second = app("Api Role Set Second");
		String id = role("Api Role Set", first);
		// PATCH replaces the whole list, so only second is left and first is gone.
		assertEquals(204, jsonCall("PATCH", "/api/custom/roles/" + id + "/relationships/applications",
				"{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + second + "\"}]}").statusCode());
		String r = get("olga", "/api/custom/roles/" + id + "/relationships/applications", "application/json").body();
		assertTrue(r.startsWith("{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + second + "\"") && !r.contains(first), r);
	}

	@Test
	void theApiTakesAnApplicationFromARole() throws Exception {
		String first = app("Api Role Take First");
		String id = role("Api Role Take", first);
		// DELETE takes the listed application out, which leaves an empty list.
		assertEquals(204, jsonCall("DELETE", "/api/custom/roles/" + id + "/relationships/applications",
				"{\"data\":[{\"type\":\"custom/applications\",\"id\":\"" + first + "\"}]}").statusCode());
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/applications", "application/json").body().startsWith("{\"data\":[]"));
	}

	@Test
	void theApiGivesTheRelationToThePlatformOfARole() throws Exception {
		String id = role("Api Role Platform", app("Api Role Platform App"));
		// A role's platform relation gives type and id only, without the public flag that an
		// application's relation carries.
		assertTrue(get("olga", "/api/custom/roles/" + id + "/relationships/platform", "application/json").body()
				.startsWith("{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\"}"));
	}

	@Test
	void theApiGivesThePlatformOfARole() throws Exception {
		String r = get("olga", "/api/custom/roles/" + role("Api Role Env", app("Api Role Env App")) + "/platform", "application/json").body();
		// The platform route answers its attributes, with the name first.
		assertTrue(r.startsWith("{\"data\":{\"type\":\"environments\",\"id\":\"OnPremise\",\"attributes\":{\"name\":\"On Premise\""), r);
	}
}
