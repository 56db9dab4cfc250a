/*
 * Stand-in for the kernel web framework's com.calnera.servlet.Framework (sign-in server, see README: stubs/):
 * a request is signed in when its session holds a kernel Context or it carries HTTP Basic credentials;
 * the frame context is a new Context connected as that user, and a failed sign-in is kept for getError;
 * the file server (MCS) URL is kept in the HTTP session.
 */
package com.calnera.servlet;

import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class Framework {

    static final String SESSION_CONTEXT = "ematrix.context";
    static final String ERROR_ATTRIBUTE = Framework.class.getName() + ".error";

    private Framework() {
    }

    private static Context sessionContext(HttpServletRequest request) {
        HttpSession s = request.getSession(false);
        return s == null ? null : (Context) s.getAttribute(SESSION_CONTEXT);
    }

    public static boolean isLoggedIn(HttpServletRequest request) {
        return sessionContext(request) != null || RestService.basicCredentials(request) != null;
    }

    /** A context of its own for this request, signed in as the session's or the Basic header's user. */
    public static Context getFrameContext(HttpServletRequest request, String role, String application) {
        Context main = sessionContext(request);
        String user;
        String password;
        if (main != null) {
            user = main.getUser();
            password = main.getPassword();
        } else {
            String[] credentials = RestService.basicCredentials(request);
            user = credentials[0];
            password = credentials[1];
        }
        Context ctx = new Context("", user, password);
        ctx.setRole(role != null ? role : main != null ? main.getRole() : null);
        try {
            ctx.connect();
            return ctx;
        } catch (MatrixException e) {
            request.setAttribute(ERROR_ATTRIBUTE, new MatrixServletException(e.getMessage(), e));
            return null;
        }
    }

    /** Keeps the file server (MCS) URL in the HTTP session. */
    public static void setMCSUrl(HttpSession session, String url) {
        session.setAttribute("MCSURL", url);
    }

    public static MatrixServletException getError(HttpServletRequest request) {
        Object e = request.getAttribute(ERROR_ATTRIBUTE);
        return e instanceof MatrixServletException ? (MatrixServletException) e
                : new MatrixServletException("not signed in", null);
    }
}
