package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MQLStatement contains all information to build a MQL query. An MQLStatement stores the query itself and
 * the list of requested columns.
 */
public abstract class MQLStatement {
    /**
     * Enum list to manage the 2 different type of query
     */
	public enum Type {query, dummy_string }

    /**
     * Keys describing a requested column :
     * key             The key under which the column's info is stored.
     * type            The type of the column (see ColType).
     * requestedColumn The selected expression of the column.
     */
	public enum BindingKeys {key,type,requestedColumn}

    /**
     * Possible type of the collumn composed by user
     * @param string if the column is composed by a String
     * @param list if the column is composed by a List.
     */
	public enum ColType {string,list}

	/**
	 * Shifts the placeholder numbers emitted for the selected columns; starts at 0 and is only
	 * read by the two string builders below.
	 */
	protected int offset;
	protected Type _type;
	protected String _adminType;
	protected String _name;
	protected String _query;
	protected MQLWhere _where;

	/**
	 * One map per requested column, in the order addColumn was called; the list index is the
	 * column number used by the getters.
	 */
	List<Map<BindingKeys,String>> _requestedColumns;

    /**
     * Construct a new MQLStatement from informations
     *
     * @param type           The type of the query.
     * @param adminName      The type of the item that is writed in the DB.
     * @param businessValue  The id of the item
     * @param where          The MQLWhere Object that is composed in this case
     */
	public MQLStatement(Type type, String adminName, String businessValue, MQLWhere where) {
		_type = type;
		_adminType = adminName;
		_name = businessValue;
		_where = where;
		offset = 0;
		// A fresh statement has no columns, so toString emits the bare query followed by ";".
		_requestedColumns = new ArrayList<>();
	}

    /**
     * Add a new columns to the result.

     * @param mqlAttribute  The MQLAttribute Object (in order to obtain the column of the request)
     * @param key           The string that determined the type of the infos in the row.
     * @param colType       The type of the collumn composed by user
     * @return this         The current Statement.
     */
	public MQLStatement addColumn(MQLAttribute mqlAttribute, String key, ColType colType) {
		// Each column is stored as strings: the key, the ColType name ("string" or "list") and the
		// attribute's text form.
		Map<BindingKeys, String> requestedColumn = new HashMap<>();
		requestedColumn.put(BindingKeys.key, key);
		requestedColumn.put(BindingKeys.type, colType.toString());
		requestedColumn.put(BindingKeys.requestedColumn, mqlAttribute.toString());
		_requestedColumns.add(requestedColumn);
		return this;
	}

    /**
     * A simple getter to obtain the key of the requested columns, the key determined the type of the request and the value of this type
     *
     * @param column    The requested columns.
     * @return colType  The key of the columns.
     */
	public String getAttKey(int column){
		// Throws IndexOutOfBoundsException when column is not between 0 and the number of added
		// columns minus one.
		return _requestedColumns.get(column).get(BindingKeys.key);
	}

    /**
     * A simple getter to obtain the type of the requested columns
     *
     * @param column    The requested columns.
     * @return colType  The type of the columns.
     */
	public String getAttType(int column){
		return _requestedColumns.get(column).get(BindingKeys.type);
	}

    /**
     * A simple getter to obtain the value of the requested columns
     *
     * @param column    The requested columns.
     * @return colType  The value of the columns.
     */
	public String getAttColValue(int column){
		return _requestedColumns.get(column).get(BindingKeys.requestedColumn);
	}

    /**
     * Allow to print every value of the query selected
     *
     * @return selected  The arrayList that stock all selected values.
     */
	public abstract List<String> getParameters();

    /**
     * Allow to print every value for the query with order and limit selected
     *
     * @return selected  The arrayList that stock all selected values.
     */
	public abstract List<String> getParametersWithOrderAndLimit();

    /**
     * Allow to print every column attributes.
     *
     * @return selected  The arrayList that stock all selected values.
     */
	public List<Map<BindingKeys,String>> getColumns() {
		// Returns the live internal list, so callers that modify it change the columns this
		// statement renders.
		return _requestedColumns;
	}

	/**
	 * @return a String representation of the query without arguments binding.
	 */
	@Override
    public String toString() {
        // With _query still null, string concatenation yields the text "null" here rather than
        // throwing.
        String res = _query ;
        if (_requestedColumns.size() > 0) {
            res += " select";
            for (int i = 0; i < _requestedColumns.size(); i++) {
                // Placeholders are 1-based: with offset 0 and two columns this gives " select $1
                // $2 dump tcl;".
                res += " $" + (i + offset + 1);
            }
            res += " dump tcl";
        }
        return res+";";
    }

	/**
	 * @return a string representation of the query set query
	 */
    public abstract String dump();
        /**
         * @return a String representation of the query with arguments binding.
         */
	public String toStringWithParam(){
		String res = _query ;
		if (_requestedColumns.size() > 0) {
			res += " select";
			for (int i = 0; i < _requestedColumns.size(); i++) {
				// Unlike toString, there is no +1 here, so with offset 0 and two columns this
				// gives " select $0 $1 dump tcl;".
				res += " $" + (i + offset);
			}
			res += " dump tcl";
		}
		return res+";";
	}

	/**
	 * @return a string representation of the query set with dump, with arguments binding
	 */
	public abstract String dumpWithParam();

}
