/*
 * Pins the static configuration lookups. These cover service settings by name, with defaults for
 * other names, and the marketplace role lists and EMP types. They also cover compass add-ins, open
 * commands, tenant-agnostic apps and hidden roles, packaging rules, power-by apps, site locations
 * and Util.toMap pairing. Every test reads static methods only, so no setup or shared state is
 * needed.
 */
package com.lanvebex.i3dx.config;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.lanvebex.i3dx.config.configuration.service.ServiceConfig;
import com.lanvebex.i3dx.config.utils.Util;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ConfigTest {

  @Test
  void servicesConfigGivesTheKnownServicesAndDefaultsTheOthers() {
    ServiceConfig space = ServicesConfig.get("SPACE");
    assertEquals("resources/ENOCsm/usermgmt/synchro", space.getSynchroUri());
    assertEquals("MYAPPS_URL", space.getKey());
    assertEquals("2", space.getBlocking());

    ServiceConfig swym = ServicesConfig.get("3DSWYM");
    assertEquals("SWYM", swym.getName());
    assertEquals("IFW,MPU,UAU", swym.getRoles());
    assertEquals("UAU", swym.getPublicRoles());
    // The SWYM ticket joins a service-specific prefix and the given value with colons.
    assertEquals("swymott:swym.ott:42", swym.buildOTT("42"));

    ServiceConfig dashboard = ServicesConfig.get("3DDASHBOARD");
    assertEquals("api/users/ticket", dashboard.getTicketUri());
    assertEquals("1", dashboard.getBlockingVpc());

    // DRIVE gets the default settings. Its name and key follow the requested name, the synchro URI
    // is plain synchro, blocking is 3, there are no roles, and the ticket is the value unchanged.
    ServiceConfig drive = ServicesConfig.get("DRIVE");
    assertEquals("DRIVE", drive.getName());
    assertEquals("DRIVE_URL", drive.getKey());
    assertEquals("synchro", drive.getSynchroUri());
    assertEquals("3", drive.getBlocking());
    assertEquals("", drive.getRoles());
    assertEquals("42", drive.buildOTT("42"));
    // Each lookup of a defaulted name gives a new object, so changing one result cannot affect
    // later lookups.
    assertNotSame(drive, ServicesConfig.get("DRIVE"));
  }

  @Test
  void marketPlaceRolesAndEmpTypes() {
    assertEquals("PRS,PRB,PRA,MPU,UPS", ServicesConfig.get("MARKETPLACE").getRoles());
    // The MAKE instance adds MKA and MKC to the base marketplace roles, and asking twice must give
    // the same list.
    assertEquals("PRS,PRB,PRA,MPU,UPS,MKA,MKC",
        MarketPlaceServiceConfig.getInstance(MarketPlaceServiceConfig.EMPType.MAKE).getRoles());
    assertEquals("PRS,PRB,PRA,MPU,UPS,MKA,MKC",
        MarketPlaceServiceConfig.getInstance(MarketPlaceServiceConfig.EMPType.MAKE).getRoles());
    assertEquals(MarketPlaceServiceConfig.EMPType.MAKE, MarketPlaceServiceConfig.getEMPType("MKC"));
    // EPA maps to no EMP type, so the lookup gives null.
    assertNull(MarketPlaceServiceConfig.getEMPType("EPA"));
    // byValue matches the lowercase value make.
    assertEquals(MarketPlaceServiceConfig.EMPType.MAKE, MarketPlaceServiceConfig.EMPType.byValue("make"));
    assertTrue(MarketPlaceServiceConfig.isPMPAndPublic("UPS"));
    assertTrue(MarketPlaceServiceConfig.isPMPAndPublic("MKA"));
    assertFalse(MarketPlaceServiceConfig.isPMPAndPublic("IFW"));
    assertTrue(MarketPlaceServiceConfig.hasEMPRoles(new HashSet<>(Arrays.asList("IFW", "MKA"))));
    // A null role set gives false rather than an exception.
    assertFalse(MarketPlaceServiceConfig.hasEMPRoles(null));
  }

  @Test
  void compassConfigAddinsOpenCommandsAndHiddenRoles() {
    assertEquals(List.of("SOLIDWORKSV1", "SOLIDWORKS"), CompassConfig.getAddin("ENOWSES_AP"));
    assertEquals(List.of("CATIAV5", "SOLIDWORKSV1", "SOLIDWORKS"), CompassConfig.getAddin("X3DDRIV_AP"));
    assertTrue(CompassConfig.getAddin("OTHER_AP").isEmpty());
    assertEquals("OPPartSupplySearchCmd", CompassConfig.getOpenCommand("X3DPSLY_AP"));
    assertNull(CompassConfig.getOpenCommand("OTHER_AP"));
    assertTrue(CompassConfig.isTenantAgnostic("X3DPLAW_AP"));
    assertFalse(CompassConfig.isTenantAgnostic("X3DDRIV_AP"));
    // Clearing the returned list must leave UAU in later results, so callers cannot change the
    // stored hidden roles through it.
    List<String> hidden = CompassConfig.getNonVisibleRoles();
    hidden.clear();
    assertTrue(CompassConfig.getNonVisibleRoles().contains("UAU"));
  }

  @Test
  void packagingOrderableByCommerceOffering() {
    // ATP is orderable on premise but not on cloud. ACADEMIA accepts UYU but not ACG, and an
    // unlisted packaging accepts ACG.
    assertTrue(PackagingExtension.isOrderable(PackagingExtension.ONPREMISE, "ATP"));
    assertFalse(PackagingExtension.isOrderable(PackagingExtension.ONCLOUD, "ATP"));
    assertTrue(PackagingExtension.isOrderable(PackagingExtension.ACADEMIA, "UYU"));
    assertFalse(PackagingExtension.isOrderable(PackagingExtension.ACADEMIA, "ACG"));
    assertTrue(PackagingExtension.isOrderable("OTHER", "ACG"));
  }

  @Test
  void packagingRichPartDisjunctionAndXEngineering() {
    // For WXDWDR_RP the rich-part lookup gives WXD, and null gives an empty string rather than
    // failing.
    assertEquals("WXD", PackagingExtension.getFromRichPart("WXDWDR_RP"));
    assertEquals("", PackagingExtension.getFromRichPart(null));
    assertTrue(PackagingExtension.getRichPartList().startsWith("IFW_RP,VCS,SEI_RP"));
    Set<String> roles = new HashSet<>(Arrays.asList("IFW", "INFORPQ_TP"));
    // Adding INFORPQ_TP to IFW makes the set an extended disjunction, while IFW alone does not.
    assertTrue(PackagingExtension.isExtendedDisjunction(roles));
    assertFalse(PackagingExtension.isExtendedDisjunction(Set.of("IFW")));
    assertTrue(PackagingExtension.is3DXEngineeringAppsRole("XSU"));
    // The engineering role check is case-sensitive.
    assertFalse(PackagingExtension.is3DXEngineeringAppsRole("xsu"));
  }

  @Test
  void powerByAndSites() {
    assertTrue(PowerByV5Config.isPowerBy(PowerByV5Config.SOLIDWORKS_V5_CUSTOM_APP));
    assertFalse(PowerByV5Config.isPowerBy(PowerByV5Config.SOLIDWORKS_V5_DRIVE_APP));
    assertEquals("location.tokyo", SitesConfig.get("apt2"));
    assertEquals("location.europe", SitesConfig.get("eu1"));
    // Site keys are case-sensitive: eu1 is found but EU1 is not.
    assertNull(SitesConfig.get("EU1"));
  }

  @Test
  void toMapPairsEntriesAndDropsOddInput() {
    // Elements at even indexes become keys, with the next element as each value. The test expects
    // the keys in input order.
    assertEquals(List.of("a", "c"), List.copyOf(Util.toMap(new String[] {"a", "b", "c", "d"}).keySet()));
    // An odd-length array gives an empty map, not a partial one.
    assertTrue(Util.toMap(new String[] {"a", "b", "c"}).isEmpty());
  }
}
