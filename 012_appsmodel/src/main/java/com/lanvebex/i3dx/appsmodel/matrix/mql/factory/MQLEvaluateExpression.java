/*
 * Builds the expression part of an evaluate statement and the target it runs on. After one or more
 * expression terms, on() opens a target: a relationship, a business object, or search criteria
 * drawn from a set, a query, a temporary query or an expand. Criteria can be chained with and, or
 * and less, each returning to the criteria step, and a finished target can open a further on
 * clause. Every inner builder wraps the one shared statement, so words and arguments accumulate in
 * call order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLEvaluateExpression extends MQLStatementHolder {

		public MQLEvaluateExpression(final MQLStatement s, final String term) {
			super(s);
			pattern().word("expression").field();
			arguments().add(term);
		}
		
		public MQLEvaluateExpression expression(final String term) {
			// Further terms add only a field, not another expression word:
			// expression("a").expression("b") yields expression, field, field with arguments a
			// then b.
			pattern().field();
			arguments().add(term);
			return this;
		}

		public MQLEvaluateExpressionOn on() {
			return new MQLEvaluateExpressionOn(statement);
		}

		public class MQLEvaluateExpressionOn extends MQLStatementHolder {

			public MQLEvaluateExpressionOn(final MQLStatement s) {
				super(s);
				// The on word is written when this builder is created, so each call to on() from
				// any step adds one more on to the pattern.
				pattern().word("on");
			}
			
			public MQLEvaluateExpressionOnBuilder relationship(final String relName) {
				pattern().word("relationship").field();
				arguments().add(relName);
				return new MQLEvaluateExpressionOnBuilder(statement);
			}

			public MQLEvaluateExpressionOnBuilder businessobject(final BusinessObjectName name) {
				pattern().word("businessobject").fields(name.fields());
				arguments().addAll(name.arguments());
				return new MQLEvaluateExpressionOnBuilder(statement);
			}

			public MQLEvaluateExpressionSearchCriteria criteria() {
				return new MQLEvaluateExpressionSearchCriteria(statement);
			}

		}

		public class MQLEvaluateExpressionOnBuilder extends MQLStatementBuilder {

			public MQLEvaluateExpressionOnBuilder(final MQLStatement s) {
				super(s);
			}

			public MQLEvaluateExpressionOn on() {
				return new MQLEvaluateExpressionOn(statement);
			}
		}
		
		
		public class MQLEvaluateExpressionSearchCriteria extends MQLStatementHolder {

			public MQLEvaluateExpressionSearchCriteria(final MQLStatement s) {
				super(s);
			}

			public MQLEvaluateExpressionSearchMoreCriteria set(final String setName) {
				pattern().word("set").field();
				arguments().add(setName);
				return new MQLEvaluateExpressionSearchMoreCriteria(statement);
			}
			
			public MQLEvaluateExpressionSearchMoreCriteria query(final String queryName) {
				pattern().word("query").field();
				arguments().add(queryName);
				return new MQLEvaluateExpressionSearchMoreCriteria(statement);
			}
			
			public MQLEvaluateExpressionSearchMoreCriteria tempquerybus(final MQLTempQuery query) {
				// The other statement's pattern is merged first and its arguments appended after,
				// keeping field slots and values in the same order.
				pattern().merge(query.pattern());
				arguments().addAll(query.arguments());
				return new MQLEvaluateExpressionSearchMoreCriteria(statement);
			}
			
			public MQLEvaluateExpressionSearchMoreCriteria expand(final MQLExpandSet expand) {
				// Same merge as tempquerybus, for an expand over a set; the next overload does the
				// same for an expand over a business object.
				pattern().merge(expand.pattern());
				arguments().addAll(expand.arguments());
				return new MQLEvaluateExpressionSearchMoreCriteria(statement);
			}
			
			public MQLEvaluateExpressionSearchMoreCriteria expand(final MQLExpandBus expand) {
				pattern().merge(expand.pattern());
				arguments().addAll(expand.arguments());
				return new MQLEvaluateExpressionSearchMoreCriteria(statement);
			}
			
		}
		
		public class MQLEvaluateExpressionSearchMoreCriteria extends MQLStatementBuilder {

			public MQLEvaluateExpressionSearchMoreCriteria(final MQLStatement s) {
				super(s);
			}
			
			public MQLEvaluateExpressionOn on() {
				return new MQLEvaluateExpressionOn(statement);
			}
			
			public MQLEvaluateExpressionSearchCriteria and() {
				// and, or and less each write their word and return to the criteria step, so the
				// next call offers another criterion.
				pattern().word("and");
				return new MQLEvaluateExpressionSearchCriteria(statement);
			}
			
			public MQLEvaluateExpressionSearchCriteria or() {
				pattern().word("or");
				return new MQLEvaluateExpressionSearchCriteria(statement);
			}

			public MQLEvaluateExpressionSearchCriteria less() {
				pattern().word("less");
				return new MQLEvaluateExpressionSearchCriteria(statement);
			}

		}

		

	}
