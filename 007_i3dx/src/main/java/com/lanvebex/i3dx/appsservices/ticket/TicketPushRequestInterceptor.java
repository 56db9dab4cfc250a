/*
 * Request interceptor that strips Content-Length and stamps the send time on the TicketPushRequest
 * stored under "request" in the HTTP context. If that attribute is missing or holds another type,
 * it only logs and lets the request continue unchanged.
 */
package com.lanvebex.i3dx.appsservices.ticket;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketPushRequestInterceptor implements HttpRequestInterceptor {
  
  public TicketPushRequestInterceptor() {
  }
  
  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    
    final Logger logger = LoggerFactory.getLogger(TicketPushRequestInterceptor.class);

    /*
     * Drop any Content-Length header set on the request
     */
    request.removeHeaders(HttpHeaders.CONTENT_LENGTH);

    Object uc = context.getAttribute("request");
    if (uc == null) {
      logger.error("request not found in HTTP context");
      logger.error("Cannot record request start time");
      return;
    }
    if (uc instanceof TicketPushRequest) {
      TicketPushRequest ticketPushRequest = (TicketPushRequest) uc;
      logger.debug("[TicketPushRequest {}] Record start time for service {} {}", ticketPushRequest.id(),
          ticketPushRequest.getService(), ticketPushRequest.getUri());
      // Resets start, so getRequestDuration() in the response and retry handlers measures from
      // this point.
      ticketPushRequest.recordSendTime();
    } else {
      logger.error("Expected request in HTTP context to be an instance of {} but found {}", TicketPushRequest.class, uc.getClass());
      logger.error("Cannot record request start time");
    }
  }
}
