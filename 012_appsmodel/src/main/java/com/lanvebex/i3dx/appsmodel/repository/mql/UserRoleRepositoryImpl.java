/*
 * Reads, counts, renames and deletes "User Role" business objects by building MQL statements,
 * mostly with the MQLFactory builder and in a few methods with the driver-level BOStatement and
 * MQLWhere classes. Most readers follow one path: a temp query on type "User Role" with a name
 * pattern shaped like "<role>-<user>-<environment>", optional where clauses and selected
 * attributes, streamed through MQLCommand.executeStreamed, parsed by MQLParserBus, and wrapped as
 * UserRole objects. Many of them then turn each UserRole into a License and group it by user and
 * environment in an Assignation. Writers rename an object with a modify statement first and then
 * write its changed attributes back through the repository that FactoryRepository returns for the
 * same Matrix. The instance keeps no state besides the inherited Matrix and a fixed list of
 * trigrams that license counting skips.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseStartup;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLTempQuery;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProbeUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository on top of CrudRepositoryImpl. Several methods do not call their own exists, fetch,
 * update or delete. They ask FactoryRepository for the user role repository of the same Matrix and
 * call it there, so those calls behave like whatever instance the factory hands back.
 */
public class UserRoleRepositoryImpl extends CrudRepositoryImpl implements UserRoleRepository {

    /**
     * Trigrams for which getCountPerLicense skips the count query and reports 1. No other method
     * reads this list.
     */
    private List<String> avoidCountRoles = Arrays.asList("PRS", "UAU");
    
    /**
     * Hands the Matrix to the superclass. The inherited matrix field then supplies the context
     * that every statement in this class runs on.
     */
    public UserRoleRepositoryImpl(Matrix matrix) {
        super(matrix);
    }
    
    private static final Logger logger = LoggerFactory.getLogger(UserRoleRepositoryImpl.class);

    
    /**
     * Counts only the role objects whose Role Licensed attribute is TRUE.
     */
    @Override
    public Integer countByPlatformAndByRoleAndIsLicensed(String platform, String role) throws MatrixException {
        return countByPlatformAndByRole(platform, role, Boolean.TRUE);
    }
    
    /**
     * Counts every role object for the trigram and platform, whether licensed or not.
     */
    @Override
    public Integer countByPlatformAndByRole(String platform, String role) throws MatrixException {
        return countByPlatformAndByRole(platform, role, Boolean.FALSE);
    }

    /**
     * Shared by both public count methods. The boolean decides whether the Role Licensed filter is
     * attached to the temp query. The query is wrapped in an evaluate count statement, and the
     * server's text answer is parsed into an Integer, so output that is not numeric throws
     * NumberFormatException.
     */
    private Integer countByPlatformAndByRole(String platform, String role, boolean isLicensed) throws MatrixException {
        
        PCS p = new PCS("countByPlatformAndByRoleAndIsLicensed");
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere attrWhere = notionFactory.where();
        attrWhere.where(MatrixUtil.attribute("Role Licensed"), "==", "TRUE");
        // The name pattern fixes the role and the platform and leaves the user open. For role
        // "ABC" and platform "T1" it is "ABC-*-T1", which matches every user's object for that
        // role on that platform.
        MQLTempQuery query = notionFactory.tempQuery(notionFactory.businessobject("User Role", role + "-*-" + platform));
        // The where clause is only attached in the licensed case. Without it, the count covers
        // licensed and unlicensed objects alike.
        if(isLicensed) {
            query.where(attrWhere);
        }
        // The count runs on the server over the temp query criteria. No rows are streamed back,
        // only the number.
        MQLStatement statement = new MQLFactory().evaluate().count().on().criteria().tempquerybus(query).build();

        p.lap("ready");
        // The raw output of the command is parsed as a decimal integer.
        Integer res = new Integer(MQLCommand.execute(matrix.getContext(), statement));
        p.lap("execute").log();

        return res;
    }

