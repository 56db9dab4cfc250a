/*
 * Wraps a history event object and forwards each getter and setter to it. Construction adds
 * defaults: a fresh hex id when none is given, a target kind derived from whether the target is in
 * the database, an empty case-insensitive operation-data map, and the comment. Relationship
 * setters also fill in the matching kind field on the wrapped event. The wrapped event itself is
 * what the userfact logging services pass to the change log after stamping it with the current
 * userfact and change ids.
 */
package com.lanvebex.i3dx.lwc;

import com.calnera.plmql.cmd.CEStamp;
import com.calnera.plmql.cmd.history.itf.IPEventItf;

import java.util.Map;
import java.util.TreeMap;

import matrix.util.UUID;

public class LWCEvent {
    /**
     * Sole state of the object; every accessor reads or writes it, and toString, hashCode and
     * equals also delegate to it.
     */
    private IPEventItf _wrappedEvent;

    @Deprecated
    public LWCEvent(
            String userfactId, 
            String eventId, 
            String operationName, 
            boolean isInDb, 
            String targetPid, 
            String comment ) {
        // The event id goes first and the userfact id second, the reverse of this constructor's
        // parameter order.
        this._wrappedEvent = new IPEventItf(eventId, userfactId, operationName, targetPid);
        int targetKind = 0;
        // isInDb true gives target kind 2, false gives 1.
        targetKind = isInDb ? 2 : 1;
        this._wrappedEvent.setTargetKind(targetKind);
        // Starts operation data as an empty map whose keys compare case-insensitively, so "Name"
        // and "name" address one entry until setOperationData hands over another map.
        this._wrappedEvent.setDataAsStream(new TreeMap(String.CASE_INSENSITIVE_ORDER));
        this._wrappedEvent.setComment(comment);
    }
    
