/*
 * Applies a batch of users-group changes for one tenant. Changes are collected per group id
 * through addChangeList, and run() walks them, either removing a group, removing a member's role,
 * or granting the group's role to a new member. The two member handlers open a read-only
 * transaction on the shared Matrix, check the group, person, tenant membership and casual status,
 * and abort it before calling LicensesServices. Exceptions from the handlers are caught and logged
 * per change, so the remaining changes and groups still run.
 */
package com.lanvebex.i3dx.appsservices.group;

import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UsersGroup;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.UsersGroupUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.messagebus.UsersGroupSyncConstants;
import com.lanvebex.i3dx.appsservices.messagebus.UsersGroupSyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersGroupSyncJob implements Runnable, UsersGroupSyncConstants {

	static final Logger logger = LoggerFactory.getLogger(UsersGroupSyncJob.class);

	private Matrix m;
	private final String tenant;

	/**
	 * Maps a group id, possibly wrapped in angle brackets, to its changes; it is a plain HashMap
	 * with no synchronization, filled by addChangeList and read by run().
	 */
	private final Map<String, List<UsersGroupSyncChange>> mapOfChanges;

	public UsersGroupSyncJob(Matrix m, String tenant, Long syncGen) throws MatrixException {
		this.m = m;
		this.tenant = tenant;
		this.mapOfChanges = new HashMap<>();
	}

	public String getTenant() {
		return tenant;
	}

	/**
	 * Returns null when no list was added for that group id.
	 */
	public List<UsersGroupSyncChange> getChangeList(String groupUID) {
		return this.mapOfChanges.get(groupUID);
	}

	/**
	 * A second call with the same group id replaces the earlier list rather than appending to it.
	 */
	public void addChangeList(String groupUID, List<UsersGroupSyncChange> lst) {
		this.mapOfChanges.put(groupUID, lst);
	}

	@Override
	public void run() {
		mapOfChanges.forEach((groupUid, changes) -> {

			// Strips one pair of angle brackets, so "<abc>" becomes "abc", before the id is used
			// for lookups.
			if (groupUid.startsWith("<") && groupUid.endsWith(">")) {
				groupUid = groupUid.substring(1, groupUid.length() - 1);
			}

			for (UsersGroupSyncChange change : changes) {

				// Only REMOVE and ADD are acted on: a REMOVE of the rdf type triple means the
				// group itself was deleted, while foaf member triples remove or add one user.
				// Other predicates under these operations are ignored without logging.
				if (change.operation.equals("REMOVE")) {
					if (change.predicate.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>")) {
						try {
							logger.debug("Group {} has been removed from UsersGroup service", groupUid);
							removeGroup(groupUid);
						} catch (Exception e) {
							logger.error("Error when trying to remove group " + groupUid, e);
						}
					} else if (change.predicate.equals("<http://xmlns.com/foaf/0.1/member>")) {
						String userUid = UsersGroupSyncUtil.rdf2erUser(change.object);
						logger.debug("User {} has been removed from the group {} from UsersGroup service", userUid, groupUid);
						try {
							// The group is looked up here and passed in; removeUserToGroup aborts
							// without ungranting when it is null.
							UsersGroup group = UsersGroupUtil.getUsersGroup(m, tenant, groupUid);
							removeUserToGroup(userUid, group);
						} catch (Exception e) {
							logger.error("Error when trying to remove userUid " + userUid + " from the group " + groupUid, e);
						}
					}
				}

				else if (change.operation.equals("ADD")) {

					if (change.predicate.equals("<http://xmlns.com/foaf/0.1/member>")) {
						String userUid = UsersGroupSyncUtil.rdf2erUser(change.object);
						logger.debug("User {} has been added to the group {} from UsersGroup service", userUid, groupUid);
						try {
							grantGroupRoles(userUid, groupUid);
						} catch (Exception e) {
							logger.error("Error when trying to add user " + userUid + " to group " + groupUid, e);
						}
					}

				} else {
					logger.debug("This change does not affect us -> do nothing");
				}
			}
		});
	}

	/**
	 * Grants the group's role to one user only if the group exists, the person is found by id or
	 * by platform login, the person has a Has Members relation to the tenant, and, for a casual
	 * person, the role's licenses are all custom. Each failed check aborts the read-only
	 * transaction and returns without error.
	 */
	private void grantGroupRoles(String userUid, String groupUid) throws Exception {
		PCS pcs = new PCS("Usersgroup job - grantGroupRoles");
		m.beginTransactionReadOnly();
		// Tracks whether the read-only transaction is still open, so the catch block aborts only
		// while it is; after the explicit abort before granting, an exception from grantLicenses
		// is rethrown without a second abort.
		boolean readOnlyOpen = true;
		try {
		UsersGroup group = UsersGroupUtil.getUsersGroup(m, tenant, groupUid);
		pcs.lap("check-group");

		if (group != null) {
			ComputingEnvironment ce = new ComputingEnvironment(tenant);
			logger.debug("Add user {} to group {}", userUid, groupUid);

			Person person = BusinessObjectFactory.getInstance().getPerson(userUid);
			List<String> selectList = new ArrayList<>();
			selectList.add("PersonUniqueID");
			selectList.add("Email Address");
			selectList.add("First Name");
			selectList.add("Last Name");
			if (m.existsAndFetch(person, selectList)) {
				logger.debug("User {} exists", userUid);
				pcs.lap("check-person");
			} else {
				// maybe it is a platform login
				person = PersonServices.fetchByLoginAndByPlatform(m, userUid, ce);
				if (person == null) {
					// person does not exist -> nothing to do!
					logger.error("User {} does not exist", userUid);
					m.abort();
					pcs.log();
					return;
				}
			}
			// check that person is a member of the tenant
			HasMembers hasMembers = new HasMembers(person, ce);
			if (!m.exists(hasMembers)) {
				logger.error("relation Has Members does not exist beetween {} and {}", person, tenant);
				m.abort();
				pcs.log();
				return;
			}
			pcs.lap("check-hasMembers");

			List<String> relSelectList = new ArrayList<>();
			relSelectList.add("User Casual");
			m.fetchHasMembersAttributes(hasMembers, relSelectList);
			pcs.lap("fetch-hasMembers");

			// A non-zero User Casual value marks a casual member, who is granted the role only
			// when ProductUtil.isAllCustom returns true for the role's parsed licenses against the
			// environment prerequisites.
			if (hasMembers.getCasual() != 0) {
				// this person is a casual
				// now check isAllCustom
				PackagingServices packServices = new PackagingServices();
				boolean result = ProductUtil.isAllCustom(LicenseUtil.getParseLicenses(m, group.getRole()), packServices.prerequisite(m, ce));
				logger.debug("isAllCustom = {}", result);
				pcs.lap("compute-isAllCustom");

				if (result == false) {
					logger.error("User {} is a casual user -> don't grant roles", person);
					m.abort();
					pcs.log();
					return;
				}
			}

			// Here, we close the current transaction
			m.abort();
			readOnlyOpen = false;

			// now grant roles
			GrantLicense result = LicensesServices.grantLicenses(m, Arrays.asList(person), group.getRole(), tenant, groupUid, Locale.ENGLISH);
			logger.debug("Result for user : message => {} -> code {}", result.getMessage(), result.getCode());
			result.getStatus().stream().forEach(status -> logger.debug("Tenant {} - User {} : {}", status.getId(), status.getUsers().get(0).getId(), status.getUsers().get(0)));

			pcs.lap("grant-roles");
		} else {
			m.abort();
			pcs.log();
		}
		} catch (Exception e) {
			if (readOnlyOpen) {
				m.abort();
			}
			throw e;
		}
	}

	/**
	 * Removes the group's role from one user, with the same person and membership checks as
	 * grantGroupRoles plus a check that the tenant's environment exists. Every failed check aborts
	 * and returns, so an unknown user or a missing relation is not an error for the caller.
	 */
	private void removeUserToGroup(String userUid, UsersGroup group) throws Exception {
		m.beginTransactionReadOnly();
		boolean readOnlyOpen = true;
		try {
		if (group != null) {
			ComputingEnvironment ce = new ComputingEnvironment(tenant);
			String groupUid = group.getUuid();
			logger.debug("Delete user {} from group {}", userUid, groupUid);

			Person person = BusinessObjectFactory.getInstance().getPerson(userUid);
			List<String> selectList = new ArrayList<>();
			selectList.add("PersonUniqueID");
			selectList.add("Email Address");
			selectList.add("First Name");
			selectList.add("Last Name");
			if (m.existsAndFetch(person, selectList)) {
				// person is ready to delete for group
				logger.info("User {} ({}) exists", person.getName(), person.getLogin(m));
			} else {
				// maybe it is a platform login
				person = PersonServices.fetchByLoginAndByPlatform(m, userUid, ce);
				if (person == null) {
					// person does not exist -> nothing to do!
					logger.error("User {} does not exist", userUid);
					m.abort();
					return;
				}
				logger.info("Found user {} with login {}", person.getName(), userUid);
			}
			// check that the environment exists
			if (!m.exists(ce)) {
				logger.error("ComputingEnvironment {} does not exist", tenant);
				m.abort();
				return;
			}
			List<String> selectEnv = new ArrayList<>();
			selectEnv.add("Environment Type");
			m.fetch(ce, selectEnv);

			HasMembers hasMembers = new HasMembers(person, ce);
			if (!m.exists(hasMembers)) {
				logger.error("relation Has Members does not exist between {} and {}", person.getName(), tenant);
				m.abort();
				return;
			}

			// Unlike grantGroupRoles, the whole relation is fetched rather than only the User
			// Casual attribute.
			m.fetch(hasMembers);

			if (hasMembers.getCasual() != 0) {
				// this person is a casual
				// now check isAllCustom
				PackagingServices packServices = new PackagingServices();
				boolean result = ProductUtil.isAllCustom(LicenseUtil.getParseLicenses(m, group.getRole()), packServices.prerequisite(m, ce));
				logger.debug("isAllCustom = {}", result);
				// For a casual member whose licenses are not all custom, nothing is ungranted.
				if (result == false) {
					logger.error("User {} is a casual user -> no role to remove", person.getName());
					m.abort();
					return;
				}
			}

			// Here, we close the current transaction
			m.abort();
			readOnlyOpen = false;

			// now unGrantRoles
			GrantLicense result = LicensesServices.unGrantLicenses(m, person, group.getRole(), "", Locale.ENGLISH, group.getUuid());
			logger.debug("Result for user : message => {} -> code {}", result.getMessage(), result.getCode());
			result.getStatus().forEach(status -> logger.debug("Tenant {} - User {} : {}", status.getId(), status.getUsers().get(0).getId(), status.getUsers().get(0)));

		} else {
			m.abort();
		}
		} catch (Exception e) {
			if (readOnlyOpen) {
				m.abort();
			}
			throw e;
		}
	}

	/**
	 * Deletes the group in a read-write transaction and commits before touching members. It then
	 * ungrants the role from every member found in the tenant's environment and, for a platform
	 * environment, in its linked environment too. The in-memory group object still supplies the
	 * role and UUID after the deletion.
	 */
	private void removeGroup(String groupUid) throws Exception {

		m.beginTransactionReadWrite();
		// Cleared right after commit so that a later failure does not abort an already committed
		// transaction.
		boolean writeOpen = true;
		try {
		UsersGroup group = UsersGroupUtil.getUsersGroup(m, tenant, groupUid);

		if (group != null) {
			m.delete(group);
			m.commit();
			writeOpen = false;
			logger.debug("Remove group {} -> uuid : {}", group.getName(), group.getUuid());

			ComputingEnvironment ce = new ComputingEnvironment(tenant);
			if (m.exists(ce)) {
				List<String> selectList = new ArrayList<>();
				selectList.add("Environment Type");
				selectList.add("Linked Environment");
				m.fetch(ce, selectList);

				Set<String> listCe = new HashSet<>();
				listCe.add(ce.getName());
				// For example, a platform environment with a non-empty linked environment yields a
				// set of two names; otherwise the set holds only the tenant name.
				if (ce.isPlatform() && !ce.getLinkedEnvironment().isEmpty()) {
					listCe.add(ce.getLinkedEnvironment());
				}
				// removeUserToGroup for each users from the group!

				UserRoleRepository urr = FactoryRepository.getInstance().getUserRoleRepository(m);
				Set<String> users = urr.getUsersGroupMembers(groupUid, listCe);
				for (String login : users) {
					// Each call opens and closes its own read-only transaction; a failure for one
					// member is logged and the remaining members are still processed.
					try {
						removeUserToGroup(login, group);
					} catch (Exception e) {
						logger.error("Error when trying to remove user " + login + " from the group " + groupUid, e);
					}
				}
			}
		} else {
			// An unknown group id ends the write transaction without deleting anything.
			m.abort();
		}
		} catch (Exception e) {
			if (writeOpen) {
				m.abort();
			}
			throw e;
		}
	}
}
