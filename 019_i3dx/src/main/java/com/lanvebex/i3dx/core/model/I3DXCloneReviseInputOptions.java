/*
 * A mutable set of seven keep flags for one clone or revise input. Each flag starts false except
 * keepUpdateStamp, which starts true. The copy constructor reads every flag from another instance,
 * so the copy can be changed on its own. Apart from that copy, each flag is changed only by its
 * own setter.
 */
package com.lanvebex.i3dx.core.model;

/**
 * I3DXCloneReviseInputOptions is a objects to store options for the clone and revise plugin 
 *
 */
public class I3DXCloneReviseInputOptions {

	private boolean keepOwner = false;
	private boolean keepProject = false;
	private boolean keepOrganization = false;
	private boolean keepLogicalId = false;
	private boolean keepReserved = false;
	private boolean keepMaturity = false;
	/**
	 * The only flag that starts true; a new instance keeps the update stamp unless
	 * setKeepUpdateStamp(false) is called.
	 */
	private boolean keepUpdateStamp = true;

	public I3DXCloneReviseInputOptions() {

	}

	/**
	 * A null copy throws NullPointerException; each of the seven flags is read through its getter.
	 */
	public I3DXCloneReviseInputOptions(I3DXCloneReviseInputOptions copy) {
		keepOwner = copy.isKeepOwner();
		keepProject = copy.isKeepProject();
		keepOrganization = copy.isKeepOrganization();
		keepLogicalId = copy.isKeepLogicalId();
		keepReserved = copy.isKeepReserved();
		keepMaturity = copy.isKeepMaturity();
		keepUpdateStamp = copy.isKeepUpdateStamp();
	}

	public void setKeepOwner(boolean keepOwner) {
		this.keepOwner = keepOwner;
	}

	public void setKeepOrganization(boolean keepOrganization) {
		this.keepOrganization = keepOrganization;
	}

	public void setKeepProject(boolean keepProject) {
		this.keepProject = keepProject;
	}

	public void setKeepLogicalId(boolean keepLogicalId) {
		this.keepLogicalId = keepLogicalId;
	}

	public void setKeepReserved(boolean keepReserved) {
		this.keepReserved = keepReserved;
	}

	public void setKeepUpdateStamp(boolean keepUpdateStamp) {
		this.keepUpdateStamp = keepUpdateStamp;
	}

	public void setKeepMaturity(boolean keepMaturity) {
		this.keepMaturity = keepMaturity;
	}

	public boolean isKeepOrganization() {
		return keepOrganization;
	}

	public boolean isKeepOwner() {
		return keepOwner;
	}

	public boolean isKeepProject() {
		return keepProject;
	}

	public boolean isKeepLogicalId() {
		return keepLogicalId;
	}

	public boolean isKeepReserved() {
		return keepReserved;
	}

	public boolean isKeepUpdateStamp() {
		return keepUpdateStamp;
	}

	public boolean isKeepMaturity() {
		return keepMaturity;
	}

	@Override
	public String toString() {
		// Lists all seven flags in field order.
		return "I3DXCloneReviseInputOptions{" +
				"keepOwner=" + keepOwner +
				", keepProject=" + keepProject +
				", keepOrganization=" + keepOrganization +
				", keepLogicalId=" + keepLogicalId +
				", keepReserved=" + keepReserved +
				", keepMaturity=" + keepMaturity +
				", keepUpdateStamp=" + keepUpdateStamp + '}';
	}
}
