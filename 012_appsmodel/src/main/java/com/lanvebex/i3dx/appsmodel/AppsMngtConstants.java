/*
 * Holds the shared string values of the apps-management model: the vault, policy, revision, store
 * and format for stored objects, message catalog names, preference keys, service domain names,
 * icon file names, license codes and role names, plus an enum of service identifiers. Being static
 * final String literals, these are compile-time constants that Java copies into each class that
 * reads them, so changing a value means recompiling every class that uses it, not only this one.
 */
package com.lanvebex.i3dx.appsmodel;

/**
 * Declared final so no subclass can add to it; every member is static and is read through the
 * class name.
 */
public final class AppsMngtConstants {
    
  public static final String VAULT   =  "eService Production";
  public static final String POLICY  =  "MyApps_Policy";
  public static final String REVISION   =  "-";
  public static final String STORE   =  "STORE";
  public static final String FORMAT  =  "generic";
  
  
  public static final String ON_PREMISE_ENV    = "OnPremise";
  public final static String NLSCatalog         = "i3DXAppsMngt";
  public final static String NLSCatalogMail     = "i3DXAppsMngtMail";  
  public final static String NLSCatalogMailTemplate = "i3DXAppsMngtMailTemplate";
  public final static String NLSCatalogProducts = "AppsMngt_Data_Install";  
 
  
  public static final String AFFINITY_FAVORITE_APPS  = "favorite_apps";
  public static final String AFFINITY_COMPASS_SECTION_STATE = "compass_section_state";
  public static final String AFFINITY_SHOW_HELP      = "show_help";
  public static final String AFFINITY_ACTIVE_ROLES   = "active_roles";
  public static final String AFFINITY_DEFAULT_ROLE   = "default_role";
  public static final String AFFINITY_PREFERRED_INSTALL = "preferred_Install";
  public static final String AFFINITY_ONLINEINSTANCE    = "onlineinstance_";
  public static final String AFFINITY_NOTIFICATION       ="notification" ;  
  
  public final static String SERVICE_DOMAIN_COLLABORATIVESTORAGE = "space";
  public final static String SERVICE_DOMAIN_SWYM = "3dswym";
  public final static String SERVICE_DOMAIN_TAGGER = "6wtag";
  public final static String SERVICE_DOMAIN_DRIVE = "drive";  
  public static final String DEFAULT_IMAGE          = "iconDefault.png";
  public final static String ROLE_NO_CAP			= "INFNCAP_TP";
  public final static String ROLE_FORCE_CAP			= "INFFCAP_TP";

  public final static String ROLE_ICON_GRANTED 			= "ROLE_64_granted.png";
  public final static String ROLE_ICON_NOTGRANTED 		        = "ROLE_64_notgranted.png";
  public static final String ICON_DEFAULT_APP             		= "3DExpPlatform_Default.svg";
  public final static String ICON_DS_APP_SUFFIX                         = "_AppIcon.svg";
  
  public final static String PLATFORM_MGMT 		        = "#app:X3DOPMR_AP";
  public final static String ENOVIA_CLOUD               = "ENOVIA_CLOUD";
  public final static String SELFEXP_ENVS_EMPTY         = "SELFEXP_ENVS_EMPTY";
  
  public final static String LICENSE_IFW                = "IFW";
  public final static String LICENSE_MPU                = "MPU";  
  public final static String LICENSE_ITEROP             = "BPO";
  public final static String LICENSE_ITEROP_2           = "BPZ";
  public final static String ITEROP_SERVICE             = "businessprocess";
  public final static String LICENSE_WXX                = "WXX";
  public final static String LICENSE_WXO                = "WXO";
  public final static String LICENSE_WIC                = "WIC";
  public static final String LICENSE_WMC                = "WMC";
  public final static String LICENSE_WXC                = "WXC";
  public static final String LICENSE_CSV                = "CSV"; 
  public final static String ROLE_OPERATOR              = "Operator";
  public final static String ROLE_OPERATOR_NAME         = "Platform Manager";  
  public final static String PUBLIC_CLOUD               = "publicCloud";  
  public final static String MYAPPS_SECRET_KEY	        = "MYAPPS_SECRET_KEY_PLACEHOLDER";
  public static final String PENDING                    = "pending";
  
  /**
   * Three status codes held as the strings "1", "2" and "3" rather than numbers, so comparisons
   * must use String.equals and not numeric tests.
   */
  public static final String SYNCHRONISABLE             = "1";
  public static final String BLOCKING                   = "2";
  public static final String NOT_SYNCHRONISABLE         = "3";
  
  /**
   * Enum name() returns each constant exactly as declared, so lookups by name are case-sensitive;
   * XEngineeringApps is the only mixed-case entry and must be spelled that way when matched with
   * valueOf.
   */
  public enum ServiceName {
    SPACE,
    SWYM,
    IFWE,
    RTC,
    TAGGER,
    DRIVE,
    EBOM,
    PASSPORT,
    GLOBE,
    MARKETPLACE,
    GEOSERVICE,
    SPACONTENTOPTIMIZER,
    COMMENT,
    MYSOLIDWORKS,
    MYSOLIDWORKSAPI,
    XEngineeringApps
  }




}
