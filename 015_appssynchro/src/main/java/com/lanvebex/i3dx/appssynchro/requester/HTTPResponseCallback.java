package com.lanvebex.i3dx.appssynchro.requester;

import java.util.Observable;

public class HTTPResponseCallback extends Observable{

	/**
	 * Send HTTP Response to observer
	 * @param pCode
	 * @param pBody
	 */
	public void callback(int pCode, String pBody) {
		// Without setChanged, notifyObservers would not call the observers.
		setChanged();
		this.notifyObservers(new HTTPResponse(pCode, pBody));
	}
		
}
