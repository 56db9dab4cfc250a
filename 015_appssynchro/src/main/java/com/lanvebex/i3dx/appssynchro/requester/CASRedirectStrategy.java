package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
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

/**
 * A redirect strategy class designed to handle CAS authentication
 */
public class CASRedirectStrategy implements RedirectStrategy{

	/**
	 * Logger
	 */
	private final static Logger logger = LoggerFactory.getLogger(CASRedirectStrategy.class);
	
	/**
	 * CAS user login
	 */
	private final String login;
	/**
	 * CAS user password
	 */
	private final String password;
	
	/**
	 * When true, every response header is logged at debug level on each redirect decision.
	 */
	private final boolean dumpResponseHeaders;
	
	/**
	 * Constructor
	 */
	public CASRedirectStrategy() {
		this.login = null;
		this.password = null;
		this.dumpResponseHeaders = false;
	}
	
	/**
	 * Constructor
	 * @param login CAS user login
	 * @param password CAS user password
	 */
	public CASRedirectStrategy(String login, String password) {
		this.login = login;
		this.password = password;
		this.dumpResponseHeaders = false;
	}
	
	public CASRedirectStrategy(String login, String password, boolean dumpHeaders) {
		this.login = login;
		this.password = password;
		this.dumpResponseHeaders = dumpHeaders;
	}
	
