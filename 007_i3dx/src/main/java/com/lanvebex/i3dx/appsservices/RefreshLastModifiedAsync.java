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

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous task that refresh the last modified dates of computing environment users.
 * <ul>
 *  <li>if present in <code>Affinity_Policy</code></li>
 *  <li><code>Last Startup</code></li>
 * </ul>
 * 
 * @see ComputingEnvironmentUtil
 */
public class RefreshLastModifiedAsync extends Thread {

	/**
	 * Asynchronous job uses a different 'Matrix' object
	 */
	private Matrix m;
	
	/**
	 * Set of concerned environments
	 */
	private Set<ComputingEnvironment> environments;
	
	/**
	 * Threshold above which it would be better to fetch all 'Affinity_Policy' once, than N times 
	 */
	private static final int THRESHOLD = 1000;
	
	/**
	 * @param context current context
	 */
	public RefreshLastModifiedAsync(final Matrix context) {
		// The cloned context gives this thread its own Matrix, so the caller's context can be used
		// or closed while the job runs.
		try {
			m = new Matrix(context.cloneContext());
		} catch (MatrixException e) {
			LoggerFactory.getLogger(RefreshCompassAsync.class).error("Cannot get frame context to run RefreshLastModifiedAsync", e); //$NON-NLS-1$
			// On failure both m and environments stay null, so a later add() or run() would throw
			// NullPointerException.
			return;
		}
		environments = new HashSet<>();
	}
	
	/**
	 * @param environment an environment to refresh
	 */
	public final void add(final ComputingEnvironment environment) {
		this.environments.add(environment);
	}
	
	/**
	 * Constructor for a single environment
	 *  
	 * @param context current context
	 * @param environment an environment
	 */
	public RefreshLastModifiedAsync(final Matrix context, final ComputingEnvironment environment) {
		this(context);
		this.add(environment);
	}
	

	@Override
	public void run() {
		// Returning here skips opening a transaction when nothing was added.
		if (environments.isEmpty()) {
			return;
		}
		
		// Each environment runs in its own transaction, so one failing environment is logged and
		// the others still get refreshed.
		for(ComputingEnvironment e : environments) {
			try {
				refresh(e);
			} catch (MatrixException | MQLException ex) {
				// A failed environment aborts its open transaction, so the next environment
				// can begin a new one.
				try {
					m.abortIfActive();
				} catch (MatrixException ignore) {
				}
				LoggerFactory.getLogger(RefreshCompassAsync.class).error("Exception during refresh LastModified asynchronous environment " + e.getName(), ex); //$NON-NLS-1$
				 
			}
		}
	}

	/**
	 * Actually refresh the <code>Affinity_Policy</code> for users in the current environment
	 * 
	 * @param environment   the computing environment
	 * @throws MatrixException
	 * @throws MQLException
	 */
	private void refresh(final ComputingEnvironment environment) throws MatrixException, MQLException {
		PCS pcs = new PCS("refresh last modified async").start(); //$NON-NLS-1$
		final Logger logger = LoggerFactory.getLogger(RefreshLastModifiedAsync.class);
		logger.debug("Begin refresh LastModified asynchronous for environment {} threshold {}", environment, THRESHOLD); //$NON-NLS-1$
		
		m.beginTransactionReadWrite();
		pcs.lap("transaction");
			// Users are read inside the write transaction, so the list and the updates come from
			// the same transaction.
			final List<String> users = ComputingEnvironmentUtil.getGrantedUsers(m, environment);
		pcs.lap("users");
		logger.debug("There are {} granted users on environment {}", users.size(), environment); //$NON-NLS-1$
		// Above 1000 users, one bulk fetch plus a map lookup costs less than 1000 single fetches;
		// at exactly 1000 the per-user path is still taken.
		if (users.size() > THRESHOLD) {
			logger.debug("{} is higher than the threshold ({}), fetch all affinities", users.size(), THRESHOLD); //$NON-NLS-1$
			final Map<String, Affinity> affinities = AffinityUtil.mapByUsers(AffinityUtil.fetchAll(m));
			pcs.lap("affinities");
			for (String login : users) {
				// A user without an affinity is skipped for the affinity update but still gets the
				// startup date refreshed.
				final Affinity a = affinities.get(login);
				if (a != null) {
					// refresh the last modified date if existing
					PersonServices.updateLastModified(m, a);
				}
				PersonUtil.updateStartupLastModified(m, login);
			}
			pcs.lap("update");
		} else {
			logger.debug("{} is lower than the threshold ({}), handle users one by one", users.size(), THRESHOLD); //$NON-NLS-1$
			for (String login : users) {
				// fetch unique affinity for each user
				final Affinity a = AffinityUtil.fetch(m, BusinessObjectFactory.getInstance().getPerson(login));
				// and refresh the last modified date
				PersonServices.updateLastModified(m, a);
				PersonUtil.updateStartupLastModified(m, login);
			}
			pcs.lap("update");
		}
		// The commit only happens when every user succeeded; after an exception run() aborts the
		// transaction.
		m.commit();
		pcs.lap("commit").log();
		logger.debug("Done refresh LastModified asynchronous for environment {} threshold {}", environment, THRESHOLD); //$NON-NLS-1$
	}

}
