/*
 * Error answer bound from its fields: a text code and a message. In this package the simple name
 * Error refers to this class rather than java.lang.Error.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Error answer: code and message. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {
    protected String code;
    protected String message;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
