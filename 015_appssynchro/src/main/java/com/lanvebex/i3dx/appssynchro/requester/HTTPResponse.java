/*
 * An immutable pair of an HTTP status code and its response body text, set once in the
 * constructor.
 */
package com.lanvebex.i3dx.appssynchro.requester;

/**
 * HTTP response status code and body
 */
public class HTTPResponse {

	private final int code;
	private final String body;

	public HTTPResponse(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
