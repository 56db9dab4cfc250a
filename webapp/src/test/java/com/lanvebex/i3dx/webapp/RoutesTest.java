/*
 * Fetches the ordering pages and the synchro page and checks the values written into their HTML.
 * For every page that means the title and the script path under a webapps directory. For synchro
 * it also means the public flag, the roles, the signed-in user and the logout URL. MYAPPS_URL is
 * set for all tests, and the synchro script path expected below begins with its path part.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 055 (/resources/ordering) and 057 (/resources/AppsMngtSynchro): HTML pages filled from their templates. */
class RoutesTest {

	@BeforeAll
	static void settings() {
		System.setProperty("MYAPPS_URL", "http://localhost:8080/3dcompass/");
	}

	@AfterAll
	static void clear() {
		System.clearProperty("MYAPPS_URL");
	}

	@Test
	void registrationAndTokenPagesNameTheWebappsPath() throws Exception {
		// The ordering pages are fetched without sign-in and still answer 200.
		HttpResponse<String> r = send(request("/resources/ordering/"));
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<title>Registration</title>") && r.body().contains("\"/enovia/webapps/Store/Store.js\""), r.body());
		r = send(request("/resources/ordering/token"));
		assertTrue(r.body().contains("<title>Token</title>") && r.body().contains("\"/enovia/webapps/Store/Token.js\""), r.body());
	}

	@Test
	void synchroPageIsFilledForTheSignedInUserAndTheServicePublicRoles() throws Exception {
		HttpResponse<String> r = send(request("/resources/AppsMngtSynchro/api/v1?platform=OnPremise&service=3dswym")
				.header("Authorization", basic("jdoe", "s3cret")));
		assertEquals(200, r.statusCode(), r.body());
		// The expected roles come from ServicesConfig for 3DSWYM rather than a fixed string.
		String roles = com.lanvebex.i3dx.config.ServicesConfig.get("3DSWYM").getPublicRoles();
		// The four variables must appear in this order, each ending with a semicolon and line
		// break; logoutUrl ends in an empty redirect when no url parameter is given.
		assertTrue(r.body().contains("var isPublic = false;\nvar roles = \"" + roles + "\";\nvar user = \"jdoe\";\n"
				+ "var logoutUrl = \"" + url("/3dpassport/logout?redirect=") + "\";"), r.body());
		assertTrue(r.body().contains("\"/3dcompass/webapps/i3DXCompassSynchro/i3DXCompassSynchro.js\""), r.body());
	}

	@Test
	void synchroPageLogoutRedirectsToTheUrlParameter() throws Exception {
		HttpResponse<String> r = send(request("/resources/AppsMngtSynchro/api/v1?platform=OnPremise&service=3dswym&url=/back")
				.header("Authorization", basic("jdoe", "s3cret")));
		// The url parameter /back is percent-encoded into the redirect, as %2Fback.
		assertTrue(r.body().contains("var logoutUrl = \"" + url("/3dpassport/logout?redirect=%2Fback") + "\";"), r.body());
	}

	@Test
	void synchroPageWithRolesNeedsNoServiceButASignInAndPrintPlatformsArePublic() throws Exception {
		// a platform named like "print" is public
		assertTrue(send(request("/resources/AppsMngtSynchro/api/v1?platform=MyPrint1&roles=R").header("Authorization", basic("jdoe", "s3cret")))
				.body().contains("var isPublic = true;\nvar roles = \"false\";"));
		// Without an Authorization header the page redirects with 302 to the CAS login, with a
		// service parameter.
		HttpResponse<String> signIn = send(request("/resources/AppsMngtSynchro/api/v1?platform=P1&roles=R"));
		assertEquals(302, signIn.statusCode());
		assertTrue(signIn.headers().firstValue("Location").orElse("").contains("/cas/login?service="));
	}
}
