package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.appssynchro.CASAuthentication;
import com.lanvebex.i3dx.authentication.casclient.CASClient;

/**
 * The command-line clients that sign in the way CAS works (redirect to /cas/login, login ticket, form,
 * service ticket), against the running webapp, signed in as the platform's admin jdoe (kernel-init.mql).
 */
class CasSignInTest {

	/**
	 * Runs a main in its own JVM and checks its exit code. The output is read before waitFor, so
	 * the child never blocks on a full pipe, and it is the assertion message so a failure shows
	 * what the client printed.
	 */
	private static String run(int expectedExit, String main, String... args) throws Exception {
		Process p = CommandLineClientsTest.run(main, args);
		String out = CommandLineClientsTest.output(p);
		assertEquals(expectedExit, p.waitFor(), out);
		return out;
	}

	/** 015's Status: the status the endpoint computes of the platform's members. */
	@Test
	void statusToolSignsInThroughCas() throws Exception {
		String out = run(0, "com.lanvebex.i3dx.appssynchro.Status", "-l", "jdoe", "-p", "s3cret", "-e", "OI000000001", "-u", url("/"));
		assertTrue(out.contains("SUCCESS: Status of platform OI000000001") && out.contains("[jdoe])"), out);
	}

	/**
	 * 015's Synchro: one wave posted to /massivesynchro/massive; the 3DPassport stand-in gives mona's details, so her
	 * line is OK (with the warning that the licence stand-in leaves no platform licence); it does not know nobody (KO).
	 */
	@Test
	void synchroToolSignsInThroughCas(@TempDir Path dir) throws Exception {
		Path csv = Files.writeString(dir.resolve("users.csv"), "mona;0;0\nnobody;0;0\n");
		// Exit code 2 is what the tool returns for this file, where mona's line is OK and nobody's
		// line is KO.
		String out = run(2, "com.lanvebex.i3dx.appssynchro.Synchro", "-l", "jdoe", "-p", "s3cret", "-e", "OI000000001", "-u", url("/"),
				"-f", csv.toString());
		assertTrue(out.contains("OK mona 0/3 Warning: 3DCompass error no more license platform available")
				&& out.contains("KO nobody 3/1 3DPassport error"), out);
	}

	/** 042's Client: a GET without Basic header signs in through CAS. */
	@Test
	void requesterClientSignsInThroughCas() throws Exception {
		String out = run(0, "com.lanvebex.i3dx.requester.client.Client", "-l", "mona", "-p", "m0na", "-u",
				url("/resources/AppsMngt/platform/list"), "--dump-statuscode", "--dump-body");
		assertTrue(out.contains("200") && out.contains("{\"success\":true,\"code\":0}"), out);
	}

	/** 015's CASAuthentication against the CAS login on the webapp's own (not the default) port: the login form goes there too. */
	@Test
	void casAuthenticationSignsInOnTheCasPort() throws Exception {
		String service = url("/resources/AppsMngt/platform/list");
		// The service is URL-encoded so that its own path survives inside the login's service
		// parameter. The redirect then starts with the plain service followed by ?ticket=ST-.
		String location = new CASAuthentication(false).authenticate(
				new URI(url("/cas/login?service=") + java.net.URLEncoder.encode(service, StandardCharsets.UTF_8)), "jdoe", "s3cret");
		assertTrue(location.startsWith(service + "?ticket=ST-"), location);
	}

	/** A wrong password: the CAS login answers its error JSON, which 016's client reports. */
	@Test
	void wrongPasswordIsRefused() throws Exception {
		String login = url("/cas/login?service=") + java.net.URLEncoder.encode(url("/resources/AppsMngt/platform/list"), StandardCharsets.UTF_8);
		// The client is handed a 302 whose Location is the login URL, as if a first request had
		// been redirected. It must then fail with the login's own message.
		Exception e = assertThrows(Exception.class,
				() -> new CASClient(false).authenticate(302, Map.of("Location", List.of(login)), "jdoe", "wrong"));
		assertEquals("Invalid username or password", e.getMessage());
	}
}
