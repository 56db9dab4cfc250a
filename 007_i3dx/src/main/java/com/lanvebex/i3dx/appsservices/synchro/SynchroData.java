/*
 * Carries one synchro request: platform, manager, locale (English by default), text, casual,
 * location and the users to process. addUser keeps the users list free of repeated ids by checking
 * the userids set, so the first user added with a given id wins.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Store information for synchro coming from the JSON
 *
 */
public class SynchroData {

	private String platform;
	private String manager;
	private final List<SynchroUserData> users;
	/**
	 * Ids already accepted by addUser; a user whose id is present here is ignored.
	 */
	private final Set<String> userids; // all user's ID (field id)
	private Locale locale;
	private String text;
	private int casual;
	private String location;

	public SynchroData(String platform) {
		this.platform = platform;
		this.users = new ArrayList<>();
		userids = new HashSet<>();
		this.locale = Locale.ENGLISH;
		this.text = "";
		this.casual = 0;
		this.location = null;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public List<SynchroUserData> getUsers() {
		// Returns the live list, so any change a caller makes to it bypasses the id check in
		// addUser.
		return users;
	}

	public void addUser(SynchroUserData user) {
		if (!userids.contains(user.getId())) {
			users.add(user);
			userids.add(user.getId());
		}
	}

	public void addUsers(List<SynchroUserData> users) {
		for (SynchroUserData u : users)
			addUser(u);
	}

	/**
	 * Removes every list entry whose id equals the argument; removing through the iterator avoids
	 * a ConcurrentModificationException during the loop.
	 */
	public void removeUser(String id) {
		Iterator<SynchroUserData> iter = users.iterator();
		while (iter.hasNext()) {
			if (iter.next().getId().equals(id))
				iter.remove();
		}
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getCasual() {
		return casual;
	}

	public void setCasual(int casual) {
		this.casual = casual;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
