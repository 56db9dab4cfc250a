package com.lanvebex.i3dx.compassservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.compassmodel.repositories.FactoryRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Singleton class to manage class instances used for getting data from the repository.</p>
 */
public final class FactoryService {
	/**
	 * Instance logger held by the single instance below.
	 */
	private Logger _LOG = LoggerFactory.getLogger(FactoryService.class);
	
	/**
	 * Eagerly created when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static FactoryService instance = new FactoryService();
	private FactoryService() { }
	
	public static FactoryService getInstance() { return instance; }
	
	/**
	 * <p>Instantiate compass service class by calling factory repository to get repository class instances.</p>
	 * @return {@link CompassServices}
	 */
	public CompassServices getCompassService() {
		_LOG.debug("Factory service instantiating CompassService class without matrix");
		// Every call builds a new CompassServices; only the repository lookup goes through the
		// shared FactoryRepository.
		return new CompassServices(FactoryRepository.getInstance().getCompassRepository());
	}
	
	/**
	 * <p>Instantiate compass service class by calling factory repository to get repository class instances with matrix based filter.</p>
	 * @param matrix
	 * @return {@link CompassServices}
	 */
	public CompassServices getCompassService(Matrix matrix) {
		_LOG.debug("Factory service instantiating CompassService class with matrix");
		// Same as the no-argument form, but the repository is obtained for the given matrix.
		return new CompassServices(FactoryRepository.getInstance().getCompassRepository(matrix));
	}
	
}
