/*
 * Stand-in for the PLM core dictionary (iPLMDictionaryCoreItf): each name is a type of its own whose
 * attributes are its kernel attributes, named "Type.attribute"; the basic ones are the object fields
 * (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;

public interface IPLMDictionaryCoreEntityItf {
    String getName();
    default IPLMDictionaryCoreAttributeItf getAttribute(Context context, String name) {
        String owner = getName();
        return new IPLMDictionaryCoreAttributeItf() {
            public String getName() { return name; }
            public String getOwnerName() { return owner; }
        };
    }
}
