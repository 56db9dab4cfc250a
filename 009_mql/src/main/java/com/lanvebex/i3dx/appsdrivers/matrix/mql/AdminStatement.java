/*
 * Builds an MQL list or print statement for an admin object, with the admin type bound as $1 and
 * the name as $2, plus an optional where clause, paging bounds and a limit. The constructors pick
 * the query text and set offset, the number of placeholders used before the first column.
 * getParameters and dump both rely on offset so that each value lines up with its placeholder
 * number. getParameters returns the values in placeholder order, and dump renders the same values
 * with their placeholder labels.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;

public class AdminStatement extends MQLStatement {

	public AdminStatement(Type type, String adminType, String name) {
		this(type, adminType, name, new MQLWhere());
	}
	
	public AdminStatement(Type type, String adminType, String name, MQLWhere where) {
		super(type, adminType, name, where);
		// Admin type and name take $1 and $2, so columns start after them; init_query_single
		// raises offset again when a where clause takes $3.
		offset = 2;
		init_query_single();
	}

	public AdminStatement(Type type, String adminType, String name, int start, int end) {
		this(type, adminType, name, start, end, Output.tcl);
	}
	
	public AdminStatement(Type type, String adminType, String name, int start, int end, int limit) {
		this(type, adminType, name, start, end, Output.tcl, limit);
	}
	
	public AdminStatement(Type type, String adminType, String name, int start, int end, Output output) {
		this(type, adminType, name, start, end, output, -1);
	}

	public AdminStatement(Type type, String adminType, String name, int start, int end, Output output, int limit) {
		super(type, adminType, name, new MQLWhere(), start, end, output, limit);
		offset = 2;
		// A positive limit takes one more placeholder ahead of the columns.
		if (limit > 0)
			++offset;
		init_query_single();		
	}
	
	/**
	 * This variant writes the where clause text into the query itself, numbering its placeholders
	 * from $3. It then advances offset by the number of where parameters instead of by one.
	 */
	private void init_query() {
		switch(_type) {
		case query:
			_query = "list $1 $2";
			if (!_where.toString().isEmpty()) {
				_query += " where \"escape " + _where.tcl(3) + "\"";
				offset += _where.getParameters().size();
			}
			this.addColumn(new MQLAttribute("name"), "name", ColType.string);
			break;
		case print:
			_query = "print $1 $2";
			if (!_where.toString().isEmpty()) {
				_query += " where \"escape " + _where.tcl(3) + "\"";
				offset += _where.getParameters().size();
			}
			this.addColumn(new MQLAttribute("name"), "name", ColType.string);
			break;
		default:
			break;
		}				
	}

	private void init_query_single() {
		switch(_type) {
		case query:
			_query = "list $1 $2";
			break;
		case print:
			_query = "print $1 $2";
			break;
		default:
			break;
		}			

		// The whole where clause is passed as one value, so it costs one placeholder: with no
		// limit, offset goes from 2 to 3 and the first column becomes $4.
		if (!_where.toString().isEmpty()) {
			_query += " where $3";
			++offset;
		}

		this.addColumn(new MQLAttribute("name"), "name", ColType.string);		
	}
	
	@Override
	public List<String> getParameters() {
		List<String> param = new ArrayList<>();
		
		param.add(_adminType);		
		param.add(_name);
		
		if (_limit != -1)
			param.add(Integer.toString(_limit));		
		if (!_where.toString().isEmpty())
			param.add("escape "  + _where.toString());
		
		for (int i = 0; i < _requestedColumns.size(); ++i)
			param.add(getAttColValue(i));
		
		// Paging bounds are sent only when start is set and the range is non-empty: start 0 and
		// end 50 add "0" and "50" after the columns, while start 10 and end 10 add nothing.
		if (start != -1 && end > start) {
			param.add(Integer.toString(start));
			param.add(Integer.toString(end));			
		}

		return param;
	}
	
	@Override
	public String dump() {
		String ret = "";
		
		ret += toString() + "\n";
		ret += "type($1) [" + _adminType + "]\n";
		ret += "name($2) [" + _name + "]\n";
		if (_limit > 0)
			ret += "limit($3) [" + _limit + "]\n";
		if (!_where.toString().isEmpty()) {
			for (int i = 0; i < _where.getParameters().size(); ++i)
				ret += "where" + (i + 1) + "($" + (2 + i + 1) + ") [" + _where.getParameters().get(i) + "]\n" ;			
		}

		for (int i = 0; i < _requestedColumns.size(); ++i)
			ret += "col" + (i + 1) + "($" + (offset + i + 1) + ") [" + getAttKey(i) + "] [" + getAttColValue(i) + "]\n";
		
		if (start != -1 && end > start) {
			ret += "start (" + (offset + _requestedColumns.size() + 1) + ") [" + start + "]\n";
			ret += "end (" + (offset + _requestedColumns.size() + 2) + ") [" + end + "]";
		}
		
		return ret;
	}
}
