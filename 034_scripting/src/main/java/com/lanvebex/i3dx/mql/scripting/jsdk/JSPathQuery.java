/*
 * Lets scripts configure and run a database PathQuery. Settings come from a script object at
 * construction, or later from assignments that reach setMember. getIterator runs the query with
 * the requested selectables, ordering and page size and wraps the result in a JSPathQueryIterator.
 * Criteria are given as a kind name plus a nested array of strings, and setCriteriaOnPathQuery
 * translates them into a PathQuery kind and lists. The context and the PathQuery are set once and
 * shared by every call on the object.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSPathQuery extends AbstractJSObject {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPathQuery.class);

    private final Context _context;
    private final PathQuery _pathQuery;

	/**
	 * Wraps the given PathQuery as it is, with no settings applied.
	 */
	JSPathQuery(Context context, PathQuery query) throws MatrixException {

	    _context = context;

	    _pathQuery = query;
    }

	/**
	 * Produces an empty PathQuery. This method sets no patterns or limits on it.
	 */
	static JSPathQuery build(Context context) throws MatrixException {

		if ( null == context ){
			LOGGER.error("input object is null");
			throw new MatrixException("input object is null");
		}

	 	return new JSPathQuery(context, new PathQuery());
	}

	/**
	 * Both arguments must be non-null. The script object is parsed by the converting constructor.
	 */
	static JSPathQuery build(Context context, Object query) throws MatrixException {

		if ( null == context || null == query){
			LOGGER.error("input object is null");
			throw new MatrixException("input object is null");
		}

		return new JSPathQuery(context, query);
	}

	/**
	 * Each setting is read with a fallback value: "*" for the type and vault patterns, an empty
	 * where expression, and a find limit of 0.
	 */
	JSPathQuery(Context context, Object queryIn) throws MatrixException {

		Map<?, ?> queryMap =
				(Map<?, ?>) ScriptUtils.convert(queryIn, Map.class);

		String typePattern = Util.getMember(queryMap, "typePattern", "*");

		String vaultPattern = Util.getMember(queryMap, "vaultPattern", "*");

		String whereExpression =  Util.getMember(queryMap, "whereExpression", "");

		// The fallback is a short to match setObjectLimit.
		short findLimit =  Util.getMember(queryMap, "findLimit", (short) 0 );

		// Read raw so that it is converted only when the key is present.
		Object criteria = queryMap.get("criteria");

		_pathQuery = new PathQuery();

		_pathQuery.setPathType(typePattern);
		_pathQuery.setObjectLimit( findLimit );
		_pathQuery.setVaultPattern(vaultPattern);
		_pathQuery.setWhereExpression(whereExpression);

		// A missing criteria key leaves the criteria map null, so no criteria are set unless the
		// script gives one.
		Map<?, ?> criteriaMap = null == criteria ? null :
				(Map<?, ?>) ScriptUtils.convert(criteria, Map.class);

		// An empty criteria object is skipped. Otherwise kind and items must both be present, or
		// setCriteriaOnPathQuery throws and construction fails.
		if (null != criteriaMap && !criteriaMap.isEmpty()) {
			setCriteriaOnPathQuery(criteriaMap.get("kind"), criteriaMap.get("items"));
		}

		_context = context;
	}

	protected PathQuery getPathQuery(){
		return _pathQuery;
	}

	/**
	 * Reads selectables, orderbys, pageSize and substitute from the script object. pageSize falls
	 * back to Util.DEFAULT_PAGE_SIZE and substitute to true. Example: {selectables:['id'],
	 * pageSize:50} runs the query with one selectable and pages of 50.
	 */
	@SuppressWarnings("unchecked")
	public JSPathQueryIterator getIterator(Object dataMap) throws MatrixException {

		if (null == dataMap) {
			throw new MatrixException("Input object, query or context object is null");
		}

		Map<?, ?> data =
				(Map<?, ?>) ScriptUtils.convert(dataMap, Map.class);

		StringList selectables = null;
		StringList orderbys = null;
		short pageSize = 0;
		boolean substitute = false;
		selectables = Util.getStringList(data, "selectables");

		orderbys = Util.getStringList(data, "orderbys");

		// Narrowed to short, so a value above 32767 wraps around. Example: 40000 becomes -25536.
		pageSize = Util.getMember(data, "pageSize", (int) Util.DEFAULT_PAGE_SIZE).shortValue();
		substitute = (boolean) Util.getMember(data, "substitute", true);

		// Runs the query with the stored context. The iterator is passed to the wrapper without
		// being read.
		PathQueryIterator iterator =
				_pathQuery.getIterator(_context, selectables, pageSize, orderbys, substitute);

		return new JSPathQueryIterator(_context, iterator);
	}

	/**
	 * Handles script assignments such as q.typePattern = 'x'. A null key or value is logged and
	 * ignored. findLimit must arrive as an Integer; any other number type throws
	 * ClassCastException, which is logged, and the limit is left as it was. A criteria assignment
	 * replaces the criteria through setCriteriaOnPathQuery. Other keys go to the superclass.
	 */
	@Override
	public void setMember(String key, Object match) {

		try {

			if (null == key || null == match) {
				throw new MatrixException("Input object or query is null");
			}

			switch (key) {
				case "typePattern":
					_pathQuery.setPathType(match.toString());
					break;
				case "vaultPattern":
					_pathQuery.setVaultPattern(match.toString());
					break;
				case "whereExpression":
					_pathQuery.setWhereExpression(match.toString());
					break;
				case "findLimit":
					_pathQuery.setObjectLimit(((Integer) match).shortValue());
					break;
				case "criteria":
					Map<?, ?> criteriaMap =
							(Map<?, ?>) ScriptUtils.convert(match, Map.class);

					if (null != criteriaMap) {
						setCriteriaOnPathQuery(criteriaMap.get("kind"), criteriaMap.get("items"));
					}
					break;
				default:
					super.setMember(key, match);
			}

		} catch (Exception e) {
			LOGGER.catching(e);
		}
	}

	/**
	 * getIterator and keySet come back as callables. The pattern, where and limit names return the
	 * current values held by the PathQuery.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getMember(String name) {
		try {

			if (null == name || null == _pathQuery) {
				throw new MatrixException("Input object or query are null");
			}

			switch (name) {
				case "getIterator":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null || null == args || args.length <= 0) {
									throw new MatrixException("Input object, query or context object are null");
								}
								Object query = args[0];

								return ((JSPathQuery) self).getIterator(query);
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "typePattern":
					return _pathQuery.getRelationshipType();
				case "vaultPattern":
					return _pathQuery.getVaultPattern();
				case "whereExpression":
					return _pathQuery.getWhereExpression();
				case "findLimit":
					return _pathQuery.getObjectLimit();
				case "keySet":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null) {
									throw new MatrixException("Input object is null");
								}

								return ((JSPathQuery) self).keySet();
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				default:
					return super.getMember(name);
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return null;
		}
	}

	/**
	 * Names scripts may read or assign. criteria can only be assigned, because getMember has no
	 * case for it.
	 */
	@Override
	public Set<String> keySet() {
		Set<String> keySet = new HashSet<String>(1);
		keySet.add("getIterator");
		keySet.add("typePattern");
		keySet.add("vaultPattern");
		keySet.add("whereExpression");
		keySet.add("findLimit");
		keySet.add("criteria");

		return keySet;
	}

	@Override
	public boolean hasMember(String name) {
		return keySet().contains(name);
	}

	/**
	 * Checks kind against Util.PATH_CONDITIONS, maps it case-insensitively to a PathQuery kind,
	 * and reads items as an array of string arrays. Example: kind 'startsWithAny' with items
	 * [['a','b'],['c']] calls setCriteria with [[a,b],[c]]. Items [['a']] call setCriterion with
	 * [a].
	 */
	private void setCriteriaOnPathQuery( Object kind, Object items ) throws MatrixException {

		if ( null == kind || null == items ) {

			throw new MatrixException("Invalid kind of criteria");
		}

		if (!Util.PATH_CONDITIONS.contains(kind)) {

			throw new MatrixException("Invalid kind of criteria");
		}

		PathQuery.QueryKind enumKind = null;

		String stringKind = kind.toString();
		// compareToIgnoreCase lets 'StartsWithAny' and 'startswithany' select the same kind.
		if (stringKind.compareToIgnoreCase( "startswithany" ) == 0) {

			enumKind = PathQuery.STARTS_WITH_ANY;
		} else if (stringKind.compareToIgnoreCase( "startswithsequence" ) == 0) {

			enumKind = PathQuery.STARTS_WITH_SEQUENCE;
		} else if (stringKind.compareToIgnoreCase( "startswithbustype" ) == 0) {

			enumKind = PathQuery.STARTS_WITH_BUS_TYPE;
		} else if (stringKind.compareToIgnoreCase( "startswithreltype" ) == 0) {

			enumKind = PathQuery.STARTS_WITH_REL_TYPE;
		} else if (stringKind.compareToIgnoreCase( "containssequence" ) == 0) {

			enumKind = PathQuery.CONTAINS_SEQUENCE;
		} else if (stringKind.compareToIgnoreCase( "endswithany" ) == 0) {

			enumKind = PathQuery.ENDS_WITH_ANY;
		} else if (stringKind.compareToIgnoreCase( "endswithsequence" ) == 0) {

			enumKind = PathQuery.ENDS_WITH_SEQUENCE;
		} else if (stringKind.compareToIgnoreCase( "endswithbustype" ) == 0) {

			enumKind = PathQuery.ENDS_WITH_BUS_TYPE;
		} else if (stringKind.compareToIgnoreCase( "endswithreltype" ) == 0) {

			enumKind = PathQuery.ENDS_WITH_REL_TYPE;
		} else if (stringKind.compareToIgnoreCase( "containsany" ) == 0) {

			enumKind = PathQuery.CONTAINS_ANY;
		}

		Map<?, ?> elementMap;

		boolean oneElementFlag = false;

		// A converted JS array is a map keyed by index strings. Its size gives the number of
		// items.
		Map<?, ?> itemMap = (Map<?, ?>) ScriptUtils.convert(items, Map.class);

		int lengthItems = itemMap.size();

		List<List<String>> arr = new ArrayList<>(lengthItems);
		List<String> oneElement = null;

		for (int itemIndex = 0; itemIndex < lengthItems; itemIndex++) {

			// Items are looked up by "0", "1" and so on. A missing or null entry is skipped, so
			// the outer list can end up shorter than lengthItems.
			Object element = itemMap.get(Integer.toString(itemIndex));
			if (null != element) {

				String stringElement;
				elementMap = (Map<?, ?>) ScriptUtils.convert(element, Map.class);

				int lengthElements = elementMap.size();

				oneElement = new ArrayList<>(lengthElements);

				for (int elemIndex = 0; elemIndex < lengthElements; elemIndex++) {

					Object arrayElement = elementMap
							.get(Integer.toString(elemIndex));
					if (null != arrayElement) {

						// Values that convert to null are dropped from the inner list.
						stringElement = (String) ScriptUtils.convert(arrayElement, String.class);
						if (null != stringElement) {

							oneElement.add(stringElement);
						}
					}
				}
				arr.add(oneElement);

				// if there is only one element in criteria list, execute setCriterion method
				if (lengthItems == 1 && lengthElements == 1) {

					oneElementFlag = true;
				}
			}
		}
		// setCriterion receives the single flat list. Every other shape goes to setCriteria as a
		// list of lists.
		if (oneElementFlag) {
			_pathQuery.setCriterion(enumKind, oneElement);
		}
		else {
			_pathQuery.setCriteria(enumKind, arr);
		}

	}
}
