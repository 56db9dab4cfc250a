/*
 * Publishes users-group change messages over JMS to the webapp's broker and checks, through MQL
 * and the consumer's MXBean, that the Group Proxy objects in the kernel follow. publish prefixes
 * each JSON with a sourceId and a sequence counted from 1, so each test uses its own source. The
 * messages of a transaction are framed by start and end milestones carrying tenant and offset;
 * methods run in name order so that tenant1's offset goes 7, then 8 and 9. Messages are handled in
 * the background, so tests poll the kernel before asserting.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.lanvebex.i3dx.pno.messagebus.UsersGroupSyncMXBean;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/** A users-group change published on the webapp's broker over TCP reaches 038's handler, which updates the group proxy. */
@TestMethodOrder(MethodOrderer.MethodName.class) // tenant1's offsets grow in the order of the names
class UsersGroupChangeMessageTest {

	/** Publishes the messages of one source, numbered from 1, on the webapp's broker over TCP. */
	private static void publish(String source, String... messages) throws Exception {
		// i3dx.jms.url names the broker; try-with-resources closes the connection and with it its
		// session and producer.
		try (Connection c = new ActiveMQConnectionFactory(System.getProperty("i3dx.jms.url")).createConnection()) {
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic("Topic.UserGroupService.UserGroupSync"));
			int sequence = 0;
			for (String json : messages) {
				BytesMessage m = session.createBytesMessage();
				// substring(1) drops the opening brace of json so sourceId and sequence lead the
				// object; every json passed in must start with '{'.
				m.writeBytes(("{\"sourceId\":\"" + source + "\",\"sequence\":" + (++sequence) + "," + json.substring(1)).getBytes(StandardCharsets.UTF_8));
				producer.send(m);
			}
		}
	}

	/** UsersGroupSyncRecovery's MXBean is registered as soon as the webapp has started, before any change message. */
	@Test
	void theRecoveryBeanIsThereFromTheStart() throws Exception {
		// url is called only so that the webapp is running before the bean is looked up.
		RunningWebapp.url("/");
		assertTrue(java.lang.management.ManagementFactory.getPlatformMBeanServer()
				.isRegistered(new javax.management.ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer")));
	}

	@Test
	void aPublishedChangeUpdatesTheGroupProxyInTheKernel() throws Exception {
		// The proxy starts with Title Old and offset 0; $1 fills both the type and the policy.
		mql("add bus $1 GW1 - policy $1 vault $2 $3 $4 $5 0 Title Old", "Group Proxy", "eService Production", "Group URI", "<uuid:gw1>",
				"Group Offset");
		String group = mql("print bus $1 GW1 - select physicalid dump", "Group Proxy").trim();
		String tx = "\"transactionUID\":\"wtx1\"";
		String change = "{\"type\":\"change\"," + tx + ",\"subject\":\"<uuid:gw1>\",\"classes\":[\"<http://xmlns.com/foaf/0.1/Group>\"],";
		// A start milestone, two changes (a member, then a label), and an end milestone, all in
		// transaction wtx1 at offset 7.
		publish("webssp", "{\"type\":\"milestone\",\"tenant\":\"dstenant:tenant1\"," + tx + ",\"start\":true,\"offset\":7}",
				change + "\"event\":\"ADD\",\"properties\":[{\"predicate\":\"<http://xmlns.com/foaf/0.1/member>\",\"object\":\"<http://iam.3ds.com/padmin>\"}]}",
				change + "\"event\":\"ADD\",\"properties\":[{\"predicate\":\"<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>\",\"object\":\"\\\"Team\\\"@en\"}]}",
				"{\"type\":\"milestone\",\"tenant\":\"dstenant:tenant1\"," + tx + ",\"start\":false,\"offset\":7}");
		// Polls up to 100 times at 100 ms until the label has become the Title.
		for (int i = 0; i < 100 && !mql("print bus $1 select $2 dump", group, "attribute[Title].value").equals("Team"); i++) {
			Thread.sleep(100);
		}
		assertEquals("Team", mql("print bus $1 select $2 dump", group, "attribute[Title].value"));
		// The set comparison ignores order; padmin must be the one and only member.
		assertEquals(Set.of("padmin"), Set.of(mql("print bus $1 select $2 dump", group, "from[Group Member].to.name").split(",")));
		UsersGroupSyncMXBean mxbean = javax.management.JMX.newMXBeanProxy(java.lang.management.ManagementFactory.getPlatformMBeanServer(),
				new javax.management.ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer"), UsersGroupSyncMXBean.class);
		// The MXBean reports tenant1 with its offset 7.
		assertTrue(mxbean.getSyncJobInfo().contains("tenant1,7"), mxbean.getSyncJobInfo().toString());
	}

	/** Message 1 (offset 8) creates a group, message 2 (offset 9) adds a member: it finds the group that message 1 created. */
	@Test
	void aPublishedGroupTakesTheMembersOfALaterMessage() throws Exception {
		String group = "\"subject\":\"<uuid:gw2>\",\"classes\":[\"<http://xmlns.com/foaf/0.1/Group>\"],\"event\":\"ADD\",\"properties\":[";
		String member = "{\"predicate\":\"<http://xmlns.com/foaf/0.1/member>\",\"object\":\"<http://iam.3ds.com/";
		String[] messages = new String[6];
		// Two transactions, offsets 8 and 9, three messages each, filling the six slots.
		for (int offset = 8, i = 0; offset <= 9; offset++) {
			String tx = "\"tenant\":\"dstenant:tenant1\",\"transactionUID\":\"wtx" + offset + "\",\"offset\":" + offset;
			messages[i++] = "{\"type\":\"milestone\",\"start\":true," + tx + "}";
			// Offset 8 types the subject as a Group and adds padmin; offset 9 only adds preader,
			// which succeeds only if the group from offset 8 is found.
			messages[i++] = "{\"type\":\"change\"," + tx + "," + group + (offset == 8
					? "{\"predicate\":\"<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>\",\"object\":\"<http://xmlns.com/foaf/0.1/Group>\"}," + member + "padmin>\"}]}"
					: member + "preader>\"}]}");
			messages[i++] = "{\"type\":\"milestone\",\"start\":false," + tx + "}";
		}
		publish("webssp2", messages);
		String found = "";
		// The sleep sits in the update part, so it follows each failed check; dump with '|' joins
		// the columns and member names, so the line ends with both names once both messages are
		// applied.
		for (int i = 0; i < 100 && !found.endsWith("|padmin|preader"); i++, Thread.sleep(100)) {
			found = mql("temp query bus $1 * - where $2 select $3 dump $4", "Group Proxy", "attribute[Group URI] == '<uuid:gw2>'",
					"from[Group Member].to.name", "|").trim();
		}
		assertTrue(found.endsWith("|padmin|preader"), found);
	}
}
