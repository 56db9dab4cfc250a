/*
 * Decides and builds redirects for Apache HttpClient so that a request can pass through a CAS
 * login on its own. isRedirected follows a 302 or a ticket-bearing 200 according to the request
 * URI, the method and the IAM version header. getRedirect then builds the next hop: a 302 to a
 * login URL becomes a GET for a login ticket, the 200 carrying that ticket becomes a POST of the
 * stored credentials, and any other 302 resends the original request at the Location. Both methods
 * need the context attribute "request" to hold an HttpRequestBase, and isRedirected also needs
 * "requester" to hold an HTTPRequester.
 */
package com.lanvebex.i3dx.requester.core;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASRedirectStrategy implements RedirectStrategy {

	private static final Logger logger = LoggerFactory.getLogger(CASRedirectStrategy.class);

	/**
	 * Both credentials are null when the no-argument constructor is used; a login ticket response
	 * then ends in AuthenticationException in getRedirect.
	 */
	private final String login;
	private final String password;

	public CASRedirectStrategy() {
		this.login = null;
		this.password = null;
	}

	public CASRedirectStrategy(String login, String password) {
		this.login = login;
		this.password = password;
	}

	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		boolean redirect = false;

		HttpClientContext clientContext = HttpClientContext.adapt(context);

		String targetHost = clientContext.getTargetHost().getHostName();

		logger.info("Received [{}] from {} to request [{}]", response.getStatusLine(), targetHost, request);

		// The request as first submitted by the caller. The final hop after login resends this
		// same object.
		Object originalRequest = clientContext.getAttribute("request");
		if (originalRequest instanceof HttpRequestBase) {
			HttpRequestBase originalRequest_ = (HttpRequestBase) originalRequest;

			logger.debug("Original request is {}", originalRequest_);

			Object requesterObj = clientContext.getAttribute("requester");
			if (requesterObj instanceof HTTPRequester) {
				HTTPRequester requester = (HTTPRequester) requesterObj;

				logger.debug("<response cookies>");
				List<Cookie> cookies = clientContext.getCookieStore().getCookies();
				for (Cookie cookie : cookies) {
					logger.debug(cookie.toString());
				}
				logger.debug("</response cookies>");

				logger.debug("<response headers>");
				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					logger.debug("{}: {}", header.getName(), header.getValue());
				}
				logger.debug("</response headers>");

				// Now decide to trigger a redirect or not
				logger.debug("Should this response trigger a redirect ?");
				int httpStatus = response.getStatusLine().getStatusCode();
				// Only 302 can start a redirect. A 301, 303 or 307 falls to the last branch and is
				// returned to the caller as is.
				if (httpStatus == HttpStatus.SC_MOVED_TEMPORARILY ) {
					logger.debug("This is an HTTP status code {} for a {} request method", HttpStatus.SC_MOVED_TEMPORARILY, request.getRequestLine().getMethod());
					Header locationHeader = response.getFirstHeader(HttpHeaders.LOCATION);
					if (locationHeader != null) {
						String locationValue = locationHeader.getValue();
						logger.debug("Location header is {}", locationValue);

						// The IAM version header marks a response from the authentication service
						// rather than from an ordinary server.
						Header iamHeader = response.getFirstHeader("X-DS-IAM-VERSION");
						if (iamHeader != null) {
							logger.debug("IAM header found {}", iamHeader);

							// Is it a CAS related command related to 3DPassport
							String uri = request.getRequestLine().getUri();
							// matches needs the whole URI to fit the pattern, and its leading .*
							// admits any prefix: "/cas/login?service=s" matches, "/logintoken"
							// does not.
							if (uri.matches(CASConstants.loginPattern)) {
								// Both branches return true; the method only changes what is
								// logged.
								if (request.getRequestLine().getMethod().equalsIgnoreCase("post")) {
									// This is a response to an authentication request
									logger.debug("This is a response to a CAS authentication request, trigger redirection");
									redirect = true;
								} else {
									// This is a response to login ticket request, if we are already connected
									logger.debug("This is a response to a CAS get login ticket request but we are already authenticated, trigger redirection");
									redirect = true;
								}
							} else {
								logger.debug("Request URI {} was NOT a login command", request.getRequestLine().getUri());

								logger.warn("Deny redirect");
								// A 302 from the authentication service that did not answer a
								// login URI is refused. AuthenticationException extends
								// ProtocolException, so it satisfies the throws clause.
								throw new AuthenticationException("HTTP 302 response does not match 3DPassport authentication specifications");
							}
						} else {
							// Not a 3DPassport authentication response just transmit to normal handler
							logger.debug("IAM header not found");
							logger.debug("This is a standard 302, trigger redirect");
							// A 302 without the IAM header is followed like any plain redirect.
							redirect = true;
						}
					} else {
						logger.error("Location header is null");
						throw new ProtocolException("Missing Location header for a 302");
					}
				} else if (httpStatus == HttpStatus.SC_OK) {
					logger.debug("This is an HTTP status code {}", HttpStatus.SC_OK);
					Header iamHeader = response.getFirstHeader("X-DS-IAM-VERSION");
					if (iamHeader != null) {
						logger.debug("IAM header found {}", iamHeader);

						// Is it a CAS login ticket related command
						String uri = request.getRequestLine().getUri();
						// A 200 from the authentication service to a GET on a login URI carries
						// the login ticket. Returning true makes the client call getRedirect,
						// which turns the ticket into the credentials POST.
						if (uri.matches(CASConstants.loginPattern)) {
							if (request.getRequestLine().getMethod().equalsIgnoreCase("get")) {
								// This is a response to login ticket request
								logger.debug("This is a response to a get login ticket request, trigger redirection");
								redirect = true;
							} else if (request.getRequestLine().getMethod().equalsIgnoreCase("post")) {
								// This is a response to an authentication request (successful or not)
								logger.warn("This is a response to a CAS authentication request that probably failed, do not trigger redirection");
								// A 200 answering the credentials POST is not followed, so the
								// caller receives that page, for example a rejected login.
								redirect = false;
							} else {
								logger.error("CAS authentication request has wrong method {}", request.getRequestLine().getMethod());
								throw new AuthenticationException("CAS authentication request has wrong method " + request.getRequestLine().getMethod());
							}
						} else {
							logger.debug("Request URI {} was NOT a login command", request.getRequestLine().getUri());

							logger.debug("No redirection is needed, process response");
							redirect = false;
						}
					} else {
						logger.debug("IAM header not found");

						logger.debug("No redirection is needed, process response");
						redirect = false;
					}
				} else {
					logger.debug("This is an HTTP status code {}", httpStatus);

					logger.debug("No redirection is needed, process response");
					redirect = false;
				}

			} else {
				logger.error("Requester should have class {} instead of {}", HTTPRequester.class, requesterObj.getClass());
				throw new ProtocolException("Unable to fetch requester from http context");
			}
		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest.getClass());
			throw new ProtocolException("Unable to fetch original request from http context");
		}

		return redirect;
	}

	@Override
	public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		HttpUriRequest redirect = null;

		HttpClientContext clientContext = HttpClientContext.adapt(context);

		HttpHost targetHost = clientContext.getTargetHost();
		String host = targetHost.getHostName();


		Object originalRequest = clientContext.getAttribute("request");


		if (originalRequest instanceof HttpRequestBase) {
		   HttpRequestBase originalRequest_ = (HttpRequestBase) originalRequest;

			logger.debug("Where should we redirect to ?");

			logger.debug("Original request is {}", originalRequest_);

			int httpStatus = response.getStatusLine().getStatusCode();
			if (httpStatus == HttpStatus.SC_MOVED_TEMPORARILY ) {
				logger.debug("This is an HTTP status code {} for a {} request method", HttpStatus.SC_MOVED_TEMPORARILY, request.getRequestLine().getMethod());
				Header locationHeader = response.getFirstHeader("Location");
				if (locationHeader != null) {
					String locationValue = locationHeader.getValue();
					logger.debug("Location header is {}", locationValue);
					try {
						if (!new URI(locationValue).isAbsolute()) {
							// A relative Location is resolved against the request that received it
							URI base = new URI(request.getRequestLine().getUri());
							if (!base.isAbsolute()) {
								base = new URI(targetHost.toURI() + request.getRequestLine().getUri());
							}
							locationValue = base.resolve(new URI(locationValue)).toString();
						}
					} catch (URISyntaxException e) {
						logger.error("URISyntaxException", e);
						throw new ProtocolException("URISyntaxException", e);
					}

					// Now do we need to redirect to CAS login ticket or to Location header value ?
					if (locationValue.matches(CASConstants.loginPattern)) {
						// A URL matching the pattern already has a query after "?service=", so the
						// action parameter is joined with "&". The new GET still matches the
						// pattern, so its 200 answer is treated as a ticket response.
						HttpGet getLoginTicketRequest = new HttpGet(locationValue + "&action=get_auth_params");
						logger.debug("Forward to {}", getLoginTicketRequest);
						redirect = getLoginTicketRequest;
					} else {
						// redirect to Location header value
						try {
							// Changes the caller's request object in place, keeping its method,
							// headers and entity, and sends it again at the new URI.
							originalRequest_.setURI(new URI(locationValue));
						} catch (URISyntaxException e) {
							logger.error("URISyntaxException", e);
							throw new ProtocolException("URISyntaxException", e);
						}
						logger.debug("Forward to {}", originalRequest_);
						redirect = originalRequest_;
					}
				} else {
					logger.error("Location header is null");
					throw new ProtocolException("Missing Location header for a 302");					
				}
			} else if (httpStatus == HttpStatus.SC_OK) {
				logger.debug("This is an HTTP status code {}", HttpStatus.SC_OK);
				logger.debug("Read login ticket from response body");

				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					InputStream content;
					try {
						content = responseEntity.getContent();
					// The charset comes from the entity's Content-Type, through the HttpClient
					// ContentType defaults when none is declared.
					Charset charset = ContentType.getOrDefault(responseEntity).getCharset();
					StringWriter sw = new StringWriter();
					IOUtils.copy(content, sw, charset);

					String loginTicket = extractLoginTicket(sw.toString());
					if (loginTicket != null && !loginTicket.isEmpty()) {
						String casRequestURI = request.getRequestLine().getUri();

						// Remove action=get_auth_params to forge a valid CAS request
						int actionIndex = casRequestURI.lastIndexOf("&action=get_auth_params");
						if (actionIndex > 0) {
							casRequestURI = casRequestURI.substring(0, actionIndex);
						}

						// Regen authentication data
						if (login != null && !login.isEmpty() && password != null) {
							String loginService = null;

							// Is it a CAS service URI relative to target host or absolute
							if (casRequestURI.startsWith(targetHost.toURI())) {
								// CAS service URI is absolute
								loginService = casRequestURI;
							} else {
								// CAS service URI is relative to target host
								loginService = targetHost.toURI() + casRequestURI;
							}

							logger.debug("The login request URL is {}", loginService);
							HttpPost casRequest = new HttpPost(loginService);
							casRequest.setHeader(HttpHeaders.ACCEPT, "application/json; charset=utf-8");
							// Change authentication data
							List<NameValuePair> formparams = new ArrayList<NameValuePair>(4);
							formparams.add(new BasicNameValuePair("_eventId", "submit"));
							formparams.add(new BasicNameValuePair("username", login));
							formparams.add(new BasicNameValuePair("password", password));
							formparams.add(new BasicNameValuePair("lt", loginTicket));
							casRequest.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));

							logger.debug("Perform authentication through {}", casRequest);
							redirect = casRequest;
						} else {
							throw new AuthenticationException("No credentials provided, cannot authenticate to 3DPassport");		
						}	
					} else {
						logger.error("Could not retrieve login ticket");
						throw new ProtocolException("Could not retrieve login ticket");
					}
					} catch (IOException | IllegalStateException e) {
						logger.error("Cannot read HTTP response", e);
						throw new ProtocolException("Cannot read HTTP response", e);
					}
				} else {
					logger.error("Get login ticket response: entity is null");
					throw new ProtocolException("Response to get login ticket contains no content");
				}
			} else {
				// isRedirected returns true only for 302 and 200, the two cases handled above.
				throw new AuthenticationException("Redirect on code != 302 and != 200 (code " + httpStatus + ")");
			}
		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest.getClass());
			throw new ProtocolException("Unable to fetch original request from http context");
		}

		return redirect;
	}

	/**
	 * Expected result from 3DPassport server is a JSON Object containing
	 * an attribute 'lt' whose value is the login ticket.<br>
	 * Example<br>
	 * <pre>{
	 *   "lt":"_c3544d8b74777dc0af3446e0a1a1e6dc40c4aa09e34123d923b6b84f26e638d9_1382-6309"
	 * }</pre>
	 * 
	 * @param json JSON String from 3DPassport authentication service
	 * @return the 'lt' field if successfully parsed, null otherwise
	 */
	private String extractLoginTicket(String json) {
		// Parses the body as one JSON object and returns its "lt" value. The result is "" when
		// "lt" is not a string, and null when "lt" is absent or the text does not parse. The
		// caller treats null and "" alike. Null or empty input throws IllegalArgumentException.
		String loginTicket = null;

		if (json != null && !json.isEmpty()) {
			logger.debug("Extract login ticket from response:\n{}", json);

			try (JsonReader jsonReader = Json.createReader(new StringReader(json))) {
				JsonObject jsonObject = jsonReader.readObject();
				if (jsonObject.containsKey("lt")) {
					loginTicket = jsonObject.getString("lt", "");

					logger.debug("Extracted login ticket {}", loginTicket);
				} else {
					logger.error("Response contains no lt attribute");
				}		
			} catch (JsonParsingException e) {
				logger.error("Impossible to parse JSON", e);
			}
		} else {
			throw new IllegalArgumentException("extractLoginTicket() called with null or empty input");
		}

		return loginTicket;
	}
}
