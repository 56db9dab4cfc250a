/*
 * Checks, without running anything, how statements become MQL text with numbered $n placeholders
 * and a matching parameter list. Parameters are numbered in the order they appear, so the nth list
 * entry binds $n. The last tests check argument strings, Tcl parsing and key lookup in a v2 result
 * object.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatementRulesTest {

	@Test
	void boStatementNumbersWhereThenColumns() {
		BOStatement s = new BOStatement(MQLStatement.Type.query, "Part", "*", "A", new MQLWhere("name").eq("x"));
		s.addColumn(new MQLAttribute("id"), "id", MQLStatement.ColType.string);
		assertEquals("temporary query businessobject $1 $2 $3 where $4 select !substitute $5 dump tcl;", s.toString());
		// The where clause becomes one escaped expression with the value written as const'x',
		// passed as a single parameter.
		assertEquals(List.of("Part", "*", "A", "escape (name == const'x')", "id"), s.getParameters());
	}

	@Test
	void boStatementBindsWhereBeforeLimit() {
		BOStatement s = new BOStatement(MQLStatement.Type.query, "Part", "*", "A", new MQLWhere("name").eq("x"),
				MQLStatement.Output.tcl, 5);
		s.addColumn(new MQLAttribute("id"), "id", MQLStatement.ColType.string);
		// The limit takes the slot after where, which pushes the column to $6.
		assertEquals("temporary query businessobject $1 $2 $3 where $4 limit $5 select !substitute $6 dump tcl;", s.toString());
		assertEquals(List.of("Part", "*", "A", "escape (name == const'x')", "5", "id"), s.getParameters());
	}

	@Test
	void adminStatementAddsRangeAfterColumns() {
		AdminStatement s = new AdminStatement(MQLStatement.Type.print, "person", "jdoe", 0, 10);
		assertEquals("print $1 $2 select !substitute $3 start $4 end $5 dump tcl;", s.toString());
		// With no columns added, the print still selects name; the range start and end come last,
		// as $4 and $5.
		assertEquals(List.of("person", "jdoe", "name", "0", "10"), s.getParameters());
	}

	@Test
	void queryBuilderNumbersParametersInOrder() {
		QueryBuilder q = MQLQueryFactory.businessobject("Part", "*", "A").limit(5).select("id", "name").tcl();
		// The builder ends with plain tcl, with no dump keyword and no semicolon, unlike
		// BOStatement.
		assertEquals("temporary query businessobject $1 $2 $3 limit $4 select $5 $6 tcl", q.build().left());
		assertEquals(List.of("Part", "*", "A", "5", "id", "name"), q.build().right());
	}

	@Test
	void argumentBuilderJoinsKeywords() {
		// Both relationship names share one bracket, joined by |, and each later keyword follows
		// after a dot.
		assertEquals("relationship[A|B].from.attribute[X]",
				MQLQueryFactory.relationship("A", "B").from().attribute("X").toString());
	}

	@Test
	void attributeTokenWithoutNameIsDotPrefixed() {
		// With no name, the token follows after a dot and gets no brackets.
		assertEquals("to.businessobject", new MQLAttribute("to").addToken("businessobject").toString());
	}

	@Test
	void tclParsersKeepNestingAndEscapes() {
		// Braces nest into lists: {{b} {c}} becomes the inner list [b, c].
		assertEquals(List.of(List.of("a", List.of("b", "c"))), MQLDriver.tclParse("{{a} {{b} {c}}}"));
		// The backslash before the brace is kept in the string as it stands.
		assertEquals("x\\{y", TCLParser.parse("{{x\\{y}}").getString(0));
	}

	@Test
	void v2ObjectKeysDropSelectPrefix() {
		MQLObjectV2 o = new MQLObjectV2().attribute("to.attribute[Mass].value", "3").attribute("attribute[Mass]", "4");
		// Both select texts reduce to the key Mass, so both values collect under it in insertion
		// order.
		assertEquals(List.of("3", "4"), o.attribute("Mass"));
	}
}
