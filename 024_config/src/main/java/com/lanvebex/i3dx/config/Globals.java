/*
 * Collects constants shared across the program: a service-name enum, a JNDI lookup name,
 * message-catalog names, license and role codes, synchronisation status codes and derivative
 * application codes. Nothing here runs. The String and int fields are compile-time constants, so
 * classes that use them inline the values and must be recompiled when one changes.
 */
package com.lanvebex.i3dx.config;

/**
 * Global constants.
 *
 */
public final class Globals {

  /**
   * Service names
   */
  public enum ServiceName {
    SPACE, SWYM, IFWE, RTC, TAGGER, DRIVE, EBOM, PASSPORT, GLOBE, MARKETPLACE, GEOSERVICE, SPACONTENTOPTIMIZER, COMMENT, MYSOLIDWORKS, MYSOLIDWORKSAPI, XEngineeringApps
  }

  // 1 - jndi connection
  public static final String SMS_FOR_CLOSA = "java:comp/env/SMSClosaConnectionFactory";

  /**
   * On premise environment name.
   */
  public static final String ON_PREMISE_ENV = "OnPremise";

  // 2.1 - nls catalog
  public static final String NLSCatalog = "i3DXAppsMngt";

  // 2.2 - nls catalog mail
  public static final String NLSCatalogMail = "i3DXAppsMngtMail";

  // 6 - license
  public static final String LICENSE_IFW = "IFW";
  public static final String LICENSE_UAU = "UAU";
  public static final String LICENSE_MPU = "MPU";

  // 7 - role
  public static final String ROLE_OPERATOR = "Operator";
  public static final String ROLE_OPERATOR_NAME = "Platform Manager";

  // 13 - V2 encryption
  public static final String MYAPPS_SECRET_KEY_V2 = "<MYAPPS_SECRET_KEY_V2>";

  public static final String PENDING = "pending";
  /**
   * Synchronisation states are the string codes "1" to "3" plus PENDING; compare them with equals,
   * not ==.
   */
  public static final String SYNCHRONISABLE = "1";
  public static final String BLOCKING = "2";
  public static final String NOT_SYNCHRONISABLE = "3";
	
  public static final String DERIVATIVE_PLATFORM = "X3DPLTF_AP";

  public static final int DATABASE_TO_MANY_RESULT_COUNT_ALERT = 500;

  /**
   * DERIVATIVE_STOP and DERIVATIVE_SYSTEM hold the same strings as
   * PackagingExtension.ROLE_INF_STOP and ROLE_INF_SYS.
   */
  public static final String DERIVATIVE_INDUSTRY = "INFPACK_TP";
  public static final String DERIVATIVE_STOP = "INFSTOP_TP";
  public static final String DERIVATIVE_SYSTEM = "INFSYS_TP";
}
