/*
 * Checks how UserGroupClientMessageListener turns JSON change messages into calls on an
 * IUserGroupClientSynchro. RECORDER writes each call as a line into `calls`, which is cleared
 * before each test, and tests compare the list. Changes are grouped by transaction between a start
 * and an end milestone; the milestone's tenant dstenant:T1 reaches the callbacks as T1. One test
 * publishes through an in-VM Artemis topic, the others call onMessage directly.
 */
package com.lanvebex.i3dx.pno.usersgroup.clientsynchro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.Topic;

/** Users-group change messages published on an in-VM Artemis broker reach the client callback. */
class UserGroupClientMessageListenerTest {

    /**
     * Classes entry that marks a subject as a group; as the object of RDF_TYPE it creates or
     * deletes the group.
     */
    static final String GROUP_CLASS = "<http://xmlns.com/foaf/0.1/Group>";
    static final String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
    /**
     * Predicate whose ADD or REMOVE becomes onAddMember or onRemoveMember.
     */
    static final String MEMBER = "<http://xmlns.com/foaf/0.1/member>";
    /**
     * Predicate that becomes the group attribute label.
     */
    static final String LABEL = "<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>";

    static EmbeddedActiveMQ broker;
    static Connection connection;
    static Session session;
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static UserGroupClientMessageListener listener;

    /** Records each callback as one line. */
    static final IUserGroupClientSynchro RECORDER = new IUserGroupClientSynchro() {
        public void onCreateGroup(String t, String g) { calls.add("create " + t + " " + g); }
        public void onDeleteGroup(String t, String g) { calls.add("delete " + t + " " + g); }
        public void onSetGroupAttribute(String t, String g, String n, String v) { calls.add("set " + t + " " + g + " " + n + "=" + v); }
        public void onUnsetGroupAttribute(String t, String g, String n, String v) { calls.add("unset " + t + " " + g + " " + n + "=" + v); }
        public void onAddMember(String t, String g, String u) { calls.add("add " + t + " " + g + " " + u); }
        public void onRemoveMember(String t, String g, String u) { calls.add("remove " + t + " " + g + " " + u); }
    };

    @BeforeAll
    static void start() throws Exception {
        broker = new EmbeddedActiveMQ();
        broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("in-vm", "vm://0"));
        broker.start();
        connection = new ActiveMQConnectionFactory("vm://0").createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // One listener serves every test.
        listener = UserGroupClientMessageListener.getMessageListener(RECORDER);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        broker.stop();
    }

    @BeforeEach
    void clear() {
        calls.clear();
    }

    static String milestone(String tx, boolean start) {
        // The offset is always 1 here.
        return "{\"type\":\"milestone\",\"tenant\":\"dstenant:T1\",\"transactionUID\":\"" + tx + "\",\"start\":" + start + ",\"offset\":1}";
    }

    static String change(String tx, String event, String subject, String classes, String predicate, String object) {
        // classes is pasted as raw array content, so an empty string gives [] and a quoted IRI
        // gives one entry.
        return "{\"type\":\"change\",\"transactionUID\":\"" + tx + "\",\"event\":\"" + event + "\",\"subject\":\"" + subject
                + "\",\"classes\":[" + classes + "],\"properties\":[{\"predicate\":\"" + predicate + "\",\"object\":\""
                + object.replace("\"", "\\\"") + "\"}]}";
    }

    static BytesMessage message(String json) throws Exception {
        BytesMessage m = session.createBytesMessage();
        m.writeBytes(json.getBytes(StandardCharsets.UTF_8));
        return m;
    }

    /** Hands the messages straight to the listener, as the broker would. */
    static void deliver(String... bodies) throws Exception {
        for (String b : bodies) {
            BytesMessage m = message(b);
            // reset switches the new BytesMessage from write-only to read-only mode; without it,
            // reading the body throws MessageNotReadableException.
            m.reset();
            listener.onMessage(m);
        }
    }

    @Test
    void aTransactionPublishedOnTheTopicReachesTheCallback() throws Exception {
        // The subscription is made before sending because a non-durable topic consumer only
        // receives messages published after it exists.
        Topic topic = session.createTopic(UserGroupClientMessageListener.MESSAGING_TOPIC);
        Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        listening.createConsumer(topic).setMessageListener(listener);
        // Delivery to the listener starts only once the connection is started.
        connection.start();
        MessageProducer producer = session.createProducer(topic);
        for (String body : List.of(milestone("tx1", true),
                change("tx1", "ADD", "<uuid:g1>", "", RDF_TYPE, GROUP_CLASS),
                change("tx1", "ADD", "<uuid:g1>", "\"" + GROUP_CLASS + "\"", LABEL, "\"Designers\"@en"),
                change("tx1", "ADD", "<uuid:g1>", "\"" + GROUP_CLASS + "\"", MEMBER, "<http://iam.3ds.com/alice>"),
                milestone("tx1", false))) {
            producer.send(message(body));
        }
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the three expected calls, since delivery is asynchronous.
        while (calls.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Closing the listening session stops further topic deliveries reaching the shared
        // listener in later tests.
        listening.close();
        // An rdf:type ADD gives create, the label "Designers"@en becomes label=Designers without
        // quotes or language tag, and a member IRI ending in /alice gives alice.
        assertEquals(List.of("create T1 <uuid:g1>", "set T1 <uuid:g1> label=Designers", "add T1 <uuid:g1> alice"), calls);
    }

    @Test
    void removalsBecomeDeleteAndRemoveMember() throws Exception {
        String g = "\"" + GROUP_CLASS + "\"";
        deliver(milestone("tx2", true),
                change("tx2", "REMOVE", "<uuid:g2>", g, MEMBER, "<uuid:bob>"),
                change("tx2", "REMOVE", "<uuid:g2>", g, RDF_TYPE, GROUP_CLASS),
                milestone("tx2", false));
        // Callbacks follow the order of the changes, so the member removal comes before the
        // delete, and <uuid:bob> is passed as bob.
        assertEquals(List.of("remove T1 <uuid:g2> bob", "delete T1 <uuid:g2>"), calls);
    }

    @Test
    void changesOutsideGroupsOrWithoutAnEndMilestoneAreNotDelivered() throws Exception {
        // tx3's subject is a Person rather than a group, so nothing is called; tx4 never gets an
        // end milestone, so its change is held back.
        deliver(milestone("tx3", true),
                change("tx3", "ADD", "<uuid:p1>", "\"<http://xmlns.com/foaf/0.1/Person>\"", LABEL, "x"),
                milestone("tx3", false),
                milestone("tx4", true),
                change("tx4", "ADD", "<uuid:g4>", "", RDF_TYPE, GROUP_CLASS));
        assertEquals(List.of(), calls);
    }
}
