/*
 * Stand-in for the PLM dictionary (iPLMDictionaryPublicItf): the kernel stand-in keeps no dictionary, so each
 * name is an out-of-the-box entity of its own, with no parent, properties, deployment extensions or
 * policy/vault rules (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

public interface IPLMDictionaryPublicItf {
    IPLMDictionaryPublicClassItf getClass(Context context, String name) throws matrix.util.MatrixException;
    IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) throws matrix.util.MatrixException;
    IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) throws matrix.util.MatrixException;
    boolean isKindOfType(Context context, String type, String parent) throws matrix.util.MatrixException;
    boolean isKindOfRelationClass(Context context, String type, String parent);
    /** The vault of new objects: the context's own. */
    String retrieveVaults(Context context, IPLMDictionaryPublicClassItf type, String company, String organization, String role);
    /** No policy rule: null keeps the caller's. */
    String computeNewPolicyToUse2(Context context, IPLMDictionaryPublicEntityItf type, String policy);
    List<IPLMDictionaryPublicEntityItf> computeExtensionsToApply(Context context, String company, String organization,
            String role, String policy, IPLMDictionaryPublicEntityItf type);
}
