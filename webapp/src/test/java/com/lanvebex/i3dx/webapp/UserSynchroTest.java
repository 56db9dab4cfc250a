package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.get;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** 044's /usersynchro (MassiveUserSynchro) on the platform OI000000002 (kernel-init.mql), jdoe its admin. */
class UserSynchroTest {

	/**
	 * addUsers as 015's LaunchUserSynchro sends it, with no provisioning service (services=0): the 3DPassport stand-in
	 * gives mona's details and her synchro starts (0); the status of the platform is the admin's only (mona is denied).
	 */
	@Test
	void addUserThenStatusOfThePlatform() throws Exception {
		// The answer is the userid and a code separated by a comma; 0 means the synchro started.
		HttpResponse<String> r = get("jdoe", "s3cret", "/resources/AppsMngt/usersynchro?userid=mona&envid=OI000000002&licenses=IFW&services=0&tries=1&delay=10");
		assertEquals("mona,0", r.body());
		assertEquals(200, get("jdoe", "s3cret", "/resources/AppsMngt/usersynchro/status?envid=OI000000002").statusCode());
		// For a non-admin, status answers the plain text FAILED, the envid and DENIED.
		assertEquals("FAILED OI000000002 DENIED", get("mona", "m0na", "/resources/AppsMngt/usersynchro/status?envid=OI000000002").body());
	}

	/**
	 * A removal that names the user by his email, which holds an apostrophe: 012's AppsMngtUser.fetchByEmail finds him,
	 * and as he is not on the platform there is nothing to do (1).
	 */
	@Test
	void removalFindsTheUserByAnEmailWithAnApostrophe() throws Exception {
		String email = "dora.o'neil@example.com";
		// The vault is given explicitly; $4 carries the apostrophe in the last name as well as in
		// the email.
		mql("add bus Person h5dora - policy Person vault $1 $2 Dora $3 $4 $5 $6", "eService Production", "First Name", "Last Name",
				"O'Neil", "Email Address", email);
		HttpResponse<String> r = get("jdoe", "s3cret", "/resources/AppsMngt/usersynchro?userid="
				+ URLEncoder.encode(email, StandardCharsets.UTF_8) + "&envid=OI000000002&remove=true&services=0&tries=1&delay=10");
		// The answer echoes the email as it was sent, with code 1 since he is not on the platform.
		assertEquals(email + ",1", r.body());
	}
}
