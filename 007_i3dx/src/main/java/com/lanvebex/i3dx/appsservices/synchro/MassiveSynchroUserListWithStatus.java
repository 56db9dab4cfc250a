/*
 * Collects massive synchro users in insertion order, together with an overall ok flag that starts
 * true and changes only through setOK; getUsers returns a read-only view, so additions go through
 * addUser.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MassiveSynchroUserListWithStatus {

	private List<MassiveSynchroUser> users;

	private boolean ok;

	public MassiveSynchroUserListWithStatus() {
		this.users = new ArrayList<MassiveSynchroUser>();
		this.ok = true;
	}

	public List<MassiveSynchroUser> getUsers() {
		return Collections.unmodifiableList(users);
	}

	public void addUser(MassiveSynchroUser user) {
		users.add(user);
	}

	public boolean isOk() {
		return ok;
	}

	public void setOK(boolean ok) {
		this.ok = ok;
	}

}
