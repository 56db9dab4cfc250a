/*
 * Stand-in for the RDF change feed's message decoder (see README: stubs/). A feed message is a JMS
 * BytesMessage whose body is a UTF-8 JSON object:
 *   {"type":"milestone","sourceId":..,"sequence":n,"tenant":..,"transactionUID":..,"start":true|false,"offset":n}
 *   {"type":"change","sourceId":..,"sequence":n,"transactionUID":..,"event":"ADD"|"REMOVE","subject":..,
 *    "classes":[..],"properties":[{"predicate":..,"object":..}]}
 *   {"type":"healthcheck"|"datamodel"|"graphmetadata"|"chunk","sourceId":..}
 *   {"type":"resync","sourceId":..}  (the emitter asks its consumers to resynchronize)
 * It decodes the message and calls the handler. A body that is not such JSON ends in a Malformed
 * InvalidMessageException, a gap in a source's sequence in MissingMessage, a resync in ForceResync.
 */
package com.lanvebex.rdf.modifications.receiver;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.lanvebex.rdf.modifications.messages.JMSChangePayload;
import com.lanvebex.rdf.modifications.messages.JMSChunkPayload;
import com.lanvebex.rdf.modifications.messages.JMSDataModelPayload;
import com.lanvebex.rdf.modifications.messages.JMSGraphMetaDataPayload;
import com.lanvebex.rdf.modifications.messages.JMSHealthCheckPayload;
import com.lanvebex.rdf.modifications.messages.JMSMilestonePayload;
import com.lanvebex.rdf.modifications.messages.JMSPredicateObject;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

public class JMSPayloadMessageReceiver {

    private final JMSPayloadHandler handler;
    private final Map<String, Long> lastSequence = new HashMap<>();

    public JMSPayloadMessageReceiver(JMSPayloadHandler handler) {
        this.handler = handler;
    }

    public void onMessage(Message message) throws Exception {
        JsonObject o;
        try {
            BytesMessage bytes = (BytesMessage) message;
            byte[] body = new byte[(int) bytes.getBodyLength()];
            bytes.readBytes(body);
            o = Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
        } catch (RuntimeException e) {
            throw new InvalidMessageException(InvalidMessageException.Cause.Malformed, null, "not a feed message: " + e.getMessage());
        }
        String source = o.getString("sourceId", null);
        String type = o.getString("type", "");
        if (type.equals("resync")) {
            throw new InvalidMessageException(InvalidMessageException.Cause.ForceResync, source, "resynchronization asked by " + source);
        }
        if (source != null && o.containsKey("sequence")) {
            long seq = o.getJsonNumber("sequence").longValue();
            Long last;
            synchronized (lastSequence) {
                last = lastSequence.put(source, seq);
            }
            if (last != null && seq != last + 1) {
                throw new InvalidMessageException(InvalidMessageException.Cause.MissingMessage, source,
                        "message " + seq + " of " + source + " follows " + last);
            }
        }
        Object payload;
        try {
            payload = decode(type, source, o);
        } catch (NullPointerException | ClassCastException | IllegalArgumentException e) {
            throw new InvalidMessageException(InvalidMessageException.Cause.Malformed, source, "incomplete " + type + " message: " + e);
        }
        if (payload instanceof JMSMilestonePayload p) {
            handler.onMilestone(p);
        } else if (payload instanceof JMSChangePayload p) {
            handler.onChange(p);
        } else if (payload instanceof JMSHealthCheckPayload p) {
            handler.onHealthCheck(p);
        } else if (payload instanceof JMSDataModelPayload p) {
            handler.onDataModel(p);
        } else if (payload instanceof JMSGraphMetaDataPayload p) {
            handler.onGraphMetaData(p);
        } else {
            handler.onChunk((JMSChunkPayload) payload);
        }
    }

    private static Object decode(String type, String source, JsonObject o) throws InvalidMessageException {
        switch (type) {
            case "milestone": {
                JMSMilestonePayload p = new JMSMilestonePayload();
                p.sourceId = source;
                p.tenant = o.getString("tenant");
                p.transactionUID = o.getString("transactionUID");
                p.startMessage = o.getBoolean("start");
                p.offset = o.getJsonNumber("offset").longValue();
                return p;
            }
            case "change": {
                JMSChangePayload p = new JMSChangePayload();
                p.sourceId = source;
                p.transactionUID = o.getString("transactionUID");
                p.event = JMSChangePayload.Event.valueOf(o.getString("event"));
                p.subjectURI = o.getString("subject");
                p.graphURI = o.getString("graph", null);
                for (JsonValue c : o.getJsonArray("classes")) {
                    p.subjectClassHierarchy.add(((JsonString) c).getString());
                }
                for (JsonValue v : o.getJsonArray("properties")) {
                    JsonObject po = v.asJsonObject();
                    p.properties.add(new JMSPredicateObject(po.getString("predicate"), po.getString("object")));
                }
                return p;
            }
            case "healthcheck": {
                JMSHealthCheckPayload p = new JMSHealthCheckPayload();
                p.sourceId = source;
                return p;
            }
            case "datamodel": {
                JMSDataModelPayload p = new JMSDataModelPayload();
                p.sourceId = source;
                return p;
            }
            case "graphmetadata": {
                JMSGraphMetaDataPayload p = new JMSGraphMetaDataPayload();
                p.sourceId = source;
                return p;
            }
            case "chunk": {
                JMSChunkPayload p = new JMSChunkPayload();
                p.sourceId = source;
                return p;
            }
            default:
                throw new InvalidMessageException(InvalidMessageException.Cause.Malformed, source, "unknown message type '" + type + "'");
        }
    }
}
