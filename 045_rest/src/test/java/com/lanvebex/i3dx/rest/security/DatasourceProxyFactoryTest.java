/*
 * Checks how subject URIs are split by scheme into access-check proxies, and how two of those
 * proxies answer checkAccess. The dashboard case runs a small JDK HTTP server that serves both the
 * registry lookup and the service's checkaccess reply. The local case creates a real Part so that
 * one pid exists and one does not.
 */
package com.lanvebex.i3dx.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;

class DatasourceProxyFactoryTest {

	@Test
	void schemesMappedLocalAreCheckedInTheKernelAndOthersByTheirService() throws Exception {
		// The three URIs yield exactly two proxy classes. Collecting into a set merges URIs that
		// share a proxy kind.
		Set<Class<?>> kinds = DatasourceProxyFactory.createProxies(new Context(""), Set.of("pid:ABC", "swym:1", "3dspace:2"))
				.stream().map(Object::getClass).collect(Collectors.toSet());
		assertEquals(Set.of(MQLProxy.class, ServiceProxy.class), kinds);
	}

	@Test
	void uriWithoutSchemeIsRefused() {
		// A URI with no colon has no scheme, and the factory fails with a NullPointerException.
		assertThrows(NullPointerException.class, () -> DatasourceProxyFactory.createProxies(new Context(""), Set.of("nocolon")));
	}

	/** The registry (REGISTRY_URL) names the dashboard service, whose checkaccess grants only dashboard:1. */
	@Test
	void dashboardSubjectsAreCheckedByTheirService() throws Exception {
		// Port 0 asks for any free port, so the base URL is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/api/v1/platforms/OnPremise", x -> reply(x, "{\"platforms\":[{\"id\":\"OnPremise\",\"services\":"
				+ "[{\"name\":\"dashboard\",\"url\":\"" + base + "/dash\"}]}]}"));
		server.createContext("/dash/resources/checkaccess", x -> reply(x, "{\"data\":[{\"uri\":\"dashboard:1\"}]}"));
		server.start();
		// The proxy finds the registry through this property. The finally block clears it and
		// stops the server even if the assertion fails.
		System.setProperty("REGISTRY_URL", base);
		try {
			Context c = new Context("");
			c.setTenant("");
			assertEquals(Set.of("dashboard:1"), new DashboardProxy(c, Set.of("dashboard:1", "dashboard:2")).checkAccess("", "creator"));
		} finally {
			System.clearProperty("REGISTRY_URL");
			server.stop(0);
		}
	}

	private static void reply(HttpExchange x, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		// The exact body length is sent as the content length, so the client reads the JSON
		// without chunking.
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	@Test
	void localCheckKeepsSubjectsTheKernelHolds() throws Exception {
		Context c = new Context("", "creator", "");
		// nanoTime makes the Part name unique on each run.
		matrix.db.BusinessObject bo = new matrix.db.BusinessObject("Part", "acc" + System.nanoTime(), "A", "vplm");
		bo.create(c, "Part");
		// "pid:MISSING" names no object, so only the created Part's pid remains in the answer.
		Set<String> ok = new MQLProxy(c, Set.of("pid:" + bo.getObjectId(), "pid:MISSING")).checkAccess("", "creator");
		assertEquals(Set.of("pid:" + bo.getObjectId()), ok);
	}
}
