/*
 * Shows one synchronous GET with CAS credentials. An observer is registered on a callback, the
 * callback is handed to a body-reading handler, and the requester runs the request. The returned
 * HTTPResponseWithBody is the same object the observer receives.
 */
package com.lanvebex.i3dx.requester.example;

import com.lanvebex.i3dx.requester.core.HTTPRequester;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;
import com.lanvebex.i3dx.requester.core.HTTPResponseHandlerReader;
import com.lanvebex.i3dx.requester.core.HTTPResponseWithBody;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example showing how to use the requester
 */
public class HTTPRequesterUsageExample {

	private static final Logger logger = LoggerFactory.getLogger(HTTPRequesterUsageExample.class);

	public void main() {
		HttpGet get = new HttpGet("http://www.sample.example/");
		get.addHeader("Accept", "text/html");
		HTTPRequester requester = new HTTPRequester("login", "password");
		HTTPResponseObserver<HTTPResponseWithBody> observer = new HTTPResponseObserver<>();
		HTTPResponseCallback callback = new HTTPResponseCallback();
		// The observer must be registered before the request runs; notification reaches only
		// observers present when the handler calls back.
		callback.addObserver(observer);
		HTTPResponseHandlerReader reader = new HTTPResponseHandlerReader(callback);
		try {
			// The first request builds the client lazily. Connection errors and body-read errors
			// both arrive as IOException.
			HTTPResponseWithBody responseWithBody = requester.request(get, reader);
			logger.debug("Request response received");
			logger.debug(responseWithBody.getStatusline().toString());
			// getBody returns null when the response carried no entity.
			logger.debug(responseWithBody.getBody());
		} catch (IOException e) {
			logger.error("IOException", e);
		}
	}
}
