package com.lanvebex.i3dx.webapp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * 007's listeners start with the web application: MessagingSync runs its messaging set-up (on
 * premise it subscribes nothing) and BackgroundCacheJobManager runs its first cache refresh (which
 * finds no installed applications in the test kernel).
 */
class AppsServicesListenersTest {

	@Test
	void messagingSyncAndCacheJobRanAtStart() throws Exception {
		// The value is not used; the call is made for its side effect of having the webapp running
		// before the log is read.
		RunningWebapp.url("/");
		// The listeners may log after the webapp first answers, so the log is polled every 100 ms
		// for at most 15 s before the assertions.
		long end = System.currentTimeMillis() + 15000;
		while (!(RunningWebapp.output().contains("MessagingSync - run")
				&& RunningWebapp.output().contains("BackgroundCacheJobManager.populateCaches"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		String out = RunningWebapp.output();
		assertTrue(out.contains("MessagingSync - run"), "MessagingSync did not run");
		assertTrue(out.contains("BackgroundCacheJobManager.populateCaches"), "BackgroundCacheJobManager did not run");
	}
}
