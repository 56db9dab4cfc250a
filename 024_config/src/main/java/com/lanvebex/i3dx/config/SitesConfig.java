package com.lanvebex.i3dx.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton, mapping each Space Service deployed instance to its location key
 * 
 */
public final class SitesConfig {

  /**
   * Several site keys share one location key. For example, "apt1" and "apt2" both map to
   * "location.tokyo", and "euw1" and "eu1" both map to "location.europe".
   */
  private Map<String, String> collection = new HashMap<>();

  private static SitesConfig INSTANCE = null;

  private SitesConfig() {
    // This is always true in the constructor, because the map starts empty.
    if (this.collection.isEmpty()) {
      this.collection.put("apc2", "location.beijing"); // Beijing
      this.collection.put("eu2", "location.dublin"); // Dublin
      this.collection.put("usw2", "location.losangeles"); // Los angeles
      this.collection.put("apk2", "location.seoul"); // Seoul
      this.collection.put("ap2", "location.singapore"); // Singapore
      this.collection.put("apt1", "location.tokyo"); // Tokyo
      this.collection.put("apt2", "location.tokyo"); // Tokyo
      this.collection.put("euw1", "location.europe"); // Europe
      this.collection.put("eu1", "location.europe"); // Europe
      this.collection.put("aph1", "location.hongkong"); // HongKong
      this.collection.put("use1", "location.newyork"); // New York
      this.collection.put("indw2", "location.india"); // India
      this.collection.put("usw1", "location.sanjose"); // San Jose
      this.collection.put("aph7", "location.guangzhou"); // Guangzhou
      this.collection.put("aps2", "location.sydney"); // Sydney
      this.collection.put("dshq1", "location.dshq"); // DSHQ
      this.collection.put("euw6", "location.jaipur"); // Jaipur
    }
  }

  /**
   * Synchronized lazy creation ensures only one instance is built. Unknown and null keys both
   * return null, since HashMap.get accepts null. Keys are case-sensitive.
   */
  public static synchronized String get(final String spaceloc) {
    if (null == INSTANCE) {
      INSTANCE = new SitesConfig();
    }
    return INSTANCE.collection.get(spaceloc);
  }

}