    /**
     * Renames all the user roles of a user to a new user id.
     */
    @Override
    public void updateAllUserRole(String originalUid, String newUid) throws MatrixException, MQLException, IOException {
        // Finds every role object whose name has originalUid as its middle part
        // ("*-<originalUid>-*"). It reads back three string columns: the role, the environment and
        // the stored User ID.
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stm = new BOStatement(
                com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query, "User Role", "*" + "-" + originalUid + "-*")
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Role ID"), "Role ID",
                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Role CEnv"), "Role CEnv",
                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "User ID"), "User ID",
                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string);
        // The driver returns an untyped list. The double cast views it as MQLObject rows without
        // checking each element.
        List<MQLObject> listUser = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), stm);
            // Each row is handled on its own. A failure on one row throws and leaves the rows
            // already handled renamed.
            for (MQLObject user : listUser) {
                String userRoleName = user.getName();
                // Util.nvl turns a missing attribute into "" here. The name and id comparison
                // below then runs on empty strings rather than on null.
                String role = Util.nvl((String) user.getAttribute("Role ID"), "");
                String env = Util.nvl((String) user.getAttribute("Role CEnv"), "");
                String uidUserRole = Util.nvl((String) user.getAttribute("User ID"), "");
                // Rows that are already in the target shape are skipped: User ID equals newUid and
                // the name equals role-newUid-env, both compared case-insensitively. For role
                // "ABC", env "T1" and newUid "u2", an object named "ABC-u2-T1" with User ID "u2"
                // is left alone.
                if (!(uidUserRole.equalsIgnoreCase(newUid)
                        && (role + "-" + newUid + "-" + env).equalsIgnoreCase(userRoleName))) {
                    // The UserRole is built from the stored User ID of the row, not from
                    // originalUid. The lookup therefore follows what the object actually holds.
                    UserRole newUserRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
                            .getUserRole(role, uidUserRole, env);
                    // The object is fetched under its current identity, before the modify
                    // statement below changes its name.
                    FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(newUserRole);
                    MQLFactory mqlFact = new MQLFactory();
                    // Renames the object to role-newUid-env on the server. For role "ABC", env
                    // "T1" and newUid "u2", the new name is "ABC-u2-T1".
                    MQLStatement stmt = mqlFact.modify().businessobject(mqlFact.businessobject(newUserRole))
                            .name(role + "-" + newUid + "-" + env).build();
                    MQLCommand.executeBool(matrix.getContext(), stmt);
                    // Only the User ID attribute is changed in memory before update writes the
                    // object back.
                    newUserRole.setUserID(newUid);
                    FactoryRepository.getInstance().getUserRoleRepository(matrix).update(newUserRole);
                }
            }
    }

    /**
     * Renames, to the newUid form, the role object of each given license on platform. It then
     * renames every role object of the same user on all other tenants, whatever its trigram. Each
     * rename is a modify of the name followed by an update of the attributes.
     */
    @Override public void updateUserRole(String originalUid, String newUid, String platform, Set<License> listLicense) throws MatrixException, MQLException {
        logger.trace("userRoleUtil-updateUserRole");
        UserRoleRepository userRoleRepo = FactoryRepository.getInstance().getUserRoleRepository(matrix);
        for (License newLicense : listLicense) {
            logger.trace("updateUserRole for license: {}", newLicense.getTrigram());
            // Builds the expected object trigram-originalUid-platform from the license trigram.
            // For trigram "ABC", originalUid "u1" and platform "T1", that is "ABC-u1-T1".
            UserRole newUserRole = userRoleRepo.getUserRole(newLicense.getTrigram(), originalUid, platform);
            // Every license in the set must already have a role object on platform. The first one
            // that is missing throws and ends the method, and licenses handled before it stay
            // renamed.
            if (FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(newUserRole)) {
                // The fetch fills RoleID and ComputingEnvironment, which the new name below is
                // built from.
                FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(newUserRole);
                // The new name keeps the role and environment and swaps in the new user id.
                // "ABC-u1-T1" becomes "ABC-u2-T1" for newUid "u2".
                String newName = newUserRole.getRoleID() + "-" + newUid + "-" + newUserRole.getComputingEnvironment();
                logger.trace("Update userRole {} to {}", newUserRole, newName);
                MQLFactory mqlFact = new MQLFactory();
                MQLStatement stmt = mqlFact.modify().businessobject(mqlFact.businessobject(newUserRole)).name(newName).build();
                MQLCommand.executeBool(matrix.getContext(), stmt);
                // Name and User ID are both set in memory so that the object written by update
                // matches the renamed object on the server.
                newUserRole.setName(newName);
                newUserRole.setUserID(newUid);
                userRoleRepo.update(newUserRole);
            } else {
                throw new MQLException("userRole " + newUserRole + " can not be null" ) ;
            }
        }
        // Passing null for trigrams adds no Role ID filter. Every role object whose User ID
        // matches originalUid outside platform is renamed, including roles not among the given
        // licenses.
        for (UserRole newUserRole : getUserUserRolesOnOtherTenants(originalUid, platform, null)) {
            String newName = newUserRole.getRoleID() + "-" + newUid + "-" + newUserRole.getComputingEnvironment();
            logger.trace("Update userRole {} to {}", newUserRole, newName);
            MQLFactory mqlFact = new MQLFactory();
            MQLStatement stmt = mqlFact.modify().businessobject(mqlFact.businessobject(newUserRole)).name(newName).build();
            MQLCommand.executeBool(matrix.getContext(), stmt);
            newUserRole.setName(newName);
            newUserRole.setUserID(newUid);
            userRoleRepo.update(newUserRole);
        }
    }

    
    /**
     * Renames every role object of a user outside platform. originalUserRoleName is matched
     * against the User ID attribute. newUserRoleName becomes both the middle part of each new name
     * and the new User ID.
     */
    @Override
    public void updateUserRoleOnOtherTenants(String originalUserRoleName, String newUserRoleName, String platform) throws MatrixException, MQLException {
        logger.trace("userRoleUtil-updateUserRoleOnOtherTenants");

        for (UserRole userRole : getUserUserRolesOnOtherTenants(originalUserRoleName, platform, null)) {
            // Example: a role "ABC" on tenant "T2" for newUserRoleName "u2" is renamed to
            // "ABC-u2-T2".
            String newName = userRole.getRoleID() + "-" + newUserRoleName + "-" + userRole.getComputingEnvironment();
            logger.trace("Update userRole {} to {}", userRole, newName);
            MQLFactory mqlFact = new MQLFactory();
            MQLStatement stmt = mqlFact.modify().businessobject(mqlFact.businessobject(userRole)).name(newName).build();
            MQLCommand.executeBool(matrix.getContext(), stmt);
            userRole.setName(newName);
            userRole.setUserID(newUserRoleName);
            FactoryRepository.getInstance().getUserRoleRepository(matrix).update(userRole);
        }
    }
    

    /**
     * Deletes the role object of one license for one user on one environment, after disconnecting
     * its ApplicableRoleOn relations. On environments that are not WU it then cleans up related
     * state. Unlicensed but connected roles get the environment's matching relations disconnected.
     * For a licensed, unrestricted license, the same trigram on other tenants that share this
     * environment's online instance is marked disconnected.
     */
    @Override
    public void removeProduct(final String userId, final String envId, final License license) throws MatrixException, MQLException {
        logger.trace("Delete userRole {} {} {} {}", license.getTrigram(), userId, envId, license.isLicensed() );

        PCS p = new PCS("userRoleUtil-removeProduct");

        UserRoleRepository userRoleRepo = FactoryRepository.getInstance().getUserRoleRepository(matrix);
        // Only trigram, user and environment are known at this point. exists and fetch below
        // resolve the real object.
        UserRole userRole = userRoleRepo.getUserRole(license.getTrigram(), userId, envId);
        // sanity check
        if (userRoleRepo.exists(userRole)) {
            // Loads the licensed and connected flags that the branch further down reads. The
            // object is deleted before that branch runs, so the fetched values are the only ones
            // left.
            userRoleRepo.fetch(userRole);
            // Relations leaving the user role are disconnected before the delete, so the delete
            // does not run while they are still attached.
            for (ApplicableRoleOn relation : getApplicableRoleOnRelations(userRole)) {
                FactoryRepository.getInstance().getRelationshipRepository(matrix).disconnect(relation);
                logger.trace("Disconnect relation isOwned true or false from UserRole:\n{}", relation.dump());
            }

            userRoleRepo.delete(userRole);
            p.lap("delete userRole");
            // The environment is fetched to learn whether it is WU and what online instance it
            // has. Both are read below.
            ComputingEnvironment env = new ComputingEnvironment(envId);
            matrix.fetch(env);
            p.lap("fetch");
            
            // WU environments stop here: no affinity is read and no further relations or flags
            // change.
            if (!env.isWU()) {
                // fetch affinity data
                Person p2 = BusinessObjectFactory.getInstance().getPerson(userId);
                // The person's affinity data maps keys like "onlineinstance_<tenant>" to the
                // online instance recorded for that tenant.
                Affinity aff = AffinityUtil.fetch(matrix, p2);

                // Uses the flags of the deleted role as fetched above, not the flags of the
                // license argument. The else branch below uses the license argument instead.
                if (!userRole.isLicensed() && userRole.isConnected()) {
                    // Only relations whose owned attribute is FALSE come back from this expansion,
                    // each carrying the attributes of its user role.
                    for (ApplicableRoleOn relation : getApplicableRoleOnRelations(env)) {
                        UserRole ur = relation.getUserRole();
                        // A relation matches only when trigram, user and casual hour all agree.
                        // The casual hour is compared as a string, so license casual 0 matches a
                        // stored "0".
                        if (ur.getRoleID().equals(license.getTrigram()) && ur.getUserID().equals(userId) && ur.getCasualhour().equals(Integer.toString(license.getCasual()))) {
                            FactoryRepository.getInstance().getRelationshipRepository(matrix).disconnect(relation);
                            logger.trace("Disconnect relation isOwned false:\n{}", relation.dump());
                        }
                    }
                    p.lap("delete relation").log();
                } else {
                    // Restricted or unlicensed licenses skip the cross-tenant update entirely.
                    if (license.isLicensed() && !license.isRestricted()) {
                        // set connected flag false for other tenants on the same online instance
                        Set<String> trigrams = new HashSet<>();
                        trigrams.add(license.getTrigram());

                        // Asks for this user's role objects with the same trigram on other tenants
                        // that are not licensed but are connected.
                        for (UserRole ur : getUserUserRolesOnOtherTenants(userId, envId, trigrams, false, true)) {
                            // Looks up which online instance the affinity records for that tenant.
                            // For tenant "T2" the key is "onlineinstance_T2".
                            String sameOnlineInstance = aff.getAffinity("onlineinstance_" + ur.getComputingEnvironment());
                            logger.trace("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, ur.getComputingEnvironment());
                            // An empty affinity value leaves the role untouched. A value equal to
                            // this environment's online instance marks the role disconnected and
                            // clears its online instance.
                            if (!sameOnlineInstance.isEmpty()) {
                                if (sameOnlineInstance.equals(env.getOnlineInstance())) {
                                    ur.setConnected(false);
                                    ur.setOnlineinstance("");
                                    FactoryRepository.getInstance().getUserRoleRepository(matrix).update(ur);
                                    logger.trace("Set connected false for User Role {}", ur.getName());
                                }
                            }
                        }

                    }
                }
            }
        } else {
            throw new MQLException("No userRole to remove found");
        }
    }

    
    /**
     * Deletes every role object of one trigram on one environment. Unlike removeProduct, it does
     * not disconnect relations first and does no affinity or flag cleanup.
     */
    @Override
    public void removeAllUsersFromProduct(final String envId, final String role) throws MatrixException, MQLException {
        PCS p = new PCS("userRoleUtil-removeAllUsersFromProduct");
        // getUserRoleOnTenant selects by Role ID and Role CEnv, so every user holding the trigram
        // on envId is included.
        for (UserRole userRole : getUserRoleOnTenant(envId, role)) {
            FactoryRepository.getInstance().getUserRoleRepository(matrix).delete(userRole);
        }
        p.lap("delete userRoles").log();
    }

    
    /**
     * Single-trigram form. The empty platform set adds no environment filter, so the trigram is
     * read on every platform.
     */
    @Override
    public Assignation getProducts(String trigram) throws MatrixException, MQLException {
        Set<String> trigramList = new HashSet<>();
        trigramList.add(trigram);
        return getProducts(trigramList, new HashSet<String>());
    }

    
    /**
     * Wraps both arguments into one-element sets. The general method then folds each of them into
     * the name pattern instead of a where clause.
     */
    @Override
    public Assignation getProducts(final String trigram, final String platform) throws MatrixException, MQLException {
        Set<String> trigramList = new HashSet<>();
        trigramList.add(trigram);
        Set<String> platformList = new HashSet<>();
        platformList.add(platform);
        return getProducts(trigramList, platformList);
    }
    
    /**
     * Single trigram across a set of platforms. More than one platform becomes a Role CEnv
     * matchlist filter.
     */
    @Override
    public Assignation getProducts(String trigram, Set<String> platforms) throws MatrixException, MQLException {
        Set<String> trigramList = new HashSet<>();
        trigramList.add(trigram);
        return getProducts(trigramList, platforms);
    }
    
    /**
     * A set of trigrams on one platform. More than one trigram becomes a Role ID matchlist filter.
     */
    @Override
    public Assignation getProducts(Set<String> trigram, String platform) throws MatrixException, MQLException {
        Set<String> platformList = new HashSet<>();
        platformList.add(platform);
        return getProducts(trigram, platformList);
    }

    /**
     * The empty trigram set means every product on the platform is returned.
     */
    @Override
    public Assignation getProductsForEnvironment(final String platform) throws MatrixException, MQLException {
        Set<String> platformList = new HashSet<>();
        platformList.add(platform);
        return getProducts(new HashSet<String>(), platformList);
    }

    /**
     * Every product on each of the given platforms. The trigram part is left open.
     */
    @Override
    public Assignation getProductsForEnvironment(final Set<String> platforms) throws MatrixException, MQLException {
        return getProducts(new HashSet<String>(), platforms);
    }

    
    /**
     * Counts licensed role objects per license on one platform. Licenses whose trigram starts with
     * "RAP-" are left out of the map rather than mapped to zero.
     */
    @Override
    public Map<License, Integer> getCountPerLicense(final String platform, final Set<License> listLicense)
            throws MatrixException, MQLException {
        PCS p = new PCS("count-Licenses-forTenant");
        p.lap("done-count-Licenses-forTenant-start");
        Map<License, Integer> res = new HashMap<>();
        for (License license : listLicense) {
            if (!license.getTrigram().startsWith("RAP-")) {
                // One count query runs per license, so the cost grows with the size of
                // listLicense.
                res.put(license, getCountPerLicense(platform, license));
            }
        }
        p.lap("done-count-Licenses-forTenant-end").log();
        return res;
    }

    /**
     * Counts licensed role objects for one trigram and casual hour on one platform. PRS and UAU
     * are not queried and report 1.
     */
    @Override public int getCountPerLicense(final String platform, final License license)
            throws MatrixException {
        PCS p = new PCS("count-License-for-tenant");
        p.lap("count-License-start");

        MQLFactory notionFactory = new MQLFactory();

        MQLWhere attrWhere = notionFactory.where();
        attrWhere.where(MatrixUtil.attribute("Role Licensed"), "==", "TRUE");
        // Both the licensed flag and the casual hour must match. Licenses of the same trigram that
        // differ only in casual hour are counted apart.
        attrWhere.andWhere(MatrixUtil.attribute("Casualhour"), "==", Integer.toString(license.getCasual()));
        // For trigram "ABC", platform "T1" and casual 0, the query covers names "ABC-*-T1" where
        // Role Licensed is TRUE and Casualhour is "0".
        MQLTempQuery query = notionFactory.tempQuery(notionFactory.businessobject("User Role", license.getTrigram() + "-*-" + platform)).where(attrWhere);
        // The expression "count TRUE" is evaluated over the matching objects, and the command
        // returns the number as text.
        MQLStatement statement = notionFactory.evaluate().expression("count TRUE").on().criteria().tempquerybus(query).build();

        // 1 is the value reported for the trigrams in avoidCountRoles, whose query never runs.
        int res = 1 ;
        if (!avoidCountRoles.contains(license.getTrigram())) {
           // Any output that is not numeric throws NumberFormatException.
           res = Integer.parseInt(MQLCommand.execute(matrix.getContext(), statement));
        }
        logger.trace("value of count : {}", res);
        p.lap("count-License-end-" + res).log();
        return res;
    }

    /**
     * Returns the licenses held by every user, filtered by trigrams and platforms. A single value
     * of either kind is folded into the name pattern. Several values become a matchlist where
     * clause. A null or empty set adds no filter for that part.
     */
    @Override
    public Assignation getProducts(Set<String> trigram, Set<String> platform) throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getProducts");
        logger.trace("userRole-getProducts with products {} and environments {}", Util.dump(trigram), Util.dump(platform));
        MQLFactory notionFactory = new MQLFactory();

        // Tracks whether attrWhere has its first clause yet. The first clause must be added with
        // where and any later one with andWhere.
        boolean noSelection = true; // no where criteria yet
        // The name pattern starts as "*", which matches every role object.
        String materializedSelection = "*"; // resulting notion selection of everything

        // initialize the MQLWhere statement
        MQLWhere attrWhere = notionFactory.where();

        // Null and empty sets are treated the same way: no product filter.
        if ((trigram != null) && (!trigram.isEmpty())) {
            // One trigram "ABC" gives the pattern "ABC-*", so no where clause is needed for it.
            if (trigram.size() == 1) {
                // we have only one trigram, it's as if we have selected only this trigram
                materializedSelection = trigram.iterator().next() + "-*";
            } else {
                // we have several trigrams, filter on the role attribute
                attrWhere.where(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigram));
                // Several trigrams leave the pattern at "*". The matchlist clause is now the first
                // one, so later clauses must use andWhere.
                noSelection = false;
            }
        }

        // Null and empty platform sets are treated the same way: no environment filter.
        if ((platform != null) && (!platform.isEmpty())) {
            // One platform "T1" is appended to the pattern. With one trigram "ABC" the result is
            // "ABC-*-T1". With several trigrams it is "*-T1", where "*" also spans the role and
            // user parts.
            if (platform.size() == 1) {
                // we have only one platform, it's as if we have selected only this platform
                materializedSelection = materializedSelection.concat("-" + platform.iterator().next());
            } else {
                // we have several platforms, filter on the environment attribute
                if (noSelection) {
                    // Reached when no trigram clause exists: one trigram or none together with
                    // several platforms.
                    attrWhere.where(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(platform));
                } else {
                    // Reached when the Role ID matchlist already opened the clause.
                    attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(platform));
                }
            }
        }

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Role CEnv")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Casualhour")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted");

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject("User Role", materializedSelection))
                .where(attrWhere)
                .select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        // Results are streamed as a Reader, and the parser below consumes them.
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");

        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        p.lap("parse");

        Assignation assignation = new Assignation();
        // Each parsed object becomes one License, stored under its user and environment.
        for (IBusinessObject userRole : parser.getResult()) {

            // The UserRole is built from the selected row, so its fields carry the row's values.
            UserRole u = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(userRole);
            // An empty Casualhour means 0. A value that is not numeric throws
            // NumberFormatException.
            int casual = 0;
            if (!u.getCasualhour().isEmpty()) {
                casual = Integer.parseInt(u.getCasualhour());
            }
            // The fourth argument is always true here. The last two come from the row's licensed
            // and restricted flags.
            License customLicense = new License(u.getRoleID(), u.getOnlineinstance(), casual, true, u.isLicensed(), u.isRestricted());
            assignation.add(u.getUserID(), u.getComputingEnvironment(), customLicense);
        }

        p.lap("done").log();
        logger.trace("done getProducts()");
        return assignation;
    }

    /**
     * Like getProducts but also filters by person. It folds as many single values as possible into
     * the name pattern and turns the rest into matchlist clauses. Persons count only when there
     * are 1 to 25 of them. A person set of 26 or more adds no user filter at all, as if it were
     * empty.
     */
    @Override public Assignation getProductsWithAllParam(Set<String> trigram, Set<String> envids,
                                                         Set<String> persons) throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getProducts");
        logger.trace("userRole-getProducts with products {} and environments {}", Util.dump(trigram), Util.dump(envids));
        logger.trace("products = {}", trigram);
        logger.trace("envids = {}", envids);
        logger.trace("persons = {}", persons);
        MQLFactory notionFactory = new MQLFactory();

        boolean noSelection = true; // no where criteria yet
        String materializedSelection = "*"; // resulting notion selection of everything

        // initialize the MQLWhere statement
        MQLWhere attrWhere = notionFactory.where();

        if ((trigram != null) && (!trigram.isEmpty())) {
            // With one trigram, the pattern stays open-ended ("ABC-*") only when no later step
            // will append more parts. If an environment or a small person set follows, the bare
            // trigram "ABC" is used so that the later steps complete it.
            if (trigram.size() == 1) {
                // we have only one trigram, it's as if we have selected only this trigram
                if ((envids != null && !envids.isEmpty()) || (persons != null && !persons.isEmpty() && persons.size() < 26)) {
                    materializedSelection = trigram.iterator().next() + "";
                } else {
                    materializedSelection = trigram.iterator().next() + "-*";
                }

            } else {
                // we have several trigrams, filter on the role attribute
                attrWhere.where(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigram));
                // Several trigrams leave the pattern at "*", and the Role ID matchlist becomes the
                // first clause.
                noSelection = false;
            }
        }

        // The size check mirrors the one on trigrams: sets of 26 or more persons skip this block.
        if ((persons != null) && (!persons.isEmpty()) && (persons.size() < 26)) {
            if (persons.size() == 1) {
                // With an environment still to come, the person is appended alone. Otherwise "-*"
                // closes the pattern. For trigram {ABC} and person {u1}: "ABC-u1" with
                // environments, or "ABC-u1-*" without.
                if (envids != null && !envids.isEmpty())
                    materializedSelection = materializedSelection.concat("-" + persons.iterator().next());
                else
                    materializedSelection = materializedSelection.concat("-" + persons.iterator().next() + "-*");
            } else {
                // we have several person, it's as if we have selected all persons
                materializedSelection = materializedSelection.concat("-*");
                // noSelection is false here only when a trigram matchlist was added above.
                if (noSelection) {
                    attrWhere.where(MatrixUtil.attribute("User ID"), "matchlist", Util.dump(persons));
                    noSelection = false;
                } else {
                    attrWhere.andWhere(MatrixUtil.attribute("User ID"), "matchlist", Util.dump(persons));
                }


            }
        }

        // The environment step completes the pattern built by the two steps before it.
        if ((envids != null) && (!envids.isEmpty())) {
            if (envids.size() == 1) {
                // we have only one platform, it's as if we have selected only this platform
                if ((trigram != null) && (!trigram.isEmpty() && (persons == null || persons.isEmpty() || persons.size() > 25)))
                    materializedSelection = materializedSelection.concat("-*-" + envids.iterator().next());
                else
                    materializedSelection = materializedSelection.concat("-" + envids.iterator().next());
            } else {
                // we have several platform, it's as if we have selected all platforms
                materializedSelection = materializedSelection.concat("-*");
                // noSelection is true only when no trigram matchlist and no person matchlist was
                // added.
                if (noSelection) {
                    attrWhere.where(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envids));
                } else {
                    attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envids));
                }
            }
        }
        // Logs the final name pattern, which is the main filter in most cases.
        logger.trace("name = {}", materializedSelection);

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Role CEnv")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Casualhour")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted");

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject("User Role", materializedSelection))
                .where(attrWhere)
                .select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        // Logs the built statement and its arguments before execution.
        logger.trace("statement arguments = {} pattern {}, ", statement.arguments(), statement);
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");

        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        p.lap("parse");

        Assignation assignation = new Assignation();
        logger.trace("parser.getResult() = {}", parser.getResult());
        // Same conversion as in getProducts: one License per parsed row, stored by user and
        // environment.
        for (IBusinessObject u : parser.getResult()) {
            UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u);
            int casual = 0;
            // An empty Casualhour means 0. A value that is not numeric throws
            // NumberFormatException.
            if (!userRole.getCasualhour().isEmpty()) {
                casual = Integer.parseInt(userRole.getCasualhour());
            }
            License l = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted());
            logger.trace("Add license {}", l);
            assignation.add(userRole.getUserID(), userRole.getComputingEnvironment(), l);
        }
        p.lap("done").log();
        logger.trace("done getProducts()");
        return assignation;
    }

    /**
     * Searches every role object, with the name pattern "*", for one trigram and user with exact
     * casual hour, licensed and restricted values, across all environments. Results come back as a
     * set, so rows that are equal as UserRole collapse into one.
     */
    @Override public Set<UserRole> getUserRole(final String trigram, final String userId, final boolean isLicensed,
                                               final boolean isRestricted, final String casual) throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("Role ID"), "==", trigram);
        whereClause.andWhere(MatrixUtil.attribute("User ID"), "==", userId);
        whereClause.andWhere(MatrixUtil.attribute("Casualhour"), "==", casual);
        // Booleans are compared as the attribute strings "TRUE" and "FALSE".
        whereClause.andWhere(MatrixUtil.attribute("Role Licensed"), "==", isLicensed ? "TRUE" : "FALSE");
        whereClause.andWhere(MatrixUtil.attribute("Role Restricted"), "==", isRestricted ? "TRUE" : "FALSE");
        // Only environment, online instance and connected flag are selected next to id.
        MQLSelect attrSelect = notionFactory.select().add("id")
                .addAttribute("Role CEnv").addAttribute("Onlineinstance")
                .addAttribute("Role Connected");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*")).where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }

    /**
     * Same kind of search as getUserRole with flags, but the trigram and user are put into the
     * name pattern "trigram-userId-*". The where clause adds the online instance to the casual
     * hour and flags.
     */
    @Override public Set<UserRole> getUserRoleOnOnlineinstance(final String trigram, final String userId,
                                                               final boolean isLicensed, final boolean isRestricted, final String casualHour,
                                                               final String onlineinstance) throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("Casualhour"), "==", casualHour);
        whereClause.andWhere(MatrixUtil.attribute("Onlineinstance"), "==", onlineinstance);
        whereClause.andWhere(MatrixUtil.attribute("Role Licensed"), "==", isLicensed ? "TRUE" : "FALSE");
        whereClause.andWhere(MatrixUtil.attribute("Role Restricted"), "==", isRestricted ? "TRUE" : "FALSE");
        // Only id is selected here, unlike the neighbouring finders.
        MQLSelect attrSelect = notionFactory.select().add("id");
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject("User Role", trigram + "-" + userId + "-*"))
                .where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }
    
    /**
     * Finds role objects on one platform whose Role ID is in trigrams, reading id and the licensed
     * and restricted flags.
     */
    @Override
    public Set<UserRole> getUserRole(final String platform, final Set<String> trigrams) throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigrams));
        whereClause.andWhere(MatrixUtil.attribute("Role CEnv"), "==", platform);
        MQLSelect attrSelect = notionFactory.select().add("id").addAttribute("Role Licensed")
                .addAttribute("Role Restricted");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*")).where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }

    /**
     * Single-trigram form of the platform finder above.
     */
    @Override
    public Set<UserRole> getUserRoleOnTenant(final String platform, final String trigram) throws MatrixException, MQLException {
        Set<String> trigramList = new HashSet<>();
        trigramList.add(trigram);
        return getUserRole(platform, trigramList);
    }
    
    /**
     * Looks up the one name trigram-userId-platform. The where clause then keeps it only if casual
     * hour, licensed and restricted all match, so the set holds at most what the exact name
     * returns.
     */
    @Override public Set<UserRole> getUserRoleOnTenant(final String trigram, final String userId,
                                                       final String platform, final boolean isLicensed,
                                                       final boolean isRestricted, final String casual) throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("Casualhour"), "==", casual);
        whereClause.andWhere(MatrixUtil.attribute("Role Licensed"), "==", isLicensed ? "TRUE" : "FALSE");
        whereClause.andWhere(MatrixUtil.attribute("Role Restricted"), "==", isRestricted ? "TRUE" : "FALSE");
        MQLSelect attrSelect = notionFactory.select().add("id").addAttribute("Role Connected");
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject("User Role", trigram + "-" + userId + "-" + platform))
                .where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }

    /**
     * Finds a user's role objects on every environment except platform, optionally limited to some
     * trigrams. Only the "eService Production" vault is searched.
     */
    @Override
	public Set<UserRole> getUserUserRolesOnOtherTenants(String userID, String platform, Set<String> trigrams)
			throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        // An id that Util.isValidEmail accepts is compared with the operator and escaped value
        // that PersonUtil provides for email lookups. Any other id is compared with plain
        // equality.
        if (Util.isValidEmail(userID)) {
            whereClause.where(MatrixUtil.attribute("User ID"), PersonUtil.getFetchByEmailCompareSymbol(matrix), PersonUtil.escapeAndConvertEmail(matrix, userID));
        } else {
            whereClause.where(MatrixUtil.attribute("User ID"), "==", userID);
        }
        // The ".value" suffix is added on the Role CEnv attribute only in this inequality.
        whereClause.andWhere( MatrixUtil.attribute("Role CEnv") + ".value", "!=", platform);
        // A null or empty set adds no Role ID filter.
        if (trigrams != null && !trigrams.isEmpty()) {
            whereClause.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigrams));
        }
        
        MQLSelect attrSelect = notionFactory.select().add("id")
        		.addAttribute("User ID")
        		.addAttribute("Role CEnv")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted")
                .addAttribute("Role Connected");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*"))
                .vault("eService Production").where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
	}
    
    /**
     * Private variant used by removeProduct. It adds exact licensed and connected flags, and it
     * always uses the email comparison from PersonUtil, even for ids that are not emails.
     */
    private Set<UserRole> getUserUserRolesOnOtherTenants(String userID, String platform, Set<String> trigrams, boolean licensed, boolean connected)
            throws MatrixException, MQLException {
    	logger.trace("getUserUserRolesOnOtherTenants");
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("User ID"), PersonUtil.getFetchByEmailCompareSymbol(matrix), PersonUtil.escapeAndConvertEmail(matrix,userID));
        whereClause.andWhere( MatrixUtil.attribute("Role CEnv") + ".value", "!=", platform);
        // Booleans become the attribute strings "TRUE" and "FALSE".
        whereClause.andWhere(MatrixUtil.attribute("Role Licensed"), "==", licensed ? "TRUE" : "FALSE");
        whereClause.andWhere(MatrixUtil.attribute("Role Connected"), "==", connected ? "TRUE" : "FALSE");
        if (trigrams != null && !trigrams.isEmpty()) {
            whereClause.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigrams));
        }

        MQLSelect attrSelect = notionFactory.select().add("id")
                .addAttribute("User ID")
                .addAttribute("Role CEnv")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Role Licensed")
                .addAttribute("Role Connected");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*")).where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }

    /**
     * Parses a streamed query result and wraps each business object through the repository's
     * getUserRole(IBusinessObject). The result is a HashSet, so rows equal under UserRole's
     * equality collapse into one.
     */
    private Set<UserRole> extractUserRolesFromReader(Reader result) throws MQLException {
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        Set<UserRole> userRoles = new HashSet<>();
        for (IBusinessObject userRole : parser.getResult()) {
            userRoles.add(FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(userRole));
        }
        return userRoles;
    }

    /**
     * Finds a user's role objects on one environment. The user is compared with the email operator
     * and value that PersonUtil provides. Null or empty trigrams add no Role ID filter.
     */
    @Override
    public Set<UserRole> getUserRolesOnTenant(String envId, String userId, Set<String> trigrams) throws MatrixException, MQLException {
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere whereClause = notionFactory.where();
        whereClause.where(MatrixUtil.attribute("Role CEnv"), "==", envId);
        whereClause.andWhere(MatrixUtil.attribute("User ID"), PersonUtil.getFetchByEmailCompareSymbol(matrix), PersonUtil.escapeAndConvertEmail(matrix,userId));
        if (trigrams != null && !trigrams.isEmpty()) {
            whereClause.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(trigrams));
        }
        MQLSelect attrSelect = notionFactory.select().add("id").addAttribute("User ID")
                .addAttribute("Role CEnv").addAttribute("Onlineinstance")
                .addAttribute("Casualhour").addAttribute("Role ID").addAttribute("Role Licensed")
                .addAttribute("Role Restricted").addAttribute("Role Connected");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*")).where(whereClause).select(attrSelect);
        MQLStatement statement = notionQuery.build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        return extractUserRolesFromReader(result);
    }

    /**
     * Expands from the user role along ApplicableRoleOn and returns each relation with its id,
     * Role Owned attribute and the name of the object at its other end.
     */
    @Override
    public List<ApplicableRoleOn> getApplicableRoleOnRelations(UserRole userRole) throws MatrixException, MQLException {
        PCS p = new PCS("expand-ApplicableRoleOn");
        p.lap("expand-ApplicableRoleOn-1-start");
        MQLFactory mf = new MQLFactory();
        MQLStatement expandAll = mf.expand().businessobject(mf.businessobject(userRole)).from()
                .relationship("ApplicableRoleOn")
                .selectRelationship(mf.select().add("id")
                        .addAttribute("Role Owned")
                        .addAttributeTo("name")
                ).build();
        // Each relation is built from a parsed row through the relationship repository.
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), expandAll);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(result);
        List<ApplicableRoleOn> relations = new ArrayList<>();
        for (IRelationship i : parser.getResult()) {
            relations.add(FactoryRepository.getInstance().getRelationshipRepository(matrix).getApplicableRoleOn(i));
        }
        p.lap("expand-ApplicableRoleOn-1-end-" + relations.size()).log();

        return relations;
    }

    /**
     * Expands into the environment along incoming ApplicableRoleOn relations and keeps only those
     * whose owned attribute is FALSE. Attributes are selected from the user role at the far end of
     * each relation, and removeProduct reads them through relation.getUserRole().
     */
    @Override
    public List<ApplicableRoleOn> getApplicableRoleOnRelations(ComputingEnvironment environement)
            throws MatrixException, MQLException {
        PCS p = new PCS("expand-ApplicableRoleOn-withWhereClauseRoleOwned");
        p.lap("expand-ApplicableRoleOn-withWhereClauseRoleOwned-start");
        MQLFactory mf = new MQLFactory();
        MQLStatement expandAll = mf.expand().businessobject(mf.businessobject(environement)).to()
                .relationship("ApplicableRoleOn")
                .whereRelationship(mf.where()
                        .where(MatrixUtil.attribute(FactoryRepository.getInstance().getRelationshipRepository(matrix).getApplicableRoleOn().getAttrOwned()),
                                "==", "FALSE"))
                .selectRelationship(mf.select().add("id")
                        .addAttributeFrom("User ID")
                        .addAttributeFrom("Role CEnv")
                        .addAttributeFrom("Onlineinstance")
                        .addAttributeFrom("Casualhour")
                        .addAttributeFrom("Role ID")
                        .addAttributeFrom("Role Licensed")
                        .addAttributeFrom("Role Restricted")).build();
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), expandAll);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(result);
        List<ApplicableRoleOn> relations = new ArrayList<>();
        for (IRelationship i : parser.getResult()) {
            relations.add(FactoryRepository.getInstance().getRelationshipRepository(matrix).getApplicableRoleOn(i));
        }
        p.lap("expand-ApplicableRoleOn-withWhereClauseRoleOwned-end" + relations.size()).log();

        return relations;
    }

    /**
     * All products of one user. The empty platform set leaves the environment open.
     */
    @Override
    public Assignation getUserProducts(String userId) throws MatrixException, MQLException {
        Set<String> userList = new HashSet<>();
        userList.add(userId);
        return getUserProducts(userList, new HashSet<String>());
    }
    
    /**
     * Reads one user on one platform and returns only the licenses stored under that pair in the
     * resulting Assignation.
     */
    @Override
    public Set<License> getUserProducts(String userId, String platform) throws MatrixException, MQLException {
        Set<String> userList = new HashSet<>();
        userList.add(userId);
        Set<String> platformList = new HashSet<>();
        platformList.add(platform);
        Assignation assignation = getUserProducts(userList, platformList);
        return assignation.getLicenses(userId, platform);
    }

    /**
     * One user over several platforms. A single-user set puts the user into the name pattern of
     * getUserRoles.
     */
    @Override
    public Assignation getUserProducts(String userId, Set<String> platform) throws MatrixException, MQLException {
        Set<String> userList = new HashSet<>();
        userList.add(userId);
        return getUserProducts(userList, platform);
    }
    
    /**
     * Same as getUserProducts, but each entry is built as a LicenseStartup.
     */
    @Override
    public Assignation getUserProductsStartup(String userId, Set<String> platform) throws MatrixException, MQLException {
        Set<String> userList = new HashSet<>();
        userList.add(userId);
        return getUserProducts(userList, platform, true);
    }
    
    /**
     * Several users on one platform.
     */
    @Override
    public Assignation getUserProducts(Set<String> userId, String platform) throws MatrixException, MQLException {
        Set<String> platformList = new HashSet<>();
        platformList.add(platform);
        return getUserProducts(userId, platformList);
    }

    /**
     * No role filter: the three-argument form receives null roles.
     */
    @Override
    public List<UserRole> getUserRoles(Set<String> users, Set<String> envs)
            throws MatrixException, MQLException {
    	return getUserRoles(users, envs, null);
    }
    
    /**
     * Returns the raw role objects of users on environments, optionally limited to roles. A single
     * user or environment goes into the name pattern. Several of either become matchlist clauses.
     * Unlike the Assignation methods, the result is a List, so every parsed row is kept.
     */
    @Override
    public List<UserRole> getUserRoles(Set<String> users, Set<String> envs, Set<String> roles)
            throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getUserRoles");
        logger.trace("userRole-getUserRoles with users {} and environments {}", Util.dump(users), Util.dump(envs));
        MQLFactory notionFactory = new MQLFactory();

        boolean noSelection = true; // no where criteria yet
        String materializedSelection = "*"; // resulting notion selection of everything

        // initialize the MQLWhere statement
        MQLWhere attrWhere = notionFactory.where();

        // Null and empty user sets add no user filter.
        if ((users != null) && (!users.isEmpty())) {
            // One user "u1" turns the pattern into "*-u1". The leading "*" stands for the role
            // part.
            if (users.size() == 1) {
                // we have only one user, it's as if we have selected only this user
                materializedSelection = materializedSelection.concat("-" + users.iterator().next());
            } else {
                // we have several users, filter on the user attribute (single quotes escaped)
                attrWhere.where(MatrixUtil.attribute("User ID"), "matchlist", Util.dump(users).replaceAll("'", "\\\\'"));
                		noSelection = false;
            }
        }

        // Null and empty environment sets add no environment filter.
        if ((envs != null) && (!envs.isEmpty())) {
            // One environment "T1" is appended. With one user the pattern is "*-u1-T1". With
            // several or no users it is "*-T1".
            if (envs.size() == 1) {
                // we have only one platform, it's as if we have selected only this platform
                materializedSelection = materializedSelection.concat("-" + envs.iterator().next());
            } else {
                // we have several platforms, filter on the environment attribute
                if (noSelection) {
                    attrWhere.where(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envs));
                    noSelection = false;
                } else {
                    attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envs));
                }
            }
        }
        
        // The role filter never goes into the name. It is always a matchlist clause, added as the
        // first clause or with andWhere.
        if ((roles != null) && (!roles.isEmpty())) {
        	if (noSelection) {
        		attrWhere.where(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(roles));
            } else {
                attrWhere.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(roles));
            }
        }
        // Closes the pattern for one user when the environment was not put into it. Null, empty or
        // several environments turn "*-u1" into "*-u1-*".
        if (users != null && users.size() == 1 && ((envs != null && envs.size() != 1) || envs == null)) {
        	materializedSelection = materializedSelection.concat("-*");
        }

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Role CEnv")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Casualhour")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted")
                .addAttribute("Role Groups")
                .addAttribute("Role Granted")
                .addAttribute("Role Connected");

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", materializedSelection)).where(attrWhere).select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");

        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);

        p.lap("parse");
        List<UserRole> userroles = new ArrayList<>();
        // Every parsed row is converted through the repository and appended in parse order.
        for (IBusinessObject u : parser.getResult()) {
            userroles.add(FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u));
        }

        return userroles;
    }

    /**
     * Reads the single object named trigram-userId-platform with id plus the attributes the caller
     * names. A null attributesList selects only id.
     */
    @Override public Set<UserRole> getUserRolePCS(String trigram, String userId, String platform,
                                                  List<String> attributesList) throws MatrixException, MQLException {
        String fullname = trigram + "-" + userId + "-" + platform;
        PCS p = new PCS("userRole-getUserRolesPCS");
        MQLFactory notionFactory = new MQLFactory();
        MQLSelect attrSelect = notionFactory.select().add("id");
        if (attributesList != null) {
            attrSelect.addAllAttributes(attributesList);
        }
        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", fullname)).select(attrSelect);
        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");
        Set<UserRole> roles = extractUserRolesFromReader(result);
        p.lap("parse").log();
        return roles;
    }

    /**
     * Returns the ids of users whose role objects list groupName among their groups, optionally
     * limited to environments. A null or empty groupName throws MQLException before any query
     * runs.
     */
    @Override public Set<String> getUsersGroupMembers(String groupName, Set<String> envs) throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getUsersGroupMembers");
        logger.trace("userRole-getUsersGroupMembers with environments {}", Util.dump(envs));
        if (groupName == null || groupName.isEmpty())
            throw new MQLException();
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere attrWhere = notionFactory.where();
        String materializedSelection = "*";
        // The pattern match "*group*" can also hit groups that only contain the name as a
        // substring. The loop below keeps only exact members.
        attrWhere.where(MatrixUtil.attribute("Role Groups"), "~=", "*" + groupName + "*");
        if ((envs != null) && (!envs.isEmpty())) {
            // One environment gives the pattern "*-T1". Several environments become a Role CEnv
            // matchlist.
            if (envs.size() == 1) {
                // we have only one platform, it's as if we have selected only this platform
                materializedSelection = materializedSelection.concat("-" + envs.iterator().next());
            } else {
                attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envs));

            }
        }
        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Role Groups");

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", materializedSelection)).where(attrWhere).select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");
        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        p.lap("parse");
        Set<String> userIDS = new HashSet<>();
        for (IBusinessObject u : parser.getResult()) {
            UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u);
            // Role Groups is split as CSV, and the name must equal one element. "Dev" is therefore
            // not taken as a member of "DevOps".
            if (Util.csvToSet(userRole.getGroups()).contains(groupName)) {
                // A set is returned, so a user with several matching roles appears once.
                userIDS.add(userRole.getUserID());
            }
        }
        return userIDS;

    }

    /**
     * Counts role objects of one trigram whose Role Groups attribute matches "*groupName*",
     * optionally limited to environments. A null or empty groupName or trigram throws
     * MQLException.
     */
    @Override public int getGrantedGroupMembersCount(String groupName, String trigram,
                                                     Set<String> envs) throws MatrixException, MQLException {
        PCS p = new PCS("count-granted-members");
        if (groupName == null || groupName.isEmpty() || trigram == null || trigram.isEmpty())
            throw new MQLException();
        MQLFactory notionFactory = new MQLFactory();
        MQLWhere attrWhere = notionFactory.where();
        // For trigram "ABC" the pattern starts as "ABC-*". One environment "T1" makes it
        // "ABC-*-T1".
        String materializedSelection = trigram + "-*";
        // restrict to roles whose groups contain the group name
        attrWhere.where(MatrixUtil.attribute("Role Groups"), "~=", "*" + groupName + "*");
        if ((envs != null) && (!envs.isEmpty())) {
            if (envs.size() == 1) {
                // we have only one platform, it's as if we have selected only this platform
                materializedSelection = materializedSelection.concat("-" + envs.iterator().next());
            } else {
                attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(envs));

            }
        }
        // The count is evaluated on the server with "count TRUE" over the temp query. The rows are
        // neither streamed nor checked in Java, so the group condition is only the pattern match.
        MQLStatement statement = notionFactory
                .evaluate()
                .expression("count TRUE")
                .on()
                .criteria()
                .tempquerybus(notionFactory.tempQuery(notionFactory.businessobject("User Role", materializedSelection)).where(attrWhere))
                .build();

        p.lap("ready");
        p.lap("count-granted-members-statement");
        // Any output that is not numeric throws NumberFormatException.
        int count = Integer.parseInt(MQLCommand.execute(matrix.getContext(), statement));
        p.lap("count-granted-members-execute").log();
        return count;

    }

    /**
     * Default form: builds plain License entries, not LicenseStartup.
     */
    public Assignation getUserProducts(Set<String> userId, Set<String> platform)
            throws MatrixException, MQLException {
    	return getUserProducts(userId, platform, false);
    }
    
    /**
     * Builds an Assignation from getUserRoles, keyed by user and environment. The startup flag
     * chooses between LicenseStartup and License. Both carry the role's groups, unlike the License
     * objects built in getProducts.
     */
    @Override
    public Assignation getUserProducts(Set<String> userId, Set<String> platform, boolean startup)
            throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getUserProducts");
        logger.trace("userRole-getUserProducts with users {} and environments {}", Util.dump(userId), Util.dump(platform));

        Assignation assignation = new Assignation();

        for (UserRole userRole : getUserRoles(userId, platform)) {
            int casual = 0;
            // An empty Casualhour means 0. A value that is not numeric throws
            // NumberFormatException.
            if (!userRole.getCasualhour().isEmpty()) {
                casual = Integer.parseInt(userRole.getCasualhour());
            }
            License l;
            if (startup) {
            	l = new LicenseStartup(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted(), userRole.getGroups());
            } else {
            	l = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted(), userRole.getGroups());
            }
            assignation.add(userRole.getUserID(), userRole.getComputingEnvironment(), l);
        }

        p.lap("done").log();
        logger.trace("done getProducts()");
        return assignation;
    }

    /**
     * Reads every role object of one user on one platform with the pattern "*-userId-platform". No
     * where clause is used, and each row becomes a License in the returned Assignation.
     */
    @Override
    public Assignation getSingleUserProducts(String userId, String platform) throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getSingleUserProducts");
        logger.trace("userRole-getSingleUserProducts with users {} and environments {}", userId, platform);

        MQLFactory notionFactory = new MQLFactory();

        String materializedSelection = "*";

        // For user "u1" and platform "T1" the pattern becomes "*-u1-T1".
        materializedSelection = materializedSelection.concat("-" + userId);
        materializedSelection = materializedSelection.concat("-" + platform);

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Onlineinstance")
                .addAttribute("Role CEnv")
                .addAttribute("Role ID")
                .addAttribute("Casualhour")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted");
        // Create temporary query
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject("User Role", materializedSelection))
                .select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");

        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        p.lap("parse");

        Assignation assignation = new Assignation();
        for (IBusinessObject u : parser.getResult()) {
            UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u);
            int casual = 0;
            // An empty Casualhour means 0. A value that is not numeric throws
            // NumberFormatException.
            if (!userRole.getCasualhour().isEmpty()) {
                casual = Integer.parseInt(userRole.getCasualhour());
            }
            License l = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted());
            assignation.add(userRole.getUserID(), userRole.getComputingEnvironment(), l);
        }

        p.lap("done").log();
        logger.trace("done getProducts()");
        return assignation;
    }

    /**
     * Same selection as getSingleUserProducts, returned as a set of UserRole and with the
     * connected flag selected as well.
     */
    @Override
    public Set<UserRole> getSingleUserRolesSet(String userId, String platform) throws MatrixException, MQLException {
        PCS p = new PCS("userRole-getSingleUserRolesSet");
        logger.trace("userRole-getSingleUserRolesSet with users {} and environments {}", userId, platform);

        MQLFactory notionFactory = new MQLFactory();

        String materializedSelection = "*-" + userId + "-" + platform;

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("Onlineinstance")
                .addAttribute("Role ID")
                .addAttribute("Casualhour")
                .addAttribute("Role Licensed")
                .addAttribute("Role Restricted")
                .addAttribute("Role Connected");
        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", materializedSelection)).select(attrSelect);
        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");
        Set<UserRole> uRoles = extractUserRolesFromReader(result);
        p.lap("done").log();
        return uRoles;
    }

    /**
     * Single-platform form. It returns the name-to-Person map for that platform, or a new empty
     * map when no row matched there.
     */
    @Override public Map<String, Person> getPersonsThatOwn(License license,
                                                           String platform) throws MatrixException, MQLException {
        Set<String> list = new HashSet<>();
        list.add(platform);
        Map<String, Map<String, Person>> assignation = getPersonsThatOwn(license, list);
        return assignation.get(platform) != null ? assignation.get(platform) : new HashMap<String, Person>();
    }

    /**
     * Collects the persons who hold a role object for the license's trigram and casual hour,
     * grouped by environment and keyed by person name. A null license returns an empty map without
     * a query.
     */
    private Map<String, Map<String, Person>> getPersonsThatOwn(License license, Set<String> platforms)
            throws MatrixException, MQLException {
        if (license == null)
            return new HashMap<>();
        MQLFactory notionFactory = new MQLFactory();

        MQLWhere attrWhere = notionFactory.where();
        attrWhere.where(MatrixUtil.attribute("Casualhour"), "==", Integer.toString(license.getCasual()));

        // With no platform filter the pattern "ABC-*-*" covers every user on every environment.
        String materializedSelection = license.getTrigram() + "-*-*";
        if ((platforms != null) && (platforms.isEmpty() == false)) {
            // Several platforms use a Role CEnv matchlist. One platform "T1" goes into the pattern
            // as "ABC-*-T1".
            if (platforms.size() > 1) {
                attrWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(platforms));
            } else {
                materializedSelection = license.getTrigram() + "-*-" + platforms.iterator().next();
            }
        }
        logger.trace("getPersonsThatOwn -> urName = {}", materializedSelection);

        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute("User ID")
                .addAttribute("Role CEnv")
        		.addAttribute("Onlineinstance");

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", materializedSelection)).where(attrWhere).select(attrSelect);
        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);

        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);

        Map<String, Map<String, Person>> personsByPlatform = new HashMap<>();
        Map<String, Person> map = new HashMap<>();

        for (IBusinessObject u : parser.getResult()) {
        	UserRole usr = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u);
            // A Person is created from the role's User ID. Keying by name means a person with
            // several matching rows appears once.
            Person p = BusinessObjectFactory.getInstance().getPerson(usr.getUserID());
            map.put(p.getName(), p);
            personsByPlatform.put(usr.getComputingEnvironment(), map);
        }
        return personsByPlatform;
    }

    /**
     * Returns the constant names of the CrossCompanyRoles enum.
     */
    @Override public Set<String> getCrossCompanyRoles() {
        Set<String> crossCompanyRoles = new HashSet<>();
        UserRoleRepository.CrossCompanyRoles[] roles = UserRoleRepository.CrossCompanyRoles.values();
        for (UserRoleRepository.CrossCompanyRoles role : roles)
            crossCompanyRoles.add(role.name());
        return crossCompanyRoles;
    }

    /**
     * Maps each environment to the roles the user holds there. Only roles in the configured PMP
     * role list count.
     */
    @Override public Map<String, Set<String>> getUserPMPRole(final String userId)
            throws MatrixException, IOException {
        Map<String, Set<String>> rolesByEnv = new HashMap<>();

        // The role must be in the configured PMP role list and the User ID must equal userId. The
        // name pattern "*-userId-*" narrows the search first.
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere where = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere()
                .matchlist("attribute[Role ID]", MarketPlaceServiceConfig.getPMPRoles())
                .and(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(MQLToken.keyword.attribute, "User ID").eq(userId));
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stm = new BOStatement(
                com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query, "User Role",
                "*-" + userId + "-*", "-", where)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "Role ID"), "Role ID",
                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string).addColumn(
                        new MQLAttribute(MQLToken.keyword.attribute, "Role CEnv"), "Role CEnv",
                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string);
        List<MQLObject> listUserRole = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), stm);
        for (MQLObject userRole : listUserRole) {
            String env = Util.nvl((String) userRole.getAttribute("Role CEnv"), "");
            String role = Util.nvl((String) userRole.getAttribute("Role ID"), "");
            // Rows with an empty environment or role, including null attributes turned into "" by
            // Util.nvl, are skipped.
            if (!(env.isEmpty() || role.isEmpty())) {
                // Creates the environment's set on first use, so each environment key holds every
                // role found for it.
                if (!rolesByEnv.containsKey(env))
                    rolesByEnv.put(env, new HashSet<String>());
                rolesByEnv.get(env).add(role);
            }
        }
        return rolesByEnv;
    }

	/**
	 * Counts role objects whose name matches "*" followed by the string form of environment.
	 */
	@Override
	public Integer countByPlatform(ComputingEnvironment environment)
			throws MatrixException {
		MQLFactory notionFactory = new MQLFactory();
		MQLTempQuery query = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*" + environment));
	    MQLStatement statement = new MQLFactory().evaluate().count().on().criteria().tempquerybus(query).build();
	
	    // The text output is parsed as a decimal integer.
	    return new Integer(MQLCommand.execute(matrix.getContext(), statement));
	}

	/**
	 * True when at least one role object on the platform has a Role ID in rolesIds and is not
	 * licensed or not restricted.
	 */
	@Override
	public boolean existsByRolesIdsAndIsLicensedFalseOrIsRestrictedFalse(String requestedPlatform, Set<String> rolesIds) throws MQLException, MatrixException {
        MQLFactory mqlFactory = new MQLFactory();
        // Builds the inner disjunction: Role Licensed == FALSE or Role Restricted == FALSE.
        MQLWhere licensedAndRestrictedFalse = mqlFactory.where();
        licensedAndRestrictedFalse.where(MatrixUtil.attribute("Role Licensed"), "==",
                "FALSE");
        licensedAndRestrictedFalse.orWhere(MatrixUtil.attribute("Role Restricted"), "==",
                "FALSE");

        MQLWhere parameterWhere = mqlFactory.where();

        parameterWhere.where(MatrixUtil.attribute("Role ID"), "matchlist",Util.dump(rolesIds));
        parameterWhere.andWhere(MatrixUtil.attribute("Role CEnv"), "==",
                requestedPlatform);
        // The disjunction is added as one clause through clause(), so it is combined with andWhere
        // as a single unit.
        parameterWhere.andWhere(licensedAndRestrictedFalse.clause());

        // No select is given. The query is only used to see whether it prints anything.
        MQLStatement statement = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*")).where(parameterWhere).build();
        String result = MQLCommand.execute(matrix.getContext(), statement);
        // Any output that is not empty counts as a match.
        return !result.isEmpty();
	}
    
    /**
     * Wraps a parsed business object as a UserRoleImpl. Every parse loop in this class depends on
     * it.
     */
    @Override
    public UserRole getUserRole(IBusinessObject o) {
        return new UserRoleImpl(o);
    }

    /**
     * An empty UserRoleImpl. Some methods create one only to read attribute and type names through
     * its getters.
     */
    @Override
	public UserRole getUserRole() {
        return new UserRoleImpl();
    }
    
    /**
     * Builds a UserRoleImpl from its three name parts without touching the database.
     */
    @Override
    public UserRole getUserRole(String trigram, String userId, String environmentId) {
        return new UserRoleImpl(trigram, userId, environmentId);
    }

	/**
	 * Reads the role objects of many users for one role and environment in a single query. The
	 * names are joined by commas, for example "ABC-u1-T1,ABC-u2-T1".
	 */
	@Override public Map<String, UserRole> getListUsersRoles(List<String> listUser, List<String> attributesList,
                                                             String role, String cenv) throws MatrixException, MQLException {
        String allUserRole = listUser.stream().map(x -> role + "-" + x + "-" + cenv).collect(Collectors.joining(","));
        MQLFactory notionFactory = new MQLFactory();
        Map<String, UserRole> mapUserRole=new HashMap<>();
        MQLSelect attrSelect = notionFactory.select().add("id");
        // A null attributesList selects only id.
        if(attributesList != null) {
            attrSelect.addAllAttributes(attributesList);
        }
        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role",allUserRole)).select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);

        for(IBusinessObject u:parser.getResult()){
            // Keys come from the User ID attribute, which is selected only when attributesList
            // includes it.
            mapUserRole.put(u.getAttribute("User ID"),new UserRoleImpl(u));
        }
        return mapUserRole;
    }

    /**
     * Same as getListUsersRoles with the role taken from the license trigram.
     */
    @Override public Map<String, UserRole> getListUsersRolesWithLicenses(List<String> listUser,
                                                                         List<String> attributesList, License lic, String envId) throws MatrixException, MQLException {
        String allUserRole = listUser.stream().map(x -> lic.getTrigram() + "-" + x + "-" + envId)
                .collect(Collectors.joining(","));
        MQLFactory notionFactory = new MQLFactory();
        Map<String, UserRole> mapUserRole = new HashMap<>();
        MQLSelect attrSelect = notionFactory.select().add("id");
        if (attributesList != null) {
            attrSelect.addAllAttributes(attributesList);
        }

        // Create temporary query
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", allUserRole)).select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);

        for (IBusinessObject u : parser.getResult()) {
            // Keys come from the User ID attribute, selected only when attributesList includes it.
            // Rows with the same User ID replace each other.
            mapUserRole.put(u.getAttribute("User ID"), new UserRoleImpl(u));
        }

        return mapUserRole;
    }
    
    /**
     * Reads one user's object for one trigram on each platform. The names are comma-joined, for
     * example "ABC-u1-T1,ABC-u1-T2".
     */
    @Override
	public List<UserRole> getUserRolesPCS(String trigram, String userId, Set<String> platform,
	                                      List<String> attributesList) throws MatrixException, MQLException {

	    String listPlatform = platform.stream().map(x -> trigram + "-" + userId + "-" + x)
	            .collect(Collectors.joining(","));
	    
	    PCS p = new PCS("userRole-getUserRolesPCS");

	    MQLFactory notionFactory = new MQLFactory();
	    MQLSelect attrSelect = notionFactory.select().add("id");
	    if(attributesList != null) {
	        attrSelect.addAllAttributes(attributesList);
	    }

	    // Create temporary query
	    MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", listPlatform)).select(attrSelect);

	    // "Build" it as a MQLStatement
	    MQLStatement statement = notionQuery.build();

	    p.lap("ready");
	    Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
	    p.lap("execute");
	    // Let the UserRole parser do its job
	    MQLParserBus parser = new MQLParserBus();
	    parser.parse(result);
	    p.lap("parse");
	    List<UserRole> userRoles = new ArrayList<>();
	    // Every parsed row is converted and kept in parse order.
	    for (IBusinessObject u : parser.getResult()) {
	    	UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(u);
	    	userRoles.add(userRole);
	    }
	    return userRoles;

	}

    /**
     * Runs a driver-level query over the user's role objects ("*-userId-*"). It returns the role,
     * an "isLicensed" column and, under "licensedPlatform", the list of Computing Environments of
     * type Platform reached over ApplicableRoleOn.
     */
    @Override public List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> getLicensedPlatform(String userId) 
    {
        UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(); 
        // The clause chain mixes and and or. How the terms group is decided by the driver's
        // MQLWhere, not here.
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere where = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRoleType()).eq(UserRole.Type.ROLE_WA.toString())
                .and(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrLicensed()))
        .and(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrUser()).eq(userId))
        .or(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRoleType()).eq(UserRole.Type.ROLE_WU.toString()))
        .or(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRoleType()).eq(UserRole.Type.CUSTOMROLE.toString()))
        .or(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRoleType()).eq(UserRole.Type.CUSTOMAPP.toString()));
        
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stm = new com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement(
                            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query, userRole.getBoType(),
                            "*-" + userId + "-*", "-", where)
                            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRole()), userRole.getAttrRole(),
                                            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                            
                            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrLicensed()),
                                        "isLicensed",
                                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                            .addColumn(
                                        new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.relationship, "ApplicableRoleOn")
                            .addToken(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.to, "Computing Environment",
                                    new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, "Environment Type").eq("Platform")),
                                    "licensedPlatform",
                                    com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.list);
            // Returns whatever executeStm returns, including null.
            return executeStm(stm);
    }
    
    /**
     * Runs one driver-level statement on the Matrix context. On MatrixException or IOException it
     * prints the stack trace and returns null instead of throwing.
     */
    public List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> executeStm(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stm) 
    {   List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> listObject = null;
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver mql = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver(matrix.getContext());
        mql.addStatement(stm);
        try {
            // The driver's result list is viewed as MQLObject rows through an unchecked double
            // cast.
            listObject = (List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject>) (List) mql.execute(stm);
        } catch (MatrixException | IOException e) {
            e.printStackTrace();
        }
        return listObject;
    }

	/**
	 * Groups the "IFW-*" role objects by tenant. A role is kept only when its user is listed as a
	 * member of that tenant by ProbeUtil.
	 */
	@Override
	public Map<String, Set<UserRole>> getUsersIFWPerTenant() throws MatrixException, MQLException {
		UserRoleRepository repo =  FactoryRepository.getInstance().getUserRoleRepository(matrix);
		UserRole userRole = repo.getUserRole();
		MQLFactory mqlFact = new MQLFactory();
		// Selects the tenant and user attributes, whose names come from a blank UserRole.
		MQLTempQuery query = mqlFact.tempQuery(mqlFact.businessobject(userRole.getBoType(), "IFW-*"))
				.select(mqlFact.select().add("id").addAttribute(userRole.getAttrTenant()).addAttribute(userRole.getAttrUser()));
		Reader result = MQLCommand.executeStreamed(matrix.getContext(), query.build());
		MQLParserBus parser = new MQLParserBus();
    	parser.parse(result);
    	Map<String, Set<UserRole>> listUserRolePerTenant = new HashMap<>();
    	// Tenant membership is read once here, then checked for every role object in the loop.
    	Map<String, Set<String>> usersPerTenant = ProbeUtil.getMembersPerTenant(matrix);
    	for(IBusinessObject roleBO : parser.getResult()) {
    		UserRole ifwRole = repo.getUserRole(roleBO);
    		// A tenant with no membership entry is logged as a warning and its roles are skipped.
    		if(usersPerTenant.get(ifwRole.getComputingEnvironment()) == null) {
    			logger.warn("User Role {} exists -> All users on tenant {} are denied or there is no user on this tenant",ifwRole.getName(), ifwRole.getComputingEnvironment());
    			continue;
    		}
    		Set<String> usersOnTenant = usersPerTenant.get(ifwRole.getComputingEnvironment());
    		if(usersOnTenant.contains(ifwRole.getUserID())) {
    			Set<UserRole> listUsers;
    			// Creates the tenant's set on first use.
    			if(!listUserRolePerTenant.containsKey(ifwRole.getComputingEnvironment())) {
    				listUsers = new HashSet<>();
    				listUserRolePerTenant.put(ifwRole.getComputingEnvironment(),listUsers);
    			}
    			else {
    				listUsers = listUserRolePerTenant.get(ifwRole.getComputingEnvironment());
    			}
    			listUsers.add(ifwRole);
    		}
    	}
		return listUserRolePerTenant;
	}
    /**
     * Driver-level query for the user's ROLE_WU role objects. The "WU" column lists the Computing
     * Environments of type WU reached over ApplicableRoleOn.
     */
    @Override
	public List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> getWU(String userId) {
        UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(); 
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere where = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRoleType()).eq(UserRole.Type.ROLE_WU.toString())
        .and(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrUser()).eq(userId));
        
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stm = new com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement(
                            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query, userRole.getBoType(),
                            "*-" + userId + "-*", "-", where)
                            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrRole()), userRole.getAttrRole(),
                                            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                            
                            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, userRole.getAttrLicensed()),
                                        "isLicensed",
                                        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                            .addColumn(
                                        new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.relationship, "ApplicableRoleOn")
                            .addToken(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.to, "Computing Environment",
                                    new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute, "Environment Type").eq("WU")),
                                    "WU",
                                    com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.list);
            // Returns whatever executeStm returns, including null.
            return executeStm(stm);
    }

    /**
     * Reads one user's role objects on one platform and keys them by object name. Attribute and
     * type names come from the getters of a blank UserRole rather than literals.
     */
    @Override
    public Map<String, UserRole> getSingleUserRoles(String userId, String platform) throws MatrixException, MQLException {
        Map<String, UserRole> userRoles = new HashMap<>();
        PCS p = new PCS("userRole-getSingleUserProducts");
        logger.trace("userRole-getSingleUserProducts with users {} and environments {}", userId, platform);

        MQLFactory notionFactory = new MQLFactory();
        UserRoleRepository userRoleRepo = FactoryRepository.getInstance().getUserRoleRepository(matrix);
        UserRole userRole = userRoleRepo.getUserRole();
        // For user "u1" and platform "T1" the pattern is "*-u1-T1".
        String materializedSelection = "*-" + userId + "-" + platform;

        // Filter Notion with a SELECT
        MQLSelect attrSelect = notionFactory.select()
                .add("id")
                .addAttribute(userRole.getAttrUser())
                .addAttribute(userRole.getAttrOnlineinstance())
                .addAttribute(userRole.getAttrTenant())
                .addAttribute(userRole.getAttrRole())
                .addAttribute(userRole.getAttrCasual())
                .addAttribute(userRole.getAttrLicensed())
                .addAttribute(userRole.getAttrRestricted());
        // Create temporary query
        MQLTempQuery notionQuery = notionFactory
                .tempQuery(notionFactory.businessobject(userRole.getBoType(), materializedSelection, "-"))
                .select(attrSelect);

        // "Build" it as a MQLStatement
        MQLStatement statement = notionQuery.build();

        // setup result stream
        p.lap("ready");
        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        p.lap("execute");

        // Let the UserRole parser do its job
        MQLParserBus parser = new MQLParserBus();
        parser.parse(result);
        p.lap("parse");

        for (IBusinessObject u : parser.getResult()) {
            UserRole roleUser = userRoleRepo.getUserRole(u);
            // Keying by name keeps each distinct object once.
            userRoles.put(roleUser.getName(), roleUser);
        }

        p.lap("done").log();
        logger.trace("done UserRoles()");
        return userRoles;
    }

	/**
	 * Counts the licenses held on the given platforms, which are taken from the map's keys. Every
	 * role object on those environments is read. Role IDs starting with "MAP", in any letter case,
	 * are skipped. The others are added to an Assignation, and the result is the size of
	 * assignation.getLicenses(), so it follows Assignation's grouping rather than the raw row
	 * count.
	 */
	@Override
	public Integer countOfRoleByPlatform(Map<String, ComputingEnvironment> platforms)
			throws MatrixException, MQLException {
		MQLFactory notionFactory = new MQLFactory();
        MQLWhere notionWhere = notionFactory.where();
        notionWhere.where(MatrixUtil.attribute("Role CEnv"), "matchlist", Util.dump(platforms.keySet()));
        MQLSelect attrSelect = notionFactory.select().add("id").addAttribute("Role ID")
                .addAttribute("Casualhour").addAttribute("Onlineinstance")
                .addAttribute("Role Licensed").addAttribute("Role Restricted")
                .addAttribute("Role Granted").addAttribute("User ID")
                .addAttribute("Role CEnv");
        MQLTempQuery notionQuery = notionFactory.tempQuery(notionFactory.businessobject("User Role", "*")).where(notionWhere).select(attrSelect);
        MQLStatement statement = notionQuery.build();

        Reader result = MQLCommand.executeStreamed(matrix.getContext(), statement);
        Set<UserRole> userRoles = extractUserRolesFromReader(result);
        Assignation assignation = new Assignation();
        userRoles.forEach(userRole -> {
        	// The prefix test runs on the upper-cased Role ID, so "map…" and "Map…" are excluded
        	// too.
        	if (!userRole.getRoleID().toUpperCase().startsWith("MAP")) {
        		int casual = 0;
        		// An empty Casualhour means 0. A value that is not numeric throws
        		// NumberFormatException.
        		if (!userRole.getCasualhour().isEmpty()) {
        			casual = Integer.parseInt(userRole.getCasualhour());
        		}
        		License customLicense = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted());
        		// The granted flag is copied here; the License constructor does not take it.
        		customLicense.setGranted(userRole.isGranted());
        		assignation.add(userRole.getUserID(), userRole.getComputingEnvironment(), customLicense);
        	}
        });
        // The string set for the debug message is only built when debug logging is enabled.
        if (logger.isDebugEnabled()) {
        	Set<String> licenses = new HashSet<>();
        	assignation.getLicenses().forEach(l -> licenses.add(l.toString()));
        	logger.debug("For the platforms {}, Count with license and assignation method is (excluding custom app) : {} and the licenses granted are  : {}", platforms.keySet().toString(), assignation.getLicenses().size(), Util.dump(licenses));
        }

        return assignation.getLicenses().size();
    }
	
	/**
	 * Delegates unchanged to countOfRoleByPlatform.
	 */
	@Override
	public Integer countOfRoleByPlatformPCS(Map<String, ComputingEnvironment> platforms)
			throws MatrixException, MQLException {
		return countOfRoleByPlatform(platforms);
	}

	/**
	 * Returns false for any environment and organization set, without a query.
	 */
	@Override
	public boolean isCrossCompanyDisabled(ComputingEnvironment environment, Set<String> oldOrganizations)
			throws IOException, MatrixException {
		return false;
	}

 }
