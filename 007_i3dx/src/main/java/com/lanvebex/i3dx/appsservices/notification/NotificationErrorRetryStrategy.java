package com.lanvebex.i3dx.appsservices.notification;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.LoggerFactory;

/**
 * The Class NotificationErrorRetryStrategy.
 */
public class NotificationErrorRetryStrategy implements HttpRequestRetryHandler {

	/** Maximum number of allowed tries if the request fails with an I/O error. */
	private int tries;

	/**
	 * Creates a new NotificationErrorRetryStrategy instance.
	 * 
	 * @param tries
	 *            Number of retry.
	 */
	public NotificationErrorRetryStrategy(int tries) {
		super();
		// Switches off java.util.logging for this class only, each time one is built.
		Logger.getLogger(NotificationErrorRetryStrategy.class.getName()).setLevel(Level.OFF);
		this.tries = tries;
	}

	/**
	 * Creates a new NotificationErrorRetryStrategy instance.
	 */
	public NotificationErrorRetryStrategy() {
		this(3);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.client.HttpRequestRetryHandler#retryRequest(java.io.IOException, int,
	 * org.apache.http.protocol.HttpContext)
	 */
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

		org.slf4j.Logger logger = LoggerFactory.getLogger(NotificationErrorRetryStrategy.class);
		// get target host from context
		HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		// Returning false here disables retries for any request sent without the "notification"
		// context attribute.
		Notification notification = (Notification) context.getAttribute("notification");
		if (notification == null) {
			// A missing target host attribute throws here instead of logging.
			logger.error("Notification is NULL in NotificationErrorRetryStrategy in request to host {}", targetHost.getHostName());
			return false;
		}

		// Marks every failed attempt, so the response date ends up as the time of the last
		// attempt.
		notification.recordResponseDate();
		LoggerFactory.getLogger(NotificationErrorRetryStrategy.class).error("{} {} ERROR [{}/{}] {}", notification, targetHost.getHostName(),
				executionCount, tries, exception.toString());
		// executionCount starts at 1, so with tries 3 the request is sent at most three times.
		if (executionCount >= tries) {
			// Do not retry if over max retry count
			return false;
		}
		// Timeouts are retried even for requests that are not idempotent.
		if (exception instanceof InterruptedIOException) {
			// Timeout, retry
			return true;
		}
		if (exception instanceof UnknownHostException) {
			// Unknown host
			return false;
		}
		if (exception instanceof ConnectException) {
			// Connection refused
			return false;
		}
		if (exception instanceof SSLException) {
			// SSL handshake exception
			return false;
		}
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		// POST and PUT carry an entity and count as non-idempotent, but both branches below return
		// true, so they are retried too.
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		if (idempotent) {
			// Retry if the request is considered idempotent
			return true;
		}
		return true;
	}
}
