/*
 * Drives the tag resource under /resources/6w as a person created in @BeforeAll, with fresh Part
 * objects in the kernel as tag subjects. call builds each request with Basic credentials, JSON
 * content type and accept, an optional body and extra headers given as name-value pairs; create
 * PUTs a body from tagBody and reads the new tag id out of the 201 answer. Server-to-server
 * requests are signed with HashUtil.synchroSecurity over the body and query. The admin's massive
 * delete needs platform, service and membership objects, which that test makes and removes again.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.rest.security.HashUtil;

import jakarta.json.Json;

/** 045: the 6W tags of /resources/6w and its monitoring ping, as the person tara (password pw). */
class TagsTest {

	@BeforeAll
	static void person() throws Exception {
		mql("add person tara password pw");
	}

	/** A Part of the kernel, named by the subject URI that the local (MQL) access check reads. */
	private static String newSubject() throws Exception {
		// System.nanoTime gives each Part a new name, so tests do not share subjects; select id
		// dump makes MQL return the object id, which the pid: prefix turns into a subject URI.
		return "pid:" + mql("add bus Part $1 A policy Part vault vplm select id dump", "t" + System.nanoTime());
	}

	private static String enc(String s) {
		// URL-encodes query values such as pid: subjects and the Base64 password, whose '+', '/'
		// and '=' would otherwise be misread in a query.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
		// A null body sends no body at all, as the GET and DELETE calls need.
		HttpRequest.Builder b = request("/resources/6w" + path).header("Authorization", basic("tara", "pw"))
				.header("Content-Type", "application/json").header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// headers come in name, value pairs; setHeader replaces a default such as Accept instead
		// of adding a second value.
		for (int i = 0; i < headers.length; i += 2) {
			b.setHeader(headers[i], headers[i + 1]);
		}
		return send(b);
	}

	private static String tagBody(String subject, String literal) {
		// One tag triple: a subject with its data source, the predicate ds6w:what, the ownership
		// and a literal object.
		return "{\"tag\":[{\"subject\":[{\"uri\":\"" + subject + "\",\"dataSource\":\"3DSpace\"}],\"predicate\":\"ds6w:what\","
				+ "\"ownership\":{\"user\":\"tara\",\"organization\":\"Company\",\"project\":\"Standard\"},\"object\":{\"literal\":\""
				+ literal + "\"}}]}";
	}

	private static String create(String subject, String literal) throws Exception {
		HttpResponse<String> r = call("PUT", "/tags", tagBody(subject, literal));
		assertEquals(201, r.statusCode(), r.body());
		// The new id sits at data[0].tag[0].id of the creation answer.
		return Json.createReader(new StringReader(r.body())).readObject().getJsonArray("data").getJsonObject(0)
				.getJsonArray("tag").getJsonObject(0).getString("id");
	}

	@Test
	void aCreatedTagIsFoundByGetPostOrIdAsJsonOrXml() throws Exception {
		String subject = newSubject();
		String id = create(subject, "Red");
		HttpResponse<String> found = call("GET", "/tags?subject=" + enc(subject), null);
		assertEquals(200, found.statusCode());
		assertTrue(found.body().contains(id) && found.body().contains("Red"), found.body());
		// A POST whose body is a subject filter finds the same tag.
		assertTrue(call("POST", "/tags", "{\"tag\":[{\"subject\":[{\"uri\":\"" + subject + "\"}]}]}").body().contains(id));
		assertTrue(call("GET", "/tags/" + id, null).body().contains(subject));
		// Accept application/xml replaces the JSON default, and the answer then starts with an XML
		// declaration.
		HttpResponse<String> xml = call("GET", "/tags?subject=" + enc(subject), null, "Accept", "application/xml");
		assertEquals(200, xml.statusCode(), xml.body());
		assertTrue(xml.body().startsWith("<?xml") && xml.body().contains("Red"), xml.body());
	}

