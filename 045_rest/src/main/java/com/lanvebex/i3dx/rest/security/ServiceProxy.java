/*
 * Checks access to URIs by asking remote services. checkAccess groups the URIs by the text before
 * their first colon and resolves each group's name to a base URL through the registry client.
 * getServiceCheckResult then posts that group to the service's /resources/checkaccess endpoint,
 * and the URIs each service sends back are merged into the result. HTTP timeouts come from
 * environment variables read once when the class loads, and groups whose name has no registered
 * service are dropped from the result.
 */
package com.lanvebex.i3dx.rest.security;

import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;
import com.lanvebex.registry.client.ServiceDTO;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ServiceProxy extends DatasourceProxy {

	private static int SOCKET_TIMEOUT;
	private static int CONNECT_TIMEOUT;
	private static int CONNECTION_REQUEST_TIMEOUT;

	static {
		// A value that is not an integer makes parseInt throw during class initialization, so the
		// class cannot be used; unset variables keep the millisecond defaults 5000, 1500 and 1000.
		String socketTimeout = System.getenv("CHECK_ACCESS_SOCKET_TIMEOUT_MS");
		if (socketTimeout != null)
			SOCKET_TIMEOUT = Integer.parseInt(socketTimeout);
		else
			SOCKET_TIMEOUT = 5000;
		String connectTimeout = System.getenv("CHECK_ACCESS_CONNECT_TIMEOUT_MS");
		if (connectTimeout != null)
			CONNECT_TIMEOUT = Integer.parseInt(connectTimeout);
		else
			CONNECT_TIMEOUT = 1500;
		String connectionTimeout = System.getenv("CHECK_ACCESS_CONNECTION_REQUEST_TIMEOUT_MS");
		if (connectionTimeout != null)
			CONNECTION_REQUEST_TIMEOUT = Integer.parseInt(connectionTimeout);
		else
			CONNECTION_REQUEST_TIMEOUT = 1000;
	}

	private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass());

	/**
	 * Shared by this instance; each request builds a fresh client from it and closes it
	 * afterwards.
	 */
	private HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

	public ServiceProxy(Context c, Set<String> URISet) {
		super(c, URISet);
	}

	/**
	 * One request is sent per namespace: {"a:1", "a:2", "b:3"} groups into a→[a:1, a:2] and
	 * b→[b:3], giving two POSTs; a URI without a colon forms a namespace of its whole text.
	 */
	@Override
	public Set<String> checkAccess(String tenant, String user) throws Exception {

		// create one map iterate on it on each service check the access 
		Map<String, List<String>> urisByNamespace = _URISet.stream().collect(Collectors.groupingBy(s -> s.split(":")[0]));

		Set<String> HasAccessURISet = new HashSet<String>();
		
		// collect uri by namespace
		for (String namespace : urisByNamespace.keySet()) {

			// retrieve the service URL for each Namespace
			String baseURL = retrieveServiceURL(_context, namespace);
			
			if (baseURL == null) {
				_logger.error("Namespace \"{}\" is not a valid service name.", namespace);
				// Only this namespace is skipped, so its URIs are left out of the result while the
				// remaining namespaces are still checked.
				continue;
			}

			// An exception from any one service propagates out, so a single failing service fails
			// the whole check rather than dropping only its URIs.
			HasAccessURISet.addAll(getServiceCheckResult(tenant, user, baseURL, urisByNamespace.get(namespace)));			

		}
		
		return HasAccessURISet;
	}	

	/**
	 * Returns the subset of uriList that the service reports as accessible, or null when baseURL
	 * is null.
	 */
	public Set<String> getServiceCheckResult(String tenant, String user, String baseURL, List<String> uriList)throws Exception{	
		_logger.debug("Service's URL : {} ", baseURL);

		Set<String> HasAccessURISet;
		
		if (baseURL == null){
			return null;
		}


		HasAccessURISet = new HashSet<String>(uriList.size());

		// build clients and posts			
		final String ckeckPath = baseURL + "/resources/checkaccess";
		try (CloseableHttpClient httpClient = this.httpClientBuilder.build();) {			
			HttpPost request = new HttpPost(ckeckPath);
			request.setHeader("Content-Type", "application/json");

			// Timeout Settings
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			request.setConfig(requestConfig);

			// Body shape: {"platform": tenant, "user": user, "inputObjectList": [{"uri": ...},
			// ...]}.
			JsonObjectBuilder root = Json.createObjectBuilder();
			root.add("platform", tenant);
			root.add("user", user);
			JsonArrayBuilder arrayURIObjects = Json.createArrayBuilder();
			for (String canonicalURIString : uriList) {
				JsonObjectBuilder uriO = Json.createObjectBuilder();
				uriO.add("uri", canonicalURIString);
				arrayURIObjects.add(uriO);
			}
			root.add("inputObjectList", arrayURIObjects);
			StringEntity params = new StringEntity(root.build().toString());
			_logger.debug("Message body : {}", params);
			request.setEntity(params);

			try(CloseableHttpResponse response = httpClient.execute(request)) {				

				_logger.debug("Service returns : {} ", response.getStatusLine());

				HttpEntity answer = response.getEntity();
				final String textOfAnswer = answer == null ? null : EntityUtils.toString(answer);					
				// A non-200 status or a missing body becomes a 502 Bad Gateway carrying the
				// service's status line and body.
				if ((response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) || (textOfAnswer == null)) {
					throw new WebApplicationException(Response.status(HttpStatus.SC_BAD_GATEWAY).entity("service proxy failed with code " + response.getStatusLine() + " and body " + textOfAnswer).build());
				} else {
					_logger.debug("Response : {} ", textOfAnswer);
				}
				JsonReader jsonFacetReader = Json.createReader(new StringReader(textOfAnswer));
				JsonObject jsonO = jsonFacetReader.readObject();
				// The reply must hold a "data" array of objects with a string "uri"; any other
				// shape raises an exception that the catch below wraps.
				List<JsonObject> objList = jsonO.getJsonArray("data").getValuesAs(JsonObject.class);
				for (JsonObject object : objList) {					
					HasAccessURISet.add(object.getString("uri"));
				}
				EntityUtils.consume(answer);
			}			
			catch (Exception e) {				
				// WebApplicationException is rethrown as is so its 502 response reaches the
				// caller; everything else, including connection and socket timeouts, is wrapped in
				// a generic Exception.
				if(e instanceof WebApplicationException){
					throw e;
				}						
				throw new Exception("Error in serviceProxy check Access", e);
			}
		}
		return HasAccessURISet;
	}	


	
	// now we will use the Registry client
	
	private String retrieveServiceURL(Context context, String namespace) throws MatrixException, RegistryClientException {
		
		// namespace has to be equal to the service name, with swym as an exception
		if (namespace.equals("swym")) {
			namespace = "3DSwym";
		}
		
		// The registry singleton's URL is reset from the context's REGISTRY_URL on every call; an
		// empty tenant is replaced by "OnPremise".
		RegistryClient registry = RegistryClient.getInstance();
		registry.setCompassUrl(Environment.getValue(context, "REGISTRY_URL"));
		String tenant = context.getTenant();
		if (tenant.isEmpty())
			tenant = "OnPremise";
		
		// Services of every returned platform are flattened and grouped by name; when a name
		// appears more than once, the first entry's URL is used.
		Map<String, List<ServiceDTO>> map = registry.getServicesByPlatformNoAuth(tenant).getPlatforms().stream().flatMap(s -> s.getServices().stream()).collect(Collectors.groupingBy(ServiceDTO::getName));
		
		if(map.containsKey(namespace)) {
			return map.get(namespace).get(0).getUrl();
		}
		// Null makes checkAccess skip this namespace.
		return null;
		
	}
	
}
