/*
 * Models a synchronisation push record as a business object whose user, platform, status, data,
 * start and end are stored as string attributes. Start and end are also kept as Date fields, and
 * the per-service statuses are mirrored between a LinkedHashMap and a multivalue attribute of
 * "service=status" lines. Both constructors and hydrate rebuild the Date fields and the map from
 * the stored attributes, then reset update tracking. The remaining helpers read the data attribute
 * as a ticket string or as JSON, and summarise service statuses.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * 
 * This class describes the Push used in Apps Mngt.
 * 
 */

public class Push extends BusinessObject {
	/**
	 * Matches only when the data text starts exactly with {"id":"…", capturing the id value; for
	 * example {"id":"abc","x":1} gives "abc".
	 */
	Pattern PATTERN_USER_ID_FROM_JSON = Pattern.compile("^\\{\"id\":\"([^\"]+)\".*");
	
	public static final String BO_TYPE = "Push";
	
	public static final String ATTR_USER =  "SynchroUser";
	public static final String ATTR_PLATFORM =  "SynchroPlatform";
	public static final String ATTR_STATUS =  "SynchroStatus";
	public static final String ATTR_DATA =  "SynchroData";
	public static final String ATTR_START =  "SynchroStart";
	public static final String ATTR_END =  "SynchroEnd";
	public static final String ATTR_SERVICE =  "SynchroServices";
	
	public String getUser() {
		return getAttribute(ATTR_USER);
	}

	public void setUser(final String login) {
		setAttribute(ATTR_USER, login);
	}

	public String getPlatform() {
		return getAttribute(ATTR_PLATFORM);
	}

	public void setPlatform(final String platform) {
		setAttribute(ATTR_PLATFORM, platform);		
	}

	public String getStatus() {
		return getAttribute(ATTR_STATUS);
	}

	public void setStatus(final String status) {
		setAttribute(ATTR_STATUS, status);		
	}

	public String getData() {
		return getAttribute(ATTR_DATA);
	}

	public void setData(final String data) {
		setAttribute(ATTR_DATA, data);		
	}

	/**
	 * Mirrors the ATTR_START attribute as a Date; it stays null until a setStart call succeeds.
	 */
	private Date start;
	public Date getStart() {
		return start;
	}

	public final void setStart(final Date date) {
		// Truncates to whole seconds by changing the caller's Date object, since the stored text
		// has no milliseconds; for example 1700000000123 ms becomes 1700000000000.
		date.setTime(date.getTime() - date.getTime()%1000);
		this.start = date;
		final TimeZone tz = TimeZone.getTimeZone("UTC");
        // Writes ISO-8601 in UTC with an offset suffix, the same pattern the String overload
        // parses, so a stored value reads back unchanged.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        df.setTimeZone(tz);
        final String formatedDate = df.format(this.start);
		setAttribute(ATTR_START, formatedDate);
	}
	
	public final void setStart(final String date) {
		// Null or empty text leaves start and its attribute untouched, and a parse failure is only
		// logged, so start can remain null.
		if(date!= null && !date.isEmpty()) {
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
			try {
				setStart(df.parse(date));
			} catch (ParseException e) {
				LoggerFactory.getLogger(Push.class).error("Cannot parse date", e);
			}
		}
	}

	private Date end;
	public Date getEnd() {
		return end;
	}

	public final void setEnd(final Date date) {
		// Same second truncation as setStart, also applied to the caller's Date.
		date.setTime(date.getTime() - date.getTime()%1000);
		this.end = date;
		final TimeZone tz = TimeZone.getTimeZone("UTC");
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        df.setTimeZone(tz);
        final String nowAsISO = df.format(this.end);
		setAttribute(ATTR_END, nowAsISO);
	}