	@Test
	void aSignedServerQueryWithSeveralFiltersFindsTheTagsOfEach() throws Exception {
		String a = newSubject(), b = newSubject();
		String red = create(a, "Red"), blue = create(b, "Blue");
		// Two filters in one body, one per subject.
		String body = "{\"tag\":[{\"subject\":[{\"uri\":\"" + a + "\"}]},{\"subject\":[{\"uri\":\"" + b + "\"}]}]}";
		// The signature covers the body followed by the query string without '?'; the signed call
		// returns the tags of both subjects.
		HttpResponse<String> r = call("POST", "/tags?caseSensitive=true", body, "6WTagsSecuritySignature",
				HashUtil.synchroSecurity(body + "caseSensitive=true"));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains(red) && r.body().contains(blue), r.body());
	}

	@Test
	void aTagIsReadBackWithItsSubjectDataSource() throws Exception {
		String body = call("GET", "/tags/" + create(newSubject(), "Red"), null).body();
		assertTrue(body.contains("\"dataSource\":\"3DSpace\""), body);
	}

	@Test
	void tagsAreDeletedByWholeTriplesOrBySignedServerFilters() throws Exception {
		String subject = newSubject();
		String red = create(subject, "Red");
		String green = create(subject, "Green");
		create(subject, "Black");
		// Deleting by a whole triple removes only the Red tag, so Green and Black remain.
		assertEquals(204, call("POST", "/tags/delete", "{\"tag\":[{\"subject\":[{\"uri\":\"" + subject
				+ "\"}],\"predicate\":\"ds6w:what\",\"object\":{\"literal\":\"Red\"}}]}").statusCode());
		assertEquals(404, call("GET", "/tags/" + red, null).statusCode());
		// A triple without a subject is refused with 400.
		assertEquals(400, call("POST", "/tags/delete", "{\"tag\":[{\"predicate\":\"ds6w:what\",\"object\":{\"literal\":\"Red\"}}]}")
				.statusCode());
		// A DELETE filtered only by subject is refused; adding predicate and literal removes the
		// Green tag.
		assertEquals(400, call("DELETE", "/tags?subject=" + enc(subject), null).statusCode());
		assertEquals(204, call("DELETE", "/tags?subject=" + enc(subject) + "&predicate=ds6w:what&literalValue=Green", null)
				.statusCode());
		assertEquals(404, call("GET", "/tags/" + green, null).statusCode());

		String s2s = "/tags/server2server?subject=" + enc(subject);
		// The server-to-server delete needs a signature of its query string; a wrong one answers
		// 401, and the right one removes the remaining Black tag, so the final query reports no
		// results.
		assertEquals(401, call("DELETE", s2s, null, "6WTagsSecuritySignature", "wrong").statusCode());
		assertEquals(204, call("DELETE", s2s, null, "6WTagsSecuritySignature", HashUtil.synchroSecurity("subject=" + subject))
				.statusCode());
		assertTrue(call("GET", "/tags?subject=" + enc(subject), null).body().contains("\"results\":0"));
	}

	@Test
	void requestsNeedCredentialsAFilterAndAnObjectTheUserReaches() throws Exception {
		// No credentials give 401, no filter gives 400, and literalValue together with object
		// gives 400.
		assertEquals(401, send(request("/resources/6w/tags?predicate=x")).statusCode());
		assertEquals(400, call("GET", "/tags", null).statusCode());
		assertEquals(400, call("GET", "/tags?literalValue=a&object=b", null).statusCode());
		// A subject that names no object is refused with 400.
		HttpResponse<String> noSubject = call("PUT", "/tags", tagBody("pid:NOSUCHOBJECT", "Red"));
		assertEquals(400, noSubject.statusCode());
		assertTrue(noSubject.body().contains("Subject not found"), noSubject.body());
	}

	/**
	 * An admin's massive delete (admin of the platform OnPremise, made here when absent): 045 asks the registry (REGISTRY_URL, the
	 * webapp's stand-in) for the platform's 3DCOMPASS service, this webapp, and its /api/pull/self with a CAS proxy ticket of
	 * the person signed in through the CAS filter (AppsMngt) in the same session; then the tags of that predicate and literal go,
	 * and the literal that no tag uses any more.
	 */
	@Test
	void anAdminsMassiveDeleteRemovesTheTagsOfItsPredicateAndLiteral() throws Exception {
		String ce = "Computing Environment";
		// isBlank tells whether OnPremise exists; made records whether this test created it, so
		// that finally undoes only what was added.
		boolean made = mql("temp query bus $1 OnPremise -", ce).isBlank();
		if (made) {
			mql("add bus $1 OnPremise - $2 Platform", ce, "Environment Type");
		}
		// The service URL points at this webapp, so the registry lookup comes back to it.
		mql("add bus $1 OnPremise_3DCOMPASS - $2 OnPremise $3 3DCOMPASS $4 $5", "CEnv Service", "Service CEnv", "Service Name",
				"Service URL", RunningWebapp.url(""));
		mql("add bus Person tara - $1 Tara $2 Tag $3 tara@example.com", "First Name", "Last Name", "Email Address");
		// An ACTIVE membership with the ADMIN role makes the signed-in person an admin of
		// OnPremise.
		mql("connect bus $1 OnPremise - relationship $2 to Person tara - $3 ACTIVE $4 ADMIN $5 0", ce, "Has Members",
				"CEnv User State", "CEnv User Role", "User Casual");
		try {
			String subject = newSubject();
			// Two tags with the literal on different subjects must go, while a tag of another
			// literal on the first subject must stay.
			String[] gone = { create(subject, "Massive16"), create(newSubject(), "Massive16") };
			String kept = create(subject, "Kept16");
			// withCsrf signs in and sends the session's CSRF token with the DELETE.
			HttpResponse<String> r = send(RunningWebapp.withCsrf("tara", "pw", "/resources/6w/tags?massive=true&predicate=ds6w:what"
					+ "&literalValue=Massive16").DELETE());
			// A 202 answer means the removal finishes after the response, hence the polling below.
			assertEquals(202, r.statusCode(), r.body());
			String literal = "temp query bus RDFLiteral * * where $1";
			String where = "attribute[RDFLexicalForm] == 'Massive16'";
			// Polls up to 50 times at 100 ms, about 5 seconds, until no RDFLiteral with that
			// lexical form is left.
			for (int i = 0; i < 50 && !mql(literal, where).isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("", mql(literal, where));
			assertEquals(404, call("GET", "/tags/" + gone[0], null).statusCode());
			assertEquals(404, call("GET", "/tags/" + gone[1], null).statusCode());
			assertEquals(200, call("GET", "/tags/" + kept, null).statusCode());
		} finally {
			// Removes the service, then either the platform if this test made it, or only the
			// membership.
			mql("delete bus $1 OnPremise_3DCOMPASS -", "CEnv Service");
			mql(made ? "delete bus $1 OnPremise -" : "disconnect bus $1 OnPremise - relationship $2 to Person tara -", ce, "Has Members");
		}
	}

	/** The ping signs in with the password sent encrypted under the key that MonitoringPing holds. */
	@Test
	void monitoringPingSignsInWithTheEncryptedPassword() throws Exception {
		// The password is encrypted with the provider's default AES transformation,
		// Base64-encoded, then URL-encoded for the query.
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_ME_KEY16".getBytes(StandardCharsets.UTF_8), "AES"));
		String pwd = enc(Base64.getEncoder().encodeToString(c.doFinal("pw".getBytes(StandardCharsets.UTF_8))));
		assertTrue(call("GET", "/monitoring/ping?userid=tara&pwd=" + pwd, null).body().contains("\"OK\""));
		// An unknown user with the same encrypted password answers KO.
		assertTrue(call("GET", "/monitoring/ping?userid=nobody&pwd=" + pwd, null).body().contains("\"KO\""));
	}
}
