/*
 * Implements HttpClient's IOException retry hook for user push requests. It works on the
 * UserPushRequest stored under the "request" context attribute. Each decision laps the request's
 * timer and sets a "ko ..." status naming the failure. Only a connect timeout, or a failure on a
 * request without an entity, can be retried, and only while executionCount is below maxTries.
 * Interrupted I/O, unknown hosts, SSL failures and entity-carrying requests are never retried. If
 * the context attribute is missing or of the wrong type, it logs an error and refuses to retry.
 */
package com.lanvebex.i3dx.appsservices.push;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPushRequestRetryHandler implements HttpRequestRetryHandler {
	/**
	 * HttpClient passes an executionCount that starts at 1. A value of 0 or 1 therefore disables
	 * retries, and the default of 3 allows at most three sends.
	 */
	private int maxTries = 3;

	public UserPushRequestRetryHandler(int maxTries) {
		super();
		this.maxTries = maxTries;
	}

	public UserPushRequestRetryHandler() {
		this(3);
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		Logger logger = LoggerFactory.getLogger(UserPushRequestRetryHandler.class);

		Object obj = context.getAttribute("request");

		if (obj != null) {
			if (obj instanceof UserPushRequest) {
				UserPushRequest upr = (UserPushRequest) obj;

				// The lap happens before any branch, so every failure is timed, including the ones
				// that are not retried.
				upr.getPcs().lap("retry handler " + executionCount);

				// Computed up front but used only by the connect-timeout and idempotent branches.
				// For example, with maxTries 3, execution 2 gives true and execution 3 gives
				// false.
				boolean ret = (executionCount < maxTries);

				// Do not retry for these kinds of exceptions, except connection timeouts
				if (exception instanceof InterruptedIOException && !(exception instanceof ConnectTimeoutException)) {
					// Timeout
					logger.error("[UserPushRequest {}] RESPONSE InterruptedIOException after {}ms for request for service {} {}",
							new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
					logger.error("InterruptedIOException", exception);
					upr.setAllStatus("ko InterruptedIOException " + exception.getMessage());
					return false;
				} else if (exception instanceof UnknownHostException) {
					// Unknown host
					logger.error("[UserPushRequest {}] RESPONSE UnknownHostException after {}ms for request for service {} {}",
							new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
					logger.error("UnknownHostException", exception);
					upr.setAllStatus("ko UnknownHostException " + exception.getMessage());
					return false;
				} else if (exception instanceof ConnectTimeoutException) {
					// Connection timeout
					logger.error("[UserPushRequest {}] RESPONSE ConnectTimeoutException after {}ms for request for service {} {}",
							new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
					logger.error("ConnectTimeoutException", exception);
					upr.setAllStatus("ko ConnectTimeoutException " + exception.getMessage());
					// This branch is reachable only because the first test excludes
					// ConnectTimeoutException, which is itself an InterruptedIOException. It is
					// the one listed exception that may be retried.
					return ret;
				} else if (exception instanceof SSLException) {
					// SSL handshake exception
					logger.error("[UserPushRequest {}] RESPONSE SSLException after {}ms for request for service {} {}",
							new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
					logger.error("SSLException", exception);
					upr.setAllStatus("ko SSLException " + exception.getMessage());
					return false;
				}

				HttpClientContext clientContext = HttpClientContext.adapt(context);
				HttpRequest request = clientContext.getRequest();
				// A request counts as idempotent when it carries no entity. One with an entity
				// skips this branch and falls through to the generic IOException case, which
				// returns false.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// Retry if the request is considered idempotent
					logger.error("[UserPushRequest {}] RESPONSE IDEMPOTENT after {}ms for request for service {} {}",
							new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
					logger.error("Request is idempotent", exception);
					upr.setAllStatus("ko Request idempotent " + exception.getMessage());
					return ret;
				}

				// anything else
				logger.error("[UserPushRequest {}] RESPONSE IOException after {}ms for request for service {} {}",
						new Object[] { upr.id(), upr.getRequestDuration(), upr.getService(), upr.getUri() });
				logger.error("IOException", exception);
				// The exception's class name is included in the status because this branch covers
				// any IOException not matched above.
				upr.setAllStatus("ko IOException(" + exception.getClass().getName() + ") " + exception.getMessage());

				return false;
			} else {
				logger.error("Expected request in HTTP context to be an instance of {} but found {}",
						UserPushRequest.class, obj.getClass());
				return false;
			}
		} else {
			logger.error("request not found in HTTP context");
			return false;
		}
	}
}
