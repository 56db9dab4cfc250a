/*
 * Base for response handlers that hold an HTTPResponseCallback, so a subclass can both return a
 * result to the client's execute call and notify observers through that callback.
 */
package com.lanvebex.i3dx.appssynchro.requester;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public abstract class HTTPResponseHandler<T> implements ResponseHandler<T>{

	protected HTTPResponseCallback callback;
	
	public HTTPResponseHandler(HTTPResponseCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public abstract T handleResponse(HttpResponse response) throws ClientProtocolException, IOException;

}
