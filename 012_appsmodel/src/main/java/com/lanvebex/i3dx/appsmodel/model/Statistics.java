/*
 * Stores one free-form Data attribute on a "Statistics" business object, declared at construction
 * under the given id.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;

public class Statistics extends BusinessObject {

	public static final String BO_TYPE = "Statistics";
	public final static String ATTR_DATA = "Data";


	public final String getData() {
		return getAttribute(ATTR_DATA);
	}

	public final void setData(String data) {
		this.setAttribute(ATTR_DATA, data);
	}

	public Statistics(String id) {
		super(BO_TYPE, id, "-");
		setAttribute(ATTR_DATA);
	}
}
