/*
 * Wraps a JMS Session and forwards every Session method unchanged to it. The wrapper can go
 * wherever a Session is expected while also carrying a tenant id and a client id. Message
 * creation, transactions, listeners, producers, consumers, destinations and subscriptions behave
 * as the wrapped session does, including the exceptions it throws. The wrapped session's lifecycle
 * is this object's lifecycle.
 */
package com.lanvebex.i3dx.appsservices.notifications.messaging;

import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TemporaryTopic;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.jms.TopicSubscriber;

import java.io.Serializable;

/**
 * A tenant session of the MessageBus: wraps the JMS session opened on the MessageBusClient connection,
 * keeping the tenant and the connection's client id it was opened for.
 */
public class MessageBusSession implements Session {

	/**
	 * Tenant this session was opened for, fixed at construction.
	 */
	private final String tenantId;
	/**
	 * The delegate that every overridden method calls; closing this wrapper closes it.
	 */
	private final Session session;
	/**
	 * Client id of the connection the delegate came from, kept next to the tenant.
	 */
	private final String clientId;

	/**
	 * No argument is checked; a null session makes each later forwarded call fail with
	 * NullPointerException.
	 */
	public MessageBusSession(String tenantId, Session session, String clientId) {
		this.tenantId = tenantId;
		this.session = session;
		this.clientId = clientId;
	}

	/**
	 * The message factories return the delegate's own message objects, so their properties and
	 * bodies follow the rules of its provider.
	 */
	@Override public BytesMessage createBytesMessage() throws JMSException { return session.createBytesMessage(); }
	@Override public MapMessage createMapMessage() throws JMSException { return session.createMapMessage(); }
	@Override public Message createMessage() throws JMSException { return session.createMessage(); }
	@Override public ObjectMessage createObjectMessage() throws JMSException { return session.createObjectMessage(); }
	@Override public ObjectMessage createObjectMessage(Serializable object) throws JMSException { return session.createObjectMessage(object); }
	@Override public StreamMessage createStreamMessage() throws JMSException { return session.createStreamMessage(); }
	@Override public TextMessage createTextMessage() throws JMSException { return session.createTextMessage(); }
	@Override public TextMessage createTextMessage(String text) throws JMSException { return session.createTextMessage(text); }
	/**
	 * The transacted flag and acknowledge mode are the ones fixed when the delegate was created;
	 * the wrapper offers no way to change them.
	 */
	@Override public boolean getTransacted() throws JMSException { return session.getTransacted(); }
	@Override public int getAcknowledgeMode() throws JMSException { return session.getAcknowledgeMode(); }
	/**
	 * commit and rollback act on the delegate's transaction; under the JMS contract they throw
	 * IllegalStateException when the session is not transacted.
	 */
	@Override public void commit() throws JMSException { session.commit(); }
	@Override public void rollback() throws JMSException { session.rollback(); }
	/**
	 * Under JMS, closing the session also closes the producers and consumers it created; the
	 * stored ids remain, but the session cannot be used again.
	 */
	@Override public void close() throws JMSException { session.close(); }
	/**
	 * recover restarts delivery from the oldest unacknowledged message and applies only to a
	 * session that is not transacted.
	 */
	@Override public void recover() throws JMSException { session.recover(); }
	/**
	 * The listener is registered on the delegate; run() below drives delivery to it.
	 */
	@Override public MessageListener getMessageListener() throws JMSException { return session.getMessageListener(); }
	@Override public void setMessageListener(MessageListener listener) throws JMSException { session.setMessageListener(listener); }
	/**
	 * run is the only forwarded method that does not declare JMSException, matching the Session
	 * interface.
	 */
	@Override public void run() { session.run(); }
	/**
	 * Producers and consumers are the delegate's own objects, so messages they send or receive do
	 * not pass back through this wrapper.
	 */
	@Override public MessageProducer createProducer(Destination destination) throws JMSException { return session.createProducer(destination); }
	@Override public MessageConsumer createConsumer(Destination destination) throws JMSException { return session.createConsumer(destination); }
	/**
	 * The selector is passed to the provider as is; an invalid selector throws
	 * InvalidSelectorException from there.
	 */
	@Override public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException { return session.createConsumer(destination, selector); }
	@Override public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) throws JMSException { return session.createConsumer(destination, selector, noLocal); }
	/**
	 * Shared consumers are identified by topic and subscription name, so sessions that use the
	 * same name share the messages.
	 */
	@Override public MessageConsumer createSharedConsumer(Topic topic, String name) throws JMSException { return session.createSharedConsumer(topic, name); }
	@Override public MessageConsumer createSharedConsumer(Topic topic, String name, String selector) throws JMSException { return session.createSharedConsumer(topic, name, selector); }
	@Override public Queue createQueue(String queueName) throws JMSException { return session.createQueue(queueName); }
	@Override public Topic createTopic(String topicName) throws JMSException { return session.createTopic(topicName); }
	/**
	 * Under JMS, durable subscriptions are keyed by the connection's client id plus the name; the
	 * clientId field here is not passed, and the delegate's connection supplies its own.
	 */
	@Override public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException { return session.createDurableSubscriber(topic, name); }
	@Override public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException { return session.createDurableSubscriber(topic, name, selector, noLocal); }
	@Override public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException { return session.createDurableConsumer(topic, name); }
	@Override public MessageConsumer createDurableConsumer(Topic topic, String name, String selector, boolean noLocal) throws JMSException { return session.createDurableConsumer(topic, name, selector, noLocal); }
	@Override public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException { return session.createSharedDurableConsumer(topic, name); }
	@Override public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String selector) throws JMSException { return session.createSharedDurableConsumer(topic, name, selector); }
	@Override public QueueBrowser createBrowser(Queue queue) throws JMSException { return session.createBrowser(queue); }
	@Override public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException { return session.createBrowser(queue, selector); }
	/**
	 * Temporary destinations live as long as the delegate's connection, not this wrapper.
	 */
	@Override public TemporaryQueue createTemporaryQueue() throws JMSException { return session.createTemporaryQueue(); }
	@Override public TemporaryTopic createTemporaryTopic() throws JMSException { return session.createTemporaryTopic(); }
	/**
	 * unsubscribe removes a durable subscription by name; JMS refuses it while a consumer on that
	 * subscription is still open.
	 */
	@Override public void unsubscribe(String name) throws JMSException { session.unsubscribe(name); }
}
