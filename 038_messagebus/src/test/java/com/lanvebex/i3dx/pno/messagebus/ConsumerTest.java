/*
 * Runs Consumer end to end against tenants acme (active) and dormant (inactive). Group Proxy G1
 * starts with title Old, CEStamp s1 and member alice. An HTTPS users-group stub on 18381 records
 * each sync request body in `served` and always reports g1 modified to Designers, s2, members bob
 * and carol; its index status gives lastCommit 42:abc. An in-VM Artemis topic feeds
 * Consumer.consumeMessage. Tests run in order because each relies on state left by the previous
 * one: offsets 42, 43 and 44, then the cache flag set by a gap and cleared by recovery.
 */
package com.lanvebex.i3dx.pno.messagebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import matrix.db.Context;
import matrix.db.Kernel;
import matrix.db.MQLCommand;

/**
 * The consumer keeps the kernel's group proxies in step with the users-group service: a full sync
 * when it starts, then the change messages published on an in-VM Artemis broker.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsumerTest {

    /**
     * The topic both the producer and the Consumer subscription use.
     */
    static final String TOPIC = "Topic.UserGroupService.UserGroupSync";
    /**
     * Class IRI put in each change's classes so the subject counts as a group.
     */
    static final String GROUP = "<http://xmlns.com/foaf/0.1/Group>";

    static Context admin;
    static String g1;
    static HttpServer usersGroup;
    /**
     * Key "sync" collects every synchronization request body, each prefixed with |.
     */
    static final Map<String, String> served = new ConcurrentHashMap<>();
    static EmbeddedActiveMQ broker;
    static Connection connection;
    static Session session;
    static MessageProducer producer;
    /**
     * Running sequence number for source ssp1; publish increments it first, so the first message
     * carries 1.
     */
    static int sequence;

    @BeforeAll
    static void start() throws Exception {
        admin = new Context("", "creator", "");
        admin.connect();
        // The second argument marks a tenant active; only one sync request is expected at start,
        // matching the test name's claim that only active tenants are synchronized.
        Kernel.get().putTenant("acme", true);
        Kernel.get().putTenant("dormant", false);
        for (String p : List.of("alice", "bob", "carol")) {
            mql("add bus Person $1 - policy Person vault $2", p, "eService Production");
        }
        // G1 gets attributes Title, Group URI and Group CEStamp; its physicalid is kept for the
        // later prints and connects.
        mql("add bus $1 G1 - policy $1 vault $2 $3 $4 $5 $6 Title Old", "Group Proxy", "eService Production",
                "Group URI", "<uuid:g1>", "Group CEStamp", "s1");
        g1 = mql("print bus $1 G1 - select physicalid dump", "Group Proxy");
        // Alice starts as a member so that replacing members with bob and carol can be seen.
        mql("connect bus $1 relationship $2 to Person alice -", g1, "Group Member");

        // The stub is served over HTTPS with a key this JVM trusts.
        usersGroup = LocalHttps.start(18381);
        usersGroup.createContext("/3drdfindex/resources/group/getSynchronizationData", ex -> {
            // merge with concat appends, so after start "|<uuid:g1>s1" and after the forced
            // recovery "|<uuid:g1>s1|<uuid:g1>s2".
            served.merge("sync", "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), String::concat);
            answer(ex, "{\"code\":0,\"groups\":[{\"group\":\"<uuid:g1>\",\"syncStatus\":\"modified\",\"title\":\"Designers\","
                    + "\"cestamp\":\"s2\",\"members\":[\"bob\",\"carol\"]}]}");
        });
        // The first test expects Group Offset 42 after start, the part of lastCommit before the
        // colon.
        usersGroup.createContext("/3drdfindex/v0/index/status", ex -> answer(ex, "{\"lastCommit\":\"42:abc\"}"));
        usersGroup.start();

        broker = new EmbeddedActiveMQ();
        broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("in-vm", "vm://0"));
        broker.start();
        connection = new ActiveMQConnectionFactory("vm://0").createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic(TOPIC);
        // The consumer gets its own session apart from the producer's; checked exceptions are
        // wrapped because a MessageListener cannot throw them.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic).setMessageListener(m -> {
            try {
                Consumer.consumeMessage(m);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // No message is delivered to the listener until the connection is started.
        connection.start();
        producer = session.createProducer(topic);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        broker.stop();
        usersGroup.stop(0);
    }

    static String mql(String command, String... args) throws Exception {
        return MQLCommand.exec(admin, command, args);
    }

    static void answer(HttpExchange ex, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static String g1(String select) throws Exception {
        // Prints one select on G1 by physicalid with values joined by commas.
        return mql("print bus $1 select $2 dump $3", g1, select, ",");
    }

    static java.util.Set<String> members() throws Exception {
        // Set.of throws on duplicate names, so a member connected twice would fail here.
        return java.util.Set.of(g1("from[Group Member].to.name").split(","));
    }

    static void publish(String json) throws Exception {
        BytesMessage m = session.createBytesMessage();
        // Drops the JSON's opening brace and splices in source and sequence:
        // {"type":"healthcheck"} becomes {"sourceId":"ssp1","sequence":3,"type":"healthcheck"}
        // when sequence was 2.
        m.writeBytes(("{\"sourceId\":\"ssp1\",\"sequence\":" + (++sequence) + "," + json.substring(1)).getBytes(StandardCharsets.UTF_8));
        producer.send(m);
    }

    /**
     * A start milestone opens transaction tx for tenant acme at that offset, and a milestone with
     * start false closes it.
     */
    static String milestone(String tx, boolean start, long offset) {
        return "{\"type\":\"milestone\",\"tenant\":\"dstenant:acme\",\"transactionUID\":\"" + tx + "\",\"start\":" + start
                + ",\"offset\":" + offset + "}";
    }

    static String change(String tx, String event, String predicate, String object) {
        return "{\"type\":\"change\",\"transactionUID\":\"" + tx + "\",\"event\":\"" + event + "\",\"subject\":\"<uuid:g1>\","
                + "\"classes\":[\"" + GROUP + "\"],\"properties\":[{\"predicate\":\"" + predicate + "\",\"object\":\""
                + object.replace("\"", "\\\"") + "\"}]}";
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 25 ms for up to 10 s and returns without failing on timeout; the assertions
        // that follow decide the outcome.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(25);
        }
    }

    static BooleanSupplier g1Is(String select, String value) {
        return () -> {
            try {
                // A failing print counts as not yet, so polling continues.
                return g1(select).equals(value);
            } catch (Exception e) {
                return false;
            }
        };
    }

    @Test
    @Order(1)
    void startingSynchronizesTheGroupsOfActiveTenantsWithTheService() throws Exception {
        // The assertions follow with no wait, so the initial sync has run by the time initialize
        // returns.
        Consumer.initialize();

        // The single request body is g1's URI followed by its stamp s1.
        assertEquals("|<uuid:g1>s1", served.get("sync"));
        assertEquals("Designers", g1("attribute[Title].value"));
        assertEquals("s2", g1("attribute[Group CEStamp].value"));
        assertEquals("42", g1("attribute[Group Offset].value"));
        assertEquals(java.util.Set.of("bob", "carol"), members());
    }

    @Test
    @Order(2)
    void aChangeMessageOnTheTopicUpdatesTheGroupProxy() throws Exception {
        // tx1 carries offset 43, above the 42 applied at start, and between its milestones it
        // removes bob and sets the label to Team.
        publish(milestone("tx1", true, 43));
        publish(change("tx1", "REMOVE", "<http://xmlns.com/foaf/0.1/member>", "<http://iam.3ds.com/bob>"));
        publish(change("tx1", "ADD", "<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>", "\"Team\"@en"));
        publish(milestone("tx1", false, 43));

        // The offset reaching 43 shows tx1 was applied; the title is then awaited separately.
        await(g1Is("attribute[Group Offset].value", "43"));
        await(g1Is("attribute[Title].value", "Team"));
        assertEquals("Team", g1("attribute[Title].value"));
        assertEquals(java.util.Set.of("carol"), members());
    }

    @Test
    @Order(3)
    void aTransactionOlderThanTheAppliedOffsetIsIgnored() throws Exception {
        // tx0 has offset 40, below the applied 43, so its Stale label must not land; tx2 at 44 is
        // applied.
        publish(milestone("tx0", true, 40));
        publish(change("tx0", "ADD", "<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>", "\"Stale\"@en"));
        publish(milestone("tx0", false, 40));
        publish(milestone("tx2", true, 44));
        publish(change("tx2", "ADD", "<http://xmlns.com/foaf/0.1/member>", "<http://iam.3ds.com/alice>"));
        publish(milestone("tx2", false, 44));

        await(g1Is("attribute[Group Offset].value", "44"));
        assertEquals("Team", g1("attribute[Title].value"));
        // tx2 added alice back while carol stayed from tx1.
        assertEquals(java.util.Set.of("carol", "alice"), members());
    }

    @Test
    @Order(4)
    void aMissingMessageFromAKnownSourceMarksTheCacheForResynchronizationAnUnknownSourceDoesNot() throws Exception {
        // Sent without publish, so it carries no ssp1 sequence, only the source elsewhere.
        BytesMessage resync = session.createBytesMessage();
        resync.writeBytes("{\"type\":\"resync\",\"sourceId\":\"elsewhere\"}".getBytes(StandardCharsets.UTF_8));
        producer.send(resync);
        publish("{\"type\":\"healthcheck\"}");
        // Nothing changes to wait for, so a fixed pause gives the messages time to be handled.
        Thread.sleep(200);
        assertEquals(0, mxbean().getCacheStatus()); // a source that serves none of our tenants is dismissed
        // Skipping one number makes the next healthcheck arrive with a gap in ssp1's sequence.
        sequence++; // one message of ssp1 never arrives
        publish("{\"type\":\"healthcheck\"}");
        await(() -> mxbean().getCacheStatus() == 1);
        assertEquals("Local cache of User Groups may be invalid", mxbean().getMessage());
        // The job info lists tenant acme with the value 0.
        assertTrue(mxbean().getSyncJobInfo().contains("acme,0"));
    }

    @Test
    @Order(5)
    void recoveryForcesAFullSynchronizationOverJmx() throws Exception {
        // A forced recovery runs a full sync in this JVM, so the stub receives a second request,
        // now with stamp s2.
        UsersGroupSyncRecovery.main(new String[] {"-force"});
        assertEquals(0, mxbean().getCacheStatus());
        assertEquals("|<uuid:g1>s1|<uuid:g1>s2", served.get("sync"));
        // The forced sync replaces the members again with bob and carol, dropping alice added by
        // tx2.
        assertEquals(java.util.Set.of("bob", "carol"), members());

        // -info runs in a separate JVM on the same class path, and its printed report is checked.
        Process info = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), UsersGroupSyncRecovery.class.getName(), "-info").redirectErrorStream(true).start();
        String out = new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, info.waitFor());
        // Merging stderr into stdout puts all of the child's output into out, which also serves as
        // the failure message.
        assertTrue(out.contains("needed=false,ongoing=false,scheduler=false,scheduled=false"), out);
        // After the forced sync acme's offset is 42 again, the lastCommit the stub reports.
        assertTrue(out.contains("acme,42"), out);
        assertTrue(out.contains("ssp1,[acme]"), out);
    }

    static UsersGroupSyncMXBean mxbean() {
        try {
            // Proxy to the MXBean registered under this name on this JVM's platform MBean server.
            return javax.management.JMX.newMXBeanProxy(java.lang.management.ManagementFactory.getPlatformMBeanServer(),
                    new javax.management.ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer"), UsersGroupSyncMXBean.class);
        } catch (javax.management.MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }
}
