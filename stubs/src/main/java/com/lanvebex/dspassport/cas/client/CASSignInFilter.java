/*
 * Stand-in for the CAS sign-in of the platform's web applications (the CAS client's authentication and
 * ticket-validation filters, see README: stubs/): a request whose session holds no CAS assertion signs in
 * with HTTP Basic credentials of a kernel person (wrong ones are answered 401), or with a ?ticket= that the
 * CAS login stand-in (CASLoginServlet) issued for this service; otherwise it is redirected (302) to
 * <context>/cas/login?service=<request URL>, or to the login URL that the setting cas.login.url names. The filter keeps the assertion (principal = the person, with
 * the attributes CASLoginServlet reads from the kernel, and a proxy-granting ticket from which it gets proxy tickets
 * from CASLoginServlet) in the session as the CAS client does. URIs that
 * the init-param ignorePattern finds go through without sign-in.
 */
package com.lanvebex.dspassport.cas.client;

import com.lanvebex.platform.restServices.RestService;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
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

    /** Request URIs that the CAS client leaves alone (its ignorePattern init-param, a regular expression). */
    private java.util.regex.Pattern ignore;

    @Override
    public void init(FilterConfig config) {
        String p = config.getInitParameter("ignorePattern");
        ignore = p == null ? null : java.util.regex.Pattern.compile(p);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(false);
        boolean ignored = ignore != null && ignore.matcher(request.getRequestURI()).find();
        if (!ignored && (session == null || session.getAttribute(CAS_ASSERTION) == null)) {
            String[] credentials = RestService.basicCredentials(request);
            String query = request.getQueryString() == null ? "" : request.getQueryString();
            String service = request.getRequestURL() + (query.isEmpty() ? "" : "?" + query);
            service = service.replaceAll("([?&])ticket=[^&]*&?", "$1").replaceAll("[?&]$", "");
            String user;
            if (credentials != null) {
                user = credentials[0];
                try {
                    new Context("", user, credentials[1]).connect();
                } catch (MatrixException e) {
                    ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                    return;
                }
            } else {
                java.util.regex.Matcher t = java.util.regex.Pattern.compile("(?:^|&)ticket=([^&]*)").matcher(query);
                user = t.find() ? CASLoginServlet.validate(URLDecoder.decode(t.group(1), StandardCharsets.UTF_8), service) : null;
                if (user == null) {
                    String login = System.getProperty("cas.login.url", request.getScheme() + "://" + request.getServerName()
                            + ":" + request.getServerPort() + request.getContextPath() + "/cas/login");
                    ((HttpServletResponse) res).sendRedirect(login + "?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8));
                    return;
                }
            }
            request.getSession(true).setAttribute(CAS_ASSERTION,
                    new AssertionImpl(new AttributePrincipalImpl(user, CASLoginServlet.attributes(user), CASLoginServlet.grant(user),
                            CASLoginServlet::proxy)));
        }
        // When the request signed in with a ?ticket=, it goes on here with that ticket still in
        // its URL. The CAS client's validation filter, by default, first redirects to the same URL
        // without the ticket.
        chain.doFilter(req, res);
    }
}
