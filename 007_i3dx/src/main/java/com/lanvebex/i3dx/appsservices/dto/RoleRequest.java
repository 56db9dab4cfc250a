/*
 * JAXB-bound bean, mapped through its fields, for one role request: its ids, created and modified
 * stamps kept as strings, status and message text, two flags, the requesting user, the handling
 * manager and the requested role as a Process. It has only plain getters and setters, with no
 * checks or conversions.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Request of a role by a user, handled by a manager. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleRequest {
    protected String id;
    protected String uid;
    /**
     * Dates stay raw strings, and nothing here parses them or checks their format.
     */
    protected String created;
    protected String modified;
    protected String status;
    protected String message;
    protected boolean selfexp;
    protected boolean disabled;
    /**
     * user and manager share the User type, and either stays null when the bound source has no
     * such element.
     */
    protected User user;
    protected User manager;
    /**
     * Typed as Process, the same class that ProcessPrereq lists as prerequisites.
     */
    protected Process role;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String value) {
        this.created = value;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String value) {
        this.modified = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public boolean isSelfexp() {
        return selfexp;
    }

    public void setSelfexp(boolean value) {
        this.selfexp = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean value) {
        this.disabled = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User value) {
        this.user = value;
    }

    public User getManager() {
        return manager;
    }

    public void setManager(User value) {
        this.manager = value;
    }

    public Process getRole() {
        return role;
    }

    public void setRole(Process value) {
        this.role = value;
    }
}
