package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.get;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** 044's /notification (NotificationResource) on the platforms of kernel-init.mql: jdoe admin of both, mona member of OI000000001. */
class NotificationTest {

	/** The role requests of a platform are listed to its admins only: a member is refused. */
	@Test
	void aMemberCannotListTheRequestsOfAPlatform() throws Exception {
		// mona is only a member of OI000000001, so the request is refused with code 4.
		HttpResponse<String> member = get("mona", "m0na", "/resources/AppsMngt/notification/process?platform=OI000000001");
		assertEquals(403, member.statusCode());
		assertEquals("{\"code\":4,\"message\":\"Access forbidden\"}", member.body());
		// The count stays 0 whatever order the tests run in: the other test adds its request on
		// OI000000002.
		assertEquals("{\"count\":0,\"unread\":0}", get("jdoe", "s3cret", "/resources/AppsMngt/notification/process?platform=OI000000001").body());
	}

	/** An admin of the request's platform marks a new request read: he becomes its acceptee. */
	@Test
	void anAdminMarksARequestRead() throws Exception {
		// A NEW request on OI000000002, where jdoe is admin.
		mql("add bus MyAppsNotifProduct N1 - MyAppsNotifEnvironment OI000000002 MyAppsNotifStatus NEW MyAppsNotifProductName IFW");
		HttpResponse<String> r = send(request("/resources/AppsMngt/notification/process").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/x-www-form-urlencoded").PUT(form("notification=N1&status=read")));
		assertTrue(r.body().contains("\"id\":\"jdoe\""), r.body());
		// dump "," joins the two values: status READ and acceptee jdoe.
		assertEquals("READ,jdoe", mql("print bus MyAppsNotifProduct N1 - select attribute[MyAppsNotifStatus] attribute[MyAppsNotifAcceptee] dump ,"));
	}
}
