/*
 * Serves the Compass catalogue and per-user preferences. Catalogue calls read JSON arrays bundled
 * as classpath resources on every call. They build industry, solution, process and role entities
 * from them and pair a parent with each child whose parents array holds the parent's id, returning
 * each pair as a two-item Object[]. Preference calls go through the inherited matrix connection:
 * fetch loads the flat-table row whose USER_NAME equals the current user, then save chooses update
 * or create from the entity's id state. The matrix field must be set, through the constructor or
 * setMatrix, before any preference call.
 */
package com.lanvebex.i3dx.compassmodel.dao;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.repository.flattable.CrudRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.compassmodel.entities.ApplicationEntity;
import com.lanvebex.i3dx.compassmodel.entities.IndustryEntity;
import com.lanvebex.i3dx.compassmodel.entities.ProcessEntity;
import com.lanvebex.i3dx.compassmodel.entities.RoleEntity;
import com.lanvebex.i3dx.compassmodel.entities.SolutionEntity;
import com.lanvebex.i3dx.compassmodel.entities.UserCompassPreferenceEntity;
import com.lanvebex.i3dx.compassmodel.exception.DBException;
import com.lanvebex.i3dx.compassmodel.exception.DataCorruptedException;
import com.lanvebex.i3dx.compassmodel.exception.EntityNotFoundException;
import com.lanvebex.i3dx.compassmodel.util.JsonLoaderUtil;
import com.lanvebex.i3dx.compassmodel.util.LoggingUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompassDataAccessImpl extends CrudRepositoryImpl implements CompassDataAccess {
	
	/**
	 * Per-instance SLF4J logger used for debug tracing, trace-level statement dumps and error
	 * reporting.
	 */
	private Logger _LOG = LoggerFactory.getLogger(CompassDataAccessImpl.class);
	
	/**
	 * Leaves matrix unset, so setMatrix must be called before any preference method; the JSON
	 * catalogue methods do not touch matrix.
	 */
	public CompassDataAccessImpl() {
	}
	
	public CompassDataAccessImpl(Matrix matrix) {
		super(matrix);
	}
	
	/**
	 * Replaces the inherited matrix field, which supplies both the current user name and the
	 * context used to run statements.
	 */
	public void setMatrix(Matrix matrix) {
		this.matrix=matrix;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * execute method to get all the available industries in the source
	 */
	@Override
	public Set<IndustryEntity> findAll() {
		_LOG.debug("Executing CompassDataAccessImpl : findAll");
		PCS pcs = new PCS("CompassDataAccessImpl : findAll");
		// LoadJson
		JsonArray jsonSource = loadJsonFile(JsonLoaderUtil.SourceFile.INDUSTRY);		
		// Every top-level element must be a JSON object; each one becomes an IndustryEntity built
		// from its id, title, tagLine and iconTemplate keys.
		Set<IndustryEntity> industries = extractIndustries(jsonSource);
		_LOG.debug("CompassDataAccessImpl findAll method output : ");
		LoggingUtil.dump(industries);
		pcs.lap("CompassDataAccessImpl : findAll").log();
		return industries;
	}
	
	/**
	 * Method that provide the Industry as first item of Object[] and relative Industry solution as second item. 
	 * It is returning just one industry with multiples solutions
	 * 
	 * {@inheritDoc}
	 * 
	 * execute method
	 */
	@Override
	public Set<Object[]> findIndustryJoinSolution(String id) {
		_LOG.debug("Executing CompassDataAccessImpl : findIndustryJoinSolution");
		PCS pcs = new PCS("CompassDataAccessImpl : findIndustryJoinSolution");
		JsonArray jsonIndustries = loadJsonFile(JsonLoaderUtil.SourceFile.INDUSTRY);
		JsonArray jsonSolutions = loadJsonFile(JsonLoaderUtil.SourceFile.SOLUTION);		
		// An unknown industry id throws EntityNotFoundException, while a known industry with no
		// child solutions yields an empty set.
		Set<Object[]> industrySolutions = extractIndustrySolutions(id, jsonIndustries, jsonSolutions);
		_LOG.debug("CompassDataAccessImpl findIndustryJoinSolution method output : ");
		LoggingUtil.dumpIndustrySolutions(industrySolutions);
		pcs.lap("CompassDataAccessImpl : findIndustryJoinSolution").log();
		return industrySolutions;
	}
	
	/**
	 * Method that provide the Solution as first item of Object[] and relative Solution process as second item
	 * It is returning just one Solution with multiples processes
	 * 
	 * {@inheritDoc}
	 * 
	 * execute method
	 */
	@Override
	public Set<Object[]> findSolutionJoinProcesses(String id) {
		_LOG.debug("Executing CompassDataAccessImpl : findSolutionJoinProcesses");
		PCS pcs = new PCS("CompassDataAccessImpl : findSolutionJoinProcesses");
		JsonArray jsonSolutions = loadJsonFile(JsonLoaderUtil.SourceFile.SOLUTION);
		JsonArray jsonProcesses = loadJsonFile(JsonLoaderUtil.SourceFile.PROCESS);		
		// An unknown solution id throws EntityNotFoundException before any process is scanned; no
		// matching processes gives an empty set.
		Set<Object[]> solutionProcesses = extractSolutionProcesses(id, jsonSolutions, jsonProcesses);
		_LOG.debug("CompassDataAccessImpl findSolutionJoinProcesses method output : ");
		LoggingUtil.dumpSolutionProcesses(solutionProcesses);
		pcs.lap("CompassDataAccessImpl : findSolutionJoinProcesses").log();
		return solutionProcesses;
	}
	
	/**
	 * Method that provide the Process as first item of Object[] and relative Process Role as second item
	 * It is returning just one ProcessEntity with multiples RoleEntity
	 * 
	 * {@inheritDoc}
	 * 
	 * execute method
	 */
	@Override
	public Set<Object[]> findProcessJoinRoles(String id) {
		_LOG.debug("Executing CompassDataAccessImpl : findProcessJoinRoles");
		PCS pcs = new PCS("CompassDataAccessImpl : findProcessJoinRoles");
		JsonArray jsonProcesses = loadJsonFile(JsonLoaderUtil.SourceFile.PROCESS);
		JsonArray jsonRoles = loadJsonFile(JsonLoaderUtil.SourceFile.ROLE);
		// The process is looked up first, so an unknown id fails with EntityNotFoundException
		// before the roles are read.
		Set<Object[]> processRoles = extractProcessRoles(id, jsonProcesses, jsonRoles);
		_LOG.debug("CompassDataAccessImpl findProcessJoinRoles method output : ");
		LoggingUtil.dumpProcessRoles(processRoles);
		pcs.lap("CompassDataAccessImpl : findProcessJoinRoles").log();
		return processRoles;
	}
	
	@Override
	public Set<ApplicationEntity> findApplicationsFor(String id) {
		return null;
	}
	
	@Override
	public String retrieveUserCompassPreference() {
		_LOG.debug("Executing CompassDataAccessImpl : retrieveUserCompassPreference");
		PCS pcs = new PCS("CompassDataAccessImpl : retrieveUserCompassPreference");
		// User will be the current compass logged user
		UserCompassPreferenceEntity userPrefs = new UserCompassPreferenceEntity(matrix.getUser());
		try {
			// With no matching row the entity keeps its constructed state. With several rows fetch
			// replaces the payload with a JSON description of the count, which is then returned as
			// if it were the stored preferences.
			fetch(userPrefs);
		} catch (MQLException e) {
			_LOG.error(e.getMessage(), e);
			DBException throwed = new DBException(e.getMessage());
			// Copying the stack trace makes the DBException point at the original MQL failure
			// rather than at this line.
			throwed.setStackTrace(e.getStackTrace());
			pcs.lap("failed").log();
			throw throwed;
		}	

		pcs.lap("done").log();
		return userPrefs.getPayload();
	}
	
	
	/**
	 * {@inheritDoc}
	 * 
	 * execute method
	 */
	@Override
	public void registerUserCompassPreference(String payload) {
		_LOG.debug("Executing CompassDataAccessImpl : registryUserCompassPreference");
		PCS pcs = new PCS("CompassDataAccessImpl : registryUserCompassPreference");
		// User will be the current compass logged user
		UserCompassPreferenceEntity userPrefs = new UserCompassPreferenceEntity(matrix.getUser());
		_LOG.debug("BO TYPE CHECK AFTER INIT : {}", userPrefs.getType());
		try {
			// Fetching first lets save see whether a row for this user already exists, so it
			// updates that row instead of adding another.
			fetch(userPrefs);
			// reset the type on the fetched object
			userPrefs.setType("PREFERENCES");
			_LOG.debug("BO TYPE CHECK AFTER FETCH : {}", userPrefs.getType());
			// The new payload is set after fetch so that hydration from the stored row cannot
			// overwrite it.
			userPrefs.setPayload(payload);
			pcs.lap("fetch");
		} catch (MQLException e) {
			_LOG.error(e.getMessage(), e);
			pcs.lap("fetch failed").log();
			// The MQLException is only logged above; the thrown DBException carries a fixed
			// message without the cause.
			throw new DBException("Failed to fetch preference");
		}
		// save returns false both when USER_NAME or PAYLOAD is missing from the entity and when
		// the create or update statement fails, so both cases surface here as DBException.
		if(!save(userPrefs)) {
			pcs.lap("failed").log();
			throw new DBException("Failed to save preference");
		}
		pcs.lap("done").log();
	}

	/**
	 * A null attribute list makes the two-argument fetch select every attribute declared on the
	 * entity.
	 */
	public boolean fetch(UserCompassPreferenceEntity entity) throws MQLException {
		return fetch(entity, null); 
	}
	
	/**
	 * Builds a flat-table query filtered on the user, runs it as a stream, parses the rows and
	 * hydrates the entity only when exactly one row comes back; the result is entity.hasId() after
	 * that step.
	 */
	public boolean fetch(UserCompassPreferenceEntity entity, List<String> requestedAttributeList) throws MQLException  {
		_LOG.debug("CompassDataAccessImpl.fetch");
		PCS pcs = new PCS("CompassDataAccessImpl.fetch");
		MQLFactory factory = new MQLFactory();
		
		// get row
		MQLWhere where = factory.where().where(MatrixUtil.column("USER_NAME"), "==", entity.getUser());
		// rowuuid, originated and modified are always selected on top of the attribute columns,
		// whichever attributes the caller asks for.
		MQLSelect select = factory.select().add("rowuuid").addColumnGeneric("originated").addColumnGeneric("modified");

		// selects all attributes declared in the entity & all requested attributes by the caller
		if (requestedAttributeList == null) {
			// The list is built from the entity's attribute map keys, so the select columns follow
			// whatever attributes the entity declares.
			requestedAttributeList = new ArrayList<>(entity.getAttributes().getAttributes().keySet());
		}
		select.addAllColumns(requestedAttributeList);
		MQLStatement fetch = factory.flattableQuery().query(entity).where(where).select(select).build();

		if (_LOG.isTraceEnabled()) {
			_LOG.trace("fetch : {} [{}]", fetch.pattern().pattern(), fetch.arguments());
		}
		pcs.lap("prepare");

		// try-with-resources closes the streamed reader whether parsing succeeds or throws.
		try (Reader reader = execute(fetch)) {
			MQLParserBus parser = new MQLParserBus();
			parser.parse(reader);
			List<?> bos = parser.getResult();
			pcs.lap("parse");
			// Zero rows leaves the entity untouched; exactly one row is the only case that
			// hydrates it.
			if (bos.size() == 1) {
				entity.hydrate((IBusinessObject) bos.get(0));
			} else if (bos.size() > 1) {
				_LOG.error("Retrived from DB {} prefereces for {}", bos.size(), entity.getUser());
				// For example, two rows for user u give the payload {"description":"2 preferences
				// found for the current user u, data could be corrupted"} and no hydration.
				entity.setPayload(String.format("{\"description\":\"%s preferences found for the current user %s, data could be corrupted\"}", bos.size(), entity.getUser()));
			}
		} catch (IOException | MatrixException e) {
			_LOG.error(e.getMessage(), e);
			throw new DBException(e.getMessage());
		}
		pcs.lap("done").log();
		return entity.hasId();
	}

	/**
	 * Both USER_NAME and PAYLOAD must be present as attributes; without them nothing is written
	 * and false is returned.
	 */
	public boolean save(UserCompassPreferenceEntity entity) {
		_LOG.debug("CompassDataAccessImpl.save");
		if (entity.hasAttribute("USER_NAME") && entity.hasAttribute("PAYLOAD")) {
			// An entity with an id is taken to be an existing row and is modified; one without an
			// id gets a new row.
			if (entity.hasId()) {
				return update(entity);
			} else {
				return create(entity);
			}
		} else {
			_LOG.error("Cannot save {} without {} and {} attribute", "PREFERENCES", "USER_NAME", "PAYLOAD");
		}
		return false;
	}

	public boolean create(UserCompassPreferenceEntity entity) {
		_LOG.debug("CompassDataAccessImpl.create");
		PCS pcs = new PCS("CompassDataAccessImpl.create");
		// Every attribute on the entity is written as a column of the new flat-table row.
		MQLStatement creating = new MQLFactory().add().flattable().flattablerow(entity).columns(entity.getAttributes())
				.build();
		pcs.lap("prepare");
		if (_LOG.isTraceEnabled()) {
			_LOG.trace("create : {} [{}]", creating.pattern().pattern(), creating.arguments());
		}
		try {
			// executeBool returns nothing, so success is signalled only by the absence of a
			// MatrixException, which is turned into false.
			executeBool(creating);
		} catch (MatrixException e) {
			_LOG.error(e.getMessage(), e);
			return false;
		}
		pcs.lap("done").log();
		return true;
	}
	
	public boolean update(UserCompassPreferenceEntity entity) {
		_LOG.debug("CompassDataAccessImpl.update");
		PCS pcs = new PCS("CompassDataAccessImpl.update");
		// The modify statement addresses the row through the entity and rewrites its attributes;
		// failure handling matches create.
		MQLStatement updating = new MQLFactory().flattableQuery().modify().flattablerow(entity)
				.attributes(entity).build();
		pcs.lap("prepare");
		if (_LOG.isTraceEnabled()) {
			_LOG.trace("update : {} [{}]", updating.pattern().pattern(), updating.arguments());
		}
		try {
			executeBool(updating);
		} catch (MatrixException e) {
			_LOG.error(e.getMessage(), e);
			return false;
		}
		pcs.lap("done").log();
		return true;
	}

	/**
	 * Returns a reader over the streamed statement output; the caller owns it and must close it,
	 * as fetch does.
	 */
	public Reader execute(MQLStatement statement) throws MatrixException {
		return MQLCommand.executeStreamed(matrix.getContext(), statement);
	}
	public void executeBool(MQLStatement statement) throws MatrixException {
		MQLCommand.executeBool(matrix.getContext(), statement);
	}
	
	/**
	 * Reads the named classpath resource fresh on each call, with no caching, and requires its
	 * top-level value to be a JSON array.
	 */
	public JsonArray loadJsonFile(JsonLoaderUtil.SourceFile sourceLvl) {
		JsonArray jsonArray;
		JsonReader jsonReader;

		PCS pcs = new PCS("Loading Json source file");
		_LOG.debug("Loading Json source file {}", sourceLvl.source);
		jsonReader = Json.createReader(this.getClass().getResourceAsStream(sourceLvl.source));
		jsonArray = jsonReader.readArray();

		if (null == jsonArray) {
			throw new NullPointerException("Fail to read Json source file");

		}
		_LOG.debug("Loaded JsonArray size : {}", jsonArray.size());
		pcs.lap("Loading json").log();
		return jsonArray;
	}
	
	/**
	 * Pairs the process with every role whose parents array contains an object whose id equals the
	 * requested id.
	 */
	private Set<Object[]> extractProcessRoles(String id, JsonArray jsonProcesses, JsonArray jsonRoles) {
		_LOG.debug("Extact and get Process roles from json source file");
		Set<Object[]> ret = new HashSet<Object[]>();
		
		ProcessEntity pe = findProcessEntity(id, jsonProcesses);
		for (Iterator<JsonValue> iterator = jsonRoles.iterator(); iterator.hasNext();) {
			JsonObject jsonRole = (JsonObject) iterator.next();
			JsonArray parentsPlaceHolder;
			parentsPlaceHolder = jsonRole.getJsonArray(Field.PARENTS.name);
			// Here each parents entry is cast to JsonObject, so role parents must be objects with
			// an id key, unlike the looser match in hasParent.
			parentsPlaceHolder.forEach(parentPlaceHolder -> {
				System.out.println();
				if (id.equals(getMandFieldValue((JsonObject) parentPlaceHolder, Field.ID))) {
					// Object[] keys use identity equality in a HashSet, so each match adds a new
					// pair; a role listing the same process twice appears twice.
					ret.add(new Object[] {pe, extractAndGetContentForRoleEntity(jsonRole)});
				}
			});
		}
		
		return ret;
	}

	/**
	 * The parent match compares each entry of the parents array exactly with the requested id.
	 */
	private Set<Object[]> extractSolutionProcesses(String id,JsonArray jsonSolutions, JsonArray jsonProcesses) {
		_LOG.debug("Extact and get Solution processes from json source file");
		Set<Object[]> ret = new HashSet<Object[]>();
		JsonObject jsonProcess;

		SolutionEntity se = findSolutionEntity(id, jsonSolutions);		
		for (Iterator<JsonValue> iterator = jsonProcesses.iterator(); iterator.hasNext();) {
			jsonProcess = (JsonObject) iterator.next();
			// Process parents may be objects, strings or other values; hasParent normalises each
			// one to a string before comparing.
			if (hasParent(jsonProcess, id)) {
					ret.add(new Object[] {se, extractAndGetContentForProcessEntity(jsonProcess)});
			}
		}
		
		return ret;
	}
	
	private Set<Object[]> extractIndustrySolutions(String id, JsonArray jsonIndustries, JsonArray jsonSolutions) {
		_LOG.debug("Extact and get Industry solutions from json source file");
		Set<Object[]> ret = new HashSet<Object[]>();
		JsonObject jsonSolution;
		
		// The industry is resolved before the scan, so its absence throws even when some solution
		// lists the id as a parent.
		IndustryEntity ie = findIndustryEntity(id, jsonIndustries);
		
		for (Iterator<JsonValue> iterator = jsonSolutions.iterator(); iterator.hasNext();) {
			jsonSolution = (JsonObject) iterator.next();
			if (hasParent(jsonSolution, id)) {
				ret.add(new Object[] {ie, extractAndGetContentForSolutionEntity(jsonSolution)});
			}
		}
		
		return ret;
	}

	/**
	 * Returns true on the first matching entry. For example, with parents ["i1", {"id":"i2"}, 7],
	 * the entries compare as "i1", "i2" (via its id key) and "7" (via toString), so id "i2"
	 * matches on the second entry.
	 */
	private boolean hasParent(JsonObject jsonSource, String id) {
		for (JsonValue parent : jsonSource.getJsonArray(Field.PARENTS.name)) {
			String parentId;
			if (parent instanceof JsonObject) {
				parentId = getMandFieldValue((JsonObject) parent, Field.ID);
			} else if (parent instanceof JsonString) {
				parentId = ((JsonString) parent).getString();
			} else {
				parentId = parent.toString();
			}
			if (id.equals(parentId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each element becomes an IndustryEntity; the result is a HashSet, so iteration order does not
	 * follow the JSON order.
	 */
	private Set<IndustryEntity> extractIndustries(JsonArray jsonSource) {
		PCS pcs = new PCS("Extract and get content");
		_LOG.debug("Extract and get industries from json");
		JsonObject jsonItem;
		Set<IndustryEntity> ret = new HashSet<IndustryEntity>();
		for (Iterator<JsonValue> iterator = jsonSource.iterator(); iterator.hasNext();) {
			jsonItem = (JsonObject) iterator.next();			
			ret.add(extractAndGetContentForIndustryEntity(jsonItem));
		}
		pcs.lap("Extract and get content").log();		
		return ret;
	}

	private RoleEntity extractAndGetContentForRoleEntity(JsonObject jsonRole) {
		RoleEntity re = new RoleEntity();
		// brand, iconTemplate and tagLine are mandatory strings and buy and granted are mandatory
		// booleans; any missing key throws DataCorruptedException.
		re.id(getMandFieldValue(jsonRole, Field.ID))
		  .title(getMandFieldValue(jsonRole, Field.TITLE))
		  .brand(getMandFieldValue(jsonRole, Field.BRAND))		  
		  .icon(getMandFieldValue(jsonRole, Field.ICONTEMPLATE))
		  .buy(getMandFieldBooleanValue(jsonRole, Field.BUY))
		  .granted(getMandFieldBooleanValue(jsonRole, Field.GRANTED))
		  .tagLine(getMandFieldValue(jsonRole, Field.TAGLINE));
		return re;
	}
	
	private ProcessEntity extractAndGetContentForProcessEntity(JsonObject jsonProcess) {
		ProcessEntity pe = new ProcessEntity();
		// solutionId receives the whole parents array as JSON text, for example ["s1","s2"], not a
		// single id; media is stored the same way.
		pe.id(getMandFieldValue(jsonProcess, Field.ID))
		  .title(getMandFieldValue(jsonProcess, Field.TITLE))
		  .solutionId(getMandFieldArrayValue(jsonProcess, Field.PARENTS))
		  .content(getMandFieldValue(jsonProcess, Field.DESCRIPTION))
		  .icon(getMandFieldValue(jsonProcess, Field.ICONTEMPLATE))
		  .media(getMandFieldArrayValue(jsonProcess, Field.MEDIA))
		  .tagLine(getMandFieldValue(jsonProcess, Field.TAGLINE));
		return pe;
	}

	private SolutionEntity extractAndGetContentForSolutionEntity(JsonObject jsonSolution) {
		SolutionEntity se = new SolutionEntity();
		// industryId likewise holds the serialized parents array, so a solution under several
		// industries keeps every parent id in one string.
		se.id(getMandFieldValue(jsonSolution, Field.ID))
		  .title(getMandFieldValue(jsonSolution, Field.TITLE))
		  .industryId(getMandFieldArrayValue(jsonSolution, Field.PARENTS))
		  .content(getMandFieldValue(jsonSolution, Field.DESCRIPTION))
		  .media(getMandFieldArrayValue(jsonSolution, Field.MEDIA))
		  .icon(getMandFieldValue(jsonSolution, Field.ICONTEMPLATE))
		  .tagLine(getMandFieldValue(jsonSolution, Field.TAGLINE));
		return se;
	}
	private IndustryEntity extractAndGetContentForIndustryEntity(JsonObject jsonIndustry) {
		IndustryEntity ie = new IndustryEntity();
		// Only id, title, tagLine and iconTemplate are read; an industry carries no parents or
		// media.
		ie.id(getMandFieldValue(jsonIndustry, Field.ID))
		  .title(getMandFieldValue(jsonIndustry, Field.TITLE))
		  .tagLine(getMandFieldValue(jsonIndustry, Field.TAGLINE))
		  .icon(getMandFieldValue(jsonIndustry, Field.ICONTEMPLATE));
		return ie;
	}
	
	// Hardcoded jsons sources ...
	private ProcessEntity findProcessEntity(String processID, JsonArray jsonSource) {
		JsonObject jsonProcess;
		for (Iterator<JsonValue> iterator = jsonSource.iterator(); iterator.hasNext();) {
			jsonProcess = (JsonObject) iterator.next();
			// The id key is read directly rather than through getMandFieldValue. The first process
			// with a matching id wins, and if none matches the loop ends in
			// EntityNotFoundException.
			if (processID.equals(jsonProcess.getString("id"))) {
				return extractAndGetContentForProcessEntity(jsonProcess);
			}
		}
		throw new EntityNotFoundException("Process not found");
	}
	
	// Hardcoded jsons sources ...
	private SolutionEntity findSolutionEntity(String solutionId, JsonArray jsonSource) {
		JsonObject jsonSolution;
		for (Iterator<JsonValue> iterator = jsonSource.iterator(); iterator.hasNext();) {
			jsonSolution = (JsonObject) iterator.next();
			// The first matching solution is returned, and if none matches EntityNotFoundException
			// follows.
			if (solutionId.equals(jsonSolution.getString("id"))) {
				return extractAndGetContentForSolutionEntity(jsonSolution);
			}
		}
		throw new EntityNotFoundException("Solution not found");
	}

	// Hardcoded jsons sources ...
	private IndustryEntity findIndustryEntity(String industryId, JsonArray jsonSource) {
		JsonObject jsonIndustry;
		for (Iterator<JsonValue> iterator = jsonSource.iterator(); iterator.hasNext();) {
			jsonIndustry = (JsonObject) iterator.next();
			// The first matching industry is returned, and if none matches EntityNotFoundException
			// follows.
			if (industryId.equals(jsonIndustry.getString("id"))) {
				return extractAndGetContentForIndustryEntity(jsonIndustry);
			}
		}
		throw new EntityNotFoundException("Industry not found");
	}
	
	/**
	 * A missing key makes getString throw NullPointerException, which becomes
	 * DataCorruptedException. A present non-string value falls back to its JSON text, so {"id":42}
	 * gives "42" and a JSON null gives "null".
	 */
	private String getMandFieldValue(JsonObject jsonSource, Field field) {
		String ret;
		try {
			ret = jsonSource.getString(field.name); 
		} catch (NullPointerException e) {
			throw new DataCorruptedException(String.format("%s do not contain the mandatory value for field %s", jsonSource.toString(), field.name));  
		} catch (ClassCastException e) {
			ret = jsonSource.get(field.name).toString();
		} 
		return ret;
	}
	
	private String getMandFieldArrayValue(JsonObject jsonSource, Field field) {
		try {
			// The array is returned as its JSON text; a missing key becomes
			// DataCorruptedException.
			return jsonSource.getJsonArray(field.name).toString(); 
		} catch (NullPointerException e) {
			throw new DataCorruptedException(String.format("%s do not contain the mandatory array value for field %s", jsonSource.toString(), field.name));  
		}
	}

	private boolean getMandFieldBooleanValue(JsonObject jsonSource, Field field) {
		try {
			// A missing key becomes DataCorruptedException, while a value that is not true or
			// false raises ClassCastException, which is not caught here.
			return jsonSource.getBoolean(field.name); 
		} catch (NullPointerException e) {
			throw new DataCorruptedException(String.format("%s do not contain the mandatory boolean value for field %s", jsonSource.toString(), field.name));  
		}
	}

	/**
	 * Maps each logical field to the exact key used in the JSON sources.
	 */
	public enum Field {
		ID("id"),
		TITLE("title"),
		DESCRIPTION("description"),
		ICONTEMPLATE("iconTemplate"),
		ICONREGEXP("iconRegexp"),
		PARENTS("parents"),
		MEDIA("descriptionMedias"), 
		BRAND("brand"),
		BUY("buy"),
		GRANTED("granted"),
		TAGLINE("tagLine");

		/**
		 * The JSON key passed to the JsonObject getters; it is public and non-final.
		 */
		public String name;

		Field(String f) {
			name = f;
		}

	}
	
}
