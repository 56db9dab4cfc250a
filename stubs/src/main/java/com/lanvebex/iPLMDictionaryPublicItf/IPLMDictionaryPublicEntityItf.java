/*
 * Stand-in for the PLM dictionary (iPLMDictionaryPublicItf): the kernel stand-in keeps no dictionary, so each
 * name is an out-of-the-box entity of its own, with no parent, properties, deployment extensions or
 * policy/vault rules (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicEntityItf {
    String getName();
    default IPLMDictionaryPublicEntityItf getParent(Context context) { return null; }
    default String getPropertyValue(Context context, String property) { return null; }
    default boolean isIPLMDictionaryClass() { return this instanceof IPLMDictionaryPublicClassItf; }
    default boolean isIPLMDictionaryInterface() { return this instanceof IPLMDictionaryPublicInterfaceItf; }
    default boolean isIPLMDictionaryRelationClass() { return this instanceof IPLMDictionaryPublicRelationClassItf; }
    /** Kind of itself and of its parents. */
    default boolean isKindOf(Context context, String type) {
        for (IPLMDictionaryPublicEntityItf e = this; e != null; e = e.getParent(context)) {
            if (e.getName().equals(type)) {
                return true;
            }
        }
        return false;
    }
    default boolean isOOTB(Context context) { return true; }
    default IPLMDictionaryPublicAttributeItf getAttribute(Context context, String name) { return () -> name; }
}
