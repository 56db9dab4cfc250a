/*
 * Builds a business object proxy for a new VPMReference and checks what the builder fills in from
 * the given attributes and the context, and that the integrity token follows the object's fields.
 * A second test implements I3DXPropertiesForUX twice, each with its own map, and checks that the
 * visibility setter and getter work only through getAllProperties of the object they are called
 * on.
 */
package com.lanvebex.i3dx.kwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.junit.jupiter.api.Test;

class I3DXProxyBuilderTest {

    private final Context ctx = new Context("localhost", "creator", "");

    @Test
    void aNewObjectProxyTakesItsPolicyRevisionAndIds() throws Exception {
        ctx.setRole("ctx::Company.Leader.Org");
        // the stand-in kernel knows a type once it holds an object of it
        new BusinessObject("VPMReference", "schema-" + java.util.UUID.randomUUID(), "A", "vplm").create(ctx, "VPLM_SMB");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("policy", "VPLM_SMB");
        // No name is given (null) and only the policy is in the map; the asserts expect revision
        // A, the type and a physical id to be filled in by the builder.
        I3DXBOProxy proxy = new I3DXProxyBuilder().buildBusinessObjectProxy(ctx, "VPMReference", null, attributes);

        assertEquals("VPLM_SMB", proxy.get().getPolicy());
        assertEquals("A", proxy.get().getRevision());
        assertEquals("VPMReference", proxy.get().getType());
        assertNotNull(proxy.get().getPhysicalId());
        // the integrity token covers the creation parameters: a changed name gives another token
        assertEquals(proxy.getIntegrityToken(), I3DXProxyUtil.computeIntegrityToken(proxy.get(), ctx));
        // Renaming after the build must change the recomputed token, so it no longer matches the
        // stored one.
        proxy.get().setName("other");
        assertNotEquals(proxy.getIntegrityToken(), I3DXProxyUtil.computeIntegrityToken(proxy.get(), ctx));
    }

    @Test
    void uxPropertiesStayWithTheObjectThatSetsThem() {
        Map<String, Map<String, Object>> first = new HashMap<>();
        Map<String, Map<String, Object>> second = new HashMap<>();
        // Each anonymous class returns its own map, so the interface methods can keep state only
        // in that map; true on a and false on b must not mix.
        I3DXPropertiesForUX a = new I3DXPropertiesForUX() {
            public Map<String, Map<String, Object>> getAllProperties() { return first; }
        };
        I3DXPropertiesForUX b = new I3DXPropertiesForUX() {
            public Map<String, Map<String, Object>> getAllProperties() { return second; }
        };
        a.setVisibilityProperty("Weight", true);
        b.setVisibilityProperty("Weight", false);
        assertTrue(a.getVisibilityProperty("Weight"));
        assertFalse(b.getVisibilityProperty("Weight"));
    }
}
