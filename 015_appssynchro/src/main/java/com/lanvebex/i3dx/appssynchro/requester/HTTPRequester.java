package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * A class designed to authenticate to 3DPassport & Synchronize applications
 */
public class HTTPRequester {

	/**
	 * One client, cookie store and context are shared by all requests, so a CAS session cookie
	 * obtained once is reused later.
	 */
	private final PoolingHttpClientConnectionManager manager;
	private final CloseableHttpClient client;
	private final HttpContext context;
	
	/**
	 * 
	 * @param login
	 * @param password
	 * @param dumpResponseHeaders
	 */
	public HTTPRequester(String login, String password, boolean dumpResponseHeaders) {
		//Create HTTP client
		CookieStore cookieStore = new BasicCookieStore();
		context = new HttpClientContext();
		manager = new PoolingHttpClientConnectionManager();
		// Up to 100 connections per host and 1000 in total. The timeouts below are in
		// milliseconds, 50000 being 50 seconds.
		manager.setDefaultMaxPerRoute(100);
		manager.setMaxTotal(1000);
		client = HttpClientBuilder.create().setDefaultRequestConfig(
				RequestConfig.custom()
				.setConnectTimeout(50000)
				.setSocketTimeout(50000)
				.setConnectionRequestTimeout(50000)
				.build())
				.setConnectionManager(manager)
				.addInterceptorFirst(new CASRequestInterceptor())
				.setRedirectStrategy(new CASRedirectStrategy(login, password, dumpResponseHeaders))
				.setDefaultCookieStore(cookieStore)
				.build();
	}

	/**
	 * 
	 * @param login
	 * @param password
	 */
	public HTTPRequester(String login, String password) {
		this(login, password, false);
	}
	
	/**
	 * 
	 * @param request
	 * @param handler
	 * @throws IOException
	 */
	public void request(HttpRequestBase request, HTTPResponseHandler<HTTPResponse> handler) throws IOException {
	    // These attributes are read by CASRedirectStrategy and CASRequestInterceptor, and must be
	    // set before every execute.
	    context.setAttribute("request", request);
	    context.setAttribute("requester", this);
	    //The redirect strategy joins all authentication steps into a single execute
	    client.execute(request, handler, context);
	}

	/**
	 * 
	 * @param request
	 * @param handler
	 * @return
	 * @throws IOException
	 */
	public HTTPRequestAsync async(HttpRequestBase request, HTTPResponseHandler<HTTPResponse> handler) throws IOException {
		// The thread is returned unstarted, so the caller must call start().
		HTTPRequestAsync thread = new HTTPRequestAsync(this, request, handler);
	    return thread;
	}
	
	/**
	 * @return the manager
	 */
	public PoolingHttpClientConnectionManager getManager() {
		return manager;
	}

	/**
	 * @return the client
	 */
	public CloseableHttpClient getClient() {
		return client;
	}

	/**
	 * @return the context
	 */
	public HttpContext getContext() {
		return context;
	}

}
