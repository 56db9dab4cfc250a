/*
 * Event subtype that only passes the component PLM_ID to Event.
 */
package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

public final class DeleteEvent extends Event {
	public DeleteEvent(final PLM_ID cid) {
		super(cid);
	}
}