    /**
     * Generates its own hex UUID as the event id and leaves the userfact id null. Logging the
     * event through the userfact services fills that id in later.
     */
    public LWCEvent(
            String operationName, 
            boolean isInDb, 
            String targetPid, 
            String comment ) {
        int targetKind = 0;
        // Any exception from id generation or from building the wrapped event is rethrown
        // unchecked, so the constructor declares no checked exceptions.
        try {
            this._wrappedEvent = new IPEventItf(UUID.getNewUUIDHEXString(), null, operationName, targetPid);
            targetKind = isInDb ? 2 : 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this._wrappedEvent.setTargetKind(targetKind);
        this._wrappedEvent.setDataAsStream(new TreeMap(String.CASE_INSENSITIVE_ORDER));
        this._wrappedEvent.setComment(comment);
    }
    
    /**
     * Applies the same defaults as the four-argument constructor, then records the target's extra
     * identifiers and type on the wrapped event.
     */
    public LWCEvent(
            String operationName, 
            String targetLid, 
            String targetMid, 
            String targetType,
            boolean isInDb, 
            String targetPid, 
            String comment ) {
        int targetKind = 0;
        try {
            this._wrappedEvent = new IPEventItf(UUID.getNewUUIDHEXString(), null, operationName, targetPid);
            targetKind = isInDb ? 2 : 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this._wrappedEvent.setTargetKind(targetKind);
        this._wrappedEvent.setDataAsStream(new TreeMap(String.CASE_INSENSITIVE_ORDER));
        this._wrappedEvent.setComment(comment);
        this._wrappedEvent.setTargetLid(targetLid);
        this._wrappedEvent.setTargetMid(targetMid);
        this._wrappedEvent.setTargetType(targetType);
    }

    /**
     * Returns the live wrapped event, not a copy, so changes made through it show up in this
     * object's getters.
     */
    public IPEventItf getWrappedEvent() {
        return _wrappedEvent;
    }

    public String getEventId() {
        return _wrappedEvent.getEventId();
    }

    public String getUserfactId() {
        return _wrappedEvent.getUserfactId();
    }

    public CEStamp getCompCES() {
        return _wrappedEvent.getCompCES();
    }

    public String getActionPid() {
        return _wrappedEvent.getActionPid();
    }

    public String getTargetPid() {
        return _wrappedEvent.getTargetPid();
    }

    public String getOwnerPid() {
        return _wrappedEvent.getOwnerPid();
    }

    public String getInstanceOfPid() {
        return _wrappedEvent.getInstanceOfPid();
    }

    public String getDerivedFromPid() {
        return _wrappedEvent.getDerivedFromPid();
    }

    public String getOperationName() {
        return _wrappedEvent.getOperationName();
    }

    public String getOperationDataAsJson() {
        return _wrappedEvent.getOperationDataAsJson();
    }

    public String getUser() {
        return _wrappedEvent.getUser();
    }

    public String getRole() {
        return _wrappedEvent.getRole();
    }

    public String getProject() {
        return _wrappedEvent.getProject();
    }

    public String getHistoryComment() {
        return _wrappedEvent.getHistoryComment();
    }

    public String getModifiedDate() {
        return _wrappedEvent.getModifiedDate();
    }

    public void setCompCES(CEStamp compCES) {
        _wrappedEvent.setCompCES(compCES);
    }

    /**
     * The userfact logging services call this with the change id stored on the context.
     */
    public void setActionId(String actionId) {
        _wrappedEvent.setActionId(actionId);
    }

    /**
     * Passes this map to the wrapped event in place of the case-insensitive one the constructors
     * set.
     */
    public void setOperationData(Map<String, String> operationData) {
        _wrappedEvent.setDataAsStream(operationData);
    }

    public void setTargetId(String targetId) {
        _wrappedEvent.setTargetId(targetId);
    }

    /**
     * Also sets the owner kind to a fixed 1, whatever the target kind is.
     */
    public void setOwnerId(String ownerId) {
        _wrappedEvent.setOwnerId(ownerId);
        _wrappedEvent.setOwnerKind(1);
    }
    
    /**
     * Records the owner's extra identifiers and type and, like setOwnerId, sets owner kind 1.
     */
    public void setOwner(String ownerId, String ownerLid, String ownerMid, String ownerType) {
        _wrappedEvent.setOwnerId(ownerId);
        _wrappedEvent.setOwnerLid(ownerLid);
        _wrappedEvent.setOwnerMid(ownerMid);
        _wrappedEvent.setOwnerType(ownerType);
        _wrappedEvent.setOwnerKind(1);
    }

    /**
     * Sets the instance-of kind to a fixed 1.
     */
    public void setInstanceOf(String instanceOfId) {
        _wrappedEvent.setInstanceOf(instanceOfId);
        _wrappedEvent.setinstanceOfKind(1);
    }

    public void setInstanceOf(String instanceOfId, String instanceOfLid, String instanceOfMid, String instanceOfType) {
        _wrappedEvent.setInstanceOf(instanceOfId);
        _wrappedEvent.setInstanceOfLid(instanceOfLid);
        _wrappedEvent.setInstanceOfMid(instanceOfMid);
        _wrappedEvent.setInstanceOfType(instanceOfType);
        _wrappedEvent.setinstanceOfKind(1);
    }

    /**
     * Unlike owner and instance-of, the derived-from kind copies the target kind, so it is 2 or 1
     * depending on the isInDb flag given at construction.
     */
    public void setDerivedFromId(String derivedFromId) {
        _wrappedEvent.setDerivedFromId(derivedFromId);
        _wrappedEvent.setDerivedFromKind(_wrappedEvent.getTargetKind());
    }

    /**
     * Follows the same kind rule as setDerivedFromId and also stores the extra identifiers and
     * type.
     */
    public void setDerivedFrom(String derivedFromId, String derivedFromLid, String derivedFromMid, String derivedFromType) {
        _wrappedEvent.setDerivedFromId(derivedFromId);
        _wrappedEvent.setDerivedFromLid(derivedFromLid);
        _wrappedEvent.setDerivedFromMid(derivedFromMid);
        _wrappedEvent.setDerivedFromType(derivedFromType);
        _wrappedEvent.setDerivedFromKind(_wrappedEvent.getTargetKind());
    }

    /**
     * Writes a field separate from the comment set by setComment and the constructors;
     * getHistoryComment reads this one.
     */
    public void setHistoryComment(String historyComment) {
        _wrappedEvent.setHistoryComment(historyComment);
    }

    public void setUser(String user) {
        _wrappedEvent.setUser(user);
    }

    /**
     * The userfact logging services overwrite this with the userfact id stored on the context.
     */
    public void setUserfactId(String userfactId) {
        _wrappedEvent.setUserfactId(userfactId);
    }

    public void setRole(String role) {
        _wrappedEvent.setRole(role);
    }

    public void setProject(String project) {
        _wrappedEvent.setProject(project);
    }

    public void setComment(String comment) {
        _wrappedEvent.setComment(comment);
    }

    public void setModifiedDate(String date) {
        _wrappedEvent.setModifiedDate(date);
    }

    @Override
    public String toString() {
        return _wrappedEvent.toString();
    }

    /**
     * Delegates hashing to the wrapped event, so two wrappers of the same event hash alike.
     */
    @Override
    public int hashCode() {
        return _wrappedEvent.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return _wrappedEvent.equals(other);
    }
}
