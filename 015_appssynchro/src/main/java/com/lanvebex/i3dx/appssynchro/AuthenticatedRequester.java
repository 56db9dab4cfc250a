package com.lanvebex.i3dx.appssynchro;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Client for GET requests that follows 302s itself: same-host redirects are followed directly,
 * redirects to another host go through CAS login first.
 */
public class AuthenticatedRequester {

	private HttpClient client;
	private CASAuthentication cas;
	private boolean verbose;
	
	private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * SimpleDateFormat is not thread-safe, so one instance should not be used to log from several
	 * threads.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat(format);

	
	public AuthenticatedRequester(boolean verbose) {
		// disable auto redirect
		HttpParams params = new BasicHttpParams();
		// Redirects must reach the loop in get() as raw 302s so it can tell a same-host move from
		// a CAS login page.
		HttpClientParams.setRedirecting(params, false);
		// Request failures are not retried, so an exception from execute() goes straight to the
		// caller.
		client = new DefaultHttpClient(params);
		// disable retry handler
		((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		cas = new CASAuthentication(verbose);
		
		this.verbose = verbose;

	}

	
	public AuthenticatedRequester() {
		this(false);
	}
	
	
	private void log(String message) {
		if (verbose)
			System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] AuthenticatedRequester - " + message);
	}

	
	
	/**
	 * Loop on relocations until a non authenticated server is reached 
	 * Login using CAS and try again if 302 processing is a protected server.
	 * 
	 * @param url
	 * @param login
	 * @param password
	 * @param extra_headers
	 * @return the HTTP response body
	 * @throws Exception 
	 */
	public String get(String url, String login, String password, Header[] extra_headers) throws Exception {

		URI redirectUrl = null;	
		HttpEntity entity;
		HttpResponse response;
		int status;
		HttpRequestBase request;
		URI mainUrl = new URI(url);
		
		
		// There is no cap on iterations: a redirect chain that keeps answering 302 loops forever.
		// Each pass either changes mainUrl, returns the body, or throws.
		while (true) {
			
			request = new HttpGet(mainUrl);
			// The same extra headers are sent on every hop, including the CAS service-ticket URL.
			request.setHeaders(extra_headers);
			
			log(request.getRequestLine().toString());
			for (Header header : request.getAllHeaders()) {
				log(header.getName() + ": " + header.getValue());
			}
			
			response = client.execute(request);
			log(response.getStatusLine().toString());

			status = response.getStatusLine().getStatusCode();
			if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
				
				Header h = response.getFirstHeader("Location");
				String loc = h == null ? null : h.getValue();
				if (loc == null || loc.isEmpty()) {
					entity  = response.getEntity();
					// The body is drained before throwing so the connection is released.
					EntityUtils.consume(entity);
					throw new Exception("Got a code 302 but Location header is EMPTY");
				}
				
				redirectUrl = mainUrl.resolve(new URI(loc));
				// A relative Location is resolved against the current URL before the hosts are
				// compared. Only the host is compared, so a change of port or scheme
				// on the same host is followed without CAS.
				if (redirectUrl.getHost().equals(mainUrl.getHost())) {
					// redirection to the same server, so follow it
					mainUrl = redirectUrl;
					
					// for the client to stay on the same connection 
					entity = response.getEntity();
					EntityUtils.consume(entity);
				}
				else {
					// redirection to another server (protected server)
					// perform CAS authentication
					loc = cas.authenticate(redirectUrl, login, password);
					if (loc != null && !loc.isEmpty()) {
						// now start again at the new location (ST ticket)
						mainUrl = new URI(loc);
						
						// for the client to stay on the same connection 
						entity = response.getEntity();
						EntityUtils.consume(entity);
					}
					else {
						entity  = response.getEntity();
						EntityUtils.consume(entity);
						throw new Exception("CAS Authentication failed");
					}
				}
			}
			else if (status == HttpURLConnection.HTTP_OK) {
				entity = response.getEntity();
				
				if (entity != null) {
					// Read the response body
					String body = EntityUtils.toString(entity);
					log("Response body is " + body);
					// This is a no-op after toString(), which already consumed the stream.
					EntityUtils.consume(entity);
					return body;
				}
				else {
					throw new Exception("HttpEntity is null");
				}
			}
			else {
				entity = response.getEntity();
				if (entity != null) {
					// Read the response of the error status if it exists
					String body = EntityUtils.toString(entity);
					if (body != null && !body.trim().isEmpty()) {
						log("Response body is \n" + body.trim());
					}
					EntityUtils.consume(entity);
				}
				// Every status other than 200 or 302 ends here, including 301 and 303.
				throw new Exception("Got a " + status + " return code");
			}
		}
	}

}
