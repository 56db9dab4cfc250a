package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB type UserList of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UserList")
public class UserList {

	/**
	 * count is stored as received and never derived from data, so it need not equal data.size().
	 */
	protected int count;
	protected List<User> data;

	public int getCount() {
		return count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	/**
	 * Never null: created on first read and returned live.
	 */
	public List<User> getData() {
		if (data == null) {
			data = new ArrayList<>();
		}
		return data;
	}
}
