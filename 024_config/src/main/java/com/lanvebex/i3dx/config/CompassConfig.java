/*
 * Answers per-application questions for the Compass: which add-ins an application needs, which
 * special open command it uses, whether it is tenant agnostic, and which roles stay hidden. All
 * methods are static and read fixed arrays or a map built once at class load by Util.toMap, so
 * they share no mutable state and need no call order.
 */
package com.lanvebex.i3dx.config;

import com.lanvebex.i3dx.config.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Compass configuration for specific application
 *
 */
public class CompassConfig {

  private static final String[] SLW_ADDIN = {"SOLIDWORKSV1", "SOLIDWORKS"};

  private static final String[] ALL_ADDIN = {"CATIAV5", "SOLIDWORKSV1", "SOLIDWORKS"};
  /**
   * Special Open Command for specific applications
   */
  private static final Map<String, String> OPEN_COMMAND_APP =
      Util.toMap(new String[] {"X3DPRIN_AP", "CATPSEHeader", "X3DPSLY_AP", "OPPartSupplySearchCmd"});

  private static final String[] ROLES_NOT_VISIBLE = {"PRS", "PRB", "PRA", "MPU", "UAU", "UPS"};

  private static final String[] COMPASS_PREFERENCES =
      {"active_roles", "notification", "compass_section_state", "favorite_apps", "pm-preferences"};

  private static final String[] TENANT_AGNOSTIC_APPS = {"X3DPLAW_AP"};

  /**
   * Tells whether Compass preferences must be called for the given application.
   * 
   * @return always true, whatever the application
   */
  public static boolean isCallCompassPreferences(String app) {
    // The app argument is ignored, so every input, null included, gives true.
    return true;
  }

  public static boolean isTenantAgnostic(String app) {
    // Builds a fresh set on each call; with one entry, only "X3DPLAW_AP" gives true, and null
    // gives false.
    return new HashSet<>(Arrays.asList(TENANT_AGNOSTIC_APPS)).contains(app);
  }

  /**
   * Add-ins required by the given application.
   * 
   * @return add-in list
   */
  public static List<String> getAddin(final String app) {
    // Switching on a null app throws NullPointerException. The two SolidWorks-family apps get two
    // add-ins and the six listed apps get all three, both as fixed-size lists backed by the
    // constant arrays. Any other code gets a new empty, growable list.
    switch (app) {
      case "ENOWSES_AP":
      case "ENOUXEH_AP":
        return Arrays.asList(SLW_ADDIN);
      case "ENOFOL3_AP":
      case "ENORIPE_AP":
      case "ENOSC2D_AP":
      case "ENOTASK_AP":
      case "X3DSEAR_AP":
      case "X3DDRIV_AP":
        return Arrays.asList(ALL_ADDIN);
      default:
        return new ArrayList<>();
    }
  }

  private static boolean isOpenCommand(final String app) {
    return OPEN_COMMAND_APP.containsKey(app);
  }

  /**
   * Null means the app has no special open command, so callers must check for it.
   */
  public static String getOpenCommand(final String app) {
    if (isOpenCommand(app)) {
      return OPEN_COMMAND_APP.get(app);
    }
    return null;
  }

  public static List<String> getNonVisibleRoles() {
    // Copies into a new ArrayList, so callers can add or remove roles without changing
    // ROLES_NOT_VISIBLE.
    return new ArrayList<>(Arrays.asList(ROLES_NOT_VISIBLE));
  }


}
