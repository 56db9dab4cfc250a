/*
 * Counts failures and opens the breaker once the count reaches a trigger read from properties.
 * isOpen and failure both call refresh first, and refresh clears all state once the last failure
 * or the opening is older than its time limit. Reset sets both timestamps to Long.MAX_VALUE, which
 * makes the elapsed time negative, so nothing expires until a failure is recorded.
 */
package com.lanvebex.i3dx.pno.usersgroup.client;

import java.util.Properties;

import org.slf4j.Logger;

public class UsersGroupCircuitBreaker {

	private final int failureCountTrigger;
	private final long openDuration;
	private final long lifeTime;

	private int failureCount;
	private long lastFailureAt;
	private boolean open;
	private long openedAt;

	public UsersGroupCircuitBreaker(Properties properties, Logger LOG) {
		failureCountTrigger = Integer.parseInt(properties.getProperty("UGBreaker.failuresBeforeOpen", "15"));
		openDuration = Long.parseLong(properties.getProperty("UGBreaker.timeAfterOpen", "15000"));
		lifeTime = Long.parseLong(properties.getProperty("UGBreaker.timeAfterFailure", "15000"));
		LOG.info("UsersGroupClient Breaker: created");
		LOG.info("         with parameters: failuresBeforeOpen=" + failureCountTrigger + ", timeAfterOpen=" + openDuration + ", timeAfterFailure=" + lifeTime);
		reset();
	}

	public boolean isOpen() {
		refresh();
		return open;
	}

	public void failure() {
		refresh();
		lastFailureAt = System.currentTimeMillis();
		++failureCount;
		// With the default trigger of 15, the fifteenth failure opens the breaker only if each
		// failure came within 15000 ms of the one before.
		if (failureCount >= failureCountTrigger) {
			// This keeps the first opening time, so later failures do not extend the open period.
			if (!open) {
				openedAt = System.currentTimeMillis();
				open = true;
			}
		}
	}

	private void refresh() {
		if ((System.currentTimeMillis() - lastFailureAt) > lifeTime) {
			reset();
		}
		if ((System.currentTimeMillis() - openedAt) > openDuration) {
			reset();
		}
	}

	private void reset() {
		failureCount = 0;
		lastFailureAt = Long.MAX_VALUE;
		openedAt = Long.MAX_VALUE;
		open = false;
	}

}
