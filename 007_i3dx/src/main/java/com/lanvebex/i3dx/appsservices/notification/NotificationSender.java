package com.lanvebex.i3dx.appsservices.notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.AutoRetryHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.slf4j.LoggerFactory;

/**
 * The Class NotificationSender.
 */
public class NotificationSender extends Thread {

	/** Reusing connections thanks to this connection manager */
	private PoolingClientConnectionManager manager = new PoolingClientConnectionManager();

	/** This HttpClient is shared by notifications and uses the connection manager. */
	private HttpClient client;

	/**
	 * All the notifications to send concurrently.
	 */
	private List<Notification> notifications;

	/**
	 * Creates a new NotificationSender instance.
	 * 
	 * @param httpRetryHandler
	 *            the http retry handler
	 * @param serviceUnavailableRetryStrategy
	 *            the service unavailable retry strategy
	 */
	public NotificationSender(HttpRequestRetryHandler httpRetryHandler, ServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy) {

		// One pooled connection manager is shared by every notification so they can reuse
		// connections.
		HttpClient httpClient = new DefaultHttpClient(manager);
		// Some configurations for HttpClient
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// Sets the default charset used for HTTP content.
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		((DefaultHttpClient) httpClient).setRedirectStrategy(new LaxRedirectStrategy());

		((AbstractHttpClient) httpClient).setHttpRequestRetryHandler(httpRetryHandler);
		// The wrapper applies the failure strategy to responses, while the inner client applies
		// the error strategy to I/O exceptions.
		client = new AutoRetryHttpClient(httpClient, serviceUnavailableRetryStrategy);
		notifications = new ArrayList<Notification>();
	}

	/**
	 * Creates a new NotificationSender instance.
	 */
	public NotificationSender() {
		this(new NotificationErrorRetryStrategy(), new NotificationFailureRetryStrategy());
	}

	/**
	 * Runs all notifications concurrently.
	 */
	@Override
	public void run() {
		for (Notification n : notifications) {
			// All notifications start before any is joined, so they run at the same time on the
			// shared client.
			n.start();
		}
		for (Notification n : notifications) {
			try {
				// Wait for each notification to finish
				n.join();
			} catch (InterruptedException e) {
				StringBuilder msg = new StringBuilder();
				msg.append(n).append(" INTERRUPTED ").append(n.getUrl());
				LoggerFactory.getLogger(NotificationSender.class).warn(msg.toString(), e);
			}
		}
	}

	/**
	 * Add a notification to the pool of notifications to send.
	 * 
	 * @param notification
	 *            the notification
	 */
	public void add(Notification notification) {
		// Every notification is given this sender's shared client, overwriting any client set
		// before.
		notification.setClient(client);
		notifications.add(notification);
	}

	/**
	 * Sets the callback for all the Notifications in this NotificationSender.
	 * 
	 * @param callback
	 *            the callback
	 */
	public void setAllCallback(NotificationCallback callback) {
		// Only notifications already added get the callback; call this after the last add().
		for (Notification n : notifications) {
			n.setCallback(callback);
		}
	}

}
