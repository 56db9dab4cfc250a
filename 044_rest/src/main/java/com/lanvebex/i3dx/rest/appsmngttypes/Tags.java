/*
 * Holds a set of integer counters and a list of per-location counts, which JAXB binds through the
 * fields in propOrder sequence. The counters are primitives, so any counter never set reads as
 * zero and is written out even then. The location list has no setter and is created lazily by
 * getLocations, so callers fill it by adding to the returned list.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tags", propOrder = { "total", "active", "pending", "admin", "member", "denied", "employee", "contractor", "locations" })
public class Tags {

	// Primitive int: after unmarshalling, a missing element and an explicit zero both give 0.
	protected int total;
	protected int active;
	protected int pending;
	protected int admin;
	protected int member;
	protected int denied;
	protected int employee;
	protected int contractor;
	protected List<CoupleIDTagCount> locations;
	
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public int getPending() {
		return pending;
	}
	public void setPending(int pending) {
		this.pending = pending;
	}
	public int getAdmin() {
		return admin;
	}
	public void setAdmin(int admin) {
		this.admin = admin;
	}
	public int getMember() {
		return member;
	}
	public void setMember(int member) {
		this.member = member;
	}
	public int getDenied() {
		return denied;
	}
	public void setDenied(int denied) {
		this.denied = denied;
	}
	public int getEmployee() {
		return employee;
	}
	public void setEmployee(int employee) {
		this.employee = employee;
	}
	public int getContractor() {
		return contractor;
	}
	public void setContractor(int contractor) {
		this.contractor = contractor;
	}
	public List<CoupleIDTagCount> getLocations() {
		// Lazy creation makes an absent list read as empty instead of null.
		if (this.locations == null) {
			this.locations = new ArrayList<CoupleIDTagCount>();
		}
		return this.locations;
	}
}
