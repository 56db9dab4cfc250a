/*
 * Sends MQL commands to the Matrix database through MQLCommand and turns the text it returns into
 * MQLObject instances. For statements, the output format picks one of two paths. JSON output is
 * read whole and mapped field by field. TCL output is parsed line by line with tclParse and
 * indexOfClosingBrackets, and each value is matched by position to the statement's requested
 * columns. QueryBuilder queries go through the overridable runCommandStream and a second brace
 * parser, tclParseV2, whose records carry key/value pairs instead of relying on column order. The
 * static methods hold no state; the instance methods share only the stored context.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.IntStream;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permet de representer/creer dynamiquement une requete sur la base
 */
public class MQLDriver {
	protected static final Logger logger = LoggerFactory.getLogger(MQLDriver.class);

	protected List <MQLStatement> _statements;
	/**
	 * Context used by the instance methods that take none; the no-argument constructor sets it to
	 * Context.NULL_CONTEXT.
	 */
	protected Context _c;
	/**
	 * Constructeur
	 */
	public MQLDriver() {
		super();
		_c = Context.NULL_CONTEXT;
		_statements = new ArrayList<MQLStatement>();
	}
	
	/**
	 * Constructeur
	 */
	public MQLDriver(Context c) {
		super();
		_c = c;
		_statements = new ArrayList<MQLStatement>();
	}
	/**
	 * Ajoute un {@link MQLStatement}
	 */
	public MQLDriver addStatement(MQLStatement s) {
		_statements.add(s);
		return this;
	}
	/**
	 * 
	 * Execute la requete et retourne une liste d'{@link MQLObject}.</br>
	 * Cette fonction se charge du traitement du resultat selon le type du {@link MQLStatement} </br>
	 * passé en parametre
	 * 
	 * @throws MatrixException
	 * @throws IOException
	 */
	public static List<MQLObject> execute(Context c, MQLStatement s) throws MatrixException, IOException {
		// Switching on a null output format throws NullPointerException before any command runs.
		switch(s._output) {
		case json:
			return executeJson(c,s);
		case tcl:
			return executeTCL(c,s);
		}
		return new ArrayList<MQLObject>();
	}
	
	
	private static List<MQLObject> executeTCL(Context c, MQLStatement s) throws MatrixException, IOException  {
		logger.debug("[Query] {}",s.dump());
		List<MQLObject> rsList = new ArrayList<MQLObject>();
		MQLObject mqlObj = null;
		logger.debug("[DEBUG QUERY] {} | {}", s.toString(),s.getParameters());
		BufferedReader reader = new BufferedReader(MQLCommand.runCommandStream(c,s.toString(), s.getParameters()));
		String line;
		while ((line = reader.readLine()) != null) {
			// Each output line is one record; element 0 is the group enclosing the whole record,
			// e.g. "{{Part} {P1} {A} {{v}}}" gives flatTCL ["Part","P1","A",["v"]].
			List<Object> tclValues = tclParse(line);
			List<Object> flatTCL = (List<Object>) tclValues.get(0);
			List<Object> vals = null;
			List<Object> tmpList = null;
			String key = "";
			int start = 0;
			// Business objects start with three groups cast to String (type, name, revision), so
			// those must not hold nested braces, and column i pairs with flatTCL position i+3.
			// Other admin types take the name from the nested list at position 0. With start = 1,
			// column indexes equal flatTCL positions, so column 0 is never bound.
			if ("businessobject".equals(s._adminType)) {
				mqlObj = new MQLObject((String)flatTCL.get(0), (String)flatTCL.get(1), (String)flatTCL.get(2));
				tmpList = flatTCL.subList(3, flatTCL.size());
			} else {
				mqlObj = new MQLObject(s._adminType,(String)((List<Object>)flatTCL.get(0)).get(0));
				tmpList = flatTCL.subList(1, flatTCL.size());
				start = 1;
			}
			for (int i = 0; i < tmpList.size(); i++) {
				// Columns are matched to values purely by position, so they must be declared in
				// output order. A type other than "string" or "list" leaves the value unset. More
				// values than columns makes getAttType throw IndexOutOfBoundsException.
				switch(s.getAttType(i+start)) {
				case "string":
					key = s.getAttKey(i+start);
					// A "string" column expects a nested list, as produced by double braces like
					// "{{v}}", and keeps its first entry; a single-braced value parses to a
					// String, which this cast rejects with ClassCastException.
					vals = (List<Object>)tmpList.get(i);
					mqlObj.setAttribute(key,vals.get(0));
					break;
				case "list":
					key = s.getAttKey(i+start);
					// The parsed element is stored as is: a List for nested braces, a String for a
					// single group.
					mqlObj.setAttribute(key,tmpList.get(i));
					break;
				}

			}
			rsList.add(mqlObj);
		}
		return rsList;
	}
	
