/*
 * Checked exception with only a message, raised when a users group call fails or the circuit
 * breaker is open.
 */
package com.lanvebex.i3dx.pno.usersgroup.client;

public class UsersGroupUnavailableException extends Exception {
	
	public UsersGroupUnavailableException(String message) { super(message); }
}
