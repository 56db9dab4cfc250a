package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle MQL BusinessObject type Statements
 * 
 */
public class BOStatement extends MQLStatement {
  
	private String _boRev;
	private String _boType;
	private int _limit;
	private String _orderby1;
	private String _orderby2;
	private String _orderby3;
	
  public static final String BO = "businessobject";
  public static final String DEFAULT_REVISION = "-";
  private static final Logger logger = LoggerFactory.getLogger(BOStatement.class);

  public BOStatement(Type type, String boType, String name) {
    this(type, boType, name, DEFAULT_REVISION, new MQLWhere());
  }

  public BOStatement(Type type, String boType, String name, MQLWhere where) {
    this(type, boType, name, DEFAULT_REVISION, where);
  }

  public BOStatement(Type type, String boType, String name, String boRev, MQLWhere where) {
    super(type, BO, name, where);
    _boType = boType;
    _boRev = boRev;
    // Type, name and revision are fixed; a non-empty where clause raises this to 4.
    offset = 3; // entry 1 : $1 - the type
                // entry 2 : $2 - the name
                // entry 3 : $3 - the revision
                // entry 4 : $4 - the where clause
                // entry 5 .. inf: $5.. inf - the values of the clause
    init_query();
  }

  /**
   * orderbies must hold at least three entries or get(2) throws; all of them are used as orderby
   * placeholders in the query.
   */
  public BOStatement(Type type, String boType, String name, String boRev, MQLWhere where, int limit, List<String> orderbies) {
    super(type, BO, name, where);
    _boType = boType;
    _boRev = boRev;
    offset = 5; // entry 1 : $1 - the type
                // entry 2 : $2 - the name
                // entry 3 : $3 - the revision
                // entry 4 : $4 - limit 
                // entry 5 : $5 - orderby 1
                // entry 6 : $6 - orderby 2
                // entry 7 : $7 - orderby 3
                // entry 8 : $8 - the where clause
                // entry 9 .. inf: $9.. inf - the values of the clause
    _limit = limit;
    _orderby1 = orderbies.get(0);
    _orderby2 = orderbies.get(1);
    _orderby3 = orderbies.get(2);
    logger.debug("_boRev : {}", _boRev);
    logger.debug("_boType : {}", _boType);
    logger.debug("_limit : {}", _limit);
    logger.debug("_orderby1 : {}", _orderby1);
    logger.debug("_orderby2 : {}", _orderby2);
    logger.debug("_orderby3 :{} ", _orderby3);
    
    init_query(limit, orderbies);
  }
  
  /**
   * Each orderby takes the next $ index starting from 5, then the where clause takes the one
   * after. Example: three orderbies with a where give orderby $5 $6 $7 and where $8, leaving
   * offset at 9.
   */
  private void init_query(int limit, List<String> orderbies) {
    switch (_type) {
    case query:
      _query = "temporary query businessobject $1 $2 $3 limit $4 ";
      for (String orderby : orderbies) {
        _query += "orderby $" + offset + " ";
        offset++;
      }
      if (!_where.toString().isEmpty()) {
        _query += "where $" + offset;
        offset++;
      }
      logger.debug("_query : {} ", _query);
      break;
    default:
      break;
    }
  }

  private void init_query() {
    switch (_type) {
    case query:
      _query = "temporary query businessobject $1 $2 $3";
      if (!_where.toString().isEmpty()) {
        _query += " where $4";
        offset++;
      }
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

    result.add(_boType);
    result.add(_name);
    result.add(_boRev);
    if (!_where.toString().isEmpty()) {
      result.add(_where.toString());
    }

    for (int i = 0; i < _requestedColumns.size(); i++) {
      result.add(getAttColValue(i));
    }

    return result;
  }
  
  @Override
  public List<String> getParametersWithOrderAndLimit() {
    List<String> result = new ArrayList<>();

    result.add(_boType);
    result.add(_name);
    result.add(_boRev);
    //limit + 3 orderbys + whereclause + values
    
    result.add(String.valueOf(_limit));
    
    result.add(_orderby1);
    result.add(_orderby2);
    result.add(_orderby3);
    
    if (!_where.toString().isEmpty()) {
      // The clause is wrapped as escape(...) here, unlike in getParameters.
      result.add("escape ("+_where.toString()+")");
    }

    for (int i = 0; i < _requestedColumns.size(); i++) {
      result.add(getAttColValue(i));
    }
    logger.debug("value of statement : {}", result);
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
    result += "type($1) [" + _boType + "]\n";
    result += "name($2) [" + _name + "]\n";
    result += "revision($3) [" + _boRev + "]\n";
    if (!_where.toString().isEmpty()) {
      result += "where($4) [" + _where + "]\n";
    }
    for (i = 0; i < _requestedColumns.size(); i++) {
      result += "col" + (i + 1) + "($" + (offset + i + 1) + ") [" + getAttKey(i) + "] [" + getAttColValue(i) + "]\n";
    }
 
    return result;
  }
  

  @Override
  public String dumpWithParam() {
	    String result = "";
	    int i = 0;
	    result += this.toStringWithParam() + "\n";
	    result += "type($1) [" + _boType + "]\n";
	    result += "name($2) [" + _name + "]\n";
	    result += "revision($3) [" + _boRev + "]\n";
	    result += "limit($4) [" + _limit + "]\n";
	    
	    result += "orderby($5) [" + _orderby1 + "]\n";
	    result += "orderby($6) [" + _orderby2 + "]\n";
	    result += "orderby($7) [" + _orderby3 + "]\n";
	    
	    if (!_where.toString().isEmpty()) {
	      result += "where($8) [" + _where + "]\n";
	    }
	    for (i = 0; i < _requestedColumns.size(); i++) {
	      // Columns begin at offset, unlike dump, which begins at offset + 1.
	      result += "col" + (i + 1) + "($" + (offset + i) + ") [" + getAttKey(i) + "] [" + getAttColValue(i) + "]\n";
	    }
	 
	    return result;
	  }
  
}