	private static List<MQLObject> executeJson(Context c, MQLStatement s) throws MatrixException, IOException  {
		logger.debug("[Query] {}",s.dump());
		List<MQLObject> rsList = new ArrayList<MQLObject>();
		MQLObject mqlObj = null;
		logger.debug("[DEBUG QUERY] {} | {}", s.toString(),s.getParameters());
		BufferedReader reader = new BufferedReader(MQLCommand.runCommandStream(c,s.toString(), s.getParameters()));
		String line;
		StringBuilder sb = new StringBuilder();
		String json = "";
		// Lines are joined without separators, which JSON tolerates as whitespace; the whole
		// output must form one JSON array or readArray throws.
		while ((line = reader.readLine()) != null) {
			sb.append(line);		
		}
		logger.trace("[RAW] : {}",sb.toString());
		JsonReader jsonReader = Json.createReader(new StringReader(sb.toString()));
		JsonArray res = jsonReader.readArray();
		jsonReader.close();
		logger.debug("[Json] : {}",res.toString());
		
		// Each array element must be a JSON object; getValuesAs casts each one and throws
		// ClassCastException otherwise.
		for (JsonObject jsonObj :  res.getValuesAs(JsonObject.class)) {
			logger.debug("[JsonObject] : {}",jsonObj.toString());
			// getString throws when the key is missing or not a string, so business objects need
			// type, name and revision, and others need metatype and name.
			if ("businessobject".equals(s._adminType)) {
				mqlObj = new MQLObject(jsonObj.getString("type"), jsonObj.getString("name"),jsonObj.getString("revision"));
			} else {
				mqlObj = new MQLObject(jsonObj.getString("metatype"),jsonObj.getString("name"));
			}
			// A missing or null selectdata leaves the object with only its identity fields.
			if (jsonObj.containsKey("selectdata") && !jsonObj.isNull("selectdata")) {
				JsonObject selectdata = jsonObj.getJsonObject("selectdata");
				logger.debug("[SelectedData] : {}",selectdata.toString());
				List<String> vals = null;
				for (Map<MQLStatement.BindingKeys, String> m : s.getColumns()) {
					logger.debug("[Binding] : key {}  value {}",m.get(MQLStatement.BindingKeys.key),m.get(MQLStatement.BindingKeys.requestedColumn));
					// String columns use getString, which throws if the selectable is absent; list
					// columns tolerate a missing key.
					if (MQLStatement.ColType.string.toString().equals(m.get(MQLStatement.BindingKeys.type))) {
						mqlObj.setAttribute(m.get(MQLStatement.BindingKeys.key),selectdata.getString(m.get(MQLStatement.BindingKeys.requestedColumn)));
					} else {
						// The list is attached before it is filled, so a list column always has an
						// attribute. It stays empty when the key is absent or holds neither an
						// array nor a string, and a single string becomes a one-element list.
						vals = new ArrayList<String>();
						mqlObj.setAttribute(m.get(MQLStatement.BindingKeys.key),vals);
						if (selectdata.containsKey(m.get(MQLStatement.BindingKeys.requestedColumn))) {
							// Array elements are cast to JsonString, so an array holding numbers
							// or objects throws ClassCastException.
							if (JsonValue.ValueType.ARRAY.equals(selectdata.get(m.get(MQLStatement.BindingKeys.requestedColumn)).getValueType())) {
								for (JsonString val : selectdata.getJsonArray(m.get(MQLStatement.BindingKeys.requestedColumn)).getValuesAs(JsonString.class)) {
									vals.add(val.getString());
								}
								logger.trace("[selectdata as ARRAY] : {} => {}",m.get(MQLStatement.BindingKeys.requestedColumn), vals);
							} else if (JsonValue.ValueType.STRING.equals(selectdata.get(m.get(MQLStatement.BindingKeys.requestedColumn)).getValueType())) {
								vals.add(selectdata.getString(m.get(MQLStatement.BindingKeys.requestedColumn)));
								logger.debug("[selectdata as STRING] : {} => {}",m.get(MQLStatement.BindingKeys.requestedColumn), vals);
							}
						}
					}
				}
			}
			else {
				logger.debug("[SelectedData] : none");
			}
			logger.trace("[Dump] : {}", mqlObj.dump());
			rsList.add(mqlObj);
		}
		return rsList;
	}
	
