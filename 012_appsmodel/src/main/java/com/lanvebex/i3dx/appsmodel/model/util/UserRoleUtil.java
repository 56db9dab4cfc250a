package com.lanvebex.i3dx.appsmodel.model.util;

import static com.lanvebex.i3dx.appsmodel.util.MatrixUtil.attribute;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.model.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UserRole;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserRole utility
 */
public class UserRoleUtil {

	private static final Logger logger = LoggerFactory.getLogger(UserRoleUtil.class);

	public enum CrossCompanyRoles {
		IFW, CSV, CNV
	};

	/**
	 * Grant a product to a user on a tenant. Creates the user role; fails if it already exists.
	 * 
	 * @param matrix      the context
	 * @param userId      the username to grant the product
	 * @param tenantId    the tenant to grant
	 * @param newProduct  the product
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static void grantProduct(Matrix matrix, String userId, String tenantId, License newProduct)
			throws MatrixException, MQLException {
		logger.debug("userRoleUtil-grantProduct");
		PCS pcs = new PCS("userRoleUtil-grantProduct");

		ComputingEnvironment user = new ComputingEnvironment(tenantId);
		matrix.fetch(user);
		pcs.lap("fetch");

		// Entry gate: on a tenant that is neither cross-company nor WU, only products that are
		// both licensed and restricted may be granted; any other combination throws before
		// anything is written.
		if (!user.isCrossCompany() && !user.isWU() && (!newProduct.isLicensed() || !newProduct.isRestricted())) {
			throw new MQLException(
					"Cross Company is disable -> licensed or restricted should not be false : " + newProduct.toString());
		}

		String onlineInstance = user.getOnlineInstance();
		// An empty online instance on the tenant means the tenant is its own online instance, so
		// its id stands in for it below.
		if (onlineInstance.isEmpty()) {
			onlineInstance = tenantId;
		}
		logger.debug("tenant : {} -> linked onlineinstance : {}", tenantId, onlineInstance);

		String role = newProduct.getTrigram();
		String casualHours = Integer.toString(newProduct.getCasual());

		String firstPlatformLicense = ProductUtil.firstPlatformLicense();
		boolean crossCompany = UserRoleUtil.isCrossCompany(role);

		// For a cross-company role other than the first platform license, the licensed and
		// restricted flags are aligned with the user's existing first-platform-license role on the
		// same tenant. The License passed in is changed in place, so the caller sees the aligned
		// flags afterwards.
		if (!firstPlatformLicense.equals(role) && crossCompany) {
			// User role names are always "<trigram>-<userId>-<tenantId>", for example
			// "CSV-jdoe-T1"; every lookup by name in this class depends on that layout.
			UserRole userRoleFirstPlatformLicense = new UserRole(firstPlatformLicense + "-" + userId + "-" + tenantId);

			// If the user has no first-platform-license role on this tenant, the product flags are
			// kept as given.
			if (matrix.exists(userRoleFirstPlatformLicense)) {
				matrix.fetch(userRoleFirstPlatformLicense);
				logger.debug("first platform license {} -> licensed: {}, restricted: {}",
						userRoleFirstPlatformLicense.getRoleID(), userRoleFirstPlatformLicense.isLicensed(),
						userRoleFirstPlatformLicense.isRestricted());
				logger.debug("Role {} -> licensed: {}, restricted: {}", newProduct.getTrigram(), newProduct.isLicensed(),
						newProduct.isRestricted());
				if (userRoleFirstPlatformLicense.isLicensed() != newProduct.isLicensed()
						|| userRoleFirstPlatformLicense.isRestricted() != newProduct.isRestricted()) {
					newProduct.setLicensed(userRoleFirstPlatformLicense.isLicensed());
					newProduct.setRestricted(userRoleFirstPlatformLicense.isRestricted());
					logger.warn("Role {} and firstPlatformLicense {} are different", role, firstPlatformLicense);
				}
			}
		}

		// Same naming rule as above; a second grant of the same trigram to the same user on the
		// same tenant ends in the exception at the bottom of this method.
		UserRole userRole = new UserRole(role + "-" + userId + "-" + tenantId);

		if (!matrix.exists(userRole)) {
			logger.debug("userRole is null: role {}, user {}, tenant {}", role, userId, tenantId);

			userRole.setRoleID(role);
			userRole.setUserID(userId);
			userRole.setComputingEnvironment(tenantId);
			userRole.setLicensed(newProduct.isLicensed());
			
			// An unlicensed role is always stored as restricted with no online instance, whatever
			// the product says; licensed roles take the tenant's online instance resolved above.
			if (!newProduct.isLicensed()) {
				userRole.setOnlineinstance("");
				userRole.setRestricted(true);
			} else {
				userRole.setOnlineinstance(onlineInstance);
				userRole.setRestricted(newProduct.isRestricted());
			}
			
			// Casual hours are stored as the decimal text of the product's integer, for example 0
			// becomes "0"; later queries compare this text exactly.
			userRole.setCasualhour(casualHours);

			// Role type precedence: custom role, then custom app, then WA or WU depending on the
			// tenant. Custom roles and custom apps never carry an online instance.
			if (newProduct.getProduct() != null) {
				if (ProductUtil.isCustomRole(newProduct.getProduct())) {
					logger.debug("Custom role -> product name: {}", newProduct.getProduct().getName());
					userRole.setRoleType(UserRole.Type.CUSTOMROLE);
					userRole.setOnlineinstance("");
				} else if (ProductUtil.isCustomApp(newProduct.getProduct())) {
					logger.debug("Custom app -> product name: {}", newProduct.getProduct().getName());
					userRole.setRoleType(UserRole.Type.CUSTOMAPP);
					userRole.setOnlineinstance("");
				} else if (user.isPlatform()) {
					logger.debug("Role WA -> product name: {}", newProduct.getProduct().getName());
					userRole.setRoleType(UserRole.Type.ROLE_WA);
				} else {
					logger.debug("Role WU -> product name: {}", newProduct.getProduct().getName());
					userRole.setRoleType(UserRole.Type.ROLE_WU);
				}
			} else if (user.isPlatform()) {
				logger.debug("Role WA");
				userRole.setRoleType(UserRole.Type.ROLE_WA);
			} else {
				logger.debug("Role WU");
				userRole.setRoleType(UserRole.Type.ROLE_WU);
			}

			// The object must exist before it can be connected, so create comes before any
			// ApplicableRoleOn relation.
			matrix.create(userRole);
			logger.debug("UserRole {} created", userRole.getName());

			pcs.lap("userRole");

			// The owned relation ties the role to its own tenant. removeProduct later disconnects
			// every relation leaving the role, owned or not.
			ApplicableRoleOn tenantOfUserRole = new ApplicableRoleOn(userRole, user);
			tenantOfUserRole.setOwned(true);
			matrix.connect(tenantOfUserRole);

			logger.debug("Connect relation");

			Person person = new Person(userId);
			// The affinity is read once here and then changed in memory inside the loops; each
			// change is written back at once with AffinityUtil.update.
			Affinity userAffinity = AffinityUtil.fetch(matrix, person);

			// A role on a WU tenant is also attached, as owned, to every platform linked to that
			// tenant. No cross-company pairing is done for WU tenants.
			if (user.isWU()) {
				logger.debug("WU : {}", user.getName());
				Set<ComputingEnvironment> platforms = ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, user);
				for (ComputingEnvironment platform : platforms) {
					ApplicableRoleOn tenantOfOnlineinstanceUserRole = new ApplicableRoleOn(userRole, platform);
					tenantOfOnlineinstanceUserRole.setOwned(true);
					matrix.connect(tenantOfOnlineinstanceUserRole);
					logger.debug("Connect relation WU to WA {}", platform.getName());
				}

			} else {
				// Unlicensed cross-company grant: find a licensed, unrestricted role of the same
				// trigram and casual hours for this user elsewhere, and link it to this tenant as
				// not owned.
				if (!newProduct.isLicensed() && crossCompany) {
					boolean licensed = true;
					boolean restricted = false;

					Set<UserRole> userRoles = UserRoleUtil.getUserRole(matrix, role, userId, licensed, restricted,
							casualHours);
					// Affinity key per tenant, for example "onlineinstance_T1"; an empty value
					// means no online instance has yet been chosen for that tenant.
					String sameOnlineInstance = userAffinity.getAffinity("onlineinstance_" + tenantId);
					logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, tenantId);

					for (UserRole userRoleWithMountPoint : userRoles) {
						// Matches either any candidate when no affinity is set yet, or only the
						// candidate whose online instance equals the stored affinity. && binds
						// tighter than ||, so this reads (set && equal) || unset.
						if (!sameOnlineInstance.isEmpty()
								&& userRoleWithMountPoint.getOnlineinstance().equals(sameOnlineInstance)
								|| sameOnlineInstance.isEmpty()) {
							logger.debug("Link UserRole {} to environment {} isOwned false", userRoleWithMountPoint,
									tenantId);

							// The first match fixes the affinity for this tenant, so later grants
							// pick the same online instance.
							if (sameOnlineInstance.isEmpty()) {
								userAffinity.setAffinity("onlineinstance_" + tenantId,
										userRoleWithMountPoint.getOnlineinstance());
								AffinityUtil.update(matrix, userAffinity);
								logger.debug("Set affinity {} = {}", "onlineinstance_" + tenantId,
										userRoleWithMountPoint.getOnlineinstance());
							}

							ApplicableRoleOn tenantOfOnlineinstanceUserRole = new ApplicableRoleOn(userRoleWithMountPoint,
									user);
							tenantOfOnlineinstanceUserRole.setOwned(false);
							matrix.connect(tenantOfOnlineinstanceUserRole);

							// The new unlicensed role records that it is served through the
							// licensed role and copies that role's online instance.
							userRole.setConnected(true);
							userRole.setOnlineinstance(userRoleWithMountPoint.getOnlineinstance());
							matrix.update(userRole);
							// Only one licensed role is linked per grant; the Set order decides
							// which one when several match.
							break;
						}
					}
				} else if (newProduct.isLicensed() && !newProduct.isRestricted() && crossCompany) {
					boolean licensed = false;
					boolean restricted = true;

					Set<UserRole> userRoles = UserRoleUtil.getUserRole(matrix, role, userId, licensed, restricted,
							casualHours);
					for (UserRole userRoleOnOtherTenant : userRoles) {
						String tenantId2 = userRoleOnOtherTenant.getComputingEnvironment();
						logger.debug("tenantId = {}", tenantId2);

						// The affinity is looked up for the other role's tenant, not for the
						// tenant being granted.
						String sameOnlineInstance = userAffinity.getAffinity("onlineinstance_" + tenantId2);
						logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, tenantId2);

						// Compares against the new role's online instance, which is the resolved
						// online instance for this tenant, and it is empty if the role was a
						// custom role or app.
						if (!sameOnlineInstance.isEmpty() && userRole.getOnlineinstance().equals(sameOnlineInstance)
								|| sameOnlineInstance.isEmpty()) {
							logger.debug("Link UserRole {} to environment {} isOwned false", userRole, tenantId2);

							if (sameOnlineInstance.isEmpty()) {
								userAffinity.setAffinity("onlineinstance_" + tenantId2, onlineInstance);
								AffinityUtil.update(matrix, userAffinity);
								logger.debug("Set affinity {} = {}", "onlineinstance_" + tenantId2, onlineInstance);
							}

							// Here the new licensed role is linked, not owned, to the other
							// tenant, and the other tenant's unlicensed role is marked connected.
							ApplicableRoleOn tenantOfOnlineinstanceUserRole = new ApplicableRoleOn(userRole,
									new ComputingEnvironment(tenantId2));
							tenantOfOnlineinstanceUserRole.setOwned(false);
							matrix.connect(tenantOfOnlineinstanceUserRole);

							userRoleOnOtherTenant.setConnected(true);
							userRoleOnOtherTenant.setOnlineinstance(onlineInstance);
							matrix.update(userRoleOnOtherTenant);
							// Stops after the first matching other tenant, in Set order.
							break;
						}
					}
				}
			}

			pcs.lap("link").log();
		} else {
			// Granting never overwrites an existing role; the caller must remove it first.
			throw new MQLException("UserRole should not be exist: " + userRole.getName());
		}
	}

	/**
	 * Update userRole when Login change
	 * 
	 * @param matrix 		The context
	 * @param userId 		the previous login
	 * @param newUserId 	the new login
	 * @param tenantId 		the current tenant
	 * @param licenses 		the list of prodcuts to update
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static void updateUserRole(Matrix matrix, String userId, String newUserId, String tenantId,
			Set<License> licenses) throws MatrixException, MQLException {
		logger.debug("userRoleUtil-updateUserRole");

		// Every listed license must already have a role for the old login on this tenant; the
		// first one that is missing throws, and the renames already done are kept.
		for (License newProduct : licenses) {
			logger.debug("updateUserRole for license: {}", newProduct.getTrigram());

			UserRole userRole = new UserRole(newProduct.getTrigram() + "-" + userId + "-" + tenantId);
			if (matrix.exists(userRole)) {
				matrix.fetch(userRole);

				// The new name keeps the "<trigram>-<userId>-<tenantId>" layout, taking trigram
				// and tenant from the stored attributes. Example: "CSV-old-T1" becomes
				// "CSV-new-T1".
				String name = userRole.getRoleID() + "-" + newUserId + "-" + userRole.getComputingEnvironment();
				logger.debug("Update userRole {} to {}", userRole, name);

				MQLFactory mqlFactory = new MQLFactory();
				// The object is renamed through MQL first, then the in-memory name and User ID are
				// set to match before the attribute update, so update addresses the renamed
				// object.
				MQLStatement mql = mqlFactory.modify()
						.businessobject(mqlFactory.businessobject(userRole)).name(name).build();
				MQLCommand.executeBool(matrix.getContext(), mql);

				userRole.setName(name);
				userRole.setUserID(newUserId);
				matrix.update(userRole);
			} else {
				throw new MQLException("userRole " + userRole + " can not be null");
			}
		}

		// Also rename the user's roles on the other tenants
		Set<UserRole> userRoles = UserRoleUtil.getUserUserRolesOnOtherTenants(matrix, userId, tenantId, null);

		for (UserRole userRole : userRoles) {
			String name = userRole.getRoleID() + "-" + newUserId + "-" + userRole.getComputingEnvironment();
			logger.debug("Update userRole {} to {}", userRole, name);

			MQLFactory mqlFactory = new MQLFactory();
			MQLStatement mql = mqlFactory.modify()
					.businessobject(mqlFactory.businessobject(userRole)).name(name).build();
			MQLCommand.executeBool(matrix.getContext(), mql);

			userRole.setName(name);
			userRole.setUserID(newUserId);
			matrix.update(userRole);
		}
	}

	/**
	 * Rename the user's roles on the tenants other than the current one.
	 * 
	 * @param matrix 		The context
	 * @param userId 		the previous login
	 * @param newUserId 	the new login
	 * @param tenantId 		the current tenant
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static void updateUserRoleOnOtherTenants(Matrix matrix, String userId, String newUserId, String tenantId)
			throws MatrixException, MQLException {
		logger.debug("userRoleUtil-updateUserRoleOnOtherTenants");

		// Same rename as in updateUserRole, limited to tenants other than tenantId, with no role
		// filter.
		Set<UserRole> userRoles = UserRoleUtil.getUserUserRolesOnOtherTenants(matrix, userId, tenantId, null);

		for (UserRole userRole : userRoles) {
			// Same naming rule; the MQL rename must run before update because update finds the
			// object by its new name.
			String name = userRole.getRoleID() + "-" + newUserId + "-" + userRole.getComputingEnvironment();
			logger.debug("Update userRole {} to {}", userRole, name);

			MQLFactory mqlFactory = new MQLFactory();
			MQLStatement mql = mqlFactory.modify()
					.businessobject(mqlFactory.businessobject(userRole)).name(name).build();
			MQLCommand.executeBool(matrix.getContext(), mql);

			userRole.setName(name);
			userRole.setUserID(newUserId);
			matrix.update(userRole);
		}
	}

	/**
	 * Remove a product to a user on a tenant. Remove relations with environment. Remove user role.
	 * Update connected user role if needed.
	 * 
	 * @param matrix 		The context
	 * @param userId 		the login of the user
	 * @param tenantId 		the identifier of the tenant
	 * @param newProduct 	the product to remove
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static void removeProduct(Matrix matrix, String userId, String tenantId, License newProduct)
			throws MatrixException, MQLException {
		logger.debug("Delete userRole {} {} {} {}", newProduct.getTrigram(), userId, tenantId,
				newProduct.isLicensed());

		PCS pcs = new PCS("userRoleUtil-removeProduct");

		// The role is found by the name rule "<trigram>-<userId>-<tenantId>"; a missing role
		// throws instead of being ignored.
		UserRole userRole = new UserRole(newProduct.getTrigram() + "-" + userId + "-" + tenantId);

		if (matrix.exists(userRole)) {
			matrix.fetch(userRole);

			// All relations leaving the role, owned and not owned, are removed before the delete.
			List<ApplicableRoleOn> userRoleRelations = UserRoleUtil.getApplicableRoleOnRelations(matrix, userRole);

			for (ApplicableRoleOn applicableRoleOnRelation : userRoleRelations) {
				matrix.disconnect(applicableRoleOnRelation);
				logger.debug("Disconnect relation isOwned true or false from UserRole:\n{}",
						applicableRoleOnRelation.dump());
			}

			// After the delete, the in-memory userRole still holds the fetched flags, which the
			// branches below rely on.
			matrix.delete(userRole);

			pcs.lap("delete userRole");

			ComputingEnvironment tenant = new ComputingEnvironment(tenantId);
			matrix.fetch(tenant);

			pcs.lap("fetch");

			// No cross-company cleanup is done for WU tenants, the same as in grantProduct.
			if (!tenant.isWU()) {
				Person person = new Person(userId);
				Affinity affinity = AffinityUtil.fetch(matrix, person);

				// A connected, unlicensed role was being served by a licensed role on another
				// tenant; its not-owned links into this tenant with the same trigram, user and
				// casual hours are dropped.
				if (!userRole.isLicensed() && userRole.isConnected()) {
					List<ApplicableRoleOn> relations = UserRoleUtil.getApplicableRoleOnRelations(matrix, tenant);

					for (ApplicableRoleOn applicableRoleOnRelation : relations) {
						UserRole userRoleOnOtherTenant = applicableRoleOnRelation.getUserRole();

						// Casual hours are compared as the decimal text of the product value, the
						// same way they were stored at grant time.
						if (userRoleOnOtherTenant.getRoleID().equals(newProduct.getTrigram())
								&& userRoleOnOtherTenant.getUserID().equals(userId)
								&& userRoleOnOtherTenant.getCasualhour().equals(Integer.toString(newProduct.getCasual()))) {
							matrix.disconnect(applicableRoleOnRelation);
							logger.debug("Disconnect relation isOwned false:\n{}", applicableRoleOnRelation.dump());
						}
					}
					pcs.lap("delete relation").log();
				} else if (newProduct.isLicensed() && !newProduct.isRestricted()) {
					Set<String> roles = new HashSet<String>();
					roles.add(newProduct.getTrigram());

					Set<UserRole> userRoles = UserRoleUtil.getUserUserRolesOnOtherTenants(matrix, userId, tenantId,
							roles, false, true);

					for (UserRole userRoleWithMountPoint : userRoles) {

						String sameOnlineInstance = affinity.getAffinity(
								"onlineinstance_" + userRoleWithMountPoint.getComputingEnvironment());
						logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance,
								userRoleWithMountPoint.getComputingEnvironment());

						// A role is released only if its tenant's affinity points at this tenant's
						// online instance, or its id when that is empty; an empty affinity never matches.
						if (!sameOnlineInstance.isEmpty()
								&& sameOnlineInstance.equals(tenant.getOnlineInstance().isEmpty() ? tenantId
										: tenant.getOnlineInstance())) {
							userRoleWithMountPoint.setConnected(false);
							userRoleWithMountPoint.setOnlineinstance("");
							matrix.update(userRoleWithMountPoint);
							logger.debug("Set connected false for User Role {}", userRoleWithMountPoint.getName());
						}
					}
				}
			}
		} else {
			// Removing a role that does not exist is an error, not a no-op.
			throw new MQLException("No userRole to remove found");
		}
	}

	/**
	 * Remove all products regarding a tenant to all users.
	 * 
	 * @param matrix 		The context
	 * @param tenantId 		the identifier of the tenant
	 * @param role 			The role to clean
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static void removeAllUsersFromProduct(Matrix matrix, String tenantId, String role)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRoleUtil-removeAllUsersFromProduct");

		// Only the User Role objects are deleted; their relations and affinities are not cleaned
		// up here, unlike in removeProduct.
		Set<UserRole> userRoleOnTenant = UserRoleUtil.getUserRoleOnTenant(matrix, tenantId, role);

		for (UserRole userRole : userRoleOnTenant) {
			matrix.delete(userRole);
		}
		pcs.lap("delete userRoles").log();
	}

	/**
	 * Get the products by the role ID.
	 * 
	 * @param matrix 		The context
	 * @param role 			the role ID to search
	 * @return An assignation of license and computing environment for the role ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProducts(Matrix matrix, String role) throws MatrixException, MQLException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);

		// An empty set means no filter on that field in getProducts.
		return UserRoleUtil.getProducts(matrix, roles, new HashSet<String>());
	}

	/**
	 * Get the products by the role ID for a computing environment
	 * 
	 * @param matrix 		The context
	 * @param role 			the role ID to search
	 * @param cenv 			The computing environment to filter
	 * @return An assignation of license and computing environment for the role ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProducts(Matrix matrix, String role, String cenv)
			throws MatrixException, MQLException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);

		Set<String> tenants = new HashSet<String>();
		tenants.add(cenv);

		return UserRoleUtil.getProducts(matrix, roles, tenants);
	}

	/**
	 * Get the products by the role ID for computing environments
	 * 
	 * @param matrix 		The context
	 * @param role 			the role ID to search
	 * @param cenvIds 		The computing environments list to filter
	 * @return An assignation of license and computing environment for the role ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProducts(Matrix matrix, String role, Set<String> cenvIds)
			throws MatrixException, MQLException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);

		return UserRoleUtil.getProducts(matrix, roles, cenvIds);
	}

	/**
	 * Get the products by the role ID for computing environments
	 * 
	 * @param matrix 		The context
	 * @param roles			The roles list to filter
	 * @param cenv 			The computing environment to filter
	 * @return An assignation of license and computing environment for the role ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> roles, String cenv)
			throws MatrixException, MQLException {
		Set<String> tenants = new HashSet<String>();
		tenants.add(cenv);

		return UserRoleUtil.getProducts(matrix, roles, tenants);
	}

	/**
	 * Get the products for computing environments
	 * 
	 * @param matrix 		The context
	 * @param cenv 			The computing environment to filter
	 * @return An assignation of license and computing environment for all roles
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProductsForEnvironment(Matrix matrix, String cenv)
			throws MatrixException, MQLException {
		Set<String> tenants = new HashSet<String>();
		tenants.add(cenv);

		// An empty role set removes the role filter, so every role on the tenant is returned.
		return UserRoleUtil.getProducts(matrix, new HashSet<String>(), tenants);
	}

	/**
	 * Get the products for computing environments
	 * 
	 * @param matrix 		The context
	 * @param cenvIds 		The computing environment list to filter
	 * @return An assignation of license and computing environment for all roles
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProductsForEnvironment(Matrix matrix, Set<String> cenvIds)
			throws MatrixException, MQLException {
		return UserRoleUtil.getProducts(matrix, new HashSet<String>(), cenvIds);
	}

	/**
	 * Get the number of users by licenses for a computing environment
	 * 
	 * @param matrix 		The context
	 * @param tenantId 		The computing environment to filter
	 * @param licenses 		The licenses list
	 * @return A Map of number of users by licenses for the computing environment
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Map<License, Integer> getCountPerLicense(Matrix matrix, String tenantId, Set<License> licenses)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("count-Licenses-forTenant");

		Map<License, Integer> countResults = new HashMap<License, Integer>();
		for (License license : licenses) {
			MQLFactory mqlFactory = new MQLFactory();

			// @formatter:off
            MQLWhere where = mqlFactory.where().where(attribute("Role Licensed"), "==", "TRUE")
                    .andWhere(attribute("Casualhour"), "==", Integer.toString(license.getCasual()));

            MQLStatement mql = mqlFactory.evaluate().expression("count TRUE").on().criteria()
            		.tempquerybus(mqlFactory.tempQuery(mqlFactory.businessobject("User Role", license.getTrigram() + "-*-" + tenantId, "-")).where(where)).build();
            // @formatter:on

			pcs.lap("ready");

			// The evaluate statement returns the count as text; Integer.parseInt throws if the
			// output is not a plain integer.
			int count = Integer.parseInt(MQLCommand.execute(matrix.getContext(), mql));
			countResults.put(license, count);
		}

		logger.debug("done countLicense");
		pcs.lap("done-count-Licenses-forTenant").log();
		return countResults;
	}

	/**
	 * Get the products by the roles ID for computing environments.
	 * If roles or ctenvIds are empty parameter is ignored !
	 * 
	 * @param matrix 		The context
	 * @param roles 		The role ID list to filter
	 * @param cenvIds 		The computing environment list to filter
	 * @return An assignation of license and computing environment for the role ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> roles, Set<String> cenvIds)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRole-getProducts");
		logger.debug("userRole-getProducts with products {} and environments {}", Util.dump(roles),
				Util.dump(cenvIds));

		MQLFactory mqlFactory = new MQLFactory();

		// Null or empty sets add no clause. With both sets empty the query returns every User
		// Role.
		MQLWhere where = mqlFactory.where();
		if (roles != null && !roles.isEmpty()) {
			where = where.where(attribute("Role ID"), "matchlist", Util.dump(roles));
		}
		// andWhere is used only when a role clause already exists; otherwise the environment
		// clause opens the where.
		if (roles != null && !roles.isEmpty() && cenvIds != null && !cenvIds.isEmpty() ) {
			where = where.andWhere(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		} else if (cenvIds != null && !cenvIds.isEmpty()) {
			where = where.where(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")
						.addAttribute("Role ID")
						.addAttribute("Casualhour")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")).build();
		// @formatter:on

		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);
		pcs.lap("execute");

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		pcs.lap("parse");

		Assignation assignations = new Assignation();

		for (IBusinessObject busObj : parser.getResult()) {
			UserRole userRole = new UserRole(busObj);

			// An empty Casualhour attribute reads as 0; any other non-numeric value throws
			// NumberFormatException.
			int casual = 0;
			if (!userRole.getCasualhour().isEmpty()) {
				casual = Integer.parseInt(userRole.getCasualhour());
			}
			// Each role becomes a License; the fourth argument is always true here.
			License product = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true,
					userRole.isLicensed(), userRole.isRestricted());

			assignations.add(userRole.getUserID(), userRole.getComputingEnvironment(), product);
		}

		pcs.lap("done").log();
		logger.debug("done getProducts()");
		return assignations;
	}

	/**
	 * Get the number users by the roles ID for computing environments
	 * 
	 * @param matrix 		The context
	 * @param roles 		The role ID list to filter
	 * @param cenvIds 		The computing environment list to filter
	 * @return The number of user who own the product and for computing environments
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static int countUsers(Matrix matrix, Set<String> roles, Set<String> cenvIds)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRole-countUsers");
		logger.debug("userRole-countUsers with products {} and environments {}", Util.dump(roles), Util.dump(cenvIds));

		MQLFactory mqlFactory = new MQLFactory();

		// Same filter rules as getProducts: null or empty sets are ignored.
		MQLWhere where = mqlFactory.where();
		if (roles != null && !roles.isEmpty()) {
			where = where.where(attribute("Role ID"), "matchlist", Util.dump(roles));
		}
		if (roles != null && !roles.isEmpty() && cenvIds != null && !cenvIds.isEmpty() ) {
			where = where.andWhere(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		} else if (cenvIds != null && !cenvIds.isEmpty()) {
			where = where.where(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.evaluate().expression("count TRUE").on().criteria()
        		.tempquerybus(mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
        				.where(where).select(mqlFactory.select().add("id"))).build();
		// @formatter:on

		pcs.lap("ready");

		// The streamed result is parsed but not used. The count comes from the second execution of
		// the same statement at the return.
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);
		pcs.lap("execute");

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		pcs.lap("parse");

		pcs.lap("done").log();
		logger.debug("done countUsers()");

		// The statement runs a second time here, and its text output is parsed as the count.
		return Integer.parseInt(MQLCommand.execute(matrix.getContext(), mql));
	}

	/**
	 * Get the the role instance by the roles ID and the user ID
	 * 
	 * @param matrix 		The context
	 * @param role 			The role ID to filter
	 * @param userId 		The user ID to filter
	 * @param licensed 		The Role is licensed
	 * @param restricted 	The Role is restricted
	 * @param casualHours 	The managed casual hours for the role instance
	 * @return the user role relation
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRole(Matrix matrix, String role, String userId, boolean licensed,
			boolean restricted, String casualHours) throws MatrixException, MQLException {

		MQLFactory mqlFactory = new MQLFactory();
		MQLWhere where = mqlFactory.where();

		where.where(attribute("Role ID"), "==", role);
		where.andWhere(attribute("User ID"), "==", userId);
		where.andWhere(attribute("Casualhour"), "==", casualHours);
		where.andWhere(attribute("Role Licensed"), "==", licensed ? "TRUE" : "FALSE");
		where.andWhere(attribute("Role Restricted"), "==", restricted ? "TRUE" : "FALSE");

		// Only id, Role CEnv and Onlineinstance are selected, so other fields of the returned
		// roles are not filled in from this query.
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*")).where(where).select(mqlFactory.select().add("id")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")).build();

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		// Results are kept in a HashSet; the grant loops take the first match in this Set's
		// iteration order.
		Set<UserRole> userRoles = new HashSet<UserRole>();
		for (IBusinessObject roleBO : parser.getResult()) {
			UserRole userRole = new UserRole(roleBO);
			userRoles.add(userRole);
		}

		return userRoles;
	}
	
	/**
	 * Get the the role instance by the roles ID and the user ID
	 * 
	 * @param matrix 		The context
	 * @param role 			The role ID to filter
	 * @param userId 		The user ID to filter
	 * @param licensed 		The Role is licensed
	 * @param restricted 	The Role is restricted
	 * @param casualHours 	The managed casual hours for the role instance
	 * @param onlineinstance 	The online instance to filter
	 * @return the user role relation
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRoleOnOnlineinstance(Matrix matrix, String role, String userId, boolean licensed,
			boolean restricted, String casualHours, String onlineinstance) throws MatrixException, MQLException {

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		where.where(attribute("Casualhour"), "==", casualHours);
		where.andWhere(attribute("Onlineinstance"), "==", onlineinstance);
		where.andWhere(attribute("Role Licensed"), "==", licensed ? "TRUE" : "FALSE");
		where.andWhere(attribute("Role Restricted"), "==", restricted ? "TRUE" : "FALSE");

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", role + "-" + userId + "-*", "*"))
				.where(where).select(mqlFactory.select().add("id")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> userRoles = new HashSet<UserRole>();
		for (IBusinessObject roleBO : parser.getResult()) {
			UserRole userRole = new UserRole(roleBO);
			userRoles.add(userRole);
		}

		return userRoles;
	}

	/**
	 * Get the roles instances by the roles ID and the computing environment ID
	 * 
	 * @param matrix 		The context
	 * @param tenantId 		The computing environment ID to filter
	 * @param roles 		The roles ID to filter
	 * @return the user role relations
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRole(Matrix matrix, String tenantId, Set<String> roles)
			throws MatrixException, MQLException {

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		where.where(attribute("Role ID"), "matchlist", Util.dump(roles));
		where.andWhere(attribute("Role CEnv"), "==", tenantId);

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> userRoles = new HashSet<UserRole>();
		for (IBusinessObject roleBO : parser.getResult()) {
			UserRole userRole = new UserRole(roleBO);
			userRoles.add(userRole);
		}

		return userRoles;
	}

	/**
	 * Get the roles instances by the role ID and the computing environment ID
	 * 
	 * @param matrix 		The context
	 * @param tenantId 		The computing environment ID to filter
	 * @param role 			The role ID to filter
	 * @return the user role relations
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRoleOnTenant(Matrix matrix, String tenantId, String role)
			throws MatrixException, MQLException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);

		return UserRoleUtil.getUserRole(matrix, tenantId, roles);
	}

	/**
	 * Get the role instance by the roles ID and the computing environment ID and the user ID
	 * 
	 * @param matrix 		The context
	 * @param role 			The role ID to filter
	 * @param userId 		The user ID to filter
	 * @param tenantId 		The computing environment ID to filter
	 * @param licensed 		Role is licensed
	 * @param restricted 	Role is restricted
	 * @param casualHours 	Casual hours managed for the role
	 * @return the user role relations
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRoleOnTenant(Matrix matrix, String role, String userId, String tenantId,
			boolean licensed, boolean restricted, String casualHours) throws MatrixException, MQLException {

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		where.where(attribute("Casualhour"), "==", casualHours);
		where.andWhere(attribute("Role Licensed"), "==", licensed ? "TRUE" : "FALSE");
		where.andWhere(attribute("Role Restricted"), "==", restricted ? "TRUE" : "FALSE");

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", role + "-" + userId + "-" + tenantId, "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("Role Connected")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> result = new HashSet<UserRole>();
		for (IBusinessObject busObj : parser.getResult()) {
			result.add(new UserRole(busObj));
		}

		return result;
	}

	/**
	 * Get the user role relation except on the specified computing environment ID
	 * 
	 * @param matrix 		The context
	 * @param userId 		The user ID to filter
	 * @param tenantId 		The computing environment ID to filter
	 * @param roleIds 		The roles ID to filter
	 * @return A user-role relation list for a user and excluding a computing environment ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserUserRolesOnOtherTenants(Matrix matrix, String userId, String tenantId,
			Set<String> roleIds) throws MatrixException, MQLException {

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		// Email-like logins are compared with "~~" after escaping single quotes; other logins use
		// exact equality.
		if (Util.isValidEmail(userId)) {
			where.where(MatrixUtil.attribute("User ID"), "~~", userId.replaceAll("'", "\\\\'"));
		} else {
			where.where(MatrixUtil.attribute("User ID"), "==", userId);
		}
		where.andWhere(MatrixUtil.attribute("Role CEnv"), "!=", tenantId);
		// A null or empty roleIds removes the role filter.
		if (roleIds != null && !roleIds.isEmpty()) {
			where.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(roleIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*")).vault("eService Production").where(where)
				.select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")
						.addAttribute("Role ID")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")
						.addAttribute("Role Connected")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> userRoles = new HashSet<UserRole>();
		for (IBusinessObject roleBO : parser.getResult()) {
			UserRole userRole = new UserRole(roleBO);
			userRoles.add(userRole);
		}

		return userRoles;
	}

	/**
	 * Get the user role relation except on the specified computing environment ID
	 * 
	 * @param matrix 		The context
	 * @param userId 		The user ID to filter
	 * @param tenantId 		The computing environment ID to filter
	 * @param roleIds 		The roles ID to filter
	 * @param licensed 		The product is licensed
	 * @param connected 	The product is linked to the computing environment
	 * @return A user-role relation list for a user and excluding a computing environment ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserUserRolesOnOtherTenants(Matrix matrix, String userId, String tenantId,
			Set<String> roleIds, boolean licensed, boolean connected) throws MatrixException, MQLException {
		logger.debug("getUserUserRolesOnOtherTenants");
		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		where.where(MatrixUtil.attribute("User ID"), "~~", userId.replaceAll("'", "\\\\'"));
		where.andWhere(MatrixUtil.attribute("Role CEnv"), "!=", tenantId);

		where.andWhere(MatrixUtil.attribute("Role Licensed"), "==", licensed ? "TRUE" : "FALSE");
		where.andWhere(MatrixUtil.attribute("Role Connected"), "==", connected ? "TRUE" : "FALSE");

		if (roleIds != null && !roleIds.isEmpty()) {
			where.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(roleIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")
						.addAttribute("Role ID")
						.addAttribute("Role Licensed")
						.addAttribute("Role Connected")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> userRoles = new HashSet<UserRole>();
		for (IBusinessObject roleBO : parser.getResult()) {
			UserRole userRole = new UserRole(roleBO);
			userRoles.add(userRole);
		}

		return userRoles;
	}

	/**
	 * Get the user role relation for a computing environment ID and a user
	 * 
	 * @param matrix 		The context
	 * @param tenantId 		The computing environment ID to filter
	 * @param userId 		The user ID to filter
	 * @param roleIds 		The roles ID to filter
	 * @return A user-role relation list for a user and filtered for a computing environment ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getUserRolesOnTenant(Matrix matrix, String tenantId, String userId,
			Set<String> roleIds) throws MatrixException, MQLException {

		// The login is matched with "~~" after escaping single quotes; the tenant must match
		// exactly.
		MQLFactory mqlFactory = new MQLFactory();

		// @formatter:off
		MQLWhere where = mqlFactory.where().where(MatrixUtil.attribute("Role CEnv"), "==", tenantId)
				.andWhere(MatrixUtil.attribute("User ID"), "~~", userId.replaceAll("'", "\\\\'"));
		// @formatter:on

		if (roleIds != null && !roleIds.isEmpty()) {
			where = where.andWhere(MatrixUtil.attribute("Role ID"), "matchlist", Util.dump(roleIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")
						.addAttribute("Casualhour")
						.addAttribute("Role ID")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")
						.addAttribute("Role Connected")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Set<UserRole> result = new HashSet<UserRole>();
		for (IBusinessObject busObj : parser.getResult()) {
			result.add(new UserRole(busObj));
		}

		return result;
	}

	/**
	 * Get the applicable role on relations for a specific user role
	 * 
	 * @param matrix 		The context
	 * @param userRole		The user role relation
	 * @return A relations list
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static List<ApplicableRoleOn> getApplicableRoleOnRelations(Matrix matrix, UserRole userRole)
			throws MatrixException, MQLException {
		MQLFactory mqlFactory = new MQLFactory();

		// @formatter:off
		MQLStatement mql = mqlFactory.expand()
				.businessobject(mqlFactory.businessobject(userRole)).from()
				.relationship("ApplicableRoleOn")
				.selectRelationship(mqlFactory.select()
						.add("id")
						.addAttribute("Role Owned")
						.addAttributeTo("name")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(reader);

		List<ApplicableRoleOn> result = new ArrayList<ApplicableRoleOn>();
		for (IRelationship rel : parser.getResult()) {
			result.add(new ApplicableRoleOn(rel));
		}

		return result;
	}

	/**
	 * Get the applicable role on relations for a computing environment (relations to user roles are filtered for notOwned)
	 * 
	 * @param matrix 		The context
	 * @param tenant		The computing environment
	 * @return A relations list
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static List<ApplicableRoleOn> getApplicableRoleOnRelations(Matrix matrix, ComputingEnvironment tenant)
			throws MatrixException, MQLException {
		MQLFactory mqlFactory = new MQLFactory();

		// @formatter:off
		MQLStatement mql = mqlFactory.expand()
				.businessobject(mqlFactory.businessobject(tenant)).to()
				.relationship("ApplicableRoleOn")
				.whereRelationship(mqlFactory.where().where(
						MatrixUtil.attribute("Role Owned"), "==", "FALSE"))
				.selectRelationship(mqlFactory.select()
						.add("id")
						.addAttributeFrom("User ID")
						.addAttributeFrom("Role CEnv")
						.addAttributeFrom("Onlineinstance")
						.addAttributeFrom("Casualhour")
						.addAttributeFrom("Role ID")
						.addAttributeFrom("Role Licensed")
						.addAttributeFrom("Role Restricted")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(reader);

		List<ApplicableRoleOn> result = new ArrayList<ApplicableRoleOn>();
		for (IRelationship rel : parser.getResult()) {
			result.add(new ApplicableRoleOn(rel));
		}

		return result;
	}

	/**
	 * Get all products for an user
	 * 
	 * @param matrix 		The context
	 * @param userId		The user ID
	 * @return An assignation of products, computing environment for the user ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getUserProducts(Matrix matrix, String userId) throws MatrixException, MQLException {
		Set<String> users = new HashSet<String>();
		users.add(userId);

		return UserRoleUtil.getUserProducts(matrix, users, new HashSet<String>());
	}

	/**
	 * Get all products for an user filtered on a specific computing environment
	 * 
	 * @param matrix 		The context
	 * @param userId		The user ID
	 * @param tenantId		The computing environment ID
	 * @return A list of licenses for the user
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<License> getUserProducts(Matrix matrix, String userId, String tenantId)
			throws MatrixException, MQLException {
		Set<String> users = new HashSet<String>();
		users.add(userId);

		Set<String> tenants = new HashSet<String>();
		tenants.add(tenantId);

		// The Assignation is narrowed to this user and tenant pair.
		return UserRoleUtil.getUserProducts(matrix, users, tenants).getLicenses(userId, tenantId);
	}

	/**
	 * Get all products for an user filtered on specific computing environments
	 * 
	 * @param matrix 		The context
	 * @param userId		The user ID
	 * @param cenvIds		The computing environments IDs list
	 * @return An assignation of products, computing environment for the user ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getUserProducts(Matrix matrix, String userId, Set<String> cenvIds)
			throws MatrixException, MQLException {
		Set<String> users = new HashSet<String>();
		users.add(userId);

		return UserRoleUtil.getUserProducts(matrix, users, cenvIds);
	}

	/**
	 * Get all products for a users filtered on a specific computing environment
	 * 
	 * @param matrix 		The context
	 * @param userIds		The users IDs list
	 * @param cenvId		The computing environment ID
	 * @return An assignation of products, computing environment and user ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getUserProducts(Matrix matrix, Set<String> userIds, String cenvId)
			throws MatrixException, MQLException {
		Set<String> tenants = new HashSet<String>();
		tenants.add(cenvId);

		return UserRoleUtil.getUserProducts(matrix, userIds, tenants);
	}

	/**
	 * Get all products for a users filtered on specific computing environments
	 * 
	 * @param matrix 		The context
	 * @param userIds		The users IDs list
	 * @param cenvIds		The computing environments IDs list
	 * @return An assignation of products, computing environment and user ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getUserProducts(Matrix matrix, Set<String> userIds, Set<String> cenvIds)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRole-getUserProducts");
		logger.debug("userRole-getUserProducts with users {} and environments {}", Util.dump(userIds),
				Util.dump(cenvIds));

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where();
		if (userIds != null && !userIds.isEmpty()) {
			where = where.where(attribute("User ID"), "matchlist", Util.dump(userIds).replaceAll("'", "\\\\'"));
		}
		// andWhere only when a user clause exists; otherwise the environment clause opens the
		// where.
		if (userIds != null && !userIds.isEmpty() && cenvIds != null && !cenvIds.isEmpty() ) {
			where = where.andWhere(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		} else if (cenvIds != null && !cenvIds.isEmpty()) {
			where = where.where(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")
						.addAttribute("Role ID")
						.addAttribute("Casualhour")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")).build();
		// @formatter:on

		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);
		pcs.lap("execute");

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		pcs.lap("parse");

		Assignation assignations = new Assignation();

		for (IBusinessObject busObj : parser.getResult()) {
			UserRole userRole = new UserRole(busObj);

			int casual = 0;
			if (!userRole.getCasualhour().isEmpty()) {
				casual = Integer.parseInt(userRole.getCasualhour());
			}
			License product = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true,
					userRole.isLicensed(), userRole.isRestricted());

			assignations.add(userRole.getUserID(), userRole.getComputingEnvironment(), product);
		}

		pcs.lap("done").log();
		logger.debug("done getProducts()");

		return assignations;
	}

	/**
	 * Get all products for an user filtered on specific computing environments. Use the userId as pattern.
	 * 
	 * @param matrix 		The context
	 * @param userId		The user ID pattern
	 * @param cenvId		The computing environments ID
	 * @return An assignation of products, computing environment for the user pattern and the computing environment
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Assignation getSingleUserProducts(Matrix matrix, String userId, String cenvId)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRole-getSingleUserProducts");
		logger.debug("userRole-getSingleUserProducts with users {} and environments {}", userId, cenvId);

		MQLFactory mqlFactory = new MQLFactory();

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*-" + userId + "-" + cenvId, "-"))
				.select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Onlineinstance")
						.addAttribute("Role CEnv")
						.addAttribute("Role ID")
						.addAttribute("Casualhour")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")).build();
		// @formatter:on

		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);
		pcs.lap("execute");

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		pcs.lap("parse");

		Assignation assignations = new Assignation();

		for (IBusinessObject busObj : parser.getResult()) {
			UserRole userRole = new UserRole(busObj);

			int casual = 0;
			if (!userRole.getCasualhour().isEmpty()) {
				casual = Integer.parseInt(userRole.getCasualhour());
			}
			License product = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casual, true,
					userRole.isLicensed(), userRole.isRestricted());

			assignations.add(userRole.getUserID(), userRole.getComputingEnvironment(), product);
		}

		pcs.lap("done").log();
		logger.debug("done getProducts()");

		return assignations;
	}

	/**
	 * Get all roles for an user filtered on specific computing environments. Use the userId as pattern.
	 * 
	 * @param matrix 		The context
	 * @param userId		The user ID pattern
	 * @param cenvId		The computing environments ID
	 * @return All user role relations for the user pattern and the computing environment ID
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Set<UserRole> getSingleUserRoles(Matrix matrix, String userId, String cenvId)
			throws MatrixException, MQLException {
		PCS pcs = new PCS("userRole-getSingleUserRoles");
		logger.debug("userRole-getSingleUserRoles with users {} and environments {}", userId, cenvId);

		MQLFactory mqlFactory = new MQLFactory();

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*-" + userId + "-" + cenvId, "-"))
				.select(mqlFactory.select().add("id")
						.addAttribute("Onlineinstance")
						.addAttribute("Role ID")
						.addAttribute("Casualhour")
						.addAttribute("Role Licensed")
						.addAttribute("Role Restricted")
						.addAttribute("Role Connected")).build();
		// @formatter:on

		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);
		pcs.lap("execute");

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);
		pcs.lap("parse");

		Set<UserRole> userRoles = new HashSet<UserRole>();

		for (IBusinessObject busObj : parser.getResult()) {
			userRoles.add(new UserRole(busObj));
		}

		pcs.lap("done").log();
		logger.debug("done getProducts()");

		return userRoles;
	}

	/**
	 * Get all persons linked with a product and a computing environment.
	 * 
	 * @param matrix 		The context
	 * @param product		The product
	 * @param cenvId		The computing environment ID
	 * @return A map of persons by person name
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Map<String, Person> getPersonsThatOwn(Matrix matrix, License product, String cenvId)
			throws MatrixException, MQLException {
		Set<String> tenants = new HashSet<String>();
		tenants.add(cenvId);

		// An environment with no owners gives an empty map, never null.
		Map<String, Person> result = getPersonsThatOwn(matrix, product, tenants).get(cenvId);
		return (result != null) ? result : new HashMap<String, Person>();
	}

	/**
	 * Get all persons linked with a product and a computing environment.
	 * 
	 * @param matrix 		The context
	 * @param product		The product
	 * @param cenvIds		The computing environments ID
	 * @return A map by computing environment ID of persons by person name
	 * @throws MatrixException Error during Matrix API execution
	 * @throws MQLException    Error during MQL API execution
	 */
	public static Map<String, Map<String, Person>> getPersonsThatOwn(Matrix matrix, License product,
			Set<String> cenvIds) throws MatrixException, MQLException {

		Map<String, Map<String, Person>> mapResult = new HashMap<String, Map<String, Person>>();

		// A null product gives an empty map without querying.
		if (product == null) {
			return mapResult;
		}

		MQLFactory mqlFactory = new MQLFactory();

		MQLWhere where = mqlFactory.where().where(attribute("Role ID"), "==", product.getTrigram())
				.andWhere(attribute("Casualhour"), "==", Integer.toString(product.getCasual()));
		
		// A null or empty cenvIds removes the environment filter.
		if (cenvIds != null && !cenvIds.isEmpty()) {
			where = where.andWhere(attribute("Role CEnv"), "matchlist", Util.dump(cenvIds));
		}

		// @formatter:off
		MQLStatement mql = mqlFactory.tempQuery(mqlFactory.businessobject("User Role", "*", "*"))
				.where(where).select(mqlFactory.select().add("id")
						.addAttribute("User ID")
						.addAttribute("Role CEnv")
						.addAttribute("Onlineinstance")).build();
		// @formatter:on

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mql);

