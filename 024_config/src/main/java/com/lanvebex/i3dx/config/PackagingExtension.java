/*
 * Decides which application codes can be ordered under each commerce offering, whether a role set
 * touches the disjunction set, which roles belong to the engineering-apps group, and how roles map
 * through the RICH_PART table. Orderability goes through isOrderable(offering, appId), which picks
 * one of three fixed code lists and falls back to the cloud list. Rich-part lookups read the map's
 * values, or search from a value back to its key. All data is static and built at class load, so
 * the methods share no mutable state and need no call order.
 */
package com.lanvebex.i3dx.config;

import com.lanvebex.i3dx.config.utils.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class contains variables and methode used in the package to implement functionality
 */
public abstract class PackagingExtension {

  // PDX commerce specifique
  public static final String ONPREMISE = "ONPREMISE";
  /**
   * The two-argument isOrderable matches offering names exactly, case included; any other spelling
   * falls through to the cloud list.
   */
  public static final String ACADEMIA = "ACADEMIA";
  public static final String ONCLOUD = "ONCLOUD";

  /**
   * Cloud list, also used for any unknown offering; each call wraps it with Arrays.asList and
   * scans it linearly.
   */
  private static final String[] ORDERABLE_WU =
      {"A3D", "ACDE0", "ACG", "ACT", "ADL", "AHEUA", "AICMA", "AICOA", "AIFAA", "AISSA", "AMD", "AMF", "AMP", "AMR", "APB", "APPPH", "APW", "APX",
          "ASE", "AVZ", "BASEH", "BASET", "BCEL0", "BCFL0", "BCMCC", "BCMDC", "BCMEC", "BCPRC", "BCSH0", "BDG", "BIM", "BODET", "BOFAT", "BOINM",
          "BOMOM", "BRF", "BSD", "BTZ", "BUDEC", "BUSTC", "BWE", "CAADA", "CAB", "CADFA", "CAHFA", "CBA", "CCS", "CD0", "CDD", "CDE", "CDF", "CDL",
          "CDT", "CFY", "CHSYT", "CIDEC", "CIENC", "CIV", "CLJ", "CLMOT", "CLZ", "CMF", "CNACA", "CODF0", "CODFI", "CODTT", "COEFT", "COHDA", "COHFA",
          "COMEI", "COMET", "COSSA", "CRDFT", "CRZ", "CSEMO", "CSX", "CTEAD", "CYE", "DCZ", "DEEFT", "DER", "DESTT", "DEY", "DFR", "DME", "DMREH",
          "DMVEH", "DOF", "DOY", "DPP", "DRA", "DRB", "DRD", "DRN", "DRS", "DRY", "DWP", "E60", "E70", "ECA", "EEA", "EFS", "EIZ", "EL0", "ELD", "ELG",
          "ELPST", "ELX", "EM0", "EMA", "EMG", "EMP", "EMR", "EQE", "EQS", "ESD", "ESX", "ETC", "ETR", "ETZ", "EWD", "EWK", "EWZ", "EXV", "FAD", "FBZ",
          "FDE", "FDZ", "FFS", "FFX", "FGA", "FGM", "FGP", "FHM", "FIC", "FL0", "FLCSA", "FLG", "FLZ", "FMK", "FMU", "FO3", "FOA", "FOB", "FOC", "FOE",
          "FOF", "FOG", "FOH", "FOI", "FOJ", "FOL", "FOM", "FON", "FOO", "FOP", "FOR", "FOS", "FOV", "FOX", "FPM", "FPP", "FPZ", "FRST0", "GDE", "GDF",
          "GGR", "HCZ", "HEMCI", "HEMDI", "HVZ", "HXD", "HYAIA", "HYBOT", "HYZ", "IAD", "ICD", "ICE", "IEN", "IETET", "IME", "IN3A0", "IND", "INDFH",
          "INK", "KAC", "KAX", "KDI", "KHC", "KMS", "KPO", "LAY", "LHM", "LTX", "M3D", "M3K", "M3S", "MAE", "MAPDA", "MAR", "MAS", "MAX", "MCO", "MDA",
          "MDD", "MDG", "MDS", "MEH", "MES", "MFM", "MFZ", "MIOPP", "MIPIT", "MKM", "MKS", "MLT", "MMO", "MNP", "MOC", "MOD", "MOL", "MPO", "MQD", "MQS",
          "MTG", "NAARM", "NAX", "NFRSA", "NMD", "NMG", "NMN", "NMT", "NMV", "NMX", "NPM", "NPT", "NPX", "NSR", "NSV", "NTA", "NTP", "NTT", "NTX", "OPZ",
          "OU3S0", "PAAAG", "PACRG", "PADEG", "PADFA", "PAE", "PASPM", "PDP", "PED", "PEMEG", "PEMEM", "PEPEE", "PEQEA", "PEQET", "PERFM", "PFE",
          "PFSWP", "PHM", "PI0", "PKD", "PLA", "PLCI0", "PLLA0", "PLMEE", "PMP", "PMZ", "PND", "POCET", "POFRM", "POSYT", "POWCT", "POWMT", "PPA", "PPL",
          "PPM", "PPO", "PRCRL", "PRDEL", "PREEH", "PRMDL", "PRZ", "PSFRM", "PSR", "PST", "PSWPM", "PTB", "PWD", "QRU", "RAE", "RAM", "RARSA", "RARWI",
          "RBM", "RBS", "RBWPR", "RBWRT", "RCV", "RFE", "RFP", "ROL", "ROUDM", "RPE", "RSE", "RSF", "RSG", "RSN", "RTS", "RVN", "RWD", "S3A", "S3R",
          "SAO", "SAT", "SBE", "SCI", "SCS", "SDV", "SDW", "SDY", "SEF", "SEL", "SEN", "SFA", "SFM", "SFO", "SGCDL", "SGCML", "SGD", "SHCMM", "SHCOM",
          "SHE", "SHST0", "SLL", "SMA", "SMH", "SML", "SMQ", "SMU", "SMW", "SNE", "SPALA", "SRA", "SRD", "SSC", "SSEMO", "SSU", "SSX", "STDEI", "STDET",
          "STEEH", "STEL0", "STR", "STS", "STV", "SUA", "SUF", "SUM", "SUMFA", "SUMPA", "SVK", "SYE", "TAD", "TED", "TEO", "TER", "THC", "THS", "TI0",
          "TIRGI", "TIRUI", "TIZ", "TMA", "TME", "TSX", "TUR", "VCA", "VCC", "VDCEC", "VEPAT", "VEZ", "VIZ", "VOO", "VRR", "VSO", "VUZ", "VWZ", "VXP",
          "WDR", "WKS", "WPZ", "XAR", "XCO", "XCS", "XEC", "XPA", "XSM", "XWA", "XWB", "XWC"};

