package com.lanvebex.i3dx.appsservices.notifications;

import com.lanvebex.infra.cloud.cloudmom.CloudMOM;
import com.lanvebex.infra.cloud.cloudmom.MOMException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Messaging Tools
 *
 */
public class MessagingUtil
{
	// Logger
	private static final Logger logger = LoggerFactory.getLogger(MessagingUtil.class);

	/**
	 * Time to live for request messages in milliseconds: 300000 ms is 5 minutes.
	 */
	private static final long TTL=300000;

	/**
	 * Initialize messaging components based on ETCL property and return CloudMOM.
	 *
	 * @param context
	 * @param urlProperty ETCL url
	 * @param factoryProperty ETCL factory
	 * @param userProperty ETCL user
	 * @param credentialProperty ETCL credential
	 * @param type DestinationType (A Cloud Queue or Topic)
	 * @param destination destination name
	 * @return producer CloudMOM
	 */
	public static CloudMOM createMOMProducer(Context context, String urlProperty, String factoryProperty, String userProperty, String credentialProperty, CloudMOM.DestinationType type, String destination)throws IOException, MatrixException, MOMException, JMSException {

		logger.debug("createMOMProducer()");

		String url, factory, user, credential;

		// Each setting is the first line printed for one property of
		// eServiceSystemInformation.tcl. The property name is joined into the MQL text as given.
		String MQL0 = "print program eServiceSystemInformation.tcl select property["+urlProperty+"].value dump |";
		BufferedReader//
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL0));
		url = in.readLine();// the value

		String MQL1 = "print program eServiceSystemInformation.tcl select property["+factoryProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL1));
		factory = in.readLine();// the value

		String MQL2 = "print program eServiceSystemInformation.tcl select property["+userProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context, MQL2));
		user = in.readLine();// the value

		String MQL3 = "print program eServiceSystemInformation.tcl select property["+credentialProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context, MQL3));
		credential = in.readLine();// the value

		logger.debug("value : " +
				"\nurl = {} " +
				"\nfactory = {} " +
				"\nuser = {} " +
				"\ncredential = {}"
				, url
				, factory
				, user
				, "****");

		// readLine() gives null when there is no output, which throws NullPointerException here,
		// not the IOException.
		if (url.isEmpty())throw new IOException("url is not set");
		if (factory.isEmpty())throw new IOException("factory is not set");
		if (user.isEmpty())throw new IOException("user is not set");
		if (credential.isEmpty())throw new IOException("credentials are not set");

		// The four values are read in order url, factory, user, credential before the connection
		// is made.
		return createMOMProducer(url, factory, user, credential, type, destination);
	}


	/**
	 * Initialize messaging components based on ETCL property and return CloudMOM.
	 *
	 * @param context
	 * @param urlProperty ETCL url
	 * @param factoryProperty ETCL factory
	 * @param userProperty ETCL user
	 * @param credentialProperty ETCL credential
	 * @param type DestinationType (A Cloud Queue or Topic)
	 * @param destination destination name
	 * @return consumer CloudMOM
	 */
	public static CloudMOM createMOMSubscriber(Context context, String urlProperty, String factoryProperty, String userProperty, String credentialProperty, CloudMOM.DestinationType type, String destination)throws IOException, MatrixException, MOMException, JMSException{

		logger.debug("createMOMSubscriber()");

		String url, factory, user, credential;

		String MQL0 = "print program eServiceSystemInformation.tcl select property["+urlProperty+"].value dump |";
		BufferedReader//
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL0));
		url = in.readLine();// the value

		String MQL1 = "print program eServiceSystemInformation.tcl select property["+factoryProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL1));
		factory = in.readLine();// the value

		String MQL2 = "print program eServiceSystemInformation.tcl select property["+userProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL2));
		user = in.readLine();// the value

		String MQL3 = "print program eServiceSystemInformation.tcl select property["+credentialProperty+"].value dump |";
		in = new BufferedReader(MQLCommand.runCommandStream(context,MQL3));
		credential = in.readLine();// the value

		logger.debug("value : " +
				"\nurl = {} " +
				"\nfactory = {} " +
				"\nuser = {} " +
				"\ncredential = {}"
				, url
				, factory
				, user
				, "****");

		// The same checks as the producer path: each value must be present and non-empty.
		if (url.isEmpty())throw new IOException("url is not set");
		if (factory.isEmpty())throw new IOException("factory is not set");
		if (user.isEmpty())throw new IOException("user is not set");
		if (credential.isEmpty())throw new IOException("credentials are not set");

		return createMOMSubscriber(url, factory, user, credential, type, destination);
	}



	/**
	 * Initialize messaging components and return CloudMOM.
	 *
	 * @param url
	 * @param factory
	 * @param user
	 * @param credential
	 * @param type DestinationType (A Cloud Queue or Topic)
	 * @param destination destination name
	 * @return Producer CloudMOM
	 */
	public static CloudMOM createMOMProducer(String url, String factory, String user, String credential, CloudMOM.DestinationType type, String destination)throws MOMException, JMSException
	{

		logger.debug("---CloudMOMProducer---");
		// Producer and subscriber build the CloudMOM the same way. Only the subscriber adds a
		// temporary-topic consumer.
		CloudMOM mom = new CloudMOM(url, factory, type, destination, user, credential);
		logger.debug("---CloudMOMProducer---");

		return mom;

	}


	/**
	 * Initialize messaging components and return CloudMOM.
	 *
	 * @param url
	 * @param factory
	 * @param user
	 * @param credential
	 * @param type DestinationType (A Cloud Queue or Topic)
	 * @param destination destination name
	 * @return Consumer CloudMOM
	 */
	public static CloudMOM createMOMSubscriber(String url, String factory, String user, String credential, CloudMOM.DestinationType type, String destination)throws MOMException, JMSException
	{

		logger.debug("---CloudMOMSubscriber---");
		CloudMOM mom = new CloudMOM(url, factory, type, destination, user, credential);

		// Create Temporary Topic with the new session
		TemporaryTopic tempTopic = mom.getSession().createTemporaryTopic();
		// Create a consumer on our new temporary topic to receive any messages
		mom.getSession().createConsumer(tempTopic);
		logger.debug("---CloudMOMSubscriber Done---");

		return mom;
	}



	/**
	 * Send/Receive JMS Map Message.
	 *
	 * @param mom
	 * @param message
	 * @param queueName
	 * @throws JMSException
	 */
	public static MapMessage sendReceiveQueueMessage(CloudMOM mom, Message message, String queueName) throws JMSException
	{
		// This session is closed before returning, so the given CloudMOM's session cannot be used
		// after this call.
		Session session = mom.getSession();

		// Replies come back on a private temporary queue, so no correlation ID is needed to pick
		// out the reply.
		TemporaryQueue tempResponseQueue = session.createTemporaryQueue();
		message.setJMSReplyTo(tempResponseQueue);

		Queue queue = session.createQueue(queueName);
		MessageProducer producer = session.createProducer(queue);

		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setTimeToLive(TTL);

		// The producer is closed before the consumer is created. A reply has to be sent after
		// send(), and a temporary queue keeps it until it is read.
		producer.send(message);
		producer.close();

		MessageConsumer consumer = session.createConsumer(tempResponseQueue);
		// Waits at most 2000 ms. Gives null on timeout, and throws ClassCastException if the reply
		// is not a MapMessage.
		MapMessage receivedMessage = (MapMessage) consumer.receive(2000); // Set timeout

		consumer.close();
		session.close();

		return receivedMessage;
	}



	/**
	 * Send/Receive JMS Message.
	 *
	 * @param producerSession
	 * @param consumerSession
	 * @param message
	 * @param requestDestination
	 * @param replyDestination
	 * @param correlationPrefix
	 * @return
	 * @throws JMSException
	 */
	public static Message sendReceiveMessage(Session producerSession, Session consumerSession, Message message, Destination requestDestination, Destination replyDestination, String correlationPrefix) throws JMSException
	{
		message.setJMSReplyTo(replyDestination);
		// The ID is the prefix, a colon and a random hex long, for example "req:1a2b3c". It is
		// used to pick this request's reply from a shared reply destination.
		message.setJMSCorrelationID(correlationPrefix + ":" + createRandomString());

		MessageProducer producer = producerSession.createProducer(requestDestination);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setTimeToLive(TTL);

		producer.send(message);
		producer.close();

		// Listen for our return receipt.
		MessageConsumer consumer = consumerSession.createConsumer(replyDestination, "JMSCorrelationID='" + message.getJMSCorrelationID().replace("'", "''") + "'");
		// Returns null if no matching reply arrives within 2000 ms. Both sessions are closed on
		// every normal return.
		Message receivedMessage = consumer.receive(2000);

		consumer.close();

		consumerSession.close();
		producerSession.close();

		return receivedMessage;
	}

	private static String createRandomString()
	{
		// Unseeded, so each call gets its own distinct seed, even within the same millisecond.
		Random random = new Random();
		long randomLong = random.nextLong();
		return Long.toHexString(randomLong);
	}


	/**
	 * Send JMS Map Message.
	 *
	 * @param mom
	 * @param message
	 * @param queueName
	 * @throws JMSException
	 */
	public static void sendQueueMessage(CloudMOM mom, Message message, String queueName) throws JMSException
	{
		Session session = mom.getSession();

		Queue queue = session.createQueue(queueName);
		MessageProducer producer = session.createProducer(queue);

		// No TTL is set here, unlike the request/reply methods, so the message uses the producer's
		// default time to live.
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.send(message);
		producer.close();
		// Closes the CloudMOM's session. Later uses of that session fail.
		session.close();
	}


	/**
	 * Create JMS Map Message.
	 *
	 * Caller has to do messageMap.put() and close session(message.getSession().close())
	 *
	 * @param mom
	 * @return
	 * @throws JMSException
	 */
	public static MapMessage createMapMessage(CloudMOM mom) throws JMSException{
		return mom.getSession().createMapMessage();
	}


	/**
	 * Create JMS Text message.
	 *
	 * Caller has to do textMessage.setText() and close session(textMessage.getSession().close())
	 *
	 * @param mom
	 * @return
	 * @throws JMSException
	 */
	public static TextMessage createTextMessage(CloudMOM mom) throws JMSException{
		return mom.getSession().createTextMessage();
	}


}
