/*
 * Names the fixed selectable keys used in matrix queries and groups them into the lists that must
 * be selected when loading business objects or relationships. It also holds two sizing numbers.
 * Only static final members are shared, and the private constructor prevents instances.
 */
package com.lanvebex.i3dx.api.contenttracker;

import matrix.util.StringList;

class Constants {
	/*
	 * Selectables used in matrix queries
	 */
	protected static final String SELECTABLE_PHYSICALID = "physicalid";
	protected static final String SELECTABLE_LOGICALID = "logicalid";
	protected static final String SELECTABLE_MAJORID = "majorid";
	protected static final String SELECTABLE_TYPE = "type";
	protected static final String SELECTABLE_CESTAMP = "cestamp";
	protected static final String SELECTABLE_FROM_PHYSICALID = "from.physicalid";
	protected static final String SELECTABLE_TO_PHYSICALID = "to.physicalid";
	protected static final String SELECTABLE_OID = "oid";

	protected static final int CACHESIZE = 1025;

	protected static final int BATCHSIZE = 500;

	private Constants() {
	}

	/**
	 * The relationship list repeats the five business-object selectables in the same order, then
	 * appends the physical ids of both ends of the relationship.
	 */
	protected static final StringList MANDATORY_SELECTABLES_BO = new StringList(new String[]{SELECTABLE_PHYSICALID, SELECTABLE_LOGICALID, SELECTABLE_MAJORID, SELECTABLE_TYPE, SELECTABLE_CESTAMP});
	protected static final StringList MANDATORY_SELECTABLES_REL = new StringList(new String[]{SELECTABLE_PHYSICALID, SELECTABLE_LOGICALID, SELECTABLE_MAJORID, SELECTABLE_TYPE, SELECTABLE_CESTAMP, SELECTABLE_FROM_PHYSICALID, SELECTABLE_TO_PHYSICALID});

}
