/*
 * Stand-in for the kernel's change-log event com.calnera.plmql.cmd.history.IPEvent: one operation
 * (Create, Update, Delete) on a target component, with its owner, derived-from and action ids and
 * named in-data (see README: stubs/).
 */
package com.calnera.plmql.cmd.history;

import com.calnera.plmql.cmd.PLMID;

import java.util.LinkedHashMap;
import java.util.Map;

public class IPEvent {

    /** In-data key under which the instance-of id of a component is carried. */
    public static final String COMP_INSTANCE_OF = "CompInstanceOf";

    private final String eventId;
    private final PLMID targetId;
    private final String operationName;
    private PLMID ownerId;
    private PLMID derivedFromId;
    private PLMID actionId;
    private final Map<String, String> inData = new LinkedHashMap<>();

    public IPEvent(String eventId, PLMID targetId, String operationName) {
        this.eventId = eventId;
        this.targetId = targetId;
        this.operationName = operationName;
    }

    public String getEventId() {
        return eventId;
    }

    public PLMID getTargetId() {
        return targetId;
    }

    public String getOperationName() {
        return operationName;
    }

    public PLMID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(PLMID ownerId) {
        this.ownerId = ownerId;
    }

    public PLMID getDerivedFromId() {
        return derivedFromId;
    }

    public void setDerivedFromId(PLMID derivedFromId) {
        this.derivedFromId = derivedFromId;
    }

    public PLMID getActionId() {
        return actionId;
    }

    public void setActionId(PLMID actionId) {
        this.actionId = actionId;
    }

    public void addInDataAsStream(String key, String value) {
        inData.put(key, value);
    }

    public Map<String, String> getInData() {
        return inData;
    }

    /** The instance-of id carried in the in-data, or null. */
    public PLMID getInstanceOfId() {
        String v = inData.get(COMP_INSTANCE_OF);
        return v == null || v.isEmpty() ? null : new PLMID(v);
    }
}
