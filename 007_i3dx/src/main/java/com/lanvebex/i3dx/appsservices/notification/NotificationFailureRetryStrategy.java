package com.lanvebex.i3dx.appsservices.notification;

import com.lanvebex.i3dx.appsservices.synchro.JSONResponse;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NotificationFailureRetryStrategy.
 */
public class NotificationFailureRetryStrategy implements ServiceUnavailableRetryStrategy {

	/** The maximum number of times. */
	private int tries;

	/** The interval between the subsequent auto-retries in milliseconds. */
	private long retryInterval;

	/**
	 * Gets the retry interval.
	 * 
	 * @return the retry interval
	 */
	public long getRetryInterval() {
		return retryInterval;
	}

	/**
	 * Creates a new NotificationFailureRetryStrategy instance.
	 * 
	 * @param tries
	 *            the maximum number of tries
	 * @param retryInterval
	 *            the retry interval
	 */
	public NotificationFailureRetryStrategy(int tries, long retryInterval) {
		super();
		this.tries = tries;
		this.retryInterval = retryInterval;
	}

	/**
	 * Creates a new NotificationFailureRetryStrategy instance.
	 */
	public NotificationFailureRetryStrategy(int tries) {
		// Default wait of 3000 ms between retries.
		this(tries, 3000);
	}

	/**
	 * Creates a new NotificationFailureRetryStrategy instance.
	 */
	public NotificationFailureRetryStrategy() {
		this(3, 3000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.client.ServiceUnavailableRetryStrategy#retryRequest(org.apache.http.HttpResponse, int,
	 * org.apache.http.protocol.HttpContext)
	 */
	public boolean retryRequest(final HttpResponse response, int executionCount, final HttpContext context) {

		Logger logger = LoggerFactory.getLogger(NotificationFailureRetryStrategy.class);
		// Read before the notification check, so a null response fails before any logging.
		int httpCode = response.getStatusLine().getStatusCode();
		// get target host from context
		HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		Notification notification = (Notification) context.getAttribute("notification");
		if (notification == null) {
			logger.error("Notification is NULL in NotificationFailureRetryStrategy in request to host {}", targetHost.getHostName());
			return false;
		}

		// Just get the response body and check it
		notification.recordResponseDate();
		// Clearing first makes readHttpResponse read this attempt's response instead of returning
		// a cached body.
		notification.resetResponseBody();
		if (httpCode != 200) {
			logger.error("{} {} FAIL [{}/{} @ {}ms] code {}", notification, targetHost.getHostName(), executionCount, tries, retryInterval, httpCode);
			// The body of the last non-200 response is kept for the FAILURE callback; earlier
			// attempts are never read.
			if (executionCount >= tries) {
				if (notification.readHttpResponse(response) == false) {
					logger.error("{} {} FAIL [{}/{} @ {}ms] code {} IMPOSSIBLE TO READ RESPONSE", notification, targetHost.getHostName(),
							executionCount, tries, retryInterval, httpCode);
				}
				// retry disabled
				return false;
			}
			return true;
		}

		// HTTP Code is OK
		if (notification.readHttpResponse(response) == false) {
			logger.error("{} {} FAIL [{}/{} @ {}ms] code {} IMPOSSIBLE TO READ RESPONSE", notification, targetHost.getHostName(), executionCount,
					tries, retryInterval, httpCode);
			// An unreadable 200 body is retried until tries is reached.
			return executionCount >= tries ? false : true;
		}

		try {
			// The stream is consumed here, so Notification.send() reuses this cached body instead
			// of reading again.
			JSONResponse ajaxResponseData = new JSONResponse(notification.getResponseBody());
			// Code 0 in the JSON body ends retries as success, 1 retries, and any other value
			// stops without retrying.
			if (ajaxResponseData.getCode() == 0) {
				// Response code is OK
				logger.debug("{} {} OK [{}/{} @ {}ms] code {}/0 message {}", notification, targetHost.getHostName(), executionCount, tries,
						retryInterval, httpCode, ajaxResponseData.getMessage());
				return false;
			}
			if (ajaxResponseData.getCode() == 1) {
				// Response code is failure... retry
				logger.error("{} {} FAIL [{}/{} @ {}ms] code {}/1 message {}", notification, targetHost.getHostName(), executionCount, tries,
						retryInterval, httpCode, ajaxResponseData.getMessage());
				return executionCount >= tries ? false : true;
			}
			// Any other response code: no retry
			logger.error("{} {} FAIL [{}/{} @ {}ms] code {}/2 message {}", notification, targetHost.getHostName(), executionCount, tries,
					retryInterval, httpCode, ajaxResponseData.getMessage());
			return false;

		} catch (IOException e) {
			logger.error("{} {} FAIL [{}/{} @ {}ms] code {} RESPONSE PARSE ERROR. json is null", notification, targetHost.getHostName(),
					executionCount, tries, retryInterval, httpCode);
			logger.error(notification.toString() + " IOException", e);
			logger.debug(notification.dumpResponseBody());
			// Unparsable JSON is retried like code 1.
			return executionCount >= tries ? false : true;
		}
	}
}
