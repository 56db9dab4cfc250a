package com.lanvebex.i3dx.lwc;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;

import matrix.util.MatrixException;

/**
 * Methods required in order to implement composite pattern on LWCExtension/LWCKweKernelObjectWrapper
 *
 */
public interface LWCExtensionHolder {

  /** Methods to define in order to manage specificity of Extension on Object and Extension on Relationship
   * This methods are delegated by LWCExtension class that unify the treatment
   * @param attribute
   * @return
   * @throws MatrixException
   * @throws KweValueException
   */
  IKweValue getValueLWCInternal(IPLMDictionaryCoreAttributeItf attribute) throws MatrixException, KweValueException;
  /**
   * Returns 0 on success and a non-zero value on failure, matching the setValueInternal
   * convention.
   */
  int setValueLWCInternal(IPLMDictionaryCoreAttributeItf pafAttr, IKweValue value) throws MatrixException, KweValueException;
  

}
