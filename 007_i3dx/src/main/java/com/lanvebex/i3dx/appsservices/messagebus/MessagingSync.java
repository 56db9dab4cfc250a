/*
 * Starts the message-bus setup on a background thread when the web application starts, and closes
 * the broker connections when it stops. contextInitialized spawns a thread that builds a
 * MessagingCredentials and calls its run; contextDestroyed disconnects that instance if one was
 * created.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to sync the users and groups from 3Dexperience
 *
 */

@WebListener
public class MessagingSync implements ServletContextListener, Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MessagingSync.class);
    /**
     * Written by the background thread and read at shutdown; while it is still null,
     * contextDestroyed skips disconnecting.
     */
    private MessagingCredentials credentials;

    public void contextDestroyed(ServletContextEvent arg0) {
        try {
            if (credentials != null) {
                credentials.disconnect();
            }
        } catch (Exception e) {
            logger.warn("", e);
        }
    }

    public void contextInitialized(ServletContextEvent arg0) {
        // A separate thread keeps deployment from blocking, because the credentials setup can wait
        // through ten-minute retries for the broker.
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
        	logger.info("run");
            credentials = new MessagingCredentials();
            credentials.run();
        } catch (Exception e) {
        	// A failure ends this thread after logging, and nothing here starts it again.
        	logger.error("", e);
        }
    }
}
