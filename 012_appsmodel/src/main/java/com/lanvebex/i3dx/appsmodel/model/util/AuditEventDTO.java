package com.lanvebex.i3dx.appsmodel.model.util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An audit event as the services exchange it: success and date-time are kept as the stored text;
 * count is the total number of events the query matched.
 */
public class AuditEventDTO {

	private String eventId;
	private String adminUserTrigram;
	private String eventType;
	private String platform;
	private String payload;
	private String eventSuccess;
	private String dateTime;
	/**
	 * The seven-argument constructor leaves count at 0 until setCount is called.
	 */
	private int count;

	public AuditEventDTO() {
	}

	public AuditEventDTO(String eventId, String adminUserTrigram, String eventType, String platform, String payload,
			String eventSuccess, String dateTime) {
		this.eventId = eventId;
		this.adminUserTrigram = adminUserTrigram;
		this.eventType = eventType;
		this.platform = platform;
		this.payload = payload;
		this.eventSuccess = eventSuccess;
		this.dateTime = dateTime;
	}

	/** The event of the list with this id. */
	public static Optional<AuditEventDTO> findById(List<AuditEventDTO> events, String eventId) {
		// With Objects.equals, a null id matches an event whose id is null. The first match in
		// list order wins, and no match gives an empty Optional.
		return events.stream().filter(e -> Objects.equals(e.getEventId(), eventId)).findFirst();
	}

	public String getEventId() { return eventId; }
	public void setEventId(String eventId) { this.eventId = eventId; }
	public String getAdminUserTrigram() { return adminUserTrigram; }
	public void setAdminUserTrigram(String adminUserTrigram) { this.adminUserTrigram = adminUserTrigram; }
	public String getEventType() { return eventType; }
	public void setEventType(String eventType) { this.eventType = eventType; }
	public String getPlatform() { return platform; }
	public void setPlatform(String platform) { this.platform = platform; }
	public String getPayload() { return payload; }
	public void setPayload(String payload) { this.payload = payload; }
	/**
	 * These carry the AsString suffix because getDateTime returns the parsed Date from the same
	 * field.
	 */
	public String getEventSuccessAsString() { return eventSuccess; }
	public void setEventSuccess(String eventSuccess) { this.eventSuccess = eventSuccess; }
	public String getDateTimeAsString() { return dateTime; }
	public void setDateTime(String dateTime) { this.dateTime = dateTime; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }

	/** The date-time text read in the audit event form (see AuditEventUtil.serialize). */
	public Date getDateTime() throws ParseException {
		// The text is parsed again on every call, with no caching. Text not in the expected form
		// throws ParseException.
		return AuditEventUtil.serialize(dateTime);
	}
}
