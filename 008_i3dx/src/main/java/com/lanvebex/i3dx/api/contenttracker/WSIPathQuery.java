/*
 * Builds and runs a kernel path query and filters its results through a content resolver. The
 * setters pass path type, vault pattern and where expression to the wrapped PathQuery, while the
 * object limit is kept here. getIterator rejects select-where syntax and adds the fields the
 * iterator needs to the object selectables. It then opens the kernel iterator and hands it, with
 * those selectables, the page size and the limit, to a WSIPathQueryIterator. Setters must be
 * called before getIterator to affect the iterator it returns.
 */
package com.lanvebex.i3dx.api.contenttracker;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Wrapper of matrix.db.PathQuery
 */
public class WSIPathQuery {

    private PathQuery _m1Query;
    private WSIContentResolver _contentResolver;
    /**
     * Finds "to." "to[" "from." or "from[" anywhere in a string, as in "to[Owner].name" or
     * "from.type", which step across connections; such text is refused in the where expression and
     * in every selectable.
     */
    private static final Pattern _selectWherePattern = Pattern.compile("(to[\\.\\[]|from[\\.\\[])");
    /**
     * -1 means no limit; the value is copied into each iterator created after it is set.
     */
    private int objectLimit = -1;

    public WSIPathQuery(WSIContentResolver resolver) {
        this._m1Query = new PathQuery();
        this._contentResolver = resolver;

    }


    public WSIPathQueryIterator getIterator(Context context, Collection<String> selectables, short pagesize, List<String> relSelectables, boolean getTo) throws MatrixException {
        // The where expression is checked only here, at iteration time, so a value stored by
        // setWhereExpression fails now, with a MatrixException before any kernel query runs.
        checkSelectWhereExpression(_m1Query.getWhereExpression());

        // The completed list goes to the kernel and is also used by the iterator to load objects,
        // so owner.physicalid is always selected for the grouping the iterator does.
        StringList obj_selectables = checkAndCompleteSelectables(selectables);
        StringList rels_selectables = new StringList(relSelectables.size());
        rels_selectables.addAll(relSelectables);

        PathQueryIterator iter = _m1Query.getIterator(context, obj_selectables, pagesize, rels_selectables, getTo);

        return new WSIPathQueryIterator(context, iter, _contentResolver, obj_selectables, pagesize, objectLimit);
    }

    private void checkSelectWhereExpression(String expression) throws MatrixException {
        if (_selectWherePattern.matcher(expression).find()) {
            throw new MatrixException(" " + expression + " cannot be used in WSIRelationship");
        }
    }

    /**
     * Copies the caller's selectables in order, rejecting any with select-where syntax, then
     * appends each mandatory field not already present. Example: ["type","name"] becomes
     * ["type","name","logicalid","majorid","cestamp","owner.physicalid"]; an empty input gives
     * just those five fields. Duplicates in the input are kept, and matching is exact, so "Type"
     * does not count as "type".
     */
    private StringList checkAndCompleteSelectables(Collection<String> selectables) throws MatrixException {
        StringList obj_selectables = new StringList(selectables.size());

        boolean logicalIdFound = false;
        boolean majorIdFound = false;
        boolean cestampFound = false;
        boolean typeFound = false;
        boolean ownerFound = false;

        for (String obj_select : selectables) {

            // Check that we're not using a select where to import
            checkSelectWhereExpression(obj_select);

            // Add select to kernel selection
            obj_selectables.add(obj_select);

            // Check if we already have in selectables owner.physicalid, logicalid, majorid, cestamp and type
            if (obj_select.equals("owner.physicalid")) {
                ownerFound = true;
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
        if (!ownerFound) {
            obj_selectables.add("owner.physicalid");
        }

        return obj_selectables;
    }

    public void setPathType(String pathType) {
        this._m1Query.setPathType(pathType);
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
