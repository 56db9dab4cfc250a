package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a MyApps notification.
 * 
 * @see NotificationProduct
 */
public abstract class Notification extends BusinessObject {

	/**
	 * Defines the status of the notification in its lifecycle: <ul>
	 * <li>NEW - not yet involved in processing the {@link Notification}
	 * <li>READ - but not finished
	 * <li>PROCESSED - which has been accepted or refused
	 * </ul>
	 * 
	 * @see {@link Notification#getStatus()} and {@link Notification#setStatus(Status)}
	 */
	public enum Status {
		/** Unprocessed notification */
		NEW,
		/** Notification read but not processed */
		READ,
		/** Processed notification, either accepted or refused */
		PROCESSED
	};

	// attribute names
	public static final String	ATTR_STATUS		= "MyAppsNotifStatus";
	public static final String	ATTR_ENVIRONMENT = "MyAppsNotifEnvironment";
	public static final String	ATTR_CREATOR 	= "MyAppsNotifCreator";
	public static final String	ATTR_ACCEPTANCE = "MyAppsNotifAcceptance";
	public static final String	ATTR_ACCEPTEE 	= "MyAppsNotifAcceptee";

	/**
	 * Defines the processing of the {@link Notification} within the user decision chain: <ul>
	 * <li>Pending - There's no decision yet or the user postponed the process.
	 * <li>ACCEPTED - The user is accepted something.
	 * <li>REFUSED - The user is refused the request.
	 * </ul>
	 */
	public enum Acceptance {
		/** Acceptance pending */
		PENDING,
		/** User accepted */
		ACCEPTED,
		/** User rejected */
		REFUSED
	}

	/**
	 * Status and acceptance have enum fields mirroring the string attributes; the typed setters
	 * update both.
	 */
	private Status status = Status.NEW;

	/**
	 * @return the current status
	 */
	public final Status getStatus() {
		return status;
	}

	/**
	 * Defines the status of this Notification.
	 * @param status
	 */
	public final void setStatus(Status status) {

		// A null status is ignored silently, keeping the previous value.
		if (null != status) {
			this.status = status;
			super.setAttribute(ATTR_STATUS, this.status.toString());
		}
	}

	/**
	 * Defines the status of this Notification from its string representation.
	 * @param status
	 */
	public final void setStatus(final String status) {

		// The match ignores case, so "read" sets READ. A null string throws, and an unknown value
		// is only logged as a warning, leaving the status unchanged.
		for (Status s : Status.values()) {
			if (status.equalsIgnoreCase(s.toString())) {
				setStatus(s);
				return;
			}
		}
		final Logger LOGGER = LoggerFactory.getLogger(Notification.class);
		LOGGER.warn("Tried to set notification status of " + this + " to '" + status + "' which is not a valid value");
	}

	/**
	 * Retrieves the UUID of the environment Notification is part of.
	 * @return the environment ID
	 */
	public final String getEnvironment() {
		return getAttribute(ATTR_ENVIRONMENT);
	}

	/**
	 * Defines the UUID of the environment that contains this Notification.
	 * @param id the environment ID
	 */
	public final void setEnvironment(String id) {
		setAttribute(ATTR_ENVIRONMENT, id);
	}

	/**
	 * Retrieves the name of the user who sent this Notification.
	 * @return the name of its creator
	 */
	public final String getCreator() {
		return getAttribute(ATTR_CREATOR);
	}

	/**
	 * Defines the name of the user who sent this Notification.
	 * @param name the user name
	 */
	public final void setCreator(final String name) {
		setAttribute(ATTR_CREATOR, name);
	}

	/**
	 * Retrieves whether this Notification was accepted or refused.
	 * @return the acceptance status
	 */
	public final Acceptance getAcceptance() {
		return acceptance;
	}

	/**
	 * Defaults to PENDING, which the constructor then writes to the attribute.
	 */
	private Acceptance acceptance = Acceptance.PENDING;

	/**
	 * Sets whether this Notification is accepted or refused.
	 * @param acceptance
	 */
	public final void setAcceptance(final Acceptance acceptance) {
		// A null acceptance is ignored, keeping the previous value.
		if (null != acceptance) {
			this.acceptance = acceptance;
			super.setAttribute(ATTR_ACCEPTANCE, this.acceptance.toString());
		}
	}

	/**
	 * Sets whether this Notification is accepted or refused.
	 * @param acceptance
	 */
	public final void setAcceptance(final String acceptance) {
		// The match ignores case; a null string throws and an unknown value is only logged.
		for (Acceptance s : Acceptance.values()) {
			if (acceptance.equalsIgnoreCase(s.toString())) {
				setAcceptance(s);
				return;
			}
		}
		final Logger LOGGER = LoggerFactory.getLogger(Notification.class);
		LOGGER.warn("Tried to set notification acceptance of " + this + " to '" + acceptance + "' which is not a valid value");
	}

	/**
	 * Retrieves the name of the user who accepted this notification.
	 * @return the name of the user
	 */
	public final String getAcceptee() {
		return getAttribute(ATTR_ACCEPTEE);
	}

	/**
	 * Stores the name of the user who accepted this notification.
	 * @param name the name of the user
	 */
	public final void setAcceptee(final String name) {
		setAttribute(ATTR_ACCEPTEE, name);
	}

	protected Notification(String type, final String name, String revision) {
		super(type, name, revision);

		// Writes the NEW and PENDING defaults of the fields into the attributes, so a new
		// notification stores them explicitly.
		setStatus(status);
		setAttribute(ATTR_ENVIRONMENT);
		setAttribute(ATTR_CREATOR);
		setAcceptance(acceptance);
		setAttribute(ATTR_ACCEPTEE);
	}

	/**
	 * Build a generic notification from its information.
	 * @param info	the information retrieved from the database
	 */
	public Notification(final IBusinessObject info) {
		super(info);
		// Rebuilds the enum fields from the stored strings before the updated marks are cleared.
		setStatus(getAttribute(ATTR_STATUS));
		setAcceptance(getAttribute(ATTR_ACCEPTANCE));
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IBusinessObject object) {
		super.hydrate(object);
		setStatus(getAttribute(ATTR_STATUS));
		setAcceptance(getAttribute(ATTR_ACCEPTANCE));
		// Must stay after the setters, which mark the attributes as updated.
		resetUpdatedAttributes();
	}

	@Override
	public String dump() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Notification{").append("\n");
		builder.append(super.dump().replaceAll("\n", "\n\t"));
		builder.append("\n").append("status    = ").append(status).append("\n");
		builder.append("\n").append("aceptance = ").append(acceptance).append("\n");
		builder.append("}");
		return builder.toString();
	}
}
