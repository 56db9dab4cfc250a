/*
 * Builds a matrix business-object query and turns it into a WSIBusinessObjectQueryIterator. The
 * setters forward their filters to the wrapped matrix Query, except the object limit, which is
 * kept here and given to the iterator. getIterator first validates the where expression and the
 * caller's selectables. It then runs the matrix query selecting only physicalid, so the full
 * selectables are applied later, when the iterator reloads each page through WSILoadServices.
 */
package com.lanvebex.i3dx.api.contenttracker;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class WSIBusinessObjectQuery {
	private Query _m1Query;
	private WSIContentResolver _contentResolver;
	/**
	 * Matches any occurrence of "to." "to[" "from." or "from[", that is, navigation to either end
	 * of a relationship.
	 */
	private static final Pattern _selectWherePattern = Pattern.compile("(to[\\.\\[]|from[\\.\\[])");
	/**
	 * -1 means no limit. The iterator treats it the same way.
	 */
	private int _objectLimit = -1;
	
	
	/**
	 * Constructor
	 *
	 * @param contentResolver
	 */
	public WSIBusinessObjectQuery(WSIContentResolver contentResolver) {
		_m1Query = new Query();
		_contentResolver = contentResolver;
	}

	public WSIBusinessObjectQueryIterator getIterator(Context context, Collection<String> expr, short pageSize, List<String> expand, boolean includeMeta) throws MatrixException {
		// The where expression set through setWhereExpression is checked once, at iteration time,
		// not when it is set.
		checkSelectWhereExpression(_m1Query.getWhereExpression());
		StringList selectables = checkAndCompleteSelectables(expr);
		
		StringList expandStringList = new StringList(expand.size());
		expandStringList.addAll(expand);
		
		/* Build WSIBusinessObjectQueryIterator around a matrix.db.QueryIterator.
		 * A minimal matrix query is built as the selectable are set to "physicalid" only.
		 * This is done to avoid memory consumed by the aggregation of a huge number of matrix.db.BusinessObjectWithSelect
		 * along the iteration. Moreover that would be useless since  BusinessObjectWithSelect have to be reloaded 
		 * (as WSIBusinessObject) thought WSILoadServices. 
		 */
		QueryIterator iter = _m1Query.getIterator(context, new StringList("physicalid") ,pageSize,expandStringList,includeMeta);
		// The completed selectables are passed to the iterator, not to the matrix query. That is
		// why checking them here covers what is finally selected on each object.
		return new WSIBusinessObjectQueryIterator(context,iter, _contentResolver, selectables, pageSize, _objectLimit);
	}
	
	/**
	 * Any match throws a MatrixException that quotes the offending expression. Otherwise the
	 * method returns normally.
	 */
	private void checkSelectWhereExpression(String expression) throws MatrixException {
		Matcher matcher = _selectWherePattern.matcher(expression);
		if (matcher.find()) {
			throw new MatrixException(" " + expression + " cannot be used in WSIBusinessObject");
		}
	}
	
	/**
	 * Copies the caller's selectables in order, validating each one. It then appends whichever of
	 * physicalid, logicalid, majorid, cestamp and type is missing, in that order. For example,
	 * ["type","description"] becomes
	 * ["type","description","physicalid","logicalid","majorid","cestamp"]. Duplicates from the
	 * caller are kept.
	 */
	private StringList checkAndCompleteSelectables(Collection<String> selectables) throws MatrixException {
		StringList newList = new StringList(selectables.size());
		boolean physicalIdAdded = false, logicalIdAdded = false, majorIdAdded = false, timestampAdded = false, typeAdded = false;
		for (String expr : selectables) {
			this.checkSelectWhereExpression(expr);
			newList.add(expr);
			if ( expr.equals(Constants.SELECTABLE_PHYSICALID)) {
				physicalIdAdded = true;
			} else if ( expr.equals(Constants.SELECTABLE_LOGICALID)) {
				logicalIdAdded = true;
			} else if ( expr.equals(Constants.SELECTABLE_MAJORID)) {
				majorIdAdded = true;
			} else if ( expr.equals(Constants.SELECTABLE_CESTAMP)) {
				timestampAdded = true;
			} else if ( expr.equals(Constants.SELECTABLE_TYPE)) {
				typeAdded = true;
			}
		}
		
        if (!physicalIdAdded) {
			newList.add(Constants.SELECTABLE_PHYSICALID);
		}
        if (!logicalIdAdded) {
			newList.add(Constants.SELECTABLE_LOGICALID);
		}
        if (!majorIdAdded) {
			newList.add(Constants.SELECTABLE_MAJORID);
		}
        if (!timestampAdded) {
			newList.add(Constants.SELECTABLE_CESTAMP);
		}
        if (!typeAdded) {
			newList.add(Constants.SELECTABLE_TYPE);
		}
        return newList;		
	}
	
	public void setBusinessObjectName(String name) {
		_m1Query.setBusinessObjectName(name);
	}

	public void setBusinessObjectRevision(String rev) {
		_m1Query.setBusinessObjectRevision(rev);
	}

	public void setBusinessObjectType(String type) {
		_m1Query.setBusinessObjectType(type);
	}

	public void setCaseSensitiveOverride(boolean isCaseSensitive) {
		_m1Query.setCaseSensitiveOverride(isCaseSensitive);
	}

	public void setExpandType(boolean isExpandType) {
		_m1Query.setExpandType(isExpandType);
	}

	/**
	 * Only a short can be given, so limits above 32767 cannot be set. A negative value other than
	 * -1 is stored as is.
	 */
	public void setObjectLimit(short limit) {
		_objectLimit = limit;
	}

	public void setOwnerPattern(String pattern) {
		_m1Query.setOwnerPattern(pattern);
	}

	public void setSearchFormat(String fmt) {
		_m1Query.setSearchFormat(fmt);
	}

	public void setVaultPattern(String pattern) {
		_m1Query.setVaultPattern(pattern);
	}

	public void setWhereExpression(String expr) {
		_m1Query.setWhereExpression(expr);
	}
}
