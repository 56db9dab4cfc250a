/*
 * Eager singleton that builds CompassRepositoryImpl instances over a new CompassDataAccessImpl,
 * made either with a given Matrix or with its no-argument constructor.
 */
package com.lanvebex.i3dx.compassmodel.repositories;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.compassmodel.dao.CompassDataAccessImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FactoryRepository {

	private Logger _LOG = LoggerFactory.getLogger(FactoryRepository.class);
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static FactoryRepository instance = new FactoryRepository();

	private FactoryRepository() {
	}

	public static FactoryRepository getInstance() {
		return instance;
	}

	public CompassRepository getCompassRepository() {
		_LOG.debug("Instantiating CompassRepository without matrix");
		// Each call builds a new repository and a new data access; nothing is cached between
		// calls.
		return new CompassRepositoryImpl(new CompassDataAccessImpl());
	}

	public CompassRepository getCompassRepository(Matrix matrix) {
		_LOG.debug("Instantiating CompassRepository with matrix");
		return new CompassRepositoryImpl(new CompassDataAccessImpl(matrix));
	}
}
