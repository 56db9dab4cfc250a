package com.lanvebex.i3dx.appsservices.notification;

import org.slf4j.LoggerFactory;

/**
 * The Class BasicCallback.
 */
public class BasicCallback implements NotificationCallback {

	/**
	 * On success.
	 *
	 * @param notification
	 *            the notification
	 * @param PFB_HttpCode
	 *            the pFB_ HTTP code
	 * @param responseBody
	 *            the response body
	 */
	public void onSuccess(Notification notification, int PFB_HttpCode, String responseBody) {
		// The format has two placeholders, so responseBody is passed but never appears in the
		// message; add a third {} to log it.
		LoggerFactory.getLogger(BasicCallback.class).debug("{} OK code {}: ", notification, PFB_HttpCode, responseBody);
	}

	/**
	 * On failure.
	 *
	 * @param notification
	 *            the notification
	 * @param PFB_HttpCode
	 *            the pFB_ HTTP code
	 * @param responseBody
	 *            the response body
	 */
	public void onFailure(Notification notification, int PFB_HttpCode, String responseBody) {
		// Only two placeholders: responseBody is dropped from the output, and failures are logged
		// at debug level like successes.
		LoggerFactory.getLogger(BasicCallback.class).debug("{} FAIL code {}: ", notification, PFB_HttpCode, responseBody);
	}

	/**
	 * On error.
	 *
	 * @param notification
	 *            the notification
	 */
	public void onError(Notification notification) {
		// Called when the request never produced a readable response, so there is no HTTP code or
		// body to report.
		LoggerFactory.getLogger(BasicCallback.class).debug("{} ERROR", notification);
	}
}
