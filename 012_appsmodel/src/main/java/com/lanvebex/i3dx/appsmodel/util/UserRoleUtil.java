/*
 * Routes reads and writes of license and product assignments either to PersonUtil and ProductUtil
 * or to the user-role repository from FactoryRepository. The choice comes from
 * EnvPropertyUtil.isOnPremisse on the matrix context, except in one overload that takes it as a
 * flag. The class also converts between License and UserRole and decides which of a person's
 * licenses can be released, using consumption checks through DSLSApi. Finally, it withdraws a role
 * from a set of platforms, either by releasing the whole license or by disconnecting only the
 * matching role relations.
 */
package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.repository.flattable.RelationshipRepositoryFlatTableImpl;
import com.lanvebex.i3dx.appsmodel.repository.flattable.UserRoleImpl;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserRoleUtil {

	private static final Logger logger = LoggerFactory.getLogger(UserRoleUtil.class);

	private UserRoleUtil() {
		// access through static
	}

	/**
	 * The result starts with every candidate trigram. It drops only licenses that are consumed on
	 * the environment and that DSLSApi does not report as releasable, together with the names of
	 * their prerequisite products. Licenses passing isEMP or isCustomApp are kept without any DSLS
	 * call.
	 */
	public static Set<String> getReleasableLicenses(Matrix matrix, Set<License> candidates, Person person,
			String computingEnvironmentName) throws MQLException, DSLSException, MatrixException {

		Set<String> result = new HashSet<>();
		Set<String> blockedPrereqs = new HashSet<>();

		ComputingEnvironment cenv = new ComputingEnvironment(computingEnvironmentName);
		List<String> attributesEnv = new ArrayList<>();
		attributesEnv.add("Environment Onlineinstance");
		// Loads this attribute onto cenv once, before the loop, because the same cenv object is
		// passed to every release check below.
		matrix.fetch(cenv, attributesEnv);

		for (License candidate : candidates) {

			logger.debug("Test if license {} is releasable", candidate.getTrigram());

			Product product = candidate.getProduct();

			// by default, we expect the user can release them
			result.add(candidate.getTrigram());

			if (MarketPlaceServiceConfig.isEMP(candidate.getTrigram())) {
				// we do not remove this one
				continue;
			}

			if (ProductUtil.isCustomApp(product)) {
				logger.debug("Custom -> continue");
				continue;
			}

			if (DSLSApi.isConsumed(matrix, person.getLogin(matrix), candidate.getTrigram(),
					cenv.getName(), candidate.getCasual())) {

				// getKey() of the returned pair acts as the releasable flag; only a false key
				// sends the license and its prerequisites out of the result.
				if (DSLSApi.isReleasabledLicense(person.getLogin(matrix), cenv, candidate.getTrigram(), false).getKey()) {
					// we do not remove this one
					logger.debug("Product releasable on WA -> continue");
					continue;
				}

				logger.debug("Can't ungrant product -> remove from list");
				result.remove(candidate.getTrigram());

				// Prerequisites are removed by name even if they are their own candidates, earlier or
				// later in the loop, so loop order does not change which ones get removed.
				for (Product prereq : product.getPrereq().get()) {
					result.remove(prereq.getName());
					blockedPrereqs.add(prereq.getName());
				}

			} else {
				// A license that is not consumed on this environment stays in the result
				// unchanged.
				logger.debug("Product releasable on WA -> continue");
			}

		}

		// Example: A requires B, A is consumed and not releasable, and B comes later in the loop,
		// where the default add puts it back. Only this final removal takes B out.
		result.removeAll(blockedPrereqs);

		return result;

	}

	/**
	 * Choose rightly depending on targeted venv.
	 */
	public static Assignation getUserProducts(Matrix matrix, String name) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getProducts(matrix, name);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(name);

		}

	}

	/**
	 * Choose rightly depending on targeted venv.
	 */
	public static Assignation getUserProducts(Matrix matrix, String name, boolean onPremisse) throws MQLException, MatrixException {

		// Routes the same way as the overload above, but the caller supplies the on-premise
		// choice, so no EnvPropertyUtil lookup is made.
		if (onPremisse) {
			return PersonUtil.getProducts(matrix, name);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(name);
		}

	}

	/**
	 * Choose rightly depending on targeted venv.
	 */
	public static Set<License> getUserProducts(Matrix matrix, String name, String computingEnvironment)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getProducts(matrix, name, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(name, computingEnvironment);
		}

	}

	public static Set<License> getSingleUserProducts(Matrix matrix, String name, String computingEnvironment)
			throws MQLException, MatrixException {

		// On-premise, the result is the same as getUserProducts with one environment. Otherwise
		// the repository's single-user assignation is narrowed to this person's licenses on this
		// environment through getLicenses.
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getProducts(matrix, name, computingEnvironment);
		}

		return FactoryRepository.getInstance().getUserRoleRepository(matrix).getSingleUserProducts(name, computingEnvironment)
				.getLicenses(name, computingEnvironment);

	}

	/**
	 * Choose rightly depending on targeted venv.
	 */
	public static Assignation getUserProducts(Matrix matrix, String name, Set<String> computingEnvironments)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getProducts(matrix, name, computingEnvironments);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(name, computingEnvironments);
		}

	}

	public static Assignation getUserProductsStartup(Matrix matrix, String name, Set<String> computingEnvironments)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			// On-premise, this is the same call as getUserProducts with several environments; only
			// the repository path uses a separate startup query.
			return PersonUtil.getProducts(matrix, name, computingEnvironments);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProductsStartup(name, computingEnvironments);
		}

	}

	/**
	 * Choose rightly depending on targeted venv.
	 */
	public static Assignation getUserProducts(Matrix matrix, Set<String> persons, String computingEnvironment)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getProducts(matrix, persons, computingEnvironment);
		} else {

			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserProducts(persons, computingEnvironment);

		}

	}

	public static Assignation getProducts(Matrix matrix, String computingEnvironment) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProducts(matrix, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(computingEnvironment);
		}

	}

	public static Assignation getProducts(Matrix matrix, String prefix, String computingEnvironment) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProducts(matrix, prefix, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(prefix, computingEnvironment);
		}

	}

	public static Assignation getProducts(Matrix matrix, String name, Set<String> computingEnvironments)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProducts(matrix, name, computingEnvironments);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(name, computingEnvironments);
		}

	}

	public static Assignation getProducts(Matrix matrix, Set<String> names, String computingEnvironment)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProducts(matrix, names, computingEnvironment);
		} else {

			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(names, computingEnvironment);
		}

	}

	public static Assignation getProducts(Matrix matrix, Set<String> names, Set<String> computingEnvironment)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProducts(matrix, names, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProducts(names, computingEnvironment);
		}

	}

	public static Assignation getProductsWithAllParam(Matrix matrix, Set<String> names, Set<String> computingEnvironment,
			Set<String> unassigned) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			// The unassigned set is used only on the repository path. On-premise it is ignored,
			// and the call matches getProducts with names and environments.
			return ProductUtil.getProducts(matrix, names, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProductsWithAllParam(names,
					computingEnvironment, unassigned);
		}

	}

	public static void removeProduct(Matrix matrix, String name, String computingEnvironment, License license)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			ProductUtil.removeProduct(matrix, name, computingEnvironment, license);
		} else {
			FactoryRepository.getInstance().getUserRoleRepository(matrix).removeProduct(name, computingEnvironment, license);
		}

	}

	public static void removeAllUsersFromProduct(Matrix matrix, String computingEnvironment, License license)
			throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			ProductUtil.removeAllUsersFromProduct(matrix, computingEnvironment, license);
		} else {
			// Repository removal is keyed by the trigram alone, while the on-premise helper
			// receives the whole license.
			FactoryRepository.getInstance().getUserRoleRepository(matrix).removeAllUsersFromProduct(computingEnvironment,
					license.getTrigram());
		}

	}

	public static Assignation getProductsForEnvironment(Matrix matrix, Set<String> names) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProductsForEnvironment(matrix, names);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProductsForEnvironment(names);

		}

	}

	public static Assignation getProductsForEnvironment(Matrix matrix, String computingEnvironment) throws MQLException, MatrixException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return ProductUtil.getProductsForEnvironment(matrix, computingEnvironment);
		} else {

			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getProductsForEnvironment(computingEnvironment);

		}

	}

	public static Map<String, Person> getPersonsThatOwn(Matrix matrix, License license, String computingEnvironment)
			throws MatrixException, MQLException {

		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			return PersonUtil.getPersonsThatOwn(matrix, license, computingEnvironment);
		} else {
			return FactoryRepository.getInstance().getUserRoleRepository(matrix).getPersonsThatOwn(license, computingEnvironment);
		}

	}

	public static UserRole getUserRole(Matrix matrix, License license, String user, String tenant) {

		// Always goes through the repository, whatever the on-premise setting. It then copies the
		// license's online instance, casual count, groups and flags onto the returned role.
		UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole(license.getTrigram(), user, tenant);

		userRole.setOnlineinstance(license.getOnlineinstance());
		// The casual count is stored as a decimal string: 4 becomes "4", which getLicense parses
		// back to 4.
		userRole.setCasualhour(Integer.toString(license.getCasual()));
		userRole.setGroups(license.getGroups());
		userRole.setLicensed(license.isLicensed());
		userRole.setRestricted(license.isRestricted());

		return userRole;

	}

	public static License getLicense(UserRole userRole) {
		// casualhour must parse as an int, otherwise Integer.parseInt throws
		// NumberFormatException.
		return new License(userRole.getRoleID(), userRole.getOnlineinstance(), Integer.parseInt(userRole.getCasualhour()), true,
				userRole.isLicensed(), userRole.isRestricted(), userRole.getGroups());
	}

	/**
	 * Withdraws one license role from the platforms named in pfNames for a person and environment.
	 * It records "ok" or "ko" for the license in licensesProgress and adds fully released licenses
	 * to licenses. Errors are logged and end the method rather than propagating; a missing role or
	 * a failed lookup leaves licensesProgress untouched.
	 */
	public static void handleAutoRemoveRoleWU(Matrix matrix, Person person, String cenvName, License license,
			Set<String> pfNames, Set<License> licenses, Map<License, String> licensesProgress) {

		UserRole userRole = new UserRoleImpl(license.getTrigram(), person.getName(), cenvName);

		userRole.setUserID(person.getName());
		userRole.setRoleID(license.getTrigram());
		userRole.setComputingEnvironment(cenvName);

		UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
		try {
			if (!repository.exists(userRole)) {
				logger.warn("role {} does not exist", license.getTrigram());
				return;
			}

			repository.fetch(userRole);
		} catch (MQLException e) {
			logger.error("exists/fetch failed :", e);
			return;
		}

		List<ApplicableRoleOn> rels = null;

		try {

			rels = repository.getApplicableRoleOnRelations(userRole);

		} catch (MatrixException | MQLException e) {
			logger.error("fetch relationships failed :", e);
			return;
		}

		// Collects the names of the platform environments the role is attached to through its
		// ApplicableRoleOn relations; non-platform environments are left out.
		Set<String> inPlatformNames = rels.stream().map(ApplicableRoleOn::getComputingEnvironment)
				.filter(ComputingEnvironment::isPlatform).map(BusinessObject::getName).collect(Collectors.toSet());

		logger.debug("connectedTenants {}", inPlatformNames);

		// If pfNames covers every attached platform, the whole license is released. An empty
		// inPlatformNames also passes containsAll, so a role attached to no platform is released
		// too. Example: a role attached to P1 and P2 is released when pfNames is {P1, P2, P3}, but
		// only its P1 relation is disconnected when pfNames is {P1}.
		if (pfNames.containsAll(inPlatformNames)) {
			try {

				DSLSApi.releaseLicense(matrix, person, cenvName, license);
				licenses.add(license);
				licensesProgress.put(license, "ok");
				logger.debug("release license {}", license.getTrigram());

			} catch (DSLSException | MatrixException | MQLException e) {
				logger.error("release license failed :", e);
				licensesProgress.put(license, "ko");
				return;
			}
		} else {

			RelationshipRepositoryFlatTableImpl ri = new RelationshipRepositoryFlatTableImpl(matrix);

			// Filters every relation, platform or not, by whether its environment name is in
			// pfNames; if none match, licensesProgress gets no entry.
			rels.stream().filter(r -> pfNames.contains(r.getComputingEnvironment().getName())).forEach(r -> {
				// The try sits inside the lambda because forEach cannot throw the checked
				// MQLException; a failed disconnect does not stop the remaining ones.
				try {
					ri.disconnect(r);
					logger.debug("disconnect rel from {} to {}", r.getComputingEnvironment().getName(),
							r.getUserRole().getRoleID());

					// Each relation writes to the same entry, so the final value reflects the last
					// relation processed: a failure followed by a success leaves "ok".
					licensesProgress.put(license, "ok");
				} catch (MQLException e) {
					logger.error("disconnect from {} failed :", r.getComputingEnvironment().getName(), e);
					licensesProgress.put(license, "ko");
				}
			});

		}

	}

}
