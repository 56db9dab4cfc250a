/*
 * Decides whether the HTTP client re-executes a TicketPushRequest after an IOException, and
 * records the failure in its status. It reads the request object from the context attribute
 * "request", which TicketPushRequest.run() sets; if the attribute is missing or of another type,
 * nothing is retried. Checks run in a fixed order: read timeouts, unknown hosts and SSL failures
 * stop at once, while connect timeouts and requests without an entity retry while attempts remain.
 * Any other IOException stops. These retries happen inside one client execute call, separate from
 * the try loop in run().
 */
package com.lanvebex.i3dx.appsservices.ticket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketPushRequestRetryHandler implements HttpRequestRetryHandler {
  
  /**
   * Retries are allowed while executionCount is below this value: with 3, failures on executions 1
   * and 2 may retry, and the third stops.
   */
  private int maxTries;
  
  public TicketPushRequestRetryHandler(int maxTries) {
    super();
    this.maxTries = maxTries;
  }

  public TicketPushRequestRetryHandler() {    
    // Defaults to a limit of 3 executions.
    this(3);
  }

  @Override
  public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

    final Logger logger = LoggerFactory.getLogger(TicketPushRequestRetryHandler.class);

    // Retrieve the TicketPushRequest from the context
    Object uc = context.getAttribute("request");
    if (uc == null) {
      logger.error("request not found in HTTP context");
      return false;
    }
    if (uc instanceof TicketPushRequest) {

      TicketPushRequest ticketPushRequest = (TicketPushRequest) uc;
      // The lap name carries the execution count, for example "retry handler 2" after the second
      // failed execution.
      ticketPushRequest.getPcs().lap("retry handler "+executionCount);

      // Check current number of attempts
      boolean sendRetry = (executionCount < maxTries);

      // Read timeouts are not retried because a POST may already have reached the server.
      // ConnectTimeoutException is itself an InterruptedIOException, so it is excluded here and
      // handled by its own branch below.
      if (exception instanceof InterruptedIOException && !(exception instanceof ConnectTimeoutException)) {
        // Timeout
        logger.error("[TicketPushRequest {}] RESPONSE InterruptedIOException after {}ms for request for service {} {}",
            ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
            ticketPushRequest.getUri());
        logger.error("InterruptedIOException", exception);
        ticketPushRequest.setStatus("ko InterruptedIOException " + exception.getMessage());
        return false;
      }

      if (exception instanceof UnknownHostException) {
        // Unknown host
        logger.error("[TicketPushRequest {}] RESPONSE UnknownHostException after {}ms for request for service {} {}",
            ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
            ticketPushRequest.getUri());
        logger.error("UnknownHostException", exception);
        ticketPushRequest.setStatus("ko UnknownHostException " + exception.getMessage());
        return false;
      }

      if (exception instanceof ConnectTimeoutException) {
        // Connection timeout
        logger.error("[TicketPushRequest {}] RESPONSE ConnectTimeoutException after {}ms for request for service {} {}",
            ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
            ticketPushRequest.getUri());
        logger.error("ConnectTimeoutException", exception);
        ticketPushRequest.setStatus("ko ConnectTimeoutException " + exception.getMessage());
        // A connection that never opened cannot have delivered the POST, so this branch may retry,
        // within the maxTries limit.
        return sendRetry;
      }

      if (exception instanceof SSLException) {
        // SSL handshake exception
        logger.error("[TicketPushRequest {}] RESPONSE SSLException after {}ms for request for service {} {}",
            ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
            ticketPushRequest.getUri());
        logger.error("SSLException", exception);
        ticketPushRequest.setStatus("ko SSLException " + exception.getMessage());
        return false;
      }

      // A push is an HttpPost, which encloses an entity, so pushes skip this branch and reach the
      // final refusal below.
      if (!(HttpClientContext.adapt(context).getRequest() instanceof HttpEntityEnclosingRequest)) {
        // Request is idempotent
        logger.error("[TicketPushRequest {}] RESPONSE IDEMPOTENT after {}ms for request for service {} {}",
            ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
            ticketPushRequest.getUri());
        logger.error("Request is idempotent", exception);
        ticketPushRequest.setStatus("ko Request idempotent " + exception.getMessage());
        return sendRetry;
      }

      // Other error
      logger.error("[TicketPushRequest {}] RESPONSE IOException after {}ms for request for service {} {}",
          ticketPushRequest.id(), ticketPushRequest.getRequestDuration(), ticketPushRequest.getService(),
          ticketPushRequest.getUri());
      logger.error("IOException", exception);
      // The status keeps the exception class name, so the kind of failure is visible without
      // reading the log.
      ticketPushRequest.setStatus("ko IOException(" + exception.getClass().getName() + ") " + exception.getMessage());
      return false;

    } else {
      logger.error("Expected request in HTTP context to be an instance of {} but found {}", TicketPushRequest.class, uc.getClass());      
    }
    
    // Reached only when the context holds an object that is not a TicketPushRequest.
    return false;
  }
}