  /**
   * The on-premise list differs from the cloud one. For example, "ATP" appears only here, so the
   * offering changes the answer for that code.
   */
  private static final String[] ORDERABLE_OnPremise_WU =
      {"ACG", "ADL", "AMR", "APW", "ASE", "ATP", "ATT", "BDG", "BIM", "BTZ", "BWE", "CBA", "CBF", "CBR", "CCS", "CDD", "CDE", "CDL", "CDT", "CHA",
          "CIV", "CLJ", "CLZ", "CMF", "CRZ", "CSX", "CTN", "DCZ", "DER", "DEY", "DFR", "DME", "DOF", "DOY", "DRD", "DWK", "DWP", "ECA", "EDT", "EEA",
          "EIZ", "ELD", "ELG", "EMA", "EMP", "EQE", "EQS", "ESD", "ETZ", "EUS", "EWK", "EWZ", "EXV", "FBZ", "FDE", "FDZ", "FFS", "FFX", "FGA", "FIC",
          "FLG", "FLZ", "FMK", "FOA", "FOB", "FOC", "FOE", "FOF", "FOG", "FOH", "FOI", "FOJ", "FOL", "FOM", "FON", "FOP", "FOR", "FOV", "FOX", "FPM",
          "FPZ", "GDE", "HCZ", "HVZ", "HYZ", "IAD", "ICD", "ICE", "IEN", "IHD", "IME", "INK", "KAC", "KAX", "KDI", "KHC", "KPO", "LHM", "M3D", "MAE",
          "MAR", "MAX", "MCO", "MDA", "MDD", "MDG", "MDS", "MEF", "MES", "MFM", "MKS", "MLT", "MOL", "MPO", "MQD", "MQS", "MTG", "NAX", "NDR", "NMG",
          "NMT", "NMV", "NMX", "NPM", "NPT", "NTT", "PED", "PLA", "PMZ", "PND", "PPA", "PPL", "PPM", "PPO", "PST", "PTB", "RAE", "RCV", "RDS", "ROL",
          "RPE", "RSE", "RSF", "RTS", "RWD", "SAO", "SAS", "SAT", "SCI", "SDV", "SDY", "SEF", "SEL", "SET", "SFA", "SFM", "SLD", "SMA", "SMH", "SML",
          "SMQ", "SMU", "SMW", "SRA", "STR", "STS", "STV", "SUA", "SUF", "TIZ", "TMA", "UXP", "UYU", "VCC", "VEZ", "VIC", "VOO", "VRS", "VSO", "VUZ",
          "VWZ", "VXP", "WKS", "WPM", "WPZ", "XAR", "XCA", "XCS", "XFM", "XRE", "XSK"};

