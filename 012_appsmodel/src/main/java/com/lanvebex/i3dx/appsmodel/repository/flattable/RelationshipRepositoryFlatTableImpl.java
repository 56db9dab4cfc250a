/*
 * Stores and queries links between a user role and a computing environment as rows of an MQL flat
 * table. Each row is keyed by the role's row id (mrowuuid) or by its UserID, RoleID and RoleCEnv
 * columns, together with the environment's physical id (ComputingEnvPID). exists and fetch build
 * the same where clause from the relationship's two ends, loading either end first when it lacks
 * an id or physical id. exists counts matching rows, while fetch reads the detail row and copies
 * its rowuuid onto the relationship, and that rowuuid is what update and disconnect later use to
 * address the row. Matrix failures raised while running a statement are logged and rethrown as
 * MQLException.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationshipFromTo;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.RelationshipRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relationship repository backed by MQL flat table rows.
 *
 */
public class RelationshipRepositoryFlatTableImpl implements RelationshipRepository {

    private static final Logger logger = LoggerFactory.getLogger(RelationshipRepositoryFlatTableImpl.class);
    /**
     * Set once by the constructor. Its context runs every statement, and it also loads a target
     * business object that arrives without a physical id.
     */
    private Matrix matrix;

    public RelationshipRepositoryFlatTableImpl(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public boolean exists(IRelationship relationship) throws MQLException {
        boolean result = false;
        // Passes when the from object has an id, or has all three of tenant, user and role. For
        // example, a from object with only RoleID and UserID and no id throws here before any
        // query runs.
        if (!((relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_TENANT)
                && relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_USER)
                && relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_ROLE))
                || relationship.getFromBusinessobject().hasId())) {
            throw new MQLException("Impossible to fetch a relationship without from and to businessobjects");
        }
        MQLFactory mqlFactory = new MQLFactory();
        MQLWhere mqlWhere = mqlFactory.where();
        // The id takes priority. When it is present, only mrowuuid is matched and the user, role
        // and tenant columns are not used in the filter.
        if (relationship.getFromBusinessobject().hasId()) {
            mqlWhere.where(MatrixUtil.column("mrowuuid"), "==",
                    relationship.getFromBusinessobject().getId());
        } else {
            // Loads the role through the user-role repository before its UserID, RoleID and
            // RoleCEnv values are read into the filter.
            FactoryRepository.getInstance().getUserRoleRepository(matrix)
                    .fetch(relationship.getFromBusinessobject());
            mqlWhere.where(MatrixUtil.column("UserID"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_USER));
            mqlWhere.andWhere(MatrixUtil.column("RoleID"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_ROLE));
            mqlWhere.andWhere(MatrixUtil.column("RoleCEnv"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_TENANT));
        }

        // Both branches add the same ComputingEnvPID condition. The else branch first has matrix
        // load the target so that getPhysicalid has a value to compare.
        if (relationship.getToBusinessobject().hasPhisycalid()) {
            mqlWhere.andWhere(MatrixUtil.column("ComputingEnvPID"), "==",
                    relationship.getToBusinessobject().getPhysicalid());
        } else {
            matrix.fetch(relationship.getToBusinessobject());
            mqlWhere.andWhere(MatrixUtil.column("ComputingEnvPID"), "==",
                    relationship.getToBusinessobject().getPhysicalid());
        }
        // With count(), the reply is a number as text. A reply that is not numeric makes parseInt
        // throw NumberFormatException, which is not caught below.
        MQLStatement mql = mqlFactory.flattableQuery().query().view().where(mqlWhere).count().build();
        try {
            String countStr = MQLCommand.execute(matrix.getContext(), mql);
            int count = Integer.parseInt(countStr);
            logger.trace("value of count : {} ", count);
            if (count == 0) {
                LoggerFactory.getLogger(Matrix.class).debug("No flattable found for {}", relationship);
                return result;
            } else if (count != 1) {
                LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", relationship);
                throw new MQLException("Multiple flattables found for " + relationship);
            }
            result = true;
        } catch (MatrixException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to fetch flattable", me);
        }
        return result;
    }

    /**
     * Counts the detail rows whose mrowuuid is idUserRole. Any nonzero count returns true, so
     * unlike exists, several rows are accepted.
     */
    protected boolean existsDetail(String idUserRole) throws MQLException {
        MQLFactory mqlFactory = new MQLFactory();

        MQLWhere mqlWhere = mqlFactory.where()
                .where(MatrixUtil.column("mrowuuid"), "==", idUserRole);
        logger.trace("value of idUserRole : {}", idUserRole);
        MQLStatement mql = mqlFactory.flattableQuery().query().detail().where(mqlWhere).count().build();
        try {
            String countStr = MQLCommand.execute(matrix.getContext(), mql);
            int count = Integer.parseInt(countStr);
            logger.trace("value of count : {} ", count);
            if (count == 0) {
                LoggerFactory.getLogger(Matrix.class).debug("No flattable found for {}", idUserRole);
                return false;
            }

        } catch (MatrixException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to count flattable", me);
        }
        return true;
    }

    /**
     * Builds one ApplicableRoleOn per detail row of the role idUserRole. It reads rowuuid and
     * ComputingEnvPID from each row, loads every referenced environment in a single call, and
     * joins each row to its environment and to userRole. Because the result is a HashSet, entries
     * that compare equal collapse into one.
     */
    protected Set<ApplicableRoleOn> fetchDetail(String idUserRole, IBusinessObject userRole)
            throws MQLException, MatrixException {

        MQLFactory mqlFactory = new MQLFactory();

        MQLWhere mqlWhere = mqlFactory.where()
                .where(MatrixUtil.column("mrowuuid"), "==", idUserRole);
        MQLStatement mql = mqlFactory.flattableQuery().query().detail().where(mqlWhere)
                .select(mqlFactory.select().add("rowuuid")
                        .addColumn("ComputingEnvPID"))
                .build();
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);) {

            MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
            parser.parse(reader, true);
            Set<ApplicableRoleOn> setAppli = new HashSet<>();

            // Collecting the physical ids in a set means an environment shared by several rows is
            // requested once, and all of them come back in one fetch.
            Set<String> setIdCEs = new HashSet<>();
            for (IRelationship relationship : parser.getResult()) {
                setIdCEs.add(relationship.getAttribute("ComputingEnvPID"));
            }
            Set<ComputingEnvironment> setCEs = ComputingEnvironmentUtil.fetchCEsWithPhysicalids(matrix, setIdCEs);
            logger.trace("set of CE setCEs : {}", setCEs);

            for (IRelationship relationship : parser.getResult()) {

                String pidCE = relationship.getAttribute("ComputingEnvPID");
                // Linear match on physical id. If no loaded environment matches, the to side is
                // left as the parser set it.
                for (ComputingEnvironment ce : setCEs) {
                    if ((pidCE).equals(ce.getPhysicalid())) {
                        relationship.setToBusinessobject(ce);
                    }
                }
                // Reloads the same userRole by id on each row. That single instance then becomes
                // the from side of every relationship in the result.
                new UserRoleRepositoryFlatTableImpl(matrix).fetchWithWhereClauseId(idUserRole, userRole);
                relationship.setFromBusinessobject(userRole);
                ApplicableRoleOn app = new RelationshipRepositoryFlatTableImpl(matrix)
                        .getApplicableRoleOn(relationship);
                // Copies the row relationship's id onto the wrapper so the caller can relate each
                // entry back to its flat-table row.
                app.setId(relationship.getId());
                setAppli.add(app);
            }
            return setAppli;
        } catch (MatrixException | IOException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to fetch relationship detail", me);
        }
    }

    @Override
    public void fetch(IRelationship relationship) throws MQLException {
        if (!((relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_TENANT)
                && relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_USER)
                && relationship.getFromBusinessobject().hasAttribute(UserRoleImpl.ATTR_ROLE))
                || relationship.getFromBusinessobject().hasId())) {
            throw new MQLException("Impossible to fetch a relationship without from and to businessobjects");
        }
        MQLFactory mqlFactory = new MQLFactory();
        MQLWhere mqlWhere = mqlFactory.where();
        if (relationship.getFromBusinessobject().hasId()) {
            mqlWhere.where(MatrixUtil.column("mrowuuid"), "==",
                    relationship.getFromBusinessobject().getId());
        } else {
            FactoryRepository.getInstance().getUserRoleRepository(matrix)
                    .fetch(relationship.getFromBusinessobject());
            mqlWhere.where(MatrixUtil.column("UserID"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_USER));
            mqlWhere.andWhere(MatrixUtil.column("RoleID"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_ROLE));
            mqlWhere.andWhere(MatrixUtil.column("RoleCEnv"), "==",
                    relationship.getFromBusinessobject().getAttribute(UserRoleImpl.ATTR_TENANT));
        }

        if (relationship.getToBusinessobject().hasPhisycalid()) {
            mqlWhere.andWhere(MatrixUtil.column("ComputingEnvPID"), "==",
                    relationship.getToBusinessobject().getPhysicalid());
        } else {
            matrix.fetch(relationship.getToBusinessobject());
            mqlWhere.andWhere(MatrixUtil.column("ComputingEnvPID"), "==",
                    relationship.getToBusinessobject().getPhysicalid());
        }
        // Only rowuuid is selected, because that is the one value copied back and needed later by
        // update and disconnect.
        MQLStatement mql = mqlFactory.flattableQuery().query().detail().where(mqlWhere)
                .select(mqlFactory.select().add("rowuuid")).build();
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);) {
            MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
            parser.parse(reader, true);
            List<IRelationship> list = parser.getResult();
            if (list.isEmpty()) {
                LoggerFactory.getLogger(Matrix.class).warn("No relationship found for {}", relationship);

                throw new MQLException("No relationship found for " + relationship);
            } else if (list.size() != 1) {
                LoggerFactory.getLogger(Matrix.class).warn("Multiple relationships found for {}", relationship);
                for (IRelationship relationship2 : list) {
                    LoggerFactory.getLogger(Matrix.class).warn("Found {}", relationship2);
                }
                throw new MQLException("Multiple relationships found for " + relationship);
            }
            logger.trace("value of first relation : {} ", list.get(0));
            relationship.setAttribute("rowuuid",
                    list.get(0).getAttribute("rowuuid"));

        } catch (MatrixException | IOException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to fetch relationship", me);
        }
    }

    @Override
    public void connect(IRelationship relationship) throws MQLException {
        if (relationship.hasId()) {
            update(relationship);
        } else {

            // Loads the from role so its id can become the new row's mrowuuid. A caller that
            // already set mrowuuid skips this lookup.
            if (!relationship.hasAttribute("mrowuuid")) {
                new UserRoleRepositoryFlatTableImpl(matrix).fetch(relationship.getFromBusinessobject());
                relationship.setAttribute("mrowuuid",
                        relationship.getFromBusinessobject().getId());
            }

            if (!relationship.hasAttribute("ComputingEnvPID")) {
                matrix.fetch(relationship.getToBusinessobject());
                relationship.setAttribute("ComputingEnvPID",
                        relationship.getToBusinessobject().getPhysicalid());
            }

            MQLFactory mqlFactory = new MQLFactory();
            // Every attribute of the relationship becomes a column of the new row, so any extra
            // attribute set on it is written too.
            MQLStatement mql = mqlFactory.add().flattable().flattablerow().detail()
                    .columns(relationship.getAttributes()).build();
            try {
                MQLCommand.executeBool(matrix.getContext(), mql);
            } catch (MatrixException me) {
                LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
                throw new MQLException("Impossible to create businessobject", me);
            }
        }
    }

    @Override
    public void disconnect(IRelationship relationship) throws MQLException {
        MQLFactory mqlFactory = new MQLFactory();
        if (!relationship.hasId()) {
            new RelationshipRepositoryFlatTableImpl(matrix).fetch(relationship);
        }

        MQLStatement mql = mqlFactory.flattableQuery().delete()
                .flattablerow(relationship.getAttribute("rowuuid")).detail().build();
        try {
            MQLCommand.executeBool(matrix.getContext(), mql);
        } catch (MatrixException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to disconnect relationship", me);
        }
    }

    @Override
    public void update(IRelationship relationship) throws MQLException {
        if (!relationship.hasAttribute("rowuuid")) {
            throw new MQLException("Impossible to update a flattable without rowuuid");
        }
        MQLFactory mqlFactory = new MQLFactory();
        MQLStatement mql = mqlFactory.flattableQuery().modify()
                .flattablerow(relationship.getAttribute("rowuuid")).detail()
                .attributesForModify(relationship.getAttributes()).build();

        try {
            MQLCommand.executeBool(matrix.getContext(), mql);
            LoggerFactory.getLogger(Matrix.class).debug("update rel ok ");

        } catch (MatrixException me) {
            LoggerFactory.getLogger(Matrix.class).error(me.getMessage(), me);
            throw new MQLException("Impossible to update relationship", me);
        }
    }

    @Override
    public ApplicableRoleOn getApplicableRoleOn(UserRole role, ComputingEnvironment computingEnvironment)
            throws MQLException {
        return new ApplicableRoleOnImpl(role, computingEnvironment);
    }

    @Override
    public ApplicableRoleOn getApplicableRoleOn(IRelationship role) {
        logger.trace("value of From BO : {}", role.getFromBusinessobject());
        logger.trace("value of TO BO : {} : {}", role.getToBusinessobject());

        return new ApplicableRoleOnImpl(role);
    }

    @Override
    public ApplicableRoleOn getApplicableRoleOn() {
        return new ApplicableRoleOnImpl();
    }

}
