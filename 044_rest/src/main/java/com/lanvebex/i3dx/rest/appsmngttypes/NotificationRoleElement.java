/*
 * Bundles nine string fields, two int counters, a disabled flag, two NotificationRolePerson
 * references for user and manager, and a NotificationRoleDependency prereq, all bound to XML
 * through the fields. Unlike the dependency types, prereq here is a single object with a setter,
 * not a list.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type NotificationRoleElement of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationRoleElement")
public class NotificationRoleElement {

	protected String uid;
	protected String id;
	protected String process;
	protected String name;
	protected String platform;
	protected String status;
	/**
	 * created, modified and expire stay as plain strings; no date type or ordering between them is
	 * enforced.
	 */
	protected String created;
	protected String modified;
	protected String expire;
	/**
	 * free and total default to 0 when absent and are not checked against each other.
	 */
	protected int free;
	protected int total;
	/**
	 * Primitive, so it is written on every marshal and reads false when missing.
	 */
	protected boolean disabled;
	/**
	 * user and manager share the NotificationRolePerson type but are separate references; either
	 * may be null, and the setters store the reference given without copying it.
	 */
	protected NotificationRolePerson user;
	protected NotificationRolePerson manager;
	protected NotificationRoleDependency prereq;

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

	public String getProcess() {
		return process;
	}

	public void setProcess(String value) {
		this.process = value;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String value) {
		this.created = value;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String value) {
		this.modified = value;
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

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean value) {
		this.disabled = value;
	}

	public NotificationRolePerson getUser() {
		return user;
	}

	public void setUser(NotificationRolePerson value) {
		this.user = value;
	}

	public NotificationRolePerson getManager() {
		return manager;
	}

	public void setManager(NotificationRolePerson value) {
		this.manager = value;
	}

	public NotificationRoleDependency getPrereq() {
		return prereq;
	}

	/**
	 * Stores the reference as given; unlike the list getters elsewhere, getPrereq returns null
	 * until this is called or the element is unmarshalled.
	 */
	public void setPrereq(NotificationRoleDependency value) {
		this.prereq = value;
	}
}
