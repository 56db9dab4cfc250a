/*
 * Stand-in for the knowledgeware host's type class com.lanvebex.knowledge_impls.KweTypeBase: a named type
 * with a father type, an extension type when it extends another (see README: stubs/).
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

public class KweTypeBase implements IKweTypeExtension {

    private final String name;
    private final IKweType father;
    private final boolean extension;

    public KweTypeBase(String name, IKweType father, boolean extension) {
        this.name = name;
        this.father = father;
        this.extension = extension;
    }

    public boolean isExtension() {
        return extension;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNLSName(Context context) {
        return name;
    }

    @Override
    public IKweType getFatherType() {
        return father;
    }

    @Override
    public boolean isaKindOf(String typeName) {
        return name.equals(typeName) || (father != null && father.isaKindOf(typeName));
    }

    @Override
    public boolean isaKindOf(IKweType type) {
        return type != null && isaKindOf(type.getName());
    }

    /** A value of this type read from text; a List type gives an empty list. */
    @Override
    public IKweValue createNonNullValue(Context context, String value) {
        return KweInterfacesServices.value(this, isaKindOf("List") ? new KweInterfacesServices.ListInstance()
                : value == null ? "" : value);
    }

    /** Extension types have no properties of their own in this host. */
    @Override
    public IKweValue findPropertyByName(Context context, String name) {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
