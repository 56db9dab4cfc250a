/*
 * Runs both MQL drivers against one shared context. The data is loaded once before all tests, then
 * each test builds a statement, executes it and checks the rows. The first API builds BOStatement
 * or AdminStatement objects for MQLDriver.execute. The second chains builders from MQLQueryFactory
 * and runs them through MQLDriverV2. Only the transaction test writes, and it aborts that write.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.attribute;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.col;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.is;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

class MQLDriverTest {

	static Context ctx = new Context("", "creator", "");

	@BeforeAll
	static void data() throws Exception {
		MQLCommand m = new MQLCommand();
		// Only this first command is asserted, with the kernel error as the failure message; the
		// others run unchecked.
		assertTrue(m.executeCommand(ctx, "add bus Part D1 A Weight 12"), m.getError());
		m.executeCommand(ctx, "add bus Part D2 A Weight 7");
		// $1 to $4 bind in order to the trailing arguments, so attribute names with spaces need no
		// quoting.
		m.executeCommand(ctx, "add bus Person jdoe - $1 $2 $3 $4", "First Name", "John", "Email Address", "john.doe@x.org");
		m.executeCommand(ctx, "add bus 'Computing Environment' Env1 -");
		// Links the environment to the person through Has Members, which the v2 test reads back
		// from the person's side.
		m.executeCommand(ctx, "connect bus $1 $2 $3 relationship $4 to Person jdoe -", "Computing Environment", "Env1", "-", "Has Members");
		m.executeCommand(ctx, "add program drv.one mql code 'x'");
	}

	@Test
	void v1QueryWithWhereGivesTclRows() throws Exception {
		// Both parts match D*, but the where clause keeps only weight 12, so D2 with weight 7 is
		// dropped.
		BOStatement s = new BOStatement(MQLStatement.Type.query, "Part", "D*", "A",
				new MQLWhere("attribute[Weight]").eq("12"));
		// The weight value is read back under the key weight.
		s.addColumn(new MQLAttribute("attribute", "Weight"), "weight", MQLStatement.ColType.string);
		List<MQLObject> res = MQLDriver.execute(ctx, s);
		assertEquals(1, res.size());
		assertEquals("D1", res.get(0).getName());
		assertEquals("12", res.get(0).getAttribute("weight"));
	}

	@Test
	void v1AdminListGivesJsonRows() throws Exception {
		// JSON output gives rows keyed by select name, read here under name.
		AdminStatement s = new AdminStatement(MQLStatement.Type.query, "program", "drv.*", -1, -1, MQLStatement.Output.json);
		List<MQLObject> res = MQLDriver.execute(ctx, s);
		assertEquals(1, res.size());
		assertEquals("drv.one", res.get(0).getAttribute("name"));
	}

	@Test
	void v2QueryReadsAttributesAndConnections() {
		// '*DOE*' matches the lower-case address, so ~~ compares without regard to case.
		QueryBuilder q = mql().temporary().query().businessobject("Person", "*")
				.where(is("attribute[Email Address] ~~ '*DOE*'"))
				.select(col().name(), attribute("First Name"), col().relationship("Has Members").from()).tcl();
		List<MQLObjectV2> res = q.execute(new MQLDriverV2(ctx));
		assertEquals(1, res.size());
		assertEquals("jdoe", res.get(0).name());
		assertEquals(List.of("John"), res.get(0).attribute("First Name"));
		// The connection's value is keyed by the full select text and returned as a list.
		assertEquals(List.of("Env1"), res.get(0).attribute("relationship[Has Members].from"));
	}

	@Test
	void abortedTransactionUndoesWrites() {
		MQLDriverV2 d = new MQLDriverV2(ctx);
		assertTrue(d.startTransactionRW());
		mql().add().businessobject("Part", "T1", "A").process(d);
		assertTrue(d.abortTransaction());
		// After the abort, a query for T1 returns no rows.
		assertEquals(0, mql().temporary().query().businessobject("Part", "T1", "A").select(col().name()).tcl().execute(d).size());
	}

	@Test
	void failedCommandGivesEmptyFirstLine() {
		// The print fails because the object does not exist, and process returns the empty string
		// instead of throwing.
		assertEquals("", mql().print().businessobject("Part", "none", "A").process(new MQLDriverV2(ctx)));
	}
}
