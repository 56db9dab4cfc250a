/*
 * Builds a kernel business-object query whose results are filtered through a ResolutionKey. The
 * setters pass their values straight to a wrapped Query and must be called before getIterator,
 * which runs the query. getIterator checks the where expression and every selectable for
 * relationship navigation, adds the selects that WSIBusinessObject needs, runs the query and wraps
 * its iterator, together with the key, in a WSIBusinessObjectQueryIterator.
 */
package com.lanvebex.i3dx.wsi;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class WSIBusinessObjectQuery {

	private Query _m1Query;
	private ResolutionKey _key;
	// rejects navigation through "to." / "to[" and "from." / "from["
	private static final Pattern _selectWherePattern = Pattern.compile("(to[\\.\\[]|from[\\.\\[])");

	public WSIBusinessObjectQuery(ResolutionKey key) {
		_m1Query = new Query();
		_key = key;
	}

	// BusinessObject where
	public void setBusinessObjectType(String v) {
		_m1Query.setBusinessObjectType(v);
	}

	public void setExpandType(boolean v) {
		_m1Query.setExpandType(v);
	}

	public void setBusinessObjectName(String v) {
		_m1Query.setBusinessObjectName(v);
	}

	public void setBusinessObjectRevision(String v) {
		_m1Query.setBusinessObjectRevision(v);
	}

	public void setOwnerPattern(String v) {
		_m1Query.setOwnerPattern(v);
	}

	public void setVaultPattern(String v) {
		_m1Query.setVaultPattern(v);
	}

	public void setWhereExpression(String v) {
		_m1Query.setWhereExpression(v);
	}

	public void setObjectLimit(short v) {
		_m1Query.setObjectLimit(v);
	}

	public void setCaseSensitiveOverride(boolean v) {
		_m1Query.setCaseSensitiveOverride(v);
	}

	public void setSearchFormat(String v) {
		_m1Query.setSearchFormat(v);
	}

	public WSIBusinessObjectQueryIterator getIterator(Context m1Context, Collection<String> someSelectables,
			short pageSize, List<String> RevisionSort, boolean ascendingOrder)
			throws MatrixException {

		// Runs before anything reaches the kernel, so a rejected expression throws MatrixException
		// without running the query.
		checkSelectWhereExpression(_m1Query.getWhereExpression());

		StringList selectables = checkAndCompleteSelectables(someSelectables);

		// Copies the sort names into a matrix StringList of the same size for the query call.
		StringList revisionSortCopy = new StringList(RevisionSort.size());
		revisionSortCopy.addAll(RevisionSort);
		QueryIterator runQuery = _m1Query.getIterator(m1Context, selectables, pageSize, revisionSortCopy, ascendingOrder);

		WSIBusinessObjectQueryIterator result = new WSIBusinessObjectQueryIterator(m1Context, runQuery, _key, pageSize);
		return result;
	}

	static void checkSelectWhereExpression(String v) throws MatrixException {
		// Searches for the pattern anywhere in the string, so a select such as to.name, or a where
		// clause containing from[, is rejected.
		if (_selectWherePattern.matcher(v).find()) {
			throw new MatrixException(" " + v + " cannot be used in " + WSIBusinessObjectQuery.class.getSimpleName());
		}
	}

	/**
	 * Keeps the caller's selects in their order, duplicates included, and appends whichever of
	 * physicalid, logicalid, majorid, cestamp and type is missing. For example, name and type
	 * become name, type, physicalid, logicalid, majorid, cestamp. Matching is exact and
	 * case-sensitive.
	 */
	private static StringList checkAndCompleteSelectables(Collection<String> someSelectables) throws MatrixException {
		StringList selectables = new StringList(someSelectables.size());
		boolean pid = false;
		boolean logicalid = false;
		boolean majorid = false;
		boolean cestamp = false;
		boolean type = false;

		for (String select : someSelectables) {
			checkSelectWhereExpression(select);

			selectables.add(select);

			if (select.equals("physicalid")) {
				pid = true;
			} else if (select.equals("logicalid")) {
				logicalid = true;
			} else if (select.equals("majorid")) {
				majorid = true;
			} else if (select.equals("cestamp")) {
				cestamp = true;
			} else if (select.equals("type")) {
				type = true;
			}
		}

		// ensure that every needed values are asked
		if (!pid) {
			selectables.add("physicalid");
		}
		if (!logicalid) {
			selectables.add("logicalid");
		}
		if (!majorid) {
			selectables.add("majorid");
		}
		if (!cestamp) {
			selectables.add("cestamp");
		}
		if (!type) {
			selectables.add("type");
		}
		return selectables;
	}

}
