package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

/**
 * Defines the particular case of a {@link Notification} related to a product order.
 * It stores the product name, the order ID and the self-experience and display flags.
 */
public class NotificationProduct extends Notification {

	/**
	 * Defines the type of the associated BO
	 */
	public static final String	BO_TYPE_SUB 		= "MyAppsNotifProduct";

	/**
	 * Names of the product attributes, added on top of those that Notification declares.
	 */
	public static final String	ATTR_PRODUCT 		= "MyAppsNotifProductName";
	public static final String	ATTR_SELF_EXPERIENCE= "MyAppsNotifSelfExp";
	public static final String	ATTR_ORDER_ID 		= "MyAppsNotifOrderId";
	public static final String	ATTR_DISPLAY 		= "MyAppsNotifDisplay";

	/**
	 * Retrieves the product related to this notification or order
	 * @return the product
	 */
	public final String getProduct() {
		return getAttribute(ATTR_PRODUCT);
	}

	/**
	 * Defines the product related to this notification or order
	 * @param id the product
	 */
	public final void setProduct(final String id) {
		setAttribute(ATTR_PRODUCT, id);
	}

	/**
	 * Retrieves whether the linked order requires or not a self-experience
	 * @return true when a self-experience is required
	 */
	public final boolean isSelfExperience() {
		// Throws if the attribute has no value; any text other than "true", in any case, reads as
		// false.
		return getAttribute(ATTR_SELF_EXPERIENCE).equalsIgnoreCase("true");
	}

	/**
	 * Defines whether the related order requires a self-experience or not
	 * @param selfExperience true for a self-experience order
	 */
	public final void setSelfExperience(final boolean selfExperience) {
		// Stored as "TRUE" or "FALSE", which the getter compares without regard to case.
		setAttribute(ATTR_SELF_EXPERIENCE, selfExperience ? "TRUE" : "FALSE");
	}

	/**
	 * Retrieves the ID of the order.
	 * @return the order ID
	 */
	public final String getOrderId() {
		return getAttribute(ATTR_ORDER_ID);
	}

	/**
	 * Defines the ID of the order related to this notification.
	 * @param cilId the order ID
	 */
	public final void setOrderId(final String cilId) {
		setAttribute(ATTR_ORDER_ID, cilId);
	}

	/**
	 * Check whether this order has to be displayed or filtered
	 * @return true if this order has to be displayed
	 */
	public final boolean isDisplay() {
		// Throws if the attribute has no value; any text other than "true" means hidden.
		return getAttribute(ATTR_DISPLAY).equalsIgnoreCase("true");
	}

	/**
	 * Allows to filter out some <i>wrong</i> orders while keeping them in base
	 * @param visible true if the order has to be displayed
	 */
	public final void setDisplay(final boolean visible) {
		setAttribute(ATTR_DISPLAY, visible ? "TRUE" : "FALSE");
	}

	/**
	 * Creates a new Product notification for the given user
	 * @param name the name of the notified user
	 */
	public NotificationProduct(String name) {
		super(BO_TYPE_SUB, name, "-");
		setAttribute(ATTR_PRODUCT);
		setAttribute(ATTR_SELF_EXPERIENCE);
		// New product notifications are visible by default.
		setAttribute(ATTR_DISPLAY, "TRUE");
		setAttribute(ATTR_ORDER_ID);
	}

	/**
	 * Build a notification from a {@link IBusinessObject}
	 * @param info the business object retrieved from DB
	 */
	public NotificationProduct(final IBusinessObject info) {
		super(info);
		// Clears the updated marks after the parent constructor has loaded the object.
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IBusinessObject object) {
		super.hydrate(object);
		resetUpdatedAttributes();
	}


	@Override
	public String dump() {
		final StringBuilder builder = new StringBuilder();
		builder.append("NotificationProduct{").append("\n");
		builder.append(super.dump().replaceAll("\n", "\n\t"));
		builder.append("}");
		return builder.toString();
	}
}
