/*
 * Answers a grant or ungrant with an overall integer code and message and one status entry per
 * environment. The status list starts empty and has no setter, so callers append to the list that
 * getStatus returns.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Answer of a grant or ungrant: global code and message, per-environment user statuses. */
@XmlAccessorType(XmlAccessType.FIELD)
public class GrantLicense {
    protected int code;
    protected String message;
    protected List<GrantLicenseEnv> status = new ArrayList<>();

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

    public List<GrantLicenseEnv> getStatus() {
        return status;
    }
}
