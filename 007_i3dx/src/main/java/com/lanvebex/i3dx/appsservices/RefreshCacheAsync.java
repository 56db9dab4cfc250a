/*
 * Refreshes per-user cached data of one or more environments in a background thread. Callers add
 * environments and choose flags through the chainable flush methods before start. run then
 * refreshes each environment in its own read-write transaction on a cloned context. For each
 * granted user it can update the affinity's last-modified value, erase its compass ID, and update
 * the startup last-modified value. An environment that fails is rolled back and logged, and the
 * loop goes on with the next one.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshCacheAsync extends Thread {

	private Matrix context;
	private Set<ComputingEnvironment> environments;
	/**
	 * All flags start false; with none set, refresh still opens and commits a transaction but
	 * changes nothing.
	 */
	private boolean flushStartup = false;
	private boolean flushLastModified = false;
	private boolean flushCompass = false;

	/**
	 * Above this many granted users, affinities are fetched in one bulk call instead of one call
	 * per user.
	 */
	private static final int THRESHOLD = 1000;

	public RefreshCacheAsync(Matrix _context) {
		try {
			this.context = new Matrix(_context.cloneContext());
		} catch (MatrixException e) {
			LoggerFactory.getLogger(RefreshCompassAsync.class).error("Cannot get frame context to run RefreshCacheAsync",
					e);
			return;
		}
		this.environments = new HashSet<>();
	}

	public RefreshCacheAsync(Matrix _context, ComputingEnvironment environment) {
		this(_context);
		this.add(environment);
	}

	/**
	 * The set ignores an environment that is already present, as decided by ComputingEnvironment
	 * equality, so that environment is refreshed only once.
	 */
	public final void add(ComputingEnvironment environment) {
		this.environments.add(environment);
	}

	public RefreshCacheAsync flushStartup() {
		this.flushStartup = true;
		return this;
	}

	public RefreshCacheAsync flushLastModified() {
		this.flushLastModified = true;
		return this;
	}

	public RefreshCacheAsync flushCompass() {
		this.flushCompass = true;
		return this;
	}

	@Override
	public void run() {
		if (!this.environments.isEmpty()) {
			for (ComputingEnvironment environment : this.environments) {
				try {
					this.refresh(environment);
				} catch (MatrixException | MQLException e) {
					try {
						// Rolls back the transaction that refresh left open, so the next
						// environment can begin its own.
						this.context.abortIfActive();
					} catch (MatrixException ignore) {
					}
					LoggerFactory.getLogger(RefreshCompassAsync.class).error(
							"Exception during refresh RefreshCacheAsync asynchronous environment " + environment.getName(),
							e);
				}
			}
		}
	}

	private void refresh(ComputingEnvironment platform) throws MatrixException, MQLException {
		PCS pcs = new PCS("refresh last modified async").start();
		Map<String, Affinity> affinities = new HashMap<>();
		Logger logger = LoggerFactory.getLogger(RefreshCacheAsync.class);
		logger.debug("Begin refresh of caches asynchronous for environment {} threshold {}", platform, THRESHOLD);
		this.context.beginTransactionReadWrite();
		pcs.lap("transaction");

		// update all granted users
		List<String> users = ComputingEnvironmentUtil.getGrantedUsers(this.context, platform);
		pcs.lap("users");
		logger.debug("There are {} granted users on environment {}", users.size(), platform);
		// Example: 1500 users exceeds 1000, so all affinities are fetched once and mapped by user
		// ID; 200 users take the else branch and make 200 single fetches.
		if (users.size() > THRESHOLD) {
			logger.debug("{} is higher than the threshold ({}), fetch all affinities", users.size(), THRESHOLD);
			if ((this.flushLastModified || this.flushCompass)) {
				affinities = AffinityUtil.mapByUsers(AffinityUtil.fetchAll(this.context));
			}
			pcs.lap("affinities");
			for (String userID : users) {
				// Users with no affinity in the map, or every user when the map is empty, get no
				// last-modified or compass update but still get the startup update.
				if ((this.flushLastModified || this.flushCompass) && ! affinities.isEmpty()) {
					Affinity affinity = affinities.get(userID);
					if (affinity != null) {
						if (this.flushLastModified) {
							PersonServices.updateLastModified(this.context, affinity);
						}
						if (this.flushCompass) {
							PersonServices.eraseCompassID(this.context, affinity);
						}
					}
				}
				if (this.flushStartup) {
					PersonUtil.updateStartupLastModified(this.context, userID);
				}
			}
			pcs.lap("update");
		} else {
			logger.debug("{} is lower than the threshold ({}), handle users one by one", users.size(), THRESHOLD);
			for (String userID : users) {
				if (this.flushLastModified || this.flushCompass) {
					Affinity affinity = AffinityUtil.fetch(this.context, BusinessObjectFactory.getInstance().getPerson(userID));
					if (this.flushLastModified) {
						PersonServices.updateLastModified(this.context, affinity);
					}
					if (this.flushCompass) {
						PersonServices.eraseCompassID(this.context, affinity);
					}
				}
				if (this.flushStartup) {
					PersonUtil.updateStartupLastModified(this.context, userID);
				}
			}
			pcs.lap("update");
		}
		// Commits the updates of all users of this environment together; an exception before this
		// point leaves the transaction for run to abort.
		this.context.commit();
		pcs.lap("commit").log();

		logger.debug("Done refresh LastModified asynchronous for environment {} threshold {}", platform, THRESHOLD);
	}

}
