/*
 * Builds and runs a kernel relationship query and wraps the results in an iterator that resolves
 * them into WSIRelationship objects. Name, type, case sensitivity, vault pattern and where
 * expression go straight to the wrapped RelationshipQuery, while the object limit is kept here.
 * getIterator rejects select-where syntax and asks the kernel only for each relationship's
 * physicalid. It passes the completed selectables to the iterator, which uses them when loading
 * relationships by content id. Setters must be called before getIterator.
 */
package com.lanvebex.i3dx.api.contenttracker;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Wrapper of matrix.db.RelationshipQuery
 */
public class WSIRelationshipQuery {

	private RelationshipQuery _m1Query;
	private WSIContentResolver _contentResolver;
	/**
	 * Finds "to." "to[" "from." or "from[" anywhere, as in "to[Owner].name"; such text is refused
	 * in the where expression and in every selectable.
	 */
	private static final Pattern _selectWherePattern = Pattern.compile("(to[\\.\\[]|from[\\.\\[])");
	/**
	 * -1 means no limit; copied into each iterator created afterwards.
	 */
	private int objectLimit = -1;

	public WSIRelationshipQuery(WSIContentResolver resolver) {
		this._m1Query = new  RelationshipQuery();
		this._contentResolver = resolver;

	}

	public WSIRelationshipQueryIterator getIterator(Context context, Collection<String> selectables, short pagesize, List<String> relSelectables, boolean getTo) throws MatrixException {
		// Checked only at iteration time, so a bad where expression fails here with a
		// MatrixException before the kernel query runs.
		checkSelectWhereExpression(_m1Query.getWhereExpression());

		StringList obj_selectables = checkAndCompleteSelectables(selectables);
		StringList rels_selectables = new StringList(relSelectables.size());
		rels_selectables.addAll(relSelectables);

		// We add physicalid mandatory relationship select to make tracking correct relationships
		StringList relationship_selectables = new StringList(1);
		// The caller's object selectables are not sent to the kernel. The iterator applies them
		// when it reloads each matching relationship, so only this id is needed to pair kernel
		// rows with loaded relationships.
		relationship_selectables.add("physicalid");


		RelationshipQueryIterator iter = _m1Query.getIterator(context,
				relationship_selectables,
				pagesize,
				rels_selectables,
				getTo);

		return new WSIRelationshipQueryIterator(context, iter, _contentResolver, obj_selectables, pagesize, objectLimit);
	}

	private void checkSelectWhereExpression(String expression) throws MatrixException {
		if (_selectWherePattern.matcher(expression).find()) {
			throw new MatrixException(" " + expression + " cannot be used in WSIRelationship");
		}
	}

	/**
	 * Copies the caller's selectables in order, rejecting any with select-where syntax, then
	 * appends each mandatory field not already present. Example: ["name"] becomes
	 * ["name","physicalid","logicalid","majorid","cestamp","type"]. Here physicalid is forced
	 * instead of owner.physicalid, and the iterator reads physicalid from each loaded relationship
	 * to match it with kernel rows.
	 */
	private StringList checkAndCompleteSelectables(Collection<String> selectables) throws MatrixException {
		StringList obj_selectables = new StringList(selectables.size());

		boolean physicalIdFound = false;
		boolean logicalIdFound = false;
		boolean majorIdFound = false;
		boolean cestampFound = false;
		boolean typeFound = false;

		for (String obj_select : selectables) {

			// Check that we're not using a select where to import
			checkSelectWhereExpression(obj_select);

			// Add select to kernel selection
			obj_selectables.add(obj_select);

			// Check if we already have in selectables physicalid, logicalid, majorid, cestamp and type
			if (obj_select.equals("physicalid")) {
				physicalIdFound = true;
			} else if (obj_select.equals("logicalid")) {
				logicalIdFound = true;
			} else if (obj_select.equals("majorid")) {
				majorIdFound = true;
			} else if (obj_select.equals("cestamp")) {
				cestampFound = true;
			} else if (obj_select.equals("type")) {
				typeFound = true;
			}
		}

		if (!physicalIdFound) {
			obj_selectables.add("physicalid");
		}
		if (!logicalIdFound) {
			obj_selectables.add("logicalid");
		}
		if (!majorIdFound) {
			obj_selectables.add("majorid");
		}
		if (!cestampFound) {
			obj_selectables.add("cestamp");
		}
		if (!typeFound) {
			obj_selectables.add("type");
		}

		return obj_selectables;
	}

	public void setRelationshipName(String relName) {
		this._m1Query.setName(relName);
	}

	public void setRelationshipType(String relType) {
		this._m1Query.setRelationshipType(relType);
	}

	public void setCaseSensitiveOverride(boolean csSelect) {
		this._m1Query.setCaseSensitiveOverride(csSelect);
	}

	/**
	 * The short is widened to int; -1 keeps iteration unlimited.
	 */
	public void setObjectLimit(short objectLimitSelect) {
		this.objectLimit = objectLimitSelect;
	}

	public void setVaultPattern(String vaultSelect) {
		this._m1Query.setVaultPattern(vaultSelect);
	}

	public void setWhereExpression(String whereExpression) {
		this._m1Query.setWhereExpression(whereExpression);
	}

}
