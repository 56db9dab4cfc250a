/*
 * Checked exception signalling that notification JSON could not be built, with a message and
 * optional cause.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

public class NotificationBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotificationBuilderException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public NotificationBuilderException(String msg) {
		super(msg);
	}
}
