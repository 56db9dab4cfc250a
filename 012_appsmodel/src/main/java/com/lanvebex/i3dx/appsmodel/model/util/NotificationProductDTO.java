/*
 * Carries one page of product requests plus two totals. count is every matching request, and
 * unread is the requests not yet read. The nested Request holds a flat copy of one request's
 * fields, with Acceptance and Status taken from Notification. Everything is set through setters
 * with no checks, so the list and the totals are only as consistent as the code that fills them.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.Notification.Acceptance;
import com.lanvebex.i3dx.appsmodel.model.Notification.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A page of product (role) requests: the requests, how many match in all and how many are unread.
 */
public class NotificationProductDTO {

	/**
	 * Starts as an empty list, so a page with no requests can be iterated without a null check;
	 * the setter replaces the list itself.
	 */
	private List<Request> listOfRequests = new ArrayList<>();
	/**
	 * Total over all pages, so it can be larger than the size of this page's list.
	 */
	private int count;
	/**
	 * Stays 0 when never set.
	 */
	private int unread;

	public List<Request> getListOfRequests() { return listOfRequests; }
	public void setListOfRequests(List<Request> listOfRequests) { this.listOfRequests = listOfRequests; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public int getUnread() { return unread; }
	public void setUnread(int unread) { this.unread = unread; }

	/** One product request, copied from a NotificationProduct. */
	public static class Request {
		private String name;
		/**
		 * The setters store the given Date objects themselves, so a later change to a caller's
		 * Date shows here.
		 */
		private Date created;
		private Date modified;
		/**
		 * display and selfExp are false until set.
		 */
		private boolean display;
		private String orderId;
		private String productName;
		private boolean selfExp;
		/**
		 * Acceptance and status are null until set.
		 */
		private Acceptance acceptance;
		private String acceptee;
		private String creator;
		private String environment;
		private Status status;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		public Date getModified() { return modified; }
		public void setModified(Date modified) { this.modified = modified; }
		public boolean isDisplay() { return display; }
		public void setDisplay(boolean display) { this.display = display; }
		public String getOrderId() { return orderId; }
		public void setOrderId(String orderId) { this.orderId = orderId; }
		public String getProductName() { return productName; }
		public void setProductName(String productName) { this.productName = productName; }
		public boolean isSelfExp() { return selfExp; }
		public void setSelfExp(boolean selfExp) { this.selfExp = selfExp; }
		public Acceptance getAcceptance() { return acceptance; }
		public void setAcceptance(Acceptance acceptance) { this.acceptance = acceptance; }
		public String getAcceptee() { return acceptee; }
		public void setAcceptee(String acceptee) { this.acceptee = acceptee; }
		public String getCreator() { return creator; }
		public void setCreator(String creator) { this.creator = creator; }
		public String getEnvironment() { return environment; }
		public void setEnvironment(String environment) { this.environment = environment; }
		public Status getStatus() { return status; }
		public void setStatus(Status status) { this.status = status; }
	}
}
