/*
 * Exercises the People endpoints ticket, synchro and warmup of the running webapp. ticket and
 * synchro are signed by an X-3DCOMPASS header that TaggerServices.synchroSecurity computes over
 * the exact body. Each has one helper that signs automatically and one that takes a chosen hash,
 * or null, for the refused cases. settings runs once before all tests to set MATRIXHOME and the
 * synchro.secret property that the signatures use. Each test checks the JSON reply and then the
 * kernel itself, through mql prints of the person.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsservices.TaggerServices;
import com.lanvebex.i3dx.warmup.AuthenticatedRequester;

/** 006: /resources/People (TaggerRestModeler), signed in as ENOVIA_CLOUD@@platform (kernel-init.mql) with MATRIXHOME's .cldusr. */
class PeopleTest {

	/**
	 * The platform id sent with each ticket and synchro; after a ticket it shows up as the
	 * onlineinstance key in person().
	 */
	private static final String PLATFORM = "OI000000001";

	@BeforeAll
	static void settings() throws Exception {
		// The directory holding .cldusr, with a trailing slash.
		System.setProperty("MATRIXHOME", Path.of(PeopleTest.class.getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		// Set before any request, so the synchroSecurity hashes and the server's checks read the
		// same secret.
		System.setProperty("synchro.secret", "test-synchro-secret");
	}

	private static HttpResponse<String> ticket(String body, String hash) throws Exception {
		var r = request("/resources/People/ticket").header("Content-Type", "application/x-www-form-urlencoded");
		// A null hash leaves out X-3DCOMPASS entirely, which the server reports as missing rather
		// than wrong.
		return send((hash == null ? r : r.header("X-3DCOMPASS", hash)).POST(form(body)));
	}

	private static HttpResponse<String> ticket(String body) throws Exception {
		// Signs exactly the string that is posted; a body changed after signing would fail the
		// check.
		return ticket(body, TaggerServices.synchroSecurity(body));
	}

	private static HttpResponse<String> synchro(String body, String hash) throws Exception {
		var r = request("/resources/People/synchro").header("Content-Type", "application/json");
		return send((hash == null ? r : r.header("X-3DCOMPASS", hash)).POST(form(body)));
	}

	private static HttpResponse<String> synchro(String body) throws Exception {
		return synchro(body, TaggerServices.synchroSecurity(body));
	}

	private static String person(String name) throws Exception {
		// Prints the active flag and the product licensed per online instance and casual hour;
		// tests compare this text exactly, spacing included.
		return mql("print person $1 select $2 $3", name, "active", "onlineinstance.casualhour.product");
	}

	@Test
	void ticketCreatesAPersonThatSynchroInactivates() throws Exception {
		HttpResponse<String> r = ticket("id=pat&platform=" + PLATFORM + "&uid=U1");
		assertEquals("{\"code\":0,\"message\":\"SUCCESS\"}", r.body());
		// Expected: onlineinstance keyed by the platform, casual hour 0, product IFW.
		assertEquals("person   pat \n    active = TRUE\n    onlineinstance[OI000000001].casualhour[0].product = IFW",
				person("pat"));
		// The ticket's uid is stored on the Person business object as PersonUniqueID.
		assertTrue(mql("print bus Person pat - select $1", "attribute[PersonUniqueID]").endsWith("= U1"));

		// state 2 deactivates the person.
		r = synchro("{\"platform\":\"" + PLATFORM + "\",\"users\":[{\"id\":\"pat\",\"state\":2}]}");
		assertEquals("{\"users\":[{\"id\":\"pat\",\"code\":0,\"msg\":\"SUCCESS\"}]}", r.body());
		assertTrue(person("pat").contains("active = FALSE"));
	}

	/** 062: the POST that TaggerWarmup sends (its main ends in System.exit, so its requester is called). */
	@Test
	void warmupCreatesThePersonInATransactionItAborts() throws Exception {
		Header[] headers = { new BasicHeader("Accept-Language", "en-US,en"), new BasicHeader("Accept", "application/json") };
		String res = new AuthenticatedRequester(false).http(AuthenticatedRequester.Method.POST,
				url("/resources/People/warmup?userid=warmuser") + "&platform=6WTAGAdminOID", "creator", "", headers);
		// The warmup creates the person inside a transaction and aborts it, so list finds no
		// warmuser afterwards.
		assertEquals("{\"code\":0,\"message\":\"Context aborted\"}", res);
		assertEquals("", mql("list person $1", "warmuser"));
		// A POST without userid is answered with the error text in the body.
		assertTrue(send(request("/resources/People/warmup").POST(form(""))).body().contains("userid is empty"));
	}

	@Test
	void ticketRefusesMissingDataHeaderOrAdminSignIn() throws Exception {
		// The field checks come before the signature check: the dummy hash h is never judged when
		// id or platform is empty.
		assertTrue(ticket("platform=" + PLATFORM, "h").body().contains("ERROR: id is empty"));
		assertTrue(ticket("id=x", "h").body().contains("ERROR: platform is empty"));
		assertTrue(ticket("id=x&platform=" + PLATFORM, null).body().contains("security header is missing"));
		// An unknown platform fails the sign-in with 401 before any person is made.
		assertEquals(401, ticket("id=x&platform=NOPLATFORM", "h").statusCode());
		// None of the refused tickets created person x.
		assertEquals("", mql("list person $1", "x"));
	}

	/** The ticket's header is the SHA-1 of the secret and the form body, as 007's TicketPushRequest signs it. */
	@Test
	void ticketChecksTheSignatureOfTheBody() throws Exception {
		String body = "id=tess&platform=" + PLATFORM;
		// The signature of a different body (id=tom) is refused with code 2, and tess is not
		// created.
		HttpResponse<String> r = ticket(body, TaggerServices.synchroSecurity("id=tom&platform=" + PLATFORM));
		assertEquals("{\"code\":2,\"message\":\"ERROR: security header is wrong\"}", r.body());
		assertEquals("", mql("list person $1", "tess"));
	}

	/** The header is the SHA-1 of the secret (setting synchro.secret, set for the tests) and the body. */
	@Test
	void synchroChecksTheSignatureOfTheBody() throws Exception {
		String body = "{\"platform\":\"" + PLATFORM + "\",\"users\":[{\"id\":\"sig\",\"state\":1}]}";
		assertEquals("{\"error\":\"SECURITY_MISSING\"}", synchro(body, null).body());
		// The prefix differs from the configured secret, so the hash does not match and the server
		// answers 500 with SECURITY_ERROR.
		HttpResponse<String> r = synchro(body, TaggerServices.sha1("<SYNCHRO_SECRET>" + body));
		assertEquals(500, r.statusCode());
		assertEquals("{\"error\":\"SECURITY_ERROR\"}", r.body());
		assertEquals("", mql("list person $1", "sig"));
	}

	@Test
	void synchroStateOneActivatesAndLicensesStateThreeInactivatesAndUnlicenses() throws Exception {
		// Of the two roles, the asserted result keeps only the one on platform 1: onlineinstance
		// CUST, casual hour 4, product XYZ. OLD on platform 2 leaves no line.
		String roles = "[{\"platform\":2,\"id\":\"OLD\",\"customerid\":\"C0\",\"casual\":0},"
				+ "{\"platform\":1,\"id\":\"XYZ\",\"customerid\":\"CUST\",\"casual\":4}]";
		HttpResponse<String> r = synchro("{\"platform\":\"" + PLATFORM + "\",\"users\":[{\"id\":\"ann\",\"uid\":\"U2\","
				+ "\"state\":1,\"roles\":" + roles + "},{\"id\":\"bob@example.com\",\"state\":1}]}");
		assertEquals("{\"users\":[{\"id\":\"ann\",\"code\":0,\"msg\":\"SUCCESS\"},"
				+ "{\"id\":\"bob@example.com\",\"code\":0,\"msg\":\"SUCCESS\"}]}", r.body());
		assertEquals("person   ann \n    active = TRUE\n    onlineinstance[CUST].casualhour[4].product = XYZ", person("ann"));
		// The second user is answered SUCCESS, yet no person by that name exists afterwards.
		assertEquals("", mql("list person $1", "bob@example.com"));

		// state 3 deactivates ann and removes her license line, as the shorter print shows.
		synchro("{\"platform\":\"" + PLATFORM + "\",\"users\":[{\"id\":\"ann\",\"state\":3}]}");
		assertEquals("person   ann \n    active = FALSE", person("ann"));
	}
}
