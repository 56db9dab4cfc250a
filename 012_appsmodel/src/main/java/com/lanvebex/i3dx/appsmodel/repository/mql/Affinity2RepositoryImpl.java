/*
 * Creates Affinity2Impl instances from a name, a person or a backing object, and persists them
 * through the CRUD operations inherited from CrudRepositoryImpl, using the Matrix context.
 * fetchAll runs a temp query over every "Affinity2" object and turns each parsed result into an
 * Affinity2Impl, which parses its JSON payload. updateName renames an object to the name that the
 * person form of the constructor would give. fetch, create and update return true once the parent
 * call returns without throwing.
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
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class Affinity2RepositoryImpl extends CrudRepositoryImpl implements AffinityRepository {

	public Affinity2RepositoryImpl(Matrix matrix) {
		super(matrix);
	}

	@Override
	public Affinity getAffinity(String name) {
		return new Affinity2Impl(name);
	}

	public Affinity getAffinity(IBusinessObject backing) {
		// The backing constructor copies and parses the JSON payload.
		return new Affinity2Impl(backing);
	}

	@Override
	public Affinity getAffinity(Person person) {
		return new Affinity2Impl(person);
	}

	@Override
	public List<Affinity> fetchAll() throws MatrixException, MQLException {
		MQLFactory factory = new MQLFactory();
		// Selects id, current state, the two timestamps and every attribute name that a blank
		// Affinity2Impl declares, so the payload attribute comes back with each object.
		MQLStatement statement = factory.tempQuery(factory.businessobject(Affinity2Impl.BO_TYPE, "*"))
				.select(
						factory.select().add("id").add("current").add("originated.generic").add("modified.generic")
						.addAllAttributes(new Affinity2Impl("").getAttributes().keySet())
						).build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		// Each parsed object goes through the backing constructor, so its map is filled from the
		// payload.
		return parser.getResult().stream().map(Affinity2Impl::new).collect(Collectors.toList());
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
		return super.exists(o);
	}

	@Override
	public boolean create(Affinity o) throws MQLException {
		super.create(o);
		// As with fetch, true only means the parent call did not throw.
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
		// The new name is getPerson(newName).getName() plus "_Affinities", the same rule as
		// Affinity2Impl(Person), e.g. "user1" gives "user1_Affinities" when that is the person's
		// name.
		MQLStatement statement = factory.modify().businessobject(factory.businessobject(o))
				.name(getAffinity(BusinessObjectFactory.getInstance().getPerson(newName)).getName()).build();
		MQLCommand.executeBool(matrix.getContext(), statement);
	}
}
