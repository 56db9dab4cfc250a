/*
 * Fetches a text body from a file-service URL with one POST request and returns it as a string.
 * read opens a new HTTP client on each call and posts a UTF-8 form carrying the stored job ticket
 * and attachment=false. It fails with IOException unless the reply has status 200 and a body. The
 * body is read line by line and rebuilt, and the entity is consumed before try-with-resources
 * closes the response and the client.
 */
package com.lanvebex.i3dx.appsservices.fcs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCSFileReader {
	/**
	 * Both values are set only by the constructor and reused unchanged on every read call.
	 */
	private String url,ticket;
	
	public FCSFileReader(String url,String ticket) {
		this.url=url;
		this.ticket=ticket;
	}
	
	public String read() throws IOException {
		Logger logger =LoggerFactory.getLogger(FCSFileReader.class);
		logger.debug("Reading file from FCS");
		HttpPost postRequest = new HttpPost(url);
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			List<NameValuePair> formparams = new ArrayList<>();
			formparams.add(new BasicNameValuePair("__fcs__jobTicket", ticket));
			formparams.add(new BasicNameValuePair("attachment", "false"));
			UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(formparams, StandardCharsets.UTF_8);
			postRequest.setEntity(postParams);
			logger.debug("Send {}",postRequest);
			// The ticket is logged only as a masked marker, so its value does not appear in the
			// debug output.
			logger.debug("__fcs__jobTicket=***");
			try (CloseableHttpResponse httpResponse = httpClient.execute(postRequest)) {

				// check status
				logger.debug("{}",httpResponse.getStatusLine());
				// Any status other than 200 counts as failure, including other 2xx codes such as
				// 204.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					logger.error("Bad HTTP response {}", httpResponse.getStatusLine());
					throw new IOException("Bad HTTP response");
				}
				logger.debug("Status code 200");
				// Get hold of the response entity
				HttpEntity entity = httpResponse.getEntity();

				// If the response does not enclose an entity, there is no need
				// to worry about connection release
				if (entity == null) {
					logger.error("Entity is null");
					throw new IOException("Entity is null");
				}
				logger.debug("Entity is not null");
				logger.debug("Entity");
				logger.debug("Content length {}",entity.getContentLength());
				logger.debug("{} {}",entity.getContentType().getName(),entity.getContentType().getValue());
				logger.debug("is streaming {}",entity.isStreaming());

				// read the file from the response body
				logger.debug("Reading content");
				InputStream instream = entity.getContent();
				logger.debug("Stream ok");
				InputStreamReader rd = new InputStreamReader(instream);
				logger.debug("Reader ok");
				String line;
				StringBuilder sb = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(rd);
				// readLine strips line terminators, so each line gets "\n" appended again: a body
				// "a\r\nb" comes back as "a\nb\n", and a non-empty result always ends with a
				// newline.
				while ((line = bufferedReader.readLine()) != null) {
					logger.debug("Read line '{}'",line);
					sb.append(line).append("\n");
				}
				logger.debug("Done reading content");
				logger.debug("Consume entity");
				// Draining the entity before the response closes lets the connection be released
				// cleanly instead of being aborted.
				EntityUtils.consume(entity);
				logger.debug("Consumed entity");
				return sb.toString();
			}
		}
	}

	
}
