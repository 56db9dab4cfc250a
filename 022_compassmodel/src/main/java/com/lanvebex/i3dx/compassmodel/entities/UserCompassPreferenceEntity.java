/*
 * Typed view over a BusinessObject of type PREFERENCES that keeps a user name and a payload string
 * as the attributes USER_NAME and PAYLOAD.
 */
package com.lanvebex.i3dx.compassmodel.entities;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

public class UserCompassPreferenceEntity extends BusinessObject {

	public static final String ATTR_USER_NAME = "USER_NAME";
	public static final String BO_TYPE = "PREFERENCES";
	public static final String ATTR_PAYLOAD = "PAYLOAD";

	public UserCompassPreferenceEntity(IBusinessObject bo) {
		super(bo);
	}

	/**
	 * Builds a new object of type PREFERENCES, passing the user string as the second constructor
	 * argument, and then also stores that user in USER_NAME.
	 */
	public UserCompassPreferenceEntity(String user) {
		super(BO_TYPE, user, "-");
		setUser(user);
		setAttribute(ATTR_PAYLOAD);
	}

	public void setUser(String user) {
		setAttribute(ATTR_USER_NAME, user);
	}

	public String getUser() {
		return getAttribute(ATTR_USER_NAME);
	}

	public void setPayload(String payload) {
		setAttribute(ATTR_PAYLOAD, payload);
	}

	public String getPayload() {
		return getAttribute(ATTR_PAYLOAD);
	}

}
