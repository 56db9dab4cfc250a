/*
 * Holds fixed application-code lists, the inline (0) and framed (1) isolation-level numbers and a
 * user-count threshold, all handed out through static getters that compute nothing.
 */
package com.lanvebex.i3dx.config;

/**
 * Applications hard-coded configuration
 *
 */
public abstract class ApplicationsConfig {

  private static final Integer ISOLATION_LEVEL_INLINE = 0;

  private static final Integer ISOLATION_LEVEL_FRAMED = 1;

  private static final String[] INLINE_APPS = {"X3DSEAR_AP", "X3PSEAR_AP"};

  private static final String[] TENANT_DEP_APPS = {"SWXXDWI_AP", "CAT3DSH_AP", "X3DXPLO_AP"};

  private static final String[] TRANSITION_APPS = {"CAT3DCP_AP", "CAT3ANN_AP", "CAT3ANI_AP", "ENO3DRE_AP",
      "CATC3D_AP", "CATA3E_AP", "CATA3I_AP", "ENOR3D_AP", "X3DPLAW_AP"};

  public static final int GET_USER_THRESHOLD = 50000;

  /**
   * Returns the same array object on every call, not a copy; the other array getters below behave
   * the same way.
   */
  public static String[] getTransitionApps() {
    return TRANSITION_APPS;
  }

  public static Integer getIsolationLevelInline() {
    return ISOLATION_LEVEL_INLINE;
  }

  public static Integer getIsolationLevelFramed() {
    return ISOLATION_LEVEL_FRAMED;
  }

  public static String[] getInlineApps() {
    return INLINE_APPS;
  }

  public static String[] getTenantDepApps() {
    return TENANT_DEP_APPS;
  }


}
