/*
 * Stand-in for the PLM core dictionary (iPLMDictionaryCoreItf): each name is a type of its own whose
 * attributes are its kernel attributes, named "Type.attribute"; the basic ones are the object fields
 * (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryCoreItf;

public class IPLMDictionaryCoreFactory {
    public IPLMDictionaryCoreItf getDictionary() {
        return new IPLMDictionaryCoreItf() {
        };
    }
}
