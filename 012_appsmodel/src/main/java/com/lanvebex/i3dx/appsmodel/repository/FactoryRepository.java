package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.flattable.AuditEventRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.flattable.RelationshipRepositoryFlatTableImpl;
import com.lanvebex.i3dx.appsmodel.repository.flattable.UserRoleRepositoryFlatTableImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.Affinity2RepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.BusinessExperienceRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.CacheManagerRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.RelationshipRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.UserRoleRepositoryImpl;

import matrix.db.Context;

/**
 * <p>
 * Factory to get instance of objects to access to the persistence back-end
 * </p>
 *
 */
public final class FactoryRepository {

	/**
	 * A single eager instance is shared by every caller, and so is the cached flat table flag.
	 */
	private static FactoryRepository instance = new FactoryRepository();

	/**
	 * Null means not yet decided. The first isFlatTable call reads the feature and caches it for
	 * the rest of the process.
	 */
	private Boolean isFlatTable = null;

	private FactoryRepository() {
	}

	/**
	 * @return factory instance
	 */
	public static FactoryRepository getInstance() {
		return instance;
	}

	/**
	 * @param isFlatTable whether the flat table repositories are used, null to read it from the features
	 */
	public void setFlatTable(Boolean isFlatTable) {
		// Setting null makes the next repository request read the feature again; true or false
		// overrides the feature.
		this.isFlatTable = isFlatTable;
	}

	private boolean isFlatTable(Matrix matrix) {
		if (isFlatTable == null) {
			// The flag is read using whichever matrix arrives first and is never refreshed by
			// later matrices. There is no synchronization, so concurrent first calls may each read
			// the feature.
			isFlatTable = FactoryRepository.getInstance().getFeatureRepository(matrix).isUserRoleFlatTableActivated();
		}
		return isFlatTable.booleanValue();
	}

	/**
	 * @return repository to manage user role
	 */
	public UserRoleRepository getUserRoleRepository(Matrix matrix) {
		// Both user role and relationship repositories follow the same cached flag, so they always
		// use the same storage.
		if (isFlatTable(matrix)) {
			return new UserRoleRepositoryFlatTableImpl(matrix);
		} else {
			return new UserRoleRepositoryImpl(matrix);
		}
	}

	/**
	 * @return repository to manage affinity
	 */
	public AffinityRepository getAffinityRepository(Matrix matrix) {
		// Unlike user roles, affinity is always served by the same implementation, whatever the
		// flat table flag says.
		return new Affinity2RepositoryImpl(matrix);
	}

	/**
	 * @return repository to manage cache
	 */
	public CacheManagerRepository getCacheManagerRepository(Matrix matrix) {
		return new CacheManagerRepositoryImpl(matrix);
	}

	/**
	 * Return a repository to manage business experience
	 * 
	 * @param matrix
	 * @return repository to manage business experience
	 */
	public BusinessExperienceRepository getBusinessExperienceRepository(Matrix matrix) {
		return new BusinessExperienceRepositoryImpl(matrix);
	}

	/**
	 * @param matrix
	 * @return repository to manage relationships
	 */
	public RelationshipRepository getRelationshipRepository(Matrix matrix) {
		if (isFlatTable(matrix)) {
			return new RelationshipRepositoryFlatTableImpl(matrix);
		} else {
			return new RelationshipRepositoryImpl(matrix);
		}
	}

	/**
	 * @param matrix
	 * @return repository to manage features
	 */
	public FeatureRepository getFeatureRepository(Matrix matrix) {
		return new FeatureRepositoryImpl(matrix);
	}

	/**
	 * @param context
	 * @return repository to manage audit events
	 */
	public IAuditEventRepository getAuditEventRepository(Context context) {
		return new AuditEventRepositoryImpl(context);
	}
}
