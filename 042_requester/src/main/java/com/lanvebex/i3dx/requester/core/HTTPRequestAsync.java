/*
 * Runs one request on a separate thread: start() makes run() pass the stored request and handler
 * to HTTPRequester.request. An IOException is logged and not rethrown, so results and failures
 * reach the caller only through the handler.
 */
package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP request performed asynchronously.
 * 
 *
 * @param <T> The type of response
 */
public class HTTPRequestAsync<T> extends Thread {

	private final HTTPRequester requester;
	private final HttpRequestBase request;
	private final HTTPResponseHandler handler;
	
	/**
	 * HTTP request performed asynchronously.
	 * 
	 * @param requester
	 * @param request
	 * @param handler
	 */
	public HTTPRequestAsync(HTTPRequester requester, HttpRequestBase request, HTTPResponseHandler<? extends T> handler) {
		this.requester = requester;
		this.request = request;
		this.handler = handler;
	}
	
	@Override
	public void run() {
        Logger logger = LoggerFactory.getLogger(HTTPRequestAsync.class);

		try {
			logger.info("+EXECUTE {}", this.getName());
			// The thread name from getName() marks the start and end of each execution in the log.
			this.requester.request(this.request, this.handler);
			logger.info("-EXECUTE {}", this.getName());
		} catch (IOException e) {
			logger.error("IOException during HTTPRequestAsync", e);
		}
	}
	
}
