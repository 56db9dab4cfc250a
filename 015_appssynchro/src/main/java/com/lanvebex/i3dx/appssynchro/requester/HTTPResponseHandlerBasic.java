/*
 * Reads a response body as text and reports it in two ways: as a notification that the callback
 * sends to its observers, and as the HTTPResponse that execute hands back to its caller.
 */
package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPResponseHandlerBasic extends HTTPResponseHandler<HTTPResponse>{

	public HTTPResponseHandlerBasic(HTTPResponseCallback callback) {
		super(callback);
	}

	@Override
	public HTTPResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		Logger logger = LoggerFactory.getLogger(HTTPResponseHandlerBasic.class);
		logger.debug("Handle HTTP response {}", response.getStatusLine());
        HttpEntity entity1 = response.getEntity();
        // A response without an entity ends in ClientProtocolException and no callback is made, so
        // observers receive nothing for it.
        if (entity1 == null) {
            logger.error("Entity is null");
        	throw new ClientProtocolException("Response contains no content");
        }
    	int code = response.getStatusLine().getStatusCode();
        InputStream in1 = entity1.getContent();
        // The charset comes from the Content-Type header; ContentType.getOrDefault falls back to a
        // default content type when that header is missing.
        Charset charset1 = ContentType.getOrDefault(entity1).getCharset();
        StringWriter writer = new StringWriter();
        IOUtils.copy(in1, writer, charset1);
        String body = writer.toString();
        // Observers are notified whatever the status code, including for empty bodies and non-200
        // codes.
        if(body==null || body.isEmpty()) {
        	logger.error("HTTP response body is empty");
        	//Callback with empty response
        	callback.callback(code, "");
        	return new HTTPResponse(code, "");
        } else {
        	//Callback to say it was OK
        	callback.callback(code, body);
        	return new HTTPResponse(code, body);
        }
	}

}
