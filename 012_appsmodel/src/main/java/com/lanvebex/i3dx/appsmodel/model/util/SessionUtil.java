/*
 * Generates random session identifiers and looks up "3DCompass Session" business objects through
 * temporary MQL queries. Each lookup builds a where clause with MQLFactory, streams the query
 * output through MQLCommand on the Matrix context, parses it with MQLParserBus and wraps each
 * parsed object in a Session. The two lookups differ in how many attributes they filter on and
 * select, and only the four-argument one calls hydrate.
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
import com.lanvebex.i3dx.appsmodel.model.Session;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.math.BigInteger;
import java.security.SecureRandom;

import matrix.util.MatrixException;

public class SessionUtil {
  /**
   * One generator is shared by every call to nextSessionId, and the class holds no other state.
   */
  private static SecureRandom random = new SecureRandom();

  /**
   * Draws a uniformly random non-negative 130-bit integer and writes it in base 32 (digits 0-9
   * then a-v). The id has at most 26 characters, since 130 / 5 = 26, and can be shorter because
   * leading zero digits are dropped.
   */
  public static String nextSessionId() {
    return new BigInteger(130, random).toString(32);
  }
  
  /**
   * Matches on user, session id, platform and service together and returns null when nothing
   * matches. Besides id, user and session id, it selects state, vmIP, PodURL and
   * originated.generic, which the two-argument overload does not request.
   */
  public static Session fetchSession(Matrix mx, String user, String sessionid, String platform, String service) throws MatrixException, MQLException {
    Session result = null;
    
    MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.attribute("Session User"), "==", user);
    where.andWhere(MatrixUtil.attribute("Session ID"), "==", sessionid);
    where.andWhere(MatrixUtil.attribute("Platform ID"), "==", platform);
    where.andWhere(MatrixUtil.attribute("Service Name"), "==", service);
    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("3DCompass Session", "*", "*"))
        .where(where)
        .select(mqlFactory.select()
            .add("id")
            .add("originated.generic")
            .addAttribute("Session User")
            .addAttribute("Session ID")
            .addAttribute("Platform ID")
            .addAttribute("Service Name")
            .addAttribute("Session State")
            .addAttribute("Session vmIP")
            .addAttribute("Session PodURL"))
        .build();

    Reader reader = MQLCommand.executeStreamed(mx.getContext(), mqlStatement);
    
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    
    // the last matching object wins
    for (IBusinessObject bo : parser.getResult()) {
      result = new Session(bo);
      // Only the Session that ends up being returned keeps its hydrated data, and it is hydrated
      // from the same business object it was built from.
      result.hydrate(bo);
    }
    
    return result;
  }
  
  /**
   * Narrower lookup on user and session id only. It selects just id, user and session id and skips
   * hydrate. It returns null when nothing matches; otherwise the last parsed match is kept.
   */
  public static Session fetchSession(Matrix mx, String user, String sessionid) throws MatrixException, MQLException {
    Session result = null;
    
    MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.attribute("Session User"), "==", user);
    where.andWhere(MatrixUtil.attribute("Session ID"), "==", sessionid);
    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("3DCompass Session", "*", "*"))
        .where(where)
        .select(mqlFactory.select()
            .add("id")
            .addAttribute("Session User")
            .addAttribute("Session ID"))
        .build();

    Reader reader = MQLCommand.executeStreamed(mx.getContext(), mqlStatement);
    
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    
    for (IBusinessObject bo : parser.getResult()) {
      result = new Session(bo);
    }
    
    return result;
  }
}
