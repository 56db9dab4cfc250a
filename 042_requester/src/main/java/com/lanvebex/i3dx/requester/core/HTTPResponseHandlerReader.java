/*
 * Reads each response into a string body. It logs the status line and every header, then wraps the
 * response in an HTTPResponseWithBody and reads its entity. If a callback was given, its observers
 * are notified with the result. The same object is returned to the HTTP client, so
 * HTTPRequester.request returns it too.
 */
package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Response handler that reads the body
 */
public class HTTPResponseHandlerReader extends HTTPResponseHandler<HTTPResponseWithBody> {

	  /**
	   * Constructor
	   */
	  public HTTPResponseHandlerReader() { super(); }
	  
	  /**
	   * Constructor with a callback
	   */
	  public HTTPResponseHandlerReader(HTTPResponseCallback callback) { super(callback); }

	@Override
	public HTTPResponseWithBody handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		logger.debug("HTTPResponseHandlerReader: Handle HTTP response");
		// Log the status line
		logger.debug("HTTP StatusLine is {}", response.getStatusLine());

		logger.debug("+++RESPONSE HEADERS+++");
		for (Header header : response.getAllHeaders()) {
			logger.debug(header.toString());
		}
		logger.debug("---RESPONSE HEADERS---");
		// The body is read here, inside the handler, so it is captured before the client finishes
		// with the response that handleResponse was given.
		HTTPResponseWithBody responseWithBody = new HTTPResponseWithBody(response);
		responseWithBody.readBody();
		// The callback is null when the no-argument constructor was used; then only the return
		// value carries the result.
		if (callback != null) {
			logger.debug("Call callback");
			callback.callback(responseWithBody);
		} else {
			logger.debug("No callback defined");
		}
		return responseWithBody;
	}
}
