package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.LoggerFactory;

/**
 * Runs one request on its own thread and reports only through the handler; an IOException is
 * logged and never rethrown.
 */
public class HTTPRequestAsync extends Thread{

	private HTTPRequester requester;
	private HttpRequestBase request;
	private HTTPResponseHandler<HTTPResponse> handler;
	
	public HTTPRequestAsync(HTTPRequester requester, HttpRequestBase request, HTTPResponseHandler<HTTPResponse> handler) {
		super();
		this.requester = requester;
		this.request = request;
		this.handler = handler;
	}

	@Override
	public void run() {
		// The context is shared with the owning HTTPRequester, so concurrent threads overwrite
		// each other's "request" attribute, and the redirect strategy then reads whichever was set
		// last.
		requester.getContext().setAttribute("request", request);
		requester.getContext().setAttribute("requester", requester);
	    try {
	    	System.out.println("+EXECUTE " + this.getName());
	    	requester.getClient().execute(request, handler, requester.getContext());
	    	System.out.println("-EXECUTE " + this.getName());
		} catch (IOException e) {
			LoggerFactory.getLogger(HTTPRequestAsync.class).error("IOException during HTTPRequestAsync", e);
		}
	}
	
}
