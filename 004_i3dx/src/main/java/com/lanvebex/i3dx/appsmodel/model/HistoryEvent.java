/*
 * Holds one entry of a member's history: what kind of change it was, when it happened and a
 * readable message. The date arrives as text and is parsed on assignment, so the stored value is
 * either a Date or null. The type can be set directly or from text matched case-insensitively
 * against the enum names.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.MatrixObject;

import java.util.Date;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryEvent {

    public enum Type {
        MODIFY_EMAIL, MODIFY_NAME, INVITED_ON_NEW_TENANT
    }

    public enum Event {
        modifyattribute, changename, connect
    }

    private static final Logger logger = LoggerFactory.getLogger(MatrixObject.class);
    private Date date;
    private String message;
    private Type type;

    public Date getDate() {
        return this.date;
    }

    /**
     * The matrix response of the HistoryEvent date needs to be processed into an actual
     * date.
     * 
     * @param date
     *            object as String.
     */
    public void setDate(String date) {
        // Parsing goes through DateFormatUtil.parseGeneric. On MatrixException the error is logged
        // and the date is set to null instead of the exception being rethrown, so getDate can
        // return null and callers must check for it.
        try {
            this.date = DateFormatUtil.parseGeneric(date);
        } catch (MatrixException e) {
            logger.error("Unable to parse matrix object date '{}': {}", date, e);
            this.date = null;
        }
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setType(String type) {
        // Null or empty text is ignored. Only the MODIFY_EMAIL and INVITED_ON_NEW_TENANT names are
        // recognised, case-insensitively. Any other text logs a warning and leaves the current
        // type as it was, which is null unless it was set earlier.
        if (type != null && !type.isEmpty()) {
            if (type.equalsIgnoreCase(Type.MODIFY_EMAIL.toString())) {
                setType(Type.MODIFY_EMAIL);
            } else if (type.equalsIgnoreCase(Type.INVITED_ON_NEW_TENANT.toString())) {
                setType(Type.INVITED_ON_NEW_TENANT);
            } else {
                LoggerFactory.getLogger(Type.class).warn("Tried to set type of history event " + this.toString() + " to '" + type
                        + "' which is not a valid value");
            }
        }
    }

    public HistoryEvent() {
        this.setDate(null);
        this.setMessage("");
    }

    public HistoryEvent(String date, String message) {
        this.setDate(date);
        this.setMessage(message);
    }

    public HistoryEvent(Type type, String date, String message) {
        this.setType(type);
        this.setDate(date);
        this.setMessage(message);
    }

    @Override
    public String toString() {
        return "HistoryEvent{type=" + this.getType() + ", time=" + this.getDate() + ", message=" + this.getMessage() + "}";
    }
}
