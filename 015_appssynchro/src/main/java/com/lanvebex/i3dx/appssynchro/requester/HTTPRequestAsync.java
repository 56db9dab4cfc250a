package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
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
		// Each run has its own context on top of the owning HTTPRequester's one: the "request"
		// attribute read by the redirect strategy and the execution state stay tied to this
		// request, while what the shared context holds (the cookie store) is still read from it.
		HttpContext context = new BasicHttpContext(requester.getContext());
		context.setAttribute("request", request);
		context.setAttribute("requester", requester);
	    try {
	    	System.out.println("+EXECUTE " + this.getName());
	    	requester.getClient().execute(request, handler, context);
	    	System.out.println("-EXECUTE " + this.getName());
		} catch (IOException e) {
			LoggerFactory.getLogger(HTTPRequestAsync.class).error("IOException during HTTPRequestAsync", e);
		}
	}
	
}