	/**
	 * Convertir un resulat TCL en une liste avec un ordre recurrent de lecture </br>
	 * Prend en compte les elements entre accolade {@value}
	 */
	public static List<Object> tclParse(String s) {
		List<Object> result = new ArrayList<>();
		s = s.trim();
	
	    // Only top-level brace groups count, and text between groups is dropped. A group whose
	    // inner text contains any '{' is parsed again; otherwise it is kept as a String, so "{}"
	    // yields "".
	    List<List<Integer>> pairIdx = indexOfClosingBrackets(s);
	    for (List<Integer> i : pairIdx) {
	        String sub = s.substring(i.get(0)+1, i.get(1));
	        if (sub.contains("{")) {
	            result.add(tclParse(sub));
	        } else {
	            result.add(sub);
	        }
	    }
		return result;
	}
	/**
	 * Retourne une liste de paire d'index des accolades contenant des elements TCL.
	 */
	public static List<List <Integer>> indexOfClosingBrackets(String s) {
	    Stack<Integer> stack = new Stack<Integer>();
	    char[] chars = s.toCharArray();
	    int idx = 0;
	    List<List <Integer>> result = new ArrayList<List <Integer>>();
	    // idx tracks nesting depth, and a pair is kept only when depth returns to zero, so "{a} {b
	    // {c}}" yields [[0,2],[4,10]]. An unmatched '}' makes pop throw EmptyStackException, and
	    // an unclosed '{' yields no pair.
	    for (int i = 0; i < s.length(); i++) {
	        switch(chars[i]) {
	        case '{':
	            stack.push(i);
	            idx++;
	            break;
	        case '}':
				List<Integer> pair = new ArrayList<Integer>();
	            pair.add(stack.pop());
	            pair.add(i);
	            idx--;
	            if (idx == 0) {
	            	result.add(pair);
	            } 			
	        }
	    }
	    return result;
	}
	
	public Reader run(Context c, QueryBuilder query) {
		Pair<String, List<String>> mql = query.build();
		Reader r = null;

		try {
			// On MatrixException the error is logged and null is returned, so callers must check
			// the reader before use.
			r = runCommandStream(c, mql.left(), mql.right());
		} catch (MatrixException e) {
			logger.error("Query [{}] failed :", query, e);
		}

		return r;
	}

	/**
	 * run, executeFlat and executeConnection reach the database through this instance method, so a
	 * subclass can replace the call; the static execute path calls MQLCommand directly.
	 */
	public Reader runCommandStream(Context context, String cmd, List<String> param) throws MatrixException {
		return MQLCommand.runCommandStream(context, cmd, param);
	}

