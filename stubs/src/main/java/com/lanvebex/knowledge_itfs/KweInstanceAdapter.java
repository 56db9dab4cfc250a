/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import java.util.List;

import matrix.db.Context;

/** Base of the instances the host sees: the public calls go to the *Internal members. */
public abstract class KweInstanceAdapter {

    protected IKweType getTypeInternal() {
        IKweType[] types = listSupportedTypesInternal();
        return types == null || types.length == 0 ? null : types[0];
    }

    protected IKweType[] listSupportedTypesInternal() {
        return new IKweType[0];
    }

    protected boolean isSupportingTypeInternal(IKweType type) {
        for (IKweType t : listSupportedTypesInternal()) {
            if (t.isaKindOf(type)) {
                return true;
            }
        }
        return false;
    }

    protected String getIdInternal() {
        return null;
    }

    protected IKweValue getValueInternal(Object context, String name) {
        return null;
    }

    protected int setValueInternal(Object context, String name, IKweValue value) {
        return 1;
    }

    protected String getKweAttributeNameToLookForInKweDictionary(String name) {
        return name;
    }

    protected List<? extends IKweInstanceExtension> getExtensionsInternal() {
        return List.of();
    }

    public Object getRealObject() {
        return null;
    }

    public IKweType[] listSupportedTypes() {
        return listSupportedTypesInternal();
    }

    public boolean isSupportingType(IKweType type) {
        return isSupportingTypeInternal(type);
    }

    public IKweType getType() {
        return getTypeInternal();
    }

    public String getId() {
        return getIdInternal();
    }

    public IKweValue getValue(Context context, String name) {
        return getValueInternal(context, name);
    }

    public int setValue(Context context, String name, IKweValue value) {
        return setValueInternal(context, name, value);
    }
}
