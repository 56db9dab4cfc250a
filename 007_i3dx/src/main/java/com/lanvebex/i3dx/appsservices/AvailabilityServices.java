/*
 * Works out license availability per computing environment by joining DSLS license data (totals
 * and in-use counts) with counts of users to whom each license is assigned. The overloads lead
 * into two cores. availabilityDSLS resolves environment names to ComputingEnvironment objects and
 * builds one AvailabilityEnvironment per environment from DSLSRepository results. The
 * per-environment methods query DSLSApi.environment directly. Wrappers then hydrate each non-empty
 * environment with either an Assignation or a per-license count from the user role repository. A
 * last check decides whether one user can take a license on a platform.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.DSLSRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityServices {

	private static final Logger logger = LoggerFactory.getLogger(AvailabilityServices.class);

	/**
	 * Loads the assignations for the environment's products through UserRoleUtil, then delegates
	 * to the Assignation overload.
	 */
	public static AvailabilityEnvironment availability(Matrix mx, String env) throws MatrixException, MQLException, DSLSException {
		return availability(mx, env, UserRoleUtil.getProductsForEnvironment(mx, env));
	}

	/**
	 * Same flow limited to the license's trigram; the entry for that one license is then taken
	 * from the environment.
	 */
	public static Availability availability(Matrix mx, String env, License l) throws MatrixException, MQLException, DSLSException {
		return availability(mx, env, UserRoleUtil.getProducts(mx, l.getTrigram(), env)).get(l);
	}

	/**
	 * The environment is hydrated first with the DSLS data for env, then with the equipped
	 * assignations.
	 */
	public static AvailabilityEnvironment availability(Matrix mx, String env, Assignation equipped) throws MatrixException, DSLSException {
		AvailabilityEnvironment availability = new AvailabilityEnvironment(env);
		availability.hydrate(DSLSApi.environment(mx, env));
		availability.hydrate(equipped);
		return availability;
	}

	/**
	 * Multi-environment form: assignations for all envs are loaded at once, then passed to the
	 * Assignation overload below.
	 */
	public static AvailabilityEnvironments availability(Matrix mx, Set<String> envs) throws MatrixException, MQLException, DSLSException {
		return availability(mx, envs, UserRoleUtil.getProductsForEnvironment(mx, envs));
	}

	/**
	 * The in-use figure comes from the assignation, not from DSLS: it is the number of users
	 * assigned the license on the DSLS online instance, so three such users give inuse 3. A
	 * license missing from the DSLS infos throws DSLSException.
	 */
	public static Availability availability(License license, DSLSInfosEnvironment dslsAvailability, Assignation assignation) throws DSLSException {
		DSLSLicense dslsLicense = dslsAvailability.get(license);
		if (dslsLicense != null) {
			Availability availability = new Availability(dslsLicense);
			availability.setInuse(assignation.getUsers(dslsAvailability.getOnlineInstance(), license).size());
			return availability;
		} else {
			throw new DSLSException("License " + license.getUid() + " not found in dsls environment infos");
		}

	}

	/**
	 * Environments whose DSLS availability is empty are not hydrated with assignations. An
	 * MQLException while reading DSLS data is logged and turned into an empty
	 * AvailabilityEnvironments; MatrixException and DSLSException still propagate.
	 */
	public static AvailabilityEnvironments availability(Matrix mx, Set<String> envs, Assignation assignation) throws MatrixException, DSLSException {
		AvailabilityEnvironments available;

		try {

			available = availabilityDSLS(mx, envs);

			envs.stream().filter(e -> !available.get(e).get().isEmpty()).forEach(e -> {
				available.get(e).hydrate(assignation);
			});

		} catch (MQLException e) {
			logger.error("availability failed : ", e);
			return new AvailabilityEnvironments();
		}

		logger.trace("[XYZ1 - DSLS] availability : {}", available);
		return available;
	}

	public static AvailabilityEnvironment availabilityDSLS(final Matrix mx, final String envName) throws MatrixException, DSLSException, MQLException {
		// Wraps the one name in a singleton set and picks its entry out of the result.
		return availabilityDSLS(mx, Collections.singleton(envName)).get(envName);
	}

	public static AvailabilityEnvironments availabilityDSLS(final Matrix mx, final Set<String> envsName) throws MatrixException, DSLSException, MQLException {
		// Passing null for the license list applies no trigram filter.
		return availabilityDSLS(mx, envsName, null);
	}

	public static AvailabilityEnvironments availabilityDSLS(final Matrix mx, final Set<String> envsName, final Set<License> licenseList) throws MatrixException, DSLSException, MQLException {
		// Environment names are resolved to ComputingEnvironment objects first; only the values of
		// the returned map are used.
		return availabilityDSLS(mx, ComputingEnvironmentUtil.instanceOFSCESeveralsEnv(mx, envsName).values(), licenseList);
	}

	public static AvailabilityEnvironments availabilityDSLS(Matrix mx, Collection<ComputingEnvironment> computingEnvironments, Set<License> licenseList) throws MatrixException, DSLSException, MQLException {

		AvailabilityEnvironments environments = new AvailabilityEnvironments();

		String[] trigrams = null;

		// trigrams stays null for a null or an empty set, so an empty set is treated exactly like
		// null.
		if (licenseList != null && !licenseList.isEmpty())
			trigrams = licenseList.stream().map(License::getTrigram).toArray(String[]::new);

		logger.trace("[XYZ1 - DSLS] availabilityDSLS : (input) licenseList = {}", Arrays.toString(trigrams));

		// Each entry pairs a computing environment with its DSLS licenses. The environment's
		// online instance keys the DSLSInfosEnvironment, and its name names the
		// AvailabilityEnvironment that is added.
		new DSLSRepository().getLicenses(computingEnvironments, trigrams).entrySet().forEach(entry -> {

			String computingEnvironmentName = entry.getKey().getName();
			String onlineInstance = entry.getKey().getOnlineInstance();

			logger.trace("[XYZ1 - DSLS] availabilityDSLS : tenant = {} onlineInstance = {}", computingEnvironmentName, onlineInstance);

			DSLSInfosEnvironment infosEnvironment = new DSLSInfosEnvironment(onlineInstance);

			logger.trace("[XYZ1 - DSLS] availabilityDSLS : licences = {}", entry.getValue());

			infosEnvironment.addList(entry.getValue());

			AvailabilityEnvironment environment = new AvailabilityEnvironment(computingEnvironmentName);

			environment.hydrate(infosEnvironment);

			environments.add(environment);

		});

		return environments;
	}

	public static AvailabilityEnvironments availabilityPerTenant(Matrix mx, Set<String> envsName) throws MatrixException, MQLException, DSLSException {

		AvailabilityEnvironments available;

		// Counts assignations for exactly the licenses DSLS reported in each non-empty tenant.
		available = availabilityDSLS(mx, envsName);

		envsName.stream().filter(e -> !available.get(e).get().isEmpty()).forEach(e -> {
			provide3DCompassUsageCount(mx, available.get(e).get().keySet(), available, e);
		});

		return available;
	}

	public static AvailabilityEnvironment availabilityForEnvironment(Matrix mx, String env) throws MatrixException, DSLSException, MQLException {

		AvailabilityEnvironment availability;

		// 1. prepare objects
		// -------------

		PCS pcs = new PCS("availabilityForEnvironment");
		// Unlike availabilityDSLS, this queries DSLSApi for one environment and counts
		// assignations for every license DSLS returned.
		availability = new AvailabilityEnvironment(env);
		pcs.lap("new AvailabilityEnvironment");

		DSLSInfosEnvironment dslsInfosEnvironment;

		dslsInfosEnvironment = DSLSApi.environment(mx, env);
		pcs.lap("environment");
		availability.hydrate(dslsInfosEnvironment);
		pcs.lap("hydrate-dslsInfosEnvironment");

		Set<License> list = dslsInfosEnvironment.getLicenses();
		pcs.lap("getLicenses");
		Map<License, Integer> countPerLicense = FactoryRepository.getInstance().getUserRoleRepository(mx).getCountPerLicense(env, list);
		pcs.lap("getCountPerLicense");
		availability.hydrate(countPerLicense);
		pcs.lap("hydrate-getCountPerLicense").log();

		return availability;

	}

	public static AvailabilityEnvironments availabilityForEnvsForLicenses(final Matrix mx, final Set<String> envsName, final Set<License> revelantlistOfLicense) throws MatrixException, MQLException, DSLSException {

		AvailabilityEnvironments available;

		// Same as availabilityPerTenant, but counts only the given licenses in every non-empty
		// environment.
		available = availabilityDSLS(mx, envsName);

		envsName.stream().filter(e -> !available.get(e).get().isEmpty()).forEach(e -> {
			provide3DCompassUsageCount(mx, revelantlistOfLicense, available, e);
		});

		return available;
	}

	private static void provide3DCompassUsageCount(final Matrix mx, final Set<License> revelantlistOfLicense, AvailabilityEnvironments available, String e) {
		// Any exception is logged and swallowed, so a failing tenant keeps its DSLS data without
		// counts while the other tenants are still processed.
		try {

			Map<License, Integer> countPerLicense = FactoryRepository.getInstance().getUserRoleRepository(mx).getCountPerLicense(e, revelantlistOfLicense);

			logger.trace("[XYZ1 - DSLS] provide3DCompassUsageCount : tenant [{}] count : {}", e, countPerLicense);

			available.get(e).hydrate(countPerLicense);

			logger.trace("[XYZ1 - DSLS] provide3DCompassUsageCount : availlability | {}", available);

		} catch (Exception error) {
			logger.error("count per license failed for tenant {} : ", e, error);
		}
	}

	public static AvailabilityEnvironments availabilityForEnvironmentForLicenses(Matrix mx, Collection<ComputingEnvironment> computingEnvironments, Set<License> revelantlistOfLicense) throws MatrixException, MQLException, DSLSException {
		AvailabilityEnvironments listOfAvailability = new AvailabilityEnvironments();

		for (ComputingEnvironment computingEnvironment : computingEnvironments) {
			Set<License> licenseList = new HashSet<>();
			revelantlistOfLicense.forEach(license -> {

				// Rich-client licenses that are not custom roles are kept only for WU
				// environments; custom-role and non-rich-client licenses are kept only for the
				// others. A rich-client license therefore appears for a WU environment and is
				// skipped for a non-WU one.
				if ((null != license.getProduct())) {

					if ((license.getProduct().isRichClient() && !ProductUtil.isCustomRole(license.getProduct()))) {
						// RC
						if (computingEnvironment.isWU()) { // Case WU env
							licenseList.add(license);

						}

					} else { // we are on custom Role scenario or a license which is not RC type
						if (!computingEnvironment.isWU()) {

							licenseList.add(license);
						}

					}
				} else {

					// Licenses without a product are logged and left out of every environment.
					logger.error("Missing the product for licenses: {}", license.getTrigram());
				}
			});
			// Each environment is queried with its own filtered set, which may be empty.
			AvailabilityEnvironment environment = availabilityPerEnvironmentForLicenses(mx, computingEnvironment.getName(), licenseList);

			listOfAvailability.add(environment);

		}
		return listOfAvailability;
	}

	public static AvailabilityEnvironment availabilityPerEnvironmentForLicenses(Matrix mx, String env, Set<License> revelantlistOfLicense) throws MatrixException, DSLSException, MQLException {

		AvailabilityEnvironment availability;

		// 1. prepare objects
		// -------------

		availability = new AvailabilityEnvironment(env);

		DSLSInfosEnvironment dslsInfosEnvironment;

		// Same steps as availabilityForEnvironment without timing, but only the given licenses are
		// counted.
		dslsInfosEnvironment = DSLSApi.environment(mx, env);
		logger.trace("---------------- dslsInfosEnvironment : {}", dslsInfosEnvironment);
		availability.hydrate(dslsInfosEnvironment);

		Map<License, Integer> countPerLicense = FactoryRepository.getInstance().getUserRoleRepository(mx).getCountPerLicense(env, revelantlistOfLicense);

		availability.hydrate(countPerLicense);

		return availability;
	}

	/**
	 * Check if the given user can use a license in a given platform.
	 * 
	 * @param mx
	 *            - The Matrix Context.
	 * @param license
	 * @return boolean
	 */

	public static boolean isLicenseAvailableByUserAndByPlatform(final Matrix mx, final License license, String platform, String user, Availability availability) throws MatrixException, DSLSException {

		boolean dslsAvailable = false;

		// A null availability yields false without contacting DSLS.
		if (availability != null) {
			int total = availability.getDSLSLicense().getTotal();
			int inuse = availability.getDSLSLicense().getInuse();
			// Free seats are total minus in-use. With total 10 and inuse 10 the result is 0, so
			// the code falls back to asking DSLS whether this user already holds the license on
			// the platform, which also counts as available.
			int available = total - inuse;
			if (available > 0) {
				logger.debug("there are still free licenses in DSLS {} {}", total, inuse);
				dslsAvailable = true;
			} else {
				DSLSLicenseUsage dslsUsage = DSLSApi.user(mx, user, platform).get(license);
				if (dslsUsage != null) {
					logger.debug("user owns main license {}", dslsUsage);
					dslsAvailable = true;
				}
			}
		}

		return dslsAvailable;
	}

}