	public final void setEnd(final String date) {
		if(date!= null && !date.isEmpty()) {
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
			try {
				setEnd(df.parse(date));
			} catch (ParseException e) {
				LoggerFactory.getLogger(Push.class).error("Cannot parse date", e);
			}
		}
	}
	
	
	/**
	 * Service name to status, kept in insertion order; each entry has a matching "name=status"
	 * value in the ATTR_SERVICE multivalue attribute.
	 */
	private Map<String,String> synchroServices;
	public Map<String,String> getServices() {
		return Collections.unmodifiableMap(this.synchroServices);
	}
	
	public String getService(final String service) {
		// A missing service gives an empty string rather than null.
		String status = this.synchroServices.get(service);
		if(status == null) {
			status = "";
		}
		return status;
	}
	
	public void setService(final String service, final String status) {
		// Names containing "=" are rejected because parseService splits each stored line at its
		// first "=".
		if(service != null && !service.isEmpty() && !service.contains("=")) {
			if(this.synchroServices.containsKey(service)) {
				// Rebuilds the old "name=status" line so it can be removed before the new one is
				// added; otherwise the attribute would hold both statuses.
				final String entry = service + "=" + this.synchroServices.get(service);
				final Attribute attr = this.getAttributes().getAttributes().get(ATTR_SERVICE);
				if(attr != null) {
					attr.removeValue(entry);
				}
			}
			
			this.synchroServices.put(service, status);
			this.setAttributeMultivalue(ATTR_SERVICE, service + "=" + status);
		}
	}
	
