package com.lanvebex.i3dx.webapp;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

import com.lanvebex.i3dx.pno.messagebus.Consumer;

import jakarta.jms.Connection;
import jakarta.jms.Session;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

/**
 * Starts the JMS broker (ActiveMQ Artemis, in this JVM) behind the web application's JMS
 * connection factories (WEB-INF/jetty-env.xml: in-VM connector vm://0; for publishers outside, the
 * setting i3dx.jms.url, default tcp://localhost:61616), and subscribes 038's Consumer to the
 * users-group change topic (initialised at once, so its MXBean is registered from the start).
 */
@WebListener
public class MessageBroker implements ServletContextListener {

	private EmbeddedActiveMQ broker;
	private Connection usersGroupChanges;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			broker = new EmbeddedActiveMQ();
			broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
					.setJMXManagementEnabled(false).addAcceptorConfiguration("in-vm", "vm://0")
					.addAcceptorConfiguration("tcp", System.getProperty("i3dx.jms.url", "tcp://localhost:61616")));
			broker.start();
			// This connects through the in-VM acceptor configured above, so it has to come after
			// broker.start().
			usersGroupChanges = new ActiveMQConnectionFactory("vm://0").createConnection();
			Session session = usersGroupChanges.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Every exception is logged here and not thrown on. Under AUTO_ACKNOWLEDGE, a listener
			// that throws gets the same message redelivered.
			session.createConsumer(session.createTopic("Topic.UserGroupService.UserGroupSync")).setMessageListener(m -> {
				try {
					Consumer.consumeMessage(m);
				} catch (Exception e) {
					sce.getServletContext().log("users-group change message", e);
				}
			});
			// No message is delivered before start(), so the listener is in place before the first
			// one arrives.
			usersGroupChanges.start();
			Consumer.initialize(); // its users-group recovery MXBean, there from the start
		} catch (Exception e) {
			// Throwing out of contextInitialized makes the web application fail to start; it does
			// not run without the broker.
			throw new IllegalStateException("JMS broker did not start", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			// The subscriber's connection is closed first, while the broker it is attached to
			// still runs.
			usersGroupChanges.close();
			broker.stop();
		} catch (Exception e) {
			sce.getServletContext().log("JMS broker did not stop", e);
		}
	}
}
