/*
 * Grants a product license to a person on a tenant. On-premise contexts hand off to ProductUtil;
 * otherwise grantUserRole fetches the computing environment, checks and adjusts the license flags,
 * and creates a user role only when none exists yet. The new role is linked to the tenant by an
 * owned ApplicableRoleOn relationship. For WU environments it is also linked to each linked
 * platform; for cross-company trigrams elsewhere it is connected to related user roles through
 * CrossCompanyServices. synchronizable chooses between the two LicensesServices filters, either by
 * the same on-premise test or by a caller-supplied flag.
 */
package com.lanvebex.i3dx.appsservices.roles;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.platform.CrossCompanyServices;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRoleServices {

	private static final Logger logger = LoggerFactory.getLogger(UserRoleServices.class);

	public static void grantProduct(Matrix matrix, Person person, String tenant, License license)	throws Exception {
		// Empty groups means the role is created as granted.
		grantProduct(matrix, person, tenant, license, "");
	}
	
	public static void grantProduct(Matrix matrix, Person person, String tenant, License license, String groups)	throws Exception {
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			ProductUtil.grantProduct(matrix, person.getName(), tenant, license);
		} else {
			grantUserRole(matrix, person, tenant, license, groups);
		}
	}
	
	public static void grantUserRole(Matrix matrix, Person person, String tenant, License license, String groups)	throws Exception {
		logger.debug("userRoleUtil-grantProduct");

		// Records timings for the "fetch", "userRole" and "link" laps; the log call is reached
		// only when a role is actually created.
		PCS pcs = new PCS("userRoleUtil-grantProduct");

		ComputingEnvironment cid = new ComputingEnvironment(tenant);
		matrix.fetch(cid);

		pcs.lap("fetch");

		// On a platform without cross company, a license that is unlicensed or unrestricted is
		// rejected, e.g. licensed true with restricted false throws.
		if (!cid.isCrossCompany() && cid.isPlatform()
				&& (!license.isLicensed() || !license.isRestricted()))
			throw new MQLException("Cross Company is disable -> licensed or restricted should not be false : "
					+ license.toString());

		final String trigram = license.getTrigram();

		boolean crossCompany = isCrossCompany(trigram);

		// Given the check above, this is reached only on platforms with cross company enabled. It
		// mutates the caller's license, and later steps read the new flags when setting online
		// instance and restriction.
		if (!crossCompany && !license.isLicensed() && cid.isPlatform()) {
			logger.debug("{} is not a wu nor a crossCompany role, however is not licensed : licensed and restricted -> true",
					trigram);
			license.setLicensed(true);
			license.setRestricted(true);
		}

		// Falls back to the tenant name when the environment has no online instance of its own.
		String onlineinstance = cid.getOnlineInstance().isEmpty() ? tenant : cid.getOnlineInstance();
		logger.debug("tenant : {} -> linked onlineinstance : {}", tenant, onlineinstance);

		UserRoleRepository userRoleRepository = FactoryRepository.getInstance().getUserRoleRepository(matrix);

		String personName = person.getName();
		UserRole userRole = userRoleRepository.getUserRole(trigram, personName, tenant);
		// The same casual-hours string is used later to look up related cross-company roles.
		String casual = Integer.toString(license.getCasual());
		userRole.setCasualhour(casual);

		// Only a new role is filled in and stored; if one already exists, the method logs a
		// warning and changes nothing.
		if (!userRoleRepository.exists(userRole)) {
			logger.debug("userRole is null: role {}, user {}, tenant {}", trigram, personName,tenant);

			// Marketplace trigrams are always stored unlicensed, whatever the license says; the
			// online-instance step below still follows the license flag.
			if (MarketPlaceServiceConfig.isEMP(trigram)) {
				userRole.setLicensed(false);
			} else {
				userRole.setLicensed(license.isLicensed());
			}

			// For staging platforms and WU environments, a differing license online instance wins,
			// e.g. tenant instance A with license instance B stores B on a licensed role.
			if ((cid.isStaging() && cid.isPlatform()) || cid.isWU()) {	
				if (!license.getOnlineinstance().isEmpty() && !onlineinstance.equals(license.getOnlineinstance())) {
					logger.debug("{} is a staging tenant with parent {} -> use parent license for {}", 
							cid.getName(), cid.getParent(), license.getTrigram());
					onlineinstance = license.getOnlineinstance();
				}
			}

			userRole.setRoleID(trigram);
			userRole.setUserID(personName);
			userRole.setComputingEnvironment(tenant);
			userRole.setA2x(license.isA2x());

			// Unlicensed roles carry no online instance and are always restricted.
			if (!license.isLicensed()) {
				userRole.setOnlineinstance("");
				userRole.setRestricted(true);
			} else {
				userRole.setOnlineinstance(onlineinstance);
				userRole.setRestricted(license.isRestricted());
			}

			// Custom roles and custom apps are typed by product and lose their online instance.
			// Any other role is ROLE_WA on a platform and ROLE_WU elsewhere, which is the same
			// split used when the license has no product.
			if (license.getProduct() != null) {
				if (ProductUtil.isCustomRole(license.getProduct())) {
					logger.debug("Custom role -> product name: {}", license.getProduct().getName());
					userRole.setRoleType(UserRole.Type.CUSTOMROLE);
					userRole.setOnlineinstance("");
				} else if (ProductUtil.isCustomApp(license.getProduct())) {
					logger.debug("Custom app -> product name: {}", license.getProduct().getName());

					userRole.setRoleType(UserRole.Type.CUSTOMAPP);
					userRole.setOnlineinstance("");
				} else if (cid.isPlatform()) {
					logger.debug("Role WA -> product name: {}", license.getProduct().getName());

					userRole.setRoleType(UserRole.Type.ROLE_WA);
				} else {
					logger.debug("Role WU -> product name: {}", license.getProduct().getName());

					userRole.setRoleType(UserRole.Type.ROLE_WU);
				}
			} else if (cid.isPlatform()) {
				logger.debug("Role WA");

				userRole.setRoleType(UserRole.Type.ROLE_WA);
			} else {
				logger.debug("Role WU");

				userRole.setRoleType(UserRole.Type.ROLE_WU);
			}

			// Supplying groups leaves the role ungranted and records the groups on it.
			if (!groups.isEmpty()) {
				userRole.setGranted(false);
				userRole.setGroups(groups);
			} else {
				userRole.setGranted(true);
			}
			
			userRoleRepository.create(userRole);
			logger.debug("UserRole {} created", userRole.getName());

			pcs.lap("userRole");

			// The relationship to the tenant is marked owned before it is connected.
			ApplicableRoleOn applicableRoleOn = FactoryRepository.getInstance().getRelationshipRepository(matrix).getApplicableRoleOn(userRole, cid);
			applicableRoleOn.setOwned(true);
			FactoryRepository.getInstance().getRelationshipRepository(matrix).connect(applicableRoleOn);
			logger.debug("Connect relation");

			Affinity affinity = AffinityUtil.fetch(matrix, person);

			if (cid.isWU()) {
				logger.debug("WU : {}", cid.getName());
				// Each platform linked to the WU environment gets its own owned relationship to
				// the same role.
				Set<ComputingEnvironment> platforms = ComputingEnvironmentUtil.retrieveLinkedPlatform(matrix, cid);
				for (ComputingEnvironment platform : platforms) {

					ApplicableRoleOn applicableRoleOn2 = FactoryRepository.getInstance().getRelationshipRepository(matrix).getApplicableRoleOn(userRole, platform);
					applicableRoleOn2.setOwned(true);
					FactoryRepository.getInstance().getRelationshipRepository(matrix).connect(applicableRoleOn2);
					logger.debug("Connect relation WU to WA {}", platform.getName());
				}
			} else {
				if (crossCompany) {
					CrossCompanyServices crossCompanyServiceUtil = new CrossCompanyServices(matrix);
					// Shared across every connectUserRoles call of this grant so membership
					// lookups can be reused.
					Map<String, HasMembers> cache= new HashMap<>();
					// An unlicensed new role is passed as the first argument, paired in turn with
					// related roles queried with flags true,false. The loop stops as soon as the
					// new role reports itself connected.
					if (!license.isLicensed()) {

						Set<UserRole> userRoles = userRoleRepository.getUserRole(trigram, personName, true, false, casual);
						Iterator<UserRole> itr = userRoles.iterator();
						while (itr.hasNext()) {
							UserRole relatedUserRole = itr.next();

							crossCompanyServiceUtil.connectUserRoles(person, affinity, userRole,
									relatedUserRole, cache);

							if (userRole.isConnected()) {
								break;
							}
						}
					} else if (license.isLicensed() && !license.isRestricted()) {

						// A licensed, unrestricted new role is passed as the second argument and
						// connected to every related role, queried with flags false,true, that is
						// not yet connected. Licensed, restricted roles get no cross-company
						// connection.
						Set<UserRole> userRoles = userRoleRepository.getUserRole(trigram, personName, false, true, casual);
						Iterator<UserRole> itr = userRoles.iterator();
						while (itr.hasNext()) {
							UserRole relatedUserRole = itr.next();

							if (!relatedUserRole.isConnected()) {
								crossCompanyServiceUtil.connectUserRoles(person, affinity, relatedUserRole, userRole, cache);
							}
						}
					} 
				}
			}
			pcs.lap("link").log();
		} else {
			logger.warn("UserRole should not exist: {}", userRole.getName());
		}
	}

	/**
	 * Exact, case-sensitive match against the CrossCompanyRoles constant names; a null role
	 * matches nothing and returns false.
	 */
	public static Boolean isCrossCompany(String role) {
		UserRoleRepository.CrossCompanyRoles[] rolelist = UserRoleRepository.CrossCompanyRoles.values();

		for(UserRoleRepository.CrossCompanyRoles item: rolelist) {
			if(item.name().equals(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filter synchronizable licenses
	 */

	public static Set<License> synchronizable(Matrix matrix, Collection<License> lics, ComputingEnvironment cid,
			String traceId) throws MatrixException, MQLException {
		// The on-premise filter uses only the license collection; environment and trace id matter
		// only for the other path.
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return LicensesServices.synchronizable(lics);
		} else {
			return LicensesServices.synchronizable(matrix, lics, cid, traceId);
		}
	}

	/**
	 * Filter synchronizable licenses
	 * @param isOnPremise whether the on-premise filtering is used
	 */
	public static Set<License> synchronizable(Matrix matrix, Collection<License> lics, ComputingEnvironment cid,
			String traceId, boolean isOnPremise) throws MatrixException, MQLException {
		// Same choice as above, but the caller decides instead of the matrix context being
		// queried.
		if (isOnPremise) {
			return LicensesServices.synchronizable(lics);
		} else {
			return LicensesServices.synchronizable(matrix, lics, cid, traceId);
		}
	}


}
