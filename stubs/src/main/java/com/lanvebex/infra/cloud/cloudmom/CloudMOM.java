/*
 * Stand-in for the cloud message bus client com.lanvebex.infra.cloud.cloudmom.CloudMOM (see
 * README: stubs/): one JMS connection and session on the broker at the given URL (an ActiveMQ
 * Artemis broker), with a queue or topic destination to receive from or send to.
 */
package com.lanvebex.infra.cloud.cloudmom;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

public class CloudMOM {

    public enum DestinationType {
        queue, topic
    }

    /** Queues of the platform controller. */
    public enum PcQueues {
        requests("pc.requests");

        private final String fullName;

        PcQueues(String fullName) {
            this.fullName = fullName;
        }

        public String getFullName() {
            return fullName;
        }
    }

    private final Connection connection;
    private final Session session;
    private final Destination destination;
    private MessageProducer producer;
    private MessageConsumer consumer;

    /**
     * @param subscriber true: the destination is a temporary queue of this client (where replies
     *                   come); false: the named destination
     */
    public CloudMOM(String url, String version, DestinationType type, boolean subscriber, String name, String user,
            String password) throws MOMException {
        try {
            connection = new ActiveMQConnectionFactory(url, user, password).createConnection();
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            if (subscriber) {
                destination = type == DestinationType.queue ? session.createTemporaryQueue() : session.createTemporaryTopic();
            } else {
                destination = type == DestinationType.queue ? session.createQueue(name) : session.createTopic(name);
            }
            connection.start();
        } catch (JMSException e) {
            throw new MOMException("Cannot connect to the message bus " + url + ": " + e.getMessage(), e);
        }
    }

    public CloudMOM(String url, String version, DestinationType type, String name, String user, String password)
            throws MOMException {
        this(url, version, type, false, name, user, password);
    }

    public Session getSession() {
        return session;
    }

    public Destination getDestination() {
        return destination;
    }

    public void createQueueReceiver(MessageListener listener) throws MOMException {
        try {
            consumer = session.createConsumer(destination);
            consumer.setMessageListener(listener);
        } catch (JMSException e) {
            throw new MOMException("Cannot create receiver: " + e.getMessage(), e);
        }
    }

    public void createProducer() throws MOMException {
        try {
            producer = session.createProducer(destination);
        } catch (JMSException e) {
            throw new MOMException("Cannot create producer: " + e.getMessage(), e);
        }
    }

    public void sendMapMessage(MomMapMessage message) throws MOMException {
        try {
            if (producer == null) {
                createProducer();
            }
            producer.send(message.getMapMessage());
        } catch (JMSException e) {
            throw new MOMException("Cannot send message: " + e.getMessage(), e);
        }
    }

    public void closeAll() throws MOMException {
        try {
            connection.close();
        } catch (JMSException e) {
            throw new MOMException("Cannot close the message bus connection: " + e.getMessage(), e);
        }
    }
}
