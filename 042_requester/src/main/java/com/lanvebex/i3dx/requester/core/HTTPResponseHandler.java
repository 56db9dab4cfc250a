package com.lanvebex.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for http response handler
 * @param <T> Type of the response to handle
 */
public abstract class HTTPResponseHandler<T> implements ResponseHandler<T> {

    // Log object
    protected static final Logger logger = LoggerFactory.getLogger(HTTPResponseHandler.class);

    /**
     * Callback that can be reach in order to pass the modified response
     */
    protected final HTTPResponseCallback callback;

    /**
     * Instantiate with no callback defined
     */
    public HTTPResponseHandler() {
        // With no callback, the concrete handlers skip notification and only return the result.
        this.callback = null;
    }

    /**
     * Instantiate with a callback to use for handling
     * @param callback Callback notified with the handled response
     */
    public HTTPResponseHandler(HTTPResponseCallback callback) {
        // A null callback behaves the same as the no-argument constructor.
        this.callback = callback;
    }

    /**
     * Handle the response
     * This method will be called by the httpRequester
     * @param response HTTP response
     * @return handled HTTP response
     * @throws ClientProtocolException
     * @throws IOException
     */
    @Override
    public abstract T handleResponse(HttpResponse response) throws ClientProtocolException, IOException;

}
