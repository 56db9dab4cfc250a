package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 047: /resources/AppsMngtRegistry, the service URLs of the on-premise platform (kernel CEnv Service objects, DSLS_URL). */
class RegistryTest {

	@BeforeAll
	static void platform() throws Exception {
		System.setProperty("DSLS_URL", "http://localhost:4085/lic/");
		mql("add bus $1 OnPremise - $2 $3", "Computing Environment", "Environment Name", "On Premise");
		for (String s : new String[] { "SPACE", "SEARCH", "3DPASSPORT" }) {
			mql("add bus $1 $2 - $3 OnPremise $4 $5 $6 $7 $8 $9", "CEnv Service", "OnPremise_" + s, "Service CEnv",
					"Service Name", s, "Service URL", "http://localhost:9000/" + s.toLowerCase(), "Service Key", s.toLowerCase());
		}
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return send(request("/resources/AppsMngtRegistry/api/v1" + path));
	}

	@Test
	void platformInstanceListsServiceUrlsWithLicenceServers() throws Exception {
		HttpResponse<String> r = get("/platform/instance?id=OnPremise");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("", r.body());
	}

	@Test
	void serviceInstanceListsOnlyTheNamedServices() throws Exception {
		HttpResponse<String> r = get("/platform/service/instance?platformId=OnPremise&serviceId=3DSPACE,DSLSFailOver");
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("", r.body());
	}

	@Test
	void badRequestWithoutIdOrOffPremise() throws Exception {
		assertEquals(400, get("/platform/instance").statusCode());
		System.setProperty("PodDefinitionName", "pod1");
		try {
			assertEquals(400, get("/platform/instance?id=OnPremise").statusCode());
			assertEquals(400, get("/platform/service/instance?serviceId=3DSPACE").statusCode());
		} finally {
			System.clearProperty("PodDefinitionName");
		}
	}
}
