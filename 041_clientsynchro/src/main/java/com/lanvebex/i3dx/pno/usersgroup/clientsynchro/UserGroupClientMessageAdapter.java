package com.lanvebex.i3dx.pno.usersgroup.clientsynchro;

import com.lanvebex.rdf.modifications.receiver.JMSPayloadMessageReceiver;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class adapting the IUserGroupClientSynchro implementation to the onMessage method used for the polling. <br>
 *
 * 
 */
public class UserGroupClientMessageAdapter {

	/** topic used for listening */
	public static final String MESSAGING_TOPIC = "Topic.UserGroupService.UserGroupSync";

	private static final Logger logger = LoggerFactory.getLogger(UserGroupClientMessageAdapter.class.getName());

	// ==========================================================================================
	// =========================== Class Member ===============================================
	// ==========================================================================================

	private JMSPayloadMessageReceiver receiver;

	// ==========================================================================================
	// =========================== Constructors =============================================
	// ==========================================================================================

	/**
	 * Class adapting the IUserGroupClientSynchro implementation to the onMessage method used for the polling.<br>
	 * 
	 * @param iCallback
	 *            : implementation of the IUserGroupClientSynchro.<br>
	 * @throws Exception
	 *             : iCallback parameter is null
	 */
	protected UserGroupClientMessageAdapter(final IUserGroupClientSynchro iCallback) throws Exception {

		// A null callback is rejected here so the handler never has to check it before dispatching
		// events.
		if (iCallback == null) {
			throw new Exception("Invalid iCallback");
		}

		// create the handler
		UserGroupClientMessageHandler handler = new UserGroupClientMessageHandler(iCallback, logger);

		// create the receiver with this handler
		this.receiver = new JMSPayloadMessageReceiver(handler);
		logger.info("Message Receiver created");

	}

	// ==========================================================================================
	// =========================== Methods =================================================
	// ==========================================================================================

	/**
	 * Consumes a message received by polling.<br>
	 * 
	 * @param message
	 *            : received message
	 * @throws Exception
	 *             : problem on consuming message
	 */
	protected void consumeMessage(Message message) throws Exception {
		// Only BytesMessage instances reach the receiver, so any other message type is dropped
		// silently with no log entry.
		if (this.receiver != null && message instanceof BytesMessage) {
			// Exceptions raised by the receiver or the callback are not caught here and propagate
			// to the caller of consumeMessage.
			this.receiver.onMessage(message);
		}
	}

}
