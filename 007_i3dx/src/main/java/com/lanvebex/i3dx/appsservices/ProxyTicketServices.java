/*
 * Hands proxy-ticket requests to one CASProxyTicketManager per instance and returns the ticket it
 * gives for the request and target endpoint.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.dspassport.cas.client.ticket.CASProxyTicketManager;

import jakarta.servlet.http.HttpServletRequest;

public class ProxyTicketServices {

	private CASProxyTicketManager manager = new CASProxyTicketManager();

	public String getProxyTicket(HttpServletRequest request, String endpoint) {
		return manager.getProxyTicket(request, endpoint);
	}
}
