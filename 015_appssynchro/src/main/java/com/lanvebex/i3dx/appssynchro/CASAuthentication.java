/*
 * Logs in to a CAS server on behalf of a caller that was redirected to a CAS login URL, and
 * returns the Location that CAS sends back after a successful login. authenticate checks that the
 * path is /cas/login, takes the service value from the query and rebuilds the CAS base URL. It
 * then makes a first POST to that login URL to get a login ticket, which extractLoginTicket cuts
 * out of the JSON body by plain string search. A second POST sends the service, credentials and
 * ticket as a form to the base URL plus "login". A JSON error body, a missing entity or any status
 * other than 302 ends in an exception.
 */
package com.lanvebex.i3dx.appssynchro;

import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class CASAuthentication {

	/**
	 * One client instance serves both POSTs of authenticate, so the ticket request and the login
	 * request go through the same client.
	 */
	private HttpClient client;
	private boolean verbose;

	private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
	private final SimpleDateFormat df = new SimpleDateFormat(format);

	
	public CASAuthentication(boolean verbose) {
		client = new DefaultHttpClient();
		this.verbose = verbose;
		
		if (System.getProperty("https.proxyHost") != null) {
		}
	}

	
	public CASAuthentication() {
		this(false);
	}


	/**
	 * Prints only when verbose was set in the constructor.
	 */
	private void log(String message) {
		if (verbose)
			System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] CAS Authentication - " + message);
	}
	

	/**
	 * Calls the CAS application login method to authenticate
	 * 
	 * @param cas_url_before_authent the CAS login URL obtained from the 302
	 * @param login
	 * @param password
	 * @return the redirection URL returned by CAS after login
	 * @throws Exception 
	 */
	public String authenticate(URI cas_url_before_authent, String login, String password) throws Exception {
		HttpResponse response;
		HttpPost request;
		HttpEntity entity;
		String loginTicket = null;


		log("===== CAS Authentication =====");
		
		log("Performing CAS authentication with URL " + cas_url_before_authent);
		
		// check that before authent URL is /login
		if (!cas_url_before_authent.getPath().equals("/cas/login")) {
			throw new Exception("URL Path should be /cas/login, got " + cas_url_before_authent.getPath());
		}
		

		// extract mainURL + cas for later
		StringBuilder builder = new StringBuilder();
		builder.append(cas_url_before_authent.getScheme()).append("://").append(cas_url_before_authent.getHost());
		if (cas_url_before_authent.getPort() != -1) {
			builder.append(':').append(cas_url_before_authent.getPort());
		}
		builder.append("/cas/");
		log("CAS URL is " + builder.toString());


		// get back service URL from after redirection URL
		String service = null;
		String cas_url_before_authent_query = cas_url_before_authent.getQuery();
		// Only a query that begins with service= is accepted, and everything after that prefix
		// becomes the service, so service=a&renew=true yields a&renew=true. getQuery returns the
		// decoded query, and the value is encoded again by the form entity in step 2.
		if (cas_url_before_authent_query.startsWith("service=")) {
			service = cas_url_before_authent_query.substring("service=".length());
		}
		else {
			throw new Exception ("Service URL not found");
		}
		

		// get a login ticket
		log("Setp 1: get login ticket");

		// Step 1 posts to the full redirect URL, query included, and asks for JSON because
		// extractLoginTicket parses that form of the body.
		request = new HttpPost(cas_url_before_authent);
		request.setHeader("Accept", "application/json");

		log(request.getRequestLine().toString());

		response = client.execute(request);
		log(response.getStatusLine().toString());
		
		entity = response.getEntity();
		if (entity != null) {
			// A body without the expected pattern yields null, and authenticate stops here before
			// any credentials are sent.
			loginTicket = extractLoginTicket(EntityUtils.toString(entity));
			EntityUtils.consume(entity);
			if (loginTicket == null) {
				throw new Exception("Could not obtain login ticket token from CAS");
			}
			log("loginTicket=" + loginTicket);
		}
		else {
			throw new Exception("HttpEntity is null");
		}
		

		// perform the call to /login with service extracted from the first 302
		log("Setp 2: authenticate");

		request = new HttpPost(builder.toString() + "login");
		request.setHeader("Accept", "application/json");
		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("service", service));
		nameValuePairs.add(new BasicNameValuePair("_eventId", "submit"));
		nameValuePairs.add(new BasicNameValuePair("username", login));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("lt", loginTicket));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));


		log(request.getRequestLine().toString());

		// With default settings, HttpClient does not follow a 302 on a POST, so the login redirect
		// is returned here for the code below to read.
		response = client.execute(request);
		log(response.getStatusLine().toString());
				 
		String loc;
		entity = response.getEntity();
		if (entity != null) {
			
			String body = EntityUtils.toString(entity);
			if (body != null && !body.trim().isEmpty()) {
				body = body.trim();
				log("Response body is\n" + body);
				
				// Only a body that begins exactly with {"response":"error" is treated as an error.
				// For {"response":"error","message":"Bad credentials"} the exception carries Bad
				// credentials. Without a message key, the code falls through to the status check.
				if (body.startsWith("{\"response\":\"error\"")) {
					// the JSON contains an error
					// return message up
					int startIndex = body.indexOf("\"message\":\"");
					if (startIndex > 0) {
						startIndex += "\"message\":\"".length();
						int endIndex = body.indexOf("\"", startIndex);
						if (endIndex > 0) {
							throw new Exception ("CAS Authentication Error: " + body.substring(startIndex, endIndex));
						}
						else {
							throw new Exception ("CAS Authentication Error: " + body.substring(startIndex));
						}
					}
				} 
			}
			
			
			// watch out status 302 here is NOT a error !!!
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				// The Location value is returned unchanged, and the caller requests it next.
				Header h = response.getFirstHeader("Location");
				loc = h.getValue();
				log("Location: " + loc);
				EntityUtils.consume(entity);
			}
			else {
				// Any other status, 200 included, counts as a failed login.
				log("CAS response for /login is NOT a 302, there might be an error");
				EntityUtils.consume(entity);
				throw new Exception("/login did not reply with 302");
			}
		}
		else {
			throw new Exception("HttpEntity is null");
		}
		
		
		log("===== CAS Authentication END =====");
		
		return loc;
	}

	
	/**
	 * Principle:
	 * the body contains JSON
	 * look for the following pattern
	 * {"response":"login","lt":"THIS IS THE LOGIN TICKET VALUE"}
	 * @param body
	 * @return the login ticket, or null if the pattern is not found
	 */
	protected String extractLoginTicket(String body) {
		// A null body is rejected outright, whereas a body without the pattern returns null.
		if (body == null) {
			throw new IllegalArgumentException("extractLoginTicket() called with null input");
		}

		// The prefix must match byte for byte, with response first and no spaces, so
		// {"response":"login","lt":"LT-1"} gives LT-1; the value ends at the next double quote.
		String str = "{\"response\":\"login\",\"lt\":\"";
		String value = null;
		int startIndex = body.indexOf(str);
		if (startIndex >= 0) {
			startIndex += str.length();
			int endIndex = body.indexOf("\"", startIndex);
			value = body.substring(startIndex, endIndex);
		}

		return value;
	} 

}
