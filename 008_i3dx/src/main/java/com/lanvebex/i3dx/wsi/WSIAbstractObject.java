package com.lanvebex.i3dx.wsi;

import java.util.Optional;

import matrix.db.ErrorObject;

@SuppressWarnings("javadoc")
public abstract class WSIAbstractObject {
	private String _physicalid;
	private String _logicalid;
	private String _majorid;
	private String _type;
	private String _cestamp;
	private String _contentid;
	private String _repoid;
	private String _iterationid;
	private boolean _isEditable;

	// Methods

	/**
	 * @param physicalid
	 * @param logicalid
	 * @param majorid
	 * @param type
	 * @param cestamp
	 * @param contentid
	 * @param repoid
	 * @param iterationid
	 * @param isEditable
	 */
	protected WSIAbstractObject(String physicalid, String logicalid, String majorid, String type, String cestamp,
			String contentid, String repoid, String iterationid, boolean isEditable) {
		super();
		_physicalid = physicalid;
		_logicalid = logicalid;
		_majorid = majorid;
		_type = type;
		_cestamp = cestamp;
		_contentid = contentid;
		_repoid = repoid;
		_iterationid = iterationid;
		_isEditable = isEditable;
	}

	/**
	 * Ids, repository, iteration and editability come from the reference; the rest from selected
	 * data.
	 */
	protected WSIAbstractObject(WSIObjectReference reference, String logicalId, String majorId, String type,
			String cestamp) {
		super();
		_physicalid = reference.getPhysicalId();
		_logicalid = logicalId;
		_majorid = majorId;
		_type = type;
		_cestamp = cestamp;
		_contentid = reference.getContentId();
		_repoid = reference.getRepoId();
		_iterationid = reference.getIterationId();
		_isEditable = reference.isEditable();
	}

	/**
	 * @return the physicalId
	 */
	public String getPhysicalId() {
		return _physicalid;
	}

	/**
	 * @return the logicalId
	 */
	@Deprecated
	public String getLogicalId() {
		return _logicalid;
	}

	/**
	 * @return the majorId
	 */
	@Deprecated
	public String getMajorId() {
		return _majorid;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * @return the cestamp
	 */
	public String getCestamp() {
		return _cestamp;
	}

	/**
	 * @return the contentId
	 */
	public String getContentId() {
		return _contentid;
	}

	/**
	 * @return the repoId
	 */
	public String getRepoId() {
		return _repoid;
	}

	/**
	 * @return the iterationId
	 */
	public String getIterationId() {
		return _iterationid;
	}

	/**
	 * Editable objects always report the staging reference instead of their iteration id.
	 */
	public String getIterationRef() {
		if (_isEditable) {
			return "SYSTAG:STAGING";
		}
		return _iterationid;
	}

	/**
	 * Empty when no kernel object is attached.
	 */
	public abstract Optional<? extends ErrorObject<?>> getKernelObject();

	/**
	 * @return the isEditable
	 */
	public boolean isEditable() {
		return _isEditable;
	}

	void setCestamp(String cestamp) {
		_cestamp = cestamp;
	}

}
