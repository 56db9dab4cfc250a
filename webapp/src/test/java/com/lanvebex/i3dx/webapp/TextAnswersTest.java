/*
 * Checks the JSON error objects returned by text/plain and text/html methods of AppsMngt and
 * AppsMngtSynchro when a required argument is absent or access is denied, comparing status and
 * exact body.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The error objects (as JSON) of the 044 and 057 methods that produce text/plain or text/html. */
class TextAnswersTest {

	/**
	 * Platform id used in the custom-users path of the 403 case.
	 */
	private static final String P = "OI000000001";

	private static void answers(int status, String body, HttpResponse<String> r) {
		assertEquals(status, r.statusCode(), r.body());
		assertEquals(body, r.body());
	}

	@Test
	void appsMngtTextMethodsAnswerTheirErrors() throws Exception {
		// Each call leaves out a required argument and expects 400 with code 1 naming it.
		answers(400, "{\"code\":1,\"message\":\"id is required\"}", get("jdoe", "s3cret", "/resources/AppsMngt/apps/launch"));
		answers(400, "{\"code\":1,\"message\":\"argument name is required\"}", get("jdoe", "s3cret", "/resources/AppsMngt/user/preference"));
		answers(400, "{\"code\":1,\"message\":\"argument envid is required\"}", get("jdoe", "s3cret", "/resources/AppsMngt/infos/launchappinfos"));
		answers(403, "{\"code\":4,\"message\":\"Access forbidden\"}", get("mona", "m0na", "/resources/AppsMngt/app/api/custom/users/" + P + "/TXTNONE"));
	}

	@Test
	void synchroPageAnswersWhatIsMissing() throws Exception {
		// Only platform is given, so the answer names service as missing.
		answers(400, "{\"code\":1,\"message\":\"Missing:service\"}", get("jdoe", "s3cret", "/resources/AppsMngtSynchro/api/v1?platform=P"));
	}
}
