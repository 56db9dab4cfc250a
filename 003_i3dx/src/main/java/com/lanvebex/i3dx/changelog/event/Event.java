package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base of the change-log events; only the component id is fixed at construction and has no setter.
 */
public abstract class Event {
	private static final XLogger _logger = XLoggerFactory.getXLogger(Event.class);

	/**
	 * Set once by the constructor; null is not rejected here.
	 */
	protected PLM_ID				compPLMID;
	/**
	 * Owner, instance-of and action ids start null and are filled through setters, so readers must
	 * expect null.
	 */
	protected PLM_ID	ownerPLMID;
	protected PLM_ID	instanceOfPLMID;
	protected PLM_ID	actionPLMID;

	protected Event(final PLM_ID cid) {
		this.compPLMID = cid;
	}

	/**
	 * @return the compPLMID
	 */
	public PLM_ID getCompPLMID() {
		return compPLMID;
	}

	/**
	 * @return the ownerPLMID
	 */
	public PLM_ID getOwnerPLMID() {
		return ownerPLMID;
	}

	/**
	 * @param ownerPLMID the ownerPLMID to set
	 */
	public void setOwnerPLMID(final PLM_ID ownerPLMID) {
		this.ownerPLMID = ownerPLMID;
	}

	/**
	 * @return the instanceOfPLMID
	 */
	public PLM_ID getInstanceOfPLMID() {
		return instanceOfPLMID;
	}

	/**
	 * @param instanceOfPLMID the instanceOfPLMID to set
	 */
	public void setInstanceOfPLMID(final PLM_ID instanceOfPLMID) {
		this.instanceOfPLMID = instanceOfPLMID;
	}

	/**
	 * @return the actionPLMID
	 */
	public PLM_ID getActionPLMID() {
		return actionPLMID;
	}

	/**
	 * @param actionPLMID the actionPLMID to set
	 */
	public void setActionPLMID(final PLM_ID actionPLMID) {
		this.actionPLMID = actionPLMID;
	}
}
