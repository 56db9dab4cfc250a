package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dto.ApplicationDTO;
import com.lanvebex.i3dx.appsservices.dto.ProcessPrereq;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.ws.rs.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest Service for managing user role assignment.
 */
@Path("/user")
public class UsersMngtResource extends RestService {
	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	/**
	 * Fills one role Process for a user and environment; returns false when the role must be
	 * hidden. For prerequisites it recurses through handleRolePrereqAnd/Or with a fresh Process
	 * and an empty custom role list, so nested prerequisites are never matched as custom roles.
	 */
	private boolean handleRole(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License license, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, List<Role> customRoles, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) throws MatrixException, MQLException {
		logger.trace("Handle for user {} role {}", p, license.getUid());

		boolean isCustomRole = ProductUtil.isCustomRole(license.getProduct());
		boolean isCrossCompany = UserRoleServices.isCrossCompany(license.getTrigram());
	
		// For a custom role the fields are set only if a role in customRoles has the same name as
		// the product. With no match, id, uid and name stay unset.
		if (isCustomRole) {
			for (Role role : customRoles) {
				if (role.getName().equals(license.getProduct().getName())) {
					process.setId(role.getName());
					process.setUid(computingEnvironment.getName() + ":" + role.getName());
					process.setDescription(StringUtil.escapeBRSafe(role.getRoleDescription()));
					process.setIcon(StringUtil.escape(role.getRoleIcon()));
					process.setName(StringUtil.escape(license.getProduct().getTitle()));
					process.setCustom(true);
					break;
				}
			}
		} else {
			process.setId(license.getUid());
			process.setUid(computingEnvironment.getName() + ":" + license.getUid());
			process.setName(license.getProduct().getTitle());
			process.setCustom(false);
			process.setLicensed(license.isLicensed()); 

			if ((computingEnvironment.isCrossCompany()) || (computingEnvironment.isWU())) {
				if (computingEnvironment.isWU()) {
					process.setRestricted(false);
				} else {
					process.setRestricted(license.isRestricted());
				}

				if ((isCrossCompany) || (computingEnvironment.isWU())) {
					process.setCrossCompany(true);
					if (isCrossCompany) {
						// Check if license is disabled
						for (License licens : assignation.getLicenses(p.getName(), computingEnvironment.getName())) {
							// A cross company role is flagged disabled when any cross company
							// license assigned to the user in this environment is unlicensed and
							// has no availability entry or zero free seats. The availability
							// lookup is done with the assigned license, but the licensed check
							// uses the role license.
							if (UserRoleServices.isCrossCompany(licens.getTrigram()) && isLicensedDisabled(license, availabilityEnvironments.get(computingEnvironment.getName()).get(licens))) {
								process.setLicensedDisabled(true);
								break;
							}
						}
					}
				} else {
					process.setCrossCompany(false);
				}
			}
		}
		process.setTrigram(license.getTrigram());
		
		process.setType(computingEnvironment.isPlatform() ? "WA" : "WU"); 
		process.setA2x(license.isA2x()); 
		process.setPlatform(computingEnvironment.getName()); 
		process.setPlatformName(computingEnvironment.isPlatform() ? computingEnvironment.getDisplayName() : nls.getMessage(computingEnvironment.getDisplayName()));
		process.setLabel("");
		if (computingEnvironment.isWU()) {
			Set<String> groupsSet = licensesGroups.get(license);
			if (groupsSet != null) {
				// The WU suffix " (envName)" is added only when the license belongs to more than
				// one group, or always for the InternalDS trigram. Example: env "WU1" with two
				// groups turns "Title" into "Title (WU1)". The inner isWU() test is always true
				// here.
				process.setLabel((computingEnvironment.isWU() ? (groupsSet.size() <= 1 && !license.getTrigram().equals("InternalDS")) ? "" : " (" + computingEnvironment.getName() + ")" : ""));
				process.setName(process.getName() + process.getLabel());
			}
		}
		if ((applications != null) && (!applications.isEmpty())) {
			for (String name : license.getProduct().getDerivative()) {
				// Check if derivative belongs to PI
				Application a = applications.get(name);
				if (a != null) {
					ApplicationDTO app = new ApplicationDTO();
					app.setId(a.getName());
					app.setUid(computingEnvironment.getName() + ":" + a.getName());
					app.setTitle(a.getDisplayName());
					app.setName(a.getDisplayName());
					process.getApplications().add(app);
				}
			}
		}

		process.setApps(process.getApplications().size()); // Apps

		process.setOption(ProductUtil.isOption(license.getProduct()));
		process.setSelfexp(false);
		process.setCasual(license.getCasual());
		process.setDsls(false);
		process.setTotal(0);
		process.setFree(0);
		process.setUsed(0);
		process.setRemove(false);
		process.setPrivate(true);
		process.setStart("");
		process.setExpire("");

		if (ProductUtil.platformLicenseSet().contains(license.getTrigram())) {
			process.setIsPlatform(true);
		}
		
		process.setGranted(!assignation.getUsers(computingEnvironment.getName(), license).isEmpty());

		DSLSInfosUser dslsInfosUser = dslsInfosEnvironments.get(computingEnvironment.getName());

		DSLSLicenseUsage dslsLicenseUsage = dslsInfosUser.get(license);

		if (dslsLicenseUsage != null) {
			// A usage that exists but is not recyclable hides the role, so none of the settings
			// below it take effect.
			if (dslsLicenseUsage.isRecyclable()) {
				process.setDsls(true); // Available but unassigned
				process.setStart(df.getShort(dslsLicenseUsage.getGrant())); // Grant
				process.setStartLong(df.getLong(dslsLicenseUsage.getGrant())); // Grant (date)
				process.setExpire(df.getShort(dslsLicenseUsage.getExpire())); // Expire
				process.setExpireLong(df.getLong(dslsLicenseUsage.getExpire())); // Expire (date)
				Map.Entry<Boolean, String> whyRemove;
				// Only non-casual licenses (casual == 0) ask whether the grant can be released.
				// The answer is cached on the usage object, so later calls for the same usage skip
				// the PersonServices lookup. Casual licenses are always removable.
				if (license.getCasual() == 0) {
					if (dslsLicenseUsage.getReleasableInformation() == null) {
						whyRemove = PersonServices.isReleasabled(dslsLicenseUsage.getGrant(), p.getLogin(matrix), computingEnvironment, license.getTrigram());
						dslsLicenseUsage.setReleasableInformation(whyRemove);
					} else {
						whyRemove = dslsLicenseUsage.getReleasableInformation();
					}
					
					process.setRemove(whyRemove.getKey()); // Removable
					process.setLocked(!whyRemove.getKey());

					process.setHelpMessage(nls.getMessage(whyRemove.getValue()));
				} else {
					process.setRemove(true);
					process.setLocked(false);
				}
				Availability avail = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
				if (avail != null) {
					process.setTotal(avail.getTotal()); // Total
					process.setFree(avail.getFree()); // Free
					// Used is total minus free. Example: total 10 and free 3 give used 7.
					process.setUsed(avail.getTotal() - avail.getFree()); // Used
				}
				process.setWithLicenses(true);
			} else {
				return false;
			}
		} else { // assigned to user (not dsls) (WA: filter in prereq-and) 
			process.setRemove(true);
			process.setLocked(false);

			Availability avail = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
			DSLSLicense dslsLicense = avail != null ? avail.getDSLSLicense() : null;
			if (dslsLicense != null) {
				process.setDsls(true);

				Availability avail2 = availabilityEnvironments.get(computingEnvironment.getName()).get(license);
				if (avail2 != null) {
					process.setTotal(avail2.getTotal()); // Total
					process.setFree(avail2.getFree()); // Free
					process.setUsed(avail2.getTotal() - avail2.getFree()); // Used

					// The expiry date of the DSLS pool is shown only while at least one seat is
					// still free.
					if (avail2.getFree() > 0) {
						process.setExpire(df.getShort(dslsLicense.getExpire())); // Expire
						process.setExpireLong(df.getLong(dslsLicense.getExpire())); // Expire (date)
					}
				}
				process.setWithLicenses(true);
			} else { // Application granted to user does not exist in DSLS pool 	
				if (isCustomRole) {
					logger.debug("License {} is a custom role do nothing: the license does not exist in dsls", license.getTrigram());
					process.setWithLicenses(true);
				} else if (!assignation.getUsers(computingEnvironment.getName(), license).isEmpty()) {
					logger.trace("License {} does not exist in DSLS but is granted to user", license.getTrigram());

					// Check if non-recyclable is assigned (mean self exp)
					if (dslsInfosUser.get(LicenseUtil.toNotRecyclable(license)) != null) {
						// Selfexp active (DSLS)
						logger.trace("License {} exists in DSLS as a self experience in DSLS, hide license here", license);
						return false;
					} else {
						logger.trace("License {} does not exist in DSLS as a self experience, this license has probably expired", license.getTrigram());

						// Active licensed with expired date: let 3DS roles with expired date
						process.setWithLicenses(true);
						// Outside "all" mode, a granted but unlicensed role stays listed with
						// withLicenses false.
						if ((!all) && (!license.isLicensed())) {
							// The role shall not be displayed (only in safe mode / reduce mode)
							process.setWithLicenses(false);
						}
					}
				} else {
					// A role that is not granted and not in the pool is hidden in "all" or glOnly
					// mode, and also when it is a web-only, non cross company product. Otherwise
					// it is listed as unlicensed.
					if ((all) || (glOnly) || ((!license.getProduct().isRichClient()) && (!isCrossCompany))) {
						logger.trace("License {} is a non-cross company WA license or Prereq are not satisfied: hide role", license.getTrigram());

						return false;
					} else {
						process.setWithLicenses(false);
						process.setLicensed(false);
					}
				}
			}
		}

		// A license with groups is recorded in the shared groups map and locked. This overrides
		// any removable or locked state set above.
		if (!license.getGroups().isEmpty()) {
			groups.put(process, Util.csvToSet(license.getGroups()));
			process.setLocked(true);
		} 

		// Availability mirrors whether a DSLS pool entry was found for this license.
		process.setAvailable(process.isDsls()); 

		ProcessPrereq processPrereq = new ProcessPrereq();
		processPrereq.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
		if (license.getProduct().getPrereq().isEmpty()) {
			logger.trace("Prereq DOES NOT exists for license {}", license.getTrigram());

			processPrereq.setEmpty(true);
			process.setPrereq(processPrereq);
		} else {
			boolean richClientPrereq = true;
			// Only the requesting environment decides this. In WU, prerequisites that are all
			// web-only count as no prerequisite.
			if (wuComputingEnvironment.isWU()) {
				// WU: a role without rich client prerequisites is handled as having none
				richClientPrereq = false;
				for (Product product : license.getProduct().getPrereq().getSorted(productComparator)) {
					if (product.isRichClient()) {
						richClientPrereq = true;
					}
				}
			}
			if (!richClientPrereq) {
				processPrereq.setEmpty(true);
				process.setPrereq(processPrereq);
			} else { // Prereq existing
				logger.trace("Prereq exists for license {}", license.getTrigram());

				// The return value then comes from the prerequisite handler, which also replaces
				// the prereq object on this process.
				if (processPrereq.getType().equals("and")) {
					return handleRolePrereqAnd(matrix, p, process, license, computingEnvironment, wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, glOnly, all, groups);
				}
				return handleRolePrereqOr(matrix, p, process, license, computingEnvironment, wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, glOnly, all, groups);
			}
		}
		return true;
	}

