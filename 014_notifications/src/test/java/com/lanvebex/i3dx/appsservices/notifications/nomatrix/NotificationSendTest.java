/*
 * Tests notification sending against a local HTTP server answering as the notification web
 * service, and an embedded ActiveMQ broker with a listener playing the service's MOM side. start
 * brings both up on free ports. The HTTP handler records each posted body in posted, and the
 * listener records each queued text in queued, so tests compare counts before and after a send.
 * The tests must run in a fixed order because they share the NotifConf singleton: first
 * uninitialised, then set for the web service only, then for the MOM with a dead broker, then
 * pointed at the live broker.
 */
package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.i3dx.appsservices.notifications.NotificationUtil;
import com.lanvebex.i3dx.appsservices.notifications.exception.NotifException;
import com.lanvebex.i3dx.appsservices.notifications.messaging.MessageBusClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import matrix.db.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** NotifConf is a singleton whose type only grows (WS, then WS and MOM), so the tests run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationSendTest {

	/**
	 * Success body returned by the HTTP handler and, escaped inside a JSON string, by the MOM
	 * listener; tests compare send results against it verbatim.
	 */
	private static final String OK = "{\"statusCode\":200,\"statusResponse\":\"Notification sent\",\"id\":7}";
	private static HttpServer http;
	private static String wsUrl;
	/**
	 * Bodies posted to /api/notify in arrival order; copy-on-write because server threads add
	 * while the test thread reads.
	 */
	private static final List<String> posted = new CopyOnWriteArrayList<>();
	private static BrokerService broker;
	private static String brokerUrl;
	/**
	 * Texts taken from the notification queue by the listener, which runs on a JMS session thread.
	 */
	private static final List<String> queued = new CopyOnWriteArrayList<>();
	private static Connection serviceConnection;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; wsUrl is then built from the port actually
		// bound.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/api/notify", x -> {
			posted.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(x, 200, OK);
		});
		// Answers HTTP 400 with a body carrying its own status 403, for the refused-call case.
		http.createContext("/api/refused", x -> reply(x, 400, "{\"statusCode\":403,\"statusResponse\":\"unknown user\",\"id\":0}"));
		http.start();
		wsUrl = "http://localhost:" + http.getAddress().getPort() + "/api/notify";

		broker = new BrokerService();
		// Without persistence or JMX, the broker writes nothing to disk and registers no
		// management beans.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// The URL is read from the connector only after start and waitUntilStarted, when the bound
		// port of tcp port 0 is known.
		TransportConnector connector = broker.addConnector("tcp://localhost:0");
		broker.start();
		broker.waitUntilStarted();
		brokerUrl = "tcp://localhost:" + connector.getConnectUri().getPort();
		// Started here so the service side is already listening when test 6 first sends through
		// the broker.
		startNotificationService();
	}

	private static void reply(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The exact byte length is sent as the content length before the body is written; close
		// ends the exchange.
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** The notification service's side of the MOM: takes each notification and answers on its reply-to topic. */
	private static void startNotificationService() throws Exception {
		serviceConnection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		Session s = serviceConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// No fixed destination, so each reply goes to whatever reply-to the request names.
		MessageProducer replies = s.createProducer(null);
		s.createConsumer(s.createQueue(NotificationBasicUtil.QUEUENAME)).setMessageListener(m -> {
			try {
				queued.add(((TextMessage) m).getText());
				// For a request marked "stray", a reply with a foreign correlation ID goes out
				// first on the same destination, so test 8 can check that the sender skips it.
				if (((TextMessage) m).getText().contains("\"stray\"")) {
					// another request's reply, published first on the same topic
					Message other = s.createTextMessage("{\"code\":200,\"message\":\"not yours\"}");
					other.setJMSCorrelationID("3DNotif:other");
					replies.send(m.getJMSReplyTo(), other);
				}
				// The real reply wraps OK, quotes escaped, as its message string and copies the
				// request's correlation ID.
				Message r = s.createTextMessage("{\"code\":200,\"message\":\"" + OK.replace("\"", "\\\"") + "\"}");
				r.setJMSCorrelationID(m.getJMSCorrelationID());
				replies.send(m.getJMSReplyTo(), r);
			} catch (Exception e) {
				// A message listener cannot throw checked exceptions, so JMS failures are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		serviceConnection.start();
	}

	@AfterAll
	static void stop() throws Exception {
		http.stop(0);
		serviceConnection.close();
		// MBCInstance holds the client's broker connection used from test 6 on; it is closed
		// before the broker stops.
		MBCInstance.getInstance().closeConnection();
		broker.stop();
	}

	@Test
	@Order(1)
	void refusesAConfigurationNeverInitialised() {
		// The light client, given a config with an empty URL, reports the same message as a
		// NotifConf that was never initialised.
		assertEquals("NotifConf was not initialized", assertThrows(NotifException.class,
				() -> NotificationBasicUtil.sendNotification(NotifConf.getInstance(), "{}")).getMessage());
		assertEquals("NotifConf was not initialized", assertThrows(NotifException.class,
				() -> NotificationLightClient.sendNotification(new NotificationLightClientConfig("", 1000), "{}")).getMessage());
	}

	@Test
	@Order(2)
	void lightClientPostsToTheWebService() throws Exception {
		String payload = "{\"type\":\"NOTIF_SYSTEM\",\"platformId\":\"R1\"}";
		// The light client answers with the plain word OK rather than the service body, and posts
		// the payload unchanged.
		assertEquals("OK", NotificationLightClient.sendNotification(new NotificationLightClientConfig(wsUrl, 10000), payload));
		assertEquals(payload, posted.get(posted.size() - 1));
		NotificationLightClientConfig refused = new NotificationLightClientConfig(wsUrl.replace("notify", "refused"), 10000);
		// An HTTP 400 from the service comes out as an unchecked exception.
		assertThrows(RuntimeException.class, () -> NotificationLightClient.sendNotification(refused, payload));
	}

	@Test
	@Order(3)
	void basicUtilPostsToTheWebServiceAndNotesAMissingPlatformId() throws Exception {
		NotifConf conf = NotifConf.getInstance();
		// A URL and a timeout give type 2, the web-service-only mode.
		conf.init(wsUrl, 10000);
		assertEquals(2, conf.getType());
		assertEquals(OK, NotificationBasicUtil.sendNotification(conf, "{\"platformId\":\"R1\"}"));
		// Without a platformId, the service's statusResponse comes back with a note appended and
		// the rest of the body unchanged.
		assertEquals("{\"statusCode\":200,\"statusResponse\":\"Notification sent but platformID is missing\",\"id\":7}",
				NotificationBasicUtil.sendNotification(conf, "{\"type\":\"NOTIF_UI\"}"));
		// The light client also accepts the NotifConf itself as its configuration.
		assertEquals("OK", NotificationLightClient.sendNotification(conf, "{\"platformId\":\"R1\"}"));
	}

	@Test
	@Order(4)
	void notificationUtilFallsBackToTheWebServiceWithoutKernelSettings() throws Exception {
		// A bare Context makes the MOM path fail, and the failure is wrapped in a NotifException.
		Context context = new Context("localhost", "creator", "");
		String payload = "{\"platformId\":\"R1\"}";
		assertEquals("Exception in sendNotification while using MOM",
				assertThrows(NotifException.class, () -> NotificationUtil.sendNotification(context, payload)).getMessage());
		int before = posted.size();
		// Given a web service URL and timeout, the same payload is posted exactly once.
		assertEquals(OK, NotificationUtil.sendNotification(context, payload, wsUrl, 10000));
		assertEquals(before + 1, posted.size());
	}

	@Test
	@Order(5)
	void fallsBackToTheWebServiceWhenTheMomIsNotReachable() throws Exception {
		int deadPort;
		// Binding and then closing a ServerSocket yields a port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		NotifConf conf = NotifConf.getInstance();
		// A broker URL with credentials raises the type to 3, web service and MOM.
		conf.init("tcp://localhost:" + deadPort, "notif", "secret");
		assertEquals(3, conf.getType());
		int before = posted.size();
		// The MOM connection fails, so the send falls back to one HTTP post.
		assertEquals(OK, NotificationBasicUtil.sendNotification(conf, "{\"platformId\":\"R1\"}"));
		assertEquals(before + 1, posted.size());
		assertEquals("OK", NotificationLightClient.sendNotification(conf, "{\"platformId\":\"R2\"}"));
		assertEquals("{\"platformId\":\"R2\"}", posted.get(posted.size() - 1));
	}

	@Test
	@Order(6)
	void sendsThroughTheMessageBus() throws Exception {
		NotifConf conf = NotifConf.getInstance();
		// Only the messaging URL changes; the type stays 3.
		conf.setMessagingURL(brokerUrl);
		int before = posted.size();
		String payload = "{\"type\":\"NOTIF_SYSTEM\",\"platformId\":\"R1\",\"users_target\":[\"u1\"]}";

		assertEquals(OK, NotificationBasicUtil.sendNotification(conf, payload));

		// queued holds exactly this payload, so this is the first send to reach the broker, and
		// nothing was posted.
		assertEquals(List.of(payload), queued);
		assertEquals(before, posted.size());
		// The client appends its connection and socket timeouts to the broker URL.
		assertTrue(MBCInstance.getInstance().getBrokerUrl().startsWith(brokerUrl + "?connectionTimeout=3000&soTimeout=60000"));
	}

	@Test
	@Order(7)
	void sendsLargeNotificationsThroughTheWebServiceOnly() throws Exception {
		int before = posted.size();
		// About 6.4 kB of text; such a payload is posted over HTTP and not queued, so queued keeps
		// its single entry from test 6.
		String payload = "{\"platformId\":\"R1\",\"text\":\"" + "x".repeat(6400) + "\"}";
		assertEquals(OK, NotificationBasicUtil.sendNotification(NotifConf.getInstance(), payload));
		assertEquals(before + 1, posted.size());
		assertEquals(1, queued.size());
	}

	@Test
	@Order(8)
	void takesTheReplyOfItsOwnRequestOnly() throws Exception {
		// The listener publishes a foreign reply first; getting OK back shows the sender matched
		// its own correlation ID.
		assertEquals(OK, NotificationBasicUtil.sendNotification(NotifConf.getInstance(), "{\"platformId\":\"R1\",\"stray\":true}"));
	}

	@Test
	@Order(9)
	void aFailoverUrlWithoutQueryGetsTheReconnectOptions() throws Exception {
		// A failover URL gets the timeouts inside the parentheses and the reconnect options after
		// them.
		MessageBusClient client = new MessageBusClient("failover:(" + brokerUrl + ")", "notif", "secret");
		try {
			assertEquals("failover:(" + brokerUrl + "?connectionTimeout=3000&soTimeout=60000&soWriteTimeout=60000)"
					+ "?maxReconnectAttempts=20&maxReconnectDelay=120000&jms.watchTopicAdvisories=false", client.getBrokerUrl());
		} finally {
			client.closeConnection();
		}
	}
}
