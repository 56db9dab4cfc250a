/*
 * Stores several programs in the kernel once, then checks how ScriptFactory loads one by the
 * prefix t1 and a short name (matching stored names such as t1.weight) and how Script.run binds
 * the parameter map, runs MQL and writes result blocks into a StringResponseWriter. The JavaScript
 * programs reach the database through the mql object and report through proc.write, so each test
 * reads back the block the program wrote. The failure cases check which ScriptEngineException
 * subtype comes back for a missing parameter, a program that is not JavaScript and a name never
 * stored. TCLScript runs the plain MQL program with numbered parameters.
 */
package com.lanvebex.i3dx.mql.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.mql.output.StringResponseWriter;

import matrix.db.Context;
import matrix.db.MQLCommand;

class ScriptTest {

	static Context ctx = new Context("", "creator", "");

	@BeforeAll
	static void data() throws Exception {
		MQLCommand m = new MQLCommand();
		m.executeCommand(ctx, "add bus Part SC1 A Weight 3");
		// The script declares one parameter, part, and passes its value as the second print
		// argument, with the RETURN_RESULT and SILENT flags OR-ed together; the test expects
		// r.result to hold the printed weight, 3 for SC1.
		String js = "proc.declareParameters(['part']);\n"
				+ "var r = mql.execute('q', 'print bus $1 $2 $3 select $4 dump', ['Part', part, 'A', 'attribute[Weight]'], mql.RETURN_RESULT | mql.SILENT);\n"
				+ "proc.write('out', 'weight=' + r.result, null);";
		// Only this first add is asserted, with the kernel error as failure message; every
		// JavaScript program carries the isjavascriptprogram property, while the plain MQL program
		// below lacks it.
		assertTrue(m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true",
				"t1.weight", js), m.getError());
		m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true", "t1.string",
				"proc.declareParameters(['part']);\nproc.write('out', 'part=' + part, null, 'text', 'String');");
		// Stored as an mql program whose select is left as $1, so it serves both as the
		// non-JavaScript case and as the TCL program that receives attribute[Weight] through the
		// parameter named 1.
		m.executeCommand(ctx, "add program t1.plain mql code $1", "print bus Part SC1 A select $1 dump");
		// The ns parameter is declared with the type NavigationSet, and the completion function
		// adds it to its output under res; the test expects the JSON passed for ns to show up
		// again in the output.
		String completion = "proc.declareParameters([{name: 'ns', type: 'NavigationSet'}]);\n"
				+ "CompletionProcedure.runFunction(null, function(cc, od) { od.add('res', ns); });";
		m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true",
				"t1.complete", completion);
		// The first execute fails because object none does not exist; the add that follows is
		// expected to report success false and leave no SC2 object behind.
		String afterFailure = "mql.execute('bad', 'print bus $1 $2 $3', ['Part', 'none', 'A']);\n"
				+ "var r = mql.execute('add', 'add bus $1 $2 $3', ['Part', 'SC2', 'A'], mql.RETURN_RESULT | mql.SILENT);\n"
				+ "proc.write('out', 'added=' + r.success, null);";
		m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true",
				"t1.afterfailure", afterFailure);
	}

	@Test
	void storedJavaScriptRunsWithMqlAndProc() throws Exception {
		Script s = ScriptFactory.getScript(ctx, "t1", "weight");
		StringResponseWriter w = new StringResponseWriter();
		Map<String, String> params = new HashMap<>();
		params.put("part", "SC1");
		s.run(ctx, params, w);
		// The first result block holds what proc.write wrote: weight= followed by the printed
		// attribute value, 3.
		assertEquals("weight=3", w.getResultBlockWriters().get(0).getResult());
	}

	@Test
	void writeWithStringFormatGivesTheText() throws Exception {
		StringResponseWriter w = new StringResponseWriter();
		Map<String, String> params = new HashMap<>();
		params.put("part", "SC1");
		ScriptFactory.getScript(ctx, "t1", "string").run(ctx, params, w);
		assertEquals("part=SC1", w.getResultBlockWriters().get(0).getResult());
	}

	@Test
	void completionProcedureWritesTheNavigationSetItGets() throws Exception {
		StringResponseWriter w = new StringResponseWriter();
		Map<String, String> params = new HashMap<>();
		// The value is JSON text; the test only checks that its modeler name and one of the pids
		// come out again.
		params.put("ns", "{\"modelerName\":\"M\",\"occurrences\":[{\"pids\":[\"A1\",\"C1\",\"B2\"]}]}");
		ScriptFactory.getScript(ctx, "t1", "complete").run(ctx, params, w);
		String out = w.getResultBlockWriters().get(0).getResult();
		assertTrue(out.contains("\"modelerName\":\"M\"") && out.contains("B2"), out);
	}

	@Test
	void commandsAfterAFailedCommandDoNotRun() throws Exception {
		StringResponseWriter w = new StringResponseWriter();
		ScriptFactory.getScript(ctx, "t1", "afterfailure").run(ctx, new HashMap<>(), w);
		// The last block is read because out is written after the earlier commands.
		assertEquals("added=false", w.getResultBlockWriters().get(w.getResultBlockWriters().size() - 1).getResult());
		// executeCommand returns false here because the add never ran, so SC2 cannot be printed.
		assertFalse(new MQLCommand().executeCommand(ctx, "print bus Part SC2 A select name dump"));
	}

	@Test
	void missingParameterStopsTheScript() throws Exception {
		// No parameters are given, so the declared part is missing, and the message must name it.
		ScriptEngineException e = assertThrows(ScriptEngineException.class,
				() -> ScriptFactory.getScript(ctx, "t1", "weight").run(ctx, new HashMap<>(), new StringResponseWriter()));
		assertTrue(e.getMessage().contains("part"));
	}

	@Test
	void programsThatAreNotJavaScriptOrMissingAreRefused() {
		// assertThrows returns the thrown exception and assertInstanceOf checks its subtype:
		// incompatible for the MQL program, not found for a name that was never stored.
		assertInstanceOf(IncompatibleScriptException.class,
				assertThrows(ScriptEngineException.class, () -> ScriptFactory.getScript(ctx, "t1", "plain")));
		assertInstanceOf(ScriptNotFoundException.class,
				assertThrows(ScriptEngineException.class, () -> ScriptFactory.getScript(ctx, "t1", "none")));
	}

	@Test
	void tclScriptRunsStoredProgramWithPositionalArguments() throws Exception {
		StringResponseWriter w = new StringResponseWriter();
		Map<String, String> params = new HashMap<>();
		params.put("label", "res");
		// The key 1 fills $1 in the stored print, so the program prints attribute[Weight] of SC1,
		// which is 3.
		params.put("1", "attribute[Weight]");
		new TCLScript("t1", "plain").run(ctx, params, w);
		assertEquals("3", w.getResultBlockWriters().get(0).getResult());
	}
}
