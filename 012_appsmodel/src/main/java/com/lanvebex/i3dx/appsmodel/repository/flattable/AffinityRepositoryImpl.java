/*
 * Stores Affinity objects as rows of a flat table through MQL statements run on the shared matrix
 * context, matching rows by the USER_NAME column. getAffinity only builds unsaved objects. fetch
 * fills one from its stored row, and exists counts the rows with its USER_NAME. create acts as an
 * upsert that hands off to update once the object has a row id. fetchAll, exists and delete turn
 * failures into MQLException, while fetch, create and update log them and report through their
 * boolean result.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.AffinityRepository;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffinityRepositoryImpl extends CrudRepositoryImpl implements AffinityRepository {

	private static final Logger logger = LoggerFactory.getLogger(AffinityRepositoryImpl.class);
	
	public AffinityRepositoryImpl(Matrix matrix) {
		super(matrix);
	}

	/**
	 * No query is run; call fetch to load the stored row.
	 */
	@Override
	public Affinity getAffinity(String personName) {
		return new AffinityImpl(personName);
	}

	@Override
	public Affinity getAffinity(Person person) {
		return new AffinityImpl(person);
	}

	@Override
	public List<Affinity> fetchAll() throws MQLException {
		MQLFactory factory = new MQLFactory();
		MQLSelect select = factory.select().add("rowuuid").addColumnGeneric("originated").addColumnGeneric("modified").addColumnGeneric(AffinityImpl.ATTR_USER_NAME).addColumnGeneric(AffinityImpl.ATTR_PAYLOAD);
		// The blank AffinityImpl serves only as the query target; each row is read with its id and
		// both dates as well as both attributes.
		MQLStatement statement = factory.flattableQuery().query(new AffinityImpl("")).select(select).build();
		try(Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement)){
			MQLParserBus parser = new MQLParserBus();
			parser.parse(reader);
			List<IBusinessObject> result = parser.getResult();
			// Rows are hydrated into new objects, so their ids and dates are kept.
			return result.stream().map(bo -> {
				Affinity affinity = new AffinityImpl("");
				affinity.hydrate(bo);
				return affinity;
			}).collect(Collectors.toList());
		}catch(MatrixException | IOException e) {
			LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
			throw new MQLException("Impossible to fetch flattable", e);
		}
	}

	@Override
	public void delete(Affinity affinity) throws MQLException {
		MQLFactory factory = new MQLFactory();
		MQLStatement statement = factory.flattableQuery().delete().flattablerow(affinity).build();
		try {
			MQLCommand.executeBool(matrix.getContext(), statement);
		}catch(MatrixException e) {
			LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
			throw new MQLException("Impossible to delete flattable", e);
		}
	}

	@Override
	public boolean fetch(Affinity flattable) throws MQLException {
		return fetch(flattable, null);
	}

	@Override
	public boolean exists(Affinity flattable) throws MQLException {
		// Matching is on USER_NAME alone: 0 rows gives false, 1 gives true, and 2 or more throws
		// MQLException. The command output must be a plain integer, otherwise Integer.parseInt
		// throws an unchecked NumberFormatException that is not caught here.
		MQLFactory factory = new MQLFactory();
		MQLWhere where = factory.where().where(MatrixUtil.column(AffinityImpl.ATTR_USER_NAME), "==", flattable.getAttribute(AffinityImpl.ATTR_USER_NAME));
		MQLStatement statement = factory.flattableQuery().query(new AffinityImpl("")).where(where).count().build();
		try {
			int count =Integer.parseInt(MQLCommand.execute(matrix.getContext(), statement));
			if(count == 0) {
				LoggerFactory.getLogger(Matrix.class).debug("No flattable found");
				return false;
			}else  if(count == 1) {
				return true;
			}else{
				LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", flattable);
				throw new MQLException("Multiple flattables found for "+flattable);
			}
		}catch(MatrixException e) {
			LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
			throw new MQLException("Impossible to fetch flattable", e);
		}
	}

	@Override
	public boolean create(Affinity flattable) {
		logger.debug("create {}",flattable.dump());
		// An object that already has a row id is written with update only, without checking that
		// its row still exists.
		if(flattable.hasId()) {
			logger.debug("hasId {}: ",flattable.dump());
			return update(flattable);
		}
		logger.debug(flattable.dump());
		try {
			if(exists(flattable)) {
				logger.debug("exists {}: ",flattable.dump());
				// fetch hydrates the object from the stored row, which sets its id but overwrites
				// PAYLOAD. The caller's payload text is saved first and put back, so update writes
				// the new preferences over the stored ones.
				String payload = flattable.getAttribute(AffinityImpl.ATTR_PAYLOAD);
				fetch(flattable);
				flattable.setAttribute(AffinityImpl.ATTR_PAYLOAD, payload);
				logger.debug("fetch {}: ",flattable.dump());
				return update(flattable);
			}
			logger.debug("!exists {}: ",flattable.dump());
		}catch(MQLException e) {
			// A failure in exists or fetch is only printed, and the code goes on to add a new row.
			e.printStackTrace();
		}
		MQLFactory factory = new MQLFactory();
		// Every attribute currently on the object becomes a column of the new row.
		MQLStatement statement = factory.add().flattable().flattablerow(flattable).columns(flattable.getAttributes()).build();
		try {
			executeBool(statement);
			return true;
		}catch(MatrixException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	@Override
	public boolean update(Affinity flattable) {
		MQLFactory factory = new MQLFactory();
		// Writes the object's attributes to its row; a MatrixException is logged and reported as
		// false, so callers must check the result.
		MQLStatement statement = factory.flattableQuery().modify().flattablerow(flattable).attributes(flattable).build();
		try {
			executeBool(statement);
			return true;
		}catch(MatrixException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean fetch(Affinity flattable, List<String> attributes) throws MQLException {
		MQLFactory factory = new MQLFactory();
		MQLWhere where = factory.where().where(MatrixUtil.column(AffinityImpl.ATTR_USER_NAME), "==", flattable.getAttribute(AffinityImpl.ATTR_USER_NAME));
		MQLSelect select = factory.select().add("rowuuid").addColumnGeneric("originated").addColumnGeneric("modified");
		// Null means select every attribute currently on the object.
		if(attributes==null) {
			attributes = new ArrayList<>(flattable.getAttributes().getAttributes().keySet());
		}
		select.addAllColumns(attributes);
		MQLStatement statement = factory.flattableQuery().query(flattable).where(where).select(select).build();
		try(Reader reader = execute(statement)){
			MQLParserBus parser = new MQLParserBus();
			parser.parse(reader);
			List<IBusinessObject> result =parser.getResult();
			// Only a single match hydrates the object; no match or several leave it unchanged, and
			// errors below are logged rather than thrown.
			if(result.size()==1) {
				flattable.hydrate(result.get(0));
			}
		}catch(IOException | MatrixException e) {
			LoggerFactory.getLogger(ExportRepository.class).error(e.getMessage(), e);
		}
		// The result is hasId, so an object that already had an id returns true even when no row
		// was found.
		return flattable.hasId();
	}
	
	private Reader execute(MQLStatement statement) throws MatrixException {
		return MQLCommand.executeStreamed(matrix.getContext(), statement);
	}
	
	private void executeBool(MQLStatement statement) throws MatrixException {
		MQLCommand.executeBool(matrix.getContext(), statement);
	}

	@Override
	public void updateName(Affinity affinity, String newPersonName) throws MatrixException {
		// The new USER_NAME is the new person's name with _Affinities appended, via
		// getAffinity(Person) and the Person from BusinessObjectFactory. The result of update is
		// ignored, so a failed write is only logged.
		affinity.setAttribute(AffinityImpl.ATTR_USER_NAME, getAffinity(BusinessObjectFactory.getInstance().getPerson(newPersonName)).getName());
		update(affinity);
	}


}
