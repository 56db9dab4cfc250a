/*
 * Stand-in for the sign-in server's CAS client filter (see README: stubs/): a request with HTTP Basic
 * credentials that the kernel accepts gets a session holding that user's CAS assertion, where the CAS
 * client keeps it after validating a ticket; wrong credentials are answered 401, a request without
 * credentials passes as it is.
 */
package com.lanvebex.dspassport.cas.client.filter;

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

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CASSignInFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            String user = colon < 0 ? pair : pair.substring(0, colon);
            Context ctx = new Context("", user, colon < 0 ? "" : pair.substring(colon + 1));
            try {
                ctx.connect();
                ctx.shutdown();
            } catch (MatrixException e) {
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                return;
            }
            request.getSession(true).setAttribute("_const_cas_assertion_", new AssertionImpl(new AttributePrincipalImpl(user)));
        }
        chain.doFilter(req, res);
    }
}
