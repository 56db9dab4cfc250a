package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.pno.messagebus.UsersGroupSyncMXBean;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/** A users-group change published on the webapp's broker over TCP reaches 038's handler, which updates the group proxy. */
class UsersGroupChangeMessageTest {

	/** UsersGroupSyncRecovery's MXBean is registered as soon as the webapp has started, before any change message. */
	@Test
	void theRecoveryBeanIsThereFromTheStart() throws Exception {
		RunningWebapp.url("/");
		assertTrue(java.lang.management.ManagementFactory.getPlatformMBeanServer()
				.isRegistered(new javax.management.ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer")));
	}

	@Test
	void aPublishedChangeUpdatesTheGroupProxyInTheKernel() throws Exception {
		mql("add bus $1 GW1 - policy $1 vault $2 $3 $4 $5 0 Title Old", "Group Proxy", "eService Production", "Group URI", "<uuid:gw1>",
				"Group Offset");
		String group = mql("print bus $1 GW1 - select physicalid dump", "Group Proxy").trim();
		String tx = "\"transactionUID\":\"wtx1\"";
		String change = "{\"type\":\"change\"," + tx + ",\"subject\":\"<uuid:gw1>\",\"classes\":[\"<http://xmlns.com/foaf/0.1/Group>\"],";
		try (Connection c = new ActiveMQConnectionFactory(System.getProperty("i3dx.jms.url")).createConnection()) {
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createTopic("Topic.UserGroupService.UserGroupSync"));
			int sequence = 0;
			for (String json : new String[] {
					"{\"type\":\"milestone\",\"tenant\":\"dstenant:tenant1\"," + tx + ",\"start\":true,\"offset\":7}",
					change + "\"event\":\"ADD\",\"properties\":[{\"predicate\":\"<http://xmlns.com/foaf/0.1/member>\",\"object\":\"<http://iam.3ds.com/padmin>\"}]}",
					change + "\"event\":\"ADD\",\"properties\":[{\"predicate\":\"<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>\",\"object\":\"\\\"Team\\\"@en\"}]}",
					"{\"type\":\"milestone\",\"tenant\":\"dstenant:tenant1\"," + tx + ",\"start\":false,\"offset\":7}" }) {
				BytesMessage m = session.createBytesMessage();
				m.writeBytes(("{\"sourceId\":\"webssp\",\"sequence\":" + (++sequence) + "," + json.substring(1)).getBytes(StandardCharsets.UTF_8));
				producer.send(m);
			}
		}
		for (int i = 0; i < 100 && !mql("print bus $1 select $2 dump", group, "attribute[Title].value").equals("Team"); i++) {
			Thread.sleep(100);
		}
		assertEquals("Team", mql("print bus $1 select $2 dump", group, "attribute[Title].value"));
		assertEquals(Set.of("padmin"), Set.of(mql("print bus $1 select $2 dump", group, "from[Group Member].to.name").split(",")));
		UsersGroupSyncMXBean mxbean = javax.management.JMX.newMXBeanProxy(java.lang.management.ManagementFactory.getPlatformMBeanServer(),
				new javax.management.ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer"), UsersGroupSyncMXBean.class);
		assertTrue(mxbean.getSyncJobInfo().contains("tenant1,7"), mxbean.getSyncJobInfo().toString());
	}
}
