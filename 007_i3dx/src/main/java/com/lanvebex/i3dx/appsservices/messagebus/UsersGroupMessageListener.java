/*
 * Receives user and group sync messages and forwards byte messages to a payload receiver, which
 * dispatches them to UsersGroupJMSPayloadHandler. Text, map, object and stream messages are only
 * traced. Each byte message body is first parsed as JSON to tell whether it is a health check, and
 * that only decides the extra trace logging.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.rdf.modifications.receiver.JMSPayloadMessageReceiver;

import jakarta.jms.BytesMessage;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersGroupMessageListener extends ServiceMessageListener {

	static final Logger logger = LoggerFactory.getLogger(UsersGroupMessageListener.class);

	// JMS message structure received and handled by UsersGroupService
	private static UsersGroupJMSPayloadHandler JMS_HANDLER = null;
	/**
	 * These fields are static, so each new listener replaces the handler and receiver used by
	 * every instance.
	 */
	private static JMSPayloadMessageReceiver JMS_RECEIVER = null;

	public UsersGroupMessageListener(String topic) throws MatrixException {
		super(topic);
		// Building the handler opens an admin Matrix connection and a five-thread job pool; an
		// authentication failure propagates as MatrixException.
		JMS_HANDLER = new UsersGroupJMSPayloadHandler();
		JMS_RECEIVER = new JMSPayloadMessageReceiver(JMS_HANDLER);
	}

	@Override
	public void onMessage(Message msg) {
		try
		{
			if (msg instanceof TextMessage) {
				logger.trace("TextMessage");
				String message = ((TextMessage)msg).getText();
				logger.trace(message);
			} else if (msg instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) msg;
				byte[] message = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(message);
				// Rewinds the body so that JMS_RECEIVER can read the bytes again from the start.
				bytesMessage.reset();
				String body = new String(message);

				// Do not extract metadata for HEALTHCHECK
				Map<String, Object> map = new HashMap<>();
				// The reader's string limit is at least 1 MiB and grows to the body length, so no
				// string in the body can exceed it; for example, a 3,000,000-character body sets
				// the limit to 3,000,000.
				int newSize = 1024 * 1024; // Default size 
				if (body.length() > newSize) {
					newSize = body.length();
				}
				map.put("org.apache.johnzon.max-string-length", newSize);
				logger.trace("org.apache.johnzon.max-string-length -> {}", map.get("org.apache.johnzon.max-string-length"));
				JsonReaderFactory factory = Json.createReaderFactory(map);
				JsonObject jsonObject = factory.createReader(new StringReader(body)).readObject();
				// getString throws if payloadType is absent or is not a string; the catch below
				// then handles it, and the message is not forwarded.
				boolean nonHealthCheck = !"HEALTHCHECK".equalsIgnoreCase(jsonObject.getString("payloadType"));
				if (nonHealthCheck) {
					logger.trace("onMessage, start");
					logger.trace("BytesMessage");
					logger.trace(new String(message));
					logger.trace("onMessage, end");
				}
				JMS_RECEIVER.onMessage(msg);
			} else if (msg instanceof MapMessage) {
				logger.trace("MapMessage");
			} else if (msg instanceof ObjectMessage) {
				logger.trace("ObjectMessage");
			} else if (msg instanceof StreamMessage) {
				logger.trace("StreamMessage");
			}

		}
		catch (Exception e)
		{
			// Every failure, including one from the receiver or its handler, is logged and
			// swallowed, so the auto-acknowledged message is not redelivered.
			logger.error("Exception onMessage", e);
		}

	}

}
