package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** 044's /usersynchro (MassiveUserSynchro) on the platform OI000000002 (kernel-init.mql), jdoe its admin. */
class UserSynchroTest {

	/**
	 * addUsers as 015's LaunchUserSynchro sends it, with no provisioning service (services=0): the 3DPassport stand-in
	 * gives mona's details and her synchro starts (0); the status of the platform is the admin's only (mona is denied).
	 */
	@Test
	void addUserThenStatusOfThePlatform() throws Exception {
		HttpResponse<String> r = get("jdoe", "s3cret", "/resources/AppsMngt/usersynchro?userid=mona&envid=OI000000002&licenses=IFW&services=0&tries=1&delay=10");
		assertEquals("mona,0", r.body());
		assertEquals(200, get("jdoe", "s3cret", "/resources/AppsMngt/usersynchro/status?envid=OI000000002").statusCode());
		assertEquals("FAILED OI000000002 DENIED", get("mona", "m0na", "/resources/AppsMngt/usersynchro/status?envid=OI000000002").body());
	}
}
