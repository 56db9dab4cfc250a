/*
 * Checks the registry resource's platform and service listings against an on-premise computing
 * environment built in the kernel before all tests. That environment holds three CEnv Service
 * objects whose URLs point at localhost, with the passport URL taken from the running webapp. A
 * licence server URL is set as the DSLS_URL system property and cleared after all tests. The
 * answers name services with a 3D prefix and add the licence server plus a fail-over list built
 * from it. They become partial or bad requests when names or parameters do not fit.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 047: /resources/AppsMngtRegistry, the service URLs of the on-premise platform (kernel CEnv Service objects, DSLS_URL). */
class RegistryTest {

	/**
	 * Expected fail-over list: the DSLS_URL value without its trailing slash, then the same URL
	 * with -1 and with -2 appended.
	 */
	private static final String FAILOVER = "http://localhost:4085/lic,http://localhost:4085/lic-1,http://localhost:4085/lic-2";

	@BeforeAll
	static void platform() throws Exception {
		// The trailing slash is there so the expected values below show it removed.
		System.setProperty("DSLS_URL", "http://localhost:4085/lic/");
		mql("add bus $1 OnPremise - $2 $3", "Computing Environment", "Environment Name", "On Premise");
		for (String s : new String[] { "SPACE", "SEARCH", "3DPASSPORT" }) {
			mql("add bus $1 $2 - $3 OnPremise $4 $5 $6 $7 $8 $9", "CEnv Service", "OnPremise_" + s, "Service CEnv",
					"Service Name", s, "Service URL", (s.equals("3DPASSPORT") ? url("/") : "http://localhost:9000/") + s.toLowerCase(),
					"Service Key", s.toLowerCase());
		}
	}

	@AfterAll
	static void clear() {
		System.clearProperty("DSLS_URL");
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return send(request("/resources/AppsMngtRegistry/api/v1" + path));
	}

	@Test
	void platformInstanceListsServiceUrlsWithLicenceServers() throws Exception {
		String b = get("/platform/instance?id=OnPremise").body();
		assertTrue(b.startsWith("{\"OnPremise\":{") && b.contains("\"3DSPACE\":{\"url\":\"http://localhost:9000/space\"}")
				&& b.contains("\"3DPASSPORT\":{\"url\":\"" + url("/3dpassport") + "\"}")
				&& b.contains("\"DSLS\":{\"url\":\"http://localhost:4085/lic\"}")
				&& b.contains("\"DSLSFailOver\":{\"url\":\"" + FAILOVER + "\"}"), b);
	}

	@Test
	void serviceInstanceListsOnlyTheNamedServices() throws Exception {
		// Only 3DSPACE and DSLSFailOver are asked for, and the answer keeps that order.
		HttpResponse<String> r = get("/platform/service/instance?platformId=OnPremise&serviceId=3DSPACE,DSLSFailOver");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("[{\"id\":\"OnPremise\",\"services\":[{\"id\":\"3DSPACE\",\"url\":\"http://localhost:9000/space\"},"
				+ "{\"id\":\"DSLSFailOver\",\"url\":\"" + FAILOVER + "\"}]}]", r.body());
		// a name that no service answers makes the answer partial
		r = get("/platform/service/instance?platformId=OnPremise&serviceId=3dspace,NOSUCH");
		// serviceId matching ignores case, so 3dspace finds 3DSPACE; the unknown name turns the
		// status into 206 and is left out of the list.
		assertEquals(206, r.statusCode());
		assertEquals("[{\"id\":\"OnPremise\",\"services\":[{\"id\":\"3DSPACE\",\"url\":\"http://localhost:9000/space\"}]}]", r.body());
	}

	@Test
	void badRequestWithoutIdOrOffPremise() throws Exception {
		assertEquals(400, get("/platform/instance").statusCode());
		// With PodDefinitionName set, even a request naming OnPremise is refused with 400. The
		// property is cleared in finally so other tests keep the on-premise setup.
		System.setProperty("PodDefinitionName", "pod1");
		try {
			assertEquals(400, get("/platform/instance?id=OnPremise").statusCode());
			assertEquals(400, get("/platform/service/instance?serviceId=3DSPACE").statusCode());
		} finally {
			System.clearProperty("PodDefinitionName");
		}
	}
}
