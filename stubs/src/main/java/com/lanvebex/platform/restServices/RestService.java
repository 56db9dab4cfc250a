/*
 * Stand-in for the platform's REST service base and its sign-in (see README: stubs/): the user
 * comes from the request's HTTP Basic Authorization header or, without one, from the CAS assertion
 * of the request's session (a person the CAS sign-in vouches for, signed in without password); a
 * request with neither is answered 401 unless the setting MX_PAM_AUTHENTICATE_CLASS names the kernel's
 * authentication plug-in, which then names the person from the request's credentials (its headers but
 * Authorization, HttpServletRequest.URI, HttpServletRequest.userPrincipal) handed to the session; a
 * request whose SecurityContext header names a security context not assigned to the person is answered
 * 401 too; the caller gets a kernel Context signed in as that user.
 */
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import org.jasig.cas.client.validation.Assertion;

import matrix.db.Context;
import matrix.util.MatrixException;

public class RestService {

    /** The user and password of the request's HTTP Basic Authorization header; null without one. */
    public static String[] basicCredentials(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return new String[] { colon < 0 ? pair : pair.substring(0, colon), colon < 0 ? "" : pair.substring(colon + 1) };
    }

    /** The kernel context of the signed-in user; 401 without credentials or with wrong ones. */
    public Context getAuthenticatedContext(HttpServletRequest request, boolean getParamsCS) {
        String[] credentials = basicCredentials(request);
        boolean basic = credentials != null;
        jakarta.servlet.http.HttpSession session = basic ? null : request.getSession(false);
        Object assertion = session == null ? null : session.getAttribute("_const_cas_assertion_");
        boolean cas = assertion instanceof Assertion;
        boolean plugIn = System.getenv("MX_PAM_AUTHENTICATE_CLASS") != null
                || System.getProperty("MX_PAM_AUTHENTICATE_CLASS") != null; // the kernel's setting
        if (!basic && !cas && !plugIn) {
            throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, "no credentials");
        }
        Context ctx = new Context("");
        if (basic) {
            ctx.setUser(credentials[0]);
            ctx.setPassword(credentials[1]);
        } else if (cas) {
            ctx.setUser(((Assertion) assertion).getPrincipal().getName());
        } else {
            ctx.setCredentials(requestCredentials(request));
        }
        try {
            request.getSession(true); // the platform's sign-in opens the HTTP session
        } catch (IllegalStateException noSessions) { // a container without session support
        }
        String role = request.getHeader("SecurityContext"); // the platform's security context header
        if (role != null && !role.isEmpty()) {
            ctx.setRole(role.startsWith("ctx::") ? role : "ctx::" + role);
        }
        try {
            if (cas) {
                ctx.connectVouched(); // the CAS sign-in vouches for the person
            } else {
                ctx.connect();
            }
            if (role != null && !role.isEmpty() && !assigned(ctx.getUser(), ctx.getRole().substring("ctx::".length()))) {
                throw new MatrixException("Security context " + role + " is not assigned to " + ctx.getUser());
            }
        } catch (MatrixException e) {
            throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, e.getMessage());
        }
        return ctx;
    }

    /** What the web tier hands the kernel's sign-in: the request's headers but Authorization, its URI and principal. */
    private static java.util.Map<String, String> requestCredentials(HttpServletRequest request) {
        java.util.Map<String, String> c = new java.util.HashMap<>();
        for (String name : java.util.Collections.list(request.getHeaderNames())) {
            if (!name.equalsIgnoreCase("Authorization")) {
                c.put(name, request.getHeader(name));
            }
        }
        c.put("HttpServletRequest.URI", request.getRequestURI());
        if (request.getUserPrincipal() != null) {
            c.put("HttpServletRequest.userPrincipal", request.getUserPrincipal().getName());
        }
        return c;
    }

    /** As the kernel: a security context is one of the person's "Assigned Security Context" connections. */
    private static boolean assigned(String user, String securityContext) throws MatrixException {
        matrix.db.Kernel k = matrix.db.Kernel.get();
        for (matrix.db.Kernel.Bus person : k.find("Person", user, "*", "")) {
            for (matrix.db.Kernel.Conn c : k.rels(person, "Assigned Security Context", true)) {
                if (c.to.name.equals(securityContext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** As getAuthenticatedContext; the platform's form declares the IOException of its sign-in call. */
    public Context authenticate(HttpServletRequest request) throws java.io.IOException {
        return getAuthenticatedContext(request, false);
    }

    private static final ThreadLocal<String> SERVICE_NAME = new ThreadLocal<>();

    /** Names the service the current request runs, for the platform's logs. */
    public static void declareServiceName(String name) {
        SERVICE_NAME.set(name);
    }

    public static String getServiceName() {
        return SERVICE_NAME.get();
    }

    /** Ends the request with a JSON error of the given status and code. */
    public void throwException(Response.Status status, String code, String message, HttpServletRequest request) {
        throw new JsonWebApplicationException(status, code, message);
    }

    public void throwException(Response.Status status, String code, String message, HttpServletRequest request,
            Exception cause) {
        throwException(status, code, message, request);
    }
}
