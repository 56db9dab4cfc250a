/*
 * Stand-in for the cloud message bus client's GetOrCreateSessionResponseMessage (see README:
 * stubs/): the platform controller's answer to a session request (VM address, pod URL, error).
 */
package com.lanvebex.infra.cloud.cloudmom;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;

public class GetOrCreateSessionResponseMessage extends MomMapMessage {

    private String vmip;
    private String podURL;
    private String errorMessage;

    public GetOrCreateSessionResponseMessage(MapMessage mapMessage) throws MOMException {
        super(mapMessage);
    }

    public static GetOrCreateSessionResponseMessage deserialize(MapMessage mapMessage) throws MOMException {
        GetOrCreateSessionResponseMessage m = new GetOrCreateSessionResponseMessage(mapMessage);
        try {
            m.vmip = mapMessage.getString("VMIP");
            m.podURL = mapMessage.getString("podURL");
            m.errorMessage = mapMessage.getString("errorMessage");
        } catch (JMSException e) {
            throw new MOMException("Cannot read the session answer: " + e.getMessage(), e);
        }
        return m;
    }

    public String getVMIP() {
        return vmip;
    }

    public String getPodURL() {
        return podURL;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
