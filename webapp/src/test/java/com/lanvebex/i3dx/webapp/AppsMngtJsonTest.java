package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** 044: the JAXB answers of /resources/AppsMngt asked for as JSON; a public service needs no sign-in. */
class AppsMngtJsonTest {

	@Test
	void publicCompassAnswersJson() throws Exception {
		// No Authorization header is sent, so this passes only while the public service answers
		// without sign-in; the Accept header alone selects JSON.
		HttpResponse<String> r = send(request("/resources/AppsMngt/apps/public/compass").header("Accept", "application/json"));
		assertEquals(200, r.statusCode(), r.body());
		// The JSON keeps the XML's element names as keys, with the section holding an array of
		// entries.
		assertTrue(r.body().contains("\"north\":[{\"title\":\"North title\""), r.body());
	}
}