	/**
	 * Execute simple query and parse result as flat array
	 * 
	 */
	public List<MQLObject> executeFlat(QueryBuilder query) {
		Pair<String, List<String>> mql = query.build();
		List<MQLObject> res = new ArrayList<>();

		BufferedReader reader = null;
		String line = "";
	
		// A failure to start the command is logged and gives an empty list. A read or parse
		// failure on any line stops the loop and keeps the objects added so far. Exceptions from
		// query.build() are not caught.
		try {
			reader = new BufferedReader(runCommandStream(_c, mql.left(), mql.right()));
		}
		catch (Exception e) {
			logger.error("Query failed :", e);
			return res;
		}

		try {
			while ((line = reader.readLine()) != null) {
				res.add(parseFlatTCL(line));
			}
		} catch (Exception e) {
			logger.error("read line failed :", e);
		}
		return res;
	}
	/**
	 * For execute-flat-query
	 */
	private MQLObject parseFlatTCL(String line) {
		// Record layout: element 0 is ignored, element 1 is the id, and each later element is a
		// list whose second entry is a [selectable, value] pair.
		List<Object> flatTCL = (List<Object>) tclParseV2(line).get(0);
		MQLObject mqlObj = new MQLObject();
		mqlObj.setAttribute("id", flatTCL.get(1));

		IntStream.range(2, flatTCL.size()).forEach(i -> {
			List<?> flatTCLTwo = ((List<?>)flatTCL.get(i));
			
			List<?> flatTCLThree = (List<?>)flatTCLTwo.get(1);
			
			// "column[X]" or "column[X].generic" is reduced to X, e.g. "column[Weight].generic"
			// becomes "Weight"; other keys stay unchanged, and the value is stored as parsed.
			mqlObj.setAttribute(((String)flatTCLThree.get(0)).replaceAll("^column\\[(.*)\\](\\.generic)?$", "$1"), flatTCLThree.get(1));
		});
		return mqlObj;
	}
	/**
	 * Helper method for execute-flat-query
	 */
	private static List<Object> tclParseV2(String s) {
		List<Object> result = new ArrayList<>();
		s = s.trim();
	
	    List<List<Integer>> pairIdx = indexOfClosingBracketsV2(s);
	    for (List<Integer> i : pairIdx) {
	        String sub = s.substring(i.get(0)+1, i.get(1));
	        if (sub.contains("{")) {
	            result.add(tclParseV2(sub));
	        } else {
	            result.add(sub);
	        }
	    }
		return result;
	}
	/**
	 * Helper method for execute-flat-query
	 */
	private static List<List<Integer>> indexOfClosingBracketsV2(String s) {
		Stack<Integer> stack = new Stack<>();
		List<List<Integer>> result = new ArrayList<List<Integer>>();

		IntStream.range(0, s.length())
			.filter(i -> s.charAt(i) == '{' || s.charAt(i) == '}')
			.forEach(i -> {
				if (s.charAt(i) == '{'){
					stack.push(i);
					return;
				}

				List<Integer> pair = new ArrayList<Integer>();
				pair.add(stack.pop());
				pair.add(i);
				// An empty stack after the pop marks a top-level pair; for balanced input this
				// gives the same pairs as indexOfClosingBrackets.
				if (stack.isEmpty()) {
					result.add(pair);
				} 			
			});
		return result;
	}
	/**
	 * Process a query of connection
	 */
	public List<MQLObject> executeConnection(QueryBuilder query) {
		Pair<String, List<String>> mql = query.build();
		List<MQLObject> res = new ArrayList<>();

		BufferedReader reader = null;
		String line = "";
	
		try {
			reader = new BufferedReader(runCommandStream(_c, mql.left(), mql.right()));
		}
		catch (Exception e) {
			logger.error("Query failed :", e);
			// Error handling matches executeFlat: a start failure gives an empty list, and a read
			// or parse failure keeps earlier objects.
			return res;
		}

		try {
			while ((line = reader.readLine()) != null) {
				res.add(parseConnectionTCL(line));
			}
		} catch (Exception e) {
			logger.error("read line failed :", e);
		}
		return res;
	}
	
	private MQLObject parseConnectionTCL(String line) {
		// Elements 0 and 1 are skipped, so no id is stored. Each key loses everything up to
		// "attribute[", e.g. "to.attribute[Weight].value" becomes "Weight".
		List<Object> tcl = (List<Object>) tclParseV2(line).get(0);
		MQLObject obj = new MQLObject();
		IntStream.range(2, tcl.size()).forEach(i -> {
			List<?> tcl_i = ((List<?>)tcl.get(i));
			List<?> tcl_key = (List<?>)tcl_i.get(1);
			obj.setAttribute(((String)tcl_key.get(0)).replaceAll("^.*attribute\\[(.*)\\](\\.value)?$", "$1"), tcl_key.get(1));
		});
		return obj;
	}
	

	/**
	 * Runs the statement on this driver's context, as execute(Context, MQLStatement) does.
	 */
	public List<MQLObject> execute(MQLStatement s) throws MatrixException, IOException {
		return execute(_c, s);
	}
}