	/**
	 * Decide whether a response from CAS Server should trigger a redirect
	 * @param request
	 * @param response
	 * @param context
	 * @return
	 * @throws ProtocolException 
	 */
	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		HttpClientContext cContext = HttpClientContext.adapt(context);
		String serverName = cContext.getTargetHost().getHostName();
		logger.info("Received [{}] from {} to request [{}]", response.getStatusLine(), serverName, request);
		// The "request" and "requester" attributes must be set in the context before execute;
		// without them this method throws ProtocolException.
		Object originalRequest = cContext.getAttribute("request");
		if(originalRequest instanceof HttpRequestBase) {
			logger.debug("Original request is {}", originalRequest);
			Object requester = cContext.getAttribute("requester");
			if(requester instanceof HTTPRequester) {
				logger.debug("<response cookies>");
				List<Cookie> cookies = cContext.getCookieStore().getCookies();
				for(Cookie c : cookies) {
					logger.debug(c.toString());
				}
				logger.debug("</response cookies>");
				if(dumpResponseHeaders) {
					logger.debug("<response headers>");
					Header[] all = response.getAllHeaders();
					for(Header a : all) {
						logger.debug("{}: {}", (Object)a.getName(), a.getValue());
					}
					logger.debug("</response headers>");
				}
				logger.debug("Should this response trigger a redirect ?");
				int httpCode = response.getStatusLine().getStatusCode();
				//Sometimes, we get a 302 to go to original URL
				//Sometimes, we get a 302 to go to CAS login service
				//Sometimes we get a 200 from login service to read a json login ticket or failed authentication
				//We know this is a random 302 because we don't have IAM header
				//We know this is a CAS authentication request because we have IAM header & CAS login service URI
				//We know this is a get ticket request because we have IAM header & CAS login service URI & we expect a JSON response
				//We know this is a CAS authentication response after GET request because we have IAM header & CAS login service URI & method is POST
				if(httpCode==302) {
					logger.debug("This is an HTTP status code {} for a {} request method", 302, request.getRequestLine().getMethod());
					Header locationHeader = response.getFirstHeader("Location");
					if (locationHeader != null) {
						String redirect = locationHeader.getValue();
						logger.debug("Location header is {}", redirect);
						Header iamHeader = response.getFirstHeader("X-DS-IAM-VERSION");
						if(iamHeader!=null) {
							logger.debug("IAM header found {}", iamHeader);
							// Both the POST and the GET branches redirect. They differ only in
							// what they log.
							if(request.getRequestLine().getUri().matches(CASConstants.loginPattern)) {
								//CAS authentication request
								if(request.getRequestLine().getMethod().equalsIgnoreCase("post")) {
									//This is the response to a CAS authentication request after GET
									logger.debug("This is a response to a CAS authentication request, trigger redirection");
									return true;
								} else {
									//This is a get ticket request
									logger.debug("This is a response to a CAS get login ticket request but we are already authenticated, trigger redirection");
									return true;
								}
							} else {
								logger.debug("Request URI {} was NOT a login command", request.getRequestLine().getUri());
								logger.warn("Deny redirect");
								throw new AuthenticationException("HTTP 302 response does not match 3DPassport authentication specifications");
							}
						} else {
							logger.debug("IAM header not found");
							logger.debug("This is a standard 302, trigger redirect");
							return true;
						}
					} else {
						logger.error("Location header is null");
						throw new ProtocolException("Missing Location header for a 302");
					}
				} else if(httpCode==200) {
					logger.debug("This is an HTTP status code {}", 200);
					Header iamHeader = response.getFirstHeader("X-DS-IAM-VERSION");
					if(iamHeader!=null) {
						logger.debug("IAM header found {}", iamHeader);
						if(request.getRequestLine().getUri().matches(CASConstants.loginPattern)) {
							//CAS authentication request
							if(request.getRequestLine().getMethod().equalsIgnoreCase("get")) {
								//This is the response to a get CAS request after GET
								logger.debug("This is a response to a get login ticket request, trigger redirection");
								return true;
							} else if(request.getRequestLine().getMethod().equalsIgnoreCase("post")) {
								//This is the response to a failed CAS authentication
								logger.warn("This is a response to a CAS authentication request that probably failed, do not trigger redirection");
								return false;
							} else {
								logger.error("CAS authentication request has wrong method {}", request.getRequestLine().getMethod());
								throw new AuthenticationException("CAS authentication request has wrong method " + request.getRequestLine().getMethod());
							}
						} else {
							logger.debug("Request URI {} was NOT a login command", request.getRequestLine().getUri());
						}
					} else {
						logger.debug("IAM header not found");
					}
					logger.debug("No redirection is needed, process response");
					return false;
				} else {
					logger.debug("This is an HTTP status code {}", httpCode);
					logger.debug("No redirection is needed, process response");
					return false;
				}
			} else {
				logger.error("Requester should have class {} instead of {}", HTTPRequester.class, requester.getClass());
				throw new ProtocolException("Unable to fetch requester from http context");
			}
		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest.getClass());
			throw new ProtocolException("Unable to fetch original request from http context");
		}
	}

	/**
	 * @param request
	 * @param response
	 * @param context
	 * @return
	 * @throws ProtocolException
	 */
	@Override
	public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		HttpClientContext cContext = HttpClientContext.adapt(context);
		HttpHost targetHost = cContext.getTargetHost();
		HttpUriRequest r = null;
		Object originalRequest = cContext.getAttribute("request");
		if(originalRequest instanceof HttpRequestBase) {
			logger.debug("Where should we redirect to ?");
			logger.debug("Original request is {}", originalRequest);
			int httpCode = response.getStatusLine().getStatusCode();
			// This must stay in step with isRedirected: only 302 and 200 lead here, and any other
			// code throws.
			if(httpCode==302) {
				logger.debug("This is an HTTP status code {} for a {} request method", 302, request.getRequestLine().getMethod());
				Header locationHeader = response.getFirstHeader("Location");
				if (locationHeader != null) {
					String redirect = locationHeader.getValue();
					logger.debug("Location header is {}", redirect);
					URI redirectURI;
					try {
						redirectURI = new URI(redirect);
						if(!redirectURI.isAbsolute()) {
							// A relative Location is resolved against the request that received it
							URI base = new URI(request.getRequestLine().getUri());
							if(!base.isAbsolute()) {
								base = new URI(targetHost.toURI() + request.getRequestLine().getUri());
							}
							redirectURI = base.resolve(redirectURI);
						}
					} catch (URISyntaxException e) {
						logger.error("URISyntaxException", e);
						throw new ProtocolException("URISyntaxException", e);
					}
					// A redirect to the login service is fetched with get_auth_params so the
					// service returns the JSON login ticket instead of a form.
					if(redirect.matches(CASConstants.loginPattern)) {
						//This is a 302 to the CAS login service, fetch the login ticket
						r = new HttpGet(redirectURI + "&action=get_auth_params");
						logger.debug("Forward to {}", r);
						return r;
					} else {
						((HttpRequestBase)originalRequest).setURI(redirectURI);
						logger.debug("Forward to {}", originalRequest);
						return ((HttpRequestBase)originalRequest);
					}
				} else {
					logger.error("Location header is null");
					throw new ProtocolException("Missing Location header for a 302");
				}
			} else if (httpCode==200) {
				logger.debug("This is an HTTP status code {}", 200);
				logger.debug("Read login ticket from response body");
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					logger.error("Get login ticket response: entity is null");
					throw new ProtocolException("Response to get login ticket contains no content");
				} else {
					try {
						InputStream in = entity.getContent();
						Charset charset = ContentType.getOrDefault(entity).getCharset();
						StringWriter writer = new StringWriter();
						IOUtils.copy(in, writer, charset);
						String loginTicket = this.extractLoginTicket(writer.toString());
						if(loginTicket==null || loginTicket.isEmpty()) {
							logger.error("Could not retrieve login ticket");
							throw new ProtocolException("Could not retrieve login ticket");
						} else {
							String originalRequestURI = request.getRequestLine().getUri();
							// Removes the get_auth_params suffix added above, so the POST goes to
							// the plain login URL.
							int index = originalRequestURI.lastIndexOf("&action=get_auth_params");
							if(index>0) {
								originalRequestURI = originalRequestURI.substring(0, index);
							}
							// An empty password is allowed, but a null or empty login is not.
							if( this.login==null || this.login.isEmpty() || this.password==null ) {
								throw new AuthenticationException("No credentials provided, cannot authenticate to 3DPassport");
							} else {
								String url;
								// The request line URI may be relative; the target host is put in
								// front only when it is not already there.
								if(originalRequestURI.startsWith(targetHost.toURI())) {
									url = originalRequestURI;
								} else {
									url = targetHost.toURI() + originalRequestURI;
								}
								logger.debug("The login request URL is {}", url);
								HttpPost p = new HttpPost(url);
							    p.setHeader("Accept", "application/json; charset=utf-8");
							    List <NameValuePair> nvps = new ArrayList <NameValuePair>(4);
							    nvps.add(new BasicNameValuePair("_eventId", "submit"));
								nvps.add(new BasicNameValuePair("username", this.login));
								nvps.add(new BasicNameValuePair("password", this.password));
								nvps.add(new BasicNameValuePair("lt", loginTicket));
								p.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
								logger.debug("Perform authentication through {}", p);
								return p;
							}
						}
					} catch (IOException | IllegalStateException e) {
						logger.error("Cannot read HTTP response", e);
						throw new ProtocolException("Cannot read HTTP response", e);
					}
				}
			} else {
				throw new AuthenticationException("Redirect on code != 302 and != 200 (code "+ httpCode+ ")");
			}
		} else {
			logger.error("Original request should have class {} instead of {}", HttpRequestBase.class, originalRequest.getClass());
			throw new ProtocolException("Unable to fetch original request from http context");
		}
	}

	/**
	 * Extract login ticket string from CAS get login ticket response
	 * @param pText
	 * @return
	 */
	private String extractLoginTicket(String pText) {
		if(pText==null) {
			throw new IllegalArgumentException("extractLoginTicket() called with null input");
		}
		logger.debug("Extract login ticket from body:\n{}", pText);
		String output = null;
		// Assumes the exact compact JSON prefix with no whitespace. Any other layout gives null,
		// and the caller treats that as a failure.
		Integer index = pText.indexOf("{\"response\":\"login\",\"lt\":\"");
		if(index>=0) {
			String substring = pText.substring(index+"{\"response\":\"login\",\"lt\":\"".length());
			// If the closing quote is missing, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			output = substring.substring(0, substring.indexOf("\""));
		}
		return output;
	}

}
