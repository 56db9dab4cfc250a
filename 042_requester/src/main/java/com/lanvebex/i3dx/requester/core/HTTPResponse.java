package com.lanvebex.i3dx.requester.core;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic data retrieved from a HTTP response
 */
public class HTTPResponse {

    // Log object
    protected static final Logger logger = LoggerFactory.getLogger(HTTPResponse.class);

    /**
     * HTTP response object
     */
    protected final HttpResponse response;
    /**
     * Getter
     * @return HTTP response object
     */
    public HttpResponse getResponse() { return response; }

    /**
     * Instantiate storing the HTTP response object
     * @param response HTTP response object
     */
    public HTTPResponse(HttpResponse response) {
        // The response is kept as given; its entity is read only if a subclass asks for it.
        this.response = response;
    }

    /**
     * Getter on HTTP response status line
     * @return HTTP response status line
     */
    public StatusLine getStatusline() {
        // Fails with a NullPointerException if the instance was built with a null response.
        return response.getStatusLine();
    }
}
