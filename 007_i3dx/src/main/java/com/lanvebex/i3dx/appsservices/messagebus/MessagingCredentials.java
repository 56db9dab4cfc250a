package com.lanvebex.i3dx.appsservices.messagebus;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.time.Duration;

import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the two broker connections and wires the listeners to their topics, at most on the first
 * container instance.
 */
public class MessagingCredentials {

	private static final Logger logger = LoggerFactory.getLogger(MessagingCredentials.class);
	private Connection connection;
	private Connection connectionClosa;
	
	private static final String TOPIC_USERSGROUP = "Topic.UserGroupService.UserGroupSync";
	private static final String TOPIC_CLOSA = "3dsinternal.agreement.novation";

	/*
	 * Broker configuration for passport secret request
	 */
	private static final String QUEUE = "PASSPORT.secret.request";
	/**
	 * Both placeholders are replaced from the pod configuration by getTopicName.
	 */
	private static final String RESPONSETOPIC = "PASSPORT.secret.response.{podName}.{podid}";

	/**
	 * The second lookup gives a separate connection so that the agreement topic can live on a
	 * different broker from the other topics.
	 */
	void init() throws Exception {

		logger.debug("init starts");
		InitialContext context = new InitialContext();
		ConnectionFactory factory = (ConnectionFactory) context.lookup("java:comp/env/MOMConnectionFactory");
		connection = factory.createConnection();
		connection.start();
		logger.debug("connection started");
		
		// New Closa connection if used by a separate SMS hub
		context = new InitialContext();
		factory = (ConnectionFactory) context.lookup("java:comp/env/SMSClosaConnectionFactory");
		connectionClosa = factory.createConnection();
		connectionClosa.start();
		logger.debug("connectionClosa started");
	}

	public void setListener() throws Exception {
		// Subscribe for User/Group changes
		setListener(new UsersGroupMessageListener(TOPIC_USERSGROUP), connection);

		// Subscribe for Closa changes if used on a separate SMS hub
		// If both topics are from the same SMS Hub, we can keep the same connection and subscribe to the topic with the first setListener
		setListener(new ClosaMessageListener(TOPIC_CLOSA), connectionClosa);
		
		// Subscribe to On-Behalf Passport Registration
		setListener(new OnBehalfPassportListener(getTopicName()), connection);
	}

	/**
	 * Retries until the consumer is registered, pausing ten minutes between attempts. An interrupt
	 * during the sleep is logged and the loop continues, so this call does not return until the
	 * subscription succeeds.
	 */
	protected void setListener(ServiceMessageListener serviceMsgListener, Connection conn) throws Exception {
		logger.debug("setListener starts");
		// any exception causes a retry
		boolean loop = true;
		do // Retry for SMS availability
		{
			try {
				// Non-transacted with automatic acknowledgement: a message counts as delivered
				// once onMessage returns, even if it threw.
				Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				logger.debug("session created");
				Topic destination = session.createTopic(serviceMsgListener.TOPIC_NAME);
				logger.debug("destination created: {}", serviceMsgListener.TOPIC_NAME);
				MessageConsumer messageConsumer = session.createConsumer(destination);
				logger.debug("MessageConsumer created");
				messageConsumer.setMessageListener(serviceMsgListener);
				logger.debug("listener added");
				loop = false;
			}
			catch (Exception e) {
				logger.warn("Failed, sleep 10 min and retry", e);
				try {
					Thread.sleep(Duration.ofMinutes(10).toMillis());
				} catch (InterruptedException e1) {
					logger.warn("", e1);
				}
				loop = true;
			}
		}
		while (loop);
	}

	/**
	 * Closing a connection also closes its sessions and consumers, which stops the listeners.
	 */
	public void disconnect() throws Exception {
		if (connection != null)
			connection.close();
		if (connectionClosa != null)
			connectionClosa.close();
	}

	/**
	 * Returns the name of the destination topic from where the On-Behalf Passport needs to be provisioned.
	 */
	private String getTopicName() {
		PassportRegistry reg = PassportRegistry.getInstance();
		String podId = reg.getPodId();
		String podName = reg.getPodDefname();
		// For example, pod id "p1" and name "svc" give "PASSPORT.secret.response.svc.p1". A null
		// id or name makes replace throw a NullPointerException.
		String myDestTopic = RESPONSETOPIC.replace("{podid}", podId).replace("{podName}", podName);
		logger.info("Subscribing to destinationTopic: {}", myDestTopic);
		return myDestTopic;
	}

    /**
     * Does nothing unless the database is available, and sets up messaging only in the cloud on
     * instance "0". The admin context is always shut down afterwards.
     */
    public void run() throws Exception {
        if (EnvPropertyUtil.is3DCompassDatabaseAvailable()) {
            Matrix matrix = new Matrix();
            Boolean authentificationStatus = true;
            try {
                matrix.authenticateAsDBAdmin();
                if (EnvPropertyUtil.isCloud(matrix.getContext())) {
                	BusinessObjectFactory.getInstance().setUserUIDActivated(matrix);
                	logger.debug("BusinessObjectFactory isUserUIDActivated = {}", BusinessObjectFactory.getInstance().isUserUIDActivated());
                	// Horizontal scaling will lead to multiple container running at a time.
                	// Messaging needs to be initiated only by the very first container
                	String vmInstanceNumber = EnvPropertyUtil.getVmInstanceNumber(matrix.getContext());
                	logger.debug("VM_INSTANCE_NUMBER = {}", vmInstanceNumber);
                	if (vmInstanceNumber != null && vmInstanceNumber.equals("0")) {
						init(); // active mq connection setup

						// Fetch if onbehalfKey has been persisted
						String pPassportKey = FeatureRepositoryImpl.getOnBehalfKey(matrix);
						// The listeners are subscribed before the request is sent, so a reply on
						// the response topic is not missed.
						setListener();
						// If the stored key is empty, a new key is requested; a null key would
						// throw here.
						if (pPassportKey.isEmpty()) {
							new OnBehalfProducer().sendMessage(connection);
						}
                	}
                }
            }
            finally {
            	matrix.getContext().shutdown();
            }
        }
    }
}
