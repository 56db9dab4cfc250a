/*
 * Extends Apache HttpClient's entity-enclosing base class, so a DELETE can carry a body through
 * setEntity, which HttpDelete does not accept.
 */
package com.lanvebex.i3dx.appssynchro.requester;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE request that may carry a body
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	/**
	 * An invalid uri string throws URISyntaxException before any request object is usable.
	 */
	public HttpDeleteWithBody(final String uri) throws URISyntaxException {
		super();
		setURI(new URI(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
