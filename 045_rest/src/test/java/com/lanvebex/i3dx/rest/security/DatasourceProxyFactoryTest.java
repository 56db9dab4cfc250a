package com.lanvebex.i3dx.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class DatasourceProxyFactoryTest {

	@Test
	void schemesMappedLocalAreCheckedInTheKernelAndOthersByTheirService() throws Exception {
		// pid URIs give an MQLProxy, and swym and 3dspace URIs a ServiceProxy; only the set of
		// classes is compared, not how many proxies there are.
		Set<Class<?>> kinds = DatasourceProxyFactory.createProxies(new Context(""), Set.of("pid:ABC", "swym:1", "3dspace:2"))
				.stream().map(Object::getClass).collect(Collectors.toSet());
		assertEquals(Set.of(MQLProxy.class, ServiceProxy.class), kinds);
	}

	@Test
	void uriWithoutSchemeIsRefused() {
		// With no colon there is no scheme, and this pins NullPointerException as the result.
		assertThrows(NullPointerException.class, () -> DatasourceProxyFactory.createProxies(new Context(""), Set.of("nocolon")));
	}

	@Test
	void localCheckKeepsSubjectsTheKernelHolds() throws Exception {
		Context c = new Context("", "creator", "");
		matrix.db.BusinessObject bo = new matrix.db.BusinessObject("Part", "acc" + System.nanoTime(), "A", "vplm");
		bo.create(c, "Part");
		Set<String> ok = new MQLProxy(c, Set.of("pid:" + bo.getObjectId(), "pid:MISSING")).checkAccess("", "creator");
		assertEquals(Set.of("pid:" + bo.getObjectId()), ok);
	}
}
