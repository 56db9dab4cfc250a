/*
 * Records the result of inviting one address: the address, a success flag, an integer code and a
 * message. success and code are set separately, so nothing here keeps them in step, and until they
 * are set they read false and 0.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Invitation status of one address. */
@XmlAccessorType(XmlAccessType.FIELD)
public class InvitationStatusEmail {
    protected String email;
    protected boolean success;
    protected int code;
    protected String message;

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean value) {
        this.success = value;
    }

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
}
