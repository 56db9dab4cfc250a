/*
 * Wraps the CreateParameters of a business object being created as a Knowledge proxy. It supplies
 * the base proxy with four things: the type found from the parameters' type name, the
 * create-parameter basic property map, the writable basics and the BO kind. applyLifecycle lets a
 * caller run code against a lifecycle view of the proxy. It does so only after the caller's
 * package passes the allow list and the integrity token still checks out, and it recomputes the
 * token afterwards.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import matrix.db.CreateParameters;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXBOProxy extends I3DXProxy<CreateParameters> {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxy.class);
	/**
	 * Basics that may be written; unlike the composee proxy, "name" is in this set.
	 */
	private static final Set<String> RW_BASICS=new HashSet<>(Arrays.asList("description", "owner", "project", "organization", "policy", "name"));

	// Packages whose lifecycle consumers may be applied
	private static final List<String> allowList = Arrays.asList(
			"com.lanvebex.i3dx.lwc.test",
			"com.lanvebex.enovia.versioning.core",
			"com.lanvebex.enovia.versioning.core.services",
			"com.lanvebex.platform.model.test");

	@Override
	protected IKweType getTypeInternal() {
		return KweInterfacesServices.getKweDictionary().findType(_context,_cp.getType());
	}

	public I3DXBOProxy(final matrix.db.Context context, final CreateParameters cp, final String absoluteConcept) {
		super(context, cp, absoluteConcept);
	}

	@Override
	protected I3DXProxyUtil.PropertyGetterAndSetterMap<CreateParameters> getBasicDefinitionMap() {
		return I3DXProxyUtil.CREATE_PARAM_BASICS;
	}

	@Override
	protected Set<String> getRWBasicSet() {
		return RW_BASICS;
	}

	@Override
	protected I3DXIKweValueConvertService.Kind getKind() {
		return I3DXIKweValueConvertService.Kind.BO;
	}

	public void applyLifecycle(final Consumer<I3DXLifecycleProxyImpl> body) throws MatrixException {

		// The check uses the package of the consumer's runtime class, so what counts is where the
		// body is defined, not who calls this method.
		var packageName = body.getClass().getPackage().getName();
		if(!allowList.contains(packageName)) {
			LOGGER.error( "applyLifecycle : Package {} not allowed", packageName );
			throw new MatrixException("applyLifecycle : Package not allowed");
		}
		if(!I3DXProxyUtil.checkToken(this, _context)) {
			LOGGER.error( "applyLifecycle : Integrity Token Invalid");
			throw new MatrixException("applyLifecycle : Integrity Token Invalid");
		}

		body.accept(new I3DXLifecycleProxyImpl(this));
		// The token is recomputed from the parameters and context after the body runs, so later
		// token checks match whatever the body changed through the lifecycle proxy.
		this._integrityToken=I3DXProxyUtil.computeIntegrityToken(_cp,_context);
	}

}