	/**
	 * Map of service - status pairs
	 * @param map Map<String service,String status>
	 */
	public void setServices(Map<String, String> map) {		
		// Each entry goes through setService, so invalid names are skipped and existing services
		// are overwritten, not duplicated.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			setService(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Clear all services attributes
	 */
	public void clearServices() {
		// Empties both the map and the attribute so they stay in step.
		this.synchroServices.clear();
		clearAttribute(ATTR_SERVICE);
	}	
	
	public void unsetService(final String service) {
		if(service != null && !service.isEmpty() && !service.contains("=")) {
			// The attribute line is removed only when the map knows the current status, since it
			// rebuilds the exact "name=status" text.
			if(this.synchroServices.containsKey(service)) {
				final String entry = service + "=" + this.synchroServices.get(service);
				final Attribute attr = this.getAttributes().getAttributes().get(ATTR_SERVICE);
				if(attr != null) {
					attr.removeValue(entry);
				}
			}
			
			this.synchroServices.remove(service);
			
		}
	}
	
	public Push(final String name) {
		// Revision is fixed to "-"; every attribute is declared empty up front.
		super(BO_TYPE, name,"-");
		this.setAttribute(ATTR_USER);
		this.setAttribute(ATTR_PLATFORM);	
		this.setAttribute(ATTR_STATUS);	
		this.setAttribute(ATTR_DATA);
		this.setAttribute(ATTR_START);	
		this.setAttribute(ATTR_END);
		this.synchroServices = new LinkedHashMap<>();
		this.setAttributeMultivalue(ATTR_SERVICE);
	}
	
	public Push(final String name, final String suffix) {
		// For example, name "job" and suffix "7" give "job_7".
		this(name+"_"+suffix);
	}
	
	public Push(final IBusinessObject bo) {
		super(bo);
		// Re-parses the stored start and end text to fill the Date fields, which also rewrites
		// those attributes in UTC form.
		setStart(this.getAttribute(ATTR_START));
		setEnd(this.getAttribute(ATTR_END));
		this.synchroServices = new LinkedHashMap<>();
		this.setAttributeMultivalue(ATTR_SERVICE);
		// Needs the map created and the multivalue attribute declared first, because parseServices
		// clears the map and reads that attribute.
		parseServices();
		this.setData(this.getAttribute(ATTR_DATA));
		// Runs last, after the attribute rewrites above.
		this.resetUpdatedAttributes();
	}
	
	@Override
	public void hydrate(final IBusinessObject bo) {
		super.hydrate(bo);
		setStart(this.getAttribute(ATTR_START));
		setEnd(this.getAttribute(ATTR_END));
		// Data is taken from the incoming object, while start and end are re-read from this
		// object's attributes after super.hydrate.
		this.setData(bo.getAttribute(ATTR_DATA));
		parseServices();
		this.resetUpdatedAttributes();
	}
	
	private void parseServices() {
		this.synchroServices.clear();
		final List<String> values = getAttributeMultivalue(ATTR_SERVICE);
		for (final String value : values) {
			// Null or empty lines are skipped.
			if(value != null && !value.isEmpty()) {
				parseService(value);
			}
		}
	}
	
	private void parseService(final String line) {
		final String name;
		String status = "";
		final int index = line.indexOf("=");
				
		// Splits at the first "=": "a=b=c" gives name "a" and status "b=c"; "=x" is dropped
		// because the name is empty; a line with no "=" is kept with an empty status.
		if(index >= 0) {
			name = line.substring(0, index);
			if(line.length() >= index+1) {
				status = line.substring(index+1);
			}
			
			if(name!= null && !name.isEmpty()) {
				this.synchroServices.put(name, status);
			}
		} else {
			this.synchroServices.put(line, "");
		}
	}
	
	public String koDump() {
		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> kos : this.getServices().entrySet()) {
			// Keeps only the entries PushUtil.isKo accepts; for example two such entries a:x and
			// b:y give "a : x | b : y".
			if(PushUtil.isKo(kos.getValue())) {
				sb.append(kos.getKey()).append(" : ").append(kos.getValue()).append(" | ");
			}
		}
		
		if(sb.length() > 0) {// remove ending " | "
			sb.setLength(sb.length()-3);
		}
		
		return sb.toString();
		
	}
	
	
	@Override
	public String dump() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Push{\n");
		// Indents the parent dump one tab so it nests inside the braces.
		sb.append(super.dump().replaceAll("\n", "\n\t")).append("\n");
		sb.append("\tstart     = ").append(this.start);
		if(this.start != null) {
			sb.append(" (").append(this.start.getTime()).append(")").append("\n");
		}
		sb.append("\n");
		sb.append("\tend       = ").append(this.end);
		if(this.end != null) {
			sb.append(" (").append(this.end.getTime()).append(")").append("\n");
		}
		sb.append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * @return content of uid keyword in tiket json
	 */
	public String getTicketDataUID() {
		String ticketUID = "";
		final String ticketData = this.getData();

		// Get UID section
		if (ticketData.contains("uid")) {
			// Takes the text from the first "uid" onward and returns what lies between the fourth
			// character and the next ";", for example "uid=42;rest" gives "42"; without a
			// following ";" the result is empty.
			final String uid = ticketData.substring(ticketData.indexOf("uid"));
			if (uid.contains(";")) {
				ticketUID = uid.substring(4, uid.indexOf(";"));
			}
		}
		return ticketUID;
	}
	
	/**
	 * @return content of id field in json data field
	 */
	public String getDataID() {
		String dataID = "";
		// Parses the data as a JSON object; any failure, including non-object input or a
		// non-string id, is logged and the result stays empty.
		if (!this.getData().isEmpty()) {
			try (JsonReader reader = Json.createReader(new StringReader(this.getData()))) {
				final JsonObject jsonObject = reader.readObject();
	             if(jsonObject != null && jsonObject.containsKey("id")) {
	            	 dataID = jsonObject.getString("id");
	             }
			} catch (Exception e) {
				LoggerFactory.getLogger(Push.class).error("JsonReader {}, {}", e, this.getData());
			}
		}
		return dataID;
	}
	/**
	 * @return content of id field in json data field
	 */
	public String getDataIDPcs() {
		String dataID = "";
		// Uses the prefix pattern instead of a JSON parser, so an object whose first key is not id
		// yields an empty string.
		Matcher matcher = PATTERN_USER_ID_FROM_JSON.matcher(this.getData());
	    if(matcher.find()) {
	    	dataID = matcher.group(1);
	    }
		return dataID;
	}
}
