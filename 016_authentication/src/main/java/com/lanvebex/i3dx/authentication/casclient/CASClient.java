/*
 * Logs an HTTP client in to a CAS server after the caller's own request was answered with a 302,
 * and later logs it out. authenticate takes the CAS base URL from the redirect Location and asks
 * CAS for a login ticket as JSON by adding action=get_auth_params. It then posts username,
 * password and ticket as a form and returns the Location from that reply. One Apache HttpClient
 * and its cookie store carry the CAS session from call to call. casUrl and isAuthenticated, set by
 * authenticate, are what logoutFromCAS reads, so logout sends a request only after a successful
 * authenticate.
 */
package com.lanvebex.i3dx.authentication.casclient;

import com.lanvebex.i3dx.authentication.AuthenticationHandler;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance tracks one CAS session: authenticate writes casUrl and isAuthenticated,
 * logoutFromCAS reads and resets them, and both go through the same client and cookie store.
 */
public class CASClient implements AuthenticationHandler {

	/**
	 * Public, static and not final, so every instance logs through this one SLF4J logger.
	 */
	public static Logger LOG = LoggerFactory.getLogger(CASClient.class);

	/**
	 * Built once by init from either constructor and reused for every GET and POST of this
	 * instance, so all requests share the cookie store below.
	 */
	private CloseableHttpClient _httpclient = null;

	/**
	 * Given to the client as its default cookie store, so the session cookies CAS sets during
	 * login go out again on the logout request. Clearing it drops that session on the client side.
	 */
	private CookieStore cookieStore = new BasicCookieStore();

	// The CAS URL is used to logout from CAS
	private String casUrl = null;

	/**
	 * Set true only by authenticate once the login POST returns a body that is not a CAS error,
	 * and set false by logoutFromCAS; logoutFromCAS does nothing while it is false.
	 */
	private boolean isAuthenticated = false;

	/**
	 * 
	 * Default constructor, it will determine if we are in a POD
	 * 
	 * @throws Exception
	 */
	public CASClient() throws Exception {
		boolean trustAll = false;

		// POD only if the following file exists.
		// In that case we do not trust all servers.
		if (Files.exists(Paths.get("/etc/aboutpod.txt"))) {
			trustAll = false;
		}
		init(trustAll);
	}

	/**
	 * Specific constructor
	 * 
	 * @param trustAll
	 *            if trustAll is true then all requests to servers will be done
	 *            whatever the server SSL certificate
	 * @throws Exception
	 */
	public CASClient(boolean trustAll) throws Exception {
		// The trustAll flag chooses only how server certificates are checked; the cookie handling
		// is the same either way.
		init(trustAll);
	}

