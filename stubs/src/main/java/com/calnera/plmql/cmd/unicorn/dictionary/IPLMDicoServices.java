/*
 * Stand-in for the kernel's dictionary naming services com.calnera.plmql.cmd.unicorn.dictionary.IPLMDicoServices
 * (see README: stubs/).
 */
package com.calnera.plmql.cmd.unicorn.dictionary;

public final class IPLMDicoServices {

    private IPLMDicoServices() {
    }

    /** The core type name of a dictionary name: the part after its package ("Pkg/Type" gives "Type"). */
    public static String extractPLMCoreTypeName(String name) {
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }
}
