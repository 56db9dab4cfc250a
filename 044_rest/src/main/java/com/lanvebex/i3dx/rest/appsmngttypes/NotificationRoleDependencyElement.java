/*
 * Forms a tree: besides uid, id, name, platform, expire and two int counters, each node holds a
 * prereq list of more NotificationRoleDependencyElement nodes, so JAXB nests them to whatever
 * depth the XML has. NotificationRoleDependencyOR has the same fields and points at these nodes.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type NotificationRoleDependencyElement of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationRoleDependencyElement")
public class NotificationRoleDependencyElement {

	protected String uid;
	protected String id;
	protected String name;
	protected String platform;
	protected String expire;
	/**
	 * free and total are independent ints; nothing checks free against total, and both read as 0
	 * when the elements are absent.
	 */
	protected int free;
	protected int total;
	protected List<NotificationRoleDependencyElement> prereq;

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String value) {
		this.platform = value;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String value) {
		this.expire = value;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int value) {
		this.free = value;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int value) {
		this.total = value;
	}

	/**
	 * Returns the live child list, created empty on first use, so a leaf node reports an empty
	 * list instead of null.
	 */
	public List<NotificationRoleDependencyElement> getPrereq() {
		if (prereq == null) {
			prereq = new ArrayList<>();
		}
		return prereq;
	}
}
