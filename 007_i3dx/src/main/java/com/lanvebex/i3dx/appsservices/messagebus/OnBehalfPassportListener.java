/*
 * Receives the on-behalf passport key on this pod's response topic and stores it through the
 * feature repository, using an admin Matrix connection. Only text messages are handled; any other
 * message type is logged and dropped.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnBehalfPassportListener extends ServiceMessageListener {

	static final Logger logger = LoggerFactory.getLogger(OnBehalfPassportListener.class);

	public OnBehalfPassportListener(String topic) {
		super(topic);
	}

	@Override
	public void onMessage(Message msg) {
		try {
			logger.info("Received message->", msg);
			if (msg instanceof TextMessage) {
				Matrix m = new Matrix();
				try {
					// An authentication failure is only printed, so the save below still goes
					// ahead with this connection.
					m.authenticateAsDBAdmin();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The whole text body is the key and is not parsed.
				String passportProvisionedKey = ((TextMessage) msg).getText();
				String lServiceName = PassportRegistry.getInstance().getPodId();
				logger.info("serviceName: {}; serviceSecret received", lServiceName);
				FactoryRepository.getInstance().getFeatureRepository(m).savePassportOnbehalfKey(m, passportProvisionedKey);
			} else {
				logger.info("Unexpected type of message received.");
			}
		} catch (JMSException e) {
			// A JMS failure while reading the body is printed rather than rethrown, and nothing is
			// saved.
			e.printStackTrace();
		}
	}
}
