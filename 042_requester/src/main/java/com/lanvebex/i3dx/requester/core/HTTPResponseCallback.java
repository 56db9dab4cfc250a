package com.lanvebex.i3dx.requester.core;

import java.util.Observable;

/**
 * Callback for HTTPResponse
 * This extends Observable in order to notify its observers
 */
public class HTTPResponseCallback<T extends HTTPResponse> extends Observable {

	/**
	 * Constructor
	 */
	public HTTPResponseCallback() { }

	/**
	 * Notify all observers
	 * @param response Response
	 */
	public void callback(HTTPResponse response) {
		// notifyObservers does nothing unless setChanged is called first, so this order is
		// required.
		setChanged();
		notifyObservers(response);
	}

}
