/*
 * Holds one change for a users group, its operation, predicate and object, which the sync job in
 * this package reads directly.
 */
package com.lanvebex.i3dx.appsservices.group;

public class UsersGroupSyncChange {

	final String operation;
	final String predicate;
	final String object;

	public UsersGroupSyncChange(String operation, String predicate, String object, String groupUri) {
		this.operation = operation;
		this.predicate = predicate;
		this.object = object;
	}

}
