package com.lanvebex.i3dx.requester.core;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs outgoing requests and forces a JSON Accept header on login-ticket GETs, because
 * CASRedirectStrategy parses the ticket from a JSON body. The context must hold "request" as an
 * HttpRequestBase, otherwise IOException is thrown.
 */
public class CASRequestInterceptor implements HttpRequestInterceptor {

	public void process(HttpRequest request, HttpContext context)
            throws HttpException, IOException {
        Logger logger = LoggerFactory.getLogger(CASRequestInterceptor.class);

		HttpClientContext clientContext = HttpClientContext.adapt(context);
		logger.info("Outgoing request {} to host {}", request, clientContext.getTargetHost().getHostName());

		Object originalRequest = clientContext.getAttribute("request");
		if (originalRequest instanceof HttpRequestBase) {
			HttpRequestBase originalRequest_ = (HttpRequestBase) originalRequest;

			logger.debug("Original request is {}", originalRequest_);
			
			logger.debug("<outgoing request cookies>");
			List<Cookie> cookies = clientContext.getCookieStore().getCookies();
			for (Cookie cookie : cookies) {
				logger.debug(cookie.toString());
			}
			logger.debug("</outgoing request cookies>");

			// Which request do we want to execute :
			//   - get HTTP login ticket
			//   - respond to the HTTP authentication challenge to finish authentication process
			//   - something else that has nothing to do with authentication
			if (request.getRequestLine().getUri().matches(CASConstants.loginPattern)) {
				// Ok this is a CAS authentication related request
				logger.debug("URI is a CAS login command {}", request.getRequestLine().getUri());
				// Only the ticket GET is changed. The credential POST built by CASRedirectStrategy
				// already sets its own Accept header.
				if (request.getRequestLine().getMethod().equalsIgnoreCase("get")) {
					// This is the first request that is sent to start CAS authentication
					logger.debug("This is a get login ticket request, only accept JSON response");
					// Force header Accept to JSON, and overwrite any other setting
					Header accept = request.getFirstHeader(HttpHeaders.ACCEPT);
					if (accept != null) {
						logger.debug("Accept header is already set to {}", accept.getValue());
						// Any value starting with application/json is kept, such as
						// "application/json; charset=utf-8". A value like "text/html,
						// application/json" does not match and is replaced.
						if (!accept.getValue().matches("application/json.*")) {
							logger.debug("Override Accept header with value application/json; charset=utf-8");
							// Removing the header first keeps the JSON value from being added
							// alongside the old one.
							request.removeHeader(accept);
							request.addHeader(HttpHeaders.ACCEPT, "application/json; charset=utf-8");
						}
					} else {
						logger.debug("Set Accept header to application/json; charset=utf-8");
						request.addHeader(HttpHeaders.ACCEPT, "application/json; charset=utf-8");
					}
				} else {
					// Not a get login ticket request
					logger.debug("This is a {} method, nothing needs to be done", request.getRequestLine().getMethod());
				}
			}
			
			logger.debug("<outgoing request headers>");
			Header[] headers = request.getAllHeaders();
			for (Header header : headers) {
				logger.debug("{}: {}", header.getName(), header.getValue());
			}
			logger.debug("</outgoing request headers>");
		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest == null ? null : originalRequest.getClass());
			throw new IOException("Unable to fetch original request from http context");
		}				
    }
}
