package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsservices.AuditEventServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLog {

	private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

	private String tenant = "";
	private String clientIP = "";
	private String ssoId = "";
	private String userId = "";
	private Map<String, String> data = null;
	private Context context;
	private String adminTrigram;

	public AuditLog(HttpServletRequest request) {
		this(request, "All Platforms");
	}

	public AuditLog(HttpServletRequest request, String tenant) {
		this.tenant = tenant;
		this.clientIP = getClientIp(request);
		this.data = new HashMap<>();
	}

	public AuditLog(HttpServletRequest request, String tenant, Context context) {
		this.tenant = tenant;
		this.clientIP = getClientIp(request);
		this.data = new HashMap<>();
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Adds an input value to the audit data, ignoring null or empty values
	 * 
	 * @param key
	 * @param value
	 */
	public void addInput(String key, String value) {
		if (value != null && !value.isEmpty())
			this.data.put(key, value);
	}

	public void addCasInfo(Map<CASUtil.Attribute, String> casDatas) {
		
		if (casDatas.get(CASUtil.Attribute.ssoId) != null && !casDatas.get(CASUtil.Attribute.ssoId).isEmpty()) {
			this.ssoId = casDatas.get(CASUtil.Attribute.ssoId);
		}

		if (casDatas.get(CASUtil.Attribute.username) != null && !casDatas.get(CASUtil.Attribute.username).isEmpty()) {
			this.userId = casDatas.get(CASUtil.Attribute.username);
		}

		if (casDatas.get(CASUtil.Attribute.id) != null && !casDatas.get(CASUtil.Attribute.id).isEmpty()) {
			this.adminTrigram = casDatas.get(CASUtil.Attribute.id); // the user trigram
		}
	}

	/**
	 * Adds an input value to the audit data, converted with String.valueOf
	 * 
	 * @param key
	 * @param value
	 */
	public void addInput(String key, Object value) {
		addInput(key, String.valueOf(value));
	}

	private String getTimestampHr() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	public String saveLog(AuditEventType action, boolean result) {
		JsonObjectBuilder jb = Json.createObjectBuilder();
		jb.add("timestamp", System.currentTimeMillis());
		jb.add("timestamp_hr", getTimestampHr());

		if (tenant != null && !tenant.isEmpty())
			jb.add("tenant", tenant);
		if (!clientIP.isEmpty())
			jb.add("client_ip", clientIP);
		if (ssoId != null && !ssoId.isEmpty())
			jb.add("sso_id", ssoId);
		if (adminTrigram != null && !adminTrigram.isEmpty())
			jb.add("user_id", adminTrigram);
		jb.add("event", action.name());
		jb.add("event_success", result);

		if (data != null) {
			JsonObjectBuilder jbdata = Json.createObjectBuilder();
			for (Map.Entry<String, String> entry : data.entrySet()) {
				jbdata.add("" + entry.getKey(), "" + entry.getValue());
			}
			jb.add("data", jbdata);
		}

		// Save in logs file (build() empties the builder, so the event is built once)
		JsonObject auditEvent = jb.build();
		String auditEventString = auditEvent.toString();
		logger.info(auditEventString);

		// Save audit event in audit objects collection
		if (result) {
			if(AuditEventType.getEventTypeAvailable().contains(action)) {
				try {
					new AuditEventServices().saveAuditEvent(auditEvent, context, this.adminTrigram, this.data);
				}catch (Exception e) {
					// We don't want to return an exception here
				}
			}
		}

		return auditEventString;
	}

	public String getPlatform() {
		return this.tenant;
	}

	public void setPlatform(String tenantId) {
		this.tenant = tenantId;
	}

	private static String getClientIp(HttpServletRequest request) {

		String remoteAddr = "";

		if (request != null) {
			remoteAddr = request.getHeader("X-Forwarded-For");
			if (remoteAddr == null || "".equals(remoteAddr)) {
				remoteAddr = request.getRemoteAddr();
			}
		}

		return remoteAddr;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAdminTrigram(String adminTrigram) {
		this.adminTrigram = adminTrigram;
	}

}
