/*
 * Builds and sends one POST request for group data and returns the parsed JSON reply. A caller
 * runs init first, which joins the group URIs into one string and creates the header store, client
 * factory and response parser. configureClientManager and setHeaderConfiguration then store the
 * configuration and header values; the X-USERGROUP header defaults to a salted SHA1 hash of the
 * joined string. executeRequest posts that string to the first service URL with the stored Accept
 * and X-USERGROUP headers and hands the reply to ResponseManager. All state lives in instance
 * fields, so the calls must follow this order.
 */
package com.lanvebex.i3dx.common.pno.client;

import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;

import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Silences the warning for reading the static timeout through this in getDefaultTimeout.
 */
@SuppressWarnings("static-access")
public class ClientManager {
	
	//Private properties
	private ResourcesManager _resourceManager;
	/**
	 * Like _resourceManager, these are created by init; calling executeRequest or
	 * setHeaderConfiguration before init dereferences null.
	 */
	private HttpClientFactory _clientFactory;
	private ResponseManager _responseManager;
	

	/**
	 * Prefixed to the group URI list before hashing, unless the setting usersgroup.secret is given.
	 */
	private static final String KEY = "<HASH_KEY>";
	private static final String ALGO = "SHA1";
	
	
	
	/**
	 * Defaults used by setHeaderConfiguration when the configuration map lacks the matching header
	 * key.
	 */
	private static final String HEADER_CONTENT_TYPE_VALUE = "text/plain;charset=UTF-8";
	private static final String HEADER_CACHE_CONTROL_VALUE = "no-cache";
	private static final String HEADER_ACCEPT_VALUE	= "application/json,*/*";
	/**
	 * Milliseconds, so 10 seconds. executeRequest applies it to connect, socket read and pool
	 * lease, and getDefaultTimeout returns it as the TIMEOUT default.
	 */
	private static final int CONNECTION_TIMEOUT_VALUE = 10000;
	private static final String HEADER_COOKIE_DATA_VALUE = "";
	
