/*
 * Records the response handed over by an HTTPResponseCallback notification so a caller can read it
 * through getResponse. Updates from other Observables are only logged.
 */
package com.lanvebex.i3dx.requester.client;

import com.lanvebex.i3dx.requester.core.HTTPResponse;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPResponseObserver<T extends HTTPResponse> implements Observer {
	
	private static final Logger logger = LoggerFactory.getLogger(HTTPResponseObserver.class);
		
	
	private T response;
	public T getResponse() {
		return response;
	}


	@Override
	public void update(Observable o, Object arg) {
		if (!(o instanceof HTTPResponseCallback<?>)) {
			logger.error("{} updated from class {} but expecting class {}", HTTPResponseObserver.class.getName(), o.getClass().getName(), HTTPResponseCallback.class.getName());
		} else {
			// Overwrites any earlier response, so getResponse returns only the latest one.
			response = (T) arg;
			logger.info("Observer update with status {}", response.getStatusline());
		}
	}

}
