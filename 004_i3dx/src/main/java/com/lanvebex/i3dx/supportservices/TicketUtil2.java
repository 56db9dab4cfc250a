/*
 * Finds every Ticket business object whose Ticket Status attribute is KO_SYNC or KO_TECH and
 * returns them as a set of Ticket models built from each object's id and Ticket Message. The steps
 * run in a fixed order: build the MQL temp query, execute it as a stream, parse the stream into
 * business objects, then wrap each one. A MatrixException raised in the try block is logged and
 * rethrown as an MQLException.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class TicketUtil2 {


	public Set<Ticket> setKOTicket(Matrix matrix) throws MQLException  {
		MQLFactory factory = new MQLFactory();
		// The two wildcard arguments leave selection to the type and the where clause; the OR
		// joins both failure statuses.
		MQLStatement query = factory.tempQuery(
				factory.businessobject("Ticket", "*", "*")
		).where(
				factory.where().where(
						MatrixUtil.attribute("Ticket Status") + " == KO_SYNC OR " +MatrixUtil.attribute("Ticket Status")  + " == KO_TECH"))
				.select(
				factory.select().add("id")
						.addAttribute("Ticket Message"))
				.build();
		Reader in;
		try 
		{
			in = MQLCommand.executeStreamed(matrix.getContext(), query);
			MQLParserBus parser = new MQLParserBus();
			parser.parse(in);
			List<IBusinessObject> result = parser.getResult();

			// A query with no matches yields an empty set, and Tickets that are equal under
			// Ticket's equals collapse into one entry.
			Set<Ticket> allTickets = new HashSet<Ticket>();

			for (IBusinessObject bus : result) {
				allTickets.add(new Ticket(bus));
			}


			return allTickets;
		} catch (MatrixException e) {
			LoggerFactory.getLogger(TicketUtil2.class).error(e.getMessage(), e);
			throw new MQLException("Impossible to create set of businessobject Ticket {}", e);
		}
	}

}
