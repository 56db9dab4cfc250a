/*
 * Stand-in for the cloud message bus (MOM) message that asks to delete a remote session
 * (see README: stubs/).
 */
package com.lanvebex.infra.cloud.cloudmom;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeleteSessionActionMessage implements CloudMOM.MapMessageContent {

    private final Map<String, Object> content = new LinkedHashMap<>();

    public DeleteSessionActionMessage(CloudMOM.MOMSession session, String userID, String sessionID, String clusterID,
            String serviceName) throws MOMException {
        if (session == null) {
            throw new MOMException("No session");
        }
        content.put("action", "deleteSession");
        content.put("userID", userID);
        content.put("sessionID", sessionID);
        content.put("clusterID", clusterID);
        content.put("serviceName", serviceName);
    }

    @Override
    public Map<String, Object> getContent() {
        return content;
    }
}
