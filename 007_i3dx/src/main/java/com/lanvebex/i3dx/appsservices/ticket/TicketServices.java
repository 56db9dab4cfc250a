package com.lanvebex.i3dx.appsservices.ticket;

import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.TicketUtil;

import java.util.List;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated services to manage Ticket
 */
public class TicketServices {
	
	private static final Logger logger = LoggerFactory.getLogger(TicketServices.class);
	
	/** 
	 * Return true if there is a ticket in the database with the given ID 
	 * 
	 * @param context
	 * @param physicalId
	 */
	public static boolean exists(Context context, String physicalId) {
		return Ticket.getByPhysicalID(context, physicalId) != null;
	}
	
	/** 
	 * Return true if there is a ticket in the database with the given ID 
	 * that has no consumer or whose consumer is the given user
	 * 
	 * @param context
	 * @param physicalId
	 * @param userId
	 */
	public static boolean ownableBy(Context context, String physicalId, String userId) {
		Ticket ticket = Ticket.getByPhysicalID(context, physicalId);
		// A ticket with an empty consumer can be claimed by anyone; otherwise only its consumer
		// may take it.
		return ticket != null && (ticket.getConsumer().isEmpty() || userId.equals(ticket.getConsumer()));
	}
	
	/**
	 * Fetch EMP tickets
	 * @param context
	 * @param storageCollector
	 * @return
	 */
	public static List<Ticket> fetchEMPTickets (Context context,  String storageCollector){
		return fetchTickets(context, Ticket.Type.getEMPType(), null, storageCollector);
	}
	
	public static List<Ticket> fetchNewTickets(Context context,  String storageCollector){
		return fetchTickets(context, null, new Ticket.Status[] {Ticket.Status.NEW}, storageCollector);	
	}
	

	
	/**
	 * 
	 * @param context
	 * @param types if null, consider all
	 * @param status if null, consider all
	 * @param storageCollector if null, consider all
	 */
	public static List<Ticket> fetchTickets(Context context, Ticket.Type[] types, Ticket.Status[] status, String storageCollector) {
		List<Ticket> tickets = null;
		try {
			tickets = TicketUtil.fetchTikets(context, types, status, storageCollector);
		}
		catch (Exception ex) {
			logger.error("fetch tickets failed : {}", ex);
		}
		
		return tickets;
	}


}