		MQLParserBus parser = new MQLParserBus();
		parser.parse(reader);

		Map<String, Map<String, Person>> mapPersonByTenant = new HashMap<String, Map<String, Person>>();
		for (IBusinessObject persons : parser.getResult()) {
			UserRole userRole = new UserRole(persons);
			Person person = new Person(userRole.getUserID());
			// One fetch for each matching role; a person who holds the role on several tenants is
			// fetched once per tenant.
			matrix.fetch(person);
			Map<String, Person> mapPersons = mapPersonByTenant.get(userRole.getComputingEnvironment());
			if (mapPersons == null) {
				mapPersons = new HashMap<String, Person>();
				mapPersonByTenant.put(userRole.getComputingEnvironment(), mapPersons);
			}
			// Persons are keyed by name, so duplicates within a tenant collapse to one entry.
			mapPersons.put(person.getName(), person);
		}

		return mapPersonByTenant;
	}

	/**
	 * Check if a product is a cross company license
	 * 
	 * @param productRole 	String
	 * @return Return true if a product is a CrossCompany license (defined in the enum)
	 */
	public static Boolean isCrossCompany(String productRole) {
		// Matching is exact and case-sensitive against the enum constant names.
		CrossCompanyRoles[] roles = CrossCompanyRoles.values();
		for (CrossCompanyRoles role : roles) {
			if (role.name().equals(productRole))
				return true;
		}
		return false;
	}
	
	/**
	 * Get the list of cross company products (defined in the enum)
	 * 
	 * @return A set of all CrossCompanyRoles
	 */
	public static Set<String> getCrossCompanyRoles() {
		// A fresh set is built on each call, so callers can change it freely.
		Set<String> roles = new HashSet<String>();
		
		CrossCompanyRoles[] rolesEnum = CrossCompanyRoles.values();
		for (CrossCompanyRoles role : rolesEnum) {
			roles.add(role.name());
		}
		
		return roles;
	}
}
