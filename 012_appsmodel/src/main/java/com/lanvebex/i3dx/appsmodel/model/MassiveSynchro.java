package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

/**
 * Massive Synchro definition.
 */
public class MassiveSynchro extends BusinessObject {

	/**
	 * Type definition.
	 */
	public static final String	BO_TYPE						= "MassiveSynchro";

	/**
	 * User attribute definition.
	 */
	public static final String	ATTR_USER					= "SynchroUser";

	/**
	 * Platform attribute definition.
	 */
	public static final String	ATTR_PLATFORM				= "SynchroPlatform";

	/**
	 * Status attribute definition.
	 */
	public static final String	ATTR_STATUS					= "SynchroStatus";

	/**
	 * Synchro start attribute definition.
	 */
	public static final String	ATTR_START					= "SynchroStart";

	/**
	 * Synchro end attribute definition.
	 */
	public static final String	ATTR_END					= "SynchroEnd";

	/**
	 * Language attribute definition.
	 */
	public static final String	ATTR_LANGUAGE				= "SynchroLanguage";

	/**
	 * Text attribute definition.
	 */
	public static final String	ATTR_TEXT					= "SynchroText";
	
	/**
	 * Licenses attribute definition.
	 */
	public static final String	ATTR_LICENSES				= "SynchroLicenses";
	
	/**
	 * Experiences attribute definition. 
	 */
	public static final String	ATTR_BUSINESS_EXPERIENCES 	= "SynchroBusinessExperiences";

	/**
	 * The user count container dedicated attribute.
	 */
	public static final String	ATTR_USER_COUNT				= "SynchroUserCount";
	
	/**
	 * The company id dedicated attribute.
	 */
	public static final String	ATTR_COMPANY				= "SynchroCompany";

	/**
	 * The location dedicated attribute.
	 */
	public static final String	ATTR_LOCATION				= "SynchroLocation";

	/**
	 * The Date fields and count mirror the string attributes and are refreshed only through the
	 * typed setters or on hydration; writing the attributes directly leaves them stale.
	 */
	private Date				start;
	private Date				end;
	private int					count						= 0;

	/**
	 * Retrieves the person granted to this synchro session.
	 * 
	 * @return The {@link MassiveSynchro} associated user
	 */
	public String getUser() {
		return getAttribute(ATTR_USER);
	}

	/**
	 * Defines the person granted to this synchro session.
	 * 
	 * @param user
	 *            The {@link MassiveSynchro} associated user
	 */
	public void setUser(String user) {
		setAttribute(ATTR_USER, user);
	}

	/**
	 * Retrieves the last platform on which this user has synced.
	 * 
	 * @return The {@link MassiveSynchro} last platform
	 */
	public String getPlatform() {
		return getAttribute(ATTR_PLATFORM);
	}

	/**
	 * Defines the last platform on which this user has synced.
	 * 
	 * @param platform
	 *            The {@link MassiveSynchro} last platform
	 */
	public void setPlatform(String platform) {
		setAttribute(ATTR_PLATFORM, platform);
	}
	
	/**
	 * Retrieves the current status of the user rights of this synchro session.
	 * 
	 * @return The {@link MassiveSynchro} user's rights status
	 */
	public String getStatus() {
		return getAttribute(ATTR_STATUS);
	}

	/**
	 * Defines the current status of the user rights of this synchro session.
	 * 
	 * @param status
	 *            The {@link MassiveSynchro} user's rights status
	 */
	public void setStatus(String status) {
		setAttribute(ATTR_STATUS, status);
	}
	
	/**
	 * Retrieves the start of the current synchro session
	 * 
	 * @return The {@link MassiveSynchro} start date
	 */
	public Date getStart() {
		return start;
	}
	
	/**
	 * Defines the start of the current synchro session, truncated to the second.
	 * 
	 * @param start
	 *            The {@link MassiveSynchro} start date
	 */
	 public final void setStart(Date start) {
		 // Mutates the caller's Date in place, so the caller sees the truncation too; for example
		 // 1700000000123 ms becomes 1700000000000 ms. A null argument throws here.
		 start.setTime(start.getTime() - start.getTime() % 1000);
		this.start = start;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Pattern X writes UTC as "Z", so the stored text looks like "2023-11-14T22:13:20Z", which
		// the String overload reads back with the same pattern.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		df.setTimeZone(tz);
		
		setAttribute(ATTR_START, df.format(this.start));
	}
		
