package com.lanvebex.i3dx.appsservices.notification;

/**
 * The Interface NotificationCallback.
 */
public interface NotificationCallback {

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
	public void onSuccess(Notification notification, int PFB_HttpCode, String responseBody);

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
	public void onFailure(Notification notification, int PFB_HttpCode, String responseBody);

	/**
	 * On error.
	 * 
	 * @param notification
	 *            the notification
	 */
	public void onError(Notification notification);

}
