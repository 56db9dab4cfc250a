package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * HTTP response data including the body
 */
public class HTTPResponseWithBody extends HTTPResponse {

    /**
     * HTTP body (set to null because the body is retrieve when readBody called)
     */
    private String body = null;

    /**
     * Instantiate storing the HTTP response object
     * @param response HTTP response object
     */
    public HTTPResponseWithBody(HttpResponse response) {
        super(response);
    }

    /**
     * Read the HTTP response entity in order to get the body as string
     * @throws IOException
     */
    public void readBody() throws IOException {
        logger.debug("HTTPResponseWithBody: Read response body");
        // Responses with no entity, such as a 204, leave the body null and only log an error.
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            logger.error("Entity is null");
        } else {
            // Uses the charset from the Content-Type header; when it names none, EntityUtils falls
            // back to ISO-8859-1.
            body = EntityUtils.toString(entity, ContentType.getOrDefault(entity).getCharset());
            // The full body is logged at debug level, which can be large.
            logger.debug("BODY DUMP\n+++BODY+++\n{}\n---BODY---", body);
        }
    }

    /**
     * Getter on body
     * @return body of HTTP response
     */
    public String getBody() {
        // Returns null until readBody has run, and also when the response had no entity.
        return body;
    }

}
