/*
 * Wraps one named admin person and creates or modifies it through MQL statements. Each statement
 * runs between pushContext and popContext, and any MatrixException is logged and rethrown as
 * MQLException. Creation always targets the vault "eService Production". create attaches types
 * only when some are given, while update always passes them.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin;

import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class Person extends AdminObject {
    private static final MQLFactory F = new MQLFactory();

    public Person(String name) {
        super("person");

        this.setName(name);
    }

    public void create(Matrix matrix) throws MQLException, FrameworkException {
        // Delegates with null types, so the add statement carries no type clause.
        this.create(matrix, null);
    }

    public void create(Matrix matrix, List<String> types) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to create admin person without name");

        MQLStatement statement;
        // A null or empty list takes the else branch; the two statements differ only in the type
        // clause.
        if (types != null && !types.isEmpty())
            statement = F.add().person(this.getName()).vault("eService Production").type(types).build();
        else
            statement = F.add().person(this.getName()).vault("eService Production").build();

        try {
            matrix.pushContext();
            // Only a MatrixException signals failure; the boolean result is not read.
            MQLCommand.executeBool(matrix.getContext(), statement);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Person.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to create admin person", e);

        } finally {
            matrix.popContext();
        }
    }

    public void update(Matrix matrix, List<String> types) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to update admin person without name");


        // Unlike create, types goes to type(...) with no null or empty check, and no vault is set.
        MQLStatement statement = F.modify().person(this.getName()).type(types).build();

        try {
            matrix.pushContext();
            MQLCommand.executeBool(matrix.getContext(), statement);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Person.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to update admin person", e);

        } finally {
            matrix.popContext();
        }
    }
}
