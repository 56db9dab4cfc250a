/*
 * Variant of the business-object proxy for INIT openings whose attribute reads go through the base
 * class's getValueInternalBLInit.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;

import matrix.db.CreateParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Used for INIT openings
 */
public class I3DXBOProxyInit extends I3DXBOProxy {
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXBOProxyInit.class);

	@Override
	public IKweValue getValueInternal( final Object instance,final String attributeName) {
		LOGGER.info("getValueInternal, AttributeName : {} ", attributeName);
		try {
			return getValueInternalBLInit(instance,attributeName);
		} catch (KweValueException | MatrixException e) {
			LOGGER.catching(e);
			// Checked Knowledge and matrix failures are wrapped in an unchecked exception naming
			// the attribute, because this override declares no checked exceptions; the original is
			// logged first and kept as the cause.
			throw new RuntimeException("I3DXBOProxyInit::getValueInternal fails for "+ attributeName,e);
		}
	}

	public I3DXBOProxyInit(final matrix.db.Context context, final CreateParameters cp, final String absoluteConcept) {
		super(context, cp, absoluteConcept);
	}

}
