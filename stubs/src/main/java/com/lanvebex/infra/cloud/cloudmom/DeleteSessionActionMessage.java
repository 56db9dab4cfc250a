/*
 * Stand-in for the cloud message bus client's DeleteSessionActionMessage (see README: stubs/):
 * the request to the platform controller to delete a remote session (VM).
 */
package com.lanvebex.infra.cloud.cloudmom;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

public class DeleteSessionActionMessage extends MomMapMessage {

    public DeleteSessionActionMessage(Session session, String userID, String sessionID, String clusterID,
            String serviceName) throws MOMException {
        super(session);
        try {
            getMapMessage().setString("userID", userID);
            getMapMessage().setString("sessionID", sessionID);
            getMapMessage().setString("clusterID", clusterID);
            getMapMessage().setString("serviceName", serviceName);
        } catch (JMSException e) {
            throw new MOMException("Cannot write the session delete request: " + e.getMessage(), e);
        }
    }
}
