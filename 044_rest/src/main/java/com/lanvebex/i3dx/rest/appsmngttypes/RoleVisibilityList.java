/*
 * Root element RoleVisibilityList, wrapping a VisibilityList and then a RoleList, bound by field
 * with the jakarta.xml.bind annotations.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "visibilitylist", "rolelist" })
@XmlRootElement(name = "RoleVisibilityList")
public class RoleVisibilityList {
	@XmlElement(required = true)
	protected VisibilityList visibilitylist;
	@XmlElement(required = true)
	protected RoleList rolelist;

	// Both getters return the stored object as it is, which is null if it was never set or read;
	// nothing is created on demand, unlike the list-backed types.
	public VisibilityList getVisibilitylist() {
		return visibilitylist;
	}

	public void setVisibilitylist(VisibilityList value) {
		this.visibilitylist = value;
	}

	public RoleList getRolelist() {
		return rolelist;
	}
	
	public void setRolelist(RoleList value) {
		this.rolelist = value;
	}

}
