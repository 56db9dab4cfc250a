/*
 * Root element NotificationRoleList with int count and unread values beside the
 * NotificationRoleElement list.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type NotificationRoleList of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "NotificationRoleList")
public class NotificationRoleList {

	/**
	 * count and unread are stored as given, not computed from the list; a list of 3 items may come
	 * with any count.
	 */
	protected int count;
	protected int unread;
	protected List<NotificationRoleElement> notifications;

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int value) {
		this.unread = value;
	}

	/**
	 * Created empty on first call, returned live, and never null.
	 */
	public List<NotificationRoleElement> getNotifications() {
		if (notifications == null) {
			notifications = new ArrayList<>();
		}
		return notifications;
	}
}
