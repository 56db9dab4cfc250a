/*
 * Event subtype that stores the given PLM_ID, adding no fields.
 */
package com.lanvebex.i3dx.changelog.event;

import com.lanvebex.i3dx.PLM_ID;

public final class UpdateEvent extends Event {
	public UpdateEvent(final PLM_ID cid) {
		super(cid);
	}
}
