/*
 * Runs QueryBuilder queries on a fixed context and maps each output line, parsed by TCLParser, to
 * an MQLObjectV2 whose attributes are keyed by name instead of position. It also runs single
 * commands and returns their first output line, and wraps start, commit and abort of a transaction
 * on that context. Each transaction method logs a MatrixException and returns false instead of
 * throwing.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V2 of {@link MQLDriver} using streams
 *
 */
public class MQLDriverV2 {
	protected Context _c;
	protected static final Logger logger = LoggerFactory.getLogger(MQLDriverV2.class);

	public MQLDriverV2(Context c) {
		super();
		_c = c;
	}

	public Reader runCommandStream(Context context, String cmd, List<String> param) throws MatrixException {
		return MQLCommand.runCommandStream(context, cmd, param);
	}

	/**
	 * Business objects carry four leading strings (admin type, type, name, revision) and other
	 * kinds two (admin type, name); attributes start at that offset.
	 */
	private MQLObjectV2 parseTCL(TCL tcl, QueryBuilder.Type type) {
		logger.debug("TCL: {}", tcl);
		MQLObjectV2 obj = new MQLObjectV2();

		int offset = 0;

		if (type == QueryBuilder.Type.businessobject) {
			obj = new MQLObjectV2(tcl.getString(0), tcl.getString(1), tcl.getString(2), tcl.getString(3));
			offset = 4;
		} else {
			obj = new MQLObjectV2(tcl.getString(0), tcl.getString(1));
			offset = 2;
		}
		setAttributes(tcl, obj, offset);

		return obj;
	}

	private void setAttributes(TCL tcl, MQLObjectV2 obj, int offset) {
		for (int ic = offset; ic < tcl.getValue().size(); ic++) {
			// Entry 0 of each element is skipped; each later entry holds a key at index 0 and a
			// value at index 1, and repeated cleaned keys accumulate in one list.
			for (int iv = 1; iv < tcl.getValue(ic).size(); iv++) {
				obj.attribute(tcl.getString(ic, iv, 0), tcl.getString(ic, iv, 1));
			}
		}
	}

	/**
	 * V2 of {@link MQLDriver#executeFlat(QueryBuilder)}
	 * 
	 * @throws IOException
	 * @throws MatrixException
	 */
	public List<MQLObjectV2> execute(QueryBuilder query) throws IOException, MatrixException {
		Pair<String, List<String>> mql = query.build();

		// collect runs inside the try, before try-with-resources closes the reader, because
		// lines() reads it lazily.
		try (BufferedReader reader = new BufferedReader(runCommandStream(_c, mql.left(), mql.right()))) {
			return reader.lines().map(TCLParser::parse)
					.map(tcl -> parseTCL(tcl, query.getType()))
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Execute a MQL command and return only the first line of the result
	 */
	public String process(QueryBuilder qb) {
		Pair<String, List<String>> mql = qb.build();
		return executeCommand(_c, mql.left(), mql.right());
	}

	public String executeCommand(Context context, String cmd, List<String> param) {
		MQLCommand mc = new MQLCommand();

		try {
			// A false return only logs the error; the first line of the result is still returned.
			if (mc.executeCommand(context, cmd, param) == false) {
				logger.error("{}", mc.getError());
			}
		} catch (MatrixException e) {
			logger.error("Query failed :", e);
		}
		// split drops trailing empty strings, so a result of "\n" gives no elements and orElse
		// yields ""; "a\nb" gives "a".
		return Stream.of(mc.getResult().split("\n")).findFirst().orElse("");
	}

	public boolean startTransactionRW() {
		try {
			// Passes true here and false in startTransaction; commitTransaction or
			// abortTransaction then acts on this same context.
			_c.start(true);
		} catch (MatrixException e) {
			logger.error("transaction start failed for RW :", e);
			return false;
		}
		return true;
	}

	public boolean startTransaction() {
		try {
			_c.start(false);
		} catch (MatrixException e) {
			logger.error("transaction start failed :", e);
			return false;
		}
		return true;
	}

	public boolean commitTransaction() {
		try {
			_c.commit();
		} catch (MatrixException e) {
			logger.error("commit transaction failed :", e);
			return false;
		}
		return true;
	}

	public boolean abortTransaction() {
		try {
			_c.abort();
		} catch (MatrixException e) {
			logger.error("abort transaction failed :", e);
			return false;
		}
		return true;
	}
}
