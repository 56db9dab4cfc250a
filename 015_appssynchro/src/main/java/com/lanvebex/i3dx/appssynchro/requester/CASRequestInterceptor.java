/*
 * Runs before each request the client sends, including those produced by redirects. It checks that
 * the context carries the original request under "request", then logs the cookie store and the
 * outgoing headers. For a GET to a URI matching the CAS login pattern, it makes sure the Accept
 * header asks for JSON, since the redirect strategy reads the login ticket out of that JSON
 * response body.
 */
package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASRequestInterceptor implements HttpRequestInterceptor {

	/**
	 * Called when the request is going to be sent to the server
	 */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		Logger logger = LoggerFactory.getLogger(CASRequestInterceptor.class);
		HttpClientContext cContext = HttpClientContext.adapt(context);
		logger.info("Outgoing request {} to host {}", request, cContext.getTargetHost().getHostName());
		Object originalRequest = cContext.getAttribute("request");
		// A missing "request" attribute makes originalRequest null, and the error branch then
		// throws the IOException below.
		if(originalRequest instanceof HttpRequestBase) {
			logger.debug("Original request is {}", originalRequest);

			logger.debug("<outgoing request cookies>");
			List<Cookie> cookies = cContext.getCookieStore().getCookies();
			for(Cookie c : cookies) {
				logger.debug(c.toString());
			}
			logger.debug("</outgoing request cookies>");

			// The pattern accepts "/login?service=" anywhere in the URI, so both relative and
			// absolute request URIs match; any other URI gets only logging.
			if(request.getRequestLine().getUri().matches(CASConstants.loginPattern)) {
				logger.debug("URI is a CAS login command {}", request.getRequestLine().getUri());
				//GET login ticket request: we expect a JSON response
				if(request.getRequestLine().getMethod().equalsIgnoreCase("get")) {
					//This is a get login ticket request
					logger.debug("This is a get login ticket request, only accept JSON response");
					Header accept = request.getFirstHeader("Accept");
					if(accept!=null) {
						//If JSON is not in the list, replace it
						logger.debug("Accept header is already set to {}", accept.getValue());
						// An Accept value that does not start with application/json, for example
						// "text/html", is replaced; a value like "application/json, text/plain" is
						// kept as it is.
						if(!accept.getValue().matches("application/json.*")) {
							logger.debug("Override Accept header with value application/json; charset=utf-8");
							request.removeHeader(accept);
							request.addHeader("Accept", "application/json; charset=utf-8");
						}
					} else {
						logger.debug("Set Accept header to application/json; charset=utf-8");
						request.addHeader("Accept", "application/json; charset=utf-8");
					} 
				} else {
					// POST requests to the login URI are left unchanged; the authentication POST
					// built by the redirect strategy already sets its own JSON Accept header.
					logger.debug("This is a {} method, nothing needs to be done", request.getRequestLine().getMethod());
				}
			}

			// Headers are logged after the Accept rewrite, so the log shows the value set here.
			logger.debug("<outgoing request headers>");
			Header[] all = request.getAllHeaders();
			for(Header a : all) {
				logger.debug("{}: {}", (Object)a.getName(), a.getValue());
			}
			logger.debug("</outgoing request headers>");

		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest == null ? null : originalRequest.getClass());
			throw new IOException("Unable to fetch original request from http context");
		}
	}
}
