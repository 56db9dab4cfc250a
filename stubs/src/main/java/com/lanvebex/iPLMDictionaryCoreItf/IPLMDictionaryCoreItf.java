/*
 * Stand-in for the PLM core dictionary (iPLMDictionaryCoreItf): each name is a type of its own whose
 * attributes are its kernel attributes, named "Type.attribute"; the basic ones are the object fields
 * (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;

public interface IPLMDictionaryCoreItf {
    default IPLMDictionaryCoreEntityItf getClass(Context context, String name) { return name == null ? null : () -> name; }
    default IPLMDictionaryCoreEntityItf getRelationClass(Context context, String name) { return name == null ? null : () -> name; }
    default IPLMDictionaryCoreInterfaceItf getInterface(Context context, String name) throws matrix.util.MatrixException { return name == null ? null : () -> name; }
}
