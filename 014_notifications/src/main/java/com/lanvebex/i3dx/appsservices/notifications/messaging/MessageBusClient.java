package com.lanvebex.i3dx.appsservices.notifications.messaging;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for messaging using the MessageBus <br>
 * The following parameters must be set either through the constructor or
 * through setters : <br>
 * - ${CONTEXT_FACTORY} : The initial context factory class to be used to create
 * the bus connection </br>
 * - ${BROKER_URL} : The messagebus URL, pointing to a proxy or to a bus master.
 * <br>
 * For instance : tcp://localhost:61616
 * 
 */
public class MessageBusClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageBusClient.class);

	// MessageBus connection
	private Connection connection;

	private String brokerUrl;
	private String user;
	private String password;

	private String contextFactory;


	public static final String DEFAULT_CONTEXT_FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	static final String DEFAULT_BROKER_URL = "tcp://localhost:61616";

	/**
	 * Declared but not read anywhere in this class.
	 */
	private static final int DEFAULT_SEND_TIMEOUT = 10 * 1000; // 10 secondes

	/**
	 * Messagebus client constructor
	 * 
	 * @param brokerUrl MessageBus broker/proxy connection String. See
	 *                  {@link #DEFAULT_BROKER_URL}
	 * @param user      MessageBus connection 3Dspace user login UID.
	 * @param password  MessageBus connection 3Dspace user autho token.
	 * @throws JMSException,NamingException
	 * @see #DEFAULT_BROKER_URL
	 */
	public MessageBusClient(String brokerUrl, String user, String password) throws JMSException, NamingException {
		// A false flag here means the reconnect limit from the five-argument constructor applies,
		// which is 20 attempts.
		this(brokerUrl, user, password, DEFAULT_CONTEXT_FACTORY, false);
	}

	/**
	 * Messagebus client constructor
	 * 
	 * @param brokerUrl         MessageBus broker/proxy connection String. See
	 *                          {@link #DEFAULT_BROKER_URL}
	 * @param user              MessageBus connection 3Dspace user login UID.
	 * @param password          MessageBus connection 3Dspace user autho token.
	 * @param infiniteReconnect true to force an indefinite amount of attempted
	 *                          reconnects (false --> 20 attempts)
	 * @throws JMSException,NamingException
	 * @see #DEFAULT_BROKER_URL
	 */
	public MessageBusClient(String brokerUrl, String user, String password, boolean infiniteReconnect)
			throws JMSException, NamingException {
		this(brokerUrl, user, password, DEFAULT_CONTEXT_FACTORY, infiniteReconnect);
	}

	/**
	 * Messagebus client constructor
	 * 
	 * @param brokerUrl         MessageBus broker/proxy connection String. See
	 *                          {@link #DEFAULT_BROKER_URL}
	 * @param user              MessageBus connection 3Dspace user login UID.
	 * @param password          MessageBus connection 3Dspace user autho token.
	 * @param factory           The initial context factory which is MessageBus
	 *                          vendor specific.
	 * @param infiniteReconnect true to force an indefinite amount of attempted
	 *                          reconnects (false --> 20 attempts)
	 * @throws JMSException,NamingException
	 * @see #DEFAULT_CONTEXT_FACTORY
	 */
	public MessageBusClient(String brokerUrl, String user, String password, String factory, boolean infiniteReconnect)
			throws JMSException, NamingException {
		this(brokerUrl, user, password, factory, infiniteReconnect, 20);
	}

	/**
	 * Messagebus client constructor
	 * 
	 * @param brokerUrl         MessageBus broker/proxy connection String. See
	 *                          {@link #DEFAULT_BROKER_URL}
	 * @param user              MessageBus connection 3Dspace user login UID.
	 * @param password          MessageBus connection 3Dspace user autho token.
	 * @param factory           The initial context factory which is MessageBus
	 *                          vendor specific.
	 * @param infiniteReconnect true to force an indefinite amount of attempted
	 *                          reconnects (false --> maxreconnects / default = 20)
	 * @param maxreconnects     max number of reconnect attempts if infiniteReconnect
	 *                          = false
	 * @throws JMSException,NamingException
	 * @see #DEFAULT_CONTEXT_FACTORY
	 */
	public MessageBusClient(String brokerUrl, String user, String password, String factory, boolean infiniteReconnect,
			int maxreconnects) throws JMSException, NamingException {
		// The order matters because openConnection reads all four fields. The context factory,
		// broker url and credentials must be set before it runs.
		setContextFactory(factory);
		setBrokerUrl(brokerUrl, infiniteReconnect, maxreconnects);
		this.user = user;
		this.password = password;
		// The connection is created but not started, so startConnection must be called before
		// messages are received.
		openConnection();
	}

	/**
	 * Method used to open a connection to the MessageBus Uses the Context Factory
	 * and Broker URL
	 * 
	 * @throws NamingException If MessageBus resource lookup fails (wrong factory
	 *                         or context)
	 * @throws JMSException    If MessageBus connection cannot be established
	 */
	public void openConnection() throws JMSException, NamingException {
		LOGGER.info(">openConnection");
		javax.naming.Context initialNamingContext;
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Standard JNDI keys, the same as Context.INITIAL_CONTEXT_FACTORY and
		// Context.PROVIDER_URL. The provider url is the rebuilt failover URI.
		params.put("java.naming.factory.initial", this.contextFactory);
		params.put("java.naming.provider.url", this.brokerUrl);
		initialNamingContext = new InitialContext(params);
		ConnectionFactory factory;
		factory = (ConnectionFactory) initialNamingContext.lookup("ConnectionFactory");
		// Replaces any existing connection without closing it, so calling this twice leaves the
		// previous connection open.
		this.connection = factory.createConnection(this.user, this.password);
		LOGGER.info("<openConnection");

	}

	/**
	 * Method used to start the connection to the MessageBus, opening it first if
	 * needed
	 * 
	 * @throws NamingException If MessageBus resource lookup fails (wrong factory
	 *                         or context)
	 * @throws JMSException    If MessageBus connection cannot be established
	 */
	public void startConnection() throws JMSException, NamingException {
		LOGGER.info(">startConnection");
		// Opening happens only when no connection exists. A connection that was closed is not
		// null, so start is still called on it.
		if (this.connection == null) {
			this.openConnection();
		}
		connection.start();
		LOGGER.info("<startConnection");
	}

	public void stopConnection() throws JMSException {
		LOGGER.info(">stopConnection");
		// Throws NullPointerException if no connection was ever opened.
		this.connection.stop();
		LOGGER.info("<stopConnection");
	}

	public void closeConnection() throws JMSException {
		LOGGER.info(">closeConnection");
		this.connection.close();
		LOGGER.info("<closeConnection");
	}

	/**
	 * @return The underlying JMS connection
	 * @throws JMSException
	 */
	public Connection getConnection() throws JMSException {
		return connection;
	}

	/**
	 * @return The configured broker URL
	 */
	public String getBrokerUrl() {
		return brokerUrl;
	}

	/**
	 * Method used to create a tenant JMS Session on the current MessageBus
	 * connection.<br>
	 * 
	 * @return A MessageBus Session wrapping a JMS Session
	 * @throws JMSException if operation has failed.
	 */
	public Session createSession() throws JMSException {
		// A null tenantId is passed through to MessageBusSession unchanged.
		return createSession(null, false, Session.AUTO_ACKNOWLEDGE);
	}

	public Session createSession(String tenantId) throws JMSException {
		return createSession(tenantId, false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Method used to create a tenant JMS Session on the current MessageBus
	 * connection.<br>
	 * 
	 * @param tenantId        The target tenant
	 * @param transacted      If the session is transacted
	 * @param acknowledgeMode Session acknowledge mode
	 * @return A MessageBus Session wrapping a JMS Session
	 * @throws JMSException if operation has failed.
	 */
	public Session createSession(String tenantId, boolean transacted, int acknowledgeMode) throws JMSException {
		LOGGER.info(">createSession tenantId={} transacted={} acknowledgeMode={}", tenantId, transacted,
				acknowledgeMode);
		// create tenant session
		Session result = new MessageBusSession(tenantId, this.connection.createSession(transacted, acknowledgeMode),
				getClientId());
		LOGGER.info("<createSession");
		return result;
	}

	/**
	 * @param brokerurl The messagebus broker url inc. protocol, host and port
	 */
	protected void setBrokerUrl(String brokerurl) throws NamingException {
		// This overload always uses the limited count of 20 reconnect attempts.
		this.brokerUrl = rebuildFailoverUri(brokerurl, false);
	}

	protected void setBrokerUrl(String brokerurl, boolean reinfinitetriesOnFailover) throws NamingException {
		setBrokerUrl(brokerurl, reinfinitetriesOnFailover, 20);
	}

	protected void setBrokerUrl(String brokerurl, boolean reinfinitetriesOnFailover, int reNbTriesOnFailover)
			throws NamingException {
		this.brokerUrl = rebuildFailoverUri(brokerurl, reinfinitetriesOnFailover, reNbTriesOnFailover);
	}

	/**
	 * @return The connection's configured user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user The messagebus connection user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param pass The messagebus connection password
	 */
	public void setPassword(String pass) {
		this.password = pass;
	}

	/**
	 * @return The configured context factory
	 */
	public String getContextFactory() {
		return contextFactory;
	}

	/**
	 * @param contextFactory The Initial Context Factory used to connect to the
	 *                       MessageBus
	 */
	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	/**
	 * Uses the default limit of 20 when reconnects are not infinite.
	 */
	private String rebuildFailoverUri(String uri, boolean reinfinitetriesOnFailover) throws NamingException {
		return rebuildFailoverUri(uri, reinfinitetriesOnFailover, 20);
	}

	private String rebuildFailoverUri(String uri, boolean reinfinitetriesOnFailover, int reNbTriesOnFailover)
			throws NamingException {
		LOGGER.info(">rebuildFailoverUri uri={} infiniteReconnect={} maxReconnects={}", uri, reinfinitetriesOnFailover,
				reNbTriesOnFailover);
		String initialUri = uri;
		String reconnect = "";
		if (reinfinitetriesOnFailover) {
			// In this query parameter, -1 means unlimited reconnect attempts.
			reconnect = "maxReconnectAttempts=-1";
		} else {
			reconnect = "maxReconnectAttempts=" + reNbTriesOnFailover;
		}

		// Only the first protocol found in the url is used, and every host in the failover list is
		// then searched by that protocol. Hosts that use another protocol are dropped.
		String[] protocols = { "tcp://", "ssl://", "stomp://", "stomp+ssl", "amqp+ssl" };
		String[] ports = { ":61616", ":80", ":443", ":5671", ":61613", ":62623" };

		String protocol = protocols[0]; // default to tcp
		String port = ports[0]; // default to 61616

		for (String aProtocol : protocols) {
			if (uri.indexOf(aProtocol) != -1) {
				protocol = aProtocol;
				break;
			}
		}
		for (String aPort : ports) {
			if (uri.indexOf(aPort) != -1) {
				port = aPort;
				break;
			}
		}

		String reSocketTimeout = "connectionTimeout=" + 3000;
		reSocketTimeout += "&soTimeout=" + 60000;
		reSocketTimeout += "&soWriteTimeout=" + 60000;

		String options = "?" + reSocketTimeout;

		if (uri.startsWith("failover:(")) {
			String start = "failover:(";
			String end = ")";
			String separator = "";

			// Points at the ")?" (or the ")" when there is no query) that ends the host list. It is
			// taken from the unmodified uri, which is still valid because the suffix is only
			// appended at the end.
			int failurl = uri.indexOf(end + "?");
			String querySeparator = "&";
			if (failurl == -1) {
				failurl = uri.lastIndexOf(end);
				querySeparator = "?";
			}

			// Appending with "&" when the failover url already has a "?" query after the
			// closing parenthesis, otherwise the query is started with "?".
			uri = uri + querySeparator + reconnect + "&maxReconnectDelay=" + "120000" + "&jms.watchTopicAdvisories=false";

			int prot = uri.indexOf(protocol);

			while (prot != -1) {

				// The host ends at the next ",", ")" or "?", whatever its port.
				int endOfHostCluster = findEndOfHost(uri, prot);

				start = start + separator + uri.substring(prot, endOfHostCluster) + options;
				// prepare for next
				prot = uri.indexOf(protocol, endOfHostCluster);
				separator = ",";
			}
			// Keeps the original ")?..." tail together with the appended reconnect options.
			uri = start + uri.substring(failurl);
		} else {
			// A plain url only gets the timeout options, with no reconnect settings.
			uri = uri + options;
		}

		LOGGER.info("<rebuildFailoverUri uri={}", uri);
		return uri;
	}

	private static int findEndOfHost(String uri, int from) {
		for (int i = from; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c == ',' || c == ')' || c == '?') {
				return i;
			}
		}
		return uri.length();
	}

	/**
	 * Sets the client ID of the underlying connection.
	 * 
	 * @param clientId The unique client identifier.
	 * 
	 * @exception JMSException if the JMS Provider fails to set the client id.
	 */
	public void setClientId(String clientId) throws JMSException {
		// JMS allows the client id to be set only before the connection is used. Otherwise the
		// provider throws IllegalStateException.
		this.connection.setClientID(clientId);
	}

	/**
	 * Gets the client identifier of the underlying connection.
	 **/
	public String getClientId() throws JMSException {
		return this.connection.getClientID();
	}

}
