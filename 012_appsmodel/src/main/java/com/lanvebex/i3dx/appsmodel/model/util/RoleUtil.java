package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Role;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Static MQL helpers that read AuthorizedRoleOn relationships and role names.
 */
public class RoleUtil
{

    /**
     * Fetch AuthorizedRoleOn relations using an MQL command.
     * MQL Requests retrieves all the AuthorizedRoleOn relationship connected to the specified role.
     * from = role
     * 
     * @param matrix
     *            : matrix access
     * @param role
     *            : role from DB
     * @return a list of AuthorizedRoleOn relations
     * @throws MatrixException
     * @throws MQLException
     */
    public static List<AuthorizedRoleOn> getAuthorizedRoleOnRelations(Matrix matrix, Role role) throws MatrixException,
            MQLException
    {
        MQLFactory factory = new MQLFactory();

        // Expands from the role and reads each relationship's id plus the environment attributes
        // at its "to" end. The relationship name is spelled "AutorizedRoleOn" in the query.
        MQLStatement getRoleRequest = factory.expand().businessobject(factory.businessobject(role))
                .from()
                .relationship("AutorizedRoleOn")
                .selectRelationship(
                        factory.select()
                                .add("id")
                                .addAttributeTo("Environment Name")
                                .addAttributeTo("Environment Type")
                                .addAttributeTo("Environment Level")
                                .addAttributeTo("Linked Environment")
                                .addAttributeTo("Environment TOS")
                                .addAttributeTo("Environment DP"))
                .build();

        // The streamed result is parsed in full before the list is built; each parsed relationship
        // becomes one AuthorizedRoleOn.
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), getRoleRequest);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<AuthorizedRoleOn> authorizedRoleOnRelations = new ArrayList<>();
        for (IRelationship res : parser.getResult())
            authorizedRoleOnRelations.add(new AuthorizedRoleOn(res));

        return authorizedRoleOnRelations;
    }

    /**
     * Fetch AuthorizedRoleOn relations using an MQL command.
     * MQL Requests retrieves all the AuthorizedRoleOn relationship connected to the specified environment.
     * to = environment
     * 
     * @param matrix
     *            : matrix access
     * @param env
     *            : environment from DB
     * @return a list of AuthorizedRoleOn relations
     * @throws MatrixException
     * @throws MQLException
     */
    public static List<AuthorizedRoleOn> getAuthorizedRoleOnRelations(Matrix matrix, ComputingEnvironment env) throws MatrixException,
            MQLException
    {
        MQLFactory factory = new MQLFactory();

        // Expands to the environment and reads the role name and apps from the "from" end.
        MQLStatement getRoleRequest = factory.expand().businessobject(factory.businessobject(env))
                .to()
                .relationship("AutorizedRoleOn")
                .selectRelationship(
                        factory.select()
                                .add("id")
                                .addAttributeFrom("Role Name")
                                .addAttributeFrom("Role Apps"))
                .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), getRoleRequest);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<AuthorizedRoleOn> authorizedRoleOnRelations = new ArrayList<>();
        for (IRelationship res : parser.getResult())
            authorizedRoleOnRelations.add(new AuthorizedRoleOn(res));

        return authorizedRoleOnRelations;
    }

    /**
     * Extract the names of a role list
     * 
     * @param roles
     * @return the names
     */
    public static List<String> toNames(List<Role> roles)
    {
        List<String> rs = new ArrayList<>();

        // A null list gives an empty result rather than an exception.
        if (roles != null)
        {
            for (Role r : roles)
                rs.add(r.getName());
        }

        return rs;
    }
}
