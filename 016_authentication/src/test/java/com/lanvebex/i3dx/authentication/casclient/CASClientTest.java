/*
 * Runs a fake CAS login endpoint on localhost and drives CASClient.authenticate with a 302 whose
 * Location points at it. The fake answers a GET with a login ticket, LT-42. A POST that carries
 * the right user, password and that ticket gets a Location made of the service url plus
 * ?ticket=ST-1. Any other POST gets an error JSON, whose message the client must raise as the
 * exception message.
 */
package com.lanvebex.i3dx.authentication.casclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Signs in against a CAS login service on localhost that knows one user, "jdoe" with password "secret". */
class CASClientTest {

	/**
	 * Shared by all tests: started once in startCas and stopped once in stopCas.
	 */
	private static HttpServer cas;
	private static String base;

	@BeforeAll
	static void startCas() throws IOException {
		cas = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cas.createContext("/cas/login", CASClientTest::login);
		cas.start();
		// The port is read back after start because port 0 let the system choose it.
		base = "http://localhost:" + cas.getAddress().getPort();
	}

	@AfterAll
	static void stopCas() {
		cas.stop(0);
	}

	private static void login(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		// The service value is taken raw, up to the end of the query, and copied unchanged into
		// the success Location header.
		String service = query.substring(query.indexOf("service=") + "service=".length());
		String body;
		if ("GET".equals(ex.getRequestMethod())) {
			body = "{\"response\":\"login\",\"lt\":\"LT-42\"}";
		} else {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// All three fields must appear in the form body; lt=LT-42 ties the POST to the ticket
			// handed out by the GET.
			if (form.contains("username=jdoe") && form.contains("password=secret") && form.contains("lt=LT-42")) {
				body = "{\"response\":\"ok\"}";
				// The ticket is appended with "?", which works because the service url in these
				// tests has no query of its own.
				ex.getResponseHeaders().add("Location", service + "?ticket=ST-1");
			} else {
				body = "{\"response\":\"error\",\"type\":\"failed.login\",\"message\":\"Bad credentials\"}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The status is 200 in every branch, so only the body and the Location header tell success
		// from failure.
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, List<String>> redirectToCas() {
		// The service url is left unencoded, so the fake can copy it straight into Location.
		return Map.of("Location", List.of(base + "/cas/login?service=http://app.local/resources/x"));
	}

	@Test
	void signsInAndReturnsTheServiceUrlWithItsTicket() throws Exception {
		// Expected result: the service url with the ticket taken from the fake's Location header.
		assertEquals("http://app.local/resources/x?ticket=ST-1",
				new CASClient(true).authenticate(302, redirectToCas(), "jdoe", "secret"));
	}

	@Test
	void wrongPasswordFailsWithTheCasMessage() throws Exception {
		Exception e = assertThrows(Exception.class, () -> new CASClient(true).authenticate(302, redirectToCas(), "jdoe", "nope"));
		// The exception message must equal the "message" field of the error JSON.
		assertEquals("Bad credentials", e.getMessage());
	}

	@Test
	void onlyARedirectToACasLoginIsHandled() throws Exception {
		CASClient client = new CASClient(true);
		// A non-302 status, a missing Location header and a Location that is not the CAS login
		// path must each throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> client.authenticate(200, redirectToCas(), "jdoe", "secret"));
		assertThrows(IllegalArgumentException.class, () -> client.authenticate(302, Map.of(), "jdoe", "secret"));
		assertThrows(IllegalArgumentException.class,
				() -> client.authenticate(302, Map.of("Location", List.of(base + "/elsewhere")), "jdoe", "secret"));
	}
}
