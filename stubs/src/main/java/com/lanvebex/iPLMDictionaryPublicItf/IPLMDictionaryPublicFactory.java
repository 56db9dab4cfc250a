/*
 * Stand-in for the PLM dictionary (iPLMDictionaryPublicItf): the kernel stand-in keeps no dictionary, so each
 * name is an out-of-the-box entity of its own, with no parent, properties, deployment extensions or
 * policy/vault rules (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

public class IPLMDictionaryPublicFactory {

    public IPLMDictionaryPublicItf getDictionary() {
        return new IPLMDictionaryPublicItf() {
            public IPLMDictionaryPublicClassItf getClass(Context c, String n) { return n == null ? null : () -> n; }
            public IPLMDictionaryPublicInterfaceItf getInterface(Context c, String n) { return n == null ? null : () -> n; }
            public IPLMDictionaryPublicRelationClassItf getRelationClass(Context c, String n) { return n == null ? null : () -> n; }
            public boolean isKindOfType(Context c, String t, String p) { return getClass(c, t).isKindOf(c, p); }
            public boolean isKindOfRelationClass(Context c, String t, String p) { return getRelationClass(c, t).isKindOf(c, p); }
            public String retrieveVaults(Context c, IPLMDictionaryPublicClassItf t, String a, String b, String d) { return c.getVault(); }
            public String computeNewPolicyToUse2(Context c, IPLMDictionaryPublicEntityItf t, String p) { return p; }
            public List<IPLMDictionaryPublicEntityItf> computeExtensionsToApply(Context c, String a, String b, String d,
                    String p, IPLMDictionaryPublicEntityItf t) { return List.of(); }
        };
    }
}
