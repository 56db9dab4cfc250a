/*
 * Binds a platform name and its list of role entries through the fields for JAXB. The list has no
 * setter, so callers fill it by adding to what getRoles returns.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartupRoles", propOrder = { "platform", "roles" })
public class StartupRoles {

	@XmlElement(required = true)
	protected String platform;
	
	@XmlElement(required = true)
	protected List<StartupRolesEntry> roles;

	public String getPlatform() {
		return this.platform;
	}
	public void setPlatform(final String platform) {
		this.platform = platform;
	}
	public List<StartupRolesEntry> getRoles() {
		// Creates the list on first access, so this getter never returns null and callers can add
		// entries directly.
		if (this.roles == null) {
			this.roles = new ArrayList<StartupRolesEntry>();
		}
		return this.roles;
	}

}
