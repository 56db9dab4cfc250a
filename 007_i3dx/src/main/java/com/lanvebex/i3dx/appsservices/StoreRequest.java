/*
 * Sends a JSON body as an HTTP POST to a path on the store URL configured for the context, and
 * records how the call went. The caller builds a request, calls send, then reads the outcome
 * through the getters. The outcome fields start as not successful, a null status and empty
 * strings, so the getters return these values if send was never called or threw. PCS laps time
 * each step from URL building to response handling.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreRequest {

	private final Matrix m;
	private final String path;
	private final String body;
	
	/**
	 * These outcome fields are written only by send, and success becomes true only for a 200
	 * status.
	 */
	private boolean success;
	private StatusLine status;
	private String responseBody;
	private String errorCode;
	private String errorMessage;
	
	public StoreRequest(Matrix m, String path, String body) {
		this.m = m;
		this.path = path;
		this.body = body;
		this.success = false;
		this.status = null;
		this.responseBody = "";
		this.errorCode = "";
		this.errorMessage = "";
	}

	public boolean isSuccess() {
		return success;
	}

	public StatusLine getStatus() {
		return status;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void send(final HttpServletRequest request) throws FrameworkException, URISyntaxException, Exception {
		final Logger logger = LoggerFactory.getLogger(StoreRequest.class);
		logger.debug("Send request to 3DStore");
		PCS pcs = new PCS("store-request");
		
		final String url = EnvPropertyUtil.getDSCommerceURL(m.getContext());
		logger.debug("Store URL is {}", url);
		// URIBuilder.setPath replaces any path already in the configured URL with the given path.
		final URI uri = new URIBuilder(url).setPath(path).build();
		logger.debug("Service called is {}", uri.toString());
		pcs.lap("url");
		pcs.comment(uri.toString());
		
		// The proxy ticket is requested for the URI without the ticket parameter, so this call
		// must come before uri2 is built.
		final String ticket = new ProxyTicketServices().getProxyTicket(request, uri.toString());
		logger.debug("ProxyTicket retrieved");
		pcs.lap("proxy ticket");
		
		final URI uri2 = new URIBuilder(uri).addParameter("ticket", ticket).build();
		
		try (CloseableHttpClient httpclient = HttpClients.createDefault();) {
			HttpPost httpPost = new HttpPost(uri2);
			logger.debug("BODY is {}", body);
			httpPost.setEntity(new StringEntity(body, CharsetUtils.get("UTF-8")));
			httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
			httpPost.setHeader("Accept", "application/json");
			// This header is computed from the same body string that is sent as the entity.
			httpPost.setHeader("X-3DCOMPASS", HashUtil.synchroSecurity(body));
			pcs.lap("ready");
			
			try (CloseableHttpResponse response = httpclient.execute(httpPost);) {
				pcs.lap("request");
				this.status = response.getStatusLine();
				logger.debug("Got response {}", this.status);
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					this.responseBody = EntityUtils.toString(entity);
					logger.debug("Response body is\n{}", this.responseBody);
				}
				// The entity has already been read into responseBody, so closing here does not
				// stop the JSON parsing below; the try-with-resources closes the response again.
				response.close();
				// Any status other than 200, even another 2xx code, leaves success false.
				if (this.status.getStatusCode() != 200) {
					// If the body is not valid JSON, the parsing exception is only logged, and
					// errorCode and errorMessage keep their empty defaults. For example,
					// {"errorMessage":"x"} gives errorCode "99" and errorMessage "x".
					try (JsonReader reader = Json.createReader(new StringReader(this.responseBody))) {
						final JsonObject jsonResponse = reader.readObject();

						// errorCode defaults to "99" when missing
						this.errorCode = jsonResponse.getString("errorCode", "99");
						// errorMessage is optional
						this.errorMessage = jsonResponse.getString("errorMessage", "");

						logger.error("errorCode is {}", this.errorCode);
						logger.error("errorMessage is {}", this.errorMessage);
					} catch (JsonParsingException e) {
						logger.error("Error message is not a valid JSON object: {}", e.getMessage());
					}
				} else {
					this.success = true;
				}
				pcs.lap("handle");
			}
		}
		// The timings are logged only when send completes without an exception.
		pcs.log();
		logger.debug("Done request to 3DStore");
	}
}
