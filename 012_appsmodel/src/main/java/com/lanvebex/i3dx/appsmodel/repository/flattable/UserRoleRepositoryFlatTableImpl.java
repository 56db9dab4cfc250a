/*
 * Reads and writes user-role rows in a flat table, where each row links a user (UserID) to a role
 * (RoleID) in a computing environment (RoleCEnv) and carries flags such as licensed, restricted,
 * connected, A2X and a casual hour. Most queries follow one path: an MQLWhere is built through
 * MQLFactory, a flattable query runs against the master table or the view that joins rows to
 * environments, and the streamed output is parsed by MQLParserBus or MQLParserRelationshipFromTo.
 * Each parsed row is then wrapped in UserRoleImpl, and many methods fold those into an Assignation
 * of licenses per user and environment. fetch, exists, update and delete locate a row by the
 * UserID, RoleID and RoleCEnv triple unless a row id is already set, and treat several matches as
 * an error. The only shared state is the matrix connection from the superclass; factories and
 * parsers are created per call.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseStartup;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationshipFromTo;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProbeUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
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
 * Repository over the UserRole flat table. Row-level create, fetch, update and delete live here
 * together with the many query helpers, and relation cleanup is delegated to
 * RelationshipRepositoryFlatTableImpl.
 */
public class UserRoleRepositoryFlatTableImpl
    extends CrudRepositoryImpl
    implements UserRoleRepository {

  private static final Logger logger = LoggerFactory.getLogger(UserRoleRepositoryFlatTableImpl.class);

  /**
   * Each query below runs through matrix.getContext(), so the connection passed here is the one
   * every call uses.
   */
  public UserRoleRepositoryFlatTableImpl(Matrix matrix) {
    super(matrix);
  }

  /**
   * Renames a user across all of that user's rows. Each matching row is re-read by its rowuuid and
   * only its UserID column is rewritten.
   */
  @Override
  public void updateAllUserRole(String origUserID, String newUserID)
      throws MatrixException, MQLException, IOException {

    // This lookup selects only rowuuid and the identity triple, which is enough to locate each row
    // again by id.
    List<UserRole> allUserRoles = fetchWithWhereClauseUserID(origUserID);

    for (UserRole userRole : allUserRoles) {

      String rowId = userRole.getId();
      // nvl maps missing columns to an empty string so the comparison and the constructor below
      // never receive null.
      String rowOrigUserID = Util.nvl(userRole.getAttribute("UserID"), "");
      String rowRoleID = Util.nvl(userRole.getAttribute("RoleID"), "");
      String rowComputingEnv = Util.nvl(userRole.getAttribute("RoleCEnv"), "");

      // The comparison ignores case. If newUserID is "ABC" and a row already holds "abc", that row
      // is left untouched.
      if (!rowOrigUserID.equalsIgnoreCase(newUserID)) {
        // The fresh object carries only the triple, so fetchWithWhereClauseId selects exactly
        // those columns (plus rowuuid and dates) for this row.
        UserRole roleToUpdate = new UserRoleImpl(rowRoleID, rowOrigUserID, rowComputingEnv);

        // FETCH FLATTABLE
        this.fetchWithWhereClauseId(rowId, roleToUpdate);

        roleToUpdate.setUserID(newUserID);

        // Writes only UserID. If the object still has no id at this point, updateSpecificAttribute
        // looks the row up by its triple first.
        updateSpecificAttribute(roleToUpdate);

      }

    }

  }

  /**
   * Renames userId to replaceUserId, first on the rows for the given tenant and each license, then
   * on all of the user's rows in other tenants. A missing row for any license throws immediately,
   * so renames already done for earlier licenses in the loop stay applied.
   */
  @Override
  public void updateUserRole(String userId, String replaceUserId, String tenant, Set<License> listLicense)
      throws MatrixException, MQLException {
    // update current user roles

    UserRole expectedRole;

    for (License license : listLicense) {
      logger.trace("updateUserRole for license: {}", license.getTrigram());
      // The row is identified by the license trigram as RoleID, userId as UserID and tenant as
      // RoleCEnv.
      expectedRole = new UserRoleImpl(license.getTrigram(), userId, tenant);

      expectedRole.setUserID(userId);
      expectedRole.setRoleID(license.getTrigram());
      expectedRole.setComputingEnvironment(tenant);

      // exists returns false for zero matches and throws for more than one, so only a single
      // unique row proceeds.
      if (!exists(expectedRole)) {
        throw new MQLException("userRole " + expectedRole + " can not be null");
      } else {
        // fetch hydrates the row, including its id, so the rename can target it directly.
        fetch(expectedRole);
        expectedRole.setUserID(replaceUserId);
        updateSpecificAttribute(expectedRole);
      }
    }
    // update other tenants (if needed)

    Set<UserRole> allUserRoles = getUserUserRolesOnOtherTenants(userId, tenant, null);
    logger.trace("value of allUserRoles : {}", allUserRoles);
    // A null role set means no RoleID filter, so every role the user holds outside this tenant is
    // renamed.
    for (UserRole userRole : allUserRoles) {
      userRole.setUserID(replaceUserId);
      updateSpecificAttribute(userRole);

    }

  }

  /**
   * Same as the second half of updateUserRole: only rows on tenants other than the given one are
   * renamed, and the given tenant is not touched.
   */
  @Override
  public void updateUserRoleOnOtherTenants(String userId, String replaceUserId, String tenant)
      throws MatrixException, MQLException {

    Set<UserRole> allUserRoles = getUserUserRolesOnOtherTenants(userId, tenant, null);
    logger.trace("value of allUserRoles : {}", allUserRoles);

    for (UserRole userRole : allUserRoles) {
      userRole.setUserID(replaceUserId);
      updateSpecificAttribute(userRole);

    }

  }

  /**
   * Removes one license from a user in a tenant. It disconnects the row's relations, deletes the
   * row, and then, for non-WU environments, tidies related state. What it tidies depends on
   * whether the removed row was an unlicensed connected role or the license is licensed and
   * unrestricted.
   */
  @Override
  public void removeProduct(String userId, String tenantId, License license)
      throws MatrixException, MQLException {

    // The PCS instance records named timing laps, which pcs.log() writes out at the end.
    PCS pcs = new PCS("userRoleMasterUtil-removeProduct");
    UserRole expectedUserRole = new UserRoleImpl(license.getTrigram(), userId, tenantId);

    expectedUserRole.setUserID(userId);
    expectedUserRole.setRoleID(license.getTrigram());
    expectedUserRole.setComputingEnvironment(tenantId);

    // A missing row fails before anything is changed.
    if (!exists(expectedUserRole)) {
      throw new MQLException("No userRole to remove found");
    } else {
      // Fetching loads the row's flags; isLicensed and isConnected are read further down.
      fetch(expectedUserRole);

      // Disconnect relation from UserRole
      for (ApplicableRoleOn ap : getApplicableRoleOnRelations(expectedUserRole)) {

        // Each relation of the row found through the view query is disconnected before the row
        // itself is deleted.
        new RelationshipRepositoryFlatTableImpl(matrix).disconnect(ap);

        logger.trace("Disconnect relation isOwned true or false from UserRole:\n{}", ap.dump());
      }

      // delete the role for the user in tenant
      delete(expectedUserRole);
      pcs.lap("delete userRoleMaster");

      // fetch the computingEnvironment
      ComputingEnvironment expectedEnv = new ComputingEnvironment(tenantId);
      // The environment must be fetched so that isWU, getOnlineInstance and its physical id are
      // available below.
      matrix.fetch(expectedEnv);
      pcs.lap("fetch");

      // if it's not a WU environment
      if (!expectedEnv.isWU()) {

        // The person's affinity values are read in the licensed branch, using keys built from
        // "onlineinstance_" and a tenant name.
        Person person = BusinessObjectFactory.getInstance().getPerson(userId);
        Affinity affinity = AffinityUtil.fetch(matrix, person);
        // The first branch depends on the removed row's own flags. The else-if depends on the
        // license argument's flags. When neither condition holds, nothing more is done.
        if (!expectedUserRole.isLicensed() && expectedUserRole.isConnected()) {
          // disconnect the not owned relations of this environment matching the removed role, user and casual hour
          for (ApplicableRoleOn ap : getApplicableRoleOnRelations(expectedEnv)) {
            // getApplicableRoleOnRelations(expectedEnv) yields only relations to this environment
            // whose RoleOwned is FALSE.
            UserRole expectedAllUserRole = ap.getUserRole();

            // Casual hour is compared as text. A license casual of 4 becomes "4", so it matches
            // only a row whose Casualhour is exactly "4".
            if (expectedAllUserRole.getRoleID().equals(license.getTrigram())
                && expectedAllUserRole.getUserID().equals(userId)
                && expectedAllUserRole.getCasualhour().equals(Integer.toString(license.getCasual()))) {

              // Disconnect relation from UserRole
              new RelationshipRepositoryFlatTableImpl(matrix).disconnect(ap);
              logger.trace("Disconnect relation isOwned false:\n{}", ap.dump());

            }

          } // end for all on

          pcs.lap("delete relation");
        } else if (license.isLicensed() && !license.isRestricted())
        {
          Set<String> rolesIdAsString = new HashSet<>();
          rolesIdAsString.add(license.getTrigram());
          // The two booleans are licensed=false and connected=true. The result is the user's
          // unlicensed but connected rows for this trigram on every other tenant.
          Set<UserRole> allUserRoles = getUserUserRolesOnOtherTenants(userId, tenantId, rolesIdAsString, false, true);

          for (UserRole allUserRole : allUserRoles) {
            // The key joins the prefix with the other tenant's name. For tenant T2 the lookup key
            // is "onlineinstance_T2".
            String sameOnlineInstance = affinity.getAffinity("onlineinstance_"
                + allUserRole.getComputingEnvironment());

            logger.trace("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, allUserRole.getComputingEnvironment());
            // An empty affinity value means no instance is recorded. Only rows whose recorded
            // instance equals this environment's online instance are disconnected.
            if (!sameOnlineInstance.isEmpty()
                && sameOnlineInstance.equals(expectedEnv.getOnlineInstance())) {
              // The row is marked disconnected and its Onlineinstance cleared; update then writes
              // all of its attributes.
              allUserRole.setConnected(false);
              allUserRole.setOnlineinstance("");
              update(allUserRole);
              logger.trace("Set connected false for User Role {}", allUserRole.getId());
            }
          }

        }
      } // end if !expectedEnv

      pcs.log();
    } // end if expectedUserRole
  }

  /**
   * Deletes every row for the role in the tenant. Each delete disconnects that row's detail
   * relations before removing it.
   */
  @Override
  public void removeAllUsersFromProduct(String tenantId, String licenseTri)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("userRoleUtil-removeAllUsersFromProduct");
    // The single role is wrapped in a set and queried with matchlist through getUserRole(tenant,
    // roles).
    Set<UserRole> usr = getUserRoleOnTenant(tenantId, licenseTri);
    for (UserRole userRole : usr) {
      delete(userRole);
    }

    pcs.lap("delete userRoles").log();
  }

  /**
   * The getProducts and getProductsForEnvironment overloads wrap single names into sets and
   * delegate to getProducts(Set, Set).
   */
  @Override
  public Assignation getProducts(final String p_rolesName)
      throws MatrixException, MQLException {
    Set<String> rolesName = new HashSet<>();
    rolesName.add(p_rolesName);
    // An empty tenant set adds no RoleCEnv condition, so this lists the role in every environment.
    return getProducts(rolesName, new HashSet<>());
  }

  @Override
  public Assignation getProducts(final String p_rolesName, final String p_tenantsName)
      throws MatrixException, MQLException {
    Set<String> rolesName = new HashSet<>();
    rolesName.add(p_rolesName);
    Set<String> tenantsName = new HashSet<>();
    tenantsName.add(p_tenantsName);
    return getProducts(rolesName, tenantsName);
  }

  @Override
  public Assignation getProducts(final String p_rolesName, final Set<String> p_tenantsName)
      throws MatrixException, MQLException {
    Set<String> rolesName = new HashSet<>();
    rolesName.add(p_rolesName);
    return getProducts(rolesName, p_tenantsName);
  }

  @Override
  public Assignation getProducts(final Set<String> p_rolesName, final String p_tenantsName)
      throws MatrixException, MQLException {
    Set<String> tenantsName = new HashSet<>();
    tenantsName.add(p_tenantsName);
    return getProducts(p_rolesName, tenantsName);
  }

  @Override
  public Assignation getProductsForEnvironment(String p_tenantsName)
      throws MatrixException, MQLException {
    Set<String> tenantsName = new HashSet<>();
    tenantsName.add(p_tenantsName);
    // An empty role set adds no RoleID condition, so every role on the given environment is
    // returned.
    return getProducts(new HashSet<>(), tenantsName);
  }

  @Override
  public Assignation getProductsForEnvironment(Set<String> environments)
      throws MatrixException, MQLException {
    return getProducts(new HashSet<>(), environments);
  }

  /**
   * Builds a count of licensed rows per license for one environment by issuing one count query per
   * license.
   */
  @Override
  public Map<License, Integer> getCountPerLicense(final String environment, final Set<License> licenses)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("count-Licenses-forTenant");
    pcs.lap("done-count-Licenses-forTenant-start");
    Map<License, Integer> licenseCount = new HashMap<>();
    for (final License license : licenses) {
      // Licenses whose trigram has the "RAP-" prefix get no entry at all, so get on the returned
      // map yields null for them, not 0.
      if (!license.getTrigram().startsWith("RAP-")) {
        // For this one fixed environment id every remaining license maps to 0 and no query is
        // sent.
        if (environment.equals("R1132100503382")) {
          licenseCount.put(license, 0);
        } else {
          licenseCount.put(license, getCountPerLicense(environment, license));
        }
      }
    }
    pcs.lap("done-count-Licenses-forTenant-end").log();
    return licenseCount;
  }

  /**
   * Counts rows that are licensed and match the license's casual hour, trigram and A2X flag on the
   * environment.
   */
  @Override
  public int getCountPerLicense(final String environment, final License license)
      throws MatrixException {

    PCS pcs = new PCS("count-License-for-tenant");
    pcs.lap("count-License-start");
    MQLStatement query;
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("RoleLicensed"), "==", "TRUE");
    where.andWhere(MatrixUtil.column("Casualhour"), "==", Integer.toString(license.getCasual()));
    where.andWhere(MatrixUtil.column("RoleID"), "==", license.getTrigram());
    where.andWhere(MatrixUtil.column("RoleA2X"), "==", String.valueOf(license.isA2x()).toUpperCase());
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", environment);
    // count() makes the statement print a number instead of rows.
    query = mqlFactory.flattableQuery().query().master().where(where).count().build();

    // Integer.parseInt throws NumberFormatException if the command output is not a plain integer.
    int count = Integer.parseInt(MQLCommand.execute(matrix.getContext(), query));
    pcs.lap("count-License-end-" + count).log();
    return count;

  }

  /**
   * Lists the licenses held per user and environment. The query is filtered by role ids and
   * environment names; a null or empty set adds no condition for that column.
   */
  @Override
  public Assignation getProducts(Set<String> rolesName, Set<String> tenantsName)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getProducts");
    logger.trace("userRole-getProducts with products {} and environments {}", Util.dump(rolesName),
        Util.dump(tenantsName));

    // The first condition must be added with where and the later ones with andWhere; isWhereEmpty
    // records which call is next.
    boolean isWhereEmpty = true;
    final MQLFactory mqlFactory = new MQLFactory();
    final MQLWhere where = mqlFactory.where();

    if (rolesName != null && !rolesName.isEmpty()) {
      // One value uses equality and several use matchlist over Util.dump of the set. {"ABC"} gives
      // RoleID == ABC.
      if (rolesName.size() == 1) {
        where.where(MatrixUtil.column("RoleID"), "==",  rolesName.iterator().next());
      } else {
        where.where(MatrixUtil.column("RoleID"), "matchlist", Util.dump(rolesName));
      }
      isWhereEmpty = false;

    }
    if (tenantsName != null && !tenantsName.isEmpty()) {
      if (tenantsName.size() == 1) {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("RoleCEnv"), "==", tenantsName.iterator().next());
        } else {
          where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantsName.iterator().next());
        }
      } else {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));
        } else {
          where.andWhere(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));
        }
      }
    }

    // RoleA2X is not selected here, so the licenses built below come from the constructor without
    // the A2X argument.
    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
            addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Onlineinstance")
            .addColumn("RoleID")
            .addColumn("Casualhour")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")
        ).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");

    // Assignation groups the licenses by user id and environment name.
    Assignation result = new Assignation();
    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);

      // An empty Casualhour counts as 0; any other non-numeric text makes parseInt throw.
      int casual = 0;
      if (!userRole.getCasualhour().isEmpty()) {
        casual = Integer.parseInt(userRole.getCasualhour());
      }

      // Each license takes the row's role, online instance, casual value and licensed and
      // restricted flags.
      License license = new License(userRole.getRoleID(),
          userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted());

      result.add(userRole.getUserID(), userRole.getComputingEnvironment(), license);
    }
    pcs.lap("done").log();

    logger.trace("done getProducts()");
    return result;

  }

  /**
   * Same as getProducts(Set, Set), with an extra UserID filter and the A2X flag read into each
   * license.
   */
  @Override
  public Assignation getProductsWithAllParam(Set<String> rolesName, Set<String> tenantsName, Set<String> userIds)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getProducts");
    logger.trace("userRole-getProducts with products {} and environments {}", Util.dump(rolesName),
        Util.dump(tenantsName));

    boolean isWhereEmpty = true;
    final MQLFactory mqlFactory = new MQLFactory();
    final MQLWhere where = mqlFactory.where();

    if (rolesName != null && !rolesName.isEmpty()) {
      if (rolesName.size() == 1) {
        where.where(MatrixUtil.column("RoleID"), "==", rolesName.iterator().next());
      } else {
        where.where(MatrixUtil.column("RoleID"), "matchlist", Util.dump(rolesName));
      }
      isWhereEmpty = false;

    }
    // the user filter is only applied for fewer than 26 users
    if (userIds != null && !userIds.isEmpty() && userIds.size() < 26) {
      if (userIds.size() == 1) {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("UserID"), "==", userIds.iterator().next());
        } else {
          where.andWhere(MatrixUtil.column("UserID"), "==", userIds.iterator().next());
        }
      } else {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("UserID"), "matchlist", Util.dump(userIds));
        } else {
          where.andWhere(MatrixUtil.column("UserID"), "matchlist", Util.dump(userIds));
        }
      }
      // After a user filter, the tenant condition must be joined with andWhere even when no role
      // filter was added.
      isWhereEmpty = false;

    }
    // With 30 user ids the user filter is skipped entirely, so the rows returned cover every user
    // for the given roles and tenants.
    if (tenantsName != null && !tenantsName.isEmpty()) {
      if (tenantsName.size() == 1) {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("RoleCEnv"), "==", tenantsName.iterator().next());
        } else {
          where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantsName.iterator().next());
        }
      } else {
        if (isWhereEmpty) {
          where.where(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));
        } else {
          where.andWhere(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));
        }
      }
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
            addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Onlineinstance")
            .addColumn("RoleID")
            .addColumn("Casualhour")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")
            .addColumn("RoleA2X")
        ).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");

    Assignation result = new Assignation();
    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);

      int casual = 0;
      if (!userRole.getCasualhour().isEmpty()) {
        casual = Integer.parseInt(userRole.getCasualhour());
      }
      // This constructor takes an empty group string and the row's A2X flag.
      License license = new License(userRole.getRoleID(),
          userRole.getOnlineinstance(), casual, true, userRole.isLicensed(), userRole.isRestricted(), "", userRole.isA2x());

      result.add(userRole.getUserID(), userRole.getComputingEnvironment(), license);
    }
    pcs.lap("done").log();

    logger.trace("done getProducts()");
    return result;

  }

  /**
   * Finds rows matching exactly on casual hour, online instance, licensed and restricted flags,
   * role and user. There is no RoleCEnv condition, so rows from several environments can come
   * back.
   */
  @Override
  public Set<UserRole> getUserRoleOnOnlineinstance(String rolesId, String userId, boolean isLicensed,
      boolean IsRestricted, String casualhour, String onlineInstance)
      throws MatrixException, MQLException {
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("Casualhour"), "==", casualhour);
    where.andWhere(MatrixUtil.column("Onlineinstance"), "==", onlineInstance);
    where.andWhere(MatrixUtil.column("RoleLicensed"), "==", isLicensed ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleRestricted"), "==", IsRestricted ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleID"), "==", rolesId);
    where.andWhere(MatrixUtil.column("UserID"), "==", userId);

    // Only rowuuid and the triple are selected, so the returned roles carry just those attributes.
    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
            addColumn("RoleID")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
        ).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    // Results are collected into a Set, so rows deduplicate according to UserRoleImpl's equality.
    return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());
  }

  /**
   * Returns the given users' rows for one role and tenant, keyed by UserID, with the caller's
   * chosen columns.
   */
  @Override
  public Map<String, UserRole> getListUsersRoles(List<String> userId, List<String> whereAttributes, String roleId,
      String tenant)
      throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();

    Map<String, UserRole> allUserRoleRel = new HashMap<>();

    MQLSelect mqlSelect = mqlFactory.select().add("rowuuid");
    // The caller's list is modified in place, so it must be mutable; an immutable list makes add
    // throw UnsupportedOperationException.
    addMandatoryAttributesIfMissing(whereAttributes);
    mqlSelect.addAllColumns(whereAttributes);

    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("RoleID"), "==", roleId);
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenant);
    where.andWhere(MatrixUtil.column("UserID"), "matchlist", Util.dump(userId));

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlSelect).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);
      // The key is the raw UserID column; a later row with the same UserID replaces the earlier
      // one.
      allUserRoleRel.put(bo.getAttribute("UserID"), userRole);
    }

    return allUserRoleRel;

  }

  /**
   * Like getListUsersRoles, but the role is taken from the license trigram and the row's A2X flag
   * must match the license's.
   */
  @Override
  public Map<String, UserRole> getListUsersRolesWithLicenses(List<String> userId, List<String> whereAttributes,
      License license, String tenant)
      throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();

    Map<String, UserRole> allUserRoleRel = new HashMap<>();

    MQLSelect mqlSelect = mqlFactory.select().add("rowuuid");
    addMandatoryAttributesIfMissing(whereAttributes);
    mqlSelect.addAllColumns(whereAttributes);

    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("RoleID"), "==", license.getTrigram());
    where.andWhere(MatrixUtil.column("RoleA2X"), "==", String.valueOf(license.isA2x()).toUpperCase());
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenant);
    where.andWhere(MatrixUtil.column("UserID"), "matchlist", Util.dump(userId));

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlSelect).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);
      allUserRoleRel.put(bo.getAttribute("UserID"), userRole);
    }

    return allUserRoleRel;

  }

  /**
   * Wraps the single role name and delegates to getUserRole(tenantId, roleNames).
   */
  @Override
  public Set<UserRole> getUserRoleOnTenant(String tenantId, String rolesName)
      throws MatrixException, MQLException {
    Set<String> rolesNames = new HashSet<>();
    rolesNames.add(rolesName);
    return getUserRole(tenantId, rolesNames);
  }

  /**
   * Exact-match lookup on six columns, returning the triple plus RoleConnected for each matching
   * row.
   */
  @Override
  public Set<UserRole> getUserRoleOnTenant(String roleId, String user, final String tenantName, boolean isLicensed,
      boolean isRestricted, String casualhour)
      throws MatrixException, MQLException {
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("Casualhour"), "==", casualhour);
    where.andWhere(MatrixUtil.column("RoleLicensed"), "==", isLicensed ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleRestricted"), "==", isRestricted ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleID"), "==", roleId);
    where.andWhere(MatrixUtil.column("UserID"), "==", user);
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantName);

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
            addColumn("RoleID")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("RoleConnected")
        ).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());
  }

  /**
   * Finds a user's rows on every tenant except tenantName, optionally limited to a set of role
   * ids.
   */
  @Override
  public Set<UserRole> getUserUserRolesOnOtherTenants(String userId,
      String tenantName, Set<String> optionalRoles)
      throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    // For an email-shaped id the comparison operator and the escaped value come from PersonUtil
    // and depend on the matrix connection. Other ids are compared with plain equality.
    if (Util.isValidEmail(userId)) {
      where.where(MatrixUtil.column("UserID"), PersonUtil.getFetchByEmailCompareSymbol(matrix),
          PersonUtil.escapeAndConvertEmail(matrix, userId));
    } else {
      where.where(MatrixUtil.column("UserID"), "==", userId);
    }
    where.andWhere(MatrixUtil.column("RoleCEnv"), "!=", tenantName);

    // A null or empty role set leaves the role column unfiltered.
    if (optionalRoles != null && !optionalRoles.isEmpty()) {
      where.andWhere(MatrixUtil.column("RoleID"), "matchlist", Util.dump(optionalRoles));
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("UserID").
            addColumn("RoleCEnv").
            addColumn("Onlineinstance")
        .addColumn("RoleID")
        .addColumn("RoleLicensed")
        .addColumn("RoleRestricted")
        .addColumn("RoleConnected")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());

  }

  /**
   * Variant used by removeProduct. It always uses PersonUtil's email comparison, without checking
   * the id's shape, and also requires exact RoleLicensed and RoleConnected values.
   */
  public Set<UserRole> getUserUserRolesOnOtherTenants(String userId,
      String tenantName, Set<String> optionalRoles, boolean licensed, boolean connected)
      throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("UserID"), PersonUtil.getFetchByEmailCompareSymbol(matrix),
        PersonUtil.escapeAndConvertEmail(matrix, userId));

    where.andWhere(MatrixUtil.column("RoleCEnv"), "!=", tenantName);
    where.andWhere(MatrixUtil.column("RoleLicensed"), "==", licensed ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleConnected"), "==", connected ? "TRUE" : "FALSE");

    if (optionalRoles != null && !optionalRoles.isEmpty()) {
      where.andWhere(MatrixUtil.column("RoleID"), "matchlist", Util.dump(optionalRoles));
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("UserID").
            addColumn("RoleCEnv").
            addColumn("Onlineinstance")
        .addColumn("RoleID")
        .addColumn("RoleLicensed")
        .addColumn("RoleConnected")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());

  }

  /**
   * Finds a user's rows on one tenant, optionally limited to given role ids. The user is matched
   * through PersonUtil's email comparison.
   */
  @Override
  public Set<UserRole> getUserRolesOnTenant(final String tenantId, String userId, Set<String> optionalRoles)
      throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    // get From computing environmentId
    where.where(MatrixUtil.column("RoleCEnv"), "==", tenantId);
    where.andWhere(MatrixUtil.column("UserID"), PersonUtil.getFetchByEmailCompareSymbol(matrix),
        PersonUtil.escapeAndConvertEmail(matrix, userId));

    if (optionalRoles != null && !optionalRoles.isEmpty()) {
      where.andWhere(MatrixUtil.column("RoleID"), "matchlist", Util.dump(optionalRoles));
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
            addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Onlineinstance")
            .addColumn("Casualhour")
            .addColumn("RoleID")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")
            .addColumn("RoleConnected")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    logger.debug("getUserRolesOnTenant : {}", parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet()) );

    return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());

  }

  /**
   * Lists the environment relations of one user role. It queries the view for the role's triple,
   * loads every referenced environment in a single batch, and builds one ApplicableRoleOn per
   * relation whose environment was found.
   */
  @Override
  public List<ApplicableRoleOn> getApplicableRoleOnRelations(UserRole userRole)
      throws MatrixException, MQLException {
    new PCS("getApplicableRoleOnRelations").lap("getApplicableRoleOnRelations-1-start");
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("UserID"), "==", userRole.getUserID());
    where.andWhere(MatrixUtil.column("RoleID"), "==", userRole.getRoleID());
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", userRole.getComputingEnvironment());

    // The view query exposes RoleOwned and ComputingEnvPID, the physical id of the linked
    // environment.
    final MQLStatement query = mqlFactory.flattableQuery().query().view().where(where).
        select(mqlFactory.select().add("rowuuid").addColumn("RoleOwned").addColumn("ComputingEnvPID")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
    parser.parse(reader, true);

    List<ApplicableRoleOn> result = new ArrayList<>();
    // Physical ids are deduplicated, so each environment is requested once even if several
    // relations point to it.
    Set<String> allCEnvUID = new HashSet<>();
    for (IRelationship relationship : parser.getResult()) {
      allCEnvUID.add(relationship.getAttribute("ComputingEnvPID"));
    }
    Set<ComputingEnvironment> setCEs = ComputingEnvironmentUtil.fetchCEsWithPhysicalids(matrix, allCEnvUID);
    logger.debug("value of setCEs : {}",setCEs);

    for (IRelationship relationship : parser.getResult()) {
      // A relation whose physical id matches no fetched environment is dropped. The scan stops at
      // the first match.
      for (ComputingEnvironment computingEnvironment : setCEs) {
        if (relationship.getAttribute("ComputingEnvPID").equals(computingEnvironment.getPhysicalid())) {
          ApplicableRoleOn onRelation = new RelationshipRepositoryFlatTableImpl(matrix).getApplicableRoleOn(userRole, computingEnvironment);
          // The owned flag comes from the view row's RoleOwned text.
          onRelation.setOwned(relationship.getAttribute("RoleOwned"));
          result.add(onRelation);
          break;
        }

      }
    }
    return result;

  }
  /**
   * Lists the relations to one environment whose RoleOwned is FALSE, each with its full user role
   * as the from side and the environment as the to side.
   */
  @Override
  public List<ApplicableRoleOn> getApplicableRoleOnRelations(ComputingEnvironment tenant)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("expand-ApplicableRoleOn-withWhereClauseRoleOwned");
    pcs.lap("expand-ApplicableRoleOn-withWhereClauseRoleOwned-start");

    // The filter needs the environment's physical id, so the environment is fetched when that id
    // is null or empty.
    if (tenant.getPhysicalid() == null
        || (tenant.getPhysicalid() != null && tenant.getPhysicalid().isEmpty())) {
      // Fetch computing Environment tenant
      matrix.fetch(tenant);
    }

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleOwned"), "==","FALSE");
    where.andWhere(MatrixUtil.column("ComputingEnvPID"), "==", tenant.getPhysicalid());

    // mrowuuid holds the master row id that each user role is loaded from below.
    final MQLStatement query = mqlFactory.flattableQuery().query().view().where(where).
        select(mqlFactory.select().add("rowuuid").
            addColumn("mrowuuid")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Onlineinstance")
            .addColumn("Casualhour")
            .addColumn("RoleID")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
    parser.parse(reader, true);

    List<ApplicableRoleOn> result = new ArrayList<>();
    for (IRelationship relationship : parser.getResult()) {

      // The role starts with only its triple, so the fetch by id reloads just those columns plus
      // rowuuid and the dates.
      UserRoleImpl userRole = new UserRoleImpl(relationship.getAttribute("RoleID"),
          relationship.getAttribute("UserID"),
          relationship.getAttribute("RoleCEnv"));

      // A missing or duplicated master row throws MQLException, which aborts the whole listing.
      fetchWithWhereClauseId(relationship.getAttribute("mrowuuid"), userRole);
      // The view columns, such as Casualhour and the flags, are then copied onto the role from the
      // relationship.
      userRole.setAttributes(relationship);

      // Both ends are set before conversion, because getApplicableRoleOn builds its result from
      // this relationship.
      relationship.setFromBusinessobject(userRole);
      relationship.setToBusinessobject(tenant);
      result.add(new RelationshipRepositoryFlatTableImpl(matrix).getApplicableRoleOn(relationship));

    }
    pcs.lap("expand-ApplicableRoleOn-withWhereClauseRoleOwned-end" + result.size()).log();
    return result;

  }

  /**
   * The getUserProducts overloads wrap single values into sets and end in the non-startup
   * getUserProducts(Set, Set, boolean).
   */
  @Override
  public Assignation getUserProducts(String userId)
      throws MatrixException, MQLException {
    Set<String> users = new HashSet<>();
    users.add(userId);
    return getUserProducts(users, new HashSet<>());
  }

  @Override
  public Set<License> getUserProducts(String userId, String tenantId)
      throws MatrixException, MQLException {
    Set<String> users = new HashSet<>();
    users.add(userId);
    Set<String> tenants = new HashSet<>();
    tenants.add(tenantId);
    Assignation assignation = getUserProducts(users, tenants);
    // The assignation is narrowed to this user and tenant; getLicenses returns that pair's
    // licenses.
    return assignation.getLicenses(userId, tenantId);
  }

  @Override
  public Assignation getUserProducts(String userId, Set<String> tenants)
      throws MatrixException, MQLException {
    Set<String> users = new HashSet<>();
    users.add(userId);
    return getUserProducts(users, tenants);
  }

  @Override
  public Assignation getUserProducts(Set<String> users, String tenantId)
      throws MatrixException, MQLException {
    Set<String> tenants = new HashSet<>();
    tenants.add(tenantId);
    return getUserProducts(users, tenants);
  }

  /**
   * Finds the user's rows for one role with exact casual hour and flags, across all tenants.
   */
  @Override
  public Set<UserRole> getUserRole(final String roles, String user, boolean isLicensed, boolean IsRestricted,
      String casualhour)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getUserRole");

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleID"), "==", roles);
    where.andWhere(MatrixUtil.column("UserID"), "==", user);
    where.andWhere(MatrixUtil.column("Casualhour"), "==", casualhour);
    where.andWhere(MatrixUtil.column("RoleLicensed"), "==", isLicensed ? "TRUE" : "FALSE");
    where.andWhere(MatrixUtil.column("RoleRestricted"), "==", IsRestricted ? "TRUE" : "FALSE");

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("RoleCEnv").
            addColumn("RoleID").
            addColumn("UserID").
            addColumn("Onlineinstance")
        .addColumn("RoleConnected")).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");
    Set<UserRole> ret = parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());
    pcs.lap("map").log();

    return ret;
  }

  /**
   * Lists every row on a tenant for the given role ids. matchlist is used even for a single id.
   */
  @Override
  public Set<UserRole> getUserRole(final String tenantId, Set<String> rolesNames)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("userRole-getUserRole2");
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("RoleCEnv"), "==", tenantId);
    where.andWhere(MatrixUtil.column("RoleID"), "matchlist", Util.dump(rolesNames));

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("RoleLicensed").
            addColumn("RoleID").
            addColumn("UserID").
            addColumn("RoleCEnv")
        .addColumn("RoleRestricted")).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");
    Set<UserRole> ret = parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());
    pcs.lap("map").log();
    return ret;
  }

  /**
   * Broadest role query: it filters by users, roles and tenants, where null or empty sets add no
   * condition, and selects most columns, including groups, granted, connected, A2X and type.
   */
  @Override
  public List<UserRole> getUserRoles(final Set<String> usersName, final Set<String> tenantsName, final Set<String> optionalRoles)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getUserRoles");

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    boolean isWhereNull = true;
    if (usersName != null && !usersName.isEmpty()) {
      // Only user values pass through Util.escapeMQLWhereParameters; role and tenant values are
      // inserted as given.
      if (usersName.size() == 1) {
        where.where(MatrixUtil.column("UserID"), "==", Util.escapeMQLWhereParameters(usersName.iterator().next()));
      } else {
        where.where(MatrixUtil.column("UserID"), "matchlist", Util.escapeMQLWhereParameters(Util.dump(usersName)));
      }
      isWhereNull = false;
    }
    if (optionalRoles != null && !optionalRoles.isEmpty()) {
      // The operator and value are chosen together. {"ABC"} gives ("==", "ABC"), while
      // {"ABC","DEF"} gives matchlist over the dumped set.
      String operator = optionalRoles.size() == 1 ? "==" : "matchlist";
      String value = optionalRoles.size() == 1 ? optionalRoles.iterator().next() : Util.dump(optionalRoles);

      if (isWhereNull) {
        where.where(MatrixUtil.column("RoleID"), operator, value);
        // The flag is updated here so that the tenant condition switches to andWhere.
        isWhereNull = false;
      } else {
        where.andWhere(MatrixUtil.column("RoleID"), operator, value);
      }
    }
    if (tenantsName != null && !tenantsName.isEmpty()) {
      String operator = tenantsName.size() == 1 ? "==" : "matchlist";
      String value = tenantsName.size() == 1 ? tenantsName.iterator().next() : Util.dump(tenantsName);

      if (isWhereNull) {
        where.where(MatrixUtil.column("RoleCEnv"), operator, value);
      } else {
        where.andWhere(MatrixUtil.column("RoleCEnv"), operator, value);
      }
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Onlineinstance")
            .addColumn("RoleID")
            .addColumn("Casualhour")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")
            .addColumn("RoleGroups")
            .addColumn("RoleGranted")
            .addColumn("RoleConnected")
            .addColumn("RoleA2X")
            .addColumn("RoleType")).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");

    List<UserRole> ret = parser.getResult().stream().map(UserRoleImpl::new)
    .peek(UserRoleImpl::dump).collect(Collectors.toList());
    pcs.lap("map").log();
    return ret;
  }

  /**
   * Passing null for optional roles means the RoleID column is not filtered.
   */
  @Override
  public List<UserRole> getUserRoles(final Set<String> usersName, final Set<String> tenantsName)
      throws MatrixException, MQLException {
    return getUserRoles(usersName, tenantsName, null);

  }

  /**
   * Returns the rows matching the exact triple, with the caller's columns. The caller's list gains
   * any missing triple columns.
   */
  @Override
  public Set<UserRole> getUserRolePCS(String rolesId, String userId, String tenantId, List<String> whereAttributes)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getUserRolesPCS");
    addMandatoryAttributesIfMissing(whereAttributes);
    final MQLFactory mqlFactory = new MQLFactory();
    MQLSelect mqlSelect = mqlFactory.select().add("rowuuid");
    mqlSelect.addAllColumns(whereAttributes);

    MQLWhere where = mqlFactory.where();
    // get From userId
    where.where(MatrixUtil.column("UserID"), "==", userId);
    where.andWhere(MatrixUtil.column("RoleID"), "==", rolesId);
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantId);

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlSelect).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");

    Set<UserRole> ret = parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());
    pcs.lap("map").log();

    return ret;

  }

  /**
   * Returns the ids of users whose RoleGroups list contains groupName, optionally restricted to
   * some tenants.
   */
  @Override
  public Set<String> getUsersGroupMembers(final String groupName, final Set<String> tenantsName)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getUsersGroupMembers");
    if(logger.isTraceEnabled()) {
      logger.trace("userRole-getUsersGroupMembers with environments {}", Util.dump(tenantsName));
    }

    // A null or empty group name fails with an MQLException that has no message.
    if (groupName == null || groupName.isEmpty()) {
      throw new MQLException();
    }

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("RoleGroups"), "~=","*" + groupName + "*");
    if (tenantsName != null && !tenantsName.isEmpty()) {
      if (tenantsName.size() == 1) {
        where.andWhere( MatrixUtil.column("RoleCEnv"), "==", tenantsName.iterator().next());
      } else {
        where.andWhere( MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));
      }
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().
        add("rowuuid").
            addColumn("RoleID")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("RoleGroups")).build();
    pcs.lap("ready");
    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");

    Set<String> usersWaiting = new HashSet<>();

    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);
      // The comma-separated group list is split and tested for the exact name, so "devops" alone
      // does not count as membership in "dev".
      Set<String> groups = Util.csvToSet(userRole.getGroups());

      if (groups.contains(groupName)) {
        // Collecting into a set means a user with several matching roles appears once.
        usersWaiting.add(userRole.getUserID());
      }
    }
    pcs.lap("add").log();
    return usersWaiting;
  }

  /**
   * Counts rows carrying a given trigram whose RoleGroups text matches the group pattern,
   * optionally limited to some tenants. A null or empty group name or trigram throws first.
   */
  @Override
  public int getGrantedGroupMembersCount(final String groupName, final String trigram, final Set<String> tenants)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("count-granted-members");
    if (groupName == null || groupName.isEmpty() || trigram == null || trigram.isEmpty()) {
      throw new MQLException();
    }
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("RoleGroups"), "~=","*" + groupName + "*");
    where.andWhere(MatrixUtil.column("RoleID"), "==", trigram);

    if (tenants != null && !tenants.isEmpty()) {
      if (tenants.size() == 1) {
        where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenants.iterator().next());
      } else {
        where.andWhere(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenants));
      }
    }

    // Here the count comes from the wildcard match alone; no exact CSV membership check follows,
    // unlike getUsersGroupMembers.
    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).count().build();
    pcs.lap("ready");
    pcs.lap("count-granted-members-statement");
    int ret = Integer.parseInt(MQLCommand.execute(matrix.getContext(), query));

    pcs.lap("count-granted-members-execute").log();
    return ret;
  }

  /**
   * Non-startup entry point: the licenses are built with the A2X flag instead of as
   * LicenseStartup.
   */
  public Assignation getUserProducts(final Set<String> usersName, final Set<String> tenantsName)
      throws MatrixException, MQLException {
    return getUserProducts(usersName, tenantsName, false);
  }

  /**
   * Shared single-user query for getSingleUserProducts, getSingleUserRolesSet and
   * getSingleUserRoles. It returns the parser after parsing so each caller can map the rows its
   * own way.
   */
  private MQLParserBus fetchSingleUserProducts(String userId,
      String tenantName)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("userRole-getSingleUserProducts");
    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("UserID"), "==", userId);
    where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantName);

    final MQLStatement query = mqlFactory.flattableQuery().query().master().
        where(where).select(mqlFactory.select().add("rowuuid").
            addColumn("Onlineinstance")
            .addColumn("RoleID")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("Casualhour")
            .addColumn("RoleLicensed")
            .addColumn("RoleRestricted")
            .addColumn("RoleConnected")
            .addColumn("RoleGroups")).build();

    pcs.lap("ready");

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    pcs.lap("execute");

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse").log();
    return parser;
  }

  @Override
  public Assignation getSingleUserProducts(String userId, String tenantId)
      throws MatrixException, MQLException {
    logger.trace("userRole-getSingleUserProducts with users {} and environments {}", userId,
        tenantId);
    MQLParserBus parser = fetchSingleUserProducts(userId, tenantId);

    Assignation result = new Assignation();
    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);

      int casual = 0;
      if (!userRole.getCasualhour().isEmpty()) {
        casual = Integer.parseInt(userRole.getCasualhour());
      }

      // These licenses carry the row's group list; the A2X flag is not selected by this query.
      License license = new License(userRole.getRoleID(),
          userRole.getOnlineinstance(), casual, true, userRole.isLicensed(),
          userRole.isRestricted(), userRole.getGroups());
      result.add(userRole.getUserID(), userRole.getComputingEnvironment(), license);
    }

    logger.trace("done getProducts()");
    return result;

  }

  @Override
  public Set<UserRole> getSingleUserRolesSet(String userId, String tenantId)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("userRole-getSingleUserRolesSet");
    logger.trace("userRole-getSingleUserRolesSet with users {} and environments {}", userId,
        tenantId);
    MQLParserBus parser = fetchSingleUserProducts(userId, tenantId);

    // Set collection deduplicates rows by UserRoleImpl equality.
    Set<UserRole> result = parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toSet());

    pcs.lap("done").log();

    logger.trace("done getProducts()");
    return result;

  }

  /**
   * An unknown tenant yields an empty map rather than null.
   */
  @Override
  public Map<String, Person> getPersonsThatOwn(License license, String tenant)
      throws MatrixException, MQLException {
    Set<String> tenants = new HashSet<>();
    tenants.add(tenant);

    Map<String, Person> result = getPersonsThatOwn(license, tenants).get(tenant);
    result = result != null ? result : new HashMap<>();

    return result;
  }

  /**
   * Maps each tenant to the people holding the license there, keyed by person name. Rows match on
   * casual hour and trigram only; the licensed flag is not checked.
   */
  public Map<String, Map<String, Person>> getPersonsThatOwn(License license, Set<String> tenants)
      throws MatrixException, MQLException {

    // A null license short-circuits to an empty map without querying.
    if (license == null) {
      return new HashMap<>();
    }

    final MQLFactory mqlFactory = new MQLFactory();

    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("Casualhour"), "==", Integer.toString(license.getCasual()));
    where.andWhere(MatrixUtil.column("RoleID"), "==", license.getTrigram());

    if (tenants != null && !tenants.isEmpty()) {
      // Several tenants use matchlist and one tenant uses equality. An empty set leaves the
      // environment unfiltered.
      if (tenants.size() > 1) {
        where.andWhere(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenants));
      } else {
        where.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenants.iterator().next());
      }
    }

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid")
            .addColumn("UserID")
            .addColumn("RoleCEnv")
            .addColumn("RoleID")
            .addColumn("Onlineinstance")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    Map<String, Map<String, Person>> result = new HashMap<>();
    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);
      Person buildPerson = BusinessObjectFactory.getInstance().getPerson(userRole.getUserID());
      // Persons with the same name on one tenant collapse into a single entry.
      result.computeIfAbsent(userRole.getComputingEnvironment(), k -> new HashMap<>())
          .put(buildPerson.getName(), buildPerson);
    }
    return result;
  }

  /**
   * Returns the constant names of CrossCompanyRoles as strings.
   */
  @Override
  public Set<String> getCrossCompanyRoles() {
    Set<String> result = new HashSet<>();
    CrossCompanyRoles[] enumList = CrossCompanyRoles.values();
    for (CrossCompanyRoles ro : enumList) {
      result.add(ro.name());
    }
    return result;
  }

  /**
   * Maps each tenant to the user's role ids that appear in the configured PMP role list.
   */
  @Override
  public Map<String, Set<String>> getUserPMPRole(String userId)
      throws MatrixException, IOException, MQLException {
    Map<String, Set<String>> result = new HashMap<>();

    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where();

    where.where(MatrixUtil.column("UserID"), "==", userId);
    where.andWhere(MatrixUtil.column("RoleID") + " matchlist '" + MarketPlaceServiceConfig.getPMPRoles() + "' ','");

    // The role clause is a raw string whose configured list is split on commas by matchlist.
    final MQLStatement query = mqlFactory.flattableQuery().query()
    .master()
    .where(where)
    .select(mqlFactory.select().add("rowuuid").addColumn("RoleID").addColumn("RoleCEnv")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    for (IBusinessObject bo : parser.getResult()) {
      final String tenantId = Util.nvl(bo.getAttribute("RoleCEnv"), "");
      final String roleId = Util.nvl(bo.getAttribute("RoleID"), "");

      // Rows with an empty tenant or role are skipped and never create an entry.
      if (!tenantId.isEmpty() && !roleId.isEmpty()) {
        if (!result.containsKey(tenantId)) {
          result.put(tenantId, new HashSet<>());
        }

        result.get(tenantId).add(roleId);

      }

    }

    return result;
  }

  /**
   * Loads a row by its triple into the given object. The object must already carry RoleCEnv,
   * RoleID and UserID; otherwise an MQLException is thrown.
   */
  @Override
  public void fetch(IBusinessObject flattable)
      throws MQLException {

    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("RoleID") && flattable.hasAttribute("UserID")) {
      final MQLFactory mqlFactory = new MQLFactory();
      MQLWhere where = mqlFactory.where().where(MatrixUtil.column("UserID"), "==", flattable.getAttribute("UserID"));
      where.andWhere(MatrixUtil.column("RoleCEnv"), "==", flattable.getAttribute("RoleCEnv"));
      where.andWhere(MatrixUtil.column("RoleID"), "==", flattable.getAttribute("RoleID"));

      // Only the attribute names the object already has are selected, together with rowuuid,
      // originated and modified.
      ArrayList<String> attributes = new ArrayList<>(flattable.getAttributes().getAttributes().keySet());
      final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().add("rowuuid").
          addColumnGeneric("originated").
          addColumnGeneric("modified").
          addAllColumns(attributes)).build();

      // The reader is closed by try-with-resources. MatrixException and IOException are wrapped in
      // MQLException, while MQLExceptions raised inside pass through.
      try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);) {
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);

        List<IBusinessObject> result = parser.getResult();
        // Zero rows and more than one row both fail; only a unique match is hydrated.
        if (result.isEmpty()) {
          LoggerFactory.getLogger(Matrix.class).debug("No flattable found for {}", result);
          throw new MQLException("No flattable found for " + result);
        } else if (result.size() == 1) {
          flattable.hydrate(result.get(0));
        } else {
          LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", result);
          for (IBusinessObject flattableFound : result) {
            LoggerFactory.getLogger(Matrix.class).warn("Found {}", flattableFound);
          }
          throw new MQLException("Multiple flattables found for " + result);

        }

        logger.trace("value of bo.dump() : {} ", flattable.dump());

      } catch (MatrixException | IOException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to fetch flattable", e);
      }

    } else {
      throw new MQLException("Impossible to fetch a businessobject without user, tenant and env");
    }
  }

  /**
   * Inserts a new master row from every attribute of the object. An object that already has an id
   * is routed to update instead.
   */
  @Override
  public void create(IBusinessObject flattable)
      throws MQLException {

    if (flattable.hasId()) { // we try to update an existing flattable
      update(flattable);
      return;
    }

    final MQLStatement query = new MQLFactory().add().flattable().flattablerow().master()
        .columns(flattable.getAttributes()).build();

    try {
      MQLCommand.executeBool(matrix.getContext(), query);
    } catch (MatrixException e) {
      LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
      throw new MQLException("Impossible to create businessobject", e);
    }
  }

  /**
   * Like fetch, but selects the given attribute names. A null list reloads only rowuuid,
   * originated and modified.
   */
  @Override
  public void fetch(IBusinessObject flattable, List<String> attributes)
      throws MQLException {
    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("RoleID") && flattable.hasAttribute("UserID")) {
      final MQLFactory mqlFactory = new MQLFactory();
      MQLWhere where = mqlFactory.where().where(MatrixUtil.column("UserID"), "==", flattable.getAttribute("UserID"));
      where.andWhere(MatrixUtil.column("RoleID"), "==", flattable.getAttribute("RoleID"));
      where.andWhere(MatrixUtil.column("RoleCEnv"), "==", flattable.getAttribute("RoleCEnv"));

      MQLSelect mqlSelect = mqlFactory.select().
          add("rowuuid").
          addColumnGeneric("originated").
          addColumnGeneric("modified");

      if (attributes != null) {
        mqlSelect.addAllColumns(attributes);
      }

      final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlSelect).build();

      try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);) {
        MQLParserBus parser = new MQLParserBus();
        parser.parse(reader);

        List<IBusinessObject> result = parser.getResult();
        if (result.isEmpty()) {
          LoggerFactory.getLogger(Matrix.class).debug("No flattable found for {}", flattable);
          throw new MQLException("No flattable found for " + flattable);
        } else if (result.size() == 1) {
          flattable.hydrate(result.get(0));
        } else {
          LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", flattable);
          for (IBusinessObject flattableFound : result) {
            LoggerFactory.getLogger(Matrix.class).warn("Found {}", flattableFound);
          }
          throw new MQLException("Multiple flattables found for " + flattable);

        }

      } catch (MatrixException | IOException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to fetch flattable", e);
      }

    } else {
      throw new MQLException("Impossible to fetch a businessobject without user, tenant and role");
    }

  }

  /**
   * Counts rows matching the triple: 0 gives false, 1 gives true, and more throws. A non-numeric
   * count output makes parseInt throw NumberFormatException.
   */
  @Override
  public boolean exists(IBusinessObject flattable)
      throws MQLException {
    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("RoleID") && flattable.hasAttribute("UserID")) {
      final MQLFactory mqlFactory = new MQLFactory();
      MQLWhere where = mqlFactory.where().where(MatrixUtil.column("UserID"), "==", flattable.getAttribute("UserID"));
      where.andWhere(MatrixUtil.column("RoleID"), "==", flattable.getAttribute("RoleID"));
      where.andWhere(MatrixUtil.column("RoleCEnv"), "==", flattable.getAttribute("RoleCEnv"));

      final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).count().build();

      try {
        int count = Integer.parseInt(MQLCommand.execute(matrix.getContext(), query));
        if (count == 0) {
          LoggerFactory.getLogger(Matrix.class).debug("No flattable found");
          return false;
        } else if (count == 1) {
          return true;
        }
        LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", flattable);
        throw new MQLException("Multiple flattables found for " + flattable);

      } catch (MatrixException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to fetch flattable", e);
      }

    } else {
      throw new MQLException("Impossible to fetch a businessobject without user, tenant and role");
    }
  }

  /**
   * Returns every row of one user with rowuuid and the triple, in the order the parser yields
   * them.
   */
  private List<UserRole> fetchWithWhereClauseUserID(String userId)
      throws MQLException {
    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("UserID"), "==", userId);

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlFactory.select().add("rowuuid").
        addColumn("RoleID")
        .addColumn("UserID")
        .addColumn("RoleCEnv")).build();
    try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);) {
      MQLParserBus parser = new MQLParserBus();
      parser.parse(reader);

      return parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toList());
    } catch (MatrixException | IOException e) {
      LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
      throw new MQLException("Impossible to fetch flattable", e);
    }
  }

  /**
   * Loads one row by its rowuuid with the object's current attribute names. The where clause is a
   * raw "rowuuid==" string, with the same zero/one/many rules as fetch.
   */
  protected void fetchWithWhereClauseId(String rowUUId, IBusinessObject flattable)
      throws MQLException {
    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where();
    where.where("rowuuid==" + rowUUId);

    ArrayList<String> attributes = new ArrayList<>(flattable.getAttributes().getAttributes().keySet());
    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where)
        .select(mqlFactory.select().add("rowuuid").
        addColumnGeneric("originated").
        addColumnGeneric("modified").
        addAllColumns(attributes))
        .build();

    try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);) {
      MQLParserBus parser = new MQLParserBus();
      parser.parse(reader);

      List<IBusinessObject> result = parser.getResult();
      if (result.isEmpty()) {
        LoggerFactory.getLogger(Matrix.class).debug("No flattable found for {}", flattable);
        throw new MQLException("No flattable found for " + flattable);
      } else if (result.size() == 1) {
        flattable.hydrate(result.get(0));
      } else {
        LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for {}", flattable);
        for (IBusinessObject flattableFound : result) {
          LoggerFactory.getLogger(Matrix.class).warn("Found {}", flattableFound);
        }
        throw new MQLException("Multiple flattables found for " + flattable);

      }

    } catch (MatrixException | IOException e) {
      LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
      throw new MQLException("Impossible to fetch flattable", e);
    }
  }

  /**
   * Writes only the UserID column of the row, which is why the rename methods use it instead of
   * update.
   */
  private void updateSpecificAttribute(IBusinessObject flattable)
      throws MQLException {
    // check UserRole to update

    logger.trace("the rowuuid of flattable : {}", flattable.getId());

    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("UserID") && flattable.hasAttribute("RoleID")) {
      // Without an id, the row is first looked up by its triple, and that fetch throws if there is
      // no unique match.
      if (!flattable.hasId()) {// we try to update the values in an existing flattable
        fetch(flattable);
      }

      final MQLStatement statement = new MQLFactory().flattableQuery().modify().flattablerow(flattable.getId())
          .master().attribute("UserID", flattable.getAttribute("UserID")).build();

      try {
        MQLCommand.executeBool(matrix.getContext(), statement);
        LoggerFactory.getLogger(Matrix.class).debug("update rel ok ");
      } catch (MatrixException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to update relationship", e);
      }

    } else {
      throw new MQLException("Impossible to update a businessobject without user, tenant or role");
    }
  }

  /**
   * Deletes one master row. It resolves the id by triple if needed, then disconnects every detail
   * relation recorded for that id, and only then removes the row.
   */
  @Override
  public void delete(IBusinessObject flattable)
      throws MQLException, MatrixException {
    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("UserID") && flattable.hasAttribute("RoleID")) {
      if (!flattable.hasId()) {// delete an existing flattable
        fetch(flattable);
      }

      // Detail relations are fetched and disconnected only when existsDetail reports some for this
      // row id.
      if (new RelationshipRepositoryFlatTableImpl(matrix).existsDetail(flattable.getId())) {
        Set<ApplicableRoleOn> all = new HashSet<>();
        try {
          all = new RelationshipRepositoryFlatTableImpl(matrix).fetchDetail( flattable.getId(), flattable);
        } catch (MatrixException e) {
          LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
          // A MatrixException from fetchDetail is rethrown as a new MatrixException with a fixed
          // message.
          throw new MatrixException("Impossible to fetch flattable ApplicableRole On with this id ");
        }

        for (ApplicableRoleOn ap: all) {
          new RelationshipRepositoryFlatTableImpl(matrix).disconnect(ap);
        }
      }

      final MQLStatement statement = new MQLFactory().flattableQuery().delete().flattablerow(flattable.getId()).master()
          .build();

      try {
        MQLCommand.executeBool(matrix.getContext(), statement);
      } catch (MatrixException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to delete flattable Master", e);
      }

    } else {
      throw new MQLException("Impossible to delete a businessobject without user, tenant or role");
    }

  }

  /**
   * Rewrites all attributes of the row identified by id, looking it up by triple first if the
   * object has none.
   */
  @Override
  public void update(IBusinessObject flattable)
      throws MQLException {

    if (flattable.hasAttribute("RoleCEnv") && flattable.hasAttribute("UserID") && flattable.hasAttribute("RoleID")) {
      if (!flattable.hasId()) {// we try to update the values in an existing flattable
        fetch(flattable);
      }

      final MQLStatement statement = new MQLFactory().flattableQuery().modify().flattablerow(flattable.getId())
          .master().attributes(flattable).build();
      try {
        MQLCommand.executeBool(matrix.getContext(), statement);
        LoggerFactory.getLogger(Matrix.class).debug("update rel ok ");
      } catch (MatrixException e) {
        LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
        throw new MQLException("Impossible to update relationship", e);
      }

    } else {
      throw new MQLException("Impossible to update a businessobject without user, tenant or role");
    }
  }

  /**
   * Counts the user roles on the platform given in parameter.
   *
   * @param tenant the platform to count the user roles on
   * @return the number of user roles on the given platform
   */
  @Override
  public Integer countByPlatform(final ComputingEnvironment tenant)
      throws MatrixException {

    PCS pcs = new PCS("count-countByPlatform");

    final MQLFactory mqlFactory = new MQLFactory();
    // The environment is matched by name, not by physical id.
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleCEnv"), "==", tenant.getName());

    final MQLStatement statement = mqlFactory.flattableQuery().query().master().where(where).count().build();
    pcs.lap("ready");
    // The command output is parsed as an integer and fails with NumberFormatException if it is not
    // numeric.
    return new Integer(MQLCommand.execute(matrix.getContext(), statement));

  }

  /**
   * Counts the licensed user roles with the given role on the given platform.
   *
   * @param tenantName name of the environment
   * @param role the role attribute
   * @return the number of licensed user roles with the given role on the given platform
   */
  @Override
  public Integer countByPlatformAndByRoleAndIsLicensed(String tenantName, String role)
      throws MatrixException {
    return countByPlatformAndByRole(tenantName, role, true);
  }

  /**
   * Counts the user roles with the given role on the given platform.
   *
   * @param tenantName name of the environment
   * @param role the role attribute
   * @return the number of user roles with the given role on the given platform
   */
  @Override
  public Integer countByPlatformAndByRole(String tenantName, String role)
      throws MatrixException {

    return countByPlatformAndByRole(tenantName, role, false);
  }

  /**
   * Shared count for both public variants. isLicenseCheck adds the RoleLicensed == TRUE condition
   * and a suffix on the timer name.
   */
  private Integer countByPlatformAndByRole(String tenantName, String role, boolean isLicenseCheck)
      throws MatrixException {

    PCS pcs = new PCS("countByPlatformAndByRole" + (isLicenseCheck ? "AndIsLicensed" : ""));

    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where();
    where.where(MatrixUtil.column("RoleCEnv"), "==", tenantName);
    where.andWhere(MatrixUtil.column("RoleID"), "==", role);

    if (isLicenseCheck) {
      where.andWhere(MatrixUtil.column("RoleLicensed"), "==", "TRUE");
    }

    final MQLStatement statement = mqlFactory.flattableQuery().query().master().where(where).count().build();
    pcs.lap("ready");
    Integer buff = new Integer(MQLCommand.execute(matrix.getContext(), statement));

    pcs.lap("execute").log();
    return buff;
  }

  /**
   * Reports whether any row on the tenant, among the given role ids, is unlicensed or
   * unrestricted.
   */
  @Override
  public boolean existsByRolesIdsAndIsLicensedFalseOrIsRestrictedFalse(String tenantName, Set<String> roleIds)
      throws MQLException, MatrixException {
    final MQLFactory mqlFactory = new MQLFactory();

    // The two flag tests are OR-ed in a separate MQLWhere and then appended to the AND chain as a
    // single clause.
    MQLWhere where3 = mqlFactory.where().where(MatrixUtil.column("RoleLicensed"), "==", "FALSE");
    where3.orWhere(MatrixUtil.column("RoleRestricted"), "==", "FALSE");

    MQLWhere where2 = mqlFactory.where()
        .where(MatrixUtil.column("RoleID"), "matchlist", Util.dump(roleIds));
    where2.andWhere(MatrixUtil.column("RoleCEnv"), "==", tenantName);
    where2.andWhere(where3.clause());

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where2).count().build();

    try {
      int count = Integer.parseInt(MQLCommand.execute(matrix.getContext(), query));
      // A count of 0 means false and any positive count means true, since several roles or users
      // can match. With roleIds {A,B} and two matching rows, it returns true.
      if (count == 0) {
        LoggerFactory.getLogger(Matrix.class).debug("No flattable found");
        return false;
      } else if (count >= 1) {
        return true;
      }
      LoggerFactory.getLogger(Matrix.class).warn("Multiple flattables found for this roleids : {} and this env : {}",
          roleIds, tenantName);
      throw new MQLException("Multiple flattables found in the method existsByRolesIdsAndIsLicensedFalseOrIsRestrictedFalse ");

    } catch (MatrixException e) {
      LoggerFactory.getLogger(Matrix.class).error(e.getMessage(), e);
      throw new MQLException("Impossible to fetch flattable", e);
    }

  }

  /**
   * These factory methods hand out UserRoleImpl instances, so callers deal only with the UserRole
   * interface.
   */
  @Override
  public UserRole getUserRole() {
    return new UserRoleImpl();
  }

  @Override
  public UserRole getUserRole(IBusinessObject flatTableRow) {
    return new UserRoleImpl(flatTableRow);
  }

  @Override
  public UserRole getUserRole(String roleId, String userId, String tenantId) {
    return new UserRoleImpl(roleId, userId, tenantId);
  }
  /**
   * Appends RoleID, UserID and RoleCEnv when absent, modifying the caller's list, so results can
   * always be keyed and fetched by triple. The list must be non-null and modifiable; for example,
   * ["Casualhour"] becomes ["Casualhour","RoleID","UserID","RoleCEnv"].
   */
  private void addMandatoryAttributesIfMissing(List<String> columnList) {

    List<String> mandatoryAttributes = new ArrayList<>();

    mandatoryAttributes.add("RoleID");
    mandatoryAttributes.add("UserID");
    mandatoryAttributes.add("RoleCEnv");

    for (String attribute : mandatoryAttributes) {
      if (!columnList.contains(attribute)) {
        columnList.add(attribute);
      }
    }
  }

  /**
   * Returns one user's rows for one role across the given tenants, with the caller's columns plus
   * the triple.
   */
  @Override
  public List<UserRole> getUserRolesPCS(final String rolesName, final String usersName, Set<String> tenantsName, List<String> attributes)
      throws MatrixException, MQLException {

    PCS pcs = new PCS("userRole-getUserRolesPCS");

    final MQLFactory mqlFactory = new MQLFactory();
    MQLSelect mqlSelect = mqlFactory.select().add("rowuuid");
    addMandatoryAttributesIfMissing(attributes);

    mqlSelect.addAllColumns(attributes);
    MQLWhere where = mqlFactory.where();
    // get From userId
    where.where(MatrixUtil.column("UserID"), "==", usersName);
    where.andWhere(MatrixUtil.column("RoleID"), "==", rolesName);
    where.andWhere(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(tenantsName));

    final MQLStatement query = mqlFactory.flattableQuery().query().master().where(where).select(mqlSelect).build();
    pcs.lap("ready");

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
    pcs.lap("execute");
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);
    pcs.lap("parse");
    List<UserRole> ret = parser.getResult().stream().map(UserRoleImpl::new).collect(Collectors.toList());
    pcs.lap("map").log();
    return ret;

  }

  /**
   * Lists the user's ROLE_WU rows from the view as MQLObjects, each with isLicensed, RoleID and
   * the names of its WU environments under "WU". Matrix and MQL errors are logged, and whatever
   * was built so far is returned.
   */
  @Override
  public List<MQLObject> getWU(String userId) {
    List<MQLObject> result = new ArrayList<>();

    final MQLFactory mqlFactory = new MQLFactory();
    // RoleType is compared with the enum constant's string form.
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleType"), "==", UserRole.Type.ROLE_WU.toString());
    where.andWhere(MatrixUtil.column("UserID"), "==", userId);
    MQLSelect select = mqlFactory.select().add("rowuuid")
    .addColumn("RoleID")
    .addColumn("UserID")
    .addColumn("RoleCEnv")
    .addColumn("ComputingEnvPID")
    .addColumn("RoleLicensed");

    final MQLStatement query = mqlFactory.flattableQuery().query()
    .view()
    .where(where)
    .select(select)
    .build();

    try {
      final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

      MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
      parser.parse(reader,true);

      Set<String> computingEnvPhysicalIdList = new HashSet<>();
      Map<String, List<String>> mapPidByRowUuid = new HashMap<>();
      Map<String, MQLObject> mapObjectByRowUuid = new HashMap<>();
      if(!parser.getResult().isEmpty()) {
        for(IRelationship relations : parser.getResult()) {
          // Rows with an empty ComputingEnvPID are skipped and contribute neither an id nor an
          // object.
          if(!relations.getAttribute("ComputingEnvPID").isEmpty() && relations.getAttribute("ComputingEnvPID") != null) {

            computingEnvPhysicalIdList.add(relations.getAttribute("ComputingEnvPID"));
            // Rows sharing a rowuuid pool their physical ids into one list, and the last such
            // row's object is kept.
            if(!mapPidByRowUuid.containsKey(relations.getAttribute("rowuuid"))) {
              mapPidByRowUuid.put(relations.getAttribute("rowuuid"), new ArrayList<>());
            }
            mapPidByRowUuid.get(relations.getAttribute("rowuuid")).add(relations.getAttribute("ComputingEnvPID"));

            MQLObject currentObject = new MQLObject("UserRole",relations.getAttribute("rowuuid"));
            currentObject.setAttribute("isLicensed", relations.getAttribute("RoleLicensed"));
            currentObject.setAttribute("RoleID", relations.getAttribute("RoleID"));
            mapObjectByRowUuid.put(relations.getAttribute("rowuuid"), currentObject);
          }
        }
        // All collected physical ids are resolved to WU environments in one batch call.
        Set<ComputingEnvironment> setWU = ComputingEnvironmentUtil.fetchWUWithPhysicalid(matrix, computingEnvPhysicalIdList);
        Map<String,String> mapWUNameByPID = new HashMap<>();
        setWU.forEach(wu -> mapWUNameByPID.put(wu.getPhysicalid(),wu.getName()));

        for(Map.Entry<String,List<String>> pids : mapPidByRowUuid.entrySet()) {
          // Ids that resolved to no WU map to "" and are dropped. Ids [p1, p2] with only p1 known
          // give a single-name list.
          List<String> nameMWList = pids.getValue().stream().map(pid ->{
            if (mapWUNameByPID.containsKey(pid)) {
              return mapWUNameByPID.get(pid);
            }
            return "";
          }).filter(name -> !name.isEmpty()).collect(Collectors.toList());
          mapObjectByRowUuid.get(pids.getKey()).setAttribute("WU",nameMWList);
          // Results follow HashMap iteration, so their order is unspecified.
          result.add(mapObjectByRowUuid.get(pids.getKey()));
        }
      logger.trace("value of result : {} ", result);
      }

    } catch (MatrixException | MQLException e) {
      logger.error("Error during getLicensesPlatform : {}", e);
    }

    return result;
  }

  /**
   * Lists the user's rows whose type counts as a licensed platform, each with the names of its WA
   * environments under "licensedPlatform". Errors are logged and the list built so far is
   * returned.
   */
  @Override
  public List<MQLObject> getLicensedPlatform(String userId) {

    List<MQLObject> result = new ArrayList<>();

    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("UserID"), "==", userId);
    MQLSelect select = mqlFactory.select().add("rowuuid")
    .addColumn("RoleID")
    .addColumn("UserID")
    .addColumn("RoleCEnv")
    .addColumn("RoleType")
    .addColumn("ComputingEnvPID")
    .addColumn("RoleLicensed");

    final MQLStatement query = mqlFactory.flattableQuery().query()
    .view()
    .where(where)
    .select(select)
    .build();
    try {
      final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);

      MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
      parser.parse(reader,true);

      Set<String> computingEnvPhysicalIdList = new HashSet<>();
      Map<String, List<String>> mapPidByRowUuid = new HashMap<>();
      Map<String, MQLObject> mapObjectByRowUuid = new HashMap<>();
      List<IRelationship> listRel = parser.getResult();
      if(!listRel.isEmpty()) {

        for(IRelationship relations : listRel) {

          // WA rows count only when RoleLicensed parses as true, which is case-insensitive, so
          // "TRUE" qualifies. WU, CUSTOMROLE and CUSTOMAPP rows count regardless of the flag, and
          // all rows need a non-empty physical id.
          if(((relations.getAttribute("RoleType").equals(UserRole.Type.ROLE_WA.toString()) && Boolean.parseBoolean(relations.getAttribute("RoleLicensed")))||
              relations.getAttribute("RoleType").equals(UserRole.Type.ROLE_WU.toString())||
              relations.getAttribute("RoleType").equals(UserRole.Type.CUSTOMROLE.toString())||
              relations.getAttribute("RoleType").equals(UserRole.Type.CUSTOMAPP.toString())
          )&&
              relations.getAttribute("ComputingEnvPID")!= null &&
              !relations.getAttribute("ComputingEnvPID").isEmpty()) {

            computingEnvPhysicalIdList.add(relations.getAttribute("ComputingEnvPID"));
            if(!mapPidByRowUuid.containsKey(relations.getAttribute("rowuuid"))) {
              mapPidByRowUuid.put(relations.getAttribute("rowuuid"), new ArrayList<>());
            }
            mapPidByRowUuid.get(relations.getAttribute("rowuuid")).add(relations.getAttribute("ComputingEnvPID"));

            MQLObject currentObject = new MQLObject("UserRole",relations.getAttribute("rowuuid"));
            currentObject.setAttribute("isLicensed", relations.getAttribute("RoleLicensed"));
            currentObject.setAttribute("RoleID", relations.getAttribute("RoleID"));
            mapObjectByRowUuid.put(relations.getAttribute("rowuuid"), currentObject);
          }
        }
        // The batch lookup is skipped when no row qualified, and the result then stays empty.
        if(!computingEnvPhysicalIdList.isEmpty()) {
          Set<ComputingEnvironment> setWA = ComputingEnvironmentUtil.fetchWAWithPhysicalid(matrix, computingEnvPhysicalIdList);
          Map<String,String> mapWAName = new HashMap<>();
          setWA.forEach(wa -> mapWAName.put(wa.getPhysicalid(),wa.getName()));

          for(Map.Entry<String,List<String>> pids : mapPidByRowUuid.entrySet()) {
            List<String> nameMWList = pids.getValue().stream().map(pid ->{
              // Physical ids not resolved to a WA are dropped from the name list.
              if (mapWAName.containsKey(pid)) {
                return mapWAName.get(pid);
              }
              return "";
            }).filter(name -> !name.isEmpty()).collect(Collectors.toList());
            mapObjectByRowUuid.get(pids.getKey()).setAttribute("licensedPlatform",nameMWList);
            result.add(mapObjectByRowUuid.get(pids.getKey()));
          }
        }
      }
    } catch (MatrixException | MQLException e) {
      logger.error("Error during getLicensesPlatform : {}", e);
    }
    return result;
  }

  /**
   * Groups the rows with RoleID "IFW" by tenant, keeping only users that ProbeUtil lists as
   * members of that tenant.
   */
  @Override
  public Map<String, Set<UserRole>> getUsersIFWPerTenant() throws MatrixException, MQLException {

    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleID"), "==", "IFW");

    final MQLStatement query = mqlFactory.flattableQuery().query().master()
    .where(where)
    .select(mqlFactory.select()
        .add("rowuuid")
        .addColumn("RoleCEnv")
        .addColumn("UserID")).build();

    final Reader reader = MQLCommand.executeStreamed(matrix.getContext(), query);
    MQLParserBus parser = new MQLParserBus();
    parser.parse(reader);

    Map<String, Set<UserRole>> result = new HashMap<>();
    // The member map is keyed by tenant name; each value holds that tenant's member user ids.
    Map<String, Set<String>> memberPerTenant = ProbeUtil.getMembersPerTenant(matrix);
    for(IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);

      // A tenant absent from the member map logs one warning per row and adds nothing.
      if(memberPerTenant.get(userRole.getComputingEnvironment()) != null) {

        if(memberPerTenant.get(userRole.getComputingEnvironment()).contains(userRole.getUserID())) {

          Set<UserRole> buildSet;
          // The first kept row for a tenant creates its set; later rows reuse it.
          if(!result.containsKey(userRole.getComputingEnvironment())) {
            buildSet = new HashSet<>();
            result.put(userRole.getComputingEnvironment(),buildSet);
          }else {
            buildSet = result.get(userRole.getComputingEnvironment());
          }
          buildSet.add(userRole);
        }
      }else {
        logger.warn("User Role {} exists -> All users on tenant {} are denied or there is no user on this tenant",
            userRole.getName(),
            userRole.getComputingEnvironment());
      }
    }

    return result;
  }

  /**
   * Maps the user's rows on one environment by role name; a later row with the same name replaces
   * the earlier one.
   */
  @Override
  public Map<String, UserRole> getSingleUserRoles(String userId, String computingEnv)
      throws MatrixException, MQLException {
    Map<String, UserRole> result = new HashMap<>();
    PCS pcs = new PCS("userRole-getSingleUserProducts");
    logger.trace("userRole-getSingleUserProducts with users {} and environments {}", userId,
        computingEnv);
    MQLParserBus parser = fetchSingleUserProducts(userId, computingEnv);

    for (IBusinessObject bo : parser.getResult()) {
      UserRole userRole = new UserRoleImpl(bo);
      result.put(userRole.getName(), userRole);
    }

    pcs.lap("done").log();
    logger.trace("done UserRoles()");
    return result;
  }

  /**
   * Startup path: the same query as getUserProducts, but each license is built as a
   * LicenseStartup.
   */
  @Override
  public Assignation getUserProductsStartup(String userId, Set<String> computingEnvs)
      throws MatrixException, MQLException {
    Set<String> users = new HashSet<>();
    users.add(userId);
    return getUserProducts(users, computingEnvs, true);
  }

  /**
   * Builds licenses from getUserRoles with no role filter, as LicenseStartup or as License with
   * the A2X flag depending on isStartUp.
   */
  @Override
  public Assignation getUserProducts(Set<String> usersName, Set<String> tenantsName, boolean isStartUp)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("userRole-getUserProducts");
    logger.trace("userRole-getUserProducts with users {} and environments {}", Util.dump(usersName),
        Util.dump(tenantsName));
    Assignation result = new Assignation();

    for (UserRole userRole : getUserRoles(usersName, tenantsName)) {

      int casual = 0;
      // An empty Casualhour counts as 0; other non-numeric text throws NumberFormatException.
      if (!userRole.getCasualhour().isEmpty()) {
        casual = Integer.parseInt(userRole.getCasualhour());
      }

      License license;

      if (isStartUp) {

        // The startup variant takes the group list but no A2X flag.
        license = new LicenseStartup(userRole.getRoleID(),
            userRole.getOnlineinstance(), casual, true, userRole.isLicensed(),
            userRole.isRestricted(), userRole.getGroups());
      } else {

        license = new License(userRole.getRoleID(),
            userRole.getOnlineinstance(), casual, true, userRole.isLicensed(),
            userRole.isRestricted(), userRole.getGroups(), userRole.isA2x());
      }

      result.add(userRole.getUserID(), userRole.getComputingEnvironment(), license);

    }

    pcs.lap("done").log();

    logger.trace("done getProducts()");
    return result;
  }

  /**
   * Counts licenses across the given tenants through the MQL driver. Roles whose id starts with
   * "MAP" in any case are excluded, and the result is the size of the Assignation's license
   * collection, not the raw row count.
   */
  @Override
  public Integer countOfRoleByPlatform(Map<String, ComputingEnvironment> mapTenant)
      throws MatrixException, MQLException {
    PCS pcs = new PCS("count-countOfRoleByPlatform");

    // A list declared before the lambda is needed because the forEach lambda can only add to an
    // effectively final reference.
    List<UserRole> allUserRole = new ArrayList<>();
    // Table name used by the driver-built queries.
    final String MASTER = "UserRole";
    // Tenant names, the map's keys, are matched with matchlist using a comma separator.
    final QueryBuilder query = MQLQueryFactory.mql().query().flattablerow(MASTER).master()
          .where(MQLQueryFactory.is(MQLQueryFactory.col().column("RoleCEnv")).matchlist(Util.dump(mapTenant.keySet()), ","))

          .select("rowuuid"
              , MQLQueryFactory.col().column("RoleID").toString()
              , MQLQueryFactory.col().column("Casualhour").toString()
              , MQLQueryFactory.col().column("Onlineinstance").toString()
              , MQLQueryFactory.col().column("RoleLicensed").toString()
              , MQLQueryFactory.col().column("RoleRestricted").toString()
              , MQLQueryFactory.col().column("RoleGranted").toString()
              , MQLQueryFactory.col().column("UserID").toString()
              , MQLQueryFactory.col().column("RoleCEnv").toString()
              )
          .tcl();

    pcs.lap("ready");

    if (logger.isDebugEnabled()) {
      logger.debug("Value of query for granted role count: {}", query.toString());
    }

    final MQLDriver driver = new MQLDriver(matrix.getContext());

    driver.executeFlat(query).forEach(t -> {
      allUserRole.add(new UserRoleImpl(t));
    });

    pcs.lap("execute");

    Assignation result = new Assignation();
    allUserRole.forEach(t -> {
      // Uppercasing first means "map1" and "MAP1" are both excluded.
      if (!t.getRoleID().toUpperCase().startsWith("MAP")) {
        int casual = 0;
        if (!t.getCasualhour().isEmpty()) {
          casual = Integer.parseInt(t.getCasualhour());
        }

        License license = new License(t.getRoleID(),
            t.getOnlineinstance(), casual, true, t.isLicensed(),
            t.isRestricted());
        // The granted flag is set separately because the constructor used here does not take it.
        license.setGranted(t.isGranted());
        result.add(t.getUserID(), t.getComputingEnvironment(), license);
      }
    });
    // The license strings are gathered only when debug logging is on, so the extra work is skipped
    // otherwise.
    if (logger.isDebugEnabled()) {
      Set<String> set = new HashSet<>();
      result.getLicenses().forEach(t -> {
        set.add(t.toString());
      });
      logger.debug("For the platforms {}, Count with license and assignation method is (excluding custom app) : {} " +
          "and the licenses granted are  : {}", mapTenant.keySet().toString(), result.getLicenses().size(), Util.dump(set));
    }

    pcs.log();

    return result.getLicenses().size();
  }

  /**
   * Raw row count over the given tenants, with no MAP exclusion and no license building.
   */
  @Override
  public Integer countOfRoleByPlatformPCS(Map<String, ComputingEnvironment> mapTenant)
      throws MatrixException {
    PCS pcs = new PCS("count-countOfRoleByPlatform");
    final MQLFactory mqlFactory = new MQLFactory();
    MQLWhere where = mqlFactory.where().where(MatrixUtil.column("RoleCEnv"), "matchlist", Util.dump(mapTenant.keySet()));

    final MQLStatement statement = mqlFactory.flattableQuery().query().master().where(where).count().build();
    pcs.lap("ready");
    Integer buff = Integer.valueOf(MQLCommand.execute(matrix.getContext(), statement));

    pcs.lap("execute").log();

    return buff;
  }

  /**
   * Returns true when at least one qualifying row exists. On the environment, a row qualifies if
   * its role is in the cross-company list and it is unlicensed or unrestricted. When a linked
   * environment name is set, any unlicensed row there also qualifies through the OR branch.
   */
  @Override
  public boolean isCrossCompanyDisabled(ComputingEnvironment env, Set<String> crossCompanyRoleIds)
      throws IOException, MatrixException {
    final String MASTER = "UserRole";
    MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
    WhereBuilder where1 = MQLQueryFactory.is(MQLQueryFactory.col().column("RoleCEnv")).eq(env.getName());
    where1.and(MQLQueryFactory.col().column("RoleID").toString()).matchlist(Util.dump(crossCompanyRoleIds), ",");
    WhereBuilder where2 = MQLQueryFactory.is(MQLQueryFactory.col().column("RoleLicensed")).eq("FALSE");
        where2.or(MQLQueryFactory.col().column("RoleRestricted").toString()).eq("FALSE");
    // The flag pair is bracketed so its OR stays grouped inside the AND chain.
    where1.and((where2).bracket().toString());

    if (!env.getLinkedEnvironment().isEmpty()) {
      WhereBuilder where3 = MQLQueryFactory.is(MQLQueryFactory.col().column("RoleCEnv")).eq(env.getLinkedEnvironment());
      where3.and(MQLQueryFactory.col().column("RoleLicensed").toString()).eq("FALSE");
      where1.or(where3.bracket().toString());
    }

    // limit(1) stops at the first matching row, since only existence matters.
    final QueryBuilder query = MQLQueryFactory.mql().query().flattablerow(MASTER).master()
          .where(where1)
          .limit(1)
          .select("rowuuid"
              )
          .tcl();

    if (logger.isDebugEnabled()) {
      logger.debug("Query for isCrossCompanyDisabled : {}", query.toString());
    }
    // A non-empty result means at least one matching row, so the method reports true.
    return !driver.execute(query).isEmpty();
  }
}
