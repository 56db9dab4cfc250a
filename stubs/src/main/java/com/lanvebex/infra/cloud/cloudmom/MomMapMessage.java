/*
 * Stand-in for the cloud message bus client's com.lanvebex.infra.cloud.cloudmom.MomMapMessage
 * (see README: stubs/): a JMS map message built on a session, or wrapped when received.
 */
package com.lanvebex.infra.cloud.cloudmom;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Session;

import java.util.UUID;

public class MomMapMessage {

    private final MapMessage mapMessage;

    /** A new map message of this class's type with a fresh correlation id. */
    public MomMapMessage(Session session) throws MOMException {
        try {
            mapMessage = session.createMapMessage();
            mapMessage.setJMSType(getClass().getName());
            mapMessage.setJMSCorrelationID(UUID.randomUUID().toString());
        } catch (JMSException e) {
            throw new MOMException("Cannot create map message: " + e.getMessage(), e);
        }
    }

    public MomMapMessage(MapMessage mapMessage) throws MOMException {
        this.mapMessage = mapMessage;
    }

    public MapMessage getMapMessage() {
        return mapMessage;
    }
}
