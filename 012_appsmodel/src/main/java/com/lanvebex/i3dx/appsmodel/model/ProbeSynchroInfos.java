/*
 * Models a single-attribute business object whose data value is re-applied through setData
 * whenever it is built or hydrated from another object.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

public class ProbeSynchroInfos extends BusinessObject {
	public static final String	BO_TYPE			= "ProbeSynchroInfos";

	public static final String	ATTR_DATA		= "SynchroInfos Data";

	public ProbeSynchroInfos() {
		// Every new instance gets the same type, name and revision.
		super(BO_TYPE, "SyncInfos", "-");
		// Initialize attributes
		setAttribute(ATTR_DATA);
	}

	public ProbeSynchroInfos(final IBusinessObject object) {
		super(object);
		setData(getAttribute(ATTR_DATA));
		// This runs after setData, so the reset also covers that write.
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IBusinessObject object) {
		super.hydrate(object);
		setData(getAttribute(ATTR_DATA));
		resetUpdatedAttributes();
	}

	@Override
	public final void setAttribute(String attribute, String value) {
		super.setAttribute(attribute, value);
		// A null attribute name throws NullPointerException at this switch, after the superclass
		// call has run.
		switch (attribute) {
		case ATTR_DATA:
			// The data attribute is declared by its name; the value is not a name.
			setAttribute(attribute);
			break;
		default:
			break;
		}
	}

	public void setData(String data) {
		setAttribute(ATTR_DATA, data);
	}

	public String getData() {
		return getAttribute(ATTR_DATA);
	}
	
}
