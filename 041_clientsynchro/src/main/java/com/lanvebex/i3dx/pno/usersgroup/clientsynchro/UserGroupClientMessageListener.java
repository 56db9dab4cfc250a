package com.lanvebex.i3dx.pno.usersgroup.clientsynchro;

import com.lanvebex.rdf.modifications.receiver.JMSPayloadMessageReceiver;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class implementing the JMS MessageListener.<br>
 *
 * 
 */
public class UserGroupClientMessageListener implements MessageListener {

	/** topic used for listening */
	public static final String MESSAGING_TOPIC = "Topic.UserGroupService.UserGroupSync";

	/**
	 * This logger is shared with the handler, so handler debug output appears under the listener's
	 * class name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UserGroupClientMessageListener.class.getName());

	// ==========================================================================================
	// =========================== Static Instance =========================================
	// ==========================================================================================

	private static UserGroupClientMessageListener listener = null;

	// ==========================================================================================
	// =========================== Class Member ===============================================
	// ==========================================================================================

	private JMSPayloadMessageReceiver receiver;
	private UserGroupClientMessageHandler handler;

	// ==========================================================================================
	// =========================== Constructors =============================================
	// ==========================================================================================

	/**
	 * Singleton getter implementing the JMS MessageListener.<br>
	 * 
	 * @param iCallback
	 *            : implementation of the IUserGroupClientSynchro, used only when the listener is first created.
	 * @return listener : the singleton listener
	 * @throws Exception
	 *             : problem in the creation of the MessageListener
	 */
	public static UserGroupClientMessageListener getMessageListener(final IUserGroupClientSynchro iCallback) throws Exception {

		// iCallback is used only on the first successful call; later calls return the existing
		// listener and ignore their argument, even if it is null.
		if (UserGroupClientMessageListener.listener == null) {
			UserGroupClientMessageListener.listener = new UserGroupClientMessageListener(iCallback);
			logger.info("Listener created");
		}
		return UserGroupClientMessageListener.listener;

	}

	/**
	 * The UserGroupClientMessageListener implements the JMS MessageListener.<br>
	 * 
	 * @param iCallback
	 *            : implementation of the IUserGroupClientSynchro.
	 * @throws Exception
	 *             : problem in the creation of the MessageListener
	 */
	private UserGroupClientMessageListener(final IUserGroupClientSynchro iCallback) throws Exception {

		if (iCallback == null) {
			throw new Exception("Invalid iCallback");
		}

		// create the handler
		this.handler = new UserGroupClientMessageHandler(iCallback, logger);
		logger.info("Message Handler created");

		// create the receiver with this handler
		this.receiver = new JMSPayloadMessageReceiver(this.handler);
		logger.info("Message Receiver created");

	}

	// ==========================================================================================
	// =========================== Methods =================================================
	// ==========================================================================================

	/**
	 * onMessage method.<br>
	 * 
	 * @param message
	 *            : JMS message
	 */
	@Override
	public void onMessage(Message message) {

		logger.debug("Listener onMessage start");

		try {

			// Non-BytesMessage messages are ignored with no log entry.
			if (message instanceof BytesMessage) {
				this.receiver.onMessage(message);
			}

		} catch (Exception e) {
			logger.error("", e);
		}

		logger.debug("Listener onMessage end");

	}

}
