/*
 * Erases compass IDs and updates the startup last-modified value for users of one or more
 * environments in a background thread. Each environment runs in its own read-write transaction on
 * a cloned context. With a role set, only users holding that role on the platform are processed;
 * otherwise all granted users are. When the setter enables it, a notification thread about a
 * platform name change is started for the same users before the commit. A failing environment is
 * rolled back and logged, and the other environments still run.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.NotificationThread;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshCompassAsync extends Thread {

	private Matrix context;
	private Set<ComputingEnvironment> environments;
	private String role;
	private boolean sendNotificationForPlatformNameChange;

	/**
	 * Used only in log messages; no branch in this class depends on it.
	 */
	private static final int THRESHOLD = 1000;

	public RefreshCompassAsync(Matrix _context) {
		try {
			this.context = new Matrix(_context.cloneContext());
		} catch (MatrixException e) {
			LoggerFactory.getLogger(RefreshCompassAsync.class)
					.error("Cannot get frame context to run RefreshCompassAsync", e);
			return;
		}
		this.environments = new HashSet<>();
	}

	public RefreshCompassAsync(Matrix _context, ComputingEnvironment environment) {
		this(_context);
		this.add(environment);
	}

	public RefreshCompassAsync(Matrix context, Collection<ComputingEnvironment> environments) {
		this(context);
		this.addAll(environments);
	}

	/**
	 * Limits processing to users holding role on the platform named platformName; the environment
	 * object is built from that name alone.
	 */
	public RefreshCompassAsync(Matrix context, String platformName, String role) {
		this(context);
		this.add(new ComputingEnvironment(platformName));
		this.role = role;
	}

	public final void add(ComputingEnvironment environment) {
		this.environments.add(environment);
	}

	public final void addAll(Collection<ComputingEnvironment> environments) {
		this.environments.addAll(environments);
	}

	@Override
	public void run() {
		if (!this.environments.isEmpty()) {
			for (ComputingEnvironment environment : this.environments) {
				try {
					this.refresh(environment);
				} catch (MatrixException | MQLException e) {
					try {
						// Rolls back the open transaction so the next environment starts cleanly.
						this.context.abortIfActive();
					} catch (MatrixException ignore) {
					}
					LoggerFactory.getLogger(RefreshCompassAsync.class).error(
							"Exception during refresh compass asynchronous environment " + environment.getName(), e);
				}
			}
		}
	}

	private void refresh(ComputingEnvironment platform) throws MatrixException, MQLException {
		PCS pcs = new PCS("refresh compass async").start();
		Logger logger = LoggerFactory.getLogger(RefreshCompassAsync.class);
		logger.debug("Begin refresh compass asynchronous for environment {} threshold {}", platform, THRESHOLD);
		this.context.beginTransactionReadWrite();
		pcs.lap("transaction");

		// users holding the role, or all granted users when no role is set
		List<String> users;

		// Example: role "R1" on platform "P1" asks the user-role repository for entries matching
		// P1 and the set {R1}, then keeps their user IDs.
		if (this.role != null) {
			users = FactoryRepository.getInstance().getUserRoleRepository(this.context)
					.getUserRole(platform.getName(), new HashSet<>(Arrays.asList(this.role))).stream().distinct()
					.map(UserRole::getUserID).collect(Collectors.toList());
		} else {
			users = ComputingEnvironmentUtil.getGrantedUsers(this.context, platform);
		}

		pcs.lap("users");
		logger.debug("There are {} granted users on environment {}", users.size(), platform);

		// users are always handled one by one here
		logger.debug("{} is lower than the threshold ({}), handle users one by one", users.size(), THRESHOLD);
		for (String userID : users) {
			// For each user, the compass ID is erased before the startup update, both inside the
			// open transaction.
			PersonServices.eraseCompassID(this.context, BusinessObjectFactory.getInstance().getPerson(userID));
			PersonUtil.updateStartupLastModified(this.context, userID);
		}
		pcs.lap("erase");

		if (this.sendNotificationForPlatformNameChange) {
			// The notification thread gets this thread's context and the same user list, and is
			// started before the commit below.
			NotificationThread.NotificationThreadSendChangePlatformName notificationThread = new NotificationThread.NotificationThreadSendChangePlatformName(
					context, platform.getName(), users, platform.getDisplayName());
			notificationThread.setName("NotificationThreadSendChangePlatformName");
			notificationThread.start();
			pcs.lap("sendNotificationForPlatformNameChange");
		}

		this.context.commit();
		pcs.lap("commit").log();

		logger.debug("Done refresh compass asynchronous for environment {} threshold {}", platform, THRESHOLD);
	}

	/**
	 * Read inside refresh, so set it before start for it to apply to every environment.
	 */
	public void setSendNotificationForPlatformNameChange(boolean sendNotificationForPlatformNameChange) {
		this.sendNotificationForPlatformNameChange = sendNotificationForPlatformNameChange;
	}
}
