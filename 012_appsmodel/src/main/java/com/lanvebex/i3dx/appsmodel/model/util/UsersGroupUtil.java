/*
 * Looks up "Users Group" business objects with temporary MQL queries. One method returns every
 * group of an environment whose role value contains a given role; the other returns the single
 * group for a user. Both build a where clause, select id, CEnv, Uuid and Role, stream the query
 * through the Matrix context, parse it with MQLParserBus and wrap each result in a UsersGroup.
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
import com.lanvebex.i3dx.appsmodel.model.UsersGroup;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class UsersGroupUtil {
  /**
   * Returns all matching groups in parser order, or an empty list when none match.
   */
  public static List<UsersGroup> getUsersGroupForRole(Matrix mx, String ce, String role) throws MQLException, MatrixException {
    MQLFactory mqlFactory = new MQLFactory();

    // The role condition uses the pattern "*:"+role+"*". For role "Reader", a Group Role value
    // matches when it contains ":Reader" anywhere, so a longer name after the colon, such as
    // ":ReaderAdmin", also matches.
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.attribute("Group CEnv"), "==", ce);
    where.andWhere(MatrixUtil.attribute("Group Role"), "~~", "*:"+role+"*");

    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("Users Group", "*"))
        .where(where)
        .select(mqlFactory.select()
            .add("id")
            .addAttribute("Group CEnv")
            .addAttribute("Group Uuid")
            .addAttribute("Group Role")
            )
        .build();

    Reader reader = MQLCommand.executeStreamed(mx.getContext(), mqlStatement);
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    List<UsersGroup> groups = new ArrayList<>();
    
    for (IBusinessObject bo : parser.getResult()) {
      groups.add(new UsersGroup(bo));
    }

    return groups;
  }

  /**
   * Returns null when no group matches and also when several do, for example the same Uuid stored
   * in two environments while ce is empty.
   */
  public static UsersGroup getUsersGroup(Matrix mx, String ce, String user) throws MQLException, MatrixException {
    MQLFactory mqlFactory = new MQLFactory();

    UsersGroup result = null;
    
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.attribute("Group Uuid"), "==", user);
    // An empty ce drops the environment filter and searches by Uuid alone. ce must not be null,
    // because isEmpty is called on it.
    if (!ce.isEmpty()) {
      where.andWhere(MatrixUtil.attribute("Group CEnv"), "==", ce);
    }
    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("Users Group", "*"))
        .where(where)
        .select(mqlFactory.select()
            .add("id")
            .addAttribute("Group CEnv")
            .addAttribute("Group Uuid")
            .addAttribute("Group Role")
            )
        .build();

    Reader reader = MQLCommand.executeStreamed(mx.getContext(), mqlStatement);
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    
    // only an unambiguous match is returned
    if (parser.getResult().size() == 1) {
      result = new UsersGroup(parser.getResult().get(0));
    }

    return result;
  }
}
