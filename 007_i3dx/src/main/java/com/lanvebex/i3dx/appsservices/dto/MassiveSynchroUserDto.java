/*
 * Holds one user's line in a massive synchro: the user id, an integer status, a text code and a
 * comment, bound from the fields. status and code are separate values with different types, and
 * neither is worked out from the other.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** One user line of a massive synchro. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MassiveSynchroUserDto {
    protected String id;
    protected int status;
    protected String code;
    protected String comment;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }
}
