/*
 * Stand-in for the PLM dictionary (iPLMDictionaryPublicItf): the kernel stand-in keeps no dictionary, so each
 * name is an out-of-the-box entity of its own, with no parent, properties, deployment extensions or
 * policy/vault rules (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicInterfaceItf extends IPLMDictionaryPublicEntityItf {
    default boolean isDeploymentInterface(Context context) { return false; }
    default boolean isAutomaticDeploymentInterface(Context context) { return false; }
    default boolean isCustomerInterface(Context context) { return false; }
}
