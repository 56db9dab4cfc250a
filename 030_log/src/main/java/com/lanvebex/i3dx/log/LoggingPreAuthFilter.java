/*
 * Servlet filter that seeds the MDC for each request with the session id, a request id, the tenant
 * and the client IP, echoes the request id in a response header, and clears the MDC once the rest
 * of the chain returns. The request id comes from the x-request-id header or is a fresh random
 * UUID, and it is also stored as a request attribute. Everything put in the MDC, including values
 * that later filters add, lives only until the finally block clears the thread's MDC.
 */
package com.lanvebex.i3dx.log;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.MDC;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LoggingPreAuthFilter implements Filter {

  private static final String HEADER_REQUEST_ID = "x-request-id";
  private static final String HEADER_HOST = "host";
  private static final String HEADER_FORWARDED_HOST = "x-forwarded-host";
  private static final String HEADER_FORWARDED_FOR = "x-forwarded-for";
  private static final String SESSION_ID = "session_id";
  private static final String ATTR_REQUEST_ID = "com.lanvebex.i3dx.requestId";

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(LoggingPreAuthFilter.class);

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

    //initialize request_id to null
    String requestId = null;

    if (request instanceof HttpServletRequest) {

      final HttpServletRequest hsr = (HttpServletRequest) request;

      //store the session id in MDC
      MDC.put(SESSION_ID, hsr.getSession().getId());

      //bridge the request-id to MDC
      requestId = hsr.getHeader(HEADER_REQUEST_ID);
      // An incoming id is kept, so one id can follow a request across services; a new UUID is
      // generated only when the header is absent.
      if (requestId == null) {
        requestId = UUID.randomUUID().toString();
        LOGGER.trace("Request has no requestId, created one here with value {}", requestId);
      }
      // Also stored as a request attribute, so later components can read it from the request
      // itself.
      hsr.setAttribute(ATTR_REQUEST_ID, requestId);
      MDC.put(I3DXAuditLog.MDC_REQUEST_ID, requestId);

      //search for the tenant under x-forwarded-host
      Optional<String> tenant = findTenant(hsr);
      if (tenant.isPresent()) {
        //the tenant is stored in upper case
        MDC.put(I3DXAuditLog.MDC_TENANT_KEY, tenant.get().toUpperCase());
      } else {
        LOGGER.debug("Request has no tenant in headers");
      }

      //retrieve clientIP
      if (hsr.getHeader(HEADER_FORWARDED_FOR) != null) {
        // The whole x-forwarded-for value is stored as is, so with several proxies it can be a
        // comma-separated list.
        MDC.put(I3DXAuditLog.MDC_CLIENTIP_KEY, hsr.getHeader(HEADER_FORWARDED_FOR));
      } else {
        //fall back to the remote host
        MDC.put(I3DXAuditLog.MDC_CLIENTIP_KEY, hsr.getRemoteHost());
        LOGGER.info("ClientIP has been retrieved using getRemoteHost(), corresponding header is not set");
      }

    } else {
      LOGGER.warn("Request has type {}, which is not HttpServletRequest", request.getClass().getName());
    }

    if (response instanceof HttpServletResponse) {
      final HttpServletResponse hsr = (HttpServletResponse) response;
      //set the response header
      hsr.setHeader(HEADER_REQUEST_ID, requestId);
    }

    try {
      chain.doFilter(request, response);
    } finally {
      // clear removes every MDC key on this thread, including those the post-auth filter added, so
      // a pooled thread does not carry values into its next request.
      MDC.clear();
    }
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    //nothing to do
  }

  /**
   * Prefers x-forwarded-host over host and takes the text before the first hyphen: "tn1-app.host"
   * gives "tn1", which the caller stores as "TN1". A value with no hyphen, or one starting with a
   * hyphen (index 0), yields no tenant.
   */
  private static Optional<String> findTenant(HttpServletRequest hsr)
  {
    String value = hsr.getHeader(HEADER_FORWARDED_HOST);
    if(value == null) {
      value = hsr.getHeader(HEADER_HOST);
    }

    if (value != null) {
      int idx = value.indexOf('-');

      if (idx > 0) {
        return Optional.of(value.substring(0, idx));
      }
      else
      {
        LOGGER.debug("Tenant not found in {}", value);
      }
    }

    return Optional.empty();
  }
}
