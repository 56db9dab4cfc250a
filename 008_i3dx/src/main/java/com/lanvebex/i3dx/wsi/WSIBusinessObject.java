/*
 * Business-object form of WSIAbstractObject that can carry the kernel BusinessObjectWithSelect it
 * was read from, returned by getKernelObject as an Optional.
 */
package com.lanvebex.i3dx.wsi;

import java.util.Optional;

import matrix.db.BusinessObjectWithSelect;

@SuppressWarnings("javadoc")
public class WSIBusinessObject extends WSIAbstractObject {

	private BusinessObjectWithSelect _bws = null;

	// methods

	protected WSIBusinessObject(String physicalid, String logicalid, String majorid, String type, String cestamp,
			String contentid, String repoid, String iterationid, boolean isEditable) {
		super(physicalid, logicalid, majorid, type, cestamp, contentid, repoid, iterationid, isEditable);
	}

	/**
	 * @param bws
	 * @param objectReference
	 */
	protected WSIBusinessObject(BusinessObjectWithSelect bws, WSIObjectReference objectReference) {
		// Reads the select values by name, so the query must have requested logicalid, majorid,
		// type and cestamp, which WSIBusinessObjectQuery ensures.
		super(objectReference, bws.getSelectData("logicalid"), bws.getSelectData("majorid"), bws.getSelectData("type"),
				bws.getSelectData("cestamp"));
		_bws = bws;
	}

	/**
	 * @return the bws
	 */
	@Override
	public Optional<BusinessObjectWithSelect> getKernelObject() {
		return Optional.ofNullable(_bws);
	}

	void setKernelObject(BusinessObjectWithSelect kernelObject) {
		_bws = kernelObject;
	}

	public WSIBusinessObject(WSIObjectReference objectRef) {
		// Fills only the fields taken from the reference. getKernelObject stays empty until
		// setKernelObject is called.
		super(objectRef, null, null, null, null);
		_bws = null;
	}

}
