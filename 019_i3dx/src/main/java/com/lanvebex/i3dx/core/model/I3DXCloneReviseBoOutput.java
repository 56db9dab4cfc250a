/*
 * Records the source and target of one business object made by a clone or revise, and reports it
 * as Kind.BUSINESS_OBJECT. The first constructor fills the physical ids, owner pid, options and
 * input, and creates no business objects. The second fills the ids and both business objects, and
 * leaves owner, options and input null. Either way the business objects can be set or replaced
 * later through setSourceAndTargetObject and updateTargetObject.
 */
package com.lanvebex.i3dx.core.model;

import matrix.db.BusinessObject;

/**
 *
 * keep track of input and output of a business object created from clone or revise operation
 *
 */
public class I3DXCloneReviseBoOutput implements I3DXCloneReviseOutput {
	private String sourcePid;
	private String targetPid;
	private String ownerPid;
    private BusinessObject sourceObject;
    private BusinessObject targetObject;
    private I3DXCloneReviseBoInput inputObject;
    private I3DXCloneReviseInputOptions options;

	/**
	 *
	 * to manaage proxy creation
	 *
	 * @param ownerPid
	 * @param options
	 */
    public I3DXCloneReviseBoOutput(String sourcePid, String targetPid, String ownerPid,
            I3DXCloneReviseInputOptions options, I3DXCloneReviseBoInput input) {
		// Source and target objects stay null on this path until setSourceAndTargetObject is
		// called.
		this.sourcePid = sourcePid;
		this.targetPid = targetPid;
		this.ownerPid = ownerPid;
		this.options = options;
        this.inputObject = input;
    }

	/**
	 * for regular business obejct
	 *
	 * @param sourcePid
	 * @param targetPid
	 * @param sourceBO
	 * @param targetBO
	 */
    public I3DXCloneReviseBoOutput(String sourcePid, String targetPid, BusinessObject sourceBO,
            BusinessObject targetBO) {
        // ownerPid, options and inputObject are never assigned here, so their getters return null
        // for objects built this way.
        this.sourcePid = sourcePid;
        this.targetPid = targetPid;
        sourceObject = sourceBO;
        targetObject = targetBO;
    }

    public void setSourceAndTargetObject(BusinessObject sourceBO, BusinessObject targetBO) {
        sourceObject = sourceBO;
        targetObject = targetBO;
    }


    /**
     * Replaces only the target; the source object set earlier is kept.
     */
    public void updateTargetObject(BusinessObject targetBO) {
        targetObject = targetBO;
    }

    /* (non-Javadoc)
     * @see com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput#getSourceObject()
     */
    @Override
    public BusinessObject getSourceObject() {
        return sourceObject;
    }

    /* (non-Javadoc)
     * @see com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput#getTargetObject()
     */
    @Override
    public BusinessObject getTargetObject() {
        return targetObject;
    }

    /* (non-Javadoc)
     * @see com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput#getSourcePid()
     */
    @Override
    public String getSourcePid() {
        return sourcePid;
    }

    /* (non-Javadoc)
     * @see com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput#getTargetPid()
     */
    @Override
    public String getTargetPid() {
        return targetPid;
    }

    public String getOwnerPid() {
        return ownerPid;
    }

    @Override
    public Kind getKind() {
        return Kind.BUSINESS_OBJECT;
    }

    public I3DXCloneReviseInputOptions getOptions() {
		return options;
	}

    public I3DXCloneReviseBoInput getInputObject() {
        return inputObject;
    }

	@Override
	public String toString() {
		// Options and the input object are left out of the text; the business objects print
		// through their own toString.
		return "I3DXCloneReviseBoOutput{" +
				"sourcePid='" + sourcePid + '\'' +
				", targetPid='" + targetPid + '\'' +
				", ownerPid='" + ownerPid + '\'' +
                ", sourceObject=" + sourceObject +
                ", targetObject=" + targetObject +
				'}';
	}
}
