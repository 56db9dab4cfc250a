package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requester that holds all what's necessary to do a HTTP request
 * Can be reused for all request.
 * Cookies for the session are stored in the http client
 */
public class HTTPRequester {

	// Log object
	private static final Logger logger = LoggerFactory.getLogger(HTTPRequester.class);

	/**
	 * Http client connection manager
	 */
	private final PoolingHttpClientConnectionManager manager;
	/**
	 * Getter
	 * @return Http client connection manager
	 */
	public PoolingHttpClientConnectionManager getManager() { return manager; }

	/**
	 * Http client object, declared as closable because it must be closed when not useful anymore
	 **/
	private CloseableHttpClient client;	
	/**
	 * Getter
	 * @return Http client object
	 */
	public CloseableHttpClient getClient() { return client; }




	/**
	 * Context object that will be passed to all requests.
	 * So never destroy it but hold it until the end.
	 */
	private final HttpContext context;
	/**
	 * Getter
	 * @return Context object
	 */
	public HttpContext getContext() { return context; }

	/**
	 * Cookie store
	 */
	private final CookieStore cookieStore;



	/**
	 * Connection timeout in ms
	 */
	private int connectTimeout = 50000;
	/**
	 * Getter
	 * @return Connection timeout in ms
	 */
	public int getConnectTimeout() { return connectTimeout; }
	/**
	 * Setter
	 * @param connectTimeout Connection timeout in ms
	 */
	public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
	/**
	 * Socket timeout in ms
	 */
	private int socketTimeout = 50000;
	/**
	 * Getter
	 * @return Socket timeout in ms
	 */
	public int getSocketTimeout() { return socketTimeout; }
	/**
	 * Setter
	 * @param socketTimeout Socket timeout in ms
	 */
	public void setSocketTimeout(int socketTimeout) { this.socketTimeout = socketTimeout; }
	/**
	 * Connection request timeout in ms
	 */
	private int connectionRequestTimeout = 50000;
	/**
	 * Getter
	 * @return Connection request timeout in ms
	 */
	public int getConnectionRequestTimeout() { return connectionRequestTimeout; }
	/**
	 * Setter
	 * @param connectionRequestTimeout Connection request timeout in ms
	 */
	public void setConnectionRequestTimeout(int connectionRequestTimeout) { this.connectionRequestTimeout = connectionRequestTimeout; }

