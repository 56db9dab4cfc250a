/*
 * Decides, for Apache HttpClient, whether a response should be retried and how long to wait before
 * the next try. It looks up the TicketPushRequest stored in the HTTP context under "request" and
 * writes a "ko" status text onto it for any non-200 outcome. A 200 ends without retry, codes below
 * 500 end with a failure, and codes of 500 and above retry until maxTries executions are reached.
 */
package com.lanvebex.i3dx.appsservices.ticket;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketPushRequestServiceUnavailableRetryStrategy implements
ServiceUnavailableRetryStrategy {
	/**
	 * Wait between retries, returned as-is by getRetryInterval, which HttpClient reads as
	 * milliseconds.
	 */
	private long delay;
	/**
	 * Counts executions, not retries: with 3, a 5xx on execution 1 or 2 is retried, and a 5xx on
	 * execution 3 stops.
	 */
	private int maxTries;
	
	public TicketPushRequestServiceUnavailableRetryStrategy(long delay, int maxTries) {
		this.delay = delay;
		this.maxTries = maxTries;
	}
	
	public TicketPushRequestServiceUnavailableRetryStrategy() {
		// Defaults to 3000 ms between tries and 3 executions in all.
		this(3000, 3);
	}

	@Override
	public boolean retryRequest(HttpResponse response, int executionCount,
			HttpContext context) {
		Logger logger = LoggerFactory.getLogger(TicketPushRequestServiceUnavailableRetryStrategy.class);
		
		Object oRequest = context.getAttribute("request");
		// Without a TicketPushRequest in the context there is nothing to record a status on, so
		// the response is never retried.
		if(oRequest == null) {
			logger.error("request not found in HTTP context");
			return false;
		}
		if(!(oRequest instanceof TicketPushRequest)) {
			logger.error("Expected request in HTTP context to be an instance of {} but found {}", TicketPushRequest.class, oRequest.getClass());
			return false;
		}
		TicketPushRequest request = (TicketPushRequest)oRequest;
	
		request.getPcs().lap("service unavailable handler " + executionCount);
		
		int code = response.getStatusLine().getStatusCode();
		
		if(code == 200) {
			logger.debug("[TicketPushRequest {}] Service {} execution {} status {} url {}", request.id(), request.getService(), executionCount, response.getStatusLine(), request.getUri());
			return false;
		}
	
		logger.warn("[TicketPushRequest {}] Service {} execution {} status {} url {}",request.id(), request.getService(), executionCount, response.getStatusLine(), request.getUri());
		logger.error("[TicketPushRequest {}] RESPONSE Code {} after {}ms for request for service {} {}", request.id(), code, request.getRequestDuration(), request.getService(), request.getUri());
	
		// Error below 500
		if(code < 500){
			// Done with executions
			logger.debug("[TicketPushRequest {}] Do not retry since code is lower than 500 for service {} {}", request.id(), request.getService(), request.getUri());
			// Codes below 500, such as 404, are final: the request keeps "ko " plus the status
			// line.
			request.setStatus("ko " + response.getStatusLine().toString());
			return false;
		}
		// Error >= 500, retry only if below max try
		if(executionCount < maxTries) {
			logger.debug(
					"[TicketPushRequest {}] Retry (max {} {}) for service {} {}", request.id(), maxTries, maxTries > 1?"tries":"try", request.getService(), request.getUri());
			request.setStatus("ko (Retrying) " + response.getStatusLine().toString()); 
			return true;

		}
		else {
			logger.debug("[TicketPushRequest {}] Maximum number of tries ({}) reached for service {} {}", request.id(), maxTries, request.getService(), request.getUri());
			request.setStatus("ko (max tries reached) " + response.getStatusLine().toString());
			return false;
		}
	}

	@Override
	public long getRetryInterval() {
		return this.delay;
	}

}
