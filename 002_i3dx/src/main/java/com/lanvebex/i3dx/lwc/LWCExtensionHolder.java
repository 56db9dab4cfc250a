package com.lanvebex.i3dx.lwc;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryAttributeAdapter;

import matrix.util.MatrixException;

/**
 * Implemented by the wrapper that owns the data so each LWCExtension can delegate attribute reads
 * and writes to a single object and its cache.
 */
public interface LWCExtensionHolder
{
    /**
     * Extracted code from {@link LWCKweKernelObjectWrapper#getValueInternal(Object, String)}. Get value with
     * an {@link IPLMDictionaryAttributeAdapter}.
     *
     * @param attr The Dictionary attribute
     * @return Extracted value as {@link IKweValue}
     * @throws MatrixException
     * @throws KweValueException
     */
    IKweValue getValueLWCInternal(IPLMDictionaryAttributeAdapter attr) throws MatrixException, KweValueException;

    /**
     * Extracted code from {@link LWCKweKernelObjectWrapper#setValueInternal(Object, String, IKweValue)}. Set
     * value knowing the attribute dictionary.
     *
     * @param attr  The attribute dictionary
     * @param value The value to set as {@link IKweValue}
     * @return An error code.
     * @throws MatrixException
     * @throws KweValueException
     */
    int setValueLWCInternal(IPLMDictionaryAttributeAdapter attr, IKweValue value) throws MatrixException,
            KweValueException;


}
