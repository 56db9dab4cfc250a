package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle MQL list type Statements
 * 
 */
public class AdminStatement extends MQLStatement {
  
	protected final Logger logger = LoggerFactory.getLogger(AdminStatement.class);
	
  /**
   * 
   * @param type the statement type
   * @param adminType
   * @param name
   */
  public AdminStatement(Type type, String adminType, String name) {
    this(type, adminType, name, new MQLWhere());
  }
  
  /**
   * 
   * @param type the statement type
   * @param adminType
   * @param name
   * @param where
   */
  public AdminStatement(Type type, String adminType, String name, MQLWhere where) {
    super(type, adminType, name, where);
    // Number of fixed parameters before the requested column values; a where clause adds one more.
    offset = 2; // entry 1 : $1 - the type 
    // entry 2 : $2 - the name
    // entry 3 : $3 - the where clause
    // entry 4 .. inf: $4.. inf - the values of the clause
    init_query();
  }
  
  /**
   * Only the query type builds a command; for any other type the query string is left unset.
   */
  private void init_query() {
    switch (_type) {
    case query:
      _query = "list $1 $2";
      // The where parameter is present only when the clause text is non-empty, and getParameters
      // and dump use the same test so the $ positions stay in step.
      if (!_where.toString().isEmpty()) {
        _query += " where $3";
        offset++;
      }
      // The name column is always requested first; the driver reads the first result field as the
      // name and skips this column.
      addColumn(new MQLAttribute("name"), "name", ColType.string);
      break;
    default:
      break;
    }
  }
  
  /**
   * Return MQL statement parameters as an ordered list.
   * 
   * @return An ordered list of parameter to be executed by that statement.
   */
  @Override
  public List<String> getParameters() {
    List<String> result = new ArrayList<>();

    result.add(_adminType);
    result.add(_name);
    if (!_where.toString().isEmpty()) {
      result.add(_where.toString());
    }
    
    for (int i = 0; i < _requestedColumns.size(); i++) {
      result.add(getAttColValue(i));
    }

    return result;
  }
  
  /**
   * Return a string representation of the MQL statement as it is strucured with
   * parameters index.
   * 
   * @return a string representation of the MQL statement as it is strucured with
   *         parameters index.
   */
  @Override
  public String dump() {
    String result = "";
    int i = 0;
    result += this.toString() + "\n";
    result += "type($1) [" + _adminType + "]\n";
    result += "name($2) [" + _name + "]\n";
    if (!_where.toString().isEmpty()) {
      result += "where($3) [" + _where + "]\n";
    }
    for (i = 0; i < _requestedColumns.size(); i++) {
      // Example: offset 2 and no where puts col1 at $3.
      result += "col" + (i + 1) + "($" + (offset + i + 1) + ") [" + getAttKey(i) + "] [" + getAttColValue(i) + "]\n";
    }
 
    return result;
  }

@Override
public List<String> getParametersWithOrderAndLimit() {
	return null;
}

@Override
public String dumpWithParam() {
	return null;
}

}
