package com.lanvebex.i3dx.rest.appsmngttypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element RoleVisibilityList; visibilitylist is written before rolelist.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "visibilitylist", "rolelist" })
@XmlRootElement(name = "RoleVisibilityList")
public class RoleVisibilityList {
	@XmlElement(required = true)
	protected VisibilityList visibilitylist;
	@XmlElement(required = true)
	protected RoleList rolelist;

	// Neither child is created on demand, so both getters may return null.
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
