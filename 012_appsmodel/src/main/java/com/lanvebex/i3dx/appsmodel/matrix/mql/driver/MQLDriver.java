/*
 * Runs MQL statements in a Matrix context and turns each line of output into an MQLObject. Output
 * lines are brace-delimited lists, which tclParse splits with the help of indexOfClosingBrackets.
 * For business-object statements the first three entries are type, name and revision; otherwise
 * the first entry holds the name. The remaining entries are matched to the statement's requested
 * columns by position and stored as attributes according to each column's type. Statements queued
 * with addStatement run in order through execute.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.driver;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a generic MQL driver. It execute a MQLStatement object. The result is
 * a list of MQLObject.
 * 
 */
public class MQLDriver {
	
  protected final Logger logger = LoggerFactory.getLogger(MQLDriver.class);

  protected List<MQLStatement> _statements;
  
  /**
   * Set only by the Matrix constructor. Every execute method reads its context, so a driver built
   * with the no-argument constructor cannot run statements.
   */
  private Matrix _m;

  public MQLDriver() {
    _statements = new ArrayList<MQLStatement>();
  }
  
  public MQLDriver(Matrix m) {
    _m = m;
    _statements = new ArrayList<MQLStatement>();
  }
  
  public MQLDriver addStatement(MQLStatement statement) {
    _statements.add(statement);
    return this;
  }
  
  /**
   * Returns one result list per queued statement, in the order they were added. The first
   * statement that throws stops the run.
   */
  public List<List<MQLObject>> execute() throws MatrixException, IOException {
    List<List<MQLObject>> result = new ArrayList<List<MQLObject>>();
    for(MQLStatement statement : _statements) {
      result.add(execute(statement));
    }
    return result;
  }

  public List<MQLObject> execute(MQLStatement statement) throws MatrixException, IOException {
  	PCS pcs = new PCS("mql-driver-execute");
  	pcs.comment("execute");
  	pcs.comment(statement.toString());
  	pcs.comment(Util.dump(statement.getParameters()));
    List<MQLObject> result = new ArrayList<MQLObject>();
    MQLObject mo = null;

    // The statement text carries $n placeholders, which are matched by position to the
    // getParameters list.
    BufferedReader in = new BufferedReader(MQLCommand.runCommandStream(_m.getContext(), statement.toString(), statement.getParameters()));
    pcs.lap("executed");
    String thisLine;
    while ((thisLine = in.readLine()) != null) { // loop on results
      List<Object> resultQuery = tclParse(thisLine);
      // tclParse returns the top-level brace groups of the line, and the row is the first of them.
      // For example, "{{a} {b} {c} {{x}}}" yields [a, b, c, [x]].
      resultQuery = (List<Object>) resultQuery.get(0);
      logger.debug("resultQuery : {}", resultQuery);
 
      List<Object> cols = null, usr = null;  
      int offset = 0;
     
      // Business-object rows start with type, name and revision as plain strings. Columns
      // therefore begin at index 3 and line up with requested column 0.
      if (BOStatement.BO.equals(statement._adminType)) {
        mo = new MQLObject((String) resultQuery.get(0), (String) resultQuery.get(1), (String) resultQuery.get(2));
        cols = resultQuery.subList(3, resultQuery.size());
      } else {
        mo = new MQLObject(statement._adminType, (String) ((List<?>) resultQuery.get(0)).get(0));
        cols = resultQuery.subList(1, resultQuery.size());
        offset++;
      }

      for (int i = 0; i < cols.size(); i++) {
        // depending the type of result...
        switch (statement.getAttType(i + offset)) {
        case "string":
          mo.setAttribute(statement.getAttKey(i + offset), ((List<?>) cols.get(i)).get(0));
          break;
        case "list":
          mo.setAttribute(statement.getAttKey(i + offset), cols.get(i));
          break;
        default:
          break;
        }
      }
      logger.debug("mo : {}", mo);
      result.add(mo);
    }
    in.close();
    pcs.lap("done").log();
    return result;
  }
  
