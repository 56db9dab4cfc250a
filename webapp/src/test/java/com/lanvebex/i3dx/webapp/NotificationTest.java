package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** 044's /notification (NotificationResource) on the platform OI000000001 of kernel-init.mql: jdoe admin, mona member. */
class NotificationTest {

	private static HttpResponse<String> get(String user, String password, String path) throws Exception {
		return send(request("/resources/AppsMngt" + path).header("Authorization", basic(user, password)));
	}

	/** The role requests of a platform are listed to its admins only: a member is refused. */
	@Test
	void aMemberCannotListTheRequestsOfAPlatform() throws Exception {
		HttpResponse<String> member = get("mona", "m0na", "/notification/process?platform=OI000000001");
		assertEquals(403, member.statusCode());
		assertEquals("{\"code\":4,\"message\":\"Access forbidden\"}", member.body());
	}
}
