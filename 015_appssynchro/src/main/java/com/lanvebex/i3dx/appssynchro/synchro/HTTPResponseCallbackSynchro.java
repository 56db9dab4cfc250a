/*
 * Carries a list of user strings next to the inherited callback behaviour; the constructor sets it
 * once and the getter returns that same list.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;

import java.util.List;

public class HTTPResponseCallbackSynchro extends HTTPResponseCallback {

	private List<String> users;
	
	public HTTPResponseCallbackSynchro(List<String> users) {
		this.users = users;
	}

	public List<String> getUsers() {
		return this.users;
	}
}
