package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

/**
 * Create event for a component; createdFrom stays null until set, so callers must handle a create
 * with no source.
 */
public final class CreateEvent extends Event {
	private PLM_ID	createdFrom;

	public CreateEvent(final PLM_ID cid) {
		super(cid);
	}

	/**
	 * @return the createdFrom
	 */
	public PLM_ID getCreatedFrom() {
		return createdFrom;
	}

	/**
	 * @param createdFrom the createdFrom to set
	 */
	public void setCreatedFrom(final PLM_ID createdFrom) {
		this.createdFrom = createdFrom;
	}
}
