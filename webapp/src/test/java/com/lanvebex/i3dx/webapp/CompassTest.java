package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;

/** 046: /resources/compass (CompassConfig), the catalogue of 022's JSON files and the user's preference (flat table). */
class CompassTest {

	private static final String API = "/resources/compass/api/v1";

	@BeforeAll
	static void user() throws Exception {
		// Created once before the first test and never deleted. The class's requests sign in as
		// this person.
		mql("add person $1 password $2", "compassuser", "pw");
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return send(request(API + path).header("Authorization", basic("compassuser", "pw")));
	}

	/**
	 * Reads one JSON value; the caller casts it to an array or an object, depending on what the
	 * endpoint answers.
	 */
	private static JsonStructure json(HttpResponse<String> r) {
		return Json.createReader(new StringReader(r.body())).read();
	}

	/**
	 * Ids are compared as sets, so the order the endpoint lists them in does not matter, and a
	 * duplicate id counts once.
	 */
	private static Set<String> ids(JsonArray array) {
		return array.getValuesAs(JsonObject.class).stream().map(o -> o.getString("id")).collect(Collectors.toSet());
	}

	/**
	 * The value is a form field, so it is URL-encoded: {"a":1} is sent as %7B%22a%22%3A1%7D.
	 */
	private static HttpResponse<String> putPreference(String value) throws Exception {
		return send(request(API + "/preference").header("Authorization", basic("compassuser", "pw"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.PUT(form("value=" + URLEncoder.encode(value, StandardCharsets.UTF_8))));
	}

	@Test
	void health() throws Exception {
		HttpResponse<String> r = get("/health");
		assertEquals(200, r.statusCode());
		assertEquals("hello world", r.body());
	}

	@Test
	void industries() throws Exception {
		assertEquals(Set.of("IND-AERO", "IND-MACH"), ids((JsonArray) json(get("/industry"))));
	}

	@Test
	void industryWithItsSolutions() throws Exception {
		JsonObject aero = (JsonObject) json(get("/industry/IND-AERO"));
		assertEquals("Aerospace & Defense", aero.getString("title"));
		assertEquals(Set.of("SOL-AIRFRAME", "SOL-CABIN"), ids(aero.getJsonArray("data")));
	}

	@Test
	void solutionWithItsProcesses() throws Exception {
		assertEquals(Set.of("PRC-DESIGN", "PRC-SIMUL"), ids(((JsonObject) json(get("/solution/SOL-AIRFRAME"))).getJsonArray("data")));
	}

	@Test
	void processWithItsRoles() throws Exception {
		JsonObject process = (JsonObject) json(get("/process/PRC-DESIGN"));
		assertEquals(Set.of("CSV", "XEN"), ids(process.getJsonArray("data")));
	}

	/**
	 * The roles' applications come from the licence server's packaging (PackagingServices.prerequisite), which the
	 * licensing stand-in refuses: no role is known, so the lookup fails and the resource answers its 500.
	 */
	@Test
	void applicationsOfARoleNeedThePackagingOfTheLicenceServer() throws Exception {
		HttpResponse<String> r = get("/applications/CSV?os=windows");
		assertEquals(500, r.statusCode());
		assertEquals("CompassResource.getApplication : failed", r.body());
	}

	/** An unknown id answers 200 with a message (the resource's own TODO asks why not 404). */
	@Test
	void unknownIndustryAnswersAMessage() throws Exception {
		HttpResponse<String> r = get("/industry/IND-NONE");
		assertEquals(200, r.statusCode());
		assertEquals("CompassResource getIndustry : The industry you have requested does not exist",
				((JsonObject) json(r)).getString("Message"));
	}

	@Test
	void preferenceIsStoredThenRead() throws Exception {
		assertEquals(201, putPreference("{\"industry\":\"IND-MACH\",\"role\":\"CSV\"}").statusCode());
		HttpResponse<String> r = get("/preference");
		assertEquals(200, r.statusCode());
		assertEquals("{\"industry\":\"IND-MACH\",\"role\":\"CSV\"}", r.body());
	}

	/**
	 * UserCompassPreferenceValidator refuses text that is not one JSON object, or longer than 1024 characters; it also
	 * checks what is read, so a user without a stored preference (empty payload) gets 500.
	 */
	@Test
	void refusedPreferencesAreNotStored() throws Exception {
		// A person of its own, so its first read finds no stored preference.
		mql("add person $1 password $2", "refused", "pw");
		var put = request(API + "/preference").header("Authorization", basic("refused", "pw"))
				.header("Content-Type", "application/x-www-form-urlencoded");
		var read = request(API + "/preference").header("Authorization", basic("refused", "pw"));
		// The read comes before any put, so nothing is stored yet and the answer is 500.
		assertEquals(500, send(read).statusCode());
		assertEquals(201, send(put.PUT(form("value=%7B%22ok%22%3A1%7D"))).statusCode());
		// %5B1%5D is [1], an array and not one JSON object.
		assertEquals(500, send(put.PUT(form("value=%5B1%5D"))).statusCode());
		// The 6 characters of {"a":", then 1020 x's, then the 2 of "} make 1028 characters, above
		// the 1024 limit.
		assertEquals(500, send(put.PUT(form("value=" + URLEncoder.encode("{\"a\":\"" + "x".repeat(1020) + "\"}",
				StandardCharsets.UTF_8)))).statusCode());
		// The refused puts left the first stored value in place.
		assertEquals("{\"ok\":1}", send(read).body());
	}

	/**
	 * With 017's AuthenticationByUuid as the kernel's plug-in, a request without Basic pair signs in as the person whose
	 * uuid its remote_user header names; an unknown uuid is refused (the resource answers 500).
	 */
	@Test
	void preferenceOfThePersonTheSignInPlugInNames() throws Exception {
		String uuid = "3f2b7c1e-0d4a-4e8b-9c61-5a7d2e9f0b13";
		mql("add person $1", uuid);
		// The property is JVM-wide and read by the webapp in this JVM, so it is cleared in finally
		// for the tests that run after.
		System.setProperty("MX_PAM_AUTHENTICATE_CLASS", "com.lanvebex.i3dx.authentication.AuthenticationByUuid");
		try {
			var put = request(API + "/preference").header("Content-Type", "application/x-www-form-urlencoded").PUT(form("value=%7B%7D"));
			// header() adds a value instead of replacing one, so the copy keeps put free of this
			// remote_user for the later request.
			assertEquals(201, send(put.copy().header("remote_user", "{\"user_uuid\":\"" + uuid + "\"}")).statusCode());
			assertEquals("{}", send(request(API + "/preference").header("remote_user", "{\"user_uuid\":\"" + uuid + "\"}")).body());
			// Thanks to the copy above, this request carries only the unknown uuid.
			assertEquals(500, send(put.header("remote_user", "{\"user_uuid\":\"unknown-uuid\"}")).statusCode());
		} finally {
			System.clearProperty("MX_PAM_AUTHENTICATE_CLASS");
		}
	}
}