  /**
   * Shares "UXP" and "UYU" with the on-premise list, so those two are orderable under either
   * offering.
   */
  private static final String[] ORDERABLE_Academia_WU = {"UXA", "UXD", "UXM", "UXP", "UXS", "UYA", "UYD", "UYE", "UYG", "UYM", "UYP", "UYR", "UYS",
      "UYT", "UYU"};

  /////////////////////////////////
  // G - Rich Part Enrichment APIs
  /*
   * This map is used to know which Role must be associated to one App for the end user to be able to access to RichPart Enrichment APIs.
   */
  public static final Map<String, String> RICH_PART = Util.toMap(new String[] {"IFW", "IFW_RP", "CSV", "VCS", "SEI", "SEI_RP", "SPI", "SPI_RP", "UWE", "UWE_RP",
      "UWO", "UWO_RP", "UWU", "UWU_RP", "SXA", "SXA_RP", "WXD", "WXDWDR_RP", "UWR", "UWR_RP", "UWT", "UWT_RP", "UWD", "UWD_RP", "UWS", "UWS_RP", "UWP",
      "UWP_RP", "UWM", "UWM_RP", "UWG", "UWG_RP", "UWA", "UWA_RP", "UWH", "UWH_RP"});

  /**
   * Single-member set, so isExtendedDisjunction is true only when the roles include "INFORPQ_TP".
   */
  private static final Set<String> DISJUNCTION = new HashSet<>(Arrays.asList("INFORPQ_TP"));

  /**
   * Boolean allowing us to know if a role is in disjunction or a disjunction is associate to a role.
   */
  public static boolean isExtendedDisjunction(final Set<String> roles) {
    // Stops at the first match. An empty set gives false, and a null set throws
    // NullPointerException when the loop starts.
    boolean isInDisjunction = false;
    for (final String role : roles) {
      if (DISJUNCTION.contains(role)) {
        isInDisjunction = true;
        break;
      }
    }
    return isInDisjunction;
  }

  public static boolean isOrderable(final String appId) {
    // Exact, case-sensitive match; a null appId gives false because the list holds no null.
    return Arrays.asList(ORDERABLE_WU).contains(appId);
  }

  public static boolean isOrderable(final String commerceOffering, final String appId) {
    // A null commerceOffering throws NullPointerException from the string switch. ONCLOUD and
    // unknown offerings both use the cloud list, so ("ONPREMISE", "ATP") is true while ("ONCLOUD",
    // "ATP") is false.
    switch (commerceOffering) {
      case ONPREMISE:
        return Arrays.asList(ORDERABLE_OnPremise_WU).contains(appId);
      case ACADEMIA:
        return Arrays.asList(ORDERABLE_Academia_WU).contains(appId);
      case ONCLOUD:
      default:
        return isOrderable(appId);
    }
  }

  public static String getRichPartList() {
    // Joins the map's values with commas and no spaces, in whatever iteration order the map from
    // Util.toMap gives.
    return String.join(",", RICH_PART.values().toArray(String[]::new));
  }

  public static String getFromRichPart(String role) {
    // Scans linearly from a value back to its key and returns the first key whose value equals
    // role. If two keys shared a value, iteration order would decide. A null or unmatched role
    // gives an empty string, not null.
    for (Map.Entry<String, String> i : RICH_PART.entrySet()) {
      if (role != null && role.equals(i.getValue())) {
        return i.getKey();
      }
    }
    return "";
  }

  /**
   * ROLE_INF_STOP and ROLE_INF_SYS hold the same strings as Globals.DERIVATIVE_STOP and
   * DERIVATIVE_SYSTEM.
   */
  public static final String ROLE_INF_STOP = "INFSTOP_TP";
  public static final String ROLE_INF_SYS = "INFSYS_TP";
  public static final String ROLE_ADDITIONAL_CONTENT = "INFCNT_TP";

  private static final String[] X_ENGINEERING_APPS = {
      "CXD",
      "WXD",
      "SHP",
      "XCD",
      "XGG",
      "XFO",
      "XMB",
      "XNB",
      "XBT",
      "XMO",
      "XSU"
};

  /**
   * Membership test against eleven codes; null and lower-case codes give false.
   */
  public static boolean is3DXEngineeringAppsRole(String role) {
    return Arrays.asList(X_ENGINEERING_APPS).contains(role);
  }

}
