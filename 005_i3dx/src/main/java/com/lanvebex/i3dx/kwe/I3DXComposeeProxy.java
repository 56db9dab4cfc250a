/*
 * Wraps ComposeeParameters as a Knowledge proxy, giving the base proxy the type found from the
 * parameters' type name, the composee basic property map, the writable basics and the BO kind. It
 * has no lifecycle entry point of its own.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import matrix.db.ComposeeParameters;

public class I3DXComposeeProxy extends I3DXProxy<ComposeeParameters> {
	/**
	 * Writable basics for composees; "name" is not in this set, unlike the business-object proxy's
	 * set.
	 */
	private static final Set<String> RW_BASICS=new HashSet<>(Arrays.asList("description", "owner", "project", "organization", "policy"));

	@Override
	protected IKweType getTypeInternal() {
		return KweInterfacesServices.getKweDictionary().findType(_context,_cp.getType());
	}

	public I3DXComposeeProxy(final matrix.db.Context context, final ComposeeParameters cp, final String absoluteConcept) {
		super(context, cp, absoluteConcept);
	}

	@Override
	protected I3DXProxyUtil.PropertyGetterAndSetterMap<ComposeeParameters> getBasicDefinitionMap() {
		return I3DXProxyUtil.COMPOSEE_PARAM_BASICS;
	}

	@Override
	protected Set<String> getRWBasicSet() {
		return RW_BASICS;
	}

	@Override
	protected I3DXIKweValueConvertService.Kind getKind() {
		return I3DXIKweValueConvertService.Kind.BO;
	}

}
