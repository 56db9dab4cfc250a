package com.lanvebex.i3dx.webapp;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

/**
 * Starts the JMS broker (ActiveMQ Artemis, in this JVM) behind the web application's JMS
 * connection factories (WEB-INF/jetty-env.xml: in-VM connector vm://0).
 */
@WebListener
public class MessageBroker implements ServletContextListener {

	private EmbeddedActiveMQ broker;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			broker = new EmbeddedActiveMQ();
			broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
					.setJMXManagementEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
			broker.start();
		} catch (Exception e) {
			throw new IllegalStateException("JMS broker did not start", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			broker.stop();
		} catch (Exception e) {
			sce.getServletContext().log("JMS broker did not stop", e);
		}
	}
}
