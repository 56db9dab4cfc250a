/*
 * Keeps the last response sent by an HTTPResponseCallback and logs its status. Updates from any
 * other Observable are logged as errors and leave the stored response unchanged.
 */
package com.lanvebex.i3dx.requester.example;

import com.lanvebex.i3dx.requester.core.HTTPResponse;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observer for HTTPResponse
 * @param <T> Type of response (extension of HTTPResponse)
 */
public class HTTPResponseObserver<T extends HTTPResponse> implements Observer {

	// Log object
	private static final Logger logger = LoggerFactory.getLogger(HTTPResponseObserver.class);

	/**
	 * This is null until the first callback update; each later update replaces it.
	 */
	private T response;

	public T getResponse() { return response; }

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof HTTPResponseCallback) {
			// The cast is unchecked, so a response whose type differs from T is only detected
			// where getResponse's result is used as T.
			response = (T) arg;
			logger.info("Observer update with status {}", response.getStatusline());
		} else {
			logger.error("{} updated from class {} but expecting class {}", HTTPResponseObserver.class.getName(), o.getClass().getName(), HTTPResponseCallback.class.getName() );
		}
	}
}
