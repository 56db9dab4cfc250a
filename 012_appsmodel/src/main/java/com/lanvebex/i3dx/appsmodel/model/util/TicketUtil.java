/*
 * Reads Ticket business objects for one platform or tenant through MQL temporary queries. It
 * matches each object's name against the value plus a wildcard and its Ticket Platform attribute
 * against the escaped value. countOnTenant returns only a count. fetchTikets streams the selected
 * fields, parses them into Ticket objects ordered by Ticket Sequence, then filters them in memory
 * by type and status.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class TicketUtil {
  public static Integer countOnTenant(Context ctx, String tenant) throws MatrixException {
    // These fill placeholders $1 to $5 in order. The name pattern takes the raw tenant, while the
    // where literal takes the escaped tenant.
    List<String> args = Arrays.asList("count TRUE", "Ticket", tenant+"*", "-", "escape (attribute[Ticket Platform]=='"+PersonUtil.escapeLiteral(tenant)+"')");
    // Only the first count is read, so an empty result would throw NoSuchElementException.
    return MQLCommand.executeCount(ctx, "evaluate expression $1 on temporary query businessobject $2 $3 $4 where $5", args).iterator().next();
  }

  // a null array means no filtering on that criterion
  private static boolean filterTickets(Ticket t, Ticket.Type[] types, Ticket.Status[] status) {
    // A non-null but empty array matches nothing, so every ticket is dropped.
    return (types == null || Arrays.asList(types).contains(t.getTicketType())) && (status == null || Arrays.asList(status).contains(t.getStatus()));
  }

  public static List<Ticket> fetchTikets(Context ctx, Ticket.Type[] arrayTypes, Ticket.Status[] status, String platform) throws MatrixException, MQLException {
    
    MQLFactory mqlFactory = new MQLFactory();
    // The opening parenthesis here is closed on the next line.
    String escapedWhere = "("+MatrixUtil.attribute("Ticket Platform")+" == const'"+PersonUtil.escapeLiteral(platform)+"'";
    escapedWhere+=")";

    MQLWhere where = mqlFactory.where()
        .where(escapedWhere);
    
    MQLStatement mqlStatement = mqlFactory
        .tempQuery(mqlFactory.businessobject("Ticket", platform+"*"))
        .where(where)
        .orderby("+"+MatrixUtil.attribute("Ticket Sequence"))
        .select(mqlFactory.select()
            .add("id")
            .add("current")
            .add("originated.generic")
            .add("physicalid")
            .addAllAttributes(new Ticket().getAttributes().keySet()))
        .build();

    List<Ticket>result = new ArrayList<>();
    
    MQLParserBus parser = new MQLParserBus();
    parser.parse(MQLCommand.executeStreamed(ctx, mqlStatement));
    
    for (IBusinessObject bo : parser.getResult()) {
      result.add(new Ticket(bo));
    }
    
    // Filtering runs after the full platform query, and the stream keeps the ascending sequence
    // order.
    return result.stream().filter(t -> filterTickets(t, arrayTypes, status)).collect(Collectors.toList());
  }
}
