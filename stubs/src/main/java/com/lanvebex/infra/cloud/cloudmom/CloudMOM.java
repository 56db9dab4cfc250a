/*
 * Stand-in for the cloud message bus (MOM) client: a producer on a named queue or topic. Sent map
 * messages are kept in this JVM, by destination, for whoever reads them (see README: stubs/).
 */
package com.lanvebex.infra.cloud.cloudmom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudMOM {

    public enum DestinationType {
        queue, topic
    }

    /** The platform queues; the full name is the one on the bus. */
    public enum PcQueues {
        requests;

        public String getFullName() {
            return "pc." + name();
        }
    }

    /** An open session of this client. */
    public static final class MOMSession {
        private final String destination;

        MOMSession(String destination) {
            this.destination = destination;
        }

        public String getDestination() {
            return destination;
        }
    }

    private static final Map<String, List<Map<String, Object>>> SENT = new ConcurrentHashMap<>();

    private final String destination;
    private MOMSession session;

    public CloudMOM(String url, String factory, DestinationType type, String destination, String user,
            String credentials) throws MOMException {
        if (url == null || url.isEmpty()) {
            throw new MOMException("No message bus URL");
        }
        this.destination = type + "/" + destination;
    }

    public void createProducer() throws MOMException {
        session = new MOMSession(destination);
    }

    public MOMSession getSession() {
        return session;
    }

    public void sendMapMessage(MapMessageContent message) throws MOMException {
        if (session == null) {
            throw new MOMException("No producer on " + destination);
        }
        SENT.computeIfAbsent(destination, d -> new ArrayList<>()).add(message.getContent());
    }

    public void closeAll() {
        session = null;
    }

    /** The messages sent so far to a destination ("queue/pc.requests"). */
    public static List<Map<String, Object>> sent(String destination) {
        return SENT.getOrDefault(destination, List.of());
    }

    /** A message whose content is a map. */
    public interface MapMessageContent {
        Map<String, Object> getContent();
    }
}
