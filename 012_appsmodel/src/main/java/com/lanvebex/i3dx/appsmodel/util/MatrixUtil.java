/*
 * Builds text for Matrix where-clauses and select keys, reads attribute values back from selected
 * objects and relationships, and runs a query that returns only object names. fetchNames opens a
 * query on the given context, selects only the name of each object, iterates the results, and
 * closes the iterator and the query in a finally block.
 */
package com.lanvebex.i3dx.appsmodel.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.SelectList;

public class MatrixUtil {
	
	public static String buildWhereDisjunction(String field, Set<String> values) {
		return buildWhereDisjunction(field, new ArrayList<>(values), "==");
	}

	public static String buildWhereDisjunction(String field, List<String> values) {
		return buildWhereDisjunction(field, values, "==");
	}

	public static String buildWhereDisjunction(String field, Set<String> values, String operator) {
		return buildWhereDisjunction(field, new ArrayList<>(values), operator);
	}

	/**
	 * Every other overload ends up here, with "==" as the default operator; a Set input is copied
	 * to a list first, so the terms follow the set's iteration order. For field name and values a,
	 * b the result is (name == 'a' OR name == 'b'); an empty list yields an empty string rather
	 * than "()".
	 */
	public static String buildWhereDisjunction(String field, List<String> values, String operator) {
		StringBuilder sb = new StringBuilder();

		if (!values.isEmpty()) {

			String conjunction = "";

			sb.append("(");

			for (String value : values) {

				if (value.contains("'")) {
					// The regex replacement "\\\\'" puts a literal backslash before each single
					// quote, so O'Neil becomes O\'Neil and the value stays inside its quoted
					// literal.
					value = value.replaceAll("'", "\\\\'");
				}

				sb.append(conjunction);
				sb.append(field);

				sb.append(" ").append(operator).append(" '");
				sb.append(value);
				sb.append("'");

				conjunction = " OR ";

			}

			sb.append(")");

		}

		return sb.toString();
	}

	public static String attribute(String name) {
		return "attribute[" + name + "]";
	}

	public static String attributeValue(String name) {
		return "attribute[" + name + "].value";
	}

	public static String column(String name) {
		return "column[" + name + "]";
	}

	public static String columnGeneric(String name) {
		return "column[" + name + "].generic";
	}

	public static String property(String name) {
		return "property[" + name + "].value";
	}

	public static String getAttribute(BusinessObjectWithSelect infos, String name) {
		return infos.getSelectData(attribute(name));
	}

	public static String getAttribute(RelationshipWithSelect rws, String name) {
		return rws.getSelectData(attribute(name));
	}

	/**
	 * Fetch names only.
	 * 
	 * @param max     max objects count to fetch, negative or zero don't limit
	 */
	public static Set<String> fetchNames(Context context, String type, String where, short max) throws MatrixException {

		Query query = new Query();
		SelectList select = new SelectList();
		select.addName();

		// This is a set, so a name shared by several revisions of an object appears only once.
		Set<String> result = new HashSet<>();

		QueryIterator itr = null;

		try {

			query.open(context);

			query.setBusinessObjectType(type);
			query.setBusinessObjectName("*");
			// "*" combined with the name pattern "*" matches every object of the type; only the
			// eService Production vault is searched.
			query.setBusinessObjectRevision("*");
			query.setVaultPattern("eService Production");
			if (where != null && !where.isEmpty()) {
				query.setWhereExpression(where);
			}

			if (max > 0) {
				// max is a short, so the largest limit that can be requested is 32767.
				query.setObjectLimit(max);
			}

			itr = query.getIterator(context, select, (short) 1);

			while (itr.hasNext()) {
				BusinessObjectWithSelect infos = (BusinessObjectWithSelect) itr.next();
				result.add(infos.getSelectData("name"));
			}

		} finally {
			if (itr != null) {
				itr.close();
			}
			query.close(context);
		}

		return result;

	}

}
