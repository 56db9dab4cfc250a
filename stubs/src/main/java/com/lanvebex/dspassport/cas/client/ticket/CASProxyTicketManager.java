/*
 * Stand-in for the sign-in server client's com.lanvebex.dspassport.cas.client.ticket.CASProxyTicketManager
 * (see README: stubs/): asks the CAS assertion of the request's session for a proxy ticket for
 * the endpoint; no CAS sign-in (no assertion) gives null.
 */
package com.lanvebex.dspassport.cas.client.ticket;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;

public class CASProxyTicketManager {

    /** Session attribute where the CAS client keeps the assertion. */
    static final String CAS_ASSERTION = "_const_cas_assertion_";

    public String getProxyTicket(HttpServletRequest request, String endpoint) {
        HttpSession session = request.getSession(false);
        Object assertion = session == null ? null : session.getAttribute(CAS_ASSERTION);
        if (!(assertion instanceof Assertion)) {
            return null;
        }
        return ((Assertion) assertion).getPrincipal().getProxyTicketFor(endpoint);
    }
}
