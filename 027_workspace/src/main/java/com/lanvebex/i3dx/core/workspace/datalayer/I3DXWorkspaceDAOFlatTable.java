/*
 * Stores workspace content-state projections as rows of a kernel flat table by running
 * parameterized MQL flattablerow commands. Each DAO method builds a command with $n placeholders
 * and a parameter list in the same order, then passes both to runMQLCommand, which raises a
 * MatrixException on any error text and returns the trimmed output. The three query methods read
 * that output as a JSON array and map each row's select-data object back to an
 * I3DXContentStateProjection in the same way. resolveWorkspaceProjections splits the content ids
 * into batches, runs one query per batch and joins the results.
 */
package com.lanvebex.i3dx.core.workspace.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.workspace.util.I3DXWorkspaceSelectable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXWorkspaceDAOFlatTable implements I3DXWorkspaceDAO
{
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXWorkspaceDAOFlatTable.class);
	/**
	 * Built once with a null configuration and shared by every query; a new reader is made from it
	 * for each result string.
	 */
	private static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);
	/**
	 * Largest number of content ids put in one matchlist clause; for example, 1200 ids give three
	 * queries of 500, 500 and 200 ids.
	 */
	private static final int BATCH_SIZE = 500;

	@Override
	public void insertWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p)
			throws MatrixException
	{
		// The 19 placeholders are the table name followed by nine column name/value pairs: row
		// uuid, workspace id, status, content ref, state id, content id, module id, repo id and
		// kind.
		String mqlCommand = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15 $16 $17 $18 $19";

		// Order must match the placeholders one to one, so adding a column means extending both
		// this list and the command string; status and kind are stored as decimal text of their
		// int forms.
		List<String> parameters =
				Arrays.asList(
						I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),				// table name
						I3DXWorkspaceSelectable.ROW_UUID.getName(), p.getProjectionId(),	// search clause (column 1st value). Column 1st name must be declared in the table
						I3DXWorkspaceSelectable.WORKSPACE_ID.getName(), workspaceName,		// column 2nd value (column name must be declared in the table)
						I3DXWorkspaceSelectable.STATUS.getName(), p.getStatusAsInt().toString(),
						I3DXWorkspaceSelectable.CONTENT_REF.getName(), p.getContentReference(),
						I3DXWorkspaceSelectable.STATE_ID.getName(), p.getStateId(),
						I3DXWorkspaceSelectable.CONTENT_ID.getName(), p.getContentId(),
						I3DXWorkspaceSelectable.MODULE_ID.getName(), p.getModuleId(),
						I3DXWorkspaceSelectable.REPO_ID.getName(), p.getRepoId(),
						I3DXWorkspaceSelectable.KIND.getName(), p.getKindAsInt().toString()
						);

		runMQLCommand(context, mqlCommand, parameters);
	}

	@Override
	public void updateWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p)
			throws MatrixException
	{
		// Id <=> row UID
		String mqlCommand = "mod flattablerow $1 $2 $3 $4 $5 $6 $7 $8";

		// The row is found by projection id alone, and only status, content ref and state id are
		// rewritten; every other column keeps its inserted value.
		List<String> parameters =
				Arrays.asList(
						I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),		// table name
						p.getProjectionId(),										// search clause (column 1st value). Column 1st name must be declared in the table
						I3DXWorkspaceSelectable.STATUS.getName(), p.getStatusAsInt().toString(),
						I3DXWorkspaceSelectable.CONTENT_REF.getName(), p.getContentReference(),
						I3DXWorkspaceSelectable.STATE_ID.getName(), p.getStateId()
						);

		runMQLCommand(context, mqlCommand, parameters);
	}

	@Override
	public void deleteWorkspaceProjection(Context context, String workspaceName, I3DXContentStateProjection p)
			throws MatrixException
	{
		String mqlCommand = "del flattablerow $1 $2";

		// The row to remove is found by its projection id, the first column of the table.
		List<String> parameters =
				Arrays.asList(
						I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),	// table name
						p.getProjectionId()										// search clause (column 1st value). Column 1st name must be declared in the table
						);

		runMQLCommand(context, mqlCommand, parameters);
	}

	@Override
	public List<I3DXContentStateProjection> checkoutWorkspaceProjections(Context context, String workspaceName)
			throws MatrixException
	{
		String mqlCommand = "query flattablerow $1 where $2 select $3 $4";

		// The where clause compares the workspace id column to the name quoted by quoteWhereValue,
		// so a name holding a single quote is still matched as one literal.
		List<String> parameters =
				Arrays.asList(
						I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),	// table name
						I3DXWorkspaceSelectable.WORKSPACE_ID.getSelectable() + "==" + quoteWhereValue(workspaceName),	// select condition
						"*",
						I3DXWorkspaceSelectable.JSON.getName()
						);

		String result = runMQLCommand(context, mqlCommand, parameters);

		StringReader stringReader = new StringReader(result);
		// Try-with-resources closes the reader even when parsing or mapping throws.
		try (JsonReader jsonReader = JSON_READER_FACTORY.createReader(stringReader))
		{
			// Each element's select-data object holds every column as a string. Status and kind
			// are turned back into ints with Integer.parseInt, so non-numeric text throws
			// NumberFormatException, and getString throws when a column is missing or is not a
			// string.
			return jsonReader
					.readArray()
					.stream()
					.map(JsonObject.class::cast)
					.map(e -> e.getJsonObject(I3DXWorkspaceSelectable.SELECT_DATA.getName()))
					.map(e -> new I3DXContentStateProjection(
							e.getString(I3DXWorkspaceSelectable.ROW_UUID.getSelectable()),
							Integer.parseInt(e.getString(I3DXWorkspaceSelectable.STATUS.getSelectable())),
							e.getString(I3DXWorkspaceSelectable.CONTENT_REF.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.STATE_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.CONTENT_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.MODULE_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.REPO_ID.getSelectable()),
							Integer.parseInt(e.getString(I3DXWorkspaceSelectable.KIND.getSelectable()))
							))
					.collect(Collectors.toList());
		}
	}

	@Override
	public List<I3DXContentStateProjection> checkoutChangedWorkspaceProjections(Context context, String workspaceName)
			throws MatrixException
	{
		String mqlCommand = "query flattablerow $1 where $2 select $3 $4";

		// Adds a second test on status, so rows whose status equals the IDLE value are left out
		// and only changed rows are returned.
		List<String> parameters =
				Arrays.asList(
						I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),	// table name
						"[(" + I3DXWorkspaceSelectable.WORKSPACE_ID.getSelectable() + "==" + quoteWhereValue(workspaceName) + ") and ("
								+ I3DXWorkspaceSelectable.STATUS.getSelectable() + "!=" + I3DXContentStateProjection.Status.IDLE.getValue() + ")]", // select condition
						"*",
						I3DXWorkspaceSelectable.JSON.getName()
						);

		String result = runMQLCommand(context, mqlCommand, parameters);

		StringReader stringReader = new StringReader(result);
		try (JsonReader jsonReader = JSON_READER_FACTORY.createReader(stringReader))
		{
			return jsonReader
					.readArray()
					.stream()
					.map(JsonObject.class::cast)
					.map(e -> e.getJsonObject(I3DXWorkspaceSelectable.SELECT_DATA.getName()))
					.map(e -> new I3DXContentStateProjection(
							e.getString(I3DXWorkspaceSelectable.ROW_UUID.getSelectable()),
							Integer.parseInt(e.getString(I3DXWorkspaceSelectable.STATUS.getSelectable())),
							e.getString(I3DXWorkspaceSelectable.CONTENT_REF.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.STATE_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.CONTENT_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.MODULE_ID.getSelectable()),
							e.getString(I3DXWorkspaceSelectable.REPO_ID.getSelectable()),
							Integer.parseInt(e.getString(I3DXWorkspaceSelectable.KIND.getSelectable()))
							))
					.collect(Collectors.toList());
		}
	}

	@Override
	public List<I3DXContentStateProjection> resolveWorkspaceProjections(Context context, String workspaceId, Collection<String> contentIds)
			throws MatrixException
	{
		// Rows from all batches are gathered here in batch order.
		List<I3DXContentStateProjection> projections = new ArrayList<>();

		String mqlCommand = "query flattablerow $1 where $2 select $3 $4";

		// An empty id collection yields no clauses, so no query runs and the empty list is
		// returned.
		for (String whereClause : splitMatchlistWhereClause(I3DXWorkspaceSelectable.CONTENT_ID.getSelectable(), contentIds)) {
			List<String> parameters =
					Arrays.asList(
							I3DXWorkspaceSelectable.CONTENT_PROJECTION.getName(),	// table name
							"[(" + I3DXWorkspaceSelectable.WORKSPACE_ID.getSelectable() + "=='" + workspaceId + "') AND " + whereClause + "]", // select condition
							"*",
							I3DXWorkspaceSelectable.JSON.getName()
							);

			String result = runMQLCommand(context, mqlCommand, parameters);

			StringReader stringReader = new StringReader(result);
			try (JsonReader jsonReader = JSON_READER_FACTORY.createReader(stringReader))
			{
				// Same row mapping as the other queries, but each projection is appended to the
				// shared list so that later batches add to earlier ones.
				jsonReader
				.readArray()
				.stream()
				.map(JsonObject.class::cast)
				.map(e -> e.getJsonObject(I3DXWorkspaceSelectable.SELECT_DATA.getName()))
				.forEach(e -> projections.add(new I3DXContentStateProjection(
											e.getString(I3DXWorkspaceSelectable.ROW_UUID.getSelectable()),
											Integer.parseInt(e.getString(I3DXWorkspaceSelectable.STATUS.getSelectable())),
											e.getString(I3DXWorkspaceSelectable.CONTENT_REF.getSelectable()),
											e.getString(I3DXWorkspaceSelectable.STATE_ID.getSelectable()),
											e.getString(I3DXWorkspaceSelectable.CONTENT_ID.getSelectable()),
											e.getString(I3DXWorkspaceSelectable.MODULE_ID.getSelectable()),
											e.getString(I3DXWorkspaceSelectable.REPO_ID.getSelectable()),
											Integer.parseInt(e.getString(I3DXWorkspaceSelectable.KIND.getSelectable()))
							)));
			}
		}

		return projections;
	}

	private static String quoteWhereValue(String value) throws MatrixException
	{
		// A name holding a single quote is put in double quotes; only one holding both cannot be quoted
		String quote = value != null && value.indexOf('\'') >= 0 ? "\"" : "'";
		// Only a value holding both quote kinds reaches this point. For example, abc becomes 'abc'
		// and a'b becomes "a'b", while a'b"c is rejected. A null value skips both checks and comes
		// back as the text null in single quotes.
		if (value != null && value.indexOf(quote) >= 0)
		{
			throw new MatrixException("invalid workspace name: " + value);
		}
		return quote + value + quote;
	}

	private String runMQLCommand(Context context, String command, List<String> parameters) throws MatrixException
	{
		// A fresh command object per call, so no error or result state carries over between calls.
		final MQLCommand mql = new MQLCommand();

		mql.executeCommand(context, command, parameters); // parameters are bound to the $n placeholders of the command

		LOGGER.debug("runMQLCommand: command = " + command + " , commandParams = " + parameters);

		// Any non-empty error text becomes an exception, even if a result was also returned. The
		// error is logged together with the command and its parameters before it is thrown.
		if (mql.getError().length() != 0)
		{
			final String message = mql.getError();

			LOGGER.error("runMQLCommand: error = " + message  + " ,\n command = " + command + " ,\n commandParams = " + parameters);

			throw new MatrixException(message);
		}
		// Output is trimmed before callers hand it to the JSON reader.
		String resultStr = mql.getResult().trim();

		LOGGER.debug("runMQLCommand: result = " + resultStr + " ,\n command = " + command + " ,\n commandParams = " + parameters);

		return resultStr;
	}

	/**
	 * The index moves in steps of BATCH_SIZE and endIndex caps the last batch. With 1200 items,
	 * index takes the values 0, 500 and 1000, and endIndex takes 500, 1000 and 1200. Each batch
	 * re-streams the collection with skip and limit, so the batches follow its iteration order.
	 */
	private List<String> splitMatchlistWhereClause(String attribute, Collection<String> items) {
		List<String> splits = new ArrayList<>();

		// one matchlist clause per batch of items
		int total = items.size();
		for (int index = 0; index < total; index += BATCH_SIZE) {
			int endIndex = Math.min(index + BATCH_SIZE, total);
			splits.add(constructMatchListClause(attribute,
					items.stream()
						.skip(index)
						.limit(endIndex - index)
						.collect(Collectors.toList())));
		}

		return splits;
	}

	/**
	 * Joins the items with commas inside single quotes, then gives the comma as the separator in
	 * quotes; for items x and y and attribute A the result is (A matchlist 'x,y' ',').
	 */
	private static String constructMatchListClause(String attr, Collection<String> items) {
		StringBuilder whereClause = new StringBuilder("(" + attr + " matchlist ");
		StringJoiner joiner = new StringJoiner(",", "'", "'");
		items.forEach(joiner::add);
		whereClause.append(joiner);
		whereClause.append(" ',')");
		return whereClause.toString();
	}
}
