/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.lanvebex.i3dx.pno.usersgroup.client;

public class GroupDoesNotExistException extends Exception {

	public GroupDoesNotExistException(String message) {
		super(message);
	}
}
