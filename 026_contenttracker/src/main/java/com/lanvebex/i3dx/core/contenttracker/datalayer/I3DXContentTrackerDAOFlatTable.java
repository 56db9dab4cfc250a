/*
 * Stores and reads content-tracker data as rows in flat tables: contents and their states, state
 * history, tags and tag-to-content links, navigation links, and containers. Each write method
 * builds a positional "add", "mod" or "del flattablerow" command, and each read builds a "query
 * flattablerow" command; all of them run through runMQLCommand, which throws on any reported
 * error. Reads that take a collection of keys go through splitMatchlistWhereClause, run one query
 * per chunk of keys and parse the JSON array result from each row's select-data object.
 * Tag-to-content link rows are keyed by getXORHexUUID, so insert, update and delete of the same
 * tag and content reach one row without a lookup. Every value placed inside a quoted where-clause
 * literal first passes requireNoQuote.
 */
package com.lanvebex.i3dx.core.contenttracker.datalayer;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContainer;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentState;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentTag;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXNavigationEntity;
import com.lanvebex.i3dx.core.contenttracker.util.I3DXContentTrackerSelectable;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXContentTrackerDAOFlatTable implements I3DXContentTrackerDAO {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXContentTrackerDAOFlatTable.class);
	/**
	 * Built once with no configuration properties and reused by every method that parses a query
	 * result.
	 */
	private static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);

	/**
	 * Upper bound on keys per matchlist clause; for example 1,234 keys lead to three queries over
	 * 500, 500 and 234 keys.
	 */
	private static final int BATCH_SIZE = 500;

	@Override
	public void insertContent(Context ctx, I3DXContentEntity content) throws MatrixException {
		// The content becomes a master row whose row uuid is the content id, followed by
		// column/value pairs for kind, module id and repo id. State rows written by
		// insertContentState point back to this row through the master row uuid column.
		String command = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9 $10";
		List<String> params = Arrays.asList(
				I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
				I3DXContentTrackerSelectable.ROW_UUID.getName(),
				content.getContentId(),
				I3DXContentTrackerSelectable.MASTER.getName(),
				I3DXContentTrackerSelectable.KIND.getName(),
				content.getKindAsInt().toString(),
				I3DXContentTrackerSelectable.MODULE_ID.getName(),
				content.getModuleId(),
				I3DXContentTrackerSelectable.REPO_ID.getName(),
				content.getRepoId() );

		// The kind goes in as the text of getKindAsInt, which the read methods turn back into an
		// int with Integer.parseInt.
		runMQLCommand(ctx, command, params);
	}

	@Override
	public void insertContentState(Context ctx, I3DXContentState state, Collection<String> parentStateIds) throws MatrixException {
		// The state is a detail row in the same table as its content, with the state id as row
		// uuid and the content id as its master row uuid. The deleted flag is stored as the text
		// "true" or "false" and read back by Boolean.parseBoolean in getContentStates.
		String stateCommand = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9 $10";
		List<String> commandParams = Arrays.asList(
				I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
				I3DXContentTrackerSelectable.ROW_UUID.getName(),
				state.getStateId(),
				I3DXContentTrackerSelectable.DETAIL.getName(),
				I3DXContentTrackerSelectable.MASTER_ROW_UUID.getName(),
				state.getContentId(),
				I3DXContentTrackerSelectable.CONTENT_REF.getName(),
				state.getContentReference(),
				I3DXContentTrackerSelectable.IS_DELETED.getName(),
				String.valueOf(state.isDeleted()));

		runMQLCommand(ctx, stateCommand, commandParams);

		// One history row per parent state links the new state to it; an empty parent collection
		// writes none, and two parents write two rows. If one of these inserts throws, the state
		// row and any earlier history rows have already been issued.
		String historyCommand = "add flattablerow $1 $2 $3 $4 $5";
		for (String parentStateId : parentStateIds) {
			commandParams = Arrays.asList(
					I3DXContentTrackerSelectable.CONTENT_HISTORY_TABLE.getName(),
					I3DXContentTrackerSelectable.STATE_ID.getName(),
					state.getStateId(),
					I3DXContentTrackerSelectable.PREV_STATE_ID.getName(),
					parentStateId);

			runMQLCommand(ctx, historyCommand, commandParams);
		}
	}

	@Override
	public List<I3DXContentEntity> getContents(Context ctx, Collection<String> rowUUIDs) throws MatrixException {
		List<I3DXContentEntity> contents = new ArrayList<>();

		// Reads master rows only, selecting every column ("*") as JSON.
		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		// An empty key collection yields no clauses, so no query runs and an empty list is
		// returned.
		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.ROW_UUID.getSelectable(),
				rowUUIDs)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
					I3DXContentTrackerSelectable.MASTER.getName(), matchListClause, "*",
					"json");

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				// Each array element is an object whose select-data member holds the row's columns
				// keyed by selectable name. Kind is stored as text, so a non-numeric value throws
				// NumberFormatException and stops the whole call.
				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> contents
								.add(new I3DXContentEntity(
										selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.MODULE_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.REPO_ID.getSelectable()),
										Integer.parseInt(selectObj
												.getString(I3DXContentTrackerSelectable.KIND.getSelectable())))));
			}
		}

		return contents;
	}

	@Override
	public List<I3DXContentState> getContentStates(Context ctx, Collection<String> detailRowUUIDs) throws MatrixException {
		List<I3DXContentState> contentStates = new ArrayList<>();

		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		// Keys here are state ids, matched against the detail row uuid.
		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.ROW_UUID.getSelectable(),
				detailRowUUIDs)) {
			// VIEW is passed instead of DETAIL because each parsed row must carry master columns
			// (module id, repo id, kind) alongside the detail columns.
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
					I3DXContentTrackerSelectable.VIEW.getName(), matchListClause, "*",
					"json");

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> contentStates
								.add(new I3DXContentState(
										selectObj.getString(I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.MODULE_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.REPO_ID.getSelectable()),
										Integer.parseInt(selectObj
												.getString(I3DXContentTrackerSelectable.KIND.getSelectable())),
										selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.CONTENT_REF.getSelectable()),
										Boolean.parseBoolean(selectObj.getString(
												I3DXContentTrackerSelectable.IS_DELETED.getSelectable())))));
			}
		}

		return contentStates;
	}

	@Override
	public Map<String, String> queryContents(Context ctx, Collection<String> contentRefs) throws MatrixException {
		Map<String, String> contentRefContentStateId = new HashMap<>();

		// Selects only two columns, the master row uuid and the content reference, instead of
		// every column.
		String command = "query flattablerow $1 $2 where $3 select $4 $5 $6";

		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.CONTENT_REF.getSelectable(),
				contentRefs)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
					I3DXContentTrackerSelectable.DETAIL.getName(), matchListClause,
					I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable(),
					I3DXContentTrackerSelectable.CONTENT_REF.getSelectable(), "json");

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> {
							// Builds a map from content reference to master row uuid. When several
							// state rows share a reference, the uuid from whichever row comes last
							// in the results is kept.
							String prevVal = contentRefContentStateId.put(
									selectObj.getString(I3DXContentTrackerSelectable.CONTENT_REF.getSelectable()),
									selectObj.getString(I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable()));

						});
			}
		}

		return contentRefContentStateId;
	}

	@Override
	public Map<String, Set<String>> getContentStateIds(Context ctx, Collection<String> contentIds) throws MatrixException {
		Map<String, Set<String>> contentStateIds = new HashMap<>();
		// Every requested content id is seeded with an empty set, so contents without states still
		// appear in the result. It also means the get call below finds a set for every matched
		// row, since rows are selected by these same ids.
		contentIds.forEach(contentId -> contentStateIds.put(contentId, new HashSet<>()));

		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable(),
				contentIds)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_STATE_TABLE.getName(),
					I3DXContentTrackerSelectable.DETAIL.getName(),
					matchListClause, "*",
					"json");

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				// Rows are grouped by master row uuid, and each row adds its own row uuid (a state
				// id) to that content's set; duplicates collapse in the set.
				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> contentStateIds.get(selectObj.getString(
								I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable()))
								.add(selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable())));
			}
		}

		return contentStateIds;
	}

	@Override
	public Map<String, Set<String>> getPreviousStates(Context ctx, Collection<String> contentStateIds) throws MatrixException {
		Map<String, Set<String>> parentIds = new HashMap<>();
		// Every requested state id starts with an empty set, so states with no recorded parents
		// map to an empty set, not to a missing key.
		contentStateIds.forEach(contentStateId -> parentIds.put(contentStateId, new HashSet<>()));

		// The history table takes no master or detail argument, so this command has one fewer
		// parameter than the other queries.
		String command = "query flattablerow $1 where $2 select $3 $4";

		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.STATE_ID.getSelectable(),
				contentStateIds)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_HISTORY_TABLE.getName(),
					matchListClause, "*",
					"json");

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				// Each history row adds its previous-state id to the set of the state it belongs
				// to.
				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> parentIds.get(selectObj
								.getString(I3DXContentTrackerSelectable.STATE_ID.getSelectable()))
								.add(selectObj.getString(I3DXContentTrackerSelectable.PREV_STATE_ID.getSelectable())));
			}
		}

		return parentIds;
	}

	@Override
	public void insertTag(Context ctx, I3DXContentTag tag) throws MatrixException {
		// A tag is a master row in the tag table holding its id as row uuid, its name and its
		// kind.
		String command = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8";

		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				I3DXContentTrackerSelectable.ROW_UUID.getName(),
				tag.getId(),
				I3DXContentTrackerSelectable.MASTER.getName(),
				I3DXContentTrackerSelectable.TAG_NAME.getName(),
				tag.getName(),
				I3DXContentTrackerSelectable.KIND.getName(),
				tag.getKindAsInt().toString());

		runMQLCommand(ctx, command, commandParams);

	}

	@Override
	public void insertTagState(Context ctx, I3DXContentTag tag, I3DXContentState state) throws MatrixException {
		// The link row id depends only on the tag and the content, not on the state, so there is
		// at most one link row per tag and content. XOR is symmetric, so swapping the two ids
		// gives the same row id.
		String relId = getXORHexUUID(tag.getId(), state.getContentId());

		String command = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9 $10";

		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				I3DXContentTrackerSelectable.ROW_UUID.getName(),
				relId,
				I3DXContentTrackerSelectable.DETAIL.getName(),
				I3DXContentTrackerSelectable.MASTER_ROW_UUID.getName(),
				tag.getId(),
				I3DXContentTrackerSelectable.CONTENT_ID.getName(),
				state.getContentId(),
				I3DXContentTrackerSelectable.CONTENT_STATE_ID.getName(),
				state.getStateId());

		runMQLCommand(ctx, command, commandParams);
	}

	@Override
	public void updateTagState(Context ctx, I3DXContentTag tag, I3DXContentState state) throws MatrixException {
		String relId = getXORHexUUID(tag.getId(), state.getContentId());

		// Repoints the existing link row found by the XOR id to the given state by rewriting its
		// content state id column.
		String command = "mod flattablerow $1 $2 $3 $4 $5";

		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				relId,
				I3DXContentTrackerSelectable.DETAIL.getName(),
				I3DXContentTrackerSelectable.CONTENT_STATE_ID.getName(),
				state.getStateId());

		runMQLCommand(ctx, command, commandParams);

	}

	@Override
	public void deleteTagState(Context ctx, I3DXContentTag tag, I3DXContentState state) throws MatrixException {
		// Only the tag id and content id locate the row; the state's own state id plays no part in
		// the delete.
		String matchListClause = getXORHexUUID(tag.getId(), state.getContentId());
		String command = "del flattablerow $1 $2 $3";
		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				matchListClause,
				I3DXContentTrackerSelectable.DETAIL.getName());
		runMQLCommand(ctx, command, commandParams);

	}

	@Override
	public List<I3DXContentTag> getTags(Context ctx, Collection<String> tagNames) throws MatrixException {
		List<I3DXContentTag> tags = new ArrayList<>();

		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		// Exact tag-name lookup, chunked like every other collection query.
		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.TAG_NAME.getSelectable(),
				tagNames)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
					I3DXContentTrackerSelectable.MASTER.getName(), matchListClause,
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> tags.add(new I3DXContentTag(
								selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
								selectObj.getString(I3DXContentTrackerSelectable.TAG_NAME.getSelectable()),
								Integer.parseInt(selectObj
										.getString(I3DXContentTrackerSelectable.KIND.getSelectable())))));
			}
		}

		return tags;
	}

	@Override
	public List<I3DXContentTag> searchTags(Context ctx, String tagName) throws MatrixException {
		List<I3DXContentTag> tags = new ArrayList<>();

		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		// Substring match by wildcards on both sides; for a name "rel" the clause reads as the
		// tag-name selectable followed by ~='*rel*'.
		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				I3DXContentTrackerSelectable.MASTER.getName(), I3DXContentTrackerSelectable.TAG_NAME.getSelectable() + "~='*"
						+ requireNoQuote(tagName) + "*'",
				"*", I3DXContentTrackerSelectable.JSON.getName());

		String commandResult = runMQLCommand(ctx, command, commandParams);

		try (StringReader sReader = new StringReader(commandResult);
				JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
			JsonArray resultArr = jsonReader.readArray();

			resultArr.stream().map(JsonObject.class::cast)
					.map(p -> p.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
					.forEach(selectObj -> tags.add(new I3DXContentTag(
							selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
							selectObj.getString(I3DXContentTrackerSelectable.TAG_NAME.getSelectable()),
							Integer.parseInt(
									selectObj.getString(I3DXContentTrackerSelectable.KIND.getSelectable())))));
		}

		return tags;
	}

	@Override
	public List<I3DXContentState> getTagStates(Context ctx, I3DXContentTag tag) throws MatrixException {
		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		// Selects detail rows of the tag table whose master row uuid is the tag's id, that is,
		// every link row of this tag.
		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
				I3DXContentTrackerSelectable.DETAIL.getName(), I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable()+"=='"+requireNoQuote(tag.getId())+"'",
				"*", I3DXContentTrackerSelectable.JSON.getName());

		String commandResult = runMQLCommand(ctx, command, commandParams);

		try (StringReader sReader = new StringReader(commandResult);
				JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
			// State ids are gathered into a set, so a state linked more than once is loaded once.
			// The full states are then loaded through getContentStates; an empty set gives an
			// empty list without a second query.
			Set<String> stateIds = jsonReader.readArray().stream().map(JsonObject.class::cast)
					.map(p -> p.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
					.map(p -> p.getString(I3DXContentTrackerSelectable.CONTENT_STATE_ID.getSelectable()))
					.collect(Collectors.toSet());
			return getContentStates(ctx, stateIds);
		}
	}

	@Override
	public List<I3DXContentState> resolveTagStates(Context ctx, I3DXContentTag tag, Collection<String> contentIds)
			throws MatrixException {
		Set<String> allStateIds = new HashSet<>();

		// Every chunk adds its state ids to one shared set, so the final load sees each state id
		// once across all chunks.
		String command = "query flattablerow $1 $2 where $3 select $4 $5";

		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.CONTENT_ID.getSelectable(),
				contentIds)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_TAG_TABLE.getName(),
					I3DXContentTrackerSelectable.DETAIL.getName(),
					"[(" + I3DXContentTrackerSelectable.M_ROW_UUID.getSelectable() + "=='" + requireNoQuote(tag.getId()) + "') AND " + matchListClause
					+ "]",
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast)
						.map(p -> p.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> allStateIds.add(
								selectObj.getString(I3DXContentTrackerSelectable.CONTENT_STATE_ID.getSelectable())));
			}
		}
		// With no content ids no query runs, the set stays empty and an empty list is returned.
		return getContentStates(ctx, allStateIds);
	}

	@Override
	public void insertNavigationEntity(Context ctx, I3DXNavigationEntity navigationEntity) throws MatrixException {
		// Navigation rows have no row uuid or master argument; the table name is followed by seven
		// column/value pairs, and the compositional flag is stored as "true" or "false".
		String command = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 $15";

		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_NAVIGATION.getName(),
				I3DXContentTrackerSelectable.CONTENT_ID.getName(),
				navigationEntity.getContentId(),
				I3DXContentTrackerSelectable.FROM_CONTENT_ID.getName(),
				navigationEntity.getFromContentId(),
				I3DXContentTrackerSelectable.TO_CONTENT_ID.getName(),
				navigationEntity.getToContentId(),
				I3DXContentTrackerSelectable.TYPE.getName(),
				navigationEntity.getType(),
				I3DXContentTrackerSelectable.FROM_TYPE.getName(),
				navigationEntity.getFromType(),
				I3DXContentTrackerSelectable.TO_TYPE.getName(),
				navigationEntity.getToType(),
				I3DXContentTrackerSelectable.IS_COMPOSITIONAL.getName(),
				String.valueOf(navigationEntity.isCompositional()));

		runMQLCommand(ctx, command, commandParams);
	}

	@Override
	public List<I3DXNavigationEntity> getNavigationEntities(Context ctx, Collection<String> contentIds)
			throws MatrixException {
		List<I3DXNavigationEntity> navigationEntities = new ArrayList<>();

		String command = "query flattablerow $1 where $2 select $3 $4";

		// Selects navigation rows whose own content id is among the requested ids.
		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.CONTENT_ID.getSelectable(),
				contentIds)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_NAVIGATION.getName(),
					matchListClause,
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				// Column order in the constructor call differs from the insert order: content id,
				// type, from id, from type, to id, to type, compositional flag.
				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> navigationEntities.add(
								new I3DXNavigationEntity(
										selectObj.getString(I3DXContentTrackerSelectable.CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.TYPE.getSelectable()),
										selectObj.getString(
												I3DXContentTrackerSelectable.FROM_CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.FROM_TYPE.getSelectable()),
										selectObj
												.getString(I3DXContentTrackerSelectable.TO_CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.TO_TYPE.getSelectable()),
										Boolean.parseBoolean(selectObj.getString(
												I3DXContentTrackerSelectable.IS_COMPOSITIONAL.getSelectable())))));
			}
		}

		return navigationEntities;
	}

	@Override
	public List<I3DXNavigationEntity> queryNavigationEntities(Context ctx, Collection<String> rowUUIDs, boolean isFrom)
			throws MatrixException {
		List<I3DXNavigationEntity> navigationEntities = new ArrayList<>();

		String command = "query flattablerow $1 where $2 select $3 $4";
		String columnName;

		// isFrom chooses which end of the link the ids are matched against: true finds links
		// leaving those contents, false finds links arriving at them.
		if (isFrom) {
			columnName = I3DXContentTrackerSelectable.FROM_CONTENT_ID.getSelectable();
		} else {
			columnName = I3DXContentTrackerSelectable.TO_CONTENT_ID.getSelectable();
		}

		for (String matchListClause : splitMatchlistWhereClause(columnName, rowUUIDs)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTENT_NAVIGATION.getName(),
					matchListClause,
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> navigationEntities.add(
								new I3DXNavigationEntity(
										selectObj.getString(I3DXContentTrackerSelectable.CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.TYPE.getSelectable()),
										selectObj.getString(
												I3DXContentTrackerSelectable.FROM_CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.FROM_TYPE.getSelectable()),
										selectObj
												.getString(I3DXContentTrackerSelectable.TO_CONTENT_ID.getSelectable()),
										selectObj.getString(I3DXContentTrackerSelectable.TO_TYPE.getSelectable()),
										Boolean.parseBoolean(selectObj.getString(
												I3DXContentTrackerSelectable.IS_COMPOSITIONAL.getSelectable())))));
			}
		}

		return navigationEntities;
	}

	@Override
	public void addContainer(Context ctx, I3DXContainer container) throws MatrixException {
		// The parent check runs before the insert, so a container naming a missing or
		// non-repository parent is never written.
		if (this.checkParentContainerExistence(ctx, container)) {
			String command = "add flattablerow $1 $2 $3 $4 $5 $6 $7 $8 $9";

			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTAINER_TABLE.getName(),
					I3DXContentTrackerSelectable.ROW_UUID.getName(),
					container.getContainerId(),
					I3DXContentTrackerSelectable.CONTAINER_NAME.getName(),
					container.getContainerName(),
					I3DXContentTrackerSelectable.PARENT_CONTAINER_ID.getName(),
					container.getParentContainerId(), I3DXContentTrackerSelectable.KIND.getName(),
					container.getKindAsInt().toString());

			runMQLCommand(ctx, command, commandParams);
		} else {
			// The message names the missing parent id as a repository because
			// checkParentContainerExistence only accepts parents of REPOSITORY kind.
			throw new MatrixException(
					"Invalid operation! The repository " + container.getParentContainerId() + " does not exist");
		}

	}

	@Override
	public List<I3DXContainer> getContainers(Context ctx, Collection<String> containerNames) throws MatrixException {
		List<I3DXContainer> containers = new ArrayList<>();

		String command = "query flattablerow $1 where $2 select $3 $4";

		// Containers are looked up by name, not id, so one name shared by several containers
		// returns all of them.
		for (String matchListClause : splitMatchlistWhereClause(I3DXContentTrackerSelectable.CONTAINER_NAME.getSelectable(),
				containerNames)) {
			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTAINER_TABLE.getName(),
					matchListClause,
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				resultArr.stream().map(JsonObject.class::cast).map(p -> p
						.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.forEach(selectObj -> containers.add(
								new I3DXContainer(
										selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
										selectObj.getString(
												I3DXContentTrackerSelectable.PARENT_CONTAINER_ID.getSelectable()),
										selectObj.getString(
												I3DXContentTrackerSelectable.CONTAINER_NAME.getSelectable()),
										Integer.parseInt(selectObj
												.getString(I3DXContentTrackerSelectable.KIND.getSelectable())))));
			}
		}

		return containers;
	}

	@Override
	public List<I3DXContainer> getRepositoryModules(Context ctx, I3DXContainer repositoryContainer)
			throws MatrixException {
		List<I3DXContainer> moduleContainers = new ArrayList<>();

		String command = "query flattablerow $1 where $2 select $3 $4";

		// Modules of a repository are the container rows whose parent container id equals the
		// repository's container id.
		String matchListClause = I3DXContentTrackerSelectable.PARENT_CONTAINER_ID.getSelectable() + "=='"
				+ requireNoQuote(repositoryContainer.getContainerId()) + "'";

		List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTAINER_TABLE.getName(), matchListClause,
				"*", I3DXContentTrackerSelectable.JSON.getName());

		String commandResult = runMQLCommand(ctx, command, commandParams);

		try (StringReader sReader = new StringReader(commandResult);
				JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
			JsonArray resultArr = jsonReader.readArray();

			resultArr.stream().map(JsonObject.class::cast)
					.map(p -> p.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
					.forEach(selectObj -> moduleContainers.add(
							new I3DXContainer(
									selectObj.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()),
									selectObj.getString(
											I3DXContentTrackerSelectable.PARENT_CONTAINER_ID.getSelectable()),
									selectObj.getString(I3DXContentTrackerSelectable.CONTAINER_NAME.getSelectable()),
									Integer.parseInt(selectObj
											.getString(I3DXContentTrackerSelectable.KIND.getSelectable())))));
		}

		return moduleContainers;
	}

	/**
	 * Returns true without querying when the parent id is null or empty, which lets top-level
	 * containers be added. Otherwise it queries for a container row with that uuid whose kind
	 * equals the REPOSITORY kind value.
	 */
	private Boolean checkParentContainerExistence(Context ctx, I3DXContainer container) throws MatrixException {
		Boolean isVerified = true;
		String parentId = container.getParentContainerId();

		if (parentId != null && !parentId.isEmpty()) {
			String command = "query flattablerow $1 where $2 select $3 $4";

			List<String> commandParams = Arrays.asList(I3DXContentTrackerSelectable.CONTAINER_TABLE.getName(),
					I3DXContentTrackerSelectable.ROW_UUID.getSelectable() + "=='" + requireNoQuote(parentId) + "' and " + I3DXContentTrackerSelectable.KIND.getSelectable()
							+ "==" + "'"
							+ Integer.toString(I3DXContainer.Kind.REPOSITORY.getValue()) + "'",
					"*", I3DXContentTrackerSelectable.JSON.getName());

			String commandResult = runMQLCommand(ctx, command, commandParams);

			try (StringReader sReader = new StringReader(commandResult);
					JsonReader jsonReader = JSON_READER_FACTORY.createReader(sReader);) {
				JsonArray resultArr = jsonReader.readArray();

				// The returned ids are compared to the parent id ignoring case on top of the
				// query's own match; an empty result gives false.
				isVerified =
						resultArr.stream()
						.map(JsonObject.class::cast).map(p -> p
								.getJsonObject(I3DXContentTrackerSelectable.SELECT_DATA.getName()))
						.map(p -> p.getString(I3DXContentTrackerSelectable.ROW_UUID.getSelectable()))
						.anyMatch(id -> id.equalsIgnoreCase(parentId));
			}
		}

		return isVerified;
	}

	@Override
	public List<I3DXContentEntity> getModuleContentFromName(Context ctx, String containerName) throws MatrixException {
		// The flat-table storage has no implementation for this lookup, so every call throws.
		throw new MatrixException("This method is not supported by FlatTable persistence");
	}

	@Override
	public List<I3DXContentEntity> getModuleContentFromID(Context ctx, String containerId) throws MatrixException {
		// Same as the name-based variant: the id-based module content lookup always throws here.
		throw new MatrixException("This method is not supported by FlatTable persistence");
	}

	/**
	 *
	 * @param lrContext the system context
	 * @param strMQlCommand the MQL command to run
	 * @param argCmds the command arguments to be passed for the requested MQL
	 * @return the result of the MQL command
	 * @throws MatrixException if the MQL command reports an error
	 */
	private String runMQLCommand(Context lrContext, final String strMQlCommand, final List<String> argCmds) throws MatrixException {
		// The arguments fill the $1..$n placeholders of the command in list order, which is why
		// each caller keeps its parameter list aligned with its placeholder count.
		MQLCommand vMQLCommand = new MQLCommand();
		vMQLCommand.executeCommand(lrContext, strMQlCommand, argCmds);

		LOGGER.trace("runMQLCommand: command = " + strMQlCommand + " , commandParams = " + argCmds);

		String resultMQLCommand;
		// Failure is detected from the error text rather than an exception from executeCommand;
		// any non-empty error is logged with the command and thrown as a MatrixException.
		if (vMQLCommand.getError().length() != 0) {
			String message = vMQLCommand.getError();
			LOGGER.error("runMQLCommand: error = " + message + " ,\n command = " + strMQlCommand + " ,\n commandParams = " + argCmds);
			throw new MatrixException(message);
		}

		// The result is trimmed of surrounding whitespace before callers hand it to the JSON
		// reader.
		resultMQLCommand = vMQLCommand.getResult().trim();
		LOGGER.trace("runMQLCommand: result = " + resultMQLCommand + " ,\n command = " + strMQlCommand + " ,\n commandParams = " + argCmds);

		return resultMQLCommand;
	}

	/**
	 * This method splits the sent match items into clauses of at most {@link #BATCH_SIZE} items each
	 * @param selectable the selectable where clause to be applied
	 * @param matchList the match item to query
	 * @return a list of query clauses, each limited to BATCH_SIZE items
	 */
	private List<String> splitMatchlistWhereClause(String selectable, Collection <String> matchList) {
		List<String> returnList = new ArrayList <>();

		// The loop steps by BATCH_SIZE; for 1,001 items i takes 0, 500 and 1000, giving chunks of
		// 500, 500 and 1.
		int totalSize = matchList.size();
		for (int i = 0; i < totalSize; i += BATCH_SIZE) {
			int end = Math.min(i + BATCH_SIZE, totalSize);

			// Each chunk re-streams the collection and skips i items. Chunks stay disjoint only
			// because the collection's iteration order does not change between passes.
			String matchListClause = constructMatchListClause(selectable, matchList.stream()
					.skip(i).limit(end - i).collect(Collectors.toList()));
			returnList.add(matchListClause);
		}

		return returnList;
	}

	/**
	 * This method constructs the mql where clause for a matchlist query
	 * @param selectable the selectable to be applied
	 * @param matchList to the match item to query
	 * @return query string to be passed to database
	 */
	private static String constructMatchListClause(String selectable, Collection<String> matchList) {
		// Produces text such as (name matchlist 'x,y' ','), where the final quoted comma names the
		// separator used inside the list. An empty collection would give an empty list, but
		// splitMatchlistWhereClause never passes one.
		StringBuilder matchListClause = new StringBuilder();
		matchListClause.append("(");
		matchListClause.append(selectable);
		matchListClause.append(" matchlist ");
		StringJoiner matchList1StringJoiner = new StringJoiner(",", "\'", "\'");
		matchList.forEach(item -> matchList1StringJoiner.add(requireNoQuote(item)));
		matchListClause.append(matchList1StringJoiner);
		matchListClause.append(" ',')");
		return matchListClause.toString();
	}

	/**
	 * Values are embedded between single quotes in where clauses, so a value holding a quote is
	 * rejected with an unchecked IllegalArgumentException rather than a MatrixException. A null
	 * value is passed through unchanged.
	 */
	private static String requireNoQuote(String value) {
		if (value != null && value.indexOf('\'') >= 0) {
			throw new IllegalArgumentException("Single quotes are not allowed in query values: " + value);
		}
		return value;
	}

	/**
	 * Both ids are parsed as base-16 numbers, so a non-hex id throws NumberFormatException.
	 * BigInteger prints the XOR in lowercase without leading zeros, so it is left-padded to 32
	 * digits and upper-cased; for example, 0F xor 0A is 5, which becomes 31 zeros followed by 5. A
	 * result longer than 32 digits is neither padded nor cut.
	 */
	private static String getXORHexUUID(String hexUUIDA, String hexUUIDB) {
		BigInteger X = new BigInteger(hexUUIDA, 16);
		BigInteger Y = new BigInteger(hexUUIDB, 16);
		BigInteger xor = X.xor(Y);
		String hexXOr = xor.toString(16);
		int length = hexXOr.length();
		if (length < 32) {
			String zeroPad = Stream.generate(() -> "0")
					.limit(32 - length)
					.collect(Collectors.joining());
			hexXOr = zeroPad + hexXOr;
		}
		return hexXOr.toUpperCase();
	}

}
