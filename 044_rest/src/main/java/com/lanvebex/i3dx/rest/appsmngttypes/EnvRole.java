/*
 * Binds an environment role entry made of five strings: an id, a role and its id, and a visibility
 * and its id. All five are marked required and bound by field in propOrder order; the accessors do
 * no checks, so any of them may be null.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvRole", propOrder = { "id", "role", "roleId", "visibility", "visibilityId" })
public class EnvRole {

	@XmlElement(required = true)
	protected String id;
	@XmlElement(required = true)
	protected String role;
	@XmlElement(required = true)
	protected String roleId;
	@XmlElement(required = true)
	protected String visibility;
	@XmlElement(required = true)
	protected String visibilityId;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String value) {
		this.role = value;
	}

	// roleId and visibilityId are stored apart from role and visibility, so setting one value of a
	// pair does not update the other.
	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String value) {
		this.roleId = value;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String value) {
		this.visibility = value;
	}

	public String getVisibilityId() {
		return visibilityId;
	}

	public void setVisibilityId(String value) {
		this.visibilityId = value;
	}

}
