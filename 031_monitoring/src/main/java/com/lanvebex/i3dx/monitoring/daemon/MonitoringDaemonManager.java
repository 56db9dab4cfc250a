/*
 * On web application start, runs MonitoringDaemon on one daemon thread, waiting
 * MONITORING_INTERVAL_MS after each run ends, but only when ContextUtil reports that push context
 * is available. On shutdown the scheduler is stopped and its thread is interrupted.
 */
package com.lanvebex.i3dx.monitoring.daemon;

import com.lanvebex.i3dx.util.ContextUtil;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Schedule kernel monitoring in a daemon thread on context initialization.
 */
@WebListener
public class MonitoringDaemonManager implements ServletContextListener {

	public static final int MONITORING_INTERVAL_MS = 10000;
	private static final String THREAD_NAME = "KernelMonitoringDaemon";
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(MonitoringDaemonManager.class);

	private ScheduledExecutorService _scheduler;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		if (ContextUtil.isPushContextAvailable()) {
			_scheduler = Executors.newSingleThreadScheduledExecutor(this::newThread);
			// The first run starts at once, and each later run waits a fixed delay after the
			// previous one ends. The MonitoringDaemon constructor builds its first context here on
			// the listener thread, before scheduling.
			_scheduler.scheduleWithFixedDelay(new MonitoringDaemon(), 0, MONITORING_INTERVAL_MS, TimeUnit.MILLISECONDS);
			LOGGER.info("Kernel monitoring scheduled successfully (thread name = {}, interval = {} ms)", THREAD_NAME, MONITORING_INTERVAL_MS);
		} else {
			LOGGER.info("Push context not available, kernel monitoring disabled");
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Null when scheduling was skipped at start.
		if (_scheduler != null) {
			_scheduler.shutdownNow();
		}
	}

	private Thread newThread(Runnable r) {
		Thread daemonThread = new Thread(null, r, THREAD_NAME);
		// A daemon thread, so it does not keep the JVM from exiting.
		daemonThread.setDaemon(true);
		return daemonThread;
	}

}