  /**
   * Reads only the first output line and returns true if the statement produced any output, false
   * if none. The line's content is only logged.
   */
  public boolean executeRequestStmBoolean(MQLStatement statement) throws MatrixException, IOException {
	  	PCS pcs = new PCS("mql-driver-execute");
	  	pcs.comment("execute");
	  	pcs.comment(statement.toString());
	  	pcs.comment(Util.dump(statement.getParameters()));
	    MQLObject mo = null;

	    BufferedReader in = new BufferedReader(MQLCommand.runCommandStream(_m.getContext(), statement.toString(), statement.getParameters()));
	    pcs.lap("executed");
	    String thisLine;
	    if ((thisLine = in.readLine()) != null) {
	      logger.debug("thisLine : {}", thisLine);
	      in.close();
	      pcs.lap("done").log();
	      return true;
	    }
	    logger.debug("end of executeRequestStmBoolean method");
	    in.close();
	    pcs.lap("done").log();
	    return false;
	  }

  /**
   * Handles rows the same way as execute, but sends toStringWithParam with
   * getParametersWithOrderAndLimit. That pair serves BOStatement's limit and order-by form.
   */
  public List<MQLObject> executeWithParam(MQLStatement statement) throws MatrixException, IOException {
  	PCS pcs = new PCS("mql-driver-execute");
  	pcs.comment("execute");
  	pcs.comment(statement.toStringWithParam());
  	pcs.comment(Util.dump(statement.getParametersWithOrderAndLimit()));
  	logger.debug("list of parameters in statement : {}", statement.getParametersWithOrderAndLimit());
    List<MQLObject> result = new ArrayList<MQLObject>();
    MQLObject mo = null;

    BufferedReader in = new BufferedReader(MQLCommand.runCommandStream(_m.getContext(), statement.toStringWithParam(), statement.getParametersWithOrderAndLimit()));
    pcs.lap("executed");
    String thisLine;
    while ((thisLine = in.readLine()) != null) { // loop on results
      List<Object> resultQuery = tclParse(thisLine);
      resultQuery = (List<Object>) resultQuery.get(0);
 
      List<Object> cols = null, usr = null;  
      int offset = 0;
     
      if (BOStatement.BO.equals(statement._adminType)) {
        mo = new MQLObject((String) resultQuery.get(0), (String) resultQuery.get(1), (String) resultQuery.get(2));
        cols = resultQuery.subList(3, resultQuery.size());
      } else {
        mo = new MQLObject(statement._adminType, (String) ((List<?>) resultQuery.get(0)).get(0));
        cols = resultQuery.subList(1, resultQuery.size());
        offset++;
      }

      for (int i = 0; i < cols.size(); i++) {
        // depending the type of result...
        switch (statement.getAttType(i + offset)) {
        case "string":
          mo.setAttribute(statement.getAttKey(i + offset), ((List<?>) cols.get(i)).get(0));
          break;
        case "list":
          mo.setAttribute(statement.getAttKey(i + offset), cols.get(i));
          break;
        default:
          break;
        }
      }
      result.add(mo);
    }
    in.close();
    pcs.lap("done").log();
    return result;
  }
  
  /**
   * Text outside braces at a given level is not kept: "{b {c}}" gives [["c"]], dropping b. Values
   * containing no '{' stay strings.
   */
  public List<Object> tclParse(String str) {
    List<Object> result = new ArrayList<>();
    str = str.trim();
    List<List<Integer>> cb = indexOfClosingBrackets(str);
    String value;
    
    for (List<Integer> fromTo : cb) {
      value=str.substring(fromTo.get(0)+1,fromTo.get(1));
      if  (value.contains("{")) {
        result.add(tclParse(value));
      } else {
        result.add(value);
      }
    }   
    return result;
  }
  
  /**
   * Returns [open, close] index pairs for outermost brace groups only. Inner pairs are popped but
   * dropped, because depth is not back to 0. For "{a}{b{c}}" the result is [[0,2],[3,8]]. A '}'
   * with no open brace makes pop throw EmptyStackException, and an unclosed '{' is ignored.
   */
  public List<List<Integer>> indexOfClosingBrackets(String str) {
    Stack<Integer> stack = new Stack<Integer>();
    char c;
    char[] list = str.toCharArray();
    List<Integer> tmp;
    List<List<Integer>> result =  new ArrayList<>();
    int depth=0;
    
    for (int i=0 ; i<str.length() ; i++ ){
      c=list[i];
      switch (c) {
      case '{':
        stack.push(i);
        depth++;
        break;
      case '}' :
        tmp = new ArrayList<Integer>();
        tmp.add((Integer) stack.pop() );
        tmp.add(i);
        depth--;
        if (depth ==0) {
          result.add(tmp);
        }
        break;
      }
    }
    return result;
  }

}
