/*
 * Runs JavaScript trigger code through JSTriggerScript against data added once in data: two parts
 * linked by Uses, a JavaScript library program and a program of another kind. Each test calls one
 * function of CODE and expects 0, except the require test, which expects an exception. Because
 * check writes Weight on TR1, the first test reads it back after run returns.
 */
package com.lanvebex.i3dx.mql.scripting.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

class JSTriggerScriptTest {

	/**
	 * One context shared by the tests; the commit test makes its own so it can hold a transaction.
	 */
	static Context ctx = new Context("", "creator", "");

	@BeforeAll
	static void data() throws Exception {
		MQLCommand m = new MQLCommand();
		m.executeCommand(ctx, "add bus Part TR1 A Weight 1");
		m.executeCommand(ctx, "add bus Part TR2 A Weight 2");
		m.executeCommand(ctx, "connect bus Part TR1 A relationship Uses to Part TR2 A");
		// Only this add is asserted, with m.getError() as the failure message.
		assertTrue(m.executeCommand(ctx, "add program lib.js javascript code $1 property isjavascriptprogram value true",
				"var exports = { twice: function(x) { return 2 * x; } };"), m.getError());
		m.executeCommand(ctx, "add program notjs.js mql code x");
	}

	/**
	 * check returns 0 only if every step agrees: Weight set to 9, the Uses link to TR2, two parts
	 * matching TR*, the expansion reaching TR2 and lib's twice(2) giving 4; any extra TR part
	 * would break the count.
	 */
	private static final String CODE = "function check(type, name, rev) {\n"
			+ "  var bo = new BusinessObject(type, name, rev, '');\n"
			+ "  bo.setProperties({Weight: '9'});\n"
			+ "  var sel = bo.select(['attribute[Weight]', 'from[Uses].to.name']);\n"
			+ "  var it = new Query({typePattern: 'Part', namePattern: 'TR*'}).getIterator({selectables: ['name']});\n"
			+ "  var n = 0; while (it.hasNext()) { it.next(); n++; } it.close();\n"
			+ "  var ex = bo.getExpansionIterator({getFrom: true, selectBus: ['name']});\n"
			+ "  var reached = ex.next().target.name[0]; ex.close();\n"
			+ "  proc.log('info', 'checked ' + name);\n"
			+ "  return sel['attribute[Weight]'] == '9' && sel['from[Uses].to.name'] == 'TR2' && n == 2\n"
			+ "      && reached == 'TR2' && require('lib', 'js').twice(2) == 4 ? 0 : 1;\n"
			+ "}\n"
			+ "function useNotJs() { require('notjs', 'js'); return 0; }\n"
			+ "function pathFetch() { return new Path('nopath').fetch(['nopath'], ['id']) == null ? 0 : 1; }\n"
			+ "function pathQueryWithoutCriteria() { return new PathQuery({typePattern: '*'}) == null ? 1 : 0; }\n"
			+ "function commits() { mql.commitTransaction(); return 0; }";

	@Test
	void triggerUsesTheJsdkOnStoredObjects() throws Exception {
		// TR1's type, name and revision are the arguments of check.
		assertEquals(0, new JSTriggerScript("check", "1", CODE).run(ctx, "check", List.of("Part", "TR1", "A")));
		MQLCommand m = new MQLCommand();
		m.executeCommand(ctx, "print bus Part TR1 A select attribute[Weight] dump");
		// The Weight written inside the trigger is still stored after run returns.
		assertEquals("9", m.getResult());
	}

	@Test
	void fetchOnAPathInstanceRunsThePrototypeFetch() throws Exception {
		// the path does not exist, so fetch reports it by returning null to the script
		assertEquals(0, new JSTriggerScript("check", "1", CODE).run(ctx, "pathFetch", List.of()));
	}

	@Test
	void pathQueryIsBuiltWithoutCriteria() throws Exception {
		assertEquals(0, new JSTriggerScript("check", "1", CODE).run(ctx, "pathQueryWithoutCriteria", List.of()));
	}

	@Test
	void commitInATriggerLeavesTheSurroundingTransactionOpen() throws Exception {
		Context tx = new Context("", "creator", "");
		// A transaction is opened on this context before the script runs.
		tx.start(true);
		try {
			assertEquals(0, new JSTriggerScript("check", "1", CODE).run(tx, "commits", List.of()));
			// The script's commitTransaction call leaves the outer transaction active.
			assertTrue(tx.isTransactionActive());
		} finally {
			tx.close();
		}
	}

	@Test
	void requireRefusesProgramsThatAreNotJavaScript() {
		// The program is refused with a MatrixException, which JSRequire passes on to the trigger's
		// caller inside a RuntimeException.
		assertThrows(RuntimeException.class, () -> new JSTriggerScript("check", "1", CODE).run(ctx, "useNotJs", List.of()));
	}
}