	/**
	 * Builds _httpclient; both branches attach the same cookieStore, and only the SSL socket
	 * factory differs.
	 */
	private void init(boolean trustAll) throws Exception {
		if (trustAll) {

			SSLContextBuilder builder = new SSLContextBuilder();
			// The TrustStrategy returns true for any chain and auth type, so when trustAll is set
			// no certificate chain is rejected.
			builder.loadTrustMaterial(null, new TrustStrategy() {
				public boolean isTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
					return true;
				}
			});
			// ALLOW_ALL_HOSTNAME_VERIFIER skips the host name check as well, so with trustAll the
			// certificate's names need not match the host.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),
					SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			_httpclient = HttpClients.custom().setDefaultCookieStore(cookieStore).setSSLSocketFactory(sslsf).build();
		} else {
			_httpclient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
		}
	}

	/**
	 * 
	 * 
	 * @param responseCode
	 *            must be 302
	 * @param headers
	 *            map with a 'Location' key and a list of one value: the redirect
	 *            url. Must not be null
	 * @param login
	 *            Must not be null or empty
	 * @param pwd
	 *            Must not be null
	 * @return the 'Location:' url where the caller should redirect to after
	 *         authentication
	 * @throws Exception
	 */
	@Override
	public String authenticate(int responseCode, Map<String, List<String>> headers, String login, String pwd) throws Exception {
		// The headers must come from a 302 response, since they carry the Location that points at
		// the CAS login page.
		if (responseCode != 302) {
			throw new IllegalArgumentException("VPMCASClient cannot handle responseCode other than HTTP 302");
		}
		if (headers == null) {
			throw new IllegalArgumentException("VPMCASClient got null headers!");
		}
		// An empty login is rejected, but an empty password passes; only a null password throws.
		if (login == null || login.length() == 0) {
			throw new IllegalArgumentException("VPMCASClient got null or empty username!");
		}
		if (pwd == null) {
			throw new IllegalArgumentException("VPMCASClient got null password!");
		}
		// The first CAS service URL ('...../login?service=') which
		// need to authenticated
		String redirectLocation = null;
		// Some error message that should be transmitted to the caller
		String errorMessage = "Authentication error";

		// Extract the location from the headers
		List<String> headerLocations = headers.get("Location");
		// Map keys are case sensitive, so "Location" is tried first and then "location". Each must
		// hold exactly one value; a header with two values counts as missing and leads to the
		// exception below.
		if (headerLocations != null && headerLocations.size() == 1) {
			redirectLocation = headerLocations.get(0);
		} else {
		    headerLocations = headers.get("location");
			if (headerLocations != null && headerLocations.size() == 1) {
			    redirectLocation = headerLocations.get(0);
			}
		}

		if (redirectLocation == null) {
			throw new IllegalArgumentException("VPMCASClient: Missing 'Location:' in headers !!");
		}

		// Extract the CAS url
		String sub = "/login?service=";
		// Everything before "/login?service=" is taken as the CAS base URL. For a redirect
		// "A/login?service=B", casUrl becomes "A" and is kept for logoutFromCAS.
		int pos = redirectLocation.indexOf(sub);
		if (pos < 0) {
			throw new IllegalArgumentException("VPMCASClient: Error redirect location do not contains '" + sub + "': " + redirectLocation);
		}
		// casUrl is written here, before any request is made, so it changes even when the steps
		// below fail.
		casUrl = redirectLocation.substring(0, pos);
		LOG.debug("casUrl: " + casUrl);

		// Call the CAS '..../login?service=' URL to grab the needed login
		// token, with 'action=get_auth_params' added to ask for a json body
		String loc = redirectLocation.replace(sub, "/login?action=get_auth_params&service=");
		LOG.debug("redirectLocation after: " + loc);
		HttpGet httpGet = new HttpGet(loc);
		httpGet.setHeader("Accept", "application/json");
		String lt = null;
		String body = null;
		// try-with-resources closes the response even if reading the body or parsing the ticket
		// throws. The body is read in full by EntityUtils before the response is closed.
		try (CloseableHttpResponse response = _httpclient.execute(httpGet)) {

			HttpEntity entity = response.getEntity();
			if (null != entity) {
				body = EntityUtils.toString(entity);
				LOG.debug("response code: " + response.getStatusLine().getStatusCode());
				LOG.debug("response body: " + body);
				lt = extractLoginTicket(body);
			}
		}
		// lt stays null when the reply had no entity or its body lacked the expected login prefix;
		// both end here, and body in the message is null in the first case.
		if (lt == null) {
			LOG.debug("login ticket is null");
			throw new Exception("VPMCASClient Could not obtain login ticket token from CAS: 'lt' token not found in response body: " + body);
		}
		LOG.debug("login ticket=" + lt);

		// Call the CAS '..../login?' URL with a form body containing the
		// login / pwd / LoginTicket token
		String service = null;

		// remove ...login?action=get_auth_params&
		String sub1 = "action=get_auth_params&";
		// create URL from String
		URL url = null;
		// Removing "action=get_auth_params&" brings back the original redirect, so getQuery yields
		// the raw query, e.g. "service=B". The service value is the rest after "service=", still
		// in the encoding it had in the redirect.
		loc = loc.replace(sub1, "");
		url = new URL(loc);
		String query = url.getQuery();
		sub1 = "service=";
		// The query must begin with "service="; a query with other parameters before it is
		// rejected even if service appears later.
		if (query.startsWith(sub1)) {
			service = query.substring(sub1.length());
			LOG.debug("serviceUrl: " + service);
		} else {
			LOG.debug("missing 'service=' in query string of redirect location:: " + loc);
			throw new Exception("VPMCASClient missing 'service=' in query string of redirect location: " + loc);
		}

		// The POST goes to casUrl + "/login?service=" + service, i.e. "A/login?service=B" in the
		// example, and the same service value is sent again in the form body.
		String urlnew = casUrl + "/login?" + "service=" + service;
		LOG.debug("Posting to: " + urlnew);
		HttpPost httpPost = new HttpPost(urlnew);
		httpPost.setHeader("Accept", "application/json");

		// Five form fields: service, _eventId=submit, username, password and the login ticket lt,
		// encoded as UTF-8 by UrlEncodedFormEntity.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(5);
		nvps.add(new BasicNameValuePair("service", service));
		nvps.add(new BasicNameValuePair("_eventId", "submit"));
		nvps.add(new BasicNameValuePair("username", login));
		nvps.add(new BasicNameValuePair("password", pwd));
		nvps.add(new BasicNameValuePair("lt", lt));
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		try (CloseableHttpResponse loginResponse = _httpclient.execute(httpPost)) {
			HttpEntity entity = loginResponse.getEntity();
			String jsonResponse = null;
			if (entity != null) {
				jsonResponse = EntityUtils.toString(entity);
				// The body may echo the credentials, so only its size is logged
				LOG.debug("body length: " + jsonResponse.length());
				LOG.debug("status: " + loginResponse.getStatusLine().getStatusCode());
				LOG.debug("response: " + loginResponse.getStatusLine());
				Header headersj[] = loginResponse.getAllHeaders();
				LOG.debug("headers: ");
				for (Header header : headersj) {
					// Set-Cookie values are replaced by "***" so session cookies do not reach the
					// debug log; all other headers are logged as received.
					String headerValue = "Set-Cookie".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
					LOG.debug("header " + header.getName() + " : " + headerValue);
				}
			}
			// Json Response of CAS looks like when login fails:
			//
			// {"response":"error","type":"failed.login","message":"<error
			// text>","url":"<login url>","lt":"<login ticket>","_eventId":"submit",...}
			if (jsonResponse.startsWith("{\"response\":\"error\"")) {
				String key = "\"message\":\"";
				// The message is cut out by hand, not parsed as JSON. The key "\"message\":\"" is
				// 11 characters, so with key_pos 40 the text starts at 51 and ends at the next
				// double quote. With no closing quote, indexOf gives -1, so the rest of the body
				// is used. With no key, errorMessage stays "Authentication error".
				int key_pos = jsonResponse.indexOf(key);
				if (key_pos >= 0) {
					int msg_pos = key_pos + key.length();
					int msg_end_pos = jsonResponse.indexOf("\"", msg_pos);
					if (msg_end_pos > 0) {
						errorMessage = jsonResponse.substring(msg_pos, msg_end_pos);
					} else {
						errorMessage = jsonResponse.substring(msg_pos);
					}
				}
			} else {
				LOG.debug("we are authenticated !");
				isAuthenticated = true;
			}

			// After success the POST reply must carry exactly one Location; getHeaders gives an
			// empty array when there is none, so a missing header also throws here. That Location
			// replaces redirectLocation and becomes the return value.
			if (isAuthenticated) {
				// check the location for the redirection where to invoke CAS
				// again
				Header[] locs = loginResponse.getHeaders("Location");
				if (locs.length != 1) {
					throw new IllegalArgumentException("Missing Location in headers !");
				}
				String locat = locs[0].getValue();
				LOG.debug("redirect location after authentication: " + locat);
				redirectLocation = locat;
			} else {
				System.err.println("VPMCASClient Failure we are not authenticated");
			}
		}

		// After a reported login error the cookies from this attempt are dropped before the error
		// text from CAS, or the default, is thrown to the caller.
		if (!isAuthenticated) {
			cookieStore.clear();
			throw new Exception(errorMessage);
		}

		return redirectLocation;
	}

	/**
	 * Logout from CAS. Does nothing if not authenticated.
	 * 
	 * @throws Exception
	 */
	@Override
	public void logoutFromCAS() throws Exception {

		if (!isAuthenticated) {
			return;
		}

		// Uses the casUrl saved by the last authenticate; "A" gives "A/logout".
		String logoutUrl = casUrl + "/logout";
		LOG.debug("Logout using CAS URL: " + logoutUrl);

		// Don't follow redirect. Otherwise we cannot check the response code
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
		HttpGet httpGet = new HttpGet(logoutUrl);
		httpGet.setConfig(requestConfig);
		CloseableHttpResponse logoutResponse = null;
		logoutResponse = _httpclient.execute(httpGet);

		// The body is read and thrown away only to consume the entity before the response is
		// closed.
		HttpEntity entity = logoutResponse.getEntity();
		if (null != entity) {
			EntityUtils.toString(entity);
		}
		// Response after logout should be '302' redirecting to the login
		// page; '200' is accepted too
		int statusCode = logoutResponse.getStatusLine().getStatusCode();
		String locat = "";
		Header[] locs = logoutResponse.getHeaders("Location");
		logoutResponse.close();
		// The cookies and the flag are reset before the status is checked, so even a logout that
		// throws below leaves this client logged out on its own side.
		cookieStore.clear();
		isAuthenticated = false;
		// Get the Location URL from the 302 moved temporarily response
		switch (statusCode) {
		// A 302 passes only if its single Location contains "/login"; no Location or more than one
		// gives "" and so an exception.
		case 302:
			// check the location; should be /login
			locat = (locs != null && locs.length == 1) ? locs[0].getValue() : "";
			LOG.debug("redirect location after logout: " + locat);
			if (locat.indexOf("/login") < 0) {
				System.err.println("VPMCASClient Error during CAS logout. Return code is 302 but redirects to: " + locat);
				throw new Exception("VPMCASClient Error during CAS logout. Return code is 302 but redirects to: " + locat);
			}
			break;
		// A 200 is accepted without any check of the body, which was already consumed.
		case 200:
			// Success
			break;
		// Any other status, such as 404 or 500, is reported on stderr and thrown.
		default:
			// something went wrong
			System.err.println("VPMCASClient Error during CAS logout. Return code is: " + statusCode);
			throw new Exception("VPMCASClient Error during CAS logout. Return code is: " + statusCode);
		}
	}

	/**
	 * Finds the ticket by plain text search for the exact JSON prefix {"response":"login","lt":"
	 * and takes the text up to the next double quote. The prefix is 26 characters, so for a body
	 * that starts with it, the ticket begins at index 26; a body like
	 * {"response":"login","lt":"LT-1",...} yields "LT-1". Returns null when the prefix is absent,
	 * and throws IllegalArgumentException only for null input.
	 */
	protected String extractLoginTicket(String jsonLoginTicketResponse) {
		String lt = null;
		if (jsonLoginTicketResponse == null) {
			throw new IllegalArgumentException("extractLoginTicket() called with null input");
		}
		String libval = "{\"response\":\"login\",\"lt\":\"";
		int pos = jsonLoginTicketResponse.indexOf(libval);
		// The prefix may appear anywhere in the body, not only at its start, since any
		// non-negative index is accepted.
		if (pos >= 0) {
			int start = pos + libval.length();
			int end = jsonLoginTicketResponse.indexOf("\"", start);
			lt = jsonLoginTicketResponse.substring(start, end);
		}
		return lt;
	}

	// Builds a string that is never used
	public void untilJmockitCanBeUsed() {
		StringBuilder sb = new StringBuilder();
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d").append("e");
		sb.append("x").append("a").append("d");

	}
}
