/*
 * Variant of the composee proxy for INIT openings whose attribute reads go through the base
 * class's getValueInternalBLInit.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;

import matrix.db.ComposeeParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used for INIT openings
 */
public class I3DXComposeeProxyInit extends I3DXComposeeProxy {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXComposeeProxyInit.class);
	@Override
	public IKweValue getValueInternal( final Object instance,final String attributeName) {
		LOGGER.info("getValueInternal, AttributeName : {} ", attributeName);
		try {
			return getValueInternalBLInit(instance,attributeName);
		} catch (KweValueException | MatrixException e) {
			LOGGER.catching(e);
			// Knowledge and matrix failures are logged and rethrown unchecked with the attribute
			// name, because this override declares no checked exceptions.
			throw new RuntimeException("I3DXComposeeProxyInit::getValueInternal fails for "+ attributeName,e);
		}
	}

	public I3DXComposeeProxyInit(final matrix.db.Context context, final ComposeeParameters cp, final String absoluteConcept) {
		super(context, cp, absoluteConcept);
	}

}
