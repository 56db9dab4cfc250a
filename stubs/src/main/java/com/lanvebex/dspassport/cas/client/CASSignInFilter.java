/*
 * Stand-in for the CAS sign-in of the platform's web applications (the CAS client's authentication and
 * ticket-validation filters with the sign-in server behind them, see README: stubs/): a request whose
 * session holds no CAS assertion signs in with HTTP Basic credentials of a kernel person, and the
 * filter keeps the assertion (principal = that person, no attributes) in the session as the CAS client
 * does; a request that cannot sign in is answered 401.
 */
package com.lanvebex.dspassport.cas.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CASSignInFilter implements Filter {

    static final String CAS_ASSERTION = "_const_cas_assertion_";

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute(CAS_ASSERTION) == null) {
            String h = request.getHeader("Authorization");
            if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
                ((HttpServletResponse) res).sendError(401, "no credentials");
                return;
            }
            String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            String user = colon < 0 ? pair : pair.substring(0, colon);
            try {
                new Context("", user, colon < 0 ? "" : pair.substring(colon + 1)).connect();
            } catch (MatrixException e) {
                ((HttpServletResponse) res).sendError(401, e.getMessage());
                return;
            }
            request.getSession(true).setAttribute(CAS_ASSERTION, new AssertionImpl(new AttributePrincipalImpl(user)));
        }
        chain.doFilter(req, res);
    }
}
