/*
 * Base for the bus listeners, carrying the topic name that MessagingCredentials subscribes each
 * one to.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import jakarta.jms.MessageListener;

public abstract class ServiceMessageListener implements MessageListener {
	protected String TOPIC_NAME = "";
	public ServiceMessageListener(String topic) {
		TOPIC_NAME = topic;
	}
}
