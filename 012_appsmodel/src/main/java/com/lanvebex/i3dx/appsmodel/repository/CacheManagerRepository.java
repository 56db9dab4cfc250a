/*
 * Declares storage for CacheManager entries, looked up by UUID or by ID and tag, and listed per
 * tag through a given MQLDriver. The nested CacheTag enum maps each tag to its string value.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;

import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

public interface CacheManagerRepository extends CrudRepository {

	CacheManager getCacheManager(String matrixAdminUUID);

	CacheManager getCacheManager(String theId, CacheTag theType);

    Set<CacheManager> getCaches(final MQLDriver cacheDriver, CacheTag value);

    void delete(CacheManager cacheManager) throws MQLException, MatrixException;

    boolean fetch(CacheManager object) throws MQLException;

    boolean exists(CacheManager object) throws MQLException;

    boolean create(CacheManager object) throws MQLException;

    boolean update(CacheManager object) throws MQLException;

    boolean fetch(CacheManager object, List<String> result) throws MQLException;

	enum CacheTag {
		AFFINITY("AFFINITY"),
		PRODUCT("PRODUCT"),
		APPLICATION("APPLICATION"),
		ANY("ANY"),
		NONE(""),
		COMMUNITY_BY_ROLES("COMMUNITY_BY_ROLES"),
		ALLOWED_ROLE_INVITE_PUBLIC("ALLOWED_ROLE_INVITE_PUBLIC");

		private final String value;

		CacheTag(String value) {
			this.value = value;
		}

		/**
		 * Matches case-insensitively and returns the first hit, so "affinity" gives AFFINITY. It
		 * returns null when nothing matches, including for a null argument, because
		 * equalsIgnoreCase(null) is false.
		 */
		public static CacheTag byValue(String theValue) {
			CacheTag result = null;
			for (CacheTag tag: CacheTag.values()
				 ) {
				if (tag.getValue().equalsIgnoreCase(theValue)) {
					result = tag;
					break;
				}
			}
			return result;
		}

		public String getValue() {
			return value;
		}

		/**
		 * True only for NONE, the one tag whose value is empty.
		 */
		public boolean isNone() {
			return this.getValue().isEmpty();
		}
	}

}
