/*
 * Servlet filter that, after authentication, copies the CAS principal's name, ssoId and optionally
 * user_uuid from the session's assertion into the MDC. It can then write AUTHD_REQUEST_BEGIN and
 * AUTHD_REQUEST_END audit events around the rest of the chain. Which events are written, and
 * whether the user UUID replaces the user name, are fixed once in init from filter parameters.
 * Both events read request_id from the MDC, so it is present only when something earlier on the
 * same thread put it there, such as the pre-auth filter.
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
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.MDC;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LoggingPostAuthFilter implements Filter {

  private static final String HEADER_CLIENT_STEP_NAME = "clientStepName";
  private static final String HEADER_ODT_NAME = "odtName";
  private static final String HEADER_CLIENT_STACK = "clientStack";
  private static final String HEADER_CONTENT_LENGTH = "Content-Length";
  private static final String HEADER_REQUEST_INFORMATION = "X-3DX-Request-Information";

  private static final String REQUEST_ID = "request_id";
  private static final String EVENT_START = "AUTHD_REQUEST_BEGIN";
  private static final String EVENT_END= "AUTHD_REQUEST_END";

  /**
   * These flags are written only by init and afterwards only read by doFilter.
   */
  private boolean _generateAuthReqBegin = false;
  private boolean _generateAuthReqEnd = false;

  private boolean useUserUUID = false;

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(LoggingPostAuthFilter.class);

  @Override
  public void destroy() {
  }


  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

    if (request instanceof HttpServletRequest) {

      final HttpServletRequest hsr = (HttpServletRequest)request;

      //try to retrieve user attributes from principal
      final HttpSession session = hsr.getSession();

      // getSession() with no argument creates a session when none exists, so session is never null
      // here. The assertion is read under the attribute name used by the CAS client.
      final Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");

      String userUuid = null;
      if (assertion != null && assertion.getPrincipal() != null) {
        final AttributePrincipal attributePrincipal = assertion.getPrincipal();
        // The principal name is put first, so user_name is set even when the ssoId attribute is
        // absent.
        MDC.put(I3DXAuditLog.MDC_USERNAME_KEY, attributePrincipal.getName());

        final Map<String,?> attrs = attributePrincipal.getAttributes();

        final String ssoId = (String) attrs.get("ssoId");

        if (ssoId != null) {
          MDC.put(I3DXAuditLog.MDC_SSOID_KEY, ssoId);
        } else {
          LOGGER.debug("Session {} has no attribute ssoId", session.getId());
        }

        userUuid = (String)attrs.get("user_uuid");
        // When enabled, user_name is overwritten with the UUID, which is null if the principal has
        // no user_uuid attribute.
        if (useUserUUID)
        {
          MDC.put(I3DXAuditLog.MDC_USERNAME_KEY, userUuid);
        }
      } else {
        LOGGER.debug("Request http session with id {} has no assertion or principal attribute", session.getId());
      }

      if(_generateAuthReqBegin) {
        //start by logging information on the request
        Map<String, Object> beginArgs = new HashMap<>();
        beginArgs.put("session_id", session.getId());
        // MDC.get may return null here; buildDataObject then drops the key instead of writing a
        // JSON null.
        beginArgs.put(REQUEST_ID, MDC.get(REQUEST_ID));
        beginArgs.put("url", hsr.getRequestURL().toString());
        beginArgs.put("http_method", hsr.getMethod());

        if (userUuid != null) {
          beginArgs.put("user_uuid", userUuid);
        }

        if (hsr.getHeader(HEADER_CLIENT_STEP_NAME) != null) {
          beginArgs.put("client_step_name", hsr.getHeader(HEADER_CLIENT_STEP_NAME));
        }

        if (hsr.getHeader(HEADER_ODT_NAME) != null) {
          beginArgs.put("odt_name", hsr.getHeader(HEADER_ODT_NAME));
        }

        if (hsr.getHeader(HEADER_CLIENT_STACK) != null) {
          beginArgs.put("client_stack", hsr.getHeader(HEADER_CLIENT_STACK));
        }

        if (hsr.getHeader(HEADER_REQUEST_INFORMATION) != null) {
          beginArgs.put("request_information", hsr.getHeader(HEADER_REQUEST_INFORMATION));
        }

        beginArgs.put("server_process", ManagementFactory.getRuntimeMXBean().getName());
        beginArgs.put("thread_name", Thread.currentThread().getName());

        // getContentLength returns -1 when the length is unknown, so only requests with a declared
        // non-empty body get i_request_size.
        if (hsr.getContentLength() > 0) {
          beginArgs.put("i_request_size", hsr.getContentLength());
        }

        I3DXAuditLog.logEvent(EVENT_START, beginArgs);
      }
    } else {
      LOGGER.warn("Request has type {}, which is not HttpServletRequest", request.getClass().getName());

    }

    // The finally block writes the end event even when a later filter or the servlet throws; the
    // exception still propagates after logging.
    try {
      chain.doFilter(request, response);
    } finally {

      if (response instanceof HttpServletResponse && _generateAuthReqEnd) {
        //on request ending (both SUCCESS and FAILURE), log the status and number of bytes written
        final HttpServletResponse hsr = (HttpServletResponse) response;
        Map<String, Object> endArgs = new HashMap<>();
        endArgs.put("i_status_code", hsr.getStatus());
        endArgs.put(REQUEST_ID, MDC.get(REQUEST_ID));

        if (hsr.getHeader(HEADER_CONTENT_LENGTH) != null) {
          // The size comes from the Content-Length response header, parsed as an int, and is left
          // out when that header is not set.
          endArgs.put("i_response_size", Integer.parseInt(hsr.getHeader(HEADER_CONTENT_LENGTH)));
        }

        I3DXAuditLog.logEvent(EVENT_END, endArgs);
      }
    }
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    // parseBoolean accepts "true" in any case; any other non-empty value, such as "yes", turns the
    // option off.
    final String useUserUUIDStr = config.getInitParameter("useUserUUID");
    if (useUserUUIDStr != null && !useUserUUIDStr.isEmpty()) {
      useUserUUID = Boolean.parseBoolean(useUserUUIDStr);
    }

    final String _auditEvents = config.getInitParameter("auditLogEvents");

    if (_auditEvents != null && !_auditEvents.isEmpty())
    {
      // This is a substring test, so one parameter like "AUTHD_REQUEST_BEGIN,AUTHD_REQUEST_END"
      // enables both events whatever the separator. A missing or empty parameter leaves both
      // disabled.
      if (_auditEvents.contains(EVENT_START))
      {
        this._generateAuthReqBegin = true;
      }

      if (_auditEvents.contains(EVENT_END))
      {
        this._generateAuthReqEnd = true;
      }
    }
  }

}
