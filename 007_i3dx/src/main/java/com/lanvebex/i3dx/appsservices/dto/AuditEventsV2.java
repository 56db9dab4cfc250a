/*
 * Holds one page of audit events together with a total count, shaped for JAXB binding. Events are
 * appended one at a time or a whole list at once through the addEvent overloads, into the list
 * created with the object, and setEvents replaces that list. Each event keeps its message as a
 * template plus an ordered list of content parts, each a text with a tooltip, along with the
 * acting administrator's identity, whose name and email may be absent.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

/** Audit events of a platform as the audit page shows them: a page of events and the total count. */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditEventsV2 {

    /**
     * Set on its own and not updated by addEvent, so it can differ from the size of events.
     */
    protected int count;
    /**
     * Starts empty so the addEvent methods can append straight away; if setEvents is given null, a
     * later addEvent throws a NullPointerException.
     */
    protected List<AuditEventV2> events = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public List<AuditEventV2> getEvents() {
        return events;
    }

    /**
     * Stores the caller's list itself without copying it, so later addEvent calls append to that
     * same list.
     */
    public void setEvents(List<AuditEventV2> value) {
        this.events = value;
    }

    public void addEvent(AuditEventV2 event) {
        events.add(event);
    }

    /**
     * Appends each element in the order given; an empty list leaves events unchanged.
     */
    public void addEvent(List<AuditEventV2> list) {
        events.addAll(list);
    }

    /** One audit event: type, category, message, date and time, and the administrator who acted. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AuditEventV2 {
        protected String id;
        protected String eventType;
        protected String category;
        protected String messageTemplate;
        /**
         * Ordered parts used with messageTemplate; starts empty so addMessageContent can append to
         * it.
         */
        protected List<MessageContentObject> messageContent = new ArrayList<>();
        /**
         * Date and time are separate texts, kept in whatever form the producer sets.
         */
        protected String date;
        protected String time;
        protected String administrator;
        protected String adminFirstName;
        protected String adminLastName;
        protected String adminEmail;

        public String getId() { return id; }
        public void setId(String value) { this.id = value; }
        public String getEventType() { return eventType; }
        public void setEventType(String value) { this.eventType = value; }
        public String getCategory() { return category; }
        public void setCategory(String value) { this.category = value; }
        public String getMessageTemplate() { return messageTemplate; }
        public void setMessageTemplate(String value) { this.messageTemplate = value; }
        public List<MessageContentObject> getMessageContent() { return messageContent; }
        public void setMessageContent(List<MessageContentObject> value) { this.messageContent = value; }
        public void addMessageContent(MessageContentObject value) { this.messageContent.add(value); }
        public String getDate() { return date; }
        public void setDate(String value) { this.date = value; }
        public String getTime() { return time; }
        public void setTime(String value) { this.time = value; }
        public String getAdministrator() { return administrator; }
        public void setAdministrator(String value) { this.administrator = value; }
        public String getAdminFirstName() { return adminFirstName; }
        public void setAdminFirstName(String value) { this.adminFirstName = value; }
        public String getAdminLastName() { return adminLastName; }
        public void setAdminLastName(String value) { this.adminLastName = value; }
        public String getAdminEmail() { return adminEmail; }
        public void setAdminEmail(String value) { this.adminEmail = value; }

        /** The administrator's last name is known (a person with a name acted). */
        public boolean hasName() {
            // Only the last name is tested: a first name alone counts as no name, and an empty
            // last name counts the same as null.
            return adminLastName != null && !adminLastName.isEmpty();
        }

        /**
         * As with hasName, an empty address counts the same as a missing one.
         */
        public boolean hasEmail() {
            return adminEmail != null && !adminEmail.isEmpty();
        }

        /** One part of the event message: a text with its tooltip. */
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class MessageContentObject {
            protected String text;
            protected String tooltip;

            public String getText() { return text; }
            public void setText(String value) { this.text = value; }
            public String getTooltip() { return tooltip; }
            public void setTooltip(String value) { this.tooltip = value; }
        }
    }
}
