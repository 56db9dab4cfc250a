/*
 * Exercises AuthenticationByUuid in two ways. One is through the kernel, which loads it from the
 * MX_PAM_AUTHENTICATE_CLASS/ARG system properties when a context connects; the other is by calling
 * authenticate directly. The tests show that terms in the config argument joined by "+" must all
 * be present, while terms separated by "," are alternatives. Failures surface as exceptions whose
 * messages are checked. A local HTTP server stands in for Passport to test the uuid lookup for
 * requests that carry no user_uuid.
 */
package com.lanvebex.i3dx.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;
import matrix.db.Kernel;

class AuthenticationByUuidTest {

	private static Context withCredentials(Map<String, String> credentials) {
		Context ctx = new Context("");
		ctx.setCredentials(credentials);
		return ctx;
	}

	private static String authenticate(String config, Map<String, String> credentials) throws Exception {
		// A null config means no arguments, which selects the default configuration.
		String[] args = config == null ? new String[0] : new String[] { config };
		Context ctx = withCredentials(credentials);
		// The same context and arguments go both to the constructor and to authenticate.
		return new AuthenticationByUuid(ctx, args).authenticate(ctx, args);
	}

	/** The job: the kernel's sign-in, configured with MX_PAM_AUTHENTICATE_CLASS/ARG, signs in the person the plug-in names. */
	@Test
	void kernelSignsInTheUuidPersonOfTheTenant() throws Exception {
		// The person must already exist in the kernel under the name uuid@@tenant before connect
		// can sign them in.
		Kernel.get().execute(null, "add person $1", "U-42@@T1");
		System.setProperty("MX_PAM_AUTHENTICATE_CLASS", AuthenticationByUuid.class.getName());
		// The user uuid comes from the CAS attributes, and the "+" term adds the tenant from the
		// x-tenant credential.
		System.setProperty("MX_PAM_AUTHENTICATE_ARG", "user_uuid+t=x-tenant");
		try {
			Context ctx = withCredentials(Map.of("CAS_USER_ATTRIBUTES", "{\"user_uuid\":\"U-42\"}", "x-tenant", "T1"));
			ctx.connect();
			// Both parts appear in the result: the user is U-42@@T1 and the context's tenant is
			// T1.
			assertEquals("U-42@@T1", ctx.getUser());
			assertEquals("T1", ctx.getTenant());
		} finally {
			System.clearProperty("MX_PAM_AUTHENTICATE_CLASS");
			System.clearProperty("MX_PAM_AUTHENTICATE_ARG");
		}
	}

	@Test
	void defaultConfigurationReadsRemoteUserAndAnAndNeedsBothTerms() throws Exception {
		// The default reads remote_user; with "u=a,u=b", key a is absent, so b supplies the uuid
		// U2.
		assertEquals("U1", authenticate(null, Map.of("remote_user", "{\"user_uuid\":\"U1\"}")));
		assertEquals("U2", authenticate("u=a,u=b", Map.of("b", "{\"user_uuid\":\"U2\"}")));
		// the AND of user and tenant fails without the tenant, so the user is not taken
		assertEquals("MISSING USER_UUID", assertThrows(Exception.class,
				() -> authenticate("user_uuid+t=x-tenant", Map.of("CAS_USER_ATTRIBUTES", "{\"user_uuid\":\"U3\"}")))
				.getMessage());
		// The term "z=x" is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> authenticate("z=x", Map.of()));
	}

	@Test
	void noCredentialsIsRefused() {
		// A null credentials map fails with the message NO CREDENTIALS.
		assertEquals("NO CREDENTIALS", assertThrows(Exception.class, () -> authenticate(null, null)).getMessage());
	}

	/** Without user_uuid, whereused and pull/self requests take the uuid from Passport and the forwarded tenant. */
	@Test
	void passportFallbackOnlyForWhereusedAndPullSelf() throws Exception {
		HttpServer passport = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		passport.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// Paths ending in skey get a quoted string, paths ending in user/v2/get get a user
			// record with uuid P-7, and every other path gets an empty body.
			String body = path.endsWith("skey") ? "\"sk\""
					: path.endsWith("user/v2/get") ? "{\"code\":0,\"userDetails\":{\"fields\":{\"user_uuid\":\"P-7\"}}}" : "";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// -1 tells HttpServer there is no body; 0 would mean a chunked body.
			x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		passport.start();
		// Points the client at the fake Passport; the property is cleared in finally.
		System.setProperty("PASSPORT_URL", "http://localhost:" + passport.getAddress().getPort() + "/");
		try {
			// A mutable copy, so the same credentials can be reused with only the URI changed.
			Map<String, String> c = new HashMap<>(Map.of("HttpServletRequest.URI", "/resources/x/whereused",
					"HttpServletRequest.userPrincipal", "jdoe", "platform", "OI1", "x-forwarded-tenant", "OI1"));
			// A whereused URI with no user_uuid takes P-7 from Passport and the forwarded tenant
			// OI1, giving P-7@@OI1.
			assertEquals("P-7@@OI1", authenticate(null, c));
			// With the same credentials on another path the Passport lookup is not used, so the
			// uuid is reported missing.
			c.put("HttpServletRequest.URI", "/resources/x/other");
			assertEquals("MISSING USER_UUID", assertThrows(Exception.class, () -> authenticate(null, c)).getMessage());
		} finally {
			System.clearProperty("PASSPORT_URL");
			passport.stop(0);
		}
	}
}
