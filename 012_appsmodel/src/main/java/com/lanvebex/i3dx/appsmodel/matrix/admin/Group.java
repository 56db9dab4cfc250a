/*
 * Wraps one named admin group and sends MQL statements through a Matrix connection to create it,
 * change which persons belong to it, and list its members. create and update build a statement
 * from the shared factory and run it between pushContext and popContext. They log any
 * MatrixException and rethrow it as MQLException. fetchMembers instead streams the list output
 * into MQLParserGroup. The static group helpers derive a group name by appending "_group".
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin;

import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLAddGroup;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLModifyGroup;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserGroup;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.IOException;
import java.io.Reader;

import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class Group extends AdminObject {
    /**
     * Shared by all instances; each method starts its statement from add(), modify() or list() on
     * it.
     */
    private static final MQLFactory F = new MQLFactory();

    private static final String groupSuffix = "_group";

    /**
     * Derives the name from the person's name, so a person named "abc" maps to "abc_group".
     */
    public static String group(com.lanvebex.i3dx.appsmodel.model.Person person) {
        return person.getName() + groupSuffix;
    }

    public static String group(String name) {
        return name + groupSuffix;
    }

    public Group(String name) {
        super("group");
        this.setName(name);
    }

    /**
     * Sends a single add statement with every given person assigned; a null or empty set creates
     * the group with no members. With no name set it throws before any statement is built.
     */
    public void create(Matrix matrix, java.util.Set<String> persons) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to create admin group without name");

        MQLAddGroup group = F.add().group(this.getName());

        if (persons != null && !persons.isEmpty())
            for (String personName : persons)
                group.assignPerson(personName);

        final MQLStatement statement = group.build();
        try {
            // popContext sits in finally, so it runs even when executing the statement throws.
            matrix.pushContext();
            // The boolean result is not read; only a MatrixException reports failure here.
            MQLCommand.executeBool(matrix.getContext(), statement);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Group.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to create admin group", e);

        } finally {
            matrix.popContext();
        }
    }

    /**
     * Assignments go into the statement before removals, and both travel in one modify statement;
     * a name present in both sets is assigned and removed in that same statement.
     */
    public void update(Matrix matrix, java.util.Set<String> personsToAssign, java.util.Set<String> personsToRemove) throws MQLException, FrameworkException {

        if (!this.hasName())
            throw new MQLException("Impossible to update admin group without name");

        MQLModifyGroup group = F.modify().group(this.getName());

        if (personsToAssign != null && !personsToAssign.isEmpty())
            for (String personName : personsToAssign)
                group.assignPerson(personName);

        if (personsToRemove != null && !personsToRemove.isEmpty())
            for (String personName : personsToRemove)
                group.removePerson(personName);

        final MQLStatement statement = group.build();
        try {
            matrix.pushContext();
            MQLCommand.executeBool(matrix.getContext(), statement);

        } catch (MatrixException e) {
            LoggerFactory.getLogger(Group.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to update admin group", e);

        } finally {
            matrix.popContext();
        }
    }

    /**
     * Lists groups matching the name with the person select and returns the set MQLParserGroup
     * builds. It runs in the current context without push or pop. Try-with-resources closes the
     * reader on success and on failure, and an IOException from reading or closing is wrapped just
     * like a MatrixException.
     */
    public java.util.Set<String> fetchMembers(Matrix matrix) throws MQLException {

        if (!this.hasName())
            throw new MQLException("Impossible to fetch admin group members without name");

        final MQLStatement statement = F.list()
                .group()
                .pattern(this.getName())
                .select(F.select().add("person"))
                .build();

        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement)) {

            MQLParserGroup parser = new MQLParserGroup();
            parser.parse(reader);

            return parser.getResult();
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(Group.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch admin group members", e);
        }
    }
}
