/*
 * Names the CATIA V5 and SOLIDWORKS PowerBy custom apps with their roles, platform sources and
 * related drive and space apps. isPowerBy tells whether an app code is one of the two custom apps.
 */
package com.lanvebex.i3dx.config;

import java.util.Arrays;

/**
 * 3DEXPERIENCE PowerBy configuration
 *
 */
public class PowerByV5Config {

	public static final String CATIA_V5_CUSTOM_APP = "MAP-CATCDVEAP";

	public static final String CATIA_PLATFORM_SOURCE = "My3DExpCATIA";

	public static final String CATIA_V5_CUSTOM_APP_ROLE = "OW5_RP";

	public static final String CATIA_V5_DRIVE_APP = "CAT3DV5_AP";

	public static final String SOLIDWORKS_V5_CUSTOM_APP = "MAP-AAAPBYSWX";

	public static final String SOLIDWORKS_PLATFORM_SOURCE = "My3DExpSW";

	public static final String SOLIDWORKS_V5_CUSTOM_APP_ROLE = "WXX_RP";

	public static final String SOLIDWORKS_V5_DRIVE_APP = "SWXALAU_AP";

	public static final String SOLIDWORKS_V5_SPACE_APP = "ENOUSWT_AP";

	private static final String[] POWER_BY_APPS = { CATIA_V5_CUSTOM_APP, SOLIDWORKS_V5_CUSTOM_APP };

	public static boolean isPowerBy(String app) {
		// Only the two custom-app codes match; the drive and space app codes give false, and so
		// does null.
		return Arrays.asList(POWER_BY_APPS).contains(app);
	}

}
