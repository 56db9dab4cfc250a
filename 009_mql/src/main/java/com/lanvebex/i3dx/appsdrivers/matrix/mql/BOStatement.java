/*
 * Builds a temporary query on business objects, binding type, name and revision as $1 to $3 and an
 * optional where clause as $4, with the revision defaulting to "-". Constructors that take no
 * revision, or add output or a limit, delegate to the five-argument one. That constructor sets
 * offset to 3 and builds the query text, and the variants then overwrite output or limit and raise
 * offset for the limit. getParameters emits the values in placeholder order, and dump lists them
 * with labels.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;

public class BOStatement extends MQLStatement {
	/**
	 * Passed to the parent as the admin type, while the object's own type is kept in _boType.
	 */
	public static final String BO = "businessobject";
	
	private String _boType;
	private String _boRev;	
	public static final String DEFAULT_REVISION = "-";
	
	public BOStatement(Type type, String boType, String boName, Output output) {
		this(type, boType, boName, DEFAULT_REVISION, new MQLWhere());
		_output	= output;
	}
	
	public BOStatement(Type type, String boType, String boName, Output output, int limit) {
		this(type, boType, boName, DEFAULT_REVISION, new MQLWhere());		
		_output	= output;
		_limit = limit;
		// The limit is set after the main constructor has run, so offset is raised here and not in
		// init_query_single; with no where clause this gives offset 4.
		offset++;
	}
	
	public BOStatement(Type type, String boType, String boName) {
		this(type, boType, boName, Output.tcl);
	}
	
	public BOStatement(Type type, String boType, String boName, MQLWhere where) {
		this(type, boType, boName, DEFAULT_REVISION, where);		
	}
	
	public BOStatement(Type type, String boType, String boName, String boRevision, MQLWhere where) {
		super(type, BO, boName, where);
		_boType = boType;
		_boRev = boRevision;
		// Type, name and revision take $1 to $3.
		offset = 3;
		init_query_single();
	}
	
	public BOStatement(Type type, String boType, String boName, String boRevision, MQLWhere where, Output output) {
		this(type, boType, boName, boRevision, where);
		_output = output;
	}

	public BOStatement(Type type, String boType, String boName, String boRevision, MQLWhere where, Output output, int limit) {
		this(type, boType, boName, boRevision, where);
		_output = output;
		_limit = limit;
		offset++;
	}

	/**
	 * Writes the where text into the query, numbering its placeholders from $4, and adds the
	 * number of where parameters to offset.
	 */
	private void init_query() {
		switch(_type) {
		case query:
			_query = "temporary query businessobject $1 $2 $3";
			if (!_where.toString().isEmpty()) {
				_query += " where \"escape " + _where.tcl(4) + "\"";
				offset += _where.getParameters().size();
			}
			break;
		default:
			break;
		}
	}
	
	private void init_query_single() {
		// Only the query type gets query text here; for any other type _query is left as the
		// parent set it.
		switch(_type) {
		case query:
			_query = "temporary query businessobject $1 $2 $3";
			if (!_where.toString().isEmpty()) {
				_query += " where $4";
				++offset;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public List<String> getParameters() {
		List<String> param = new ArrayList<>();
		
		// Order must follow the placeholders: type, name, revision, where, limit, then columns.
		param.add(_boType);		
		param.add(_name);
		param.add(_boRev);

		// The where value is prefixed with "escape" and fills the single $4 placeholder in the
		// query text.
		if (!_where.toString().isEmpty())
			param.add("escape "  + _where.toString());
		if (_limit != -1)
			param.add(Integer.toString(_limit));		
		
		for (int i = 0; i < _requestedColumns.size(); ++i)
			param.add(getAttColValue(i));
		
		return param;
	}
	
	@Override
	public String dump() {
		String ret = "";
		
		ret += toString() + "\n";
		ret += "type($1) [" + _boType + "]\n";
		ret += "name($2) [" + _name + "]\n";
		ret += "revision($3) [" + _boRev + "]\n";
		if (_limit != -1)
			ret += "limit($4) [" + _limit + "]\n";
		if (!_where.toString().isEmpty()) {
			for (int i = 0; i < _where.getParameters().size(); ++i)
				ret += "where" + (i + 1) + "($" + ((_limit > 0 ? 4 : 3) + i + 1) + ") [" + _where.getParameters().get(i) + "]\n" ;			
		}

		for (int i = 0; i < _requestedColumns.size(); ++i) 
			ret += "col" + (i + 1) + "($" + (offset + i + 1) + ") [" + getAttKey(i) + "] [" + getAttColValue(i) + "]\n";
		
		return ret;
	}
	
}
