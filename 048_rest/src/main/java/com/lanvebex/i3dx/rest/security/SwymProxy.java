/*
 * Asks a remote HTTP service which of its URIs a user may access. The service base URL comes from
 * environment variables. checkAccess posts a JSON body with the platform, the user and one entry
 * per URI to the /resources/checkaccess path. It then collects every "uri" listed in the
 * response's "data" array. HTTP and JSON errors propagate to the caller.
 */
package com.lanvebex.i3dx.rest.security;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SwymProxy extends DatasourceProxy {

	private final XLogger _logger = XLoggerFactory.getXLogger(getClass()) ;
	

	public SwymProxy(Context context, Set<String> URIs) {
		super(context, URIs) ;
	}
	
	@Override
	public Set<String> checkAccess(String xTransactionId, String user) throws Exception {
		String swymService = retrieveSWYMURL(_context, xTransactionId) ;
		_logger.debug("Service's URL : {} ",swymService) ;

		if ( swymService == null ) return null ;

		Set<String> authorizedURIs = new HashSet<String>(_URISet.size());

		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			HttpPost httpPost = new HttpPost(swymService + "/resources/checkaccess");
			httpPost.setHeader("Content-Type", "application/json");
		    // Each of the three timeouts is 1000 ms, so an unresponsive service makes the check
		    // fail quickly with an exception.
		    RequestConfig requestConfig = RequestConfig.custom()
		    	      .setConnectionRequestTimeout(1000)
		    	      .setConnectTimeout(1000)
		    	      .setSocketTimeout(1000)
		    	      .build();
		    httpPost.setConfig(requestConfig);

			JsonObjectBuilder requestBuilder = Json.createObjectBuilder();
			JsonArrayBuilder dataBuilder = Json.createArrayBuilder();
			
			requestBuilder.add("platform", xTransactionId);
			requestBuilder.add("user", user);
			
			for (String currentURI : _URISet) {
				JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
				objectBuilder.add("uri", currentURI);
				dataBuilder.add(objectBuilder);
			}
			requestBuilder.add("inputObjectList", dataBuilder);
			
			// The body has the shape
			// {"platform":id,"user":name,"inputObjectList":[{"uri":"swym:..."},...]}.
			httpPost.setEntity(new StringEntity(requestBuilder.build().toString()));
			
			
			try (CloseableHttpResponse response = httpclient.execute(httpPost);) {
				_logger.debug("Service returns : {} ",response.getStatusLine()) ;
				HttpEntity entity = response.getEntity();
				String response_txt = EntityUtils.toString(entity);
				_logger.debug("Response : {} ",response_txt) ;
				
				JsonReader jsonReader = Json.createReader(new StringReader(response_txt));
				JsonObject responses = jsonReader.readObject();
				// URIs are added exactly as the service returns them. A response without a "data"
				// array makes this line throw.
				for (JsonObject item:responses.getJsonArray("data").getValuesAs(JsonObject.class))
				{
					authorizedURIs.add(item.getString("uri"));
				}
				EntityUtils.consume(entity);
			} 
		}
		return authorizedURIs;
	}


	private String retrieveSWYMURL ( Context context, String tenant ) throws MatrixException {
		String ret = "https://" ;
		
		_logger.entry(new Object[] {tenant});
		
		String swymURL = null ;
		boolean bHasPodDefName = (Environment.getValue(context, "PodDefinitionName") != null && ! Environment.getValue(context, "PodDefinitionName").isEmpty() ) ;
		
		if (bHasPodDefName) {
			swymURL = ret + tenant + Environment.getValue(context, "SWYM_URL") ;
		} else {
			swymURL = Environment.getValue(context, "SWYM_URL") ;			
		}

		if ((null == swymURL ) || swymURL.isEmpty()) {
			swymURL = ret + Environment.getValue(context, "SRV_ENOVIA") + ":" + Environment.getValue(context, "M1_TomcatPort") ;
		} 
		
		_logger.exit(swymURL);
		return swymURL;
	}
}
