package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.url.URLServices;

import jakarta.ejb.Stateless;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Bean implementation class OnBehalfProducer
 */
@Stateless(name = "OnBehalfProducer")
public class OnBehalfProducer {
	/*
	 * Broker configuration for passport secret request
	 */
	private static final String QUEUE = "PASSPORT.secret.request";
	/**
	 * Must stay identical to the template in MessagingCredentials so the reply-to topic matches
	 * the subscribed one.
	 */
	private static final String RESPONSETOPIC = "PASSPORT.secret.response.{podName}.{podid}";
	Matrix m;
	private static final Logger _logger = LoggerFactory.getLogger(OnBehalfProducer.class);

	/**
	 * On-Behalf Producer
	 * Sends the passport secret request for this pod, with the response topic as reply-to.
	 * Parent call: Called from MessagingCredentials.run() once the messaging components
	 * 		        have been initiated and no on-behalf key is persisted
	 * 
	 * @param connection - connection that was created during the initiation sequence
	 * 
	 * @throws Exception - any failure is logged and rethrown to the caller
	 */
	public void sendMessage(Connection connection) throws Exception {
		
		_logger.info("enter OnBehalfProducer::sendMessage");
		try {
			// With no arguments the session is non-transacted and auto-acknowledged, so send takes
			// effect immediately.
			Session session = connection.createSession();// session creation with default param
			
			//creating the queue with identifier, allowing producer to send message and consumer to read the message
			Queue destination = session.createQueue(QUEUE);
			
			//Producing the message in the queue to be received on by passport repsonder
			// here the message producer is bounded to the destination used for sending data to responder
			try (MessageProducer producer = session.createProducer(destination)) {
				
		        m = new Matrix();
				try {
					m.authenticateAsDBAdmin();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// new URL throws if the service lookup returns a null or malformed value, and this
				// aborts the send.
				String passportFQDN = URLServices.getURLForService(m,"TEST","3DPASSPORT");
				String passportHost = new URL(passportFQDN).getHost();
				_logger.info("getURLForService:{}" ,passportFQDN);
				
				//creating the text message with the podId read from the pod configuration
				TextMessage msg = session.createTextMessage(PassportRegistry.getInstance().getPodId());
				
				//setting the reply topic for response, and the passport host as group id
				msg.setJMSReplyTo(session.createTopic(getTopicName()));
				// The passport host serves as the group id, so requests from all pods toward one
				// host share a group ordered by the broker.
				msg.setStringProperty("JMSXGroupID", passportHost);
				
				_logger.info("Sending passport registration message: {}", msg);
				
				producer.send(msg);

				_logger.info("sent message:{} ,to:{}, replyto:{}, passportFQDN:{}", msg.getJMSMessageID(), destination, getTopicName(), passportHost);
			}

		} catch (Exception e) {
			//Log the error and rethrow
			_logger.error("messagebus connectivity error:", e);
			// The error is rethrown after logging, so the caller in MessagingCredentials.run
			// fails.
			throw e;
		}

		_logger.info("end OnBehalfProducer::sendMessage");
	}
	
	private String getTopicName() {
		PassportRegistry reg = PassportRegistry.getInstance();
		String podId = reg.getPodId();
		String podName = reg.getPodDefname();
		String myDestTopic = RESPONSETOPIC.replace("{podid}", podId).replace("{podName}", podName);
		_logger.info("Subscribing to destinationTopic: {}", myDestTopic);
		return myDestTopic;
	}
}