	/**
	 * Null or empty input leaves the start untouched; unparsable input is logged and also leaves
	 * it untouched, with no exception reaching the caller.
	 */
	public final void setStart(String strDate) {
		if (strDate != null && !strDate.isEmpty()) {
			// No time zone is set because the X pattern parses the zone offset from the text
			// itself.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
			try {
				Date date = format.parse(strDate);
		        setStart(date);
		    } catch (ParseException ex) {
		    	LoggerFactory.getLogger(MassiveSynchro.class).error("Cannot parse date", ex);
		    }
		}
	}
	
	/**
	 * Retrieves the end of the current synchro session
	 * 
	 * @return The {@link MassiveSynchro} end date
	 */
	public Date getEnd() {
		return end;
	}
	
	/**
	 * Defines the end of the current synchro session, truncated to the second.
	 * 
	 * @param end
	 *            The {@link MassiveSynchro} end date
	 */
	public final void setEnd(Date end) {
	    // Same in-place truncation to whole seconds as setStart, visible to the caller's Date; a
	    // null argument throws.
	    end.setTime(end.getTime() - end.getTime() % 1000);
		this.end = end;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		df.setTimeZone(tz);
		
		setAttribute(ATTR_END, df.format(this.end));
	}
	
	/**
	 * Null or empty input leaves the end untouched; unparsable input is only logged.
	 */
	public final void setEnd(String strDate) {
		if (strDate != null && !strDate.isEmpty()) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
			try {
				Date date = format.parse(strDate);
		        setEnd(date);
		    } catch (ParseException ex) {
		    	LoggerFactory.getLogger(MassiveSynchro.class).error("Cannot parse date", ex);
		    }
		}
	}	
	/**
	 * Retrieves the user language
	 * 
	 * @return The {@link MassiveSynchro} user's language
	 */
	public String getLanguage() {
		return getAttribute(ATTR_LANGUAGE);
	}

	/**
	 * Defines the user language
	 * 
	 * @param language
	 *            The {@link MassiveSynchro} user's language
	 */
	public void setLanguage(String language) {
		setAttribute(ATTR_LANGUAGE, language);
	}

	/**
	 * Retrieves the sent text response to Web UX
	 * 
	 * @return The {@link MassiveSynchro} text response to web UX
	 */
	public String getText() {
		return getAttribute(ATTR_TEXT);
	}

	/**
	 * Defines the sent text response to Web UX
	 * 
	 * @param text
	 *            The {@link MassiveSynchro} text response to web UX
	 */
	public void setText(String text) {
		setAttribute(ATTR_TEXT, text);
	}
	
	/**
	 * Retrieves the licenses definitions appropriate for the synced user. 
	 * 
	 * @return The {@link MassiveSynchro} users' licenses definitions
	 */
	public String getLicenses() {
		return getAttribute(ATTR_LICENSES);
	}

	/**
	 * Defines the licenses definitions appropriate for the synced user. 
	 * 
	 * @param licenses
	 *            The {@link MassiveSynchro} users' licenses definitions
	 */
	public void setLicenses(String licenses) {
		setAttribute(ATTR_LICENSES, licenses);
	}
	
	/**
	 * Retrieves the Business Experiences definitions appropriate for the synced user. 
	 * 
	 * @return The {@link MassiveSynchro} users' Business Experiences definitions
	 */
	public String getBusinessExperiences() {
		return getAttribute(ATTR_BUSINESS_EXPERIENCES);
	}
	
	/**
	 * Defines the Business Experiences appropriate for the synced user. 
	 * 
	 * @param businessExperiences
	 *            The {@link MassiveSynchro} users' Business Experiences definitions
	 */
	public void setBusinessExperiences(String businessExperiences) {
		setAttribute(ATTR_BUSINESS_EXPERIENCES, businessExperiences);
	}

	/**
	 * Retrieves a number of users some logic has already been applied to.
	 * 
	 * @return The {@link MassiveSynchro} synced users count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Defines a number of users some logic has already been applied to.
	 * 
	 * @param count
	 *            The {@link MassiveSynchro} synced users count
	 */
	public void setCount(int count) {
		// Keeps the int field and the stored decimal string in step.
		this.count = count;
		setAttribute(ATTR_USER_COUNT, Integer.toString(count));
	}
	
	/**
	 * Defines the synced users count from its string representation; an unparsable value resets it to 0.
	 * 
	 * @param strInt
	 *            The {@link MassiveSynchro} synced users count as a string
	 */
	public final void setCount(String strInt) {
		// Null or empty input leaves the count as it was, while a non-numeric value such as "12a"
		// is logged and resets it to 0.
		if (strInt != null && !strInt.isEmpty()) {
			try {
				int intVal = Integer.parseInt(strInt);
				setCount(intVal);
			} catch (NumberFormatException e) {
				LoggerFactory.getLogger(MassiveSynchro.class).error("Cannot parse count", e);
			    setCount(0);
			}
		}
	}
	
	/**
	 * Retrieves the company id appropriate for the synced user. 
	 * 
	 * @return The {@link MassiveSynchro} users' companies definitions
	 */
	public String getCompany() {
		return getAttribute(ATTR_COMPANY);
	}

	/**
	 * Defines the company id appropriate for the synced user. 
	 * 
	 * @param company
	 *            The {@link MassiveSynchro} user's company definition
	 */
	public void setCompany(String company) {
		setAttribute(ATTR_COMPANY, company);
	}
	
	/**
	 * Retrieves the location name appropriate for the synced user. 
	 * 
	 * @return The {@link MassiveSynchro} user's location name
	 */
	public String getLocation() {
		return getAttribute(ATTR_LOCATION);
	}

	/**
	 * Defines the location name appropriate for the synced user.
	 * 
	 * @param location
	 *            The {@link MassiveSynchro} user's location name
	 */
	public void setLocation(String location) {
		setAttribute(ATTR_LOCATION, location);
	}

	/**
	 * Creates a new MassiveSynchro from its name and declares all its attributes.
	 * 
	 * @param name
	 *            The {@link MassiveSynchro} name.
	 */
	public MassiveSynchro(String name) {
		// The revision is always "-", so the type and name alone identify a MassiveSynchro.
		super(BO_TYPE, name, "-");
		// Initialize Attributes
		setAttribute(ATTR_USER);
		setAttribute(ATTR_PLATFORM);
		setAttribute(ATTR_STATUS);
		setAttribute(ATTR_START);
		setAttribute(ATTR_END);
		setAttribute(ATTR_LANGUAGE);
		setAttribute(ATTR_TEXT);
		setAttribute(ATTR_LICENSES);
		setAttribute(ATTR_BUSINESS_EXPERIENCES);
		setAttribute(ATTR_USER_COUNT);
		setAttribute(ATTR_COMPANY);
		setAttribute(ATTR_LOCATION);
	}

	/**
	 * Initializes this Massive Synchro from an {@link IBusinessObject}. All the {@link MassiveSynchro} attributes will be set with the
	 * given value.
	 * 
	 * @param object
	 *            The {@link IBusinessObject} to gather the information from
	 */
	public MassiveSynchro(final IBusinessObject object) {
		super(object);
		// Rebuilds the typed fields from the loaded attribute strings; the setters mark those
		// attributes as updated, hence the reset afterwards.
		setStart(getAttribute(ATTR_START));
		setEnd(getAttribute(ATTR_END));
		setCount(getAttribute(ATTR_USER_COUNT));
		// Must stay last so that a freshly loaded object reports no pending changes.
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IBusinessObject object) {
		super.hydrate(object);
		// Same order as the IBusinessObject constructor: copy, rebuild typed fields, then clear
		// the updated marks.
		setStart(getAttribute(ATTR_START));
		setEnd(getAttribute(ATTR_END));
		setCount(getAttribute(ATTR_USER_COUNT));
		resetUpdatedAttributes();
	}

	@Override
	public String dump() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MassiveSynchro{").append("\n");
		builder.append(super.dump().replaceAll("\n", "\n\t")).append("\n");
		// A null date prints as "null" with no millisecond value in brackets.
		builder.append("\tstart     = ").append(start);
		if (null != start) {
			builder.append(" (").append(start.getTime()).append(")").append("\n");
		}
		builder.append("\n");
		builder.append("\tend       = ").append(end);
		if (null != end) {
			builder.append(" (").append(end.getTime()).append(")").append("\n");
		}
		builder.append("\n");
		builder.append("\tcount     = ").append(count).append("\n");
		builder.append("}");
		return builder.toString();
	}

}
