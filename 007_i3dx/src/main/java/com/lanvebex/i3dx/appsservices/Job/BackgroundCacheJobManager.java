/*
 * Registers a servlet context listener that keeps application caches warm. On startup, and only
 * when the compass database is reported available, a single-thread scheduler runs populateCaches
 * at once and then every five minutes; on shutdown that scheduler is stopped.
 */
package com.lanvebex.i3dx.appsservices.Job;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class BackgroundCacheJobManager implements ServletContextListener {

	/**
	 * Null unless startup scheduled the job, which contextDestroyed checks for.
	 */
	private ScheduledExecutorService scheduler;

	PackagingServices packagingServices = new PackagingServices();

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		if (EnvPropertyUtil.is3DCompassDatabaseAvailable()) {
			scheduler = Executors.newSingleThreadScheduledExecutor();

			//initial delay = 0, interval = 5 min
			scheduler.scheduleAtFixedRate(new ApplicationCacheRunnable(), 0, 5, TimeUnit.MINUTES);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// scheduler only exists when the database was available at startup
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	/**
	 * Authenticates a fresh Matrix as DB admin, loads every cached application, then runs the
	 * packaging prerequisites; a MatrixException is logged rather than thrown, so it does not
	 * cancel later scheduled runs.
	 */
	public long populateCaches() {
		Logger logger = LoggerFactory.getLogger(BackgroundCacheJobManager.class);

		logger.trace("Task started");
		long start = System.nanoTime();

		Matrix matrix = new Matrix();
		try {
			matrix.authenticateAsDBAdmin();
			ApplicationUtil.fetchAllCached(matrix);
			packagingServices.prerequisite();
		} catch (MatrixException e) {
			logger.error("MatrixException", e);
		}

		// Nanoseconds over 1,000,000 give milliseconds, e.g. 2,500,000,000 ns becomes 2500.
		long end = (System.nanoTime() - start) / 1000000;

		logger.trace("Task finished on: {}ms", end);

		return end;
	}

	private class ApplicationCacheRunnable implements Runnable {

		@Override
		public void run() {
			populateCaches();
		}

	}

}
