/*
 * Creates AffinityImpl instances from a name, a person or a backing object, and persists them
 * through the CRUD operations inherited from CrudRepositoryImpl, using the Matrix context.
 * fetchAll queries every "Affinity" object and builds each result with the backing constructor,
 * which splits the "key=value" attribute values into a map. updateName renames an object to the
 * name the person form of the constructor would produce. fetch, create and update report true once
 * the parent call returns without throwing.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.AffinityRepository;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class AffinityRepositoryImpl extends CrudRepositoryImpl implements AffinityRepository {

	public AffinityRepositoryImpl(Matrix matrix) {
		super(matrix);
	}

	@Override
	public Affinity getAffinity(String name) {
		return new AffinityImpl(name);
	}

	public Affinity getAffinity(IBusinessObject backing) {
		// The backing constructor parses the multivalue attribute into the map.
		return new AffinityImpl(backing);
	}

	@Override
	public Affinity getAffinity(Person person) {
		return new AffinityImpl(person);
	}

	@Override
	public List<Affinity> fetchAll() throws MatrixException, MQLException {
		MQLFactory factory = new MQLFactory();
		// Selects id, current state, the two timestamps and all attribute names that a blank
		// AffinityImpl declares, which includes the multivalue affinity attribute.
		MQLStatement statement = factory.tempQuery(factory.businessobject(AffinityImpl.BO_TYPE, "*"))
				.select(
						factory.select().add("id").add("current").add("originated.generic").add("modified.generic")
						.addAllAttributes(new AffinityImpl("").getAttributes().keySet())
						).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		List<Affinity> result = new ArrayList<>();
		for(IBusinessObject affinityBO : parser.getResult()) {
			// Each result goes through the backing constructor, so its pairs are parsed and its
			// update record is reset.
			result.add(new AffinityImpl(affinityBO));
		}
		return result;
	}

	@Override
	public void delete(Affinity o) throws MQLException, MatrixException {
		super.delete(o);

	}

	@Override
	public boolean fetch(Affinity o) throws MQLException {
		super.fetch(o);
		// Returns true whenever super.fetch returns without throwing.
		return true;
	}

	@Override
	public boolean exists(Affinity o) throws MQLException {
		// Delegates directly, so this is the only CRUD call here whose result comes from the
		// parent.
		return super.exists(o);
	}

	@Override
	public boolean create(Affinity o) throws MQLException {
		super.create(o);
		return true;
	}

	@Override
	public boolean update(Affinity o) throws MQLException {
		super.update(o);
		return true;
	}

	@Override
	public boolean fetch(Affinity o, List<String> attributes) throws MQLException {
		super.fetch(o, attributes);
		return true;
	}

	@Override
	public void updateName(Affinity o, String newName) throws MatrixException {
		MQLFactory factory = new MQLFactory();
		// The new name is getPerson(newName).getName() plus "_Affinities", matching
		// AffinityImpl(Person).
		MQLStatement statement = factory.modify().businessobject(factory.businessobject(o))
				.name(getAffinity(BusinessObjectFactory.getInstance().getPerson(newName)).getName()).build();
		MQLCommand.executeBool(matrix.getContext(), statement);
	}
}