	/**
	 * Login for CAS authentication
	 */
	private String passportLogin;
	/**
	 * Password for CAS authentication
	 */
	private String passportPassword;
	/**
	 * String defining the proxy domain or address (may be null)
	 */
	private String proxy;
	/**
	 * Getter
	 * @return String defining the proxy domain or address (may be null)
	 */
	public String getProxy() { return proxy; }
	/**
	 * Setter
	 * @param proxy String defining the proxy domain or address (may be null)
	 */
	public void setProxy(String proxy) { this.proxy = proxy; }
	/**
	 * Proxy port number
	 */
	private int proxyPort  = 8888;
	/**
	 * Getter
	 * @return Proxy port number
	 */
	public int getProxyPort() { return proxyPort; }
	/**
	 * Setter
	 * @param proxyPort Proxy port number
	 */
	public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }


	/**
	 * Empty constructor (no passport login, no password, no cookie file)
	 */
	public HTTPRequester() {
		// All three arguments are null, so no CAS credentials are stored and the cookie store
		// falls back to an in-memory BasicCookieStore.
		this(null, null, null);
	}

	/**
	 * Instantiate after storing the passport login and password
	 * @param passportLogin CAS login
	 * @param passportPassword CAS password
	 */
	public HTTPRequester(String passportLogin, String passportPassword) {
		// A null cookie file selects the in-memory BasicCookieStore, so cookies last only as long
		// as this requester.
		this(passportLogin, passportPassword, null);
	}

	/**
	 * Instantiate after storing the passport login and password and choosing the cookie store
	 * @param passportLogin CAS login
	 * @param passportPassword CAS password
	 * @param cookieFile Path to cookie store file
	 */
	public HTTPRequester(String passportLogin, String passportPassword, String cookieFile) {
		this.passportLogin = passportLogin;
		this.passportPassword = passportPassword;
		// Both a null and an empty path skip the file store, so no file is opened for an empty
		// string.
		if (cookieFile != null && !cookieFile.isEmpty()) {
			FileCookieStore store = null;
			try {
				// If the file cannot be read or holds an unreadable class, the error is logged
				// rather than thrown, and construction still succeeds.
				store = new FileCookieStore(cookieFile);
			} catch (IOException | ClassNotFoundException e) {
				logger.error("Cannot create FileCookieStore with file " + cookieFile, e);
				logger.info("Fallback to BasicCookieStore");
			}
			// The cookie store is final, so each branch must assign it exactly once; store stays
			// null only when the constructor threw.
			if (store != null) {
				this.cookieStore = store;
			} else {
				this.cookieStore = new BasicCookieStore();
			}
		} else {
			this.cookieStore = new BasicCookieStore();
		}
		// One context is the parent of every request's context, so state placed in it is visible to
		// all calls on this requester.
		this.context = new HttpClientContext(); // Keep the context object so as to share it with all request
		this.manager = new PoolingHttpClientConnectionManager();
		// Up to 100 pooled connections per route and 1000 in total, shared by every request made
		// through this requester.
		this.manager.setDefaultMaxPerRoute(100);
		this.manager.setMaxTotal(1000);
		// The client is built lazily on the first request, so timeout and proxy setters only take
		// effect if called before then.
		this.client = null;
	}

	/**
	 * Initialize the client
	 */
	private void initClient() {
		// Only init if not initialized
		if (client != null) return;
		// Request configuration builder
		final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		// Configure proxy (only if a proxy is given)
		if (proxy != null) {
			// The proxy is applied only when a host is set; proxyPort alone has no effect and
			// defaults to 8888.
			logger.debug("Using proxy {}:{}", proxy, proxyPort);
			requestConfigBuilder.setProxy(new HttpHost(proxy, proxyPort));
		}
		// Connection timeout in ms
		logger.debug("Connect timeout: {}ms", connectTimeout);
		// All three timeouts default to 50000 ms; the values are read once, when the client is
		// built.
		requestConfigBuilder.setConnectTimeout(connectTimeout);
		// Socket timeout in ms
		logger.debug("Socket timeout: {}ms", socketTimeout);
		requestConfigBuilder.setSocketTimeout(socketTimeout);
		// Connection request timeout in ms
		logger.debug("Connection request timeout: {}ms", connectionRequestTimeout);
		requestConfigBuilder.setConnectionRequestTimeout(connectionRequestTimeout);
		// Create the client with:
		// - the request configuration builder
		// - the connection manager
		// - the interceptors
		// - a redirect strategy adapted for CAS authentication
		// - the cookie store
		this.client = HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfigBuilder.build())
				.setConnectionManager(this.manager)
				.addInterceptorFirst(new CASRequestInterceptor())
				.setRedirectStrategy(new CASRedirectStrategy(passportLogin, passportPassword))
				.setDefaultCookieStore(this.cookieStore)
				.build();

	}

	/**
	 * Do the request
	 * @param get HTTP request
	 * @param handler Handler managing the response
	 * @param <T> Type of the returned response
	 * @return HTTP response
	 * @throws IOException
	 */
	public <T> T request(HttpRequestBase get, HTTPResponseHandler<? extends T> handler) throws IOException {
		// Builds the client on first use; later changes to timeouts or the proxy are ignored after
		// this.
		initClient();
		// The request and this requester are stored in a per-call context backed by the shared
		// one, so concurrent calls keep their own attributes.
		final HttpContext localContext = new BasicHttpContext(context);
		localContext.setAttribute("request", get);
		localContext.setAttribute("requester", this);
		return client.execute(get, handler, localContext);
	}

	/**
	 * Prepare an asynchronous request
	 * @param get HTTP request
	 * @param handler Handler managing the response
	 * @return Asynchronous request object
	 * @throws IOException
	 */
	public HTTPRequestAsync async(HttpRequestBase get, HTTPResponseHandler handler) throws IOException {
		// The client is built here too, so the async object receives a requester whose client is
		// ready.
		initClient();
		return new HTTPRequestAsync(this, get, handler);
	}
}
