/*
 * Interprets per-service synchronisation status strings and loads "Service Synchro" business
 * objects for a person. The single-status tests check a value against the four status constants.
 * The Synchro-level predicates combine those tests over the status getters of one Synchro: Enovia,
 * Swym, IFWE, 6WTag and RTC, with MyApps included only in allServicesOK. fetchByUser runs a
 * temporary MQL query filtered on the person's name, parses the streamed result and wraps each
 * object in a Synchro.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Synchro;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class SynchroUtil {
  public static final String STATUS_OK      = "ok";
  public static final String STATUS_KO      = "ko";
  public static final String STATUS_PENDING = "pending";
  public static final String STATUS_NA      = "na";
  
  /**
   * Every status test calls a method on status, so a null status throws NullPointerException, and
   * all comparisons are case-sensitive.
   */
  public static boolean isOKorNA(String status) {
    return status.equals(SynchroUtil.STATUS_OK) || status.equals(SynchroUtil.STATUS_NA);
  }
  public static boolean isOK(String status) {
    return status.equals(SynchroUtil.STATUS_OK);
  }
  public static boolean isNA(String status) {
    return status.equals(SynchroUtil.STATUS_NA);
  }
  public static boolean isPending(String status) {
    return status.equals(SynchroUtil.STATUS_PENDING);
  }
  /**
   * Prefix match rather than equality: "ko" and any value beginning with it, such as "ko:
   * timeout", count as KO, whereas the other tests need the exact value.
   */
  public static boolean isKO(String status) {
    return status.startsWith(SynchroUtil.STATUS_KO);
  }
  
  /**
   * True only when each of the six statuses is exactly "ok" or "na"; a single pending or KO value
   * makes it false.
   */
  public static boolean allServicesOK(Synchro s) {
    return isOKorNA(s.getEnovia()) && isOKorNA(s.getSwym()) && isOKorNA(s.getIFWE()) && isOKorNA(s.get6WTag()) && isOKorNA(s.getRTC()) && isOKorNA(s.getMyApps());
  }
  /**
   * Same check as allServicesOK with MyApps left out, so the MyApps status has no effect on the
   * result.
   */
  public static boolean allServicesOKButMyApps(Synchro s) {
    return isOKorNA(s.getEnovia()) && isOKorNA(s.getSwym()) && isOKorNA(s.getIFWE()) && isOKorNA(s.get6WTag()) && isOKorNA(s.getRTC());
  }
  /**
   * Done means not exactly "pending", so a KO status counts as done. For the same five services
   * this is always the negation of serviceStillPending.
   */
  public static boolean allDoneButMyApps(Synchro s) {
    return !isPending(s.getEnovia()) && !isPending(s.getSwym()) && !isPending(s.getIFWE()) && !isPending(s.get6WTag()) && !isPending(s.getRTC());
  }
  public static boolean serviceStillPending(Synchro s) {
    return isPending(s.getEnovia()) || isPending(s.getSwym()) || isPending(s.getIFWE()) || isPending(s.get6WTag()) || isPending(s.getRTC());
  }
  /**
   * True when any of the five non-MyApps statuses starts with "ko", whether or not the others are
   * still pending.
   */
  public static boolean serviceKO(Synchro s) {
    return isKO(s.getEnovia()) || isKO(s.getSwym()) || isKO(s.getIFWE()) || isKO(s.get6WTag()) || isKO(s.getRTC());
  }

  /**
   * Returns every matching object in parser order, or an empty list when the person has none; the
   * list is never null.
   */
  public static List<Synchro> fetchByUser(Matrix mx, Person p) throws MatrixException, MQLException {
    MQLFactory mqlFactory = new MQLFactory();
    // The filter compares the Synchro User attribute with the person's name, so only an exact
    // equal value matches.
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.attribute("Synchro User"), "==", p.getName());
    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("Service Synchro", "*", "*"))
        .where(where)
        .select(mqlFactory.select()
            .add("id")
            .addAttribute("Synchro Type")
            .addAttribute("Synchro User")
            .addAttribute("Synchro Environment")
            .addAttribute("Synchro Enovia")
            .addAttribute("Synchro IFWE")
            .addAttribute("Synchro Swym")
            .addAttribute("Synchro 6WTag")
            .addAttribute("Synchro RTC")
            .addAttribute("Synchro DSxClient")
            .addAttribute("Synchro MyApps"))
            .build();
    
    Reader reader = MQLCommand.executeStreamed(mx.getContext(), mqlStatement);
        
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    
    List<IBusinessObject> bos = parser.getResult();
    List<Synchro> result = new ArrayList<>();
    
    for (IBusinessObject bo : bos) {
      result.add(new Synchro(bo));
    }
    
    return result;

  }
}
