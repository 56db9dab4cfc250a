package com.lanvebex.i3dx.core.util;

/**
 * Feature switches of the i3dx services. A feature is active when the setting named after it (system
 * property {@code i3dx.feature.NAME}, else environment variable {@code I3DX_FEATURE_NAME}) is "true";
 * every feature is off by default.
 */
public final class I3DXActiveFeatures {

	public enum Feature {
		TagDisableCheckAccess,
		FORBID_ATTRIBUTE_EXTERNALIN_MODIFICATION,
		IGNORE_ATTRIBUTE_PROTECTION,
		VAULT_CALCULATED_I3DXPROXY,
		INTERFACES_CALCULATED_I3DXPROXY,
		XMQL_DEVMODE
	}

	private I3DXActiveFeatures() {
	}

	/**
	 * A system property that is set, even to "false", hides the environment variable. Case is
	 * ignored, and null or any other text gives false.
	 */
	public static boolean get(Feature feature) {
		String value = System.getProperty("i3dx.feature." + feature.name());
		if (value == null) {
			value = System.getenv("I3DX_FEATURE_" + feature.name());
		}
		return Boolean.parseBoolean(value);
	}
}
