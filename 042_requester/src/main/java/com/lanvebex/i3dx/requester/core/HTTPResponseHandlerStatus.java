/*
 * Handles responses whose body is not needed. It logs the status line and every header, wraps the
 * response in a plain HTTPResponse, and notifies the optional callback's observers. The wrapper is
 * returned to the HTTP client and so from HTTPRequester.request.
 */
package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Response handler that read status only
 */
public class HTTPResponseHandlerStatus extends HTTPResponseHandler<HTTPResponse> {

	  /**
	   * Constructor
	   */
	  public HTTPResponseHandlerStatus() { super(); }
	  
	  /**
	   * Constructor with a callback
	   */
	  public HTTPResponseHandlerStatus(HTTPResponseCallback callback) { super(callback); }

	@Override
	public HTTPResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		logger.debug("HTTPResponseHandlerStatus: Handle HTTP response");
		// Log the status line
		logger.debug("HTTP StatusLine is {}", response.getStatusLine());

		logger.debug("+++RESPONSE HEADERS+++");
		for (Header header : response.getAllHeaders()) {
			logger.debug(header.toString());
		}
		logger.debug("---RESPONSE HEADERS---");
		// No entity is read, so only the status line and headers are meant to be used from this
		// wrapper.
		HTTPResponse httpResponse = new HTTPResponse(response);
		if (callback != null) {
			logger.debug("Call callback");
			callback.callback(httpResponse);
		} else {
			logger.debug("No callback defined");
		}
		return httpResponse;
	}
}
