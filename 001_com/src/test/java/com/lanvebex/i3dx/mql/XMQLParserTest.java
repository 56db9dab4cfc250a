package com.lanvebex.i3dx.mql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.mql.output.JsonResponseWriter;
import com.lanvebex.i3dx.mql.output.ResponseWriter;
import com.lanvebex.i3dx.mql.output.ResultBlockWriter;
import com.lanvebex.i3dx.mql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.mql.output.SubResponseWriter;
import com.lanvebex.i3dx.mql.output.TclResponseWriter;
import com.lanvebex.i3dx.mql.output.TextResponseWriter;
import com.lanvebex.i3dx.mql.parser.ParseException;
import com.lanvebex.i3dx.mql.parser.XMQLParser;

import matrix.db.Context;
import matrix.db.MQLCommand;

class XMQLParserTest {

	static Context ctx = new Context("", "creator", "");

	@BeforeAll
	static void data() throws Exception {
		MQLCommand m = new MQLCommand();
		assertTrue(m.executeCommand(ctx, "add bus Part XP1 A Weight 12"), m.getError());
		m.executeCommand(ctx, "add bus Part XP2 A Weight 7");
		m.executeCommand(ctx, "connect bus Part XP1 A relationship XUses to Part XP2 A");
	}

	private static String run(ResponseWriter w, ByteArrayOutputStream os, String cmd, List<String> units) throws Exception {
		w.startReply();
		try (ResultBlockWriter b = w.getResultBlockWriter("r")) {
			assertTrue(XMQLParser.run(ctx, cmd, units, b));
		}
		w.close();
		return os.toString(StandardCharsets.UTF_8);
	}

	@Test
	void printsThroughEachWriter() throws Exception {
		List<String> units = List.of("Part", "XP1", "A", "attribute[Weight]");
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		assertTrue(run(new JsonResponseWriter(json), json, "print bus $1 $2 $3 select $4 dump", units).contains("12"));
		ByteArrayOutputStream tcl = new ByteArrayOutputStream();
		assertTrue(run(new TclResponseWriter(tcl), tcl, "print bus $1 $2 $3 select $4 dump tcl", units).contains("{12}"));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		assertTrue(run(new TextResponseWriter(text), text, "print bus $1 $2 $3 select $4 dump", units).contains("12"));
	}

	@Test
	void closingTheTclGlobalErrorWriterEndsTheReply() throws Exception {
		ByteArrayOutputStream tcl = new ByteArrayOutputStream();
		TclResponseWriter w = new TclResponseWriter(tcl);
		w.startReply();
		try (SubResponseWriter e = w.getGlobalErrorWriter()) {
			e.append("failed");
		}
		String out = tcl.toString(StandardCharsets.UTF_8);
		assertTrue(out.endsWith("{{global error} {failed}}}}}"), out);
	}

	@Test
	void jsonOutputEscapesControlCharacters() throws Exception {
		new MQLCommand().executeCommand(ctx, "add bus Part XP3 A Weight $1", "1\t2");
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		String out = run(new JsonResponseWriter(json), json, "print bus $1 $2 $3 select $4 dump",
				List.of("Part", "XP3", "A", "attribute[Weight]"));
		assertTrue(out.contains("1\\u00092") && !out.contains("\t"), out);
	}

	@Test
	void tempQueryAndListGiveStoredObjects() throws Exception {
		StringResultBlockWriter b = new StringResultBlockWriter();
		assertTrue(XMQLParser.run(ctx, "temp query bus $1 $2 $3 where $4 select $5 dump $6",
				List.of("Part", "XP*", "A", "attribute[Weight] > 10", "name", "|"), b));
		assertEquals("Part|XP1|A|XP1\n", b.getResult());
		new MQLCommand().executeCommand(ctx, "add program xp.one mql code 'x'");
		StringResultBlockWriter l = new StringResultBlockWriter();
		assertTrue(XMQLParser.run(ctx, "list program $1", List.of("xp.*"), l));
		assertEquals("xp.one\n", l.getResult());
	}

	@Test
	void expandGivesConnectedObjects() throws Exception {
		StringResultBlockWriter b = new StringResultBlockWriter();
		assertTrue(XMQLParser.run(ctx, "expand bus $1 $2 $3 from relationship $4 select bus $5 dump $6",
				List.of("Part", "XP1", "A", "XUses", "attribute[Weight]", "|"), b));
		assertEquals("1|XUses|to|Part|XP2|A|7\n", b.getResult());
	}

	@Test
	void jsonModifierAsksKernelForJson() throws Exception {
		StringResultBlockWriter b = new StringResultBlockWriter();
		assertTrue(XMQLParser.run(ctx, "temp query bus $1 $2 $3 select $4 json", List.of("Part", "XP2", "A", "name"), b));
		assertTrue(b.getResult().startsWith("[{\"type\":\"Part\""));
	}

	@Test
	void refusedCommandGoesToErrorWriter() throws Exception {
		StringResultBlockWriter b = new StringResultBlockWriter();
		assertFalse(XMQLParser.run(ctx, "print bus $1 $2 $3", List.of("Part", "none", "A"), b));
		assertTrue(b.getError().contains("does not exist"));
	}

	@Test
	void evalAcceptsOnlyCountTrue() {
		assertThrows(ParseException.class, () -> XMQLParser.run(ctx, "eval expr $1", List.of("sum attribute[Weight]"),
				new StringResultBlockWriter()));
	}

	@Test
	void unknownCommandIsAParseError() {
		assertThrows(ParseException.class, () -> XMQLParser.run(ctx, "shutdown now", List.of(), new StringResultBlockWriter()));
	}
}
