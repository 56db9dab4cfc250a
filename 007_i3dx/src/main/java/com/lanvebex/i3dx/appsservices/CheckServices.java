package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Services that check the content of the database
 *
 */
public class CheckServices {

	private static final Logger logger = LoggerFactory.getLogger(CheckServices.class);

	/**
	 * Check if the business object exists.
	 * 
	 * @param bo
	 * @return true if the business object exists, false otherwise.
	 * @throws MQLException
	 * @throws MatrixException
	 */
	public static boolean exists(Matrix mx, BusinessObject bo) throws MQLException, MatrixException {

		// Each check runs in its own read-only transaction that is always aborted, so it must not
		// be called while the Matrix already has an open transaction it still needs.
		mx.beginTransactionReadOnly();
		boolean exists = mx.exists(bo);
		mx.abort();

		return exists;
	}

	/**
	 * Check if the business object exists and fetch its data.
	 * 
	 * @param mx
	 * @param bo
	 * @return true if the business object exists, false otherwise.
	 * @throws MQLException
	 * @throws MatrixException
	 */
	public static boolean existsWithFetch(Matrix mx, BusinessObject bo) throws MQLException, MatrixException {

		mx.beginTransactionReadOnly();
		if (!mx.exists(bo)) {
			logger.debug("BusinessObject {} does not exist", bo.getName());
			mx.abort();
			return false;
		}
		// Fetching happens inside the same read-only transaction as the existence check; an
		// exception from exists or fetch skips the abort.
		mx.fetch(bo);
		mx.abort();

		return true;
	}

	public static boolean existsWithFetch(Matrix mx, BusinessObject bo, List<String> attrs) throws MQLException, MatrixException {

		mx.beginTransactionReadOnly();
		if (!mx.exists(bo)) {
			logger.debug("BusinessObject {} does not exist", bo.getName());
			mx.abort();
			return false;
		}
		// Only the listed attributes are fetched into bo.
		mx.fetch(bo, attrs);
		mx.abort();

		return true;
	}
}
