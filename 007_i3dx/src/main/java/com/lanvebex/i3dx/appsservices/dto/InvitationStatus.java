/*
 * Answers an invitation with an overall integer code, a message and a client id, plus one
 * InvitationStatusEmail for each invited address. The emails list starts empty and has no setter,
 * so callers fill it through getEmails. The overall code is set on its own and is not worked out
 * from the per-address entries.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Answer of an invitation: global code and message, one status per invited address. */
@XmlAccessorType(XmlAccessType.FIELD)
public class InvitationStatus {
    protected int code;
    protected String message;
    protected String clientId;
    protected List<InvitationStatusEmail> emails = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public void setCode(int value) {
        this.code = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String value) {
        this.clientId = value;
    }

    public List<InvitationStatusEmail> getEmails() {
        return emails;
    }
}
