/*
 * Stand-in for the cloud message bus client's GetOrCreateSessionActionMessage (see README:
 * stubs/): the request to the platform controller to get or create a remote session (VM).
 */
package com.lanvebex.infra.cloud.cloudmom;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

public class GetOrCreateSessionActionMessage extends MomMapMessage {

    public GetOrCreateSessionActionMessage(Session session) throws MOMException {
        super(session);
    }

    public static GetOrCreateSessionActionMessage serialize(Session session, String userID, String sessionID,
            String serviceName, String clusterID, String tenantID, String state, String country) throws MOMException {
        GetOrCreateSessionActionMessage m = new GetOrCreateSessionActionMessage(session);
        try {
            m.getMapMessage().setString("userID", userID);
            m.getMapMessage().setString("sessionID", sessionID);
            m.getMapMessage().setString("serviceName", serviceName);
            m.getMapMessage().setString("clusterID", clusterID);
            m.getMapMessage().setString("tenantID", tenantID);
            m.getMapMessage().setString("state", state);
            m.getMapMessage().setString("country", country);
        } catch (JMSException e) {
            throw new MOMException("Cannot write the session request: " + e.getMessage(), e);
        }
        return m;
    }
}
