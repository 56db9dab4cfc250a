/*
 * Request-reply helpers over JMS: each method sends a non-persistent message that expires after
 * 300000 ms, then waits up to 2000 ms for one reply, so a null return means no reply arrived in
 * time.
 */
package com.lanvebex.i3dx.client.notifications.nomatrix;

import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import java.util.Random;

public class MessagingUtil {

	private static final long TTL = 300000;

	/**
	 * Replies come back on a new temporary queue named as JMSReplyTo, so no selector is needed; a
	 * reply that is not a MapMessage makes the cast throw.
	 */
	public static MapMessage sendReceiveQueueMessage(Session session, Message message, String queueName)
			throws JMSException {
		Queue destination = session.createQueue(queueName);

		TemporaryQueue queue = session.createTemporaryQueue();
		message.setJMSReplyTo(queue);
		
		MessageProducer producer = session.createProducer(destination);
		producer.setTimeToLive(TTL);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		// Send the message to MDB
		producer.send(message);

		MessageConsumer consumer = session.createConsumer(queue);
		return (MapMessage) consumer.receive(2000);
	}

	public static Message sendReceiveMessage(Session senderSession, Session receiverSession, Message message,
			Destination MDBQueue, Destination replyQueue, String correlationIDPrefix) throws JMSException {
		message.setJMSReplyTo(replyQueue);
		// With prefix "ord" the ID is "ord:" plus a random hex long; the selector below matches
		// only this ID, so several callers can share one reply queue.
		message.setJMSCorrelationID(correlationIDPrefix + ":" + createRandomString());

		MessageProducer producer = senderSession.createProducer(MDBQueue);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setTimeToLive(TTL);
		producer.send(message);
		producer.close();

		MessageConsumer consumer = receiverSession.createConsumer(replyQueue,
				"JMSCorrelationID='" + message.getJMSCorrelationID() + "'");

		Message typedMessage = consumer.receive(2000);
		consumer.close();
		// Both sessions are closed here, so callers must not use them after this call.
		receiverSession.close();
		senderSession.close();
		return typedMessage;
	}

	/**
	 * The producer and consumer are already set up by the caller and stay open here.
	 */
	public static Message sendReceiveMessage(MessageProducer producer, MessageConsumer consumer, Message message,
			String correlationIDPrefix) throws JMSException {
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setTimeToLive(TTL);
		producer.send(message);
		return consumer.receive(2000);
	}

	/**
	 * Hex text of a random long without leading zeros, so 255 gives "ff", while any negative value
	 * gives all 16 digits.
	 */
	public static String createRandomString() {
		Random random = new Random();
		long randomLong = random.nextLong();
		return Long.toHexString(randomLong);
	}

}
