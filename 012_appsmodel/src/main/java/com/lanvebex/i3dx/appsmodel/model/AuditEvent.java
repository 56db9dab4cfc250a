/*
 * Models one audit event as a business object of type AUDITEVENT with seven string attributes, set
 * and read through typed accessors. An event can be built empty, from an event id, by copying
 * another business object, or from an MQL result whose present fields are copied over the empty
 * defaults. Success and date-time are stored as text and parsed on read.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * Represents a row object in the AUDITEVENT table
 */
public class AuditEvent extends BusinessObject {

    public static final String BO_TYPE = "AUDITEVENT";
    public static final String ATTR_ID = "EVENT_ID";
    public static final String ATTR_USER_ID = "USER_ID";
    public static final String ATTR_EVENT_TYPE = "EVENT_TYPE";
    public static final String ATTR_PLATFORM = "PLATFORM";
    public static final String ATTR_PAYLOAD = "PAYLOAD";
    public static final String ATTR_EVENT_SUCCESS = "EVENT_SUCCESS";
    public static final String ATTR_DATE_TIME = "DATE_TIME";

    /**
     * Uses an empty name and declares every attribute so that each exists before any value is set.
     */
    public AuditEvent() {
        super(BO_TYPE, "","-");
        setAttribute(ATTR_ID);
        setAttribute(ATTR_USER_ID);
        setAttribute(ATTR_EVENT_TYPE);
        setAttribute(ATTR_PLATFORM);
        setAttribute(ATTR_PAYLOAD);
        setAttribute(ATTR_EVENT_SUCCESS);
        setAttribute(ATTR_DATE_TIME);
    }

    /**
     * Copies the given object without declaring any attributes of its own.
     */
    public AuditEvent(IBusinessObject object) {
        super(object);
    }

    /**
     * The event id serves both as the object name and as the EVENT_ID attribute.
     */
    public AuditEvent(String eventId) {
        super(BO_TYPE, eventId,"-");
        setEventId(eventId);
        setAttribute(ATTR_USER_ID);
        setAttribute(ATTR_EVENT_TYPE);
        setAttribute(ATTR_PLATFORM);
        setAttribute(ATTR_PAYLOAD);
        setAttribute(ATTR_EVENT_SUCCESS);
        setAttribute(ATTR_DATE_TIME);
    }

    /**
     * Starts from the no-arg constructor, so attributes absent from the MQL result stay declared
     * but unset.
     */
    public AuditEvent(MQLObjectV2 mql) {
        this();
        
        if(mql.hasAttribute("rowuuid")){
            setId(mql.attributeAsString("rowuuid"));
        }

        if (mql.hasAttribute(ATTR_ID)) {
            setAttribute(ATTR_ID,mql.attributeAsString(ATTR_ID));
        }
        if (mql.hasAttribute(ATTR_USER_ID)) {
            setAttribute(ATTR_USER_ID,mql.attributeAsString(ATTR_USER_ID));
        }
        if (mql.hasAttribute(ATTR_EVENT_TYPE)) {
            setAttribute(ATTR_EVENT_TYPE,mql.attributeAsString(ATTR_EVENT_TYPE));
        }
        if (mql.hasAttribute(ATTR_PLATFORM)) {
            setAttribute(ATTR_PLATFORM,mql.attributeAsString(ATTR_PLATFORM));
        }
        if (mql.hasAttribute(ATTR_PAYLOAD)) {
            // The regex matches one literal backslash, so every backslash is removed; e.g.
            // {\"a\":1} becomes {"a":1}.
            setAttribute(ATTR_PAYLOAD,mql.attributeAsString(ATTR_PAYLOAD).replaceAll("\\\\",""));
        }
        if (mql.hasAttribute(ATTR_EVENT_SUCCESS)) {
            setAttribute(ATTR_EVENT_SUCCESS,mql.attributeAsString(ATTR_EVENT_SUCCESS));
        }
        if (mql.hasAttribute(ATTR_DATE_TIME)) {
            setAttribute(ATTR_DATE_TIME,mql.attributeAsString(ATTR_DATE_TIME));
        }
    }

    public void setEventId(String eventId) {
        this.setAttribute(ATTR_ID, eventId);
    }

    public String getEventId() {
        return this.getAttribute(ATTR_ID);
    }

    public void setUserId(String userId) {
        this.setAttribute(ATTR_USER_ID, userId);
    }

    public String getUserId() {
        return this.getAttribute(ATTR_USER_ID);
    }

    public void setEventType(String eventType) {
        this.setAttribute(ATTR_EVENT_TYPE, eventType);
    }

    public String getEventType() {
        return this.getAttribute(ATTR_EVENT_TYPE);
    }

    public void setPlatform(String platform) {
        this.setAttribute(ATTR_PLATFORM, platform);
    }

    public String getPlatform() {
        return this.getAttribute(ATTR_PLATFORM);
    }

    public void setPayload(String platform) {
        this.setAttribute(ATTR_PAYLOAD, platform);
    }

    public String getPayload() {
        return this.getAttribute(ATTR_PAYLOAD);
    }

    public void setEventSuccess(boolean success) {
        // Stores "true" or "false", which getEventSuccess reads back.
        this.setAttribute(ATTR_EVENT_SUCCESS, Boolean.toString(success));
    }

    public void setEventSuccess(String success) {
        this.setAttribute(ATTR_EVENT_SUCCESS, success);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" ignoring case; null, empty or any other
     * text gives false.
     */
    public boolean getEventSuccess() {
        return Boolean.parseBoolean(this.getAttribute(ATTR_EVENT_SUCCESS));
    } 

    public String getEventSuccessAsString() {
        return this.getAttribute(ATTR_EVENT_SUCCESS);
    }

    public void setDateTime(String date) {
        this.setAttribute(ATTR_DATE_TIME, date);
    }

    /**
     * Converts the stored text with AuditEventUtil.serialize; text it cannot parse surfaces as a
     * ParseException.
     */
    public Date getDateTime() throws ParseException {
        return AuditEventUtil.serialize(this.getAttribute(ATTR_DATE_TIME));
    }

    public String getDateTimeAsString() {
        return this.getAttribute(ATTR_DATE_TIME);
    }

}
