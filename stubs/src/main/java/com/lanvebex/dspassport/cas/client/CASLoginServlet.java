/*
 * Stand-in for the CAS sign-in server's login service (<cas>/login, see README: stubs/), as the command-line
 * clients speak to it: a request without username answers a one-time login ticket as
 * {"response":"login","lt":"LT-..."}; a form (service, username, password, lt) whose lt was issued and whose
 * credentials sign a kernel person in is answered 302 to the service URL with ?ticket=ST-... (one-time, for
 * that service, validated by CASSignInFilter); otherwise {"response":"error",...,"message":"..."}. Every
 * answer carries the X-DS-IAM-VERSION header of the sign-in server. A signed-in person holds a proxy-granting
 * ticket (PGT-...), for which the server issues proxy tickets (PT-...): one-time, for the service named, and
 * validated as service tickets are.
 */
package com.lanvebex.dspassport.cas.client;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class CASLoginServlet extends HttpServlet {

    private static final Set<String> LOGIN_TICKETS = ConcurrentHashMap.newKeySet();
    /** Service (or proxy) ticket to {service, person}. */
    private static final Map<String, String[]> SERVICE_TICKETS = new ConcurrentHashMap<>();
    /** Proxy-granting ticket to person. */
    private static final Map<String, String> PROXY_GRANTING_TICKETS = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setHeader("X-DS-IAM-VERSION", "1.0");
        response.setContentType("application/json;charset=UTF-8");
        String user = request.getParameter("username");
        if (user == null) {
            response.getWriter().write("{\"response\":\"login\",\"lt\":\"" + issue("LT-") + "\"}");
            return;
        }
        java.util.regex.Matcher s = java.util.regex.Pattern.compile("(?:^|&)service=([^&]*)")
                .matcher(request.getQueryString() == null ? "" : request.getQueryString());
        String service = s.find() ? URLDecoder.decode(s.group(1), StandardCharsets.UTF_8) : request.getParameter("service");
        String message;
        if (!LOGIN_TICKETS.remove(String.valueOf(request.getParameter("lt")))) {
            message = "Invalid login ticket";
        } else if (service == null || service.isEmpty()) {
            message = "No service";
        } else {
            try {
                new Context("", user, String.valueOf(request.getParameter("password"))).connect();
                String ticket = issue("ST-");
                SERVICE_TICKETS.put(ticket, new String[] { service, user });
                response.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
                return;
            } catch (MatrixException e) {
                message = "Invalid username or password";
            }
        }
        response.getWriter().write("{\"response\":\"error\",\"type\":\"failed.login\",\"message\":\"" + message
                + "\",\"lt\":\"" + issue("LT-") + "\"}");
    }

    private static String issue(String prefix) {
        String ticket = prefix + UUID.randomUUID();
        if (prefix.equals("LT-")) {
            LOGIN_TICKETS.add(ticket);
        }
        return ticket;
    }

    /** A proxy-granting ticket of the signed-in person. */
    static String grant(String user) {
        String pgt = issue("PGT-");
        PROXY_GRANTING_TICKETS.put(pgt, user);
        return pgt;
    }

    /** A one-time proxy ticket for that service, for the person of the proxy-granting ticket; null for an unknown one. */
    static String proxy(String pgt, String service) {
        String user = PROXY_GRANTING_TICKETS.get(pgt);
        if (user == null) {
            return null;
        }
        String ticket = issue("PT-");
        SERVICE_TICKETS.put(ticket, new String[] { service, user });
        return ticket;
    }

    /** The person a service ticket was issued to for that service, or null; a ticket serves once. */
    static String validate(String ticket, String service) {
        String[] issued = SERVICE_TICKETS.remove(ticket);
        return issued != null && issued[0].equals(service) ? issued[1] : null;
    }

    /** The CAS attributes of a person, from its kernel Person object (email, first and last name). */
    static Map<String, Object> attributes(String user) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        try {
            for (Kernel.Bus b : Kernel.get().find("Person", user, "*", null)) {
                if (b.name.equals(user)) {
                    put(attributes, "email", b.attributes.get("Email Address"));
                    put(attributes, "firstName", b.attributes.get("First Name"));
                    put(attributes, "lastName", b.attributes.get("Last Name"));
                }
            }
        } catch (MatrixException e) { // no where clause: nothing to fail
        }
        return attributes;
    }

    private static void put(Map<String, Object> attributes, String key, String value) {
        if (value != null && !value.isEmpty()) {
            attributes.put(key, value);
        }
    }
}
