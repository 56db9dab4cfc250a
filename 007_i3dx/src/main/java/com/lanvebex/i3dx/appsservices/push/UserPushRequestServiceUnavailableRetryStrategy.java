/*
 * Decides, after each HTTP response to a user push request, whether HttpClient resends it, based
 * on the UserPushRequest under the "request" context attribute. Status 200 stops without a retry.
 * Any other code below 500 fails at once. Codes of 500 and above are retried while executionCount
 * is below maxTries, waiting delay milliseconds each time. Every non-200 outcome writes a "ko ..."
 * status on the request, and every call laps its timer.
 */
package com.lanvebex.i3dx.appsservices.push;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPushRequestServiceUnavailableRetryStrategy implements
		ServiceUnavailableRetryStrategy {
	/**
	 * In milliseconds. getRetryInterval returns it unchanged, so every retry waits the same
	 * interval, 3000 ms by default.
	 */
	private long delay = 3000;
	private int maxTries = 3;

	public UserPushRequestServiceUnavailableRetryStrategy(long delay,
			int maxTries) {
		super();
		this.delay = delay;
		this.maxTries = maxTries;
	}

	public UserPushRequestServiceUnavailableRetryStrategy() {
		this(3000, 3);
	}

	@Override
	public boolean retryRequest(final HttpResponse response, final int executionCount, final HttpContext context) {
		Logger logger = LoggerFactory.getLogger(UserPushRequestServiceUnavailableRetryStrategy.class);
		
		Object obj = context.getAttribute("request");
		
		if (obj != null)
		{
			if (obj instanceof UserPushRequest)
			{
				UserPushRequest upr = (UserPushRequest) obj;

				upr.getPcs().lap("service unavailable handler " + executionCount);
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				// The 200 branch sets no status. If a retried request later succeeds, the status
				// still reads "ko (Retrying) ..." unless other code overwrites it.
				if (statusCode == 200)
				{
					// Success, no retry
					logger.debug("[UserPushRequest {}] Service {} execution {} status {} url {}",
							new Object[] { upr.id(), upr.getService(), executionCount, response.getStatusLine(),
									upr.getUri() });
					return false;
				}
				
				logger.warn("[UserPushRequest {}] Service {} execution {} status {} url {}",
						new Object[] { upr.id(), upr.getService(), executionCount, response.getStatusLine(),
								upr.getUri() });
				logger.error("[UserPushRequest {}] RESPONSE Code {} after {}ms for request for service {} {}",
						new Object[] { upr.id(), statusCode, upr.getRequestDuration(), upr.getService(), upr.getUri() });
				
				// retry for error codes >= 500
				if (statusCode < 500)
				{
					logger.debug("[UserPushRequest {}] Do not retry since code is lower than 500 for service {} {}",
							new Object[] { upr.id(), upr.getService(), upr.getUri() });
					upr.setAllStatus("ko " + response.getStatusLine().toString());
					return false;					
				}				
				
				// With the defaults, a 503 on executions 1 and 2 triggers a retry. A 503 on
				// execution 3 ends with "ko (max tries reached)", after three sends in total.
				if (executionCount < maxTries)
				{
					logger.debug("[UserPushRequest {}] Retry (max {} {}) for service {} {}",
								new Object[] { upr.id(), maxTries, maxTries > 1 ? "tries" : "try", upr.getService(), upr.getUri() });
					upr.setAllStatus("ko (Retrying) " + response.getStatusLine().toString());
					return true;
				}
				
				logger.debug("[UserPushRequest {}] Maximum number of tries ({}) reached for service {} {}",
						new Object[] { upr.id(), maxTries, upr.getService(), upr.getUri() });
				upr.setAllStatus("ko (max tries reached) " + response.getStatusLine().toString());
				return false;
			}
			
			else
			{
				logger.error("Expected request in HTTP context to be an instance of {} but found {}", UserPushRequest.class, obj.getClass());
				return false;
			}

		}
		else
		{
			logger.error("request not found in HTTP context");
			return false;
		}
	}

	@Override
	public long getRetryInterval() {
		return delay;
	}
}
