/*
 * Static entry points that each return a new builder, so every query starts from a fresh
 * QueryBuilder, ArgumentBuilder or WhereBuilder.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

/**
 * 
 * Builder d'une requéte MQL.
 */
public final class MQLQueryFactory {
	private MQLQueryFactory() {

	}

	/**
	 * query businessObject
	 */
	public static QueryBuilder businessobject(String type, String name, String rev) {
		return new QueryBuilder().temporary().query().businessobject(type, name, rev);
	}
	
	/**
	 * Renvoie le nombre d'items retournés par la query encapsulée
	 */
	public static QueryBuilder count(QueryBuilder maccro) {
		// The inner query becomes the target of an evaluate builder with the expression "count
		// TRUE".
		return new QueryBuilder().evaluate().expression("count TRUE").on(maccro);
	}

	public static QueryBuilder mql() {
		return new QueryBuilder();
	}

	public static ArgumentBuilder col() {
		return new ArgumentBuilder();
	}

	public static WhereBuilder is() {
		return is("");
	}

	public static WhereBuilder is(String injection) {
		return new WhereBuilder(injection);
	}

	/**
	 * The argument builder is rendered to a string at call time, so later changes to it do not
	 * alter this condition.
	 */
	public static WhereBuilder is(ArgumentBuilder injection) {
		return new WhereBuilder(injection.toString());
	}
	
	public static ArgumentBuilder relationship(String... type) {
		return new ArgumentBuilder().relationship(type);
	}
	
	public static ArgumentBuilder attribute(String type) {
		return new ArgumentBuilder().attribute(type);
	}
}
