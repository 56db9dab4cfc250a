/*
 * Pins how service ids map to family and extension names, and how licence-server entries are built
 * from the DSLS_URL system property.
 */
package com.lanvebex.i3dx.rest.registryservices.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

class RegistryRulesTest {

	@Test
	void serviceIdsMapToTheirFamilyAndExtensionNames() {
		// Known ids map to family names. An id with no mapping, such as other, comes back
		// unchanged.
		assertEquals("3DSPACE", RegistryMappingUtil.mapToServiceFamilyName("space", List.of("SPACE")));
		assertEquals("3DComputeOrchestration", RegistryMappingUtil.mapToServiceFamilyName("hpc", List.of()));
		assertEquals("other", RegistryMappingUtil.mapToServiceFamilyName("other", List.of()));
		// Among these ids only search has an extension name; space gets the empty string.
		assertEquals("3DSEARCH", RegistryMappingUtil.findServiceFamilyNameExtention("search"));
		assertEquals("", RegistryMappingUtil.findServiceFamilyNameExtention("space"));
	}

	/** DSLS_URL without its trailing slashes; the fail-over list adds the lic-1 and lic-2 servers; only what was asked. */
	@Test
	void licenceServerEntriesComeFromDslsUrl() {
		// Both trailing slashes are stripped. The fail-over entry is that base followed by base-1
		// and base-2, joined by commas.
		System.setProperty("DSLS_URL", "http://localhost:4085/lic//");
		try {
			Map<String, Object> all = RegistryExtraServiceUtil.handleDSLSFailOverService(new Matrix(), new HashMap<>());
			assertEquals(Map.of("DSLS", Map.of("url", "http://localhost:4085/lic"), "DSLSFailOver",
					Map.of("url", "http://localhost:4085/lic,http://localhost:4085/lic-1,http://localhost:4085/lic-2")), all);
			// With a list of wanted names, only the requested entry is built. The name is matched
			// after trimming and regardless of case, so " dsls " picks DSLS.
			Map<String, Object> asked = RegistryExtraServiceUtil.handleDSLSFailOverService(new Matrix(), new HashMap<>(),
					List.of(" dsls "));
			assertEquals(Map.of("DSLS", Map.of("url", "http://localhost:4085/lic")), asked);
		} finally {
			// Cleared in finally so the property cannot leak into other tests in the same JVM.
			System.clearProperty("DSLS_URL");
		}
	}
}
