/*
 * Tests the client notification path against a local HTTP server, which records each body with its
 * x-3dnotification header, and an in-VM Artemis broker. The notification-service listener is first
 * started in test 6, and test 5 sends before any JNDI is set up, so the test order matters as much
 * as the shared NotifConf singleton does. Later tests call MessagingUtil directly against a
 * map-message disk service, and the last checks that a foreign MOM result is skipped. stop tears
 * down the server, any live service connection and the broker, and clears the JNDI factory
 * property that test 6 set.
 */
package com.lanvebex.i3dx.client.notifications.nomatrix;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.Connection;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** NotifConf is a singleton whose type only grows (WS, then WS and MOM), so the tests run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationClientBasicUtilTest {

	private static final String OK = "{\"statusCode\":200,\"statusResponse\":\"Notification sent\",\"id\":7}";
	private static HttpServer http;
	private static String wsUrl;
	/**
	 * Each entry keeps body and signature; String.valueOf turns a missing header into the text
	 * null, since Map.of refuses null values.
	 */
	private static final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();
	private static EmbeddedActiveMQ broker;
	/**
	 * Texts taken by the notification listener; tests rely on its exact size, one after test 6 and
	 * two after test 7.
	 */
	private static final List<String> queued = new CopyOnWriteArrayList<>();
	private static Connection serviceConnection;

	@BeforeAll
	static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/api/notify", x -> {
			posted.add(Map.of("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					"signature", String.valueOf(x.getRequestHeaders().getFirst("x-3dnotification"))));
			reply(x, 200, OK);
		});
		http.createContext("/api/refused", x -> reply(x, 400, "{\"statusCode\":403,\"statusResponse\":\"unknown user\",\"id\":0}"));
		// Plain text with status 500, for the case where the client must build its own error body.
		http.createContext("/api/broken", x -> reply(x, 500, "oops"));
		http.start();
		wsUrl = "http://localhost:" + http.getAddress().getPort() + "/api/notify";

		broker = new EmbeddedActiveMQ();
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** The notification service's side of the MOM: takes each notification and answers on its reply-to topic. */
	private static void startNotificationService(ActiveMQConnectionFactory cf) throws Exception {
		serviceConnection = cf.createConnection();
		Session s = serviceConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// No fixed destination, so each reply goes to the reply-to that the request names.
		MessageProducer replies = s.createProducer(null);
		s.createConsumer(s.createQueue(NotificationClientBasicUtil.QUEUENAME)).setMessageListener(m -> {
			try {
				queued.add(((TextMessage) m).getText());
				// For a request marked "stray", a result with another correlation ID goes out
				// first on the same destination; test 12 checks that it is skipped.
				if (((TextMessage) m).getText().contains("\"stray\"")) {
					// another request's result, published first on the same topic
					Message other = s.createTextMessage("{\"code\":200,\"message\":\"result of another request\"}");
					other.setJMSCorrelationID("3DNotif:another");
					replies.send(m.getJMSReplyTo(), other);
				}
				// The message field is OK as a JSON string, and the request's correlation ID is
				// copied for matching.
				Message r = s.createTextMessage("{\"code\":200,\"message\":" + jsonString(OK) + "}");
				r.setJMSCorrelationID(m.getJMSCorrelationID());
				replies.send(m.getJMSReplyTo(), r);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		serviceConnection.start();
	}

	private static String jsonString(String s) {
		// Only double quotes are escaped, which is enough for OK, since it holds no backslashes or
		// control characters.
		return "\"" + s.replace("\"", "\\\"") + "\"";
	}

	@AfterAll
	static void stop() throws Exception {
		http.stop(0);
		// Null if the service was never started, or was closed in test 9 and not started again.
		if (serviceConnection != null) {
			serviceConnection.close();
		}
		broker.stop();
		// Test 6 set this JVM-wide property; clearing it keeps later test classes from getting
		// TestJndi.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	@Test
	@Order(1)
	void refusesAConfigurationNeverInitialised() {
		NotifException e = assertThrows(NotifException.class,
				() -> NotificationClientBasicUtil.sendNotification(NotifConf.getInstance(), "{}"));
		assertEquals("NotifConf was not initialized", e.getMessage());
	}

	@Test
	@Order(2)
	void postsTheNotificationToTheWebServiceSigned() throws Exception {
		NotifConf conf = NotifConf.getInstance();
		// A URL and a timeout give type 2, web service only.
		conf.init(wsUrl, 10000);
		assertEquals(2, conf.getType());
		String payload = "{\"type\":\"NOTIF_SYSTEM\",\"platformId\":\"R1\"}";

		assertEquals(OK, NotificationClientBasicUtil.sendNotification(conf, payload));

		Map<String, String> got = posted.get(posted.size() - 1);
		assertEquals(payload, got.get("body"));
		// The expected signature is the hex SHA-1 of a fixed text prefix followed by the payload,
		// in UTF-8.
		byte[] sha1 = MessageDigest.getInstance("SHA1")
				.digest(("33646e6f746966636174696f6e" + payload).getBytes(StandardCharsets.UTF_8));
		assertEquals(HexFormat.of().formatHex(sha1), got.get("signature"));
	}

	@Test
	@Order(3)
	void notesAMissingPlatformIdOnUiNotifications() throws Exception {
		// A UI notification without a platformId gets a note appended to statusResponse.
		assertEquals("{\"statusCode\":200,\"statusResponse\":\"Notification sent but platformID is missing\",\"id\":7}",
				NotificationClientBasicUtil.sendNotification(NotifConf.getInstance(), "{\"type\":\"NOTIF_UI\"}"));
	}

	@Test
	@Order(4)
	void givesBackTheServiceErrorOrBuildsOne() throws Exception {
		NotifConf conf = NotifConf.getInstance();
		conf.setNotifWSUrl(wsUrl.replace("notify", "refused"));
		// The JSON body of a 400 reply is returned as it stands, not thrown.
		assertEquals("{\"statusCode\":403,\"statusResponse\":\"unknown user\",\"id\":0}",
				NotificationClientBasicUtil.sendWSNotification(conf, "{}"));
		conf.setNotifWSUrl(wsUrl.replace("notify", "broken"));
		// A 500 with a non-JSON body yields a built array holding the status and its reason
		// phrase.
		assertEquals("[{\"statusCode\":500,\"statusResponse\":\"Internal Server Error\"}]",
				NotificationClientBasicUtil.sendWSNotification(conf, "{}"));
		// Restored so that later tests post to the recording handler.
		conf.setNotifWSUrl(wsUrl);
	}

	@Test
	@Order(4)
	void aRefusedConnectionIsAnError() {
		NotifConf conf = NotifConf.getInstance();
		// A refused connection on port 1 comes back as a NotifException rather than as a status
		// body.
		conf.setNotifWSUrl("http://localhost:1/api/notify");
		assertThrows(NotifException.class, () -> NotificationClientBasicUtil.sendWSNotification(conf, "{}"));
		conf.setNotifWSUrl(wsUrl);
	}

	@Test
	@Order(5)
	void fallsBackToTheWebServiceWhenTheMomIsNotReachable() throws Exception {
		NotifConf conf = NotifConf.getInstance();
		// These three values give type 3, but the MOM factory still has to be found through JNDI.
		conf.init("localhost", "61616", "notif");
		assertEquals(3, conf.getType());
		int before = posted.size();
		// no JNDI set up yet: the MOM connection factory cannot be looked up
		assertEquals(OK, NotificationClientBasicUtil.sendNotification(conf, "{\"platformId\":\"R1\"}"));
		assertEquals(before + 1, posted.size());
	}

	@Test
	@Order(6)
	void sendsThroughTheMomConnectionFactoryOfJndi() throws Exception {
		ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://0");
		// The listener is on the queue before the factory is bound and the send is made.
		startNotificationService(cf);
		// This JVM-wide setting is cleared again in stop.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestJndi.class.getName());
		// The send reaching queued below shows that the client found the factory under this name.
		TestJndi.BOUND.put("java:comp/env/MOMConnectionFactory", cf);
		int before = posted.size();
		String payload = "{\"type\":\"NOTIF_SYSTEM\",\"platformId\":\"R1\",\"users_target\":[\"u1\"]}";

		assertEquals(OK, NotificationClientBasicUtil.sendNotification(NotifConf.getInstance(), payload));

		// The payload went through the queue only; nothing was posted.
		assertEquals(List.of(payload), queued);
		assertEquals(before, posted.size());
	}

	@Test
	@Order(7)
	void clientUtilUsesTheMomOnlyForAnEmptyOrIntfUrl() throws Exception {
		ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://0");
		int before = posted.size();
		// With a plain http URL, the client util posts and queues nothing.
		assertEquals(OK, NotificationClientUtil.sendNotification("{\"platformId\":\"R2\"}", wsUrl, 10000));
		assertEquals(before + 1, posted.size());
		// With an intf host and a connection factory given, it uses the MOM instead: the post
		// count stays the same and R3 is queued.
		assertEquals(OK, NotificationClientUtil.sendNotification(cf, "{\"platformId\":\"R3\"}", "http://intf.localhost/api/notify", 1000));
		assertEquals(before + 1, posted.size());
		assertEquals("{\"platformId\":\"R3\"}", queued.get(queued.size() - 1));
	}

	@Test
	@Order(8)
	void sendsLargeNotificationsThroughTheWebServiceOnly() throws Exception {
		int before = posted.size();
		// About 6.4 kB; it is posted, and queued keeps the two entries from tests 6 and 7.
		String payload = "{\"platformId\":\"R1\",\"text\":\"" + "x".repeat(6400) + "\"}";
		assertEquals(OK, NotificationClientBasicUtil.sendNotification(NotifConf.getInstance(), payload));
		assertEquals(before + 1, posted.size());
		assertEquals(2, queued.size());
	}

	@Test
	@Order(9)
	void answersWhenTheMomServiceGivesNoReply() throws Exception {
		// With the listener gone nothing answers, and the call returns a built 418 body instead of
		// throwing.
		serviceConnection.close();
		// Set to null so that stop does not close it again, unless test 12 starts a new one.
		serviceConnection = null;
		assertEquals("[{\"statusCode\":418,\"statusResponse\":\"notification received result is null\"}]",
				NotificationClientBasicUtil.sendReceiveNotificationMBC("{\"platformId\":\"R1\"}"));
	}

	/** A service on the queue "disk" that answers each request with a map message carrying its "op" back, plus "status". */
	private static Connection startDiskService() throws Exception {
		// Each call opens its own connection; callers close it with try-with-resources.
		Connection c = new ActiveMQConnectionFactory("vm://0").createConnection();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer replies = s.createProducer(null);
		s.createConsumer(s.createQueue("disk")).setMessageListener(m -> {
			try {
				MapMessage r = s.createMapMessage();
				// The op is echoed so a test can tell which request a reply belongs to.
				r.setString("op", ((MapMessage) m).getString("op"));
				r.setString("status", "ok");
				// The correlation ID is copied so that the sender can match the reply.
				r.setJMSCorrelationID(m.getJMSCorrelationID());
				replies.send(m.getJMSReplyTo(), r);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		c.start();
		return c;
	}

	@Test
	@Order(10)
	void messagingUtilSendsAndGetsTheReplyOnATemporaryQueue() throws Exception {
		try (Connection service = startDiskService(); Connection c = new ActiveMQConnectionFactory("vm://0").createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage request = s.createMapMessage();
			request.setString("op", "quota");
			// Only a session and a queue name are given; sendReceiveQueueMessage chooses the reply
			// destination itself.
			MapMessage reply = MessagingUtil.sendReceiveQueueMessage(s, request, "disk");
			assertEquals("quota", reply.getString("op"));
			assertEquals("ok", reply.getString("status"));
		}
	}

	@Test
	@Order(11)
	void messagingUtilPicksTheReplyOfItsOwnCorrelationId() throws Exception {
		try (Connection service = startDiskService(); Connection c = new ActiveMQConnectionFactory("vm://0").createConnection()) {
			c.start();
			Session sender = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Session receiver = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A named reply queue seeded with a message of another correlation ID before the
			// request, so a receiver taking the first message would get this stray instead.
			jakarta.jms.Queue replies = receiver.createQueue("disk.replies");
			MessageProducer other = receiver.createProducer(replies);
			MapMessage stray = receiver.createMapMessage();
			stray.setJMSCorrelationID("someone-else");
			other.send(stray);
			MapMessage request = sender.createMapMessage();
			request.setString("op", "usage");

			// Sessions and destinations are passed separately; the last argument becomes the
			// correlation ID prefix, as the disk: check below shows.
			MapMessage reply = (MapMessage) MessagingUtil.sendReceiveMessage(sender, receiver, request, sender.createQueue("disk"), replies, "disk");

			assertTrue(reply.getJMSCorrelationID().startsWith("disk:"));
			assertEquals("usage", reply.getString("op"));
		}
	}

	@Test
	@Order(12)
	void momResultOfAnotherRequestIsNotTaken() throws Exception {
		// Started again after test 9 closed it; its stray result arrives first and must be passed
		// over.
		startNotificationService(new ActiveMQConnectionFactory("vm://0"));
		assertEquals(OK, NotificationClientBasicUtil.sendReceiveNotificationMBC("{\"platformId\":\"R1\",\"stray\":true}"));
	}
}
