/*
 * Builds a DELETE request that, through HttpEntityEnclosingRequestBase, can carry an entity body;
 * the constructor stores the target URI and getMethod reports DELETE.
 */
package com.lanvebex.i3dx.requester.core;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE request that may carry a body
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithBody(final URI uri) {
		super();
		setURI(uri);
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
