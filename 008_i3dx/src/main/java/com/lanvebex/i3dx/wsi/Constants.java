/*
 * Select names and sizes shared by the package: the keys read from kernel select results, and the
 * fixed lists of those keys that business-object and relationship reads must request.
 */
package com.lanvebex.i3dx.wsi;

import matrix.util.StringList;

@SuppressWarnings("nls")
class Constants {
	private Constants() {
	}

	protected static final String SELECTABLE_PHYSICALID = "physicalid";
	protected static final String SELECTABLE_LOGICALID = "logicalid";
	protected static final String SELECTABLE_MAJORID = "majorid";
	protected static final String SELECTABLE_TYPE = "type";
	protected static final String SELECTABLE_CESTAMP = "cestamp";
	protected static final String SELECTABLE_FROM_PHYSICALID = "from.physicalid";
	protected static final String SELECTABLE_TO_PHYSICALID = "to.physicalid";
	protected static final String SELECTABLE_OID = "oid";
	protected static final StringList MANDATORY_SELECTABLES_BO = new StringList(
			new String[] { SELECTABLE_PHYSICALID, SELECTABLE_LOGICALID, SELECTABLE_MAJORID, SELECTABLE_TYPE,
					SELECTABLE_CESTAMP });
	/**
	 * Holds the same five keys as the business-object list, plus the physical ids of the
	 * relationship's two ends.
	 */
	protected static final StringList MANDATORY_SELECTABLES_REL = new StringList(new String[] { SELECTABLE_PHYSICALID,
			SELECTABLE_LOGICALID, SELECTABLE_MAJORID, SELECTABLE_TYPE, SELECTABLE_CESTAMP, SELECTABLE_FROM_PHYSICALID,
			SELECTABLE_TO_PHYSICALID });
	protected static final int CACHESIZE = 1025;
	/**
	 * Defined as CACHESIZE, so changing the cache size also changes the batch size.
	 */
	protected static final int BATCHSIZE = CACHESIZE;

}
