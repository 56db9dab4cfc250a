/*
 * Before each request is sent, it removes any Content-Length header and records the send time on
 * the UserPushRequest stored under the "request" context attribute. The retry handler and the
 * service-unavailable strategy read that same attribute. When the attribute is missing or has
 * another type, it only logs errors and does not stop the request.
 */
package com.lanvebex.i3dx.appsservices.push;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPushRequestInterceptor implements HttpRequestInterceptor
{

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestInterceptor.class);

		// Done unconditionally, even when no UserPushRequest is found in the context.
		request.removeHeaders("Content-Length");
		
		Object obj = context.getAttribute("request");
		
		if (obj != null)
		{
			if (obj instanceof UserPushRequest)
			{
				UserPushRequest upr = (UserPushRequest) obj;
				
				logger.debug("[UserPushRequest {}] Record start time for service {} {}",
								new Object[] { upr.id(), upr.getService(), upr.getUri() });
			
				upr.recordSendTime();
			}
			else
			{
				logger.error("Expected request in HTTP context to be an instance of {} but found {}", UserPushRequest.class, obj.getClass());
				logger.error("Cannot record request start time");
			}
		}
		else
		{
			logger.error("request not found in HTTP context");
			logger.error("Cannot record request start time");
		}
	}	
}