	/**
	 * Process for WA env to identify if license is disabled.
	 */
	private boolean isLicensedDisabled(License license, Availability avail) {
		return (!license.isLicensed() && (avail == null || avail.getFree() == 0));
	}

	/**
	 * Process for managing prerequisite rule - And.
	 */
	private boolean handleRolePrereqAnd(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License atomicLicense, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) {
		try {
			ProcessPrereq prereq = new ProcessPrereq();
			prereq.setType(atomicLicense.getProduct().getPrereq().isConjunction() ? "and" : "or");
			process.setPrereq(prereq);

			// Start from the first (sorted), then keep the one with the most prerequisites
			int maxPrereq = 0;
			// The first sorted product is the fallback when no candidate has more prerequisites
			// than 0. The candidate with the most prerequisites wins, and on a tie the earlier
			// sorted one is kept. In WU only rich client products count as candidates.
			Product prepare = atomicLicense.getProduct().getPrereq().getSorted(productComparator).first();
			for (Product product : atomicLicense.getProduct().getPrereq().getSorted(productComparator)) {
				if (product.isRichClient() || (!wuComputingEnvironment.isWU())) {
					if (product.getPrereq().get().size() > maxPrereq) {
						maxPrereq = product.getPrereq().get().size();
						prepare = product;
					}
				}
			}

			com.lanvebex.i3dx.appsservices.dto.Process p2 = new com.lanvebex.i3dx.appsservices.dto.Process();	
			// A rich client prerequisite is evaluated in the WA environment; any other is
			// evaluated in the requesting environment.
			if (handleRole(matrix, p, p2, new License(prepare.getName(), atomicLicense.getCasual(), prepare), (prepare.isRichClient() ? computingEnvironment : wuComputingEnvironment), wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, new ArrayList<Role>(), glOnly, all, groups)) {
				// OBS distinction between WA et WU -> wuComputingEnvironment refers to the environment where the role has been requested -> computingEnvironment is the pointer to the WA environment to handle correct displays
				if ((all) || (glOnly && p2.isWithLicenses()) || (!glOnly && (p2.isWithLicenses() || atomicLicense.getProduct().isRichClient() || UserRoleServices.isCrossCompany(atomicLicense.getProduct().getName())))) {
					prereq.getProcess().add(p2);
				}
			} else {
				// Default process -> break, do not stay role does not exists
				if (atomicLicense.getProduct().getPrereq().isConjunction()) {
					return false;
				}
			}

			if ((atomicLicense.getProduct().getPrereq().isDisjunction()) && (prereq.getProcess().isEmpty())) {
				return false;
			}
			prereq.setEmpty(prereq.getProcess().isEmpty());

		} catch (MatrixException | MQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * Process for managing prerequisite rule - Or.
	 */
	private boolean handleRolePrereqOr(Matrix matrix, Person p, com.lanvebex.i3dx.appsservices.dto.Process process, License atomicLicense, ComputingEnvironment computingEnvironment, ComputingEnvironment wuComputingEnvironment, ProductComparator productComparator, Map<License, Set<String>> licensesGroups, Assignation assignation, AvailabilityEnvironments availabilityEnvironments, DSLSInfosUserEnvironments dslsInfosEnvironments, DSLSInfosEnvironments dslsInfos, Map<String, Application> applications, DateFormatter df, NLSCatalog nls, boolean glOnly, boolean all, Map<com.lanvebex.i3dx.appsservices.dto.Process, Set<String>> groups) {
		try {
			ProcessPrereq prereq = new ProcessPrereq();
			prereq.setType(atomicLicense.getProduct().getPrereq().isConjunction() ? "and" : "or");
			process.setPrereq(prereq);

			// The HashSet removes duplicate products but drops the sorted order, so the order of
			// the prerequisite entries is not stable.
			Set<Product> deduplicate = new HashSet<Product>();
			deduplicate.addAll(atomicLicense.getProduct().getPrereq().getSorted(productComparator));

			for (Product product : deduplicate) {
				if (product.isRichClient() || (!wuComputingEnvironment.isWU())) {
					com.lanvebex.i3dx.appsservices.dto.Process p2 = new com.lanvebex.i3dx.appsservices.dto.Process();
					if (handleRole(matrix, p, p2, new License(product.getName(), atomicLicense.getCasual(), product), (product.isRichClient() ? computingEnvironment : wuComputingEnvironment), wuComputingEnvironment, productComparator, licensesGroups, assignation, availabilityEnvironments, dslsInfosEnvironments, dslsInfos, applications, df, nls, new ArrayList<Role>(), glOnly, all, groups)) {
						// OBS distinction between WA et WU --> wuComputingEnvironment refers to the environment where the role has been requested --> computingEnvironment is the pointer to the WA environment to handle correct displays
						if ((all) || (glOnly && p2.isWithLicenses()) || (!glOnly && (p2.isWithLicenses() || atomicLicense.getProduct().isRichClient() || UserRoleServices.isCrossCompany(atomicLicense.getProduct().getName())))) {
							prereq.getProcess().add(p2);
						}
					} else {
						// Default process -> break, do not stay role does not exists
						if (atomicLicense.getProduct().getPrereq().isConjunction()) {
							return false;
						}
					}
				}
			}
			if ((atomicLicense.getProduct().getPrereq().isDisjunction()) && (prereq.getProcess().isEmpty())) {
				// There is no one valid prerequisite - role shall be removed
				logger.error("Disjunction role {} has no valid prerequisite", atomicLicense.getUid());
				return false;
			}
			prereq.setEmpty(prereq.getProcess().isEmpty());

		} catch (MatrixException | MQLException e) {
			return false;
		}
		return true;
	}
}