	/**
	 * Public state: set by init and configureClientManager, and read by executeRequest and
	 * setHeaderConfiguration.
	 */
	public List<String> _serviceURLList;
	public String _groupURIList;
	public HashMap<String, String> _clientConfig;
	
	
	/**
	 * Returns the SHA1 digest of the secret plus groupURI as lowercase hex, 40 characters for 20 bytes.
	 * Adding 0x100 keeps leading zeros: byte 0x0a gives 266, "10a" in hex, then "0a". getBytes
	 * uses the platform default charset, so non-ASCII URIs can hash differently across JVMs.
	 */
	private static String computeHash(String groupURI) throws NoSuchAlgorithmException {
	    // The system property is read on every call, so changing it between calls changes the
	    // resulting hash.
	    groupURI = System.getProperty("usersgroup.secret", KEY) + groupURI;
	    byte[] uriBytes = groupURI.getBytes();
	    byte[] key = MessageDigest.getInstance(ALGO).digest(uriBytes);
	    StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            sb.append(Integer.toString((key[i] & 0xff) + 0x100, 16).substring(1));
        }
	    return sb.toString();
	}
	
	/**
	 * Writes into the caller's map, replacing any SYNC or ASYNC values already there.
	 */
	private void setDefaultConfiguration(HashMap<String, String> clientConfig) throws Exception {
		//Thread properties
		clientConfig.put(ClientConstants.SYNC_MODE, "TRUE");
		clientConfig.put(ClientConstants.ASYNC_MODE, "FALSE");
	}
	
	
	/**
	 * Keeps a reference to the same map after the defaults are written, so later changes the
	 * caller makes to it are visible here.
	 */
	public void configureClientManager(HashMap<String, String> clientConfig) throws Exception {
		
		//Set Default Values
		setDefaultConfiguration(clientConfig);
		_clientConfig = clientConfig;
	}
	
	public int getDefaultTimeout() {
		return this.CONNECTION_TIMEOUT_VALUE;
	}
	
	public String getServiceBaseURL(String serviceName, String tenantID) throws Exception {
		
		if(serviceName == null) {
			throw new NullPointerException("Error:: ClientManager: Service Name");
		}
		try {
			RegistryClient registryClient = RegistryClient.getInstance();
			registryClient.setUrl(System.getenv("REGISTRY_URL"));
			var pass3DService = registryClient.getServicesByPlatformNoAuth(tenantID, "UsersGroup");
			return pass3DService.getServiceUrl(tenantID, "UsersGroup");
		}
		catch(RegistryClientException rce) {
			String serviceURL = System.getenv(serviceName);
			if(serviceURL != null && !serviceURL.isEmpty()) 
			{
				StringBuffer sb = new StringBuffer("https://").append(tenantID).append(serviceURL);
				System.out.println("ClientManager getServiceBaseURL = " +sb.toString());
				return sb.toString();
			}
			else
				throw new Exception ("Error:: ClientManager: Invalid Service Name");
		}
	}	
	
	public void init(HttpSession session, List<String> groupURIs, List<String> serviceURLList,
			boolean sync, boolean async) throws Exception {

		//-----------------------############### Group URI ###############--------------------//
		StringBuilder sb = new StringBuilder();
		// Null and empty entries are skipped, and each remaining URI is wrapped in angle brackets
		// only where one is missing. For example, a and <b> join into <a><b>.
		groupURIs.forEach((v) -> {
			if(v != null && !v.isEmpty()) {
				
				
				if(!v.startsWith("<")) {
					v = "<"+v;
				}
				if(!v.endsWith(">")) {
					v+=">";
				}
				
				sb.append(v);
			}});
		// With no usable URIs this is the empty string, which is still posted and hashed.
		_groupURIList = sb.toString();
		
		//---------------------######## SERVICE URL #######------------------------//
		_serviceURLList = serviceURLList;
		
		// A new header store on every init drops earlier headers, so setHeaderConfiguration must
		// run again after each init.
		_resourceManager = new ResourcesManager();
		_resourceManager.setClientSession(session);
		
		_clientFactory = new HttpClientFactory();
		
		_responseManager = new ResponseManager();
		
		
	}
	
	/**
	 * Creates a new HTTP client per call and sends only the first service URL; an empty list makes
	 * get(0) throw. When it returns normally, the list holds exactly one reader.
	 */
	public List<JsonReader> executeRequest() throws Exception {
		
		List<JsonReader> responses = new ArrayList<>();
		CloseableHttpResponse httpResponse = null;
		CloseableHttpClient httpClient = this._clientFactory.createCloseableHttpClient();
		
		
		try {
			
			String serviceURL = _serviceURLList.get(0);
			HttpPost httpPost = new HttpPost(serviceURL);
			
			RequestConfig rcf = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT_VALUE).
					setSocketTimeout(CONNECTION_TIMEOUT_VALUE).
					setConnectionRequestTimeout(CONNECTION_TIMEOUT_VALUE).build();
			
			
			httpPost.setConfig(rcf);
		
			
			// Only Accept and X-USERGROUP are copied from the header store onto the request.
			httpPost.setHeader(ClientConstants.HEADER_ACCEPT, _resourceManager.getHeaderValue(ClientConstants.HEADER_ACCEPT));
			httpPost.setHeader(ClientConstants.HEADER_X_USERGROUP, _resourceManager.getHeaderValue(ClientConstants.HEADER_X_USERGROUP));
			
			// The body is the joined group URI string. StringEntity(String) labels it text/plain
			// and encodes it as ISO-8859-1.
			HttpEntity entity = new StringEntity(_groupURIList);
			httpPost.setEntity(entity);
			
			
			System.out.println("ClientManager executeRequest starting...");
			httpResponse = httpClient.execute(httpPost);
			System.out.println("ClientManager executeRequest ended");
			
			
			
			if(httpResponse != null) {
				// parseResponse throws for any status other than 200 and for a login page, and
				// that exception reaches the catch below.
				JsonReader response = _responseManager.parseResponse(httpResponse);
				responses.add(response);
			}
			else {
				throw new Exception("##Error:: ClientManager: Failed to receive response for "+ serviceURL); 
			}
			
			
		}catch(Exception ex) {
			// Logs the message and rethrows the same exception unchanged.
			System.out.println("ClientManager throwing = " + ex.getMessage());
			throw ex;
		}
		finally {
			// The client is closed even when no response was received.
			try {
				// destroyCookieManager is called only when a response came back.
				if(httpResponse != null) {
					httpResponse.close();
					_resourceManager.destroyCookieManager();
				}
				httpClient.close();
				
			}catch (Exception e) {
				// Close failures are only printed, so they never replace the returned list or the
				// exception already in flight.
				e.printStackTrace();
			}

		}
		
		return responses;
	}
	
	/**
	 * Each header takes the value from clientConfig when the key is present (even if empty),
	 * otherwise the class default. This must run after init, because X-USERGROUP defaults to the
	 * hash of the joined URI list built there.
	 */
	public void setHeaderConfiguration(HashMap<String, String> clientConfig) throws Exception {
		
		try {
			
			String headerValue = clientConfig.get(ClientConstants.HEADER_CONTENT_TYPE);
			if(headerValue == null) {
				_resourceManager.setHeader(ClientConstants.HEADER_CONTENT_TYPE, ClientManager.HEADER_CONTENT_TYPE_VALUE);
			}
			else {
				_resourceManager.setHeader(ClientConstants.HEADER_CONTENT_TYPE, headerValue);
			}
			
			headerValue = clientConfig.get(ClientConstants.HEADER_CACHE_CONTROL);
			if(headerValue == null) {
				_resourceManager.setHeader(ClientConstants.HEADER_CACHE_CONTROL, ClientManager.HEADER_CACHE_CONTROL_VALUE);
			}
			else {
				_resourceManager.setHeader(ClientConstants.HEADER_CACHE_CONTROL, headerValue);
			}
			
			headerValue = clientConfig.get(ClientConstants.HEADER_ACCEPT);
			if(headerValue == null) {
				_resourceManager.setHeader(ClientConstants.HEADER_ACCEPT, ClientManager.HEADER_ACCEPT_VALUE);
			}
			else {
				_resourceManager.setHeader(ClientConstants.HEADER_ACCEPT, headerValue);
			}
			
			
			headerValue = clientConfig.get(ClientConstants.HEADER_X_USERGROUP);
			if(headerValue == null) {
				// With URIs a and b, this hashes the secret followed by <a><b>.
				_resourceManager.setHeader(ClientConstants.HEADER_X_USERGROUP, ClientManager.computeHash(_groupURIList));
			}
			else {
				_resourceManager.setHeader(ClientConstants.HEADER_X_USERGROUP, headerValue);
			}
			
			
			
		}catch(Exception ex) {
			throw ex;
		}
		
	}
	
	public String getDefaultCookie() {
		return ClientManager.HEADER_COOKIE_DATA_VALUE;
	}
	
	
}
