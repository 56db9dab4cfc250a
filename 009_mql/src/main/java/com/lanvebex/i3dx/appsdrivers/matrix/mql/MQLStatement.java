package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represente une requete sur la base.</br>
 *	(temp) query businessobject Part Null A Where
 *	'id == "76384.21069.29800.15890"';
 */
public abstract class MQLStatement {
	public enum Type {
		query, dummy_string, print
	}

	public enum BindingKeys {
		key, type, requestedColumn
	}

	public enum ColType {
		string, list
	}

	public enum Output {
		json, tcl
	}

	List<Map<BindingKeys, String>> _requestedColumns;
	protected Type _type;
	protected String _query;
	protected MQLWhere _where;

	protected String _adminType;
	protected String _name;
	/**
	 * Number of parameters placed before the column placeholders; the limit placeholder uses
	 * $offset itself.
	 */
	protected int offset;

	/**
	 * -1 means unset for start, end and limit.
	 */
	protected int start;
	protected int end;
	protected Output _output;
	protected int _limit;

	/**
	 * Constructeur
	 * 
	 * @param type          type de la requéte
	 * @param adminType     type d'object {@link BusinessObject}
	 * @param start         {@link Integer}
	 * @param end           {@link Integer}
	 * @param outputFormat  format du resutat   
	 * @param limit         nombre maximal d'object retourné
	 */
	public MQLStatement(Type type, String adminType, String name, MQLWhere where, int start, int end,
			Output outputFormat, int limit) {
		_type = type;
		_adminType = adminType;
		_name = name;
		_where = where;
		offset = 0;
		_requestedColumns = new ArrayList<Map<BindingKeys, String>>();
		this.start = start;
		this.end = end;

		_output = outputFormat;

		_limit = limit;
	}
	/**
	 * Constructeur
	 */
	public MQLStatement(Type type, String adminType, String name, MQLWhere where, Output outputFormat) {
		this(type, adminType, name, where, -1, -1, outputFormat, -1);
	}
	/**
	 * Constructeur
	 */
	public MQLStatement(Type type, String adminType, String name, MQLWhere where, Output outputFormat, int limit) {
		this(type, adminType, name, where, -1, -1, outputFormat, limit);
	}
	/**
	 * Constructeur
	 */
	public MQLStatement(Type type, String adminType, String name, MQLWhere where) {
		this(type, adminType, name, where, Output.tcl);
	}

	/**
	 * Constructeur
	 */
	public MQLStatement(Type type, String adminType, String name, MQLWhere where, int limit) {
		this(type, adminType, name, where, Output.tcl, limit);
	}
	/**
	 * Ajout d'une colonne demandée dans la requéte
	 * 
	 * @param colType      MQLStatement.ColType.string ou
	 *                     {@link MQLStatement.ColType}.list
	 */
	public MQLStatement addColumn(MQLAttribute col, String attributName, ColType colType) {
		Map<BindingKeys, String> bind = new HashMap<BindingKeys, String>();
		bind.put(BindingKeys.key, attributName);
		bind.put(BindingKeys.type, colType.toString());
		// Binding order is placeholder order, so getParameters must list the column texts in the
		// same order.
		bind.put(BindingKeys.requestedColumn, col.toString());
		_requestedColumns.add(bind);
		return this;
	}
	public String getAttKey(int idx) {
		return _requestedColumns.get(idx).get(BindingKeys.key);
	}
	public String getAttType(int idx) {
		return _requestedColumns.get(idx).get(BindingKeys.type);
	}
	public String getAttColValue(int idx) {
		return _requestedColumns.get(idx).get(BindingKeys.requestedColumn);
	}
	public abstract List<String> getParameters();

	public List<Map<BindingKeys, String>> getColumns() {
		return _requestedColumns;
	}
	/**
	 * Creation de la requéte au format MQL
	 */
	public String toString() {
		String mql = "" + _query;
		if (_limit > 0) {
			// Example with offset 0, two columns and tcl output: "<query> select !substitute $1 $2
			// dump tcl;". With offset 1 and a limit it becomes "limit $1 select !substitute $2
			// $3".
			mql += " limit $" + offset;
		}
		if (_requestedColumns.size() > 0) {
			mql += " select !substitute";
			for (int i = 0; i < _requestedColumns.size(); i++) {
				mql += " $" + (i + offset + 1);
			}
			// The range is emitted only when start is set and end is greater than start. It takes
			// the next two numbers, e.g. $4 and $5 after two columns at offset 1.
			if (start != -1 && end > start) {
				mql += " start $" + (_requestedColumns.size() + offset + 1) + " end $"
						+ (_requestedColumns.size() + offset + 2);
			}
			switch (_output) {
			case json:
				mql += " json";
				break;
			case tcl:
				mql += " dump tcl";
				break;
			}
		} else if (_output == Output.tcl) { // executeTCL parses every line as TCL, with or without columns
			mql += " dump tcl";
		}
		return mql + ";";
	}
	public abstract String dump();
}
