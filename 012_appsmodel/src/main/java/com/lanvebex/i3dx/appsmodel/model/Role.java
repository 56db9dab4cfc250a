/*
 * Models a role definition as a business object whose name, display name, description, icons and
 * apps list are stored as string attributes. The name constructor declares every attribute empty
 * with revision "-", while the copy constructor and hydrate take attributes from an existing
 * object and then reset update tracking. getIconUrl builds a versioned icon address from a base
 * URL.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.security.NoSuchAlgorithmException;

import org.slf4j.LoggerFactory;

/**
 * 
 * This class describes the Role used in Apps Mngt.
 * 
 */
public class Role extends BusinessObject {
	public static final String BO_TYPE = "RoleDefinition";
	
	public static final String ATTR_NAME         = "Role Name";
	public static final String ATTR_DISPLAY_NAME = "Role Display Name";
	public static final String ATTR_DESCRIPTION  = "Role Description";
	public static final String ATTR_ICON         = "Role Icon";
	public static final String ATTR_ICON_DISABLED = "Role Icon Disabled";
	public static final String ATTR_APPS          = "Role Apps";
	
	public final String getRoleName() {
		return getAttribute(ATTR_NAME);
	}
		
	public final void setRoleName(final String name) {
		setAttribute(ATTR_NAME, name);
	}

	public final String getRoleDisplayName() {
		return getAttribute(ATTR_DISPLAY_NAME);
	}
		
	public final void setRoleDisplayName(final String name) {
		setAttribute(ATTR_DISPLAY_NAME, name);
	}

	public final String getRoleDescription() {
		return getAttribute(ATTR_DESCRIPTION);
	}
		
	public final void setRoleDescription(final String name) {
		setAttribute(ATTR_DESCRIPTION, name);
	}

	public final String getRoleIcon() {
		return getAttribute(ATTR_ICON);
	}

	public final String getIconUrl(final String baseUrl, final boolean global) {
		String iconUrl = "";
		String hash = "";
		try {
			// The version token is the hex MD5 of the modified date's string form, or of an empty
			// string when no modified date is set, so the address changes whenever the role is
			// modified.
			hash = Util.hexMD5(this.getModified() != null ? this.getModified().toString() : "");
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the hash stays empty and the address ends with an empty v
			// parameter.
			LoggerFactory.getLogger(Application.class).warn(e.getMessage());
		}

		// Built from the object name rather than the Role Name attribute; global is written as
		// true or false.
		iconUrl = baseUrl + "/api/v1/public/custom/role/icon/" + getName() + "?g=" + global + "&v=" + hash;

		return iconUrl;
	}

	public final void setRoleIcon(final String icon) {
		setAttribute(ATTR_ICON, icon);
	}

	public final String getRoleIconDisabled() {
		return getAttribute(ATTR_ICON_DISABLED);
	}

	public final void setRoleIconDisabled(final String icon) {
		setAttribute(ATTR_ICON_DISABLED, icon);
	}

	public final String getRoleApps() {
		return getAttribute(ATTR_APPS);
	}
		
	public final void setRoleApps(final String apps) {
		setAttribute(ATTR_APPS, apps);
	}

	public Role(final String roleName) {
		super(BO_TYPE, roleName, "-");
		setAttribute(ATTR_NAME);
		setAttribute(ATTR_DISPLAY_NAME);
		setAttribute(ATTR_DESCRIPTION);
		setAttribute(ATTR_ICON);
		setAttribute(ATTR_ICON_DISABLED);
		setAttribute(ATTR_APPS);
	}
	
	public Role(final IBusinessObject bo) {
		super(bo);
		// Runs after the copy so the values just loaded are not treated as pending updates.
		this.resetUpdatedAttributes();
	}
	
	@Override
	public void hydrate(final IBusinessObject bo) {
		super.hydrate(bo);
		this.resetUpdatedAttributes();
	}
}
