package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class enqueues computing environments to asynchronously revoke the acceptance of legal agreements or cookies
 * by the users of those environments.
 * 
 * @see HasMembersUtil
 */
public class UnacceptAsync extends Thread {

	/**
	 * Asynchronous job uses a different 'Matrix' object
	 */
	private Matrix m;

	/**
	 * Set of concerned environments
	 */
	private Set<ComputingEnvironment> environments;
	
	/**
	 * Type of acceptance to revoke
	 */
	private Type type;
	
	/**
	 * Types of acceptance to revoke
	 */
	public enum Type {
		/**
		 * Each constant maps to the two flags of unacceptLegal: terms of use first, data
		 * protection second.
		 */
		TOS_ONLY, // only GTU
		DP_ONLY,  // data protection only
		TOS_AND_DP,
		COOKIES,
	}

	/**
	 * @param context current context
	 * @param type type of acceptance to revoke
	 */
	public UnacceptAsync(final Matrix context, final Type type) {
		try {
			// The cloned context gives this thread its own Matrix, separate from the caller's.
			m = new Matrix(context.cloneContext());
		} catch (MatrixException e) {
			LoggerFactory.getLogger(UnacceptAsync.class).error("Cannot get frame context to run UnacceptAsync", e); //$NON-NLS-1$
			// On failure m, type and environments stay null; add(), addAll() and run() would then
			// throw NullPointerException.
			return;
		}
		this.type = type;
		environments = new HashSet<>();
	}

	/**
	 * Constructor for a single environment
	 * 
	 * @param context current context
	 * @param type type of acceptance to revoke
	 * @param environment an environment
	 */
	public UnacceptAsync(final Matrix context, final Type type, final ComputingEnvironment environment) {
		this(context, type);
		this.add(environment);
	}

	/**
	 * Constructor for several environments
	 * 
	 * @param context current context
	 * @param type type of acceptance to revoke
	 * @param environments a collection of environments
	 */
	public UnacceptAsync(final Matrix context, final Type type, final Collection<ComputingEnvironment> environments) {
		this(context, type);
		// Environments go into a HashSet, so duplicates are handled only once.
		this.addAll(environments);
	}

	/**
	 * @param environment an environment to handle
	 */
	public final void add(final ComputingEnvironment environment) {
		this.environments.add(environment);
	}

	/**
	 * @param environments a collection of environments to handle
	 */
	public final void addAll(final Collection<ComputingEnvironment> environments) {
		this.environments.addAll(environments);
	}

	@Override
	public void run() {
		// Returning here skips opening a transaction when nothing was added.
		if (environments.isEmpty()) {
			return;
		}

		for (ComputingEnvironment e : environments) {
			try {
				unaccept(e);
			} catch (MatrixException | MQLException ex) {
				// The open transaction is aborted before the next environment, because the next
				// one begins a new transaction on the same m.
				try {
					m.abortIfActive();
				} catch (MatrixException ex2) {
					// A failure while aborting is logged separately, so the original cause is
					// still logged below.
					LoggerFactory.getLogger(UnacceptAsync.class)
							.error("Exception during unaccept asynchronous for environment " + e.getName() + " : abort", //$NON-NLS-1$
									ex2);
				}
				LoggerFactory.getLogger(UnacceptAsync.class)
						.error("Exception during unaccept asynchronous for environment " + e.getName(), ex);
																										
			}
		}
	}

	/**
	 * Actually revoke the acceptances on the computing environment
	 * 
	 * @param environment the computing environment
	 * @throws MatrixException
	 * @throws MQLException
	 */
	private void unaccept(final ComputingEnvironment environment) throws MatrixException, MQLException {
		PCS pcs = new PCS("unaccept-async");
		final Logger logger = LoggerFactory.getLogger(UnacceptAsync.class);
		pcs.comment("Type " + type.toString());
		logger.debug("Begin unaccept asynchronous for environment {} type {}", environment, type); //$NON-NLS-1$

		// Each environment runs in its own transaction, so earlier environments stay committed
		// when a later one fails.
		m.beginTransactionReadWrite();
		pcs.lap("transaction");

		// Unaccept legal agreements or cookies
		switch (this.type) {
		case TOS_ONLY:
			HasMembersUtil.unacceptLegal(m, environment, true, false);
			break;
		case DP_ONLY:
			HasMembersUtil.unacceptLegal(m, environment, false, true);
			break;
		case TOS_AND_DP:
			HasMembersUtil.unacceptLegal(m, environment, true, true);
			break;
		case COOKIES:
			HasMembersUtil.unacceptCookies(m, environment);
			break;
		// Every constant is handled above; this branch only matters for a constant added later,
		// which would commit with no change.
		default:
			break;
		}

		pcs.lap("unaccept");
		m.commit();
		pcs.lap("commit").log();
		logger.debug("Done unaccept asynchronous for environment {} type {}", environment, type); //$NON-NLS-1$
	}

}
