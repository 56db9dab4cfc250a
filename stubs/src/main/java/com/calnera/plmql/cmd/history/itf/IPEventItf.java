/*
 * Stand-in for the kernel's change-log event interface object com.calnera.plmql.cmd.history.itf.IPEventItf:
 * one operation on a target (pid, lid, mid, type, kind), with its owner, instance-of and derived-from
 * components, its user fact and action, operation data and history fields (see README: stubs/).
 */
package com.calnera.plmql.cmd.history.itf;

import com.calnera.plmql.cmd.CEStamp;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class IPEventItf {

    private final String eventId;
    private final String operationName;
    private String userfactId;
    private final Map<String, Object> f = new LinkedHashMap<>();
    private Map<String, String> data = new LinkedHashMap<>();

    public IPEventItf(String eventId, String userfactId, String operationName, String targetPid) {
        this.eventId = eventId;
        this.userfactId = userfactId;
        this.operationName = operationName;
        f.put("targetPid", targetPid);
    }

    private String s(String k) { return (String) f.get(k); }

    public String getEventId() { return eventId; }
    public String getOperationName() { return operationName; }
    public String getUserfactId() { return userfactId; }
    public void setUserfactId(String id) { userfactId = id; }
    public CEStamp getCompCES() { return (CEStamp) f.get("compCES"); }
    public void setCompCES(CEStamp c) { f.put("compCES", c); }
    public String getActionPid() { return s("actionPid"); }
    public void setActionId(String id) { f.put("actionPid", id); }
    public String getTargetPid() { return s("targetPid"); }
    public void setTargetId(String id) { f.put("targetPid", id); }
    public int getTargetKind() { return (Integer) f.getOrDefault("targetKind", 0); }
    public void setTargetKind(int k) { f.put("targetKind", k); }
    public void setTargetLid(String v) { f.put("targetLid", v); }
    public void setTargetMid(String v) { f.put("targetMid", v); }
    public void setTargetType(String v) { f.put("targetType", v); }
    public String getOwnerPid() { return s("ownerPid"); }
    public void setOwnerId(String id) { f.put("ownerPid", id); }
    public void setOwnerLid(String v) { f.put("ownerLid", v); }
    public void setOwnerMid(String v) { f.put("ownerMid", v); }
    public void setOwnerType(String v) { f.put("ownerType", v); }
    public void setOwnerKind(int k) { f.put("ownerKind", k); }
    public String getInstanceOfPid() { return s("instanceOfPid"); }
    public void setInstanceOf(String id) { f.put("instanceOfPid", id); }
    public void setInstanceOfLid(String v) { f.put("instanceOfLid", v); }
    public void setInstanceOfMid(String v) { f.put("instanceOfMid", v); }
    public void setInstanceOfType(String v) { f.put("instanceOfType", v); }
    public void setinstanceOfKind(int k) { f.put("instanceOfKind", k); }
    public String getDerivedFromPid() { return s("derivedFromPid"); }
    public void setDerivedFromId(String id) { f.put("derivedFromPid", id); }
    public void setDerivedFromLid(String v) { f.put("derivedFromLid", v); }
    public void setDerivedFromMid(String v) { f.put("derivedFromMid", v); }
    public void setDerivedFromType(String v) { f.put("derivedFromType", v); }
    public void setDerivedFromKind(int k) { f.put("derivedFromKind", k); }
    public void setDataAsStream(Map<String, String> d) { data = d; }
    public Map<String, String> getData() { return data; }

    /** The operation data as one JSON object. */
    public String getOperationDataAsJson() {
        JsonObjectBuilder b = Json.createObjectBuilder();
        data.forEach((k, v) -> b.add(k, v == null ? "" : v));
        return b.build().toString();
    }

    public String getUser() { return s("user"); }
    public void setUser(String v) { f.put("user", v); }
    public String getRole() { return s("role"); }
    public void setRole(String v) { f.put("role", v); }
    public String getProject() { return s("project"); }
    public void setProject(String v) { f.put("project", v); }
    public String getHistoryComment() { return s("historyComment"); }
    public void setHistoryComment(String v) { f.put("historyComment", v); }
    public void setComment(String v) { f.put("comment", v); }
    public String getComment() { return s("comment"); }
    public String getModifiedDate() { return s("modifiedDate"); }
    public void setModifiedDate(String v) { f.put("modifiedDate", v); }

    @Override
    public String toString() {
        return operationName + " " + getTargetPid() + " (event " + eventId + ", userfact " + userfactId + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPEventItf e && eventId.equals(e.eventId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId);
    }
}
