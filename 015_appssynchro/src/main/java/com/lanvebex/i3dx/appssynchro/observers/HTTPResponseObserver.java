/*
 * Keeps the status code and body of the latest HTTPResponse that an HTTPResponseCallback notifies
 * it with, so a caller can read them through the getters once the request has been handled.
 */
package com.lanvebex.i3dx.appssynchro.observers;

import com.lanvebex.i3dx.appssynchro.requester.HTTPResponse;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPResponseObserver implements Observer{

	private int code;
	private String body;
	
	public HTTPResponseObserver() {
		super();
		// Zero and an empty body remain until the first valid update arrives.
		code = 0;
		body = "";
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}

	@Override
	public void update(Observable o, Object arg) {
		Logger logger = LoggerFactory.getLogger(HTTPResponseObserver.class);
		// Notifications from any other Observable, or with an argument that is not an
		// HTTPResponse, are only logged; code and body keep their previous values.
		if(o instanceof HTTPResponseCallback) {
			if(arg instanceof HTTPResponse) {
				HTTPResponse response = (HTTPResponse) arg;
				code = response.getCode();
				body = response.getBody();
			} else {
				logger.error("{} updated with argument of class {} instead of class {}", HTTPResponseObserver.class.getName(), arg.getClass().getName(), HTTPResponse.class.getName());
			}
		} else {
			logger.error("{} updated from class {} instead of class {}", HTTPResponseObserver.class.getName(), o.getClass().getName(), HTTPResponseCallback.class.getName());
		}
	}

	
	
}
