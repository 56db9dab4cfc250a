package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

import com.lanvebex.i3dx.appsservices.notifications.messaging.MessageBusClient;

import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MBCInstance is a MessageBusClient singleton. This singleton can be used on failure
 * of the client, reconnecting as needed.
 * 
 */
public class MBCInstance {

    private static final Logger logger = LoggerFactory.getLogger(MBCInstance.class);

    private static MessageBusClient momClient = null;
    private static ExceptionListener exceptionListener = null;
    private static boolean connectionFailed = true;

    /**
     * getInstance returns a MessageBusClient client instance. This method ensures that the instance will be running properly.
     */
    public static synchronized MessageBusClient getInstance() throws JMSException, NamingException {
        // Rebuilds when nothing was ever built or the last attempt failed. The listener below
        // resets momClient to null, which also takes this path.
        if (momClient == null || connectionFailed) {
            NotifConf conf = NotifConf.getInstance();
            try {
                momClient = new MessageBusClient(conf.getMessagingURL(), conf.getMessagingUser(), conf.getMessagingCredential());
                // On Exception, we close the connection from our MBC
                exceptionListener = new MBCExceptionListener();
                // The listener is attached before startConnection, so a connection lost at any
                // later point clears the singleton.
                momClient.getConnection().setExceptionListener(exceptionListener);
                // Open the connection
                momClient.startConnection();
                connectionFailed = false;
            } catch (JMSException|NamingException e) {
                logger.debug("momclient Connection Closed.....");
                // Only a client whose setup threw here is closed and marked failed. The exception
                // then propagates unchanged.
                if (momClient != null) {
                    // Close the connection that was created so the next call builds a new client.
                    momClient.closeConnection();
                    connectionFailed = true;
                }
                throw e; // throw again the exception in order to let the caller abort the communcation.
            }
        }
        return momClient;
    }

    /**
     * Runs on the provider's thread. It drops the shared client so the next getInstance() call
     * connects again.
     */
    private static class MBCExceptionListener implements ExceptionListener {
        @Override
        public void onException(JMSException e) {
            logger.error("MessageBusClient connection was lost", e);
            // Uses the same lock as the static synchronized getInstance(), so a rebuild never
            // overlaps this teardown.
            synchronized (MBCInstance.class) {
                if (momClient == null) {
                    return;
                }
                try {
                    momClient.closeConnection();
                } catch (JMSException e1) {
                    logger.error("MessageBusClient failed to close connection", e1);
                } finally {
                    // In finally, so the client reference is cleared even when closing throws.
                    momClient = null; // this let getInstance() create a new connection if anyone will need it.
                }
                connectionFailed = false;
            }
        }
    }
}
