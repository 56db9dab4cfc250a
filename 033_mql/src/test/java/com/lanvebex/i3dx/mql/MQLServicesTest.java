/*
 * Checks MQLServices against a kernel context: a one-time setup adds Part MS1 with Weight 5 and
 * the javascript program t2.w. Each test runs a statement or stored procedure and checks the
 * returned MQLResult or ProcedureResult, or the text written to an output stream. RETURN_RESULT
 * asks for the result back and WRITE_OUTPUTSTREAM for output on the stream; the two flags combine
 * with a bitwise or. All tests share the static context and the setup's data.
 */
package com.lanvebex.i3dx.mql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

class MQLServicesTest {

	/**
	 * One context for every test, so the data added in the setup is visible to all of them.
	 */
	static Context ctx = new Context("", "creator", "");

	/**
	 * Runs once before any test; the query and procedure tests depend on MS1 and program t2.w
	 * existing.
	 */
	@BeforeAll
	static void data() throws Exception {
		MQLCommand m = new MQLCommand();
		m.executeCommand(ctx, "add bus Part MS1 A Weight 5");
		// The program is stored as t2.w, the name.version form that ProcId("t2", "w") stands for;
		// getError becomes the assertion message, so a failed add shows the kernel's error.
		assertTrue(m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true", "t2.w",
				"proc.declareParameters(['p']);\n"
						+ "mql.execute('b1', 'print bus $1 $2 $3 select $4 dump', ['Part', p, 'A', 'attribute[Weight]']);"),
				m.getError());
	}

	@Test
	void executeGivesTheCommandResult() throws Exception {
		// The pattern MS* matches MS1, and dump joins type, name, revision and the selected value
		// with commas, giving "Part,MS1,A,5" plus a newline.
		MQLResult r = new MQLServices(ctx).execute("temp query bus $1 $2 $3 select $4 dump",
				List.of("Part", "MS*", "A", "attribute[Weight]"), MQLServices.RETURN_RESULT);
		assertTrue(r.isSuccess());
		assertEquals("Part,MS1,A,5\n", r.getResult());
	}

	@Test
	void executeProcedureGivesOneResultPerBlock() throws Exception {
		ProcedureResult r = new MQLServices(ctx).execute(new ProcId("t2", "w"), Map.of("p", "MS1"), MQLServices.RETURN_RESULT);
		// t2.w makes one mql.execute call (block b1), so the procedure yields exactly one result,
		// and it holds the Weight value.
		assertEquals(1, r.size());
		assertEquals("5", r.get(0).getResult());
		assertTrue(r.get(0).isSuccess());
	}

	@Test
	void textStreamGetsTheOutput() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// This execute takes no flags; the test only checks success and that the weight reached
		// the TEXT stream.
		assertTrue(new MQLServices(ctx, os, OutputType.TEXT).execute("print bus $1 $2 $3 select $4 dump",
				List.of("Part", "MS1", "A", "attribute[Weight]")).isSuccess());
		assertTrue(os.toString(StandardCharsets.UTF_8).contains("5"));
	}

	@Test
	void procedureOfTwoBlocksIsWrittenToTheStreamAndReturned() throws Exception {
		MQLCommand m = new MQLCommand();
		assertTrue(m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true", "t3.w",
				"proc.declareParameters(['p']);\n"
						+ "mql.execute('b1', 'print bus $1 $2 $3 select $4 dump', ['Part', p, 'A', 'attribute[Weight]']);\n"
						+ "mql.execute('b2', 'print bus $1 $2 $3 select $4 dump', ['Part', p, 'A', 'name']);"),
				m.getError());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Or-ing two short constants gives an int, so the cast back to short is needed to pass
		// both flags together.
		ProcedureResult r = new MQLServices(ctx, os, OutputType.TEXT).execute(new ProcId("t3", "w"), Map.of("p", "MS1"),
				(short) (MQLServices.WRITE_OUTPUTSTREAM | MQLServices.RETURN_RESULT));
		// t3.w runs two blocks, b1 and b2, so there are two results in block order.
		assertEquals(2, r.size());
		// Index 1 is block b2, which selects name and so gives MS1.
		assertEquals("MS1", r.get(1).getResult());
		// On failure the assertion message shows everything written to the stream.
		assertTrue(os.toString(StandardCharsets.UTF_8).contains("MS1"), os.toString(StandardCharsets.UTF_8));
	}

	@Test
	void badStatementFailsWithMessage() throws Exception {
		// A statement that is not valid MQL gives a failed result carrying the error text rather
		// than an exception.
		MQLResult r = new MQLServices(ctx).execute("drop everything", List.of(), MQLServices.RETURN_RESULT);
		assertFalse(r.isSuccess());
		assertEquals("Incorrect MQL statement", r.getError());
	}

	@Test
	void onlyTextStreamsAreAccepted() {
		// The stream constructor rejects the JSON output type with a RuntimeException, so only
		// TEXT streams can be attached.
		assertThrows(RuntimeException.class, () -> new MQLServices(ctx, new ByteArrayOutputStream(), OutputType.JSON));
	}
}
